/*
 * Runs the whole game as one Canvas whose paint method is a state machine keyed on the static
 * gameStatus: each repaint stores the Graphics, calls updateFrame, draws and handles input for the
 * current screen, counts the frame, then releases any soft key handled this frame. Almost all
 * state is static and shared across screens and with SpriteTile, whose board, score, bonus, locked
 * and specialActive fields the play screens read and write. Screens move on only through
 * setGameStatus. Images are loaded lazily when a screen needs them, then dropped through
 * releaseGameImages, releaseWorldImages and releaseBoard when play ends. The new-game, ending and
 * credits screens all clear the same run counters before returning to the title or level intro.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Eighteen paths drawn from only four distinct names, so neighbouring indexes often resolve to
     * the same resource.
     */
    public static final String[] resourcePaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
            "/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
    /**
     * Indexed by the values stored in SpriteTile.board cells; the play loop skips cells holding -1
     * or -2 before indexing here, so those two values never reach this array.
     */
    public static SpriteTile[] actorShells;
    public static short[][] shapes;
    public static int boardCols;
    public static int boardRows;
    public static long[] timestamps;
    public static short[] collisionMap;
    public static Image splashImage;
    public String message = "";
    /**
     * Number of levels in each chapter, indexed by chapter; levelIndex wraps to 0 once it passes
     * the last index, levelsPerChapter[chapter] - 1.
     */
    public static final int[] levelsPerChapter;
    public static int levelIndex;
    public static boolean chapterCleared;
    public static final short[][][] levelData;
    public static Image panelImage;
    public static String[] helpLines;
    public static int pageCount;
    public static int guideStep;
    public static boolean hintActive;
    public static int arrowOffset;
    public static int shakeOffset;
    public static boolean soundEnabled;
    public static int itemCount;
    public static int targetScore;
    public static Guide guide;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static Image dialogImage;
    public static boolean blinkVisible;
    public final int layoutMode;
    public static int idleTicks;
    public static long startTime;
    public static int slideOffset;
    public static int slideSpeed;
    public static Image cardImage;
    public static Image frameImage;
    public static Image menuOptionsImage;
    public static Image arrowImage;
    public static Image resultImage;
    public static boolean returnToTitle;
    public static boolean gameFinished;
    public int[] bounceOffsets;
    public static boolean paused;
    public short animTick;
    public boolean drawOverlay;
    public static int textIndex;
    /**
     * Selects the screen that paint draws and the input it reads; change it through setGameStatus
     * so lastStatus can detect the switch.
     */
    public static int gameStatus;
    public static int frameCount;
    public static byte difficulty;
    public static Graphics graphics;
    public static boolean levelStarted;
    /**
     * Status seen on the previous paint, kept only so a status change is logged once rather than
     * every frame.
     */
    public int lastStatus;
    public static int menuIndex;
    public static Image worldImage;
    public static Image goImage;
    public static Image[] cornerImages;
    public static Image[] worldIcons;
    public static String[] textLines;
    public static int textLineIndex;
    public static int scrollX;
    public static int scrollY;
    public static int helpPage;
    public static int helpScroll;
    public static int helpOffset;
    public static int infoWidth;
    public static int gameMode;
    public static String infoText;
    public static int savedChapter;
    public static int savedLevel;
    public static int savedScore;
    public static int creditsY;
    public static int rankOffset;
    public static int startProgress;
    /**
     * Overall level progress, raised by one per cleared level in the main mode and capped at 39.
     */
    public static int progress;
    /**
     * Eight slots, all set back to -1 whenever the game is reset to a fresh start.
     */
    public static int[] rankSlots;
    public static byte cursorRow;
    public static byte cursorCol;
    public static byte direction;
    public static byte selectState;
    public static int swapRow;
    public static int swapCol;
    public static int swapTarget;
    public static int dragRow;
    public static int dragCol;
    public static int markRow;
    public static int markCol;
    public static int tickCount;
    public static Image hudImage;
    public static final Font smallFont;
    /**
     * Used to place text labels one line above the bottom edge of the 220-pixel-high screen.
     */
    public static final int fontHeight;
    public static int cameraX;
    public static int cameraY;
    public static String[] textTable;
    public static boolean fromMenu;
    public static int bonusScore;
    public static SpriteTile activeSprite;
    public static short[][] animData;
    public static int chapter;
    public static Image logoImage;
    public static Image[] numberImages;
    public int bounceOffset;
    public static int matchCount;
    public static int comboCount;
    public static int maxCombo;
    public static int chainCount;
    public static int itemUses;
    public static int hintUses;
    public static int timeBonus;
    public static int perfectCount;
    public static int[] stageScores;
    public static int lineIndex;
    public static boolean fallingActive;
    public static int effectX;
    public static int effectY;
    public static boolean effectActive;
    public static byte effectKind;
    /**
     * Set to 30 when an item is used, alongside the effect start point and effectKind 2.
     */
    public static int effectTimer;
    public static int rankValue;

    /**
     * Called once per repaint; all drawing and input handling for every screen happens here, so
     * anything slow in a case slows the whole frame rate.
     */
    public void paint(Graphics g) {
        try {
            // Helper paint methods take no Graphics parameter and draw through this static field,
            // so it must be set before any of them runs.
            graphics = g;
            graphics.setFont(smallFont);
            g.setFont(smallFont);
            // Called before the switch, so whatever it updates is already current when this
            // frame's screen is drawn.
            updateFrame();
            // Logs only on the frame where the status differs from the previous paint, not on
            // every frame.
            if (lastStatus != gameStatus) {
                System.out.println(new StringBuffer("===================s_gameStatus : ").append(gameStatus)
                        .append("=====================").toString());
            }
            lastStatus = gameStatus;
            // A status with no case draws nothing, but frameCount still advances and soft keys are
            // still released below.
            switch (gameStatus) {
                case 1:
                    paintLogo(g);
                    break;
                case 3:
                    paintSoundPrompt(g);
                    break;
                case 6:
                    paintIntro(g);
                    break;
                case 7:
                    paintHelp(g);
                    break;
                case 9:
                    {
                        // The scroll is advanced first so the text drawn this frame already uses
                        // the new position.
                        updateTextScroll();
                        paintText(graphics, textIndex);
                        break;
                    }
                // Main play loop, in a fixed order: timers, then board, actors and effects are
                // drawn, then item effect, item key, chain clearing, special explosions, falling,
                // time limit, HUD and hint are handled, and finally the pause key.
                case 10:
                    updateTimers();
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    if (effectActive) {
                        updateItemEffect();
                        // The 5000-point bonus is added on every frame in which updateItemEffect
                        // leaves the effect at exactly (150, 146).
                        if (effectX == 150 && effectY == 146) {
                            addScore(5000L);
                        }
                    }
                    // Use an item: clear the current selection and start its effect
                    if (isKeyPressed(32768) && itemCount > 0) {
                        // -1 marks no drag, mark or swap cell, so the item starts from an empty
                        // selection rather than acting on a half-finished move.
                        dragRow = -1;
                        dragCol = -1;
                        markRow = -1;
                        markCol = -1;
                        direction = 0;
                        cursorRow = 0;
                        cursorCol = 0;
                        selectState = 4;
                        swapRow = -1;
                        swapCol = -1;
                        swapTarget = -1;
                        // Decrements by one, and a result below zero would be clamped to 0; behind
                        // the itemCount > 0 guard, a count of 1 becomes 0.
                        itemCount = --itemCount < 0 ? 0 : itemCount;
                        // The effect starts at (51, 45) with kind 2 and runs on a 30-tick timer,
                        // which updateItemEffect then advances on later frames.
                        effectX = 51;
                        effectY = 45;
                        effectKind = 2;
                        effectActive = true;
                        effectTimer = 30;
                    }
                    // While a fall is in progress, matches are cleared first and then the current
                    // chainCount is applied to them.
                    if (fallingActive) {
                        clearMatches();
                        applyChain(chainCount);
                    }
                    if (SpriteTile.specialActive) {
                        // Scans the whole 9-row, 7-column board; the -1 and -2 checks come before
                        // the array access so a negative cell value never indexes actorShells.
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 7; col++) {
                                if (SpriteTile.board[row][col] != -1 && SpriteTile.board[row][col] != -2 && actorShells[SpriteTile.board[row][col]] != null
                                        && actorShells[SpriteTile.board[row][col]].kind == 5) {
                                    // Every cell whose actor has kind 5 is exploded in the same
                                    // pass while a special is active.
                                    explodeCell(row, col);
                                }
                            }
                        }
                    }
                    updateFalling();
                    // Called every play frame with the limit value 2000.
                    checkTimeLimit(2000);
                    updateHud();
                    if (hintActive) {
                        updateHint();
                    }
                    // Draws the 27x15 region at (0, 75) of the button sheet, anchored bottom-left
                    // (anchor 36 is BOTTOM | LEFT) at the bottom-left screen corner.
                    graphics.drawRegion(buttonImage, 0, 75, 27, 15, 0, 0, 220, 36);
                    if (isKeyPressed(65536)) {
                        // The pause screen draws the board without calling any of the update steps
                        // above, so play freezes while it is shown.
                        setGameStatus(11);
                    }
                    break;
                case 11:
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    paintPauseMenu();
                    break;
                case 16:
                    paintAbout();
                    graphics.setColor(16777215);
                    graphics.setFont(smallFont);
                    // Anchor 0 places the label's top-left corner one font height above the bottom
                    // edge.
                    graphics.drawString("\u8fd4\u56de", 136, 220 - fontHeight, 0);
                    if (isKeyPressed(131072)) {
                        scrollX = 0;
                        scrollY = 0;
                        // Scroll positions are cleared so the next screen that scrolls starts from
                        // the top.
                        setGameStatus(105);
                    }
                    break;
                case 22:
                    paintOptions(g);
                    break;
                // Splash screen: mask 65536 or 1048576 opens the portal page and then quits, while
                // 131072 only quits.
                case 60:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(splashImage, 88, 110, 3);
                    graphics.setFont(smallFont);
                    graphics.setColor(16777215);
                    graphics.drawString("\u8fdb\u5165", 0, 220, 36);
                    graphics.drawString("\u9000\u51fa", 176, 220, 40);
                    // If neither confirm key is pressed, only the quit key is checked and the case
                    // ends.
                    if (!isKeyPressed(65536) && !isKeyPressed(1048576)) {
                        if (isKeyPressed(131072)) {
                            quitApp();
                        }
                        break;
                    }
                    // Open the portal page in the platform browser, then quit
                    new Thread() {
                        // The request runs on its own thread so it does not hold up painting; any
                        // exception from it is swallowed.
                        public void run() {
                            try {
                                ((MIDlet) Main.instance)
                                        .platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                            } catch (Exception e1) {}
                        }
                    }.start();
                    // quitApp is called straight away without waiting for the request thread to
                    // finish.
                    quitApp();
                    break;
                case 90:
                    paintTitle(g);
                    break;
                // The board is still updated and drawn, but a full-screen black fill then covers
                // it, so only the message and button are visible.
                case 92:
                    updateTimers();
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01", 88, 100, 17);
                    graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
                    if (isKeyPressed(65536)) {
                        // Dropping these references lets the images be collected; case 106 reloads
                        // buttonImage if it is null before the next level loads.
                        if (dialogImage != null) {
                            dialogImage = null;
                        }
                        if (buttonImage != null) {
                            buttonImage = null;
                        }
                        releaseGameImages();
                        releaseBoard();
                        // Leaves play for the level result screen, which decides whether to
                        // advance to the next level or chapter.
                        setGameStatus(107);
                    }
                    break;
                // Same layout as the clear screen; confirming goes to the failure dialog in case
                // 108 rather than straight back to a menu.
                case 93:
                    updateTimers();
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.drawString("\u5f88\u9057\u61be\uff0c\u5931\u8d25\u4e86\uff01", 88, 110, 17);
                    graphics.drawString("\u7ee7\u7eed", 0, 220 - fontHeight, 0);
                    if (isKeyPressed(65536)) {
                        setGameStatus(108);
                    }
                    break;
                case 97:
                    paintSettings(g);
                    break;
                case 100:
                    paintRules(g);
                    break;
                case 102:
                    paintHighScores(g);
                    break;
                case 103:
                    paintConfirmExit(g);
                    break;
                case 104:
                    paintMainMenu(g);
                    break;
                case 105:
                    updateLevelIntro();
                    paintLevelIntro();
                    break;
                case 106:
                    // Reloads the button sheet if an earlier screen released it; an IOException is
                    // caught by the surrounding catch, which prints it.
                    if (buttonImage == null) {
                        buttonImage = Image.createImage("/anniu.png");
                    }
                    loadLevel();
                    break;
                case 107:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintLevelResult();
                    if (isKeyPressed(65536)) {
                        // Mode 1 leaves for the result screen in case 114 instead of advancing the
                        // level.
                        if (gameMode == 1) {
                            releaseGameImages();
                            releaseBoard();
                            setGameStatus(114);
                            break;
                        }
                        if (gameMode == 0) {
                            // With N levels in the current chapter, finishing level N-1 makes
                            // levelIndex equal N, which is greater than N-1, so the chapter
                            // advances and levelIndex wraps to 0.
                            levelIndex++;
                            // Pre-increments and caps: a progress of 38 becomes 39, and 39 stays
                            // at 39.
                            progress = ++progress < 39 ? progress : 39;
                            int levelCount = levelsPerChapter[chapter];
                            if (levelIndex > levelsPerChapter[chapter] - 1) {
                                // The chapter is capped at 3; reaching 3 means every chapter is
                                // done, so records are saved and the ending screen in case 118
                                // takes over.
                                chapter = ++chapter > 3 ? 3 : chapter;
                                if (chapter >= 3) {
                                    saveRecords();
                                    writeRecord(0, -1);
                                    setGameStatus(118);
                                    return;
                                }
                                chapterCleared = true;
                                levelIndex = 0;
                            } else {
                                chapterCleared = false;
                            }
                            // The save is written after levelIndex and chapter have advanced, so
                            // continuing later resumes at the next level, not the one just
                            // cleared.
                            if (gameMode == 0) {
                                savedChapter = chapter;
                                savedLevel = levelIndex;
                                savedScore = SpriteTile.score;
                                saveGame();
                            }
                            // A new chapter goes through the level intro in case 105 with the card
                            // image loaded, while a level inside the same chapter goes straight to
                            // loading in case 106.
                            if (chapterCleared) {
                                resetLevel();
                                resetBoardState();
                                saveRecords();
                                writeRecord(0, -1);
                                if (cardImage == null) {
                                    cardImage = loadImage("/pai.png");
                                }
                                setGameStatus(105);
                                break;
                            }
                            resetLevel();
                            resetBoardState();
                            saveRecords();
                            writeRecord(0, -1);
                            setGameStatus(106);
                        }
                    }
                    break;
                // Failure dialog drawn over the frozen board: confirm retries the same level,
                // because levelIndex is unchanged, and the back key releases everything and
                // returns to the title.
                case 108:
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    fillTranslucent(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
                    // The dialog is drawn 20 pixels wider than the dialog image here.
                    paintDialogBox(44, 110, dialogImage.getWidth() + 20, dialogImage.getHeight());
                    if (blinkVisible) {
                        graphics.setColor(255);
                        graphics.fillRect(32, 94, 112, 24);
                        graphics.setColor(16777215);
                        graphics.setFont(smallFont);
                        graphics.drawString("\u5f88\u53ef\u60dc\u5931\u8d25\u4e86", 88, 95, 17);
                    }
                    if (buttonImage != null) {
                        g.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
                        g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    }
                    if (isKeyPressed(65536)) {
                        resetLevel();
                        resetBoardState();
                        setGameStatus(106);
                    }
                    if (isKeyPressed(131072)) {
                        releaseGameImages();
                        releaseWorldImages();
                        releaseBoard();
                        returnToTitle = true;
                        resetTutorial();
                        resetMenu();
                        setGameStatus(90);
                    }
                    break;
                case 109:
                    paintHelpText();
                    // Two help pages: the first confirm moves to page 1 and loads textTable[97]
                    // wrapped to 170 pixels, and a confirm on page 1 clears the help state and
                    // goes to case 16.
                    if (helpPage == 1 && (isKeyPressed(65536) || isKeyPressed(1048576))) {
                        helpPage = 0;
                        helpLines = null;
                        setGameStatus(16);
                    } else if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                        // Increments and caps at 1, so the page index only ever holds 0 or 1.
                        helpPage = ++helpPage > 1 ? 1 : helpPage;
                        setText(textTable[97], 170);
                        helpScroll = 0;
                        helpOffset = 0;
                    }
                    if (isKeyPressed(131072)) {
                        setGameStatus(104);
                    }
                    break;
                case 110:
                    paintContinueMenu();
                    if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
                        // Option 0 asks for confirmation of a new game in case 117, and option 1
                        // resumes from the saved chapter, level and score.
                        if (menuIndex == 0) {
                            setGameStatus(117);
                        } else if (menuIndex == 1) {
                            // No saved progress to continue from
                            if (savedChapter == 0 && savedLevel == 0) {
                                return;
                            }
                            chapter = savedChapter;
                            levelIndex = savedLevel;
                            SpriteTile.score = savedScore;
                            // Progress at resume time is recorded, and the per-run statistics
                            // below start from zero for the resumed run.
                            startProgress = progress;
                            matchCount = 0;
                            comboCount = 0;
                            maxCombo = 0;
                            chainCount = 0;
                            itemUses = 0;
                            hintUses = 0;
                            timeBonus = 0;
                            perfectCount = 0;
                            for (int i = 0; i < stageScores.length; i++) {
                                stageScores[i] = 0;
                            }
                            setGameStatus(105);
                        }
                        if (menuOptionsImage != null) {
                            menuOptionsImage = null;
                        }
                    }
                    if (isKeyPressed(131072)) {
                        setGameStatus(104);
                    }
                    break;
                case 111:
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    // The offset moves by the current speed and is clamped at 0, and then the
                    // speed drops by 5 but never below 5; from offset -100 and speed 30 the
                    // offsets run -70, -45, -25, -10, 0.
                    slideOffset = (slideOffset += slideSpeed) > 0 ? 0 : slideOffset;
                    slideSpeed = (slideSpeed -= 5) < 5 ? 5 : slideSpeed;
                    if (slideOffset == 0) {
                        // The dialog and the blinking go image appear only once the slide has
                        // reached 0.
                        paintDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
                        if (blinkVisible) {
                            graphics.drawImage(goImage, 160, 190 + bounceOffset, 0);
                            // Cycles 0, 1, 2, 0, so the go image bobs by up to two pixels.
                            bounceOffset = ++bounceOffset < 3 ? bounceOffset : 0;
                        }
                    }
                    if (isKeyPressed(1048576)) {
                        idleTicks = 0;
                        // The first level of the first chapter goes through the guide screen in
                        // case 113 before play starts.
                        if (chapter == 0 && levelIndex == 0) {
                            setGameStatus(113);
                            fromMenu = true;
                            break;
                        }
                        setGameStatus(10);
                        startLevel();
                        levelStarted = false;
                        fromMenu = false;
                    }
                    break;
                case 112:
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    paintHint();
                    break;
                case 113:
                    updateTimers();
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    bounceOffset = ++bounceOffset < 3 ? bounceOffset : 0;
                    paintDialogBox(44, 160, dialogImage.getWidth(), dialogImage.getHeight());
                    if (blinkVisible) {
                        graphics.drawImage(goImage, 160, 190 + bounceOffset + 5, 0);
                        updateGuide();
                    }
                    // In every mode except 2 a skip button is drawn, and pressing 65536 resets the
                    // guide, unlocks SpriteTile, starts play and parks activeSprite at -25600,
                    // -25600.
                    if (gameMode != 2) {
                        graphics.drawRegion(buttonImage, 1, 62, 26, 12, 0, 1, 205, 20);
                        if (isKeyPressed(65536)) {
                            guide.reset();
                            SpriteTile.locked = false;
                            setGameStatus(10);
                            startLevel();
                            levelStarted = false;
                            fromMenu = false;
                            idleTicks = 0;
                            activeSprite.posX = -25600;
                            activeSprite.posY = -25600;
                            // Restarting the guide step means the guide begins from its first step
                            // the next time it is shown.
                            guideStep = 0;
                        }
                    }
                    break;
                case 114:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintTutorialResult();
                    graphics.drawRegion(buttonImage, 0, 91, 27, 14, 0, 0, 205, 20);
                    g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    // Replaying clears the score to 0 before the level reloads in case 106.
                    if (isKeyPressed(65536)) {
                        resetLevel();
                        resetBoardState();
                        SpriteTile.score = 0;
                        setGameStatus(106);
                        if (resultImage != null) {
                            resultImage = null;
                        }
                    }
                    if (isKeyPressed(131072)) {
                        releaseGameImages();
                        releaseWorldImages();
                        releaseBoard();
                        returnToTitle = true;
                        resetMenu();
                        setGameStatus(90);
                        if (resultImage != null) {
                            resultImage = null;
                        }
                    }
                    break;
                case 115:
                    paintBoard(g);
                    paintActors();
                    paintEffects();
                    paintTutorialEnd();
                    break;
                case 116:
                    paintRanking();
                    break;
                case 117:
                    // Confirming starts a new game: every saved and per-run value, score and rank
                    // slot is cleared before the level intro.
                    fillTranslucent(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
                    if (blinkVisible) {
                        drawDigits(g, 88, 75, false, 1, 5000, 17);
                        graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
                        graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    }
                    // Start a new game and wipe all saved progress
                    if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
                        gameMode = 0;
                        chapter = 0;
                        levelIndex = 0;
                        savedChapter = 0;
                        savedLevel = 0;
                        bonusScore = 0;
                        startProgress = 0;
                        progress = 0;
                        matchCount = 0;
                        comboCount = 0;
                        maxCombo = 0;
                        chainCount = 0;
                        itemUses = 0;
                        hintUses = 0;
                        timeBonus = 0;
                        perfectCount = 0;
                        SpriteTile.score = 0;
                        SpriteTile.bonus = 0;
                        savedScore = 0;
                        // Only the first eight rank slots are cleared, so rankSlots must hold at
                        // least eight entries.
                        for (int i = 0; i < 8; i++) {
                            rankSlots[i] = -1;
                        }
                        for (int i = 0; i < stageScores.length; i++) {
                            stageScores[i] = 0;
                        }
                        fromMenu = true;
                        resetProgressData();
                        setGameStatus(105);
                    }
                    if (isKeyPressed(131072)) {
                        setGameStatus(110);
                    }
                    break;
                // Ending screen: once creditsY scrolls to -250 or below it moves on to the credits
                // in case 119 by itself, and the back key resets to a fresh game at the title.
                case 118:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintEnding();
                    graphics.setClip(0, 0, 176, 220);
                    g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    if (creditsY <= -250) {
                        releaseGameImages();
                        releaseWorldImages();
                        releaseBoard();
                        setGameStatus(119);
                    }
                    if (isKeyPressed(131072)) {
                        releaseGameImages();
                        releaseWorldImages();
                        releaseBoard();
                        gameFinished = true;
                        gameMode = 0;
                        chapter = 0;
                        levelIndex = 0;
                        savedChapter = 0;
                        savedLevel = 0;
                        bonusScore = 0;
                        startProgress = 0;
                        progress = 0;
                        matchCount = 0;
                        comboCount = 0;
                        maxCombo = 0;
                        chainCount = 0;
                        itemUses = 0;
                        hintUses = 0;
                        timeBonus = 0;
                        perfectCount = 0;
                        SpriteTile.score = 0;
                        SpriteTile.bonus = 0;
                        savedScore = 0;
                        for (int i = 0; i < 8; i++) {
                            rankSlots[i] = -1;
                        }
                        for (int i = 0; i < stageScores.length; i++) {
                            stageScores[i] = 0;
                        }
                        fromMenu = true;
                        resetProgressData();
                        resetMenu();
                        setGameStatus(90);
                    }
                    break;
                // Credits screen; only the back key leaves it, with the same full reset as the
                // ending.
                case 119:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintCredits();
                    graphics.setClip(0, 0, 176, 220);
                    g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    if (isKeyPressed(131072)) {
                        gameFinished = true;
                        gameMode = 0;
                        chapter = 0;
                        levelIndex = 0;
                        savedChapter = 0;
                        savedLevel = 0;
                        bonusScore = 0;
                        startProgress = 0;
                        progress = 0;
                        matchCount = 0;
                        comboCount = 0;
                        maxCombo = 0;
                        chainCount = 0;
                        itemUses = 0;
                        hintUses = 0;
                        timeBonus = 0;
                        perfectCount = 0;
                        SpriteTile.score = 0;
                        SpriteTile.bonus = 0;
                        savedScore = 0;
                        for (int i = 0; i < 8; i++) {
                            rankSlots[i] = -1;
                        }
                        for (int i = 0; i < stageScores.length; i++) {
                            stageScores[i] = 0;
                        }
                        fromMenu = true;
                        resetProgressData();
                        resetMenu();
                        setGameStatus(90);
                    }
                    break;
                default:
                    break;
            }
            // Skipped when a case throws, because the exception jumps straight to the catch.
            frameCount++;
        } catch (Exception e1) {
            // Any exception thrown by a screen is printed instead of escaping paint, and the key
            // release below still runs.
            e1.printStackTrace();
        }
        // Release the soft keys once they have been handled this frame
        if (isKeyPressed(65536)) {
            keyReleased(-6);
        } else if (isKeyPressed(131072)) {
            keyReleased(-7);
        }
        g.setColor(16777215);
    }

    /**
     * Blinking end-of-tutorial dialog over the board; confirming releases all game and world
     * images and the board, resets the tutorial and menu, and returns to the title.
     */
    public void paintTutorialEnd() {
        fillTranslucent(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
        paintDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
        if (blinkVisible) {
            graphics.setFont(smallFont);
            graphics.setColor(255);
            graphics.fillRect(38, 95, 100, 30);
            graphics.setColor(16777215);
            graphics.drawString("\u6559\u5b66\u7ed3\u675f", 88, 100, 17);
        }
        if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
        }
        if (isKeyPressed(65536)) {
            releaseGameImages();
            releaseWorldImages();
            releaseBoard();
            returnToTitle = true;
            resetTutorial();
            resetMenu();
            setGameStatus(90);
        }
    }

    /**
     * Draws the two-option continue menu with mirrored arrows beside the selected row, and moves
     * the selection on key masks 2 and 1.
     */
    public void paintContinueMenu() {
        fillTranslucent(graphics, 0, 0, 176, 220, -2133921793);
        paintBackground(graphics);
        for (int i = 0; i < 2; i++) {
            // menuOptionsImage is cut into three equal horizontal strips; strips 0 and 1 are drawn
            // at y 70 and 100, so a 90-pixel-high image gives 30-pixel strips.
            graphics.drawRegion(menuOptionsImage, 0, 0 + i * (menuOptionsImage.getHeight() / 3), menuOptionsImage.getWidth(), menuOptionsImage.getHeight() / 3, 0, 88, 70 + i * 30,
                    17);
        }
        // Without saved progress the second option is drawn from the third strip
        if (savedChapter == 0 && savedLevel == 0) {
            graphics.drawRegion(menuOptionsImage, 0, 0 + 2 * (menuOptionsImage.getHeight() / 3), menuOptionsImage.getWidth(), menuOptionsImage.getHeight() / 3, 0, 88, 100, 17);
        }
        graphics.drawImage(arrowImage, 5 - arrowOffset, 70 + menuIndex * 30, 0);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right arrow faces the left one; the two
        // arrows move apart as arrowOffset grows and snap back after 3.
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 148 + arrowOffset, 70 + menuIndex * 30, 0);
        arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
        // With no save and the disabled second option selected, only the back button is offered.
        if (savedChapter == 0 && savedLevel == 0 && menuIndex == 1) {
            graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        } else {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        }
        if (isKeyPressed(2)) {
            // Both directions wrap within the two options: down from 1 goes to 0, and up from 0
            // goes to 1.
            menuIndex = ++menuIndex > 1 ? 0 : menuIndex;
        }
        if (isKeyPressed(1)) {
            menuIndex = --menuIndex < 0 ? 1 : menuIndex;
        }
    }

    /**
     * Each image loads only while its field is null, so repeated calls cost nothing once both are
     * loaded; if the first load throws, the second is skipped for this call.
     */
    public static void loadWorldImages() {
        try {
            if (worldImage == null) {
                worldImage = Image.createImage("/gs_world.png");
            }
            if (goImage == null) {
                goImage = Image.createImage("/gs_go.png");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Clears every world-screen image reference so the images can be collected; the loops clear
     * exactly two entries, so each array must hold at least two.
     */
    public static void releaseWorldImages() {
        if (worldImage != null) {
            worldImage = null;
        }
        if (goImage != null) {
            goImage = null;
        }
        if (cornerImages != null) {
            for (int i = 0; i < 2; i++) {
                cornerImages[i] = null;
            }
            cornerImages = null;
        }
        if (worldIcons != null) {
            for (int i = 0; i < 2; i++) {
                worldIcons[i] = null;
            }
            worldIcons = null;
        }
        // Only a request to the collector after the references are dropped; memory is not
        // guaranteed to be freed at once.
        System.gc();
    }

    /**
     * Stacks the two corner images right-aligned at the 176-pixel screen edge, the second directly
     * below the first; both must be loaded, since releaseWorldImages sets the array to null.
     */
    public static void drawCornerImages() {
        graphics.drawImage(cornerImages[0], 176 - cornerImages[0].getWidth(), 0, 0);
        graphics.drawImage(cornerImages[1], 176 - cornerImages[1].getWidth(), cornerImages[0].getHeight(), 0);
    }

    /**
     * Replaces the current wrapped text and restarts reading at the first line.
     */
    public static void setText(String text, int width) {
        textLineIndex = 0;
        // Dropping the old lines first lets them be collected while the new text is being split.
        textLines = null;
        textLines = splitText(text, width, Font.getDefaultFont());
    }
}
