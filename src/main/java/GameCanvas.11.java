/*
 * Resolves special-tile effects on a board of 9 rows by 7 columns, read through SpriteTile.board,
 * and draws two short popups. Each board cell holds an index into actorShells, or -1 or -2 for a
 * cell with no actor, so every routine filters those values before indexing. An activation always
 * calls SpriteTile.scoreMerge and then mergeTile on the same actor. Some paths also raise
 * SpriteTile.mergeCount, which levelData[worldIndex][level][1] caps. All state is static and
 * shared between calls, including chainCount, tile, activeRow, activeCol and the popup counters,
 * and the drawing routines need g to be set first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Actors addressed by the values stored in SpriteTile.board; every routine here reads and
     * changes actors only through this array.
     */
    public static SpriteTile[] actorShells;
    public String text = "";

    /**
     * Active level ID in the current world.
     */
    public static int level;

    /**
     * Level settings per world and level; index 1 caps the merge count.
     */
    public static final short[][][] levelData;
    public final int handle;
    /**
     * Target for drawPiece and drawBanner; it must be assigned before either is called.
     */
    public static Graphics g;
    public static Image image;

    /**
     * 0 keeps the merge count under the level cap, 1 lifts the cap.
     */
    public static int difficulty5;
    public static int stateValue;
    public static int indexValue;
    public static int stepValue;
    public static int modeValue;
    public static byte flagByte;
    public static int auxValue;
    public static short[][] clearScene;

    /**
     * Active world index.
     */
    public static int worldIndex;
    public static Image errorImage;
    public static Image hudImageE;
    /**
     * Counts activations across activateMarked calls; it persists when a scan ends early and is
     * zeroed only when it reaches limit + 2.
     */
    public static int chainCount;
    /**
     * Last board value looked up by activateArea; it keeps its value between calls.
     */
    public static int tile;
    /**
     * Centre row chosen by activateArea; activeCol below is the matching column.
     */
    public static int activeRow;
    public static int activeCol;
    /**
     * Upward shift of the chain popup; drawPiece adds 2 per call up to 10 and never lowers it.
     */
    public static int popupOffset;
    /**
     * Selects the half of errorImage drawn by drawBanner, alternating 0 and 1.
     */
    public static int errorTextFrame;
    /**
     * Vertical shift of the banner, stepping from 0 down to -10.
     */
    public static int errorTextY;
    public static boolean isPopupText;
    /**
     * Drawn by drawBanner divided by 3, and zeroed by checkTimeout.
     */
    public static int errorCooldown;
    /**
     * Reference time in milliseconds for checkTimeout, which only reads it.
     */
    public static long startTime2;

    /**
     * Activates the tiles of a row, a row and a column, or part of a row.
     *
     * @param row    board row
     * @param column board column, or the row length for mode 0
     * @param index  pattern mode
     */
    public static void activateRowColumn(int row, int column, int index) {
        // Modes 1 to 3 always cover the full 7-column row, and mode 0 covers only its first column
        // cells; any other mode does nothing.
        switch (index) {
            case 0:
                for (int i = 0; i < column; i++) {
                    // Both -1 and -2 are skipped before indexing, because neither is a valid
                    // actorShells index.
                    if (SpriteTile.board[row][i] == -2 || SpriteTile.board[row][i] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].actorType == -1) {
                        continue;
                    }
                    // The cap check runs per tile: with a cap of 5 and mergeCount already at 5,
                    // flinging tiles still score and merge but the count stays at 5.
                    if (actorShells[SpriteTile.board[row][i]].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
                        SpriteTile.mergeCount++;
                    }
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[row][i]].mergeTile(actorShells[SpriteTile.board[row][i]]);
                }
                break;
            case 1:
                // Mode 1 covers every column of the row.
                for (int i = 0; i < 7; i++) {
                    if (SpriteTile.board[row][i] == -2 || SpriteTile.board[row][i] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].actorType == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
                        SpriteTile.mergeCount++;
                    }
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[row][i]].mergeTile(actorShells[SpriteTile.board[row][i]]);
                }

                break;
            case 2:
                for (int i = 0; i < 7; i++) {
                    if (SpriteTile.board[row][i] == -2 || SpriteTile.board[row][i] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].actorType == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
                        SpriteTile.mergeCount++;
                    }
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[row][i]].mergeTile(actorShells[SpriteTile.board[row][i]]);
                }
                // Mode 2 runs down the column from row to the last row, so the cell at (row,
                // column) is also reached by this second loop.
                for (int i = row; i < 9; i++) {
                    if (SpriteTile.board[i][column] == -2 || SpriteTile.board[i][column] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[i][column]].actorType == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[i][column]].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
                        SpriteTile.mergeCount++;
                    }
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[i][column]].mergeTile(actorShells[SpriteTile.board[i][column]]);
                }
                break;
            case 3:
                for (int i = 0; i < 7; i++) {
                    if (SpriteTile.board[row][i] == -2 || SpriteTile.board[row][i] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].actorType == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
                        SpriteTile.mergeCount++;
                    }
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[row][i]].mergeTile(actorShells[SpriteTile.board[row][i]]);
                }

                // Mode 3 covers the whole column, rows 0 to 8, after the full row.
                for (int i = 0; i < 9; i++) {
                    if (SpriteTile.board[i][column] == -2 || SpriteTile.board[i][column] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[i][column]].actorType == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[i][column]].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
                        SpriteTile.mergeCount++;
                    }
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[i][column]].mergeTile(actorShells[SpriteTile.board[i][column]]);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Activates and spawns replacement tiles for a chain of marked flinging tiles.
     *
     * @param limit chain increment
     */
    public static void activateMarked(int limit) {
        // Scans in row-major order, so when the chain limit stops the scan early, the upper-left
        // marked tiles are the ones that get activated.
        for (int i = 0; i < 9; i++) {
            for (int j2 = 0; j2 < 7; j2++) {
                if (SpriteTile.board[i][j2] == -2 || SpriteTile.board[i][j2] == -1) {
                    continue;
                }
                // Only tiles that are flinging and in mode 0 qualify; other tiles are left
                // untouched.
                if (!actorShells[SpriteTile.board[i][j2]].isFlinging) {
                    continue;
                }
                if (!actorShells[SpriteTile.board[i][j2]].inMode(0)) {
                    continue;
                }
                if (actorShells[SpriteTile.board[i][j2]].actorType == -1) {
                    continue;
                }
                // With difficulty5 0 the cap applies, with 1 it is ignored, and any other value
                // activates nothing.
                if (((difficulty5 == 0) && (SpriteTile.mergeCount < levelData[worldIndex][level][1])) || (difficulty5 == 1)) {
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[i][j2]].mergeTile(actorShells[SpriteTile.board[i][j2]]);
                    SpriteTile.spawnTile(1, i, j2);
                    // Unlike activateTile, this increment happens on every activation that passes
                    // the check, so with difficulty5 1 mergeCount can exceed the level cap.
                    SpriteTile.mergeCount++;
                    // The check runs before the increment: with limit 1 and chainCount 0, the
                    // first three activations raise it to 3 and the fourth resets it and returns,
                    // giving limit + 3 activations.
                    if (chainCount >= limit + 2) {
                        chainCount = 0;
                        return;
                    } else {
                        chainCount++;
                    }
                }
            }
        }
    }

    /**
     * Marks random tiles as flinging, then spawns effect 0 at (4, 3).
     */
    public static void markRandomTiles(int limit) {
        // Makes limit + 2 attempts; an attempt that hits an empty, inactive, already flinging or
        // excluded cell is not retried, so fewer tiles may be marked.
        for (int i = 0; i < limit + 2; i++) {
            int x = RandomUtil.randomRange(1, 8);
            int y = RandomUtil.randomRange(1, 6);

            if (SpriteTile.board[x][y] == -2 || SpriteTile.board[x][y] == -1) {
                continue;
            }
            if (actorShells[SpriteTile.board[x][y]].actorType == -1) {
                continue;
            }
            if (actorShells[SpriteTile.board[x][y]].isFlinging) {
                continue;
            }
            // Tiles whose animId is 192 are left unmarked.
            if (actorShells[SpriteTile.board[x][y]].animId == 192) {
                continue;
            }

            short val = SpriteTile.board[x][y];
            actorShells[val].isFlinging = true;
            // The animation id is derived from the actor type, for example actorType 2 gives 2 *
            // 32 + 15 = 79.
            actorShells[val].animId = actorShells[val].actorType * 32 + (15);
        }

        // Runs once after the loop, even if no tile was marked.
        SpriteTile.spawnTile(0, 4, 3);
    }

    /**
     * Activates a single tile and increments the merge meter if it was already flinging.
     */
    public static void activateTile(int tile) {
        // Returns early on the empty-cell markers, so callers can pass raw board values straight
        // in.
        if (tile == -2 || tile == -1) {
            return;
        }
        if (actorShells[tile].actorType == -1) {
            return;
        }
        // The meter rises only for a tile that was already flinging and only below the level cap;
        // scoring and merging happen either way.
        if (actorShells[tile].isFlinging && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
            SpriteTile.mergeCount++;
        }
        SpriteTile.scoreMerge();
        actorShells[tile].mergeTile(actorShells[tile]);

    }

    /**
     * Activates tiles around a random area based on the requested pattern mode.
     */
    public static void activateArea(int mode) {
        // Both random ranges start at 1, and the centre is then used with offsets of up to two
        // cells in each direction.
        activeRow = RandomUtil.randomRange(1, 7);
        activeCol = RandomUtil.randomRange(1, 5);

        // The centre is recorded into tile, and spawnTile(4, ...) is run, only when it holds a
        // live actor; otherwise tile keeps the value left by the previous call and that value is
        // activated first.
        if (SpriteTile.board[activeRow][activeCol] != -1 && SpriteTile.board[activeRow][activeCol] != -2) {
            if (SpriteTile.board[activeRow][activeCol] != -1) {
                if (actorShells[SpriteTile.board[activeRow][activeCol]].actorType != -1) {
                    tile = SpriteTile.board[activeRow][activeCol];
                    SpriteTile.spawnTile(4, activeRow, activeCol);
                }
            }
        }

        // The modes nest: 0 covers the centre and its 4 direct neighbours, 1 adds the 4 diagonals
        // (a 3x3 block), 2 adds the cells two steps along each axis (13 cells), and 3 adds the 8
        // knight-move offsets (21 cells).
        switch (mode) {
            case 0:
                activateTile(tile);
                // Each lookup overwrites tile, so after the call it holds the last cell visited in
                // the chosen pattern.
                tile = SpriteTile.board[activeRow - 1][activeCol];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol];
                activateTile(tile);

                tile = SpriteTile.board[activeRow][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow][activeCol + 1];
                activateTile(tile);
                break;
            case 1:
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol];
                activateTile(tile);

                tile = SpriteTile.board[activeRow][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow][activeCol + 1];
                activateTile(tile);

                tile = SpriteTile.board[activeRow - 1][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol - 1];
                activateTile(tile);
                break;
            case 2:
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol];
                activateTile(tile);

                tile = SpriteTile.board[activeRow][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow][activeCol + 1];
                activateTile(tile);

                tile = SpriteTile.board[activeRow - 1][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol - 1];
                activateTile(tile);

                // These offsets need activeRow ± 2 to stay within rows 0 to 8 and activeCol ± 2 to
                // stay within columns 0 to 6.
                tile = SpriteTile.board[activeRow + 2][activeCol];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 2][activeCol];
                activateTile(tile);

                tile = SpriteTile.board[activeRow][activeCol + 2];
                activateTile(tile);
                tile = SpriteTile.board[activeRow][activeCol - 2];
                activateTile(tile);
                break;
            case 3:
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol];
                activateTile(tile);

                tile = SpriteTile.board[activeRow][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow][activeCol + 1];
                activateTile(tile);

                tile = SpriteTile.board[activeRow - 1][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol - 1];
                activateTile(tile);

                tile = SpriteTile.board[activeRow + 2][activeCol];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 2][activeCol];
                activateTile(tile);

                tile = SpriteTile.board[activeRow][activeCol + 2];
                activateTile(tile);
                tile = SpriteTile.board[activeRow][activeCol - 2];
                activateTile(tile);

                // Mode 3 adds every cell that is two steps on one axis and one step on the other.
                tile = SpriteTile.board[activeRow - 2][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 2][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol + 2];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol + 2];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 2][activeCol + 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 2][activeCol - 1];
                activateTile(tile);
                tile = SpriteTile.board[activeRow + 1][activeCol - 2];
                activateTile(tile);
                tile = SpriteTile.board[activeRow - 1][activeCol - 2];
                activateTile(tile);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the chain popup number moving upward above a tile.
     */
    public static void drawPiece(int i, int j) {
        // Positions are shifted right by 8 bits to get pixel coordinates, and the number is raised
        // by popupOffset.
        drawNumber(hudImageE, SpriteTile.comboBonus, actorShells[SpriteTile.board[i][j]].posX >> 8, (actorShells[SpriteTile.board[i][j]].posY >> 8) - popupOffset, 11, -3, 0, g);
        // Successive calls give offsets 2, 4, 6, 8, 10, after which the popup stays 10 pixels up
        // until popupOffset is reset elsewhere.
        popupOffset += 2;
        popupOffset = popupOffset > 10 ? 10 : popupOffset;
    }


    /**
     * Draw the popup message.
     */
    public static void drawBanner() {
        if (isPopupText) {
            // errorImage holds two frames side by side; errorTextFrame picks the left or right
            // half, drawn at y 80 plus the current shift.
            g.drawRegion(errorImage, 0 + errorTextFrame * (errorImage.getWidth() / 2), 0, errorImage.getWidth() / 2, errorImage.getHeight(), 0, 0, 80 + errorTextY, 0);
            errorTextFrame++;
            // Toggles the frame each call, so the two halves alternate.
            errorTextFrame = errorTextFrame > 1 ? 0 : errorTextFrame;
            g.setColor(0xffffff);
            // Integer division, so a cooldown of 10 is shown as "3".
            g.drawString(errorCooldown / 3 + "", 30, 82 + errorTextY, 0);

            // Moves the banner up one pixel per call; starting from 0 it is drawn 10 times, at y
            // 80 down to 71, and then errorTextY returns to 0 and the banner hides.
            errorTextY--;
            errorTextY = errorTextY < -10 ? -10 : errorTextY;
            if (errorTextY == -10) {
                errorTextY = 0;
                isPopupText = false;
            }
        }
    }

    /**
     * No-op state.
     */
    public static void idle() {
    }

    /**
     * Resets the cooldown once the given time has passed since startTime2.
     */
    public static void checkTimeout(int timeOut) {
        // Measures elapsed milliseconds: with startTime2 at 1000, a current time of 2500 and
        // timeOut 2000, 1500 is below 2000, so the cooldown is kept.
        if (System.currentTimeMillis() - startTime2 < timeOut) {
            return;
        }

        // startTime2 is not updated here, so every later call after the timeout also zeroes the
        // cooldown.
        errorCooldown = 0;
    }

}
