/*
 * Runs the on-screen actors of a falling-tile match game on a 9-row by 7-column board. One class
 * covers the board controller (kind 10), the cursor (kind 1), plain tiles (kind 0), items and
 * markers (kind 2), effects (kind 5) and several helper figures (kinds 3, 4, 7, 8), and
 * dispatchInit and dispatchUpdate route on kind. Each actor keeps a fixed-point position (pixels
 * shifted left by 8) and an animation cursor that draw advances through stepFrame. Tiles also
 * carry a state number that updateMotion moves through idle, slide, pre-fall, fall, land and
 * clear. The static board grid stores slot indices into GameCanvas.actorShells, and each tile's
 * row and col must match where it is stored there. The board controller's updateBoard runs the
 * per-tick order of clear bookkeeping, top-row refill, undoing swaps that matched nothing, and
 * reshuffling.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteTile {
    public static SpriteTile mainInstance;
    public static SpriteTile spareInstance;
    /**
     * Counts updated ticks for this actor; resetState puts it back to 50 and tick adds one per
     * update.
     */
    public int stepCounter = 50;
    public static int baseSpeed = 15;
    /**
     * Index of this actor in GameCanvas.actorShells, or -1 while unbound; the board grid stores
     * this value to point at tiles, and bindSlot refuses to rebind while it is 0 or more.
     */
    public int slotIndex;
    public int actorId;
    public int lockCount;
    /**
     * Shared animation and motion tables for this actor's kind, taken from
     * GameCanvas.actors[kind]; resetState and release set it to null, so it must be assigned again
     * before drawing or loading motion.
     */
    public Sprite animData;
    public int animId;
    public short[] auxValues;
    public boolean inverted;
    public boolean flipped;
    public short[] rowBuffer = new short[4];
    public short[] slotBuffer = new short[4];
    /**
     * Motion state for tiles and items, changed through setMode: 0 idle, 1 sliding after a swap, 2
     * playing the pre-fall animation, 3 falling, 4 landing, 5 clearing; items also use 2000 while
     * their appear animation runs.
     */
    public int state;
    public int prevState;
    /**
     * Positions are fixed point with 8 fractional bits: a tile at pixel column 47 holds 47 << 8 =
     * 12032, and drawing shifts right by 8 again.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int layer;
    public int kind;
    public int initialAnim;
    public int extraCount;
    public int statusFlags;
    public int animFlags;
    public short[] scratchPair = new short[2];
    /**
     * frameTick counts ticks spent on the current animation step; once it reaches frameLength,
     * stepFrame moves seqPos to the next two-byte step of animSteps[animId].
     */
    public int frameTick;
    public int frameLength;
    public int frameNo;
    public int seqPos;
    /**
     * Set by stepFrame when seqPos runs past the animation's length and cleared by any new
     * animation; most update logic waits on it before changing animation or state.
     */
    public boolean animFinished;
    public int variant;
    public static final int[] spawnLimits = { 30, 215 };
    public static int dropX;
    public static int dropY;
    public int scriptIndex;
    /**
     * Index of the current 8-byte record in this actor's script, moved back and forth by
     * followScript until it brackets GameCanvas.scriptTick.
     */
    public int scriptPos = 0;
    public int savedStatusFlags;
    /**
     * Shared by all scripted actors: once set by a halting record, followScript returns at once
     * for every actor.
     */
    public static boolean scriptHalted = false;
    public static int defaultSpeed = 40;
    private short[] bufferA = new short[4];
    private short[] bufferB = new short[4];
    private int lastTick;
    public static short[] positionScratch = new short[4];
    public static short[] poolB = new short[4];
    public static short[] poolC = new short[4];
    /**
     * Ticks since the last playAnimation call; the board controller also uses it as the wait
     * counter between starting the reshuffle clear animations and refilling the board.
     */
    private int idleSteps;
    public int pendingTarget;
    public short[] sideBuffer = new short[4];
    /**
     * Spawn position read by loadFromBytes and kept beside posX and posY.
     */
    private int homeX;
    private int homeY;
    /**
     * For items, which of the four item types (0 to 3) this is, giving an animation block at
     * itemType * 12; for plain tiles, the item to leave behind when the tile clears, or -1 for
     * none.
     */
    public int itemType;
    public int spawnWeight;
    public int spawnRoll;
    public static SpriteTile effectSprite;
    public static SpriteTile markerSprite;
    public static int mergeCount;
    public static byte noneState = -1;
    public static int tempId;
    public static int scoreFlash;
    public static byte modeIdle = 0;
    public static byte modeSlide = 1;
    public static byte modeDrop = 2;
    public static byte slideDir;
    public static int selectedSlot = -1;
    /**
     * Per-actor bit flags; bit 1 marks a tile that spawnRow placed directly in the top row, so the
     * pre-fall step does not move it down a cell first.
     */
    public int flagBits;
    /**
     * Direction of the current slide: 2 and -2 move along x (left and right), 1 and -1 along y (up
     * and down the screen); undoFailedSwaps negates it to slide a tile back.
     */
    public int moveDir;
    public int moveTarget;
    /**
     * Grid cell of this tile: row 0 is the bottom row at pixel y 162 and row 8 the top at y 34;
     * col 0 is at pixel x 47. Each row is 16 pixels and each column 17.
     */
    public int row;
    public int col;
    /**
     * Marks the special tile variant whose animations sit at offsets 15 to 31 of the family block
     * (see mapAnimId); clearing one lowers spawnCount so another can be spawned.
     */
    public boolean upgraded;
    /**
     * Fixed-point y at which a falling tile stops for its current row, set by computeRowLimit.
     */
    public int rowBaseY;
    /**
     * Board cell under the cursor, recomputed from the cursor sprite's pixel position in each
     * handleInput call and read by tiles in updateMotion to pick hover animations.
     */
    public static int cursorRow;
    public static int cursorCol;
    public static boolean dragging;
    public boolean dragMark;
    /**
     * 9 by 7 grid indexed [row][col] holding slot indices into GameCanvas.actorShells; -1 is an
     * empty cell, and the neighbour scans skip -2 the same way as -1.
     */
    public static short[][] board;
    public static final int[][] initialSlots = { { 6, 2 }, { 6, 2 }, { 6, 2 }, { 6, 2 } };
    public static SpriteTile cursorSprite;
    public static int mergeSteps;
    public static boolean reshuffling;
    /**
     * Pairs of slot indices of player-swapped tiles, kept until both stop sliding so
     * undoFailedSwaps can swap them back when neither started clearing.
     */
    public static Vector pendingSwaps;
    /**
     * Number of upgraded tiles spawned by spawnRow that are still on the board; shouldSpawnSpecial
     * caps it at levelData entry 2, and it drops when an upgraded tile clears.
     */
    public static int spawnCount;
    /**
     * Board ticks since the last upgraded spawn; spawnRow adds one per tick and shouldSpawnSpecial
     * needs at least 36.
     */
    public static int ticksSinceSpecial;
    public static boolean comboActive;
    public static int bonusPool;
    /**
     * Raised by scoreMerge by 10 times comboCount modulo 3 for each line cleared.
     */
    public static int score;
    public static int lastSpawnId = -1;
    public static int mergeTotal;
    public static int bestCombo;
    public static int comboBonus;
    /**
     * Colour family 0 to 5 of a plain tile, selecting its 32-animation block at family * 32; -1
     * for items and other actors, which is how input and activateTile tell items from tiles.
     */
    public int family;
    /**
     * Resting animation id of each family (family * 32); createTile uses it as the starting
     * animation.
     */
    public static final int[] familyAnimIds = { 0, 32, 64, 96, 128, 160 };
    
    /**
     * Starts unbound so the first bindSlot succeeds.
     */
    public SpriteTile() {
        this.slotIndex = -1;
    }
    
    /**
     * Binds this object to a slot. For a non-negative actorId it loads kind, animation, flip
     * flags, layer and position from the level bytes at that actor's offset. It returns false
     * without change when already bound, so a caller must release first. A negative actorId leaves
     * kind at -1, which makes activate skip the kind-specific setup.
     */
    public boolean bindSlot(final int slotIndex, final int actorId) {
        if (this.slotIndex >= 0) {
            return false;
        }
        this.actorId = actorId;
        // Clears motion, flags and animData before loading, so nothing from the previous occupant
        // of the object survives.
        this.resetState();
        if (actorId >= 0) {
            this.loadFromBytes(GameCanvas.levelBytes, GameCanvas.actorDataOffsets[this.actorId]);
        }
        else {
            this.kind = -1;
        }
        if (slotIndex == -1) {}
        this.slotIndex = slotIndex;
        return true;
    }
    
    /**
     * Drops the animation reference and tries to free the slot. It returns false and keeps
     * slotIndex when already unbound, while lockCount is positive, or while status bit 32 is set.
     * Animation flag 0x400 is copied into the actor's GameCanvas.actorFlags entry before the
     * status check, so that mark is recorded even when the release is refused.
     */
    public boolean release() {
        this.flipped = false;
        this.inverted = false;
        if (this.animData != null) {
            this.animData = null;
        }
        if (this.slotIndex < 0) {
            return false;
        }
        if (this.lockCount > 0) {
            return false;
        }
        if ((this.animFlags & 0x400) != 0x0) {
            GameCanvas.actorFlags[this.actorId] |= 0x400;
        }
        if (this.hasStatus(32)) {
            return false;
        }
        this.slotIndex = -1;
        return true;
    }
    
    /**
     * True only when every bit of the mask is set in statusFlags, after the top two bits of the
     * mask are masked off: hasStatus(0x24) needs both 0x20 and 0x04.
     */
    public boolean hasStatus(final int mask) {
        final int n = mask & 0x3FFFFFFF;
        if ((this.statusFlags & n) == n) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds a runtime actor that has no level record. activateActor(-1, true) supplies the
     * object, then the kind's animation tables, position and flip are set. The animation is
     * started before activate because dispatchInit branches on animId for kinds 4 and 10. Passing
     * -1 for animId skips both initialAnim and the animation start.
     */
    public static SpriteTile create(final int kind, final int animId, final int posX, final int posY, final boolean flipped) {
        final SpriteTile actor = GameCanvas.activateActor(-1, true);
        actor.posX = posX;
        actor.posY = posY;
        if (animId != -1) {
            actor.initialAnim = animId;
        }
        actor.kind = kind;
        actor.animData = GameCanvas.actors[kind];
        actor.flipped = flipped;
        actor.layer = 10;
        actor.pendingTarget = -1;
        if (animId != -1) {
            actor.startAction(animId);
        }
        actor.activate(-1);
        return actor;
    }
    
    /**
     * Hands the slot back through GameCanvas.releaseShell; with permanent set it also sets bit
     * 0x400 in this actor's level flags.
     */
    public void deactivate(final boolean permanent) {
        GameCanvas.releaseShell(this.slotIndex);
        if (permanent) {
            GameCanvas.actorFlags[this.actorId] |= 0x400;
        }
    }
    
    /**
     * Returns the actor to a blank state: no motion, layer -1, no flags, family -1 and no
     * animation tables. It returns true in every case.
     */
    public boolean resetState() {
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.layer = -1;
        this.variant = 0;
        this.lockCount = 0;
        this.statusFlags = 0;
        this.animFlags = 0;
        this.lastTick = 0;
        this.stepCounter = 50;
        this.family = -1;
        this.auxValues = null;
        this.animData = null;
        return true;
    }
    
    public short getCost(final int n) {
        return 0;
    }
    
    /**
     * Restarts the animation even if it is already playing, and reloads its motion as well.
     */
    public void startAction(final int animId) {
        this.playAnimation(animId, true);
    }
    
    /**
     * Switches animation without the extras of playAnimation: there is no -1 guard and no same-id
     * shortcut, and velocity, acceleration and idleSteps stay as they were. The helper figures and
     * item activation use it.
     */
    public void setAnimId(final int animId) {
        this.animFinished = false;
        this.animId = animId;
        this.seqPos = 0;
        this.frameTick = 0;
        this.loadFrameInfo();
    }
    
    /**
     * Starts animation animID from its first step, loads that step's frame and the animation's
     * motion, and zeroes idleSteps. With forceRestart false, asking for the animation already
     * playing does nothing, so per-tick code can call it repeatedly without restarting. An id of
     * -1 only prints a message and leaves the current animation running.
     */
    public void playAnimation(final int animID, final boolean forceRestart) {
        if (animID == -1) {
            System.out.println(new StringBuffer().append("m_animationID").append(this.kind).toString());
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
            return;
        }
        if (animID == this.animId && !forceRestart) {
            return;
        }
        this.animFinished = false;
        this.animId = animID;
        this.seqPos = 0;
        this.frameTick = 0;
        this.loadFrameInfo();
        if (this.kind == 3) {
            System.out.println("ChangeAction_if (m_animationID == Const.ID_TENG)");
        }
        this.loadAnimMotion();
        this.idleSteps = 0;
    }
    
    /**
     * Each motion in animData.motions takes four entries: x velocity, y velocity, x acceleration,
     * y acceleration; motionIndices[animId] picks which one. The x values are negated for a
     * flipped actor so it moves the mirrored way. updateTile and updateItemTile then add
     * acceleration to velocity and velocity to position each tick.
     */
    public void loadAnimMotion() {
        final byte motionIndex = this.animData.motionIndices[this.animId];
        this.velY = 0;
        this.accelY = 0;
        this.velY = this.animData.motions[(motionIndex << 2) + 1];
        this.accelY = this.animData.motions[(motionIndex << 2) + 3];
        this.velX = 0;
        this.accelX = 0;
        this.velX = this.animData.motions[motionIndex << 2];
        if (this.flipped) {
            this.velX = -this.velX;
        }
        this.accelX = this.animData.motions[(motionIndex << 2) + 2];
        if (this.flipped) {
            this.accelX = -this.accelX;
        }
    }
    
    /**
     * Advances the animation by one tick and returns the frame to draw, or 0 when the sequence has
     * just run out. At the end, with animation flag 0x10 clear, seqPos becomes -1; frameTick is
     * not reset, so the next call raises seqPos to 0 and the animation loops. With the flag set,
     * seqPos steps back and the last step holds. Kind 3 returns 0 at the end without setting
     * animFinished.
     */
    public int stepFrame() {
        // A negative frameTick stops counting, which keeps the current step on screen.
        if (this.frameTick >= 0) {
            ++this.frameTick;
        }
        if (this.frameTick < this.frameLength) {
            return this.frameNo;
        }
        ++this.seqPos;
        try {
            // lengths holds step counts as unsigned bytes, hence the & 0xFF. Any exception from
            // this lookup is swallowed and the code goes on to load the next step.
            if (this.seqPos >= (this.animData.lengths[this.animId] & 0xFF)) {
                if (this.kind == 3) {
                    return 0;
                }
                if ((this.animFlags & 0x10) == 0x0) {
                    this.seqPos = -1;
                }
                else {
                    --this.seqPos;
                }
                this.animFinished = true;
                return 0;
            }
        }
        catch (Exception ex) {}
        this.frameTick = 0;
        this.loadFrameInfo();
        return this.frameNo;
    }
    
    private void loadFrameInfo() {
        try {
            // upper bits hold the frame number, the low five bits its duration
            final int n = (this.animData.animSteps[this.animId][this.seqPos << 1] << 8) + (this.animData.animSteps[this.animId][(this.seqPos << 1) + 1] & 0xFF);
            // Example: step bytes 0x01 and 0x45 give n = 256 + 69 = 325, so frame 325 >> 5 = 10 is
            // shown for 325 & 31 = 5 ticks. The high byte is signed, so its sign carries into n.
            this.frameNo = n >> 5;
            this.frameLength = (n & 0x1F);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Paints the current frame and then advances the animation, so animations progress once per
     * draw call. A finished animation with flag 0x4000 frees the slot instead of painting, and
     * kind 10 is never painted.
     */
    public void draw(final Graphics graphics) {
        try {
            if (this.animFinished && (this.animFlags & 0x4000) != 0x0) {
                GameCanvas.releaseShell(this.slotIndex);
                return;
            }
            if (this.kind == 10) {
                return;
            }
            // Outside the pause state the sprite is drawn relative to the camera and shifted down
            // by viewTop; while paused it is drawn at its raw pixel position.
            if (GameCanvas.gameMode != GameCanvas.STATE_PAUSE) {
                this.animData.paint(this.variant, this.frameNo, (this.posX >> 8) - GameCanvas.cameraPosX, (this.posY >> 8) - GameCanvas.cameraPosY + GameCanvas.viewTop, this.flipped, this.inverted);
            }
            else {
                this.animData.paint(this.variant, this.frameNo, this.posX >> 8, this.posY >> 8, this.flipped, this.inverted);
            }
            // Sets the clip back to the rectangle from (0, 0), 240 pixels wide, down to
            // Layout.bottomY before the animation step.
            graphics.setClip(0, 0, 240, Layout.bottomY);
            this.stepFrame();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Moves a scripted actor along keyed 8-byte records. Byte 0 is the key tick, byte 1 an
     * animation id, byte 2 halts all scripts when non-negative, bytes 3-4 and 5-6 give x and y
     * through bytesToShort, and byte 7 holds flags (bit 0 flip, bit 2 remove). It walks scriptPos
     * until that record brackets GameCanvas.scriptTick, acts on a record that sits exactly at the
     * current tick, then interpolates the position toward the next record.
     */
    public void followScript() {
        if (SpriteTile.scriptHalted) {
            return;
        }
        final byte[] script = GameCanvas.scriptRecords[GameCanvas.currentScript][this.scriptIndex];
        final int recordCount = script.length / 8;
        int recordOffset;
        while (true) {
            recordOffset = this.scriptPos * 8;
            final byte flags = script[recordOffset + 7];
            // Actions fire only when scriptFrame is a multiple of 3; on other frames the search
            // still ends here and only the position is interpolated.
            if (GameCanvas.scriptTick == (script[recordOffset + 0] & 0xFF)) {
                if (GameCanvas.scriptFrame % 3 == 0) {
                    // Flag bit 2 removes the actor: its slot is freed and bit 0x400 is set in its
                    // level flags.
                    if ((flags & 0x4) != 0x0) {
                        GameCanvas.releaseShell(this.slotIndex);
                        GameCanvas.actorFlags[this.actorId] |= 0x400;
                        return;
                    }
                    // A non-negative halt byte stops every script, switches the game to state 16
                    // and zeroes spawnPending.
                    if (script[recordOffset + 2] >= 0) {
                        SpriteTile.scriptHalted = true;
                        GameCanvas.enterState(16);
                        GameCanvas.spawnPending = 0;
                        return;
                    }
                    final int nextAnim = script[recordOffset + 1] & 0xFF;
                    this.flipped = ((flags & 0x1) == 0x1);
                    this.startAction(nextAnim);
                }
                break;
            }
            // The search stops when the tick is past the last record's tick, or strictly between
            // this record's tick and the next one's; the position is then taken from this record
            // onward.
            if (GameCanvas.scriptTick > (script[script.length - 8 + 0] & 0xFF) || GameCanvas.scriptTick > (script[recordOffset + 0] & 0xFF) && GameCanvas.scriptTick < (script[recordOffset + 0 + 8] & 0xFF)) {
                break;
            }
            // The tick is before this record, so step back; at record 0 the method returns without
            // moving the actor.
            if (GameCanvas.scriptTick < (script[recordOffset + 0] & 0xFF)) {
                --this.scriptPos;
                if (this.scriptPos < 0) {
                    this.scriptPos = 0;
                    return;
                }
                continue;
            }
            // The tick has reached the next record, so step forward and test again.
            if (GameCanvas.scriptTick >= (script[recordOffset + 0 + 8] & 0xFF)) {
                ++this.scriptPos;
            }
        }
        if (this.scriptPos < recordCount - 1) {
            // interpolate the position between this script key and the next one
            final short startX = GameCanvas.bytesToShort(script[recordOffset + 3], script[recordOffset + 3 + 1]);
            final short startY = GameCanvas.bytesToShort(script[recordOffset + 5], script[recordOffset + 5 + 1]);
            final short endX = GameCanvas.bytesToShort(script[recordOffset + 3 + 8], script[recordOffset + 3 + 8 + 1]);
            final short endY = GameCanvas.bytesToShort(script[recordOffset + 5 + 8], script[recordOffset + 5 + 8 + 1]);
            // Each tick spans 3 frames. Example: records at ticks 10 and 12 with x 100 and 130, at
            // scriptFrame 33, give span 6 and elapsed 3, so x = 100 + 30 * 3 / 6 = 115 and posX =
            // 115 << 8; the shift applies to the whole sum.
            final int span = ((script[recordOffset + 0 + 8] & 0xFF) - (script[recordOffset + 0] & 0xFF)) * 3;
            final int elapsed = GameCanvas.scriptFrame - (script[recordOffset + 0] & 0xFF) * 3;
            this.posX = startX + (endX - startX) * elapsed / span << 8;
            this.posY = startY + (endY - startY) * elapsed / span << 8;
        }
    }
    
    /**
     * Per-tick entry for an actor. Unbound actors are skipped, and unless status bit 0x4000 is set
     * the kind-specific update runs. With that bit set, a status of exactly 0x4002 frees the slot
     * and exactly 0x4003 also sets bit 0x400 in the level flags; other values do nothing.
     */
    public void tick() {
        if (this.slotIndex == -1) {
            return;
        }
        if ((this.statusFlags & 0x4000) == 0x0) {
            ++this.idleSteps;
            ++this.stepCounter;
            this.dispatchUpdate();
        }
        else if (this.statusFlags == 16386) {
            this.deactivate(false);
        }
        else if (this.statusFlags == 16387) {
            this.deactivate(true);
        }
    }
    
    /**
     * Runs the kind setup once the animation tables are in place. Actors with kind -1, such as
     * slots bound without level data, get none. The argument is not used.
     */
    public void activate(final int n) {
        if (this.kind != -1) {
            this.syncPalette();
            this.dispatchInit();
        }
    }
    
    public static void doNothing() {
    }
    
    /**
     * Only kinds below spriteFileCount get a renderer from gliSets; the others keep the renderer
     * their animData already has.
     */
    public void syncPalette() {
        if (this.kind < GameCanvas.spriteFileCount) {
            this.animData.renderer = GameCanvas.gliSets[this.kind];
        }
    }
    
    /**
     * Clears flagBits and runs the one-time setup for the actor's kind; kinds without a case get
     * only the flag clear. Kind 10's setup builds the whole board, so creating a kind 10 actor
     * with animation 0 starts a level.
     */
    private void dispatchInit() {
        this.clearFlags();
        switch (this.kind) {
            case 0: {
                this.resetTile();
                break;
            }
            case 1: {
                this.resetDrag();
                break;
            }
            case 7: {
                this.resetPosition();
                break;
            }
            case 8: {
                this.moveToSideHome();
                break;
            }
            case 5: {
                this.onNoop();
                break;
            }
            case 2: {
                this.onIdle();
                break;
            }
            case 3: {
                this.setupIntro();
                break;
            }
            case 4: {
                this.setPoseByAction();
                break;
            }
            case 10: {
                this.initBoard();
                break;
            }
        }
    }
    
    public void resetPosition() {
        this.posX = 0;
        this.posY = 0;
    }
    
    public void moveToSideHome() {
        this.posX = 6912;
        this.posY = 0;
    }
    
    /**
     * Per-tick behaviour by kind: 0 plain tiles, 1 cursor, 2 items and markers, 3 a fixed frame,
     * 4, 7 and 8 the helper figures, 5 effects that free themselves, 10 the board controller.
     */
    private void dispatchUpdate() {
        switch (this.kind) {
            case 0: {
                this.updateTile();
                break;
            }
            case 1: {
                this.handleInput();
                break;
            }
            case 7: {
                this.updateWhiteSheep();
                break;
            }
            case 8: {
                this.updateYellowSheep();
                break;
            }
            case 5: {
                this.releaseOnFinish();
                break;
            }
            case 2: {
                this.updateItemTile();
                break;
            }
            case 3: {
                this.setDefaultFrame();
                break;
            }
            case 4: {
                this.updateRedBlueSheep();
                break;
            }
            case 10: {
                this.updateBoard();
                break;
            }
        }
    }
    
    /**
     * Chooses the item that a clearing pivot tile will leave behind; lines shorter than 4 leave
     * itemType unchanged. In playMode 0 it rolls randomRange(4, 7) until that slot of the level's
     * data is not -1, so only items the level enables appear, and itemType is the slot minus 4.
     * playMode 1 takes itemType straight from randomRange(1, 3), and any other mode uses
     * Random.nextInt(4), giving 0 to 3.
     */
    public static void rollBonusItem(final SpriteTile tile, final int matchLength) {
        if (matchLength >= 4) {
            if (GameCanvas.playMode == 0) {
                do {
                    tile.spawnRoll = RandomUtil.randomRange(4, 7);
                    tile.spawnWeight = GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][tile.spawnRoll];
                } while (tile.spawnWeight == -1);
                tile.itemType = tile.spawnRoll - 4;
            }
            else if (GameCanvas.playMode == 1) {
                tile.spawnRoll = RandomUtil.randomRange(1, 3);
                tile.itemType = tile.spawnRoll;
            }
            else {
                tile.itemType = new Random().nextInt(4);
            }
        }
    }
    
    /**
     * Replaces a cleared tile with an item of the given type in the same cell. The item plays its
     * appear animation, itemType * 12 + 1, in state 2000 and takes over the board cell. Example:
     * type 2 at row 0, col 3 starts animation 25 at pixel (98, 162).
     */
    public void spawnTypedTile(final int itemType, final int row, final int col) {
        final SpriteTile item = create(2, itemType * 12 + 1, 47 + col * 17 << 8, 162 - row * 16 << 8, false);
        item.row = row;
        item.col = col;
        item.state = 2000;
        item.itemType = itemType;
        SpriteTile.board[row][col] = (short)item.slotIndex;
    }
    
    /**
     * Shows effect animation 2 of kind 5 over a cell; kind 5 frees itself when its animation ends.
     * Only the latest effect is kept in effectSprite.
     */
    public static void spawnEffect(final int row, final int col) {
        if (SpriteTile.effectSprite != null) {
            SpriteTile.effectSprite = null;
        }
        (SpriteTile.effectSprite = create(5, 2, 47 + col * 17 << 8, 162 - row * 16 << 8, false)).layer = 20;
    }
    
    /**
     * Places a kind 2 marker playing animation 69 over a cell; updateItemTile frees it once that
     * animation finishes, without touching the board.
     */
    public static void spawnMarker(final int row, final int col) {
        (SpriteTile.markerSprite = create(2, 69, 47 + col * 17 << 8, 162 - row * 16 << 8, false)).row = row;
        SpriteTile.markerSprite.col = col;
        SpriteTile.markerSprite.layer = 20;
    }
    
    /**
     * Like spawnEffect, but with a chosen animation and with the cell recorded on the effect.
     */
    public static void spawnCellEffect(final int animId, final int row, final int col) {
        final SpriteTile effect = create(5, animId, 47 + col * 17 << 8, 162 - row * 16 << 8, false);
        effect.row = row;
        effect.col = col;
        effect.layer = 20;
    }
    
    public void onIdle() {
    }
    
    /**
     * Per-tick update of kind 2 actors. The marker animation 69 only waits to finish. An item
     * frees its cell once an activation animation ends; those are offset 11 of an item block or
     * any id from 53 up, the ids that activateTile starts. Otherwise the item moves like a tile
     * through updateMotion. In state 2000 it switches to its resting animation (the appear id
     * minus 1) once the appear animation ends.
     */
    public void updateItemTile() {
        if (this.animId == 69) {
            this.layer = 20;
            if (this.animFinished) {
                this.animId = 68;
                GameCanvas.releaseShell(this.slotIndex);
            }
            return;
        }
        this.layer = 18;
        if (this.animFinished && (this.animId % 12 == 11 || this.animId >= 53)) {
            // The cell is taken from the pixel position, not from row and col: pixel x 98 gives
            // (98 - 47) / 17 = 3, and pixel y 130 gives (162 - 130) / 16 = 2.
            final int cellCol = ((this.posX >> 8) - 47) / 17;
            final int cellRow = (162 - (this.posY >> 8)) / 16;
            GameCanvas.releaseShell(this.slotIndex);
            SpriteTile.board[cellRow][cellCol] = -1;
            return;
        }
        this.updateMotion();
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.posX += this.velX;
        this.posY += this.velY;
        switch (this.state) {
            case 2000: {
                if (this.animFinished) {
                    this.state = 0;
                    this.playAnimation(this.animId - 1, true);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Kind 3 sits at pixel (20, 160) on frame 18, and its per-tick update sets frame 18 again.
     */
    public void setupIntro() {
        this.posX = 5120;
        this.posY = 40960;
        this.frameNo = 18;
    }
    
    public void setDefaultFrame() {
        this.frameNo = 18;
    }
    
    /**
     * Places a kind 4 figure by its starting animation: animation 0 at pixel x 54, animation 4 at
     * x 81.
     */
    public void setPoseByAction() {
        switch (this.animId) {
            case 0: {
                this.posX = 13824;
                this.posY = 0;
                break;
            }
            case 4: {
                this.posX = 20736;
                this.posY = 0;
                break;
            }
        }
    }
    
    public void onNoop() {
    }
    
    /**
     * Drives the kind 7 figure from the static whiteSheep fields. whiteSheepActive 0 brings it to
     * layer 20 and -1 sends it back to 15. A different animation requested through whiteSheepAnim
     * starts at once. Otherwise a finished animation other than 1 clears the request and returns
     * to animation 0, while animation 1 is left to run on.
     */
    public void updateWhiteSheep() {
        if (GameCanvas.whiteSheepActive == 0) {
            this.posX = 0;
            this.layer = 20;
        }
        else if (GameCanvas.whiteSheepActive == -1) {
            this.posX = 0;
            this.layer = 15;
        }
        if (GameCanvas.whiteSheepAnim > -1 && this.animId != GameCanvas.whiteSheepAnim) {
            this.setAnimId(GameCanvas.whiteSheepAnim);
        }
        else if (this.animFinished && this.animId != 1) {
            GameCanvas.whiteSheepAnim = -1;
            this.setAnimId(0);
        }
        if (this.animFinished && this.animId == 2) {
            GameCanvas.pickedFamily = -1;
            GameCanvas.chargedFamily = -1;
            GameCanvas.redSheepActive = -1;
            GameCanvas.blueSheepActive = -1;
            GameCanvas.whiteSheepActive = -1;
            GameCanvas.yellowSheepActive = -1;
        }
    }
    
    /**
     * Same scheme as updateWhiteSheep for the kind 8 figure, whose resting x is pixel 27;
     * finishing any animation but 3 also ends its active state.
     */
    public void updateYellowSheep() {
        if (GameCanvas.yellowSheepActive == 0) {
            this.posX = 0;
            this.layer = 20;
        }
        else if (GameCanvas.yellowSheepActive == -1) {
            this.posX = 6912;
            this.layer = 15;
        }
        if (GameCanvas.yellowSheepAnim > -1 && this.animId != GameCanvas.yellowSheepAnim) {
            this.setAnimId(GameCanvas.yellowSheepAnim);
        }
        else if (this.animFinished && this.animId != 3) {
            GameCanvas.yellowSheepAnim = -1;
            this.setAnimId(0);
            GameCanvas.yellowSheepActive = -1;
        }
        if (this.animFinished && this.animId == 5 && GameCanvas.redSheepActive == 0) {
            GameCanvas.pickedFamily = -1;
            GameCanvas.chargedFamily = -1;
            GameCanvas.redSheepActive = -1;
            GameCanvas.blueSheepActive = -1;
            GameCanvas.whiteSheepActive = -1;
            GameCanvas.yellowSheepActive = -1;
        }
    }
    
    /**
     * One method serves both kind 4 figures, told apart by animation. Ids 0 to 2 follow the
     * redSheep fields and rest at pixel x 54; ids 4, 5, 7 and 9 follow the blueSheep fields and
     * rest at x 81. The resets at the top run before the switch, so when animation 2 or 9 ends the
     * active fields are already -1 and the figure goes back to its resting spot on the same tick.
     */
    public void updateRedBlueSheep() {
        if (this.animFinished && this.animId == 9) {
            GameCanvas.pickedFamily = -1;
            GameCanvas.chargedFamily = -1;
            GameCanvas.redSheepActive = -1;
            GameCanvas.blueSheepActive = -1;
            GameCanvas.whiteSheepActive = -1;
            GameCanvas.yellowSheepActive = -1;
        }
        if (this.animFinished && this.animId == 2) {
            GameCanvas.pickedFamily = -1;
            GameCanvas.chargedFamily = -1;
            GameCanvas.redSheepActive = -1;
            GameCanvas.blueSheepActive = -1;
            GameCanvas.whiteSheepActive = -1;
            GameCanvas.yellowSheepActive = -1;
        }
        switch (this.animId) {
            case 0:
            case 1:
            case 2: {
                if (GameCanvas.redSheepActive == 0) {
                    this.posX = 0;
                    this.layer = 20;
                }
                else if (GameCanvas.redSheepActive == -1) {
                    this.posX = 13824;
                    this.layer = 15;
                }
                if (GameCanvas.redSheepAnim > -1 && this.animId != GameCanvas.redSheepAnim) {
                    this.setAnimId(GameCanvas.redSheepAnim);
                }
                else if (this.animFinished && this.animId != 1) {
                    // Finishing animation 2 grants extra time scaled by redSheepLevel: level 1
                    // adds (1 + 1) * 10000 = 20000 ms to the timer and 20 to limitSeconds.
                    if (this.animId == 2) {
                        GameCanvas.timeBonusShown = true;
                        SpriteTile.selectedSlot = 0;
                        GameCanvas.vibrateIfEnabled(500);
                        GameCanvas.redSheepAnim = -1;
                        GameCanvas.gameTimer.setRemaining(GameCanvas.gameTimer.getRemaining() + (GameCanvas.redSheepLevel + 1) * 10000);
                        GameCanvas.limitSeconds += (GameCanvas.redSheepLevel + 1) * 10;
                    }
                    this.setAnimId(0);
                }
                break;
            }
            case 4:
            case 5:
            case 7:
            case 9: {
                if (GameCanvas.blueSheepActive == 0) {
                    this.posX = 0;
                    this.layer = 20;
                }
                else if (GameCanvas.blueSheepActive == -1) {
                    this.posX = 20736;
                    this.layer = 15;
                }
                if (GameCanvas.blueSheepAnim > -1 && this.animId != GameCanvas.blueSheepAnim) {
                    this.setAnimId(GameCanvas.blueSheepAnim);
                }
                else if (this.animFinished && this.animId != 7) {
                    GameCanvas.blueSheepAnim = -1;
                    this.setAnimId(4);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Kind 5 effects free their slot when their animation ends.
     */
    public void releaseOnFinish() {
        if (this.animFinished) {
            GameCanvas.releaseShell(this.slotIndex);
        }
    }
    
    /**
     * Called after a player swap clears a line of the picked family, with clearedFamily set. A
     * first match of a family charges it: chargedFamily takes the family and that family's figure
     * goes active with its charge animation, while the others reset. A second match while the same
     * family is charged fires that figure's effect if levelData enables it or playMode is 1.
     * Families 1 and 5 have no figure and only reset the others.
     */
    public void updateSheepCharge() {
        if (GameCanvas.chargedFamily != -1 && GameCanvas.chargedFamily == GameCanvas.clearedFamily) {
            if (GameCanvas.chargedFamily == 2 || GameCanvas.chargedFamily == 2) {
                // Family 2 fires animation 2 of the red figure, which adds time in
                // updateRedBlueSheep when it finishes; it needs levelData entry 9 unless playMode
                // is 1.
                if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][9] != -1 || GameCanvas.playMode == 1) {
                    GameCanvas.redSheepAnim = 2;
                    GameCanvas.redSheepActive = 0;
                    GameCanvas.blueSheepActive = -1;
                    GameCanvas.whiteSheepActive = -1;
                    GameCanvas.yellowSheepActive = -1;
                }
            }
            else if (GameCanvas.chargedFamily == 4 || GameCanvas.chargedFamily == 4) {
                // Family 4 fires the blue figure with animation 9 and activateArea; besides
                // levelData entry 8 and playMode 1, training and playMode 2 also allow it.
                if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][8] != -1 || GameCanvas.playMode == 1 || GameCanvas.inTraining || GameCanvas.playMode == 2) {
                    GameCanvas.blueSheepActive = 0;
                    GameCanvas.redSheepActive = -1;
                    GameCanvas.whiteSheepActive = -1;
                    GameCanvas.yellowSheepActive = -1;
                    GameCanvas.blueSheepAnim = 9;
                    GameCanvas.activateArea(GameCanvas.blueSheepLevel);
                    GameCanvas.vibrateAlways(200);
                }
            }
            else if (GameCanvas.chargedFamily == 0 || GameCanvas.chargedFamily == 0) {
                // Family 0 fires the white figure and markRandomTiles scaled by whiteSheepLevel;
                // it needs levelData entry 11 unless playMode is 1.
                if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][11] != -1 || GameCanvas.playMode == 1) {
                    GameCanvas.whiteSheepActive = 0;
                    GameCanvas.redSheepActive = -1;
                    GameCanvas.blueSheepActive = -1;
                    GameCanvas.yellowSheepActive = -1;
                    GameCanvas.whiteSheepAnim = 2;
                    GameCanvas.markRandomTiles(GameCanvas.whiteSheepLevel);
                    GameCanvas.vibrateAlways(200);
                }
            }
            else if (GameCanvas.chargedFamily == 3 || GameCanvas.chargedFamily == 3) {
                // Family 3 fires the yellow figure, resets chainCount and calls activateMarked
                // scaled by yellowSheepLevel; it needs levelData entry 10 unless playMode is 1.
                if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][10] != -1 || GameCanvas.playMode == 1) {
                    GameCanvas.yellowSheepActive = 0;
                    GameCanvas.redSheepActive = -1;
                    GameCanvas.blueSheepActive = -1;
                    GameCanvas.whiteSheepActive = -1;
                    GameCanvas.yellowSheepAnim = 5;
                    GameCanvas.chainCount = 0;
                    GameCanvas.activateMarked(GameCanvas.yellowSheepLevel);
                    GameCanvas.vibrateAlways(200);
                }
            }
            else if (GameCanvas.chargedFamily == 5 || GameCanvas.chargedFamily == 1 || GameCanvas.chargedFamily == 5 || GameCanvas.chargedFamily == 1) {
                GameCanvas.yellowSheepAnim = 0;
                GameCanvas.redSheepAnim = 0;
                GameCanvas.whiteSheepAnim = 0;
                GameCanvas.blueSheepAnim = 4;
                GameCanvas.redSheepActive = -1;
                GameCanvas.blueSheepActive = -1;
                GameCanvas.whiteSheepActive = -1;
                GameCanvas.yellowSheepActive = -1;
            }
            // Whether or not an effect fired, the charge is cleared here, so a third match of the
            // same family charges it again.
            GameCanvas.chargedFamily = -1;
            GameCanvas.pickedFamily = -1;
        }
        else {
            GameCanvas.chargedFamily = GameCanvas.clearedFamily;
            if (GameCanvas.chargedFamily == 2 || GameCanvas.chargedFamily == 2) {
                GameCanvas.redSheepActive = 0;
                GameCanvas.blueSheepActive = -1;
                GameCanvas.whiteSheepActive = -1;
                GameCanvas.yellowSheepActive = -1;
                GameCanvas.redSheepAnim = 1;
                GameCanvas.whiteSheepAnim = 0;
                GameCanvas.yellowSheepAnim = 0;
                GameCanvas.blueSheepAnim = 4;
            }
            else if (GameCanvas.chargedFamily == 4 || GameCanvas.chargedFamily == 4) {
                GameCanvas.blueSheepActive = 0;
                GameCanvas.redSheepActive = -1;
                GameCanvas.whiteSheepActive = -1;
                GameCanvas.yellowSheepActive = -1;
                GameCanvas.blueSheepAnim = 7;
                GameCanvas.whiteSheepAnim = 0;
                GameCanvas.yellowSheepAnim = 0;
                GameCanvas.redSheepAnim = 0;
            }
            else if (GameCanvas.chargedFamily == 0 || GameCanvas.chargedFamily == 0) {
                GameCanvas.whiteSheepActive = 0;
                GameCanvas.redSheepActive = -1;
                GameCanvas.blueSheepActive = -1;
                GameCanvas.yellowSheepActive = -1;
                GameCanvas.whiteSheepAnim = 1;
                GameCanvas.yellowSheepAnim = 0;
                GameCanvas.redSheepAnim = 0;
                GameCanvas.blueSheepAnim = 4;
            }
            else if (GameCanvas.chargedFamily == 3 || GameCanvas.chargedFamily == 3) {
                GameCanvas.yellowSheepActive = 0;
                GameCanvas.redSheepActive = -1;
                GameCanvas.blueSheepActive = -1;
                GameCanvas.whiteSheepActive = -1;
                GameCanvas.yellowSheepAnim = 3;
                GameCanvas.redSheepAnim = 0;
                GameCanvas.whiteSheepAnim = 0;
                GameCanvas.blueSheepAnim = 4;
            }
            else if (GameCanvas.chargedFamily == 5 || GameCanvas.chargedFamily == 1 || GameCanvas.chargedFamily == 5 || GameCanvas.chargedFamily == 1) {
                GameCanvas.redSheepActive = -1;
                GameCanvas.blueSheepActive = -1;
                GameCanvas.whiteSheepActive = -1;
                GameCanvas.yellowSheepActive = -1;
                GameCanvas.yellowSheepAnim = 0;
                GameCanvas.redSheepAnim = 0;
                GameCanvas.whiteSheepAnim = 0;
                GameCanvas.blueSheepAnim = 4;
            }
        }
        // clickState is reset on every call.
        GameCanvas.clickState = 0;
    }
    
    /**
     * Per-tick movement and animation logic for plain tiles and items. It sets the layer from the
     * animation offset, runs the state step, then the hover and follow-on animation transitions. A
     * state change made here is therefore already seen by the hover checks of the same tick.
     */
    public void updateMotion() {
        // Offsets 6 to 14, offsets 23 and up, and the clear animation 192 go on layer 15; for
        // example animation 71 has offset 71 % 32 = 7.
        final int animSlot = this.animId % 32;
        if ((animSlot >= 6 && animSlot < 15) || animSlot >= 23 || this.animId == 192) {
            this.layer = 15;
        }
        else if (this.family == 10) {
            this.layer = 14;
        }
        else {
            this.layer = 10;
        }
        int animID = -1;
        switch (this.state) {
            // Idle: start falling if the cell below is empty.
            case 0: {
                this.checkFall();
                break;
            }
            // Sliding moves 2048 per tick, which is 8 pixels. A column swap of 4352 (17 pixels)
            // arrives on the third tick with the overshoot clamped, and a row swap of 4096 (16
            // pixels) arrives on the second. slideDir records the last direction moved.
            case 1: {
                boolean arrived = false;
                switch (this.moveDir) {
                    case 2: {
                        this.posX -= 2048;
                        if (this.posX <= this.moveTarget) {
                            this.posX = this.moveTarget;
                            this.setMode(0);
                            arrived = true;
                        }
                        SpriteTile.slideDir = 0;
                        break;
                    }
                    case -2: {
                        this.posX += 2048;
                        if (this.posX >= this.moveTarget) {
                            this.posX = this.moveTarget;
                            this.setMode(0);
                            arrived = true;
                        }
                        SpriteTile.slideDir = 1;
                        break;
                    }
                    case 1: {
                        this.posY -= 2048;
                        if (this.posY <= this.moveTarget) {
                            this.posY = this.moveTarget;
                            this.setMode(0);
                            arrived = true;
                        }
                        SpriteTile.slideDir = 2;
                        break;
                    }
                    case -1: {
                        this.posY += 2048;
                        if (this.posY >= this.moveTarget) {
                            this.posY = this.moveTarget;
                            this.setMode(0);
                            arrived = true;
                        }
                        SpriteTile.slideDir = 3;
                        break;
                    }
                }
                // A plain tile that finishes sliding checks its new cell for lines with fromSwap
                // true, so a line made by the player can charge a figure.
                if (arrived && this.kind == 0) {
                    this.collectChain(this.row, this.col, this, true);
                    this.dragMark = false;
                }
                break;
            }
            // Pre-fall: when the start-of-fall animation ends, the tile switches to falling with
            // the fall animation, whose motion then moves it through updateTile. Unless it was
            // spawned straight into the top row (flag bit 1), it first takes over the cell below,
            // so that cell no longer reads as empty to other tiles.
            case 2: {
                switch (this.kind) {
                    case 0: {
                        animID = this.mapAnimId(this.family * 32 + 2);
                        break;
                    }
                    case 2: {
                        animID = this.itemType * 12 + 3;
                        break;
                    }
                }
                if (this.animFinished) {
                    this.setMode(3);
                    this.playAnimation(animID, true);
                    if (!this.hasBit(1)) {
                        this.dropOneRow();
                    }
                    this.clearBit(1);
                    break;
                }
                break;
            }
            // Falling: once posY reaches the current row's stop height, the tile keeps falling if
            // the cell below is empty and is not in row 0; otherwise it snaps to the row, starts
            // landing and bumps the tile underneath. A landed tile above an empty row 0 cell falls
            // again later through checkFall. Example: a tile in row 3 stops at (162 - 48) << 8 =
            // 29184.
            case 3: {
                switch (this.kind) {
                    case 0: {
                        animID = this.mapAnimId(this.family * 32 + 3);
                        break;
                    }
                    case 2: {
                        animID = this.itemType * 12 + 4;
                        break;
                    }
                }
                if (this.posY >= this.rowBaseY) {
                    if (this.row == 0) {
                        this.posY = this.rowBaseY;
                        this.setMode(4);
                        this.playAnimation(animID, true);
                        this.bumpTileBelow(this.row, this.col);
                        break;
                    }
                    final int rowBelow = this.row - 1;
                    if (SpriteTile.board[rowBelow][this.col] == -1 && rowBelow != 0) {
                        this.dropOneRow();
                        break;
                    }
                    this.posY = this.rowBaseY;
                    this.setMode(4);
                    this.playAnimation(animID, true);
                    this.bumpTileBelow(this.row, this.col);
                }
                break;
            }
            // Landing: when the landing animation ends, the tile goes idle with its resting
            // animation and, if plain, checks its cell for lines without the swap bookkeeping.
            case 4: {
                if (this.animFinished) {
                    this.refreshTile(this.row, this.col);
                    if (this.kind == 0) {
                        this.collectChain(this.row, this.col, this, false);
                        this.dragMark = false;
                    }
                }
                break;
            }
            // Clearing, plain tiles only: after the clear animation the tile plays the shared
            // animation 192 on layer 15; when that ends it leaves an item in the cell or empties
            // it, and frees its slot.
            case 5: {
                switch (this.kind) {
                    case 0: {
                        if (this.animFinished) {
                            if (this.animId != 192) {
                                this.layer = 15;
                                this.playAnimation(192, true);
                                break;
                            }
                            // itemType was set by rollBonusItem when this tile was the pivot of a
                            // line of four or more.
                            if (this.itemType != -1) {
                                this.spawnTypedTile(this.itemType, this.row, this.col);
                                this.itemType = -1;
                            }
                            else {
                                SpriteTile.board[this.row][this.col] = -1;
                            }
                            // An upgraded tile leaving the board frees one spawnCount place and,
                            // outside playMode 1, reports its pixel position through
                            // energyTileDropped, dropX and dropY.
                            if (this.upgraded) {
                                --SpriteTile.spawnCount;
                                if (GameCanvas.playMode != 1) {
                                    GameCanvas.energyTileDropped = true;
                                    SpriteTile.dropX = this.posX >> 8;
                                    SpriteTile.dropY = this.posY >> 8;
                                }
                                this.family = GameCanvas.nextFamily;
                            }
                            GameCanvas.releaseShell(this.slotIndex);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Hover: the tile under the cursor plays its hover animation while idle and not mid-pick,
        // and the non-forced start keeps it from restarting every tick. Tiles not under the cursor
        // return to rest once a hover animation finishes.
        if (SpriteTile.cursorRow == this.row && SpriteTile.cursorCol == this.col) {
            if (this.inMode(0) && !this.isInPickAnim() && GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].family != -1) {
                this.playHover();
            }
        }
        else if (this.isHoverDone()) {
            switch (this.kind) {
                case 0: {
                    animID = this.mapAnimId(this.family * 32 + 0);
                    break;
                }
                case 2: {
                    animID = this.itemType * 12 + 0;
                    break;
                }
            }
            this.playAnimation(animID, false);
        }
        // Bump animations from bumpTileBelow go back to rest: offset 13 to 0, or 30 to 15 for
        // upgraded tiles.
        if (this.kind == 0 && this.animFinished) {
            if (this.animId == this.family * 32 + 30) {
                this.playAnimation(this.family * 32 + 15, true);
            }
            else if (this.animId == this.family * 32 + 13) {
                this.playAnimation(this.family * 32 + 0, true);
            }
        }
        this.advancePickAnim();
        this.finishDropAnim();
    }
    
    /**
     * True while a plain tile plays pick offsets 7 to 9 (24 to 26 if upgraded) or an item plays
     * offsets 6 to 8 of its block; updateMotion holds back the hover animation during these.
     */
    public boolean isInPickAnim() {
        switch (this.kind) {
            case 0: {
                if (this.upgraded) {
                    if (this.animId == this.family * 32 + 24 || this.animId == this.family * 32 + 25 || this.animId == this.family * 32 + 26) {
                        return true;
                    }
                    break;
                }
                if (this.animId == this.family * 32 + 7 || this.animId == this.family * 32 + 8 || this.animId == this.family * 32 + 9) {
                    return true;
                }
                break;
            }
            case 2: {
                if (this.animId == this.itemType * 12 + 6 || this.animId == this.itemType * 12 + 7 || this.animId == this.itemType * 12 + 8) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * After a landing, gives the idle plain tile directly below a bump animation, offset 13 or 30
     * for upgraded tiles, which updateMotion later returns to rest.
     */
    public void bumpTileBelow(final int row, final int col) {
        if (this.row == 0 || SpriteTile.board[row - 1][col] == -1) {
            return;
        }
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[row - 1][col]];
        if (spriteTile.kind == 0 && spriteTile.inMode(0)) {
            if (spriteTile.upgraded) {
                spriteTile.playAnimation(spriteTile.family * 32 + 30, true);
            }
            else {
                spriteTile.playAnimation(spriteTile.family * 32 + 13, true);
            }
        }
    }
    
    /**
     * Returns the actor in a cell to idle with its resting animation: offset 0 of a family block
     * through mapAnimId, or itemType * 12 for items. Out-of-range cells only print the
     * coordinates. The cell must hold a slot index, because that value indexes actorShells.
     */
    public void refreshTile(final int row, final int col) {
        if (row < 0 || row >= 9 || col < 0 || col >= 7) {
            System.out.println(new StringBuffer().append("line_id = ").append(row).toString());
            System.out.println(new StringBuffer().append("row_id = ").append(col).toString());
            return;
        }
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[row][col]];
        spriteTile.setMode(0);
        int animID = -1;
        switch (spriteTile.kind) {
            case 0: {
                animID = this.mapAnimId(spriteTile.family * 32 + 0);
                break;
            }
            case 2: {
                animID = spriteTile.itemType * 12 + 0;
                break;
            }
        }
        spriteTile.playAnimation(animID, true);
    }
    
    /**
     * When a drop animation ends it returns to rest: plain offset 9 to 0, upgraded 26 to 15, item
     * offset 8 to 0.
     */
    public void finishDropAnim() {
        switch (this.kind) {
            case 0: {
                if (this.animFinished) {
                    if (this.animId == this.family * 32 + 26) {
                        this.playAnimation(this.family * 32 + 15, true);
                    }
                    else if (this.animId == this.family * 32 + 9) {
                        this.playAnimation(this.family * 32 + 0, true);
                    }
                }
                break;
            }
            case 2: {
                if (this.animId == this.itemType * 12 + 8 && this.animFinished) {
                    this.playAnimation(this.itemType * 12 + 0, true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Chains a pick animation into its next part when it ends: plain offset 7 to 8, upgraded 24 to
     * 25, item 6 to 7.
     */
    public void advancePickAnim() {
        switch (this.kind) {
            case 0: {
                if (this.animFinished) {
                    if (this.animId == this.family * 32 + 24) {
                        this.playAnimation(this.animId + 1, true);
                    }
                    else if (this.animId == this.family * 32 + 7) {
                        this.playAnimation(this.animId + 1, true);
                    }
                }
                break;
            }
            case 2: {
                if (this.animId == this.itemType * 12 + 6 && this.animFinished) {
                    this.playAnimation(this.animId + 1, true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts the hover animation, offset 6 of a plain family block (23 when upgraded, through
     * mapAnimId) or 5 of an item block, without restarting it if it is already playing.
     */
    public void playHover() {
        int animID = -1;
        switch (this.kind) {
            case 0: {
                animID = this.mapAnimId(this.family * 32 + 6);
                break;
            }
            case 2: {
                animID = this.itemType * 12 + 5;
                break;
            }
        }
        this.playAnimation(animID, false);
    }
    
    /**
     * True once a hover animation has finished: offset 6 or 23 for plain tiles, or offset 5 for
     * items.
     */
    public boolean isHoverDone() {
        switch (this.kind) {
            case 0: {
                if ((this.animId == this.family * 32 + 6 || this.animId == this.family * 32 + 23) && this.animFinished) {
                    return true;
                }
                break;
            }
            case 2: {
                if (this.animId == this.itemType * 12 + 5 && this.animFinished) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * State changes go through here so prevState holds the state before the most recent change.
     */
    public void setMode(final int state) {
        this.prevState = this.state;
        this.state = state;
    }
    
    public boolean inMode(final int n) {
        if (this.state == n) {
            return true;
        }
        return false;
    }
    
    public void resetAndSet(final int n) {
        this.clearFlags();
        this.addFlag(n);
    }
    
    public void addFlag(final int n) {
        this.flagBits |= n;
    }
    
    public boolean hasBit(final int n) {
        if ((this.flagBits & n) != 0x0) {
            return true;
        }
        return false;
    }
    
    public void clearBit(final int n) {
        this.flagBits &= ~n;
    }
    
    public void clearFlags() {
        this.flagBits = 0;
    }
    
    /**
     * Kind 0 setup: tiles start idle, with no item to leave and not upgraded; createTile sets
     * upgraded afterwards when needed.
     */
    public void resetTile() {
        this.setMode(0);
        this.itemType = -1;
        this.upgraded = false;
    }
    
    /**
     * Runs the state logic first, then applies the animation's motion in fixed point: acceleration
     * into velocity, then velocity into position.
     */
    public void updateTile() {
        this.updateMotion();
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.posX += this.velX;
        this.posY += this.velY;
    }
    
    // upgraded tiles use the second half of their family's 32-animation block
    public int mapAnimId(int n) {
        // Example: an upgraded family 2 tile asked for offset 3 (animation 67) gets 64 + 20 = 84,
        // and offset 0 gives 64 + 15 = 79. Offsets 15 and up have no case and give -1, which
        // playAnimation ignores. For tiles that are not upgraded, n comes back unchanged.
        if (this.upgraded) {
            final int n2 = n % 32;
            n = -1;
            switch (n2) {
                case 0: {
                    n = this.family * 32 + 15;
                    break;
                }
                case 1: {
                    n = this.family * 32 + 18;
                    break;
                }
                case 2: {
                    n = this.family * 32 + 19;
                    break;
                }
                case 3: {
                    n = this.family * 32 + 20;
                    break;
                }
                case 4: {
                    n = this.family * 32 + 21;
                    break;
                }
                case 5: {
                    n = this.family * 32 + 22;
                    break;
                }
                case 6: {
                    n = this.family * 32 + 23;
                    break;
                }
                case 7: {
                    n = this.family * 32 + 24;
                    break;
                }
                case 8: {
                    n = this.family * 32 + 25;
                    break;
                }
                case 9: {
                    n = this.family * 32 + 26;
                    break;
                }
                case 10: {
                    n = this.family * 32 + 27;
                    break;
                }
                case 11: {
                    n = this.family * 32 + 28;
                    break;
                }
                case 12: {
                    n = this.family * 32 + 29;
                    break;
                }
                case 13: {
                    n = this.family * 32 + 30;
                    break;
                }
                case 14: {
                    n = this.family * 32 + 31;
                    break;
                }
            }
        }
        return n;
    }
    
    /**
     * Row 0 stops at 162 << 8 = 41472 and row 8 at 34 << 8 = 8704.
     */
    public void computeRowLimit() {
        this.rowBaseY = 162 - this.row * 16 << 8;
    }
    
    /**
     * Moves this tile's board entry one row down and updates row and its stop height, while the
     * sprite keeps moving on screen. Requires row to be at least 1.
     */
    public void dropOneRow() {
        SpriteTile.board[this.row - 1][this.col] = SpriteTile.board[this.row][this.col];
        SpriteTile.board[this.row][this.col] = -1;
        --this.row;
        this.computeRowLimit();
    }
    
    /**
     * Starts a fall only when the tile is above row 0 and the cell directly below is empty.
     */
    public void checkFall() {
        if (this.row == 0 || SpriteTile.board[this.row - 1][this.col] != -1) {
            return;
        }
        if (SpriteTile.board[this.row][this.col] != -2 || (SpriteTile.board[this.row][this.col] == -2 && ((SpriteTile.board[this.row][this.col + 1] == -2 && SpriteTile.board[this.row - 1][this.col + 1] == -1) || (SpriteTile.board[this.row][this.col + 1] == -2 && SpriteTile.board[this.row - 1][this.col + 1] == -1)))) {
            this.startFall();
        }
    }
    
    /**
     * Enters the pre-fall state with the start-of-fall animation: plain offset 1 (18 upgraded), or
     * item offset 2.
     */
    public void startFall() {
        this.setMode(2);
        switch (this.kind) {
            case 0: {
                if (this.upgraded) {
                    this.playAnimation(this.family * 32 + 18, true);
                    break;
                }
                this.playAnimation(this.family * 32 + 1, true);
                break;
            }
            case 2: {
                this.playAnimation(this.itemType * 12 + 2, true);
                break;
            }
        }
    }
    
    /**
     * Kind 1 setup: the cursor starts on layer 13 with no drag in progress.
     */
    public void resetDrag() {
        this.layer = 13;
        SpriteTile.dragging = false;
        this.dragMark = false;
    }
    
    public boolean isInMode0(final SpriteTile spriteTile) {
        if (spriteTile.inMode(0)) {
            return true;
        }
        return false;
    }
    
    public void setSlideMode(final SpriteTile spriteTile) {
        spriteTile.setMode(1);
    }
    
    /**
     * Swaps two idle tiles; if either is not idle, nothing happens. The board entries and the row
     * and col fields change at once, while each tile enters the slide state with a target one cell
     * away: 4352 (17 pixels) along x or 4096 (16 pixels) along y. The moving tile goes on layer 11
     * and the other on 10. Unless isUndo is set, the pair is queued for undoFailedSwaps.
     */
    public void swapTiles(final int fromRow, final int fromCol, final int fromDir, final int toRow, final int toCol, final int toDir, final boolean isUndo) {
        final SpriteTile fromTile = GameCanvas.actorShells[SpriteTile.board[fromRow][fromCol]];
        final SpriteTile toTile = GameCanvas.actorShells[SpriteTile.board[toRow][toCol]];
        if (!this.isInMode0(fromTile) || !this.isInMode0(toTile)) {
            return;
        }
        this.setSlideMode(fromTile);
        fromTile.moveDir = fromDir;
        fromTile.layer = 11;
        switch (fromDir) {
            case 2: {
                fromTile.moveTarget = fromTile.posX - 4352;
                break;
            }
            case -2: {
                fromTile.moveTarget = fromTile.posX + 4352;
                break;
            }
            case 1: {
                fromTile.moveTarget = fromTile.posY - 4096;
                break;
            }
            case -1: {
                fromTile.moveTarget = fromTile.posY + 4096;
                break;
            }
        }
        // The board changes before the slides finish, so the line checks made on arrival read the
        // new layout.
        SpriteTile.board[fromRow][fromCol] = (short)toTile.slotIndex;
        toTile.row = fromRow;
        toTile.col = fromCol;
        this.setSlideMode(toTile);
        toTile.moveDir = toDir;
        toTile.layer = 10;
        switch (toDir) {
            case 2: {
                toTile.moveTarget = toTile.posX - 4352;
                break;
            }
            case -2: {
                toTile.moveTarget = toTile.posX + 4352;
                break;
            }
            case 1: {
                toTile.moveTarget = toTile.posY - 4096;
                break;
            }
            case -1: {
                toTile.moveTarget = toTile.posY + 4096;
                break;
            }
        }
        SpriteTile.board[toRow][toCol] = (short)fromTile.slotIndex;
        fromTile.row = toRow;
        fromTile.col = toCol;
        if (isUndo) {
            return;
        }
        this.recordSwap(fromTile, toTile);
    }
    
    /**
     * Bounds-checked test that the cursor cell holds an idle tile or item. It validates drag
     * targets, so a drag past the board edge is refused rather than wrapped.
     */
    public boolean isCursorOnTile() {
        if (SpriteTile.cursorRow < 9 && SpriteTile.cursorCol >= 0 && SpriteTile.cursorRow >= 0 && SpriteTile.cursorCol < 7) {
            if (SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -1 || SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -2) {
                return false;
            }
            if (this.isInMode0(GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Like isCursorOnNormal, but also requires a plain tile (family not -1), since items are not
     * movable. It does not bounds-check the cursor.
     */
    public boolean isCursorOnMovable() {
        if (SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -1 || SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -2) {
            return false;
        }
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]];
        if (spriteTile.family == -1) {
            return false;
        }
        if (spriteTile.inMode(0)) {
            return true;
        }
        return false;
    }
    
    /**
     * True when the cursor cell holds any idle actor, tile or item.
     */
    public boolean isCursorOnNormal() {
        if (SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -1 || SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -2) {
            return false;
        }
        if (GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].inMode(0)) {
            return true;
        }
        return false;
    }
    
    /**
     * Per-tick cursor logic. In training, each step waits for trainingAdvanced and consumes it.
     * The cursor cell is recomputed from the cursor's pixel position, then the first matching
     * direction or select key is handled. A move steps the cursor one cell and wraps at the edges;
     * while dragging it becomes a swap between the old and new cells. Select activates a resting
     * item or toggles pick and drop of a tile, and the cursor's own animation is chosen last.
     */
    public void handleInput() {
        if (GameCanvas.inTraining) {
            if (!GameCanvas.trainingAdvanced) {
                return;
            }
            GameCanvas.trainingAdvanced = false;
        }
        this.layer = 19;
        // Input is ignored entirely while the board is being reshuffled.
        if (SpriteTile.reshuffling) {
            return;
        }
        // Example: pixel x 115 gives col (115 - 47) / 17 = 4, and pixel y 66 gives row (162 - 66)
        // / 16 = 6.
        SpriteTile.cursorCol = ((this.posX >> 8) - 47) / 17;
        SpriteTile.cursorRow = (162 - (this.posY >> 8)) / 16;
        final int prevRow = SpriteTile.cursorRow;
        final int prevCol = SpriteTile.cursorCol;
        if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(256)) {
            --SpriteTile.cursorCol;
            // In each direction, while dragging, a target cell that is off the board or not idle
            // cancels the move, restores the cursor and plays cursor animation 3. Otherwise the
            // held tile is set back to idle rest before the swap.
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorCol = prevCol;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(prevRow, prevCol);
            }
            this.posX -= 4352;
            // Wraps from col -1 to col 6 at pixel x 47 + 6 * 17 = 149. This is reached only when
            // not dragging, since a drag to an off-board cell was refused above.
            if (SpriteTile.cursorCol < 0) {
                SpriteTile.cursorCol = 6;
                this.posX = 47 + SpriteTile.cursorCol * 17 << 8;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(prevRow, prevCol, 2, SpriteTile.cursorRow, SpriteTile.cursorCol, -2, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1024)) {
            ++SpriteTile.cursorCol;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorCol = prevCol;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(prevRow, prevCol);
            }
            this.posX += 4352;
            if (SpriteTile.cursorCol >= 7) {
                SpriteTile.cursorCol = 0;
                this.posX = 12032;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(prevRow, prevCol, -2, SpriteTile.cursorRow, SpriteTile.cursorCol, 2, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(64)) {
            ++SpriteTile.cursorRow;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorRow = prevRow;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(prevRow, prevCol);
            }
            this.posY -= 4096;
            if (SpriteTile.cursorRow >= 9) {
                SpriteTile.cursorRow = 0;
                this.posY = 41472;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(prevRow, prevCol, 1, SpriteTile.cursorRow, SpriteTile.cursorCol, -1, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(4096)) {
            --SpriteTile.cursorRow;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorRow = prevRow;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(prevRow, prevCol);
            }
            this.posY += 4096;
            if (SpriteTile.cursorRow < 0) {
                SpriteTile.cursorRow = 8;
                this.posY = 162 - SpriteTile.cursorRow * 16 << 8;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(prevRow, prevCol, -1, SpriteTile.cursorRow, SpriteTile.cursorCol, 1, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(1048576) || GameCanvas.isKeyDown(512)) {
            if (!this.isCursorOnNormal()) {
                return;
            }
            // An item (family -1) resting on offset 0 of its block, ids 0, 12, 24 or 36 for types
            // 0 to 3, is activated instead of picked.
            if (GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].family == -1 && SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] != -1 && SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] != -2) {
                if (GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].animId == 0 || GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].animId == 24 || GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].animId == 36 || GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].animId == 12) {
                    this.activateTile(SpriteTile.cursorRow, SpriteTile.cursorCol);
                }
            }
            else if (SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] != -1 && SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] != -2) {
                if (!SpriteTile.dragging) {
                    if (!this.isCursorOnMovable()) {
                        return;
                    }
                    this.pickTile();
                }
                else {
                    this.dropTile();
                }
                SpriteTile.dragging = !SpriteTile.dragging;
                this.dragMark = !this.dragMark;
                GameCanvas.pickedFamily = GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].animId / 32;
                GameCanvas.clickState = 0;
            }
        }
        // Cursor animation 1 shows when the cursor is not over a movable tile and 0 when it is.
        // Animation 3 from a refused drag stays while over a movable tile and becomes 2 when it
        // ends.
        if (this.isCursorOnMovable()) {
            if (this.animId == 1) {
                this.playAnimation(0, true);
            }
        }
        else {
            this.playAnimation(1, false);
        }
        if (this.animId == 3 && this.animFinished) {
            this.playAnimation(2, true);
        }
    }
    
    /**
     * Starts cursor animation 2 and the pick animation of the tile under the cursor: offset 7 of
     * its family block, or 24 when its current animation is in the upper half. advancePickAnim
     * then chains it into the next part.
     */
    public void pickTile() {
        this.playAnimation(2, true);
        final SpriteTile tile = GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]];
        int animID = -1;
        switch (tile.kind) {
            case 0: {
                int pickAnim = tile.family * 32 + 7;
                if (tile.isUpperHalf()) {
                    pickAnim = tile.family * 32 + 24;
                }
                animID = this.mapAnimId(pickAnim);
                break;
            }
        }
        tile.playAnimation(animID, true);
    }
    
    /**
     * Returns the cursor to animation 0 and gives the tile under it its drop animation, plain
     * offset 9 or item offset 8, which finishDropAnim returns to rest.
     */
    public void dropTile() {
        this.playAnimation(0, true);
        final SpriteTile tile = GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]];
        int dropAnim = -1;
        switch (tile.kind) {
            case 0: {
                dropAnim = this.mapAnimId(tile.family * 32 + 9);
                break;
            }
            case 2: {
                dropAnim = tile.itemType * 12 + 8;
                break;
            }
        }
        tile.playAnimation(dropAnim, true);
    }
    
    /**
     * Board controller setup, only for animation 0. It fills all 63 cells and creates the cursor
     * at pixel (98, 98), which is row 4, col 3. It also creates the kind 3 figure and the helper
     * figures the level or play mode enables, then resets the swap queue, reshuffle flag and spawn
     * counters.
     */
    public void initBoard() {
        switch (this.animId) {
            case 0: {
                SpriteTile.board = new short[9][7];
                int y = 162;
                // Rows fill bottom to top and columns left to right, so canPlace finds the two
                // cells to the left and the two below already filled.
                for (int i = 0; i < 9; ++i) {
                    int x = 47;
                    for (int j = 0; j < 7; ++j) {
                        this.spawnTileAt(i, j, x, y, true, false);
                        x += 17;
                    }
                    y -= 16;
                }
                (SpriteTile.cursorSprite = create(1, 0, 25088, 25088, false)).layer = 19;
                switch (0) {
                    case 0: {
                        create(3, 11, 12032, 41472, false);
                        break;
                    }
                }
                // In playMode 0, levelData entries 9, 8, 11 and 10 gate the red, blue, white and
                // yellow figures. playMode 1 creates all four, and the blue one (kind 4, animation
                // 4) is created in every mode other than 0.
                if (GameCanvas.playMode == 0) {
                    if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][9] != -1) {
                        create(4, 0, 12032, 41472, false);
                    }
                }
                else if (GameCanvas.playMode == 1) {
                    create(4, 0, 12032, 41472, false);
                }
                if (GameCanvas.playMode == 0) {
                    if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][8] != -1) {
                        create(4, 4, 12032, 41472, false);
                    }
                }
                else {
                    create(4, 4, 12032, 41472, false);
                }
                if (GameCanvas.playMode == 0) {
                    if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][11] != -1) {
                        create(7, 0, 12032, 41472, false);
                    }
                }
                else if (GameCanvas.playMode == 1) {
                    create(7, 0, 12032, 41472, false);
                }
                if (GameCanvas.playMode == 0) {
                    if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][10] != -1) {
                        create(8, 0, 12032, 41472, false);
                    }
                }
                else if (GameCanvas.playMode == 1) {
                    create(8, 0, 12032, 41472, false);
                }
                SpriteTile.cursorRow = 4;
                SpriteTile.cursorCol = 3;
                SpriteTile.mergeSteps = 0;
                SpriteTile.pendingSwaps = new Vector();
                SpriteTile.reshuffling = false;
                SpriteTile.spawnCount = 0;
                SpriteTile.ticksSinceSpecial = 0;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Two-phase reshuffle, run each board tick. While not reshuffling, it returns at the first
     * empty cell or at a tile that is busy or has a move making three in a row. If none is found,
     * every plain tile plays its clear animation and idleSteps restarts. Once 10 ticks have passed
     * after that, every tile is freed and a new board is filled with avoidMatch set, so it starts
     * without ready-made lines.
     */
    public void checkReshuffle() {
        if (!SpriteTile.reshuffling) {
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 7; ++j) {
                    if (SpriteTile.board[i][j] == -1 || SpriteTile.board[i][j] == -2) {
                        return;
                    }
                    if (this.blocksReshuffle(GameCanvas.actorShells[SpriteTile.board[i][j]])) {
                        return;
                    }
                }
            }
            SpriteTile.reshuffling = true;
            for (int k = 0; k < 9; ++k) {
                for (int l = 0; l < 7; ++l) {
                    final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[k][l]];
                    if (spriteTile.kind == 0) {
                        if (spriteTile.upgraded) {
                            spriteTile.playAnimation(spriteTile.family * 32 + 31, true);
                        }
                        else {
                            spriteTile.playAnimation(spriteTile.family * 32 + 14, true);
                        }
                    }
                }
            }
            this.idleSteps = 0;
            return;
        }
        // idleSteps counts board ticks since the clear animations started; tick() adds one per
        // update.
        if (this.idleSteps < 10) {
            return;
        }
        for (int n = 0; n < 9; ++n) {
            for (int n2 = 0; n2 < 7; ++n2) {
                if (SpriteTile.board[n][n2] != -2 && SpriteTile.board[n][n2] != -1) {
                    GameCanvas.releaseShell(GameCanvas.actorShells[SpriteTile.board[n][n2]].slotIndex);
                }
            }
        }
        SpriteTile.board = new short[9][7];
        int y = 162;
        for (int n4 = 0; n4 < 9; ++n4) {
            int x = 47;
            for (int n6 = 0; n6 < 7; ++n6) {
                this.spawnTileAt(n4, n6, x, y, true, false);
                x += 17;
            }
            y -= 16;
        }
        SpriteTile.spawnCount = 0;
        SpriteTile.ticksSinceSpecial = 0;
        SpriteTile.reshuffling = false;
    }
    
    /**
     * A busy tile blocks the reshuffle. An idle plain tile also blocks it when moving it one cell
     * left, right, down or up would line it up with two more of its family. Each hasLineOf call
     * starts at the neighbour cell and skips the direction back toward the tile itself, and items
     * never block.
     */
    public boolean blocksReshuffle(final SpriteTile spriteTile) {
        if (spriteTile.kind != 0) {
            return false;
        }
        if (!spriteTile.inMode(0)) {
            return true;
        }
        final int row = spriteTile.row;
        final int col = spriteTile.col;
        if (this.hasLineOf(spriteTile.family, row, col - 1, false, true, false, false)) {
            return true;
        }
        if (this.hasLineOf(spriteTile.family, row, col + 1, true, false, false, false)) {
            return true;
        }
        if (this.hasLineOf(spriteTile.family, row - 1, col, false, false, false, true)) {
            return true;
        }
        if (this.hasLineOf(spriteTile.family, row + 1, col, false, false, true, false)) {
            return true;
        }
        return false;
    }
    
    /**
     * Counts idle tiles of the given family outward from a cell. Left and right share one list, so
     * one match on each side already makes a line. The list is cleared before the vertical scans,
     * which likewise combine below and above. Example: family 1 at (2,1) and (2,3) makes
     * hasLineOf(1, 2, 2, ...) true with no skips.
     */
    public boolean hasLineOf(final int family, final int row, final int col, final boolean skipLeft, final boolean skipRight, final boolean skipBelow, final boolean skipAbove) {
        if (row < 0 || col < 0 || row >= 9 || col >= 7) {
            return false;
        }
        final Vector vector = new Vector();
        if (!skipLeft) {
            int n4 = col;
            while (--n4 >= 0 && SpriteTile.board[row][n4] != -1 && SpriteTile.board[row][n4] != -2) {
                final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[row][n4]];
                if (!spriteTile.inMode(0) || spriteTile.family != family) {
                    break;
                }
                vector.addElement(spriteTile);
                if (vector.size() >= 2) {
                    return true;
                }
            }
        }
        if (!skipRight) {
            int n5 = col;
            while (++n5 < 7 && SpriteTile.board[row][n5] != -1 && SpriteTile.board[row][n5] != -2) {
                final SpriteTile spriteTile2 = GameCanvas.actorShells[SpriteTile.board[row][n5]];
                if (!spriteTile2.inMode(0) || spriteTile2.family != family) {
                    break;
                }
                vector.addElement(spriteTile2);
                if (vector.size() >= 2) {
                    return true;
                }
            }
        }
        vector.removeAllElements();
        if (!skipBelow) {
            int n6 = row;
            while (--n6 >= 0 && SpriteTile.board[n6][col] != -1 && SpriteTile.board[n6][col] != -2) {
                final SpriteTile spriteTile3 = GameCanvas.actorShells[SpriteTile.board[n6][col]];
                if (!spriteTile3.inMode(0) || spriteTile3.family != family) {
                    break;
                }
                vector.addElement(spriteTile3);
                if (vector.size() >= 2) {
                    return true;
                }
            }
        }
        if (skipAbove) {
            return false;
        }
        int n7 = row;
        while (++n7 < 9 && SpriteTile.board[n7][col] != -1 && SpriteTile.board[n7][col] != -2) {
            final SpriteTile spriteTile4 = GameCanvas.actorShells[SpriteTile.board[n7][col]];
            if (!spriteTile4.inMode(0) || spriteTile4.family != family) {
                break;
            }
            vector.addElement(spriteTile4);
            if (vector.size() >= 2) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Board controller tick, only with animation 0, in this order: reset mergeSteps when nothing
     * is clearing, refill empty top-row cells, reverse finished swaps that made no line, then test
     * for a reshuffle.
     */
    public void updateBoard() {
        switch (this.animId) {
            case 0: {
                this.checkClear();
                this.spawnRow();
                this.undoFailedSwaps();
                this.checkReshuffle();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Stores the pair by slot index so both tiles can be found again after the board moves them.
     */
    public void recordSwap(final SpriteTile spriteTile, final SpriteTile spriteTile2) {
        final int[] element = new int[2];
        element[0] = spriteTile.slotIndex;
        element[1] = spriteTile2.slotIndex;
        SpriteTile.pendingSwaps.addElement(element);
    }
    
    /**
     * Reverses queued swaps once neither tile is still sliding. A pair where either plain tile is
     * clearing (state 5) counts as a made line and is only dropped from the queue; otherwise the
     * tiles slide back with negated directions.
     */
    public void undoFailedSwaps() {
        final int[] doneIndices = new int[SpriteTile.pendingSwaps.size()];
        for (int i = 0; i < doneIndices.length; ++i) {
            doneIndices[i] = -1;
        }
        int doneCount = 0;
        for (int j = 0; j < SpriteTile.pendingSwaps.size(); ++j) {
            final int[] swapPair = (int[])SpriteTile.pendingSwaps.elementAt(j);
            final SpriteTile spriteTile = GameCanvas.actorShells[swapPair[0]];
            final SpriteTile spriteTile2 = GameCanvas.actorShells[swapPair[1]];
            if (!spriteTile.inMode(1) && !spriteTile2.inMode(1)) {
                boolean undo = true;
                if (spriteTile.kind == 0 && spriteTile.inMode(5)) {
                    undo = false;
                }
                if (spriteTile2.kind == 0 && spriteTile2.inMode(5)) {
                    undo = false;
                }
                if (undo) {
                    // The argument order makes each tile slide back along the negation of its own
                    // moveDir, and isUndo keeps this reverse swap out of the queue.
                    this.swapTiles(spriteTile2.row, spriteTile2.col, -spriteTile2.moveDir, spriteTile.row, spriteTile.col, -spriteTile.moveDir, true);
                }
                doneIndices[doneCount] = j;
                ++doneCount;
            }
        }
        // remove from the highest index down so earlier removals don't shift later ones
        for (int k = doneCount - 1; k >= 0; --k) {
            SpriteTile.pendingSwaps.removeElementAt(doneIndices[k]);
        }
    }
    
    /**
     * Resets mergeSteps once no cell holds a tile in the clearing state.
     */
    public void checkClear() {
        boolean noneClearing = true;
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 7; ++j) {
                if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2 && GameCanvas.actorShells[SpriteTile.board[i][j]].inMode(5)) {
                    noneClearing = false;
                    break;
                }
            }
        }
        if (noneClearing) {
            SpriteTile.mergeSteps = 0;
        }
    }
    
    /**
     * Refills each empty cell of the top row (row 8) with a new tile already falling, placed at
     * pixel y 18, above the row's stop height of 34. startFall comes before resetAndSet(1) and
     * computeRowLimit, so the tile is in the pre-fall state with flag bit 1 set. That bit makes it
     * keep row 8 instead of moving down a cell when the pre-fall animation ends.
     */
    public void spawnRow() {
        int x = 47;
        for (int i = 0; i < 7; ++i) {
            if (SpriteTile.board[8][i] == -1) {
                SpriteTile spriteTile;
                if (this.shouldSpawnSpecial()) {
                    spriteTile = this.spawnTileAt(8, i, x, 18, false, true);
                }
                else {
                    spriteTile = this.spawnTileAt(8, i, x, 18, false, false);
                }
                spriteTile.startFall();
                spriteTile.resetAndSet(1);
                spriteTile.computeRowLimit();
            }
            x += 17;
        }
        ++SpriteTile.ticksSinceSpecial;
    }
    
    /**
     * Allows an upgraded spawn when fewer than levelData entry 2 are out and at least 36 board
     * ticks have passed since the last one; granting it restarts the tick count and counts the
     * spawn. Example: with a limit of 2 and one upgraded tile out, the next cell refilled after 36
     * ticks comes in upgraded.
     */
    public boolean shouldSpawnSpecial() {
        if (SpriteTile.spawnCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][2] && SpriteTile.ticksSinceSpecial >= 36) {
            SpriteTile.ticksSinceSpecial = 0;
            ++SpriteTile.spawnCount;
            return true;
        }
        return false;
    }
    
    /**
     * Uses the item at a cell; plain tiles are ignored. Type 0 sets muted and awards a bonus, type
     * 1 runs activateRowColumn at the cell scaled by crossLevel, type 2 turns on the hint and
     * stamps hintTime, and type 3 clears a random family scaled by lightningLevel. A resting item
     * then plays its activation animation on layer 25: 53 + crossLevel for type 1, offset 11 of
     * its block for the others. updateItemTile frees the cell when that animation ends.
     */
    public void activateTile(final int row, final int col) {
        if (SpriteTile.board[row][col] == -2 || SpriteTile.board[row][col] == -1) {
            return;
        }
        if (GameCanvas.actorShells[SpriteTile.board[row][col]].family == -1) {
            switch (GameCanvas.actorShells[SpriteTile.board[row][col]].itemType) {
                case 0: {
                    GameCanvas.muted = true;
                    GameCanvas.awardBonus();
                    if (GameCanvas.gameMode == 10 && GameCanvas.continueMenuRow == 0 && GameCanvas.level == 0) {}
                    break;
                }
                case 1: {
                    GameCanvas.vibrateAlways(200);
                    GameCanvas.activateRowColumn(row, col, GameCanvas.crossLevel);
                    if (GameCanvas.gameMode == 10 && GameCanvas.continueMenuRow == 0 && GameCanvas.level == 0) {}
                    break;
                }
                case 2: {
                    GameCanvas.hintActive = true;
                    GameCanvas.hintTime = System.currentTimeMillis();
                    if (GameCanvas.gameMode == 10 && GameCanvas.continueMenuRow == 0 && GameCanvas.level == 0) {}
                    break;
                }
                case 3: {
                    GameCanvas.vibrateAlways(200);
                    GameCanvas.clearRandomFamily(GameCanvas.lightningLevel);
                    if (GameCanvas.gameMode == 10 && GameCanvas.continueMenuRow == 0 && GameCanvas.level == 0) {}
                    break;
                }
            }
            if (GameCanvas.actorShells[SpriteTile.board[row][col]].animId == 0 || GameCanvas.actorShells[SpriteTile.board[row][col]].animId == 12 || GameCanvas.actorShells[SpriteTile.board[row][col]].animId == 24 || GameCanvas.actorShells[SpriteTile.board[row][col]].animId == 36) {
                if (GameCanvas.actorShells[SpriteTile.board[row][col]].itemType == 1) {
                    GameCanvas.actorShells[SpriteTile.board[row][col]].layer = 25;
                    GameCanvas.actorShells[SpriteTile.board[row][col]].setAnimId(53 + GameCanvas.crossLevel);
                }
                else {
                    // Example: a type 2 item resting on 24 gives 24 / 12 = 2 and plays 11 + 24 =
                    // 35.
                    final int n3 = GameCanvas.actorShells[SpriteTile.board[row][col]].animId / 12;
                    GameCanvas.actorShells[SpriteTile.board[row][col]].layer = 25;
                    GameCanvas.actorShells[SpriteTile.board[row][col]].setAnimId(11 + 12 * n3);
                }
            }
        }
    }
    
    /**
     * Looks for lines through a tile that has just slid or landed. Neighbours count when they are
     * idle or already clearing and share the pivot's family, scanning outward until one does not.
     * A horizontal run of two or more others clears them and the pivot, scores once, and handles
     * the figure charge for player swaps; the vertical run is handled the same way. The total line
     * length then picks a bonus item, mergeSteps counts the step, and reaching the level's merge
     * target ends the level.
     */
    public void collectChain(final int row, final int col, final SpriteTile pivot, final boolean fromSwap) {
        int leftCol = col;
        final Vector rowRun = new Vector();
        while (--leftCol >= 0 && SpriteTile.board[row][leftCol] != -1 && SpriteTile.board[row][leftCol] != -2) {
            final SpriteTile neighbour = GameCanvas.actorShells[SpriteTile.board[row][leftCol]];
            // Counting clearing neighbours lets a tile join a line that is already being removed.
            if (!neighbour.inMode(0) && !neighbour.inMode(5)) {
                break;
            }
            if (neighbour.family != pivot.family) {
                break;
            }
            rowRun.addElement(neighbour);
        }
        int rightCol = col;
        while (++rightCol < 7 && SpriteTile.board[row][rightCol] != -1 && SpriteTile.board[row][rightCol] != -2) {
            final SpriteTile neighbour = GameCanvas.actorShells[SpriteTile.board[row][rightCol]];
            if (!neighbour.inMode(0) && !neighbour.inMode(5)) {
                break;
            }
            if (neighbour.family != pivot.family) {
                break;
            }
            rowRun.addElement(neighbour);
        }
        if (rowRun.size() >= 2) {
            for (int i = 0; i < rowRun.size(); ++i) {
                SpriteTile runTile = (SpriteTile)rowRun.elementAt(i);
                this.mergeTile(runTile);
                if (runTile.upgraded && GameCanvas.gameMode == 10) {
                    // mergeCount rises by one per upgraded tile merged, capped at levelData entry
                    // 1, the level's target.
                    SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
                }
                runTile = null;
            }
            scoreMerge();
            this.mergeTile(pivot);
            // The pivot's animation is read after mergeTile, so it is offset 14 or 31; only an
            // upgraded pivot (31) counts toward mergeCount.
            if (pivot.animId % 32 >= 15 && GameCanvas.gameMode == 10) {
                SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
            }
            // Only swap lines made while clickState is not -1 touch the figures: a line of the
            // family picked with select charges or fires its figure, and any other family resets
            // all four.
            if (fromSwap && GameCanvas.clickState != -1) {
                // After mergeTile the pivot's animation is family * 32 + 14 or + 31, so dividing
                // by 32 gives the family; for example 78 / 32 = 2.
                if (GameCanvas.pickedFamily == pivot.animId / 32) {
                    GameCanvas.clearedFamily = GameCanvas.pickedFamily;
                    this.updateSheepCharge();
                }
                else {
                    GameCanvas.chargedFamily = -1;
                    GameCanvas.redSheepActive = -1;
                    GameCanvas.blueSheepActive = -1;
                    GameCanvas.whiteSheepActive = -1;
                    GameCanvas.yellowSheepActive = -1;
                    GameCanvas.yellowSheepAnim = 0;
                    GameCanvas.redSheepAnim = 0;
                    GameCanvas.whiteSheepAnim = 0;
                    GameCanvas.blueSheepAnim = 4;
                }
            }
        }
        int lowerRow = row;
        final Vector colRun = new Vector();
        while (--lowerRow >= 0 && SpriteTile.board[lowerRow][col] != -1 && SpriteTile.board[lowerRow][col] != -2) {
            final SpriteTile neighbour = GameCanvas.actorShells[SpriteTile.board[lowerRow][col]];
            if (!neighbour.inMode(0) && !neighbour.inMode(5)) {
                break;
            }
            if (neighbour.family != pivot.family) {
                break;
            }
            colRun.addElement(neighbour);
        }
        int upperRow = row;
        while (++upperRow < 9 && SpriteTile.board[upperRow][col] != -1 && SpriteTile.board[upperRow][col] != -2) {
            final SpriteTile neighbour = GameCanvas.actorShells[SpriteTile.board[upperRow][col]];
            if (!neighbour.inMode(0) && !neighbour.inMode(5)) {
                break;
            }
            if (neighbour.family != pivot.family) {
                break;
            }
            colRun.addElement(neighbour);
        }
        if (colRun.size() >= 2) {
            for (int j = 0; j < colRun.size(); ++j) {
                SpriteTile runTile = (SpriteTile)colRun.elementAt(j);
                this.mergeTile(runTile);
                if (runTile.upgraded && GameCanvas.gameMode == 10) {
                    SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
                }
                runTile = null;
            }
            scoreMerge();
            this.mergeTile(pivot);
            if (pivot.animId % 32 >= 15 && GameCanvas.gameMode == 10) {
                SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
            }
            if (fromSwap && GameCanvas.clickState != -1) {
                if (GameCanvas.pickedFamily == pivot.animId / 32) {
                    GameCanvas.clearedFamily = GameCanvas.pickedFamily;
                    this.updateSheepCharge();
                }
                else {
                    GameCanvas.chargedFamily = -1;
                    GameCanvas.redSheepActive = -1;
                    GameCanvas.blueSheepActive = -1;
                    GameCanvas.whiteSheepActive = -1;
                    GameCanvas.yellowSheepActive = -1;
                    GameCanvas.yellowSheepAnim = 0;
                    GameCanvas.redSheepAnim = 0;
                    GameCanvas.whiteSheepAnim = 0;
                    GameCanvas.blueSheepAnim = 4;
                }
            }
        }
        // The length counts the pivot once, even when both runs qualify. Example: two on the row
        // and two on the column give 2 + 2 + 1 = 5, enough for rollBonusItem's minimum of 4, while
        // a plain line of three gives 3 and no item.
        if (rowRun.size() >= 2 && colRun.size() >= 2) {
            rollBonusItem(pivot, rowRun.size() + colRun.size() + 1);
        }
        else if (rowRun.size() >= 2) {
            rollBonusItem(pivot, rowRun.size() + 1);
        }
        else if (colRun.size() >= 2) {
            rollBonusItem(pivot, colRun.size() + 1);
        }
        if (rowRun.size() >= 2 || colRun.size() >= 2) {
            ++SpriteTile.mergeSteps;
        }
        // Outside playMode 1, in game mode 10, reaching the target records the seconds used
        // (levelData entry 3 minus the remaining seconds). It also plays offset 21 on each idle
        // upgraded tile and switches to state 92.
        if (GameCanvas.playMode != 1 && GameCanvas.gameMode == 10 && SpriteTile.mergeCount >= GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1]) {
            GameCanvas.clearSeconds = (int)(GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][3] - GameCanvas.gameTimer.getRemaining() / 1000);
            for (int k = 0; k < 9; ++k) {
                for (int l = 0; l < 7; ++l) {
                    if (SpriteTile.board[k][l] != -2 && SpriteTile.board[k][l] != -1 && GameCanvas.actorShells[SpriteTile.board[k][l]].upgraded && GameCanvas.actorShells[SpriteTile.board[k][l]].inMode(0)) {
                        GameCanvas.actorShells[SpriteTile.board[k][l]].setAnimId(21 + GameCanvas.actorShells[SpriteTile.board[k][l]].family * 32);
                    }
                }
            }
            GameCanvas.enterState(92);
        }
    }
    
    /**
     * Scores one cleared line. comboCount rises and bestCombo keeps its maximum, then comboCount
     * is lifted to at least 3. comboBonus becomes 10 per full three, capped at 99, and score grows
     * by 10 times the remainder. Example: from 0 the count goes to 1 and is lifted to 3, giving
     * comboBonus 10 and score + 0; the next line makes 4, giving 10 and + 10.
     */
    public static void scoreMerge() {
        GameCanvas.comboCount++;
        GameCanvas.comboBannerShown = true;
        if (GameCanvas.comboCount >= 2 && GameCanvas.gameMode == 10) {
            GameCanvas.comboBannerShown = true;
            if (GameCanvas.comboCount >= 20) {
                GameCanvas.longCombo = true;
            }
        }
        if (GameCanvas.comboCount > SpriteTile.bestCombo) {
            SpriteTile.bestCombo = GameCanvas.comboCount;
        }
        GameCanvas.lastMergeTime = System.currentTimeMillis();
        if (GameCanvas.comboCount < 3) {
            GameCanvas.comboCount = 3;
        }
        SpriteTile.comboBonus = 10 * (GameCanvas.comboCount / 3);
        System.out.println(new StringBuffer().append("CGame.gameConStr========").append(GameCanvas.comboCount).toString());
        if (SpriteTile.comboBonus > 99) {
            SpriteTile.comboBonus = 99;
        }
        GameCanvas.comboPopupRise = 0;
        SpriteTile.comboActive = true;
        SpriteTile.score += 10 * (GameCanvas.comboCount % 3);
    }
    
    /**
     * Counts the merge and puts the tile in the clearing state with its clear animation: offset 14
     * of its family block, or 31 for upgraded tiles. updateMotion then finishes the removal.
     */
    public void mergeTile(final SpriteTile spriteTile) {
        ++SpriteTile.mergeTotal;
        spriteTile.setMode(5);
        spriteTile.playAnimation(spriteTile.family * 32 + 14, true);
        if (spriteTile.upgraded) {
            spriteTile.playAnimation(spriteTile.mapAnimId(spriteTile.animId), true);
        }
    }
    
    public boolean isUpperHalf() {
        if (this.animId % 32 >= 15) {
            return true;
        }
        return false;
    }
    
    /**
     * Creates a plain tile at a cell. In the first tutorial level while actionTimer is below 1,
     * and in playMode 2 while it is below 1, the family comes from tutorialBoard and the tile at
     * row 6, col 1 is upgraded. Otherwise the family comes from randomRange(0, 4) in playMode 1,
     * or from 0 up to levelData entry 0 minus 1 elsewhere. With avoidMatch set, the family steps
     * to the next one, wrapping to 0, until canPlace accepts it.
     */
    public SpriteTile spawnTileAt(final int row, final int col, final int x, final int y, final boolean avoidMatch, final boolean upgraded) {
        if ((GameCanvas.worldIndex == 0 && GameCanvas.level == 0 && GameCanvas.inTraining && GameCanvas.actionTimer < 1 && GameCanvas.playMode == 0) || (GameCanvas.playMode == 2 && GameCanvas.actionTimer < 1)) {
            final short tutorialFamily = GameCanvas.tutorialBoard[row][col];
            if (row == 6 && col == 1) {
                return this.createTile(tutorialFamily, row, col, x, y, true);
            }
            return this.createTile(tutorialFamily, row, col, x, y, upgraded);
        }
        int family;
        if (GameCanvas.playMode == 1) {
            family = RandomUtil.randomRange(0, 4);
        }
        else {
            family = RandomUtil.randomRange(0, GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][0] - 1);
        }
        if (!avoidMatch) {
            return this.createTile(family, row, col, x, y, upgraded);
        }
        while (!this.canPlace(row, col, family)) {
            if (++family >= GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][0]) {
                family = 0;
            }
        }
        return this.createTile(family, row, col, x, y, upgraded);
    }
    
    /**
     * Rejects a family that would make three in a row with the two cells to its left or the two
     * below; cells off the board count as -1. Example: if (2,0) and (2,1) are family 3, family 3
     * at (2,2) is refused. Those neighbour cells, where on the board, must already hold tiles, as
     * they do during the bottom-up fill.
     */
    public boolean canPlace(final int row, final int col, final int family) {
        int leftFamily;
        if (col - 1 < 0) {
            leftFamily = -1;
        }
        else {
            leftFamily = GameCanvas.actorShells[SpriteTile.board[row][col - 1]].family;
        }
        int left2Family;
        if (col - 2 < 0) {
            left2Family = -1;
        }
        else {
            left2Family = GameCanvas.actorShells[SpriteTile.board[row][col - 2]].family;
        }
        int belowFamily;
        if (row - 1 < 0) {
            belowFamily = -1;
        }
        else {
            belowFamily = GameCanvas.actorShells[SpriteTile.board[row - 1][col]].family;
        }
        int below2Family;
        if (row - 2 < 0) {
            below2Family = -1;
        }
        else {
            below2Family = GameCanvas.actorShells[SpriteTile.board[row - 2][col]].family;
        }
        if (leftFamily == left2Family && leftFamily == family) {
            return false;
        }
        if (belowFamily == below2Family && belowFamily == family) {
            return false;
        }
        return true;
    }
    
    /**
     * Creates a kind 0 actor with its family's resting animation at the given pixel position,
     * shifted into fixed point here, and registers it in the board. For upgraded tiles it switches
     * to offset 15 of the block through mapAnimId.
     */
    public SpriteTile createTile(final int family, final int row, final int col, final int x, final int y, final boolean upgraded) {
        final SpriteTile tile = create(0, SpriteTile.familyAnimIds[family], x << 8, y << 8, false);
        tile.family = family;
        tile.row = row;
        tile.col = col;
        SpriteTile.board[row][col] = (short)tile.slotIndex;
        if (upgraded) {
            tile.upgraded = true;
            tile.playAnimation(tile.mapAnimId(tile.animId), true);
        }
        return tile;
    }
    
    /**
     * Reads one level actor record in this order: 2 skipped bytes, kind, animation id, 4 bytes of
     * flip bits (bit 0 flipped, bit 1 inverted), layer, and a byte count of extra values. Then
     * come 2-byte x and y in pixels, 8 skipped bytes, and the extra values as 2-byte numbers. The
     * position is stored in fixed point and also kept as the home position. Example: a count byte
     * of 6 gives 6 >> 1 = 3 extra values.
     */
    public void loadFromBytes(final byte[] data, int offset) {
        offset += 2;
        this.kind = data[offset++];
        this.animId = data[offset++];
        final int flipBits = GameCanvas.readBigEndian(data, offset, 4, true);
        offset += 4;
        this.flipped = ((flipBits & 0x1) != 0x0);
        this.inverted = ((flipBits & 0x2) != 0x0);
        this.layer = data[offset++];
        final int auxCount = data[offset++] >> 1;
        this.auxValues = new short[auxCount];
        this.posX = GameCanvas.readBigEndian(data, offset, 2, true) << 8;
        this.homeX = this.posX;
        offset += 2;
        this.posY = GameCanvas.readBigEndian(data, offset, 2, true) << 8;
        this.homeY = this.posY;
        offset += 2;
        offset += 8;
        if (auxCount > 0) {
            for (int j = 0; j < auxCount; ++j) {
                this.auxValues[j] = (short)GameCanvas.readBigEndian(data, offset, 2, true);
                offset += 2;
            }
        }
        // animData must be set before playAnimation, which reads its tables.
        this.animData = GameCanvas.actors[this.kind];
        this.playAnimation(this.animId, true);
    }
}
