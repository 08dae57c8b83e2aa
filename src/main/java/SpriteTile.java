import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteTile {
    public static SpriteTile mainInstance;
    public static SpriteTile spareInstance;
    public int stepCounter = 50;
    public static int baseSpeed = 15;
    public int slotIndex;
    public int actorId;
    public int lockCount;
    public Sprite animData;
    public int animId;
    public short[] auxValues;
    public boolean inverted;
    public boolean flipped;
    public short[] rowBuffer = new short[4];
    public short[] slotBuffer = new short[4];
    public int state;
    public int prevState;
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
    public int frameTick;
    public int frameLength;
    public int frameNo;
    public int seqPos;
    public boolean animFinished;
    public int variant;
    public static final int[] spawnLimits = { 30, 215 };
    public static int dropX;
    public static int dropY;
    public int scriptIndex;
    public int scriptPos = 0;
    public int savedStatusFlags;
    public static boolean scriptHalted = false;
    public static int defaultSpeed = 40;
    private short[] bufferA = new short[4];
    private short[] bufferB = new short[4];
    private int lastTick;
    public static short[] positionScratch = new short[4];
    public static short[] poolB = new short[4];
    public static short[] poolC = new short[4];
    private int idleSteps;
    public int pendingTarget;
    public short[] sideBuffer = new short[4];
    private int homeX;
    private int homeY;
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
    public int flagBits;
    public int moveDir;
    public int moveTarget;
    public int row;
    public int col;
    public boolean upgraded;
    public int rowBaseY;
    public static int cursorRow;
    public static int cursorCol;
    public static boolean dragging;
    public boolean dragMark;
    public static short[][] board;
    public static final int[][] initialSlots = { { 6, 2 }, { 6, 2 }, { 6, 2 }, { 6, 2 } };
    public static SpriteTile cursorSprite;
    public static int mergeSteps;
    public static boolean reshuffling;
    public static Vector pendingSwaps;
    public static int spawnCount;
    public static int ticksSinceSpecial;
    public static boolean comboActive;
    public static int bonusPool;
    public static int score;
    public static int lastSpawnId = -1;
    public static int mergeTotal;
    public static int bestCombo;
    public static int comboBonus;
    public int family;
    public static final int[] familyAnimIds = { 0, 32, 64, 96, 128, 160 };
    
    public SpriteTile() {
        this.slotIndex = -1;
    }
    
    public boolean bindSlot(final int slotIndex, final int actorId) {
        if (this.slotIndex >= 0) {
            return false;
        }
        this.actorId = actorId;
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
            final int[] actorFlags = GameCanvas.actorFlags;
            final int actorId = this.actorId;
            actorFlags[actorId] |= 0x400;
        }
        if (this.hasStatus(32)) {
            return false;
        }
        this.slotIndex = -1;
        return true;
    }
    
    public boolean hasStatus(final int mask) {
        final int n = mask & 0x3FFFFFFF;
        if ((this.statusFlags & n) == n) {
            return true;
        }
        return false;
    }
    
    public static SpriteTile create(final int n, final int animId, final int posX, final int posY, final boolean b) {
        final SpriteTile activateActor = GameCanvas.activateActor(-1, true);
        activateActor.posX = posX;
        activateActor.posY = posY;
        if (animId != -1) {
            activateActor.initialAnim = animId;
        }
        activateActor.kind = n;
        activateActor.animData = GameCanvas.actors[n];
        activateActor.flipped = b;
        activateActor.layer = 10;
        activateActor.pendingTarget = -1;
        if (animId != -1) {
            activateActor.startAction(animId);
        }
        activateActor.activate(-1);
        return activateActor;
    }
    
    public void deactivate(final boolean b) {
        GameCanvas.releaseShell(this.slotIndex);
        if (b) {
            final int[] actorFlags = GameCanvas.actorFlags;
            final int actorId = this.actorId;
            actorFlags[actorId] |= 0x400;
        }
    }
    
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
    
    public void startAction(final int n) {
        this.playAnimation(n, true);
    }
    
    public void setAnimId(final int animId) {
        this.animFinished = false;
        this.animId = animId;
        this.seqPos = 0;
        this.frameTick = 0;
        this.loadFrameInfo();
    }
    
    public void playAnimation(final int animID, final boolean b) {
        if (animID == -1) {
            System.out.println(new StringBuffer().append("m_animationID").append(this.kind).toString());
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
            return;
        }
        if (animID == this.animId && !b) {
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
    
    public void loadAnimMotion() {
        final byte b = this.animData.flags[this.animId];
        this.velY = 0;
        this.accelY = 0;
        this.velY = this.animData.boxes[(b << 2) + 1];
        this.accelY = this.animData.boxes[(b << 2) + 3];
        this.velX = 0;
        this.accelX = 0;
        this.velX = this.animData.boxes[b << 2];
        if (this.flipped) {
            this.velX = -this.velX;
        }
        this.accelX = this.animData.boxes[(b << 2) + 2];
        if (this.flipped) {
            this.accelX = -this.accelX;
        }
    }
    
    public int stepFrame() {
        if (this.frameTick >= 0) {
            ++this.frameTick;
        }
        if (this.frameTick < this.frameLength) {
            return this.frameNo;
        }
        ++this.seqPos;
        try {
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
            final int n = (this.animData.rows[this.animId][this.seqPos << 1] << 8) + (this.animData.rows[this.animId][(this.seqPos << 1) + 1] & 0xFF);
            this.frameNo = n >> 5;
            this.frameLength = (n & 0x1F);
        }
        catch (Exception ex) {}
    }
    
    public void draw(final Graphics graphics) {
        try {
            if (this.animFinished && (this.animFlags & 0x4000) != 0x0) {
                GameCanvas.releaseShell(this.slotIndex);
                return;
            }
            if (this.kind == 10) {
                return;
            }
            final int frameNo = this.frameNo;
            if (GameCanvas.gameMode != 11) {
                this.animData.paint(this.variant, frameNo, (this.posX >> 8) - GameCanvas.cameraPosX, (this.posY >> 8) - GameCanvas.cameraPosY + GameCanvas.viewTop, this.flipped, this.inverted);
            }
            else {
                this.animData.paint(this.variant, frameNo, this.posX >> 8, this.posY >> 8, this.flipped, this.inverted);
            }
            graphics.setClip(0, 0, 240, Layout.bottomY);
            this.stepFrame();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void followScript() {
        if (SpriteTile.scriptHalted) {
            return;
        }
        final byte[] array = GameCanvas.scriptRecords[GameCanvas.currentScript][this.scriptIndex];
        final int n = array.length / 8;
        int n6;
        while (true) {
            n6 = this.scriptPos * 8;
            final byte b = array[n6 + 7];
            if (GameCanvas.scriptTick == (array[n6 + 0] & 0xFF)) {
                if (GameCanvas.scriptFrame % 3 == 0) {
                    if ((b & 0x4) != 0x0) {
                        GameCanvas.releaseShell(this.slotIndex);
                        final int[] actorFlags = GameCanvas.actorFlags;
                        final int actorId = this.actorId;
                        actorFlags[actorId] |= 0x400;
                        return;
                    }
                    if (array[n6 + 2] >= 0) {
                        SpriteTile.scriptHalted = true;
                        GameCanvas.enterState(16);
                        GameCanvas.spawnPending = 0;
                        return;
                    }
                    final int nextAnim = array[n6 + 1] & 0xFF;
                    this.flipped = ((b & 0x1) == 0x1);
                    this.startAction(nextAnim);
                }
                break;
            }
            if (GameCanvas.scriptTick > (array[array.length - 8 + 0] & 0xFF) || GameCanvas.scriptTick > (array[n6 + 0] & 0xFF) && GameCanvas.scriptTick < (array[n6 + 0 + 8] & 0xFF)) {
                break;
            }
            if (GameCanvas.scriptTick < (array[n6 + 0] & 0xFF)) {
                --this.scriptPos;
                if (this.scriptPos < 0) {
                    this.scriptPos = 0;
                    return;
                }
                continue;
            }
            if (GameCanvas.scriptTick >= (array[n6 + 0 + 8] & 0xFF)) {
                ++this.scriptPos;
            }
        }
        if (this.scriptPos < n - 1) {
            // interpolate the position between this script key and the next one
            final short startX = GameCanvas.bytesToShort(array[n6 + 3], array[n6 + 3 + 1]);
            final short startY = GameCanvas.bytesToShort(array[n6 + 5], array[n6 + 5 + 1]);
            final short endX = GameCanvas.bytesToShort(array[n6 + 3 + 8], array[n6 + 3 + 8 + 1]);
            final short endY = GameCanvas.bytesToShort(array[n6 + 5 + 8], array[n6 + 5 + 8 + 1]);
            final int span = ((array[n6 + 0 + 8] & 0xFF) - (array[n6 + 0] & 0xFF)) * 3;
            final int elapsed = GameCanvas.scriptFrame - (array[n6 + 0] & 0xFF) * 3;
            this.posX = startX + (endX - startX) * elapsed / span << 8;
            this.posY = startY + (endY - startY) * elapsed / span << 8;
        }
    }
    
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
    
    public void activate(final int n) {
        if (this.kind != -1) {
            this.syncPalette();
            this.dispatchInit();
        }
    }
    
    public static void doNothing() {
    }
    
    public void syncPalette() {
        if (this.kind < GameCanvas.spriteFileCount) {
            this.animData.renderer = GameCanvas.gliSets[this.kind];
        }
    }
    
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
    
    public static void rollBonusItem(final SpriteTile spriteTile, final int n) {
        if (n >= 4) {
            if (GameCanvas.playMode == 0) {
                do {
                    spriteTile.spawnRoll = RandomUtil.randomRange(4, 7);
                    spriteTile.spawnWeight = GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][spriteTile.spawnRoll];
                } while (spriteTile.spawnWeight == -1);
                spriteTile.itemType = spriteTile.spawnRoll - 4;
            }
            else if (GameCanvas.playMode == 1) {
                spriteTile.spawnRoll = RandomUtil.randomRange(1, 3);
                spriteTile.itemType = spriteTile.spawnRoll;
            }
            else {
                spriteTile.itemType = new Random().nextInt(4);
            }
        }
    }
    
    public void spawnTypedTile(final int itemType, final int row, final int col) {
        final SpriteTile create = create(2, itemType * 12 + 1, 47 + col * 17 << 8, 162 - row * 16 << 8, false);
        create.row = row;
        create.col = col;
        create.state = 2000;
        create.itemType = itemType;
        SpriteTile.board[row][col] = (short)create.slotIndex;
    }
    
    public static void spawnEffect(final int n, final int n2) {
        if (SpriteTile.effectSprite != null) {
            SpriteTile.effectSprite = null;
        }
        (SpriteTile.effectSprite = create(5, 2, 47 + n2 * 17 << 8, 162 - n * 16 << 8, false)).layer = 20;
    }
    
    public static void spawnMarker(final int n, final int n2) {
        (SpriteTile.markerSprite = create(2, 69, 47 + n2 * 17 << 8, 162 - n * 16 << 8, false)).row = n;
        SpriteTile.markerSprite.col = n2;
        SpriteTile.markerSprite.layer = 20;
    }
    
    public static void spawnCellEffect(final int animId, final int row, final int col) {
        final SpriteTile create = create(5, animId, 47 + col * 17 << 8, 162 - row * 16 << 8, false);
        create.row = row;
        create.col = col;
        create.layer = 20;
    }
    
    public void onIdle() {
    }
    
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
            final int n = ((this.posX >> 8) - 47) / 17;
            final int n2 = (162 - (this.posY >> 8)) / 16;
            GameCanvas.releaseShell(this.slotIndex);
            SpriteTile.board[n2][n] = -1;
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
    
    public void setupIntro() {
        this.posX = 5120;
        this.posY = 40960;
        this.frameNo = 18;
    }
    
    public void setDefaultFrame() {
        this.frameNo = 18;
    }
    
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
    
    public void releaseOnFinish() {
        if (this.animFinished) {
            GameCanvas.releaseShell(this.slotIndex);
        }
    }
    
    public void updateSheepCharge() {
        if (GameCanvas.chargedFamily != -1 && GameCanvas.chargedFamily == GameCanvas.clearedFamily) {
            if (GameCanvas.chargedFamily == 2 || GameCanvas.chargedFamily == 2) {
                if (GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][9] != -1 || GameCanvas.playMode == 1) {
                    GameCanvas.redSheepAnim = 2;
                    GameCanvas.redSheepActive = 0;
                    GameCanvas.blueSheepActive = -1;
                    GameCanvas.whiteSheepActive = -1;
                    GameCanvas.yellowSheepActive = -1;
                }
            }
            else if (GameCanvas.chargedFamily == 4 || GameCanvas.chargedFamily == 4) {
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
        GameCanvas.clickState = 0;
    }
    
    public void updateMotion() {
        final int n = this.animId % 32;
        if ((n >= 6 && n < 15) || n >= 23 || this.animId == 192) {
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
            case 0: {
                this.checkFall();
                break;
            }
            case 1: {
                boolean b = false;
                switch (this.moveDir) {
                    case 2: {
                        this.posX -= 2048;
                        if (this.posX <= this.moveTarget) {
                            this.posX = this.moveTarget;
                            this.setMode(0);
                            b = true;
                        }
                        SpriteTile.slideDir = 0;
                        break;
                    }
                    case -2: {
                        this.posX += 2048;
                        if (this.posX >= this.moveTarget) {
                            this.posX = this.moveTarget;
                            this.setMode(0);
                            b = true;
                        }
                        SpriteTile.slideDir = 1;
                        break;
                    }
                    case 1: {
                        this.posY -= 2048;
                        if (this.posY <= this.moveTarget) {
                            this.posY = this.moveTarget;
                            this.setMode(0);
                            b = true;
                        }
                        SpriteTile.slideDir = 2;
                        break;
                    }
                    case -1: {
                        this.posY += 2048;
                        if (this.posY >= this.moveTarget) {
                            this.posY = this.moveTarget;
                            this.setMode(0);
                            b = true;
                        }
                        SpriteTile.slideDir = 3;
                        break;
                    }
                }
                if (b && this.kind == 0) {
                    this.collectChain(this.row, this.col, this, true);
                    this.dragMark = false;
                }
                break;
            }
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
                    final int n2 = this.row - 1;
                    if (SpriteTile.board[n2][this.col] == -1 && n2 != 0) {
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
            case 5: {
                switch (this.kind) {
                    case 0: {
                        if (this.animFinished) {
                            if (this.animId != 192) {
                                this.layer = 15;
                                this.playAnimation(192, true);
                                break;
                            }
                            if (this.itemType != -1) {
                                this.spawnTypedTile(this.itemType, this.row, this.col);
                                this.itemType = -1;
                            }
                            else {
                                SpriteTile.board[this.row][this.col] = -1;
                            }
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
    
    public void bumpTileBelow(final int n, final int n2) {
        if (this.row == 0 || SpriteTile.board[n - 1][n2] == -1) {
            return;
        }
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[n - 1][n2]];
        if (spriteTile.kind == 0 && spriteTile.inMode(0)) {
            if (spriteTile.upgraded) {
                spriteTile.playAnimation(spriteTile.family * 32 + 30, true);
            }
            else {
                spriteTile.playAnimation(spriteTile.family * 32 + 13, true);
            }
        }
    }
    
    public void refreshTile(final int n, final int n2) {
        if (n < 0 || n >= 9 || n2 < 0 || n2 >= 7) {
            System.out.println(new StringBuffer().append("line_id = ").append(n).toString());
            System.out.println(new StringBuffer().append("row_id = ").append(n2).toString());
            return;
        }
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[n][n2]];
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
    
    public void resetTile() {
        this.setMode(0);
        this.itemType = -1;
        this.upgraded = false;
    }
    
    public void updateTile() {
        this.updateMotion();
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.posX += this.velX;
        this.posY += this.velY;
    }
    
    // upgraded tiles use the second half of their family's 32-animation block
    public int mapAnimId(int n) {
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
    
    public void computeRowLimit() {
        this.rowBaseY = 162 - this.row * 16 << 8;
    }
    
    public void dropOneRow() {
        SpriteTile.board[this.row - 1][this.col] = SpriteTile.board[this.row][this.col];
        SpriteTile.board[this.row][this.col] = -1;
        --this.row;
        this.computeRowLimit();
    }
    
    public void checkFall() {
        if (this.row == 0 || SpriteTile.board[this.row - 1][this.col] != -1) {
            return;
        }
        if (SpriteTile.board[this.row][this.col] != -2 || (SpriteTile.board[this.row][this.col] == -2 && ((SpriteTile.board[this.row][this.col + 1] == -2 && SpriteTile.board[this.row - 1][this.col + 1] == -1) || (SpriteTile.board[this.row][this.col + 1] == -2 && SpriteTile.board[this.row - 1][this.col + 1] == -1)))) {
            this.startFall();
        }
    }
    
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
    
    public void swapTiles(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        SpriteTile spriteTile = null;
        SpriteTile spriteTile2 = null;
        spriteTile = GameCanvas.actorShells[SpriteTile.board[n][n2]];
        spriteTile2 = GameCanvas.actorShells[SpriteTile.board[n4][n5]];
        if (!this.isInMode0(spriteTile) || !this.isInMode0(spriteTile2)) {
            return;
        }
        this.setSlideMode(spriteTile);
        spriteTile.moveDir = n3;
        spriteTile.layer = 11;
        switch (n3) {
            case 2: {
                spriteTile.moveTarget = spriteTile.posX - 4352;
                break;
            }
            case -2: {
                spriteTile.moveTarget = spriteTile.posX + 4352;
                break;
            }
            case 1: {
                spriteTile.moveTarget = spriteTile.posY - 4096;
                break;
            }
            case -1: {
                spriteTile.moveTarget = spriteTile.posY + 4096;
                break;
            }
        }
        SpriteTile.board[n][n2] = (short)spriteTile2.slotIndex;
        spriteTile2.row = n;
        spriteTile2.col = n2;
        this.setSlideMode(spriteTile2);
        spriteTile2.moveDir = n6;
        spriteTile2.layer = 10;
        switch (n6) {
            case 2: {
                spriteTile2.moveTarget = spriteTile2.posX - 4352;
                break;
            }
            case -2: {
                spriteTile2.moveTarget = spriteTile2.posX + 4352;
                break;
            }
            case 1: {
                spriteTile2.moveTarget = spriteTile2.posY - 4096;
                break;
            }
            case -1: {
                spriteTile2.moveTarget = spriteTile2.posY + 4096;
                break;
            }
        }
        SpriteTile.board[n4][n5] = (short)spriteTile.slotIndex;
        spriteTile.row = n4;
        spriteTile.col = n5;
        if (b) {
            return;
        }
        this.recordSwap(spriteTile, spriteTile2);
    }
    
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
    
    public boolean isCursorOnNormal() {
        if (SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -1 || SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol] == -2) {
            return false;
        }
        if (GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]].inMode(0)) {
            return true;
        }
        return false;
    }
    
    public void handleInput() {
        if (GameCanvas.inTraining) {
            if (!GameCanvas.trainingAdvanced) {
                return;
            }
            GameCanvas.trainingAdvanced = false;
        }
        this.layer = 19;
        if (SpriteTile.reshuffling) {
            return;
        }
        SpriteTile.cursorCol = ((this.posX >> 8) - 47) / 17;
        SpriteTile.cursorRow = (162 - (this.posY >> 8)) / 16;
        final int cursorRow = SpriteTile.cursorRow;
        final int cursorCol = SpriteTile.cursorCol;
        if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(256)) {
            --SpriteTile.cursorCol;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorCol = cursorCol;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(cursorRow, cursorCol);
            }
            this.posX -= 4352;
            if (SpriteTile.cursorCol < 0) {
                SpriteTile.cursorCol = 6;
                this.posX = 47 + SpriteTile.cursorCol * 17 << 8;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(cursorRow, cursorCol, 2, SpriteTile.cursorRow, SpriteTile.cursorCol, -2, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1024)) {
            ++SpriteTile.cursorCol;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorCol = cursorCol;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(cursorRow, cursorCol);
            }
            this.posX += 4352;
            if (SpriteTile.cursorCol >= 7) {
                SpriteTile.cursorCol = 0;
                this.posX = 12032;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(cursorRow, cursorCol, -2, SpriteTile.cursorRow, SpriteTile.cursorCol, 2, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(64)) {
            ++SpriteTile.cursorRow;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorRow = cursorRow;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(cursorRow, cursorCol);
            }
            this.posY -= 4096;
            if (SpriteTile.cursorRow >= 9) {
                SpriteTile.cursorRow = 0;
                this.posY = 41472;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(cursorRow, cursorCol, 1, SpriteTile.cursorRow, SpriteTile.cursorCol, -1, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(4096)) {
            --SpriteTile.cursorRow;
            if (SpriteTile.dragging) {
                this.isCursorOnTile();
                if (!this.isCursorOnTile()) {
                    SpriteTile.cursorRow = cursorRow;
                    this.playAnimation(3, true);
                    return;
                }
                this.playAnimation(0, true);
                this.refreshTile(cursorRow, cursorCol);
            }
            this.posY += 4096;
            if (SpriteTile.cursorRow < 0) {
                SpriteTile.cursorRow = 8;
                this.posY = 162 - SpriteTile.cursorRow * 16 << 8;
            }
            if (SpriteTile.dragging) {
                this.swapTiles(cursorRow, cursorCol, -1, SpriteTile.cursorRow, SpriteTile.cursorCol, 1, false);
                SpriteTile.dragging = false;
            }
        }
        else if (GameCanvas.isKeyDown(1048576) || GameCanvas.isKeyDown(512)) {
            if (!this.isCursorOnNormal()) {
                return;
            }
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
    
    public void pickTile() {
        this.playAnimation(2, true);
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]];
        int animID = -1;
        switch (spriteTile.kind) {
            case 0: {
                int mapAnimId = spriteTile.family * 32 + 7;
                if (spriteTile.isUpperHalf()) {
                    mapAnimId = spriteTile.family * 32 + 24;
                }
                animID = this.mapAnimId(mapAnimId);
                break;
            }
        }
        spriteTile.playAnimation(animID, true);
    }
    
    public void dropTile() {
        this.playAnimation(0, true);
        final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[SpriteTile.cursorRow][SpriteTile.cursorCol]];
        int mapAnimId = -1;
        switch (spriteTile.kind) {
            case 0: {
                mapAnimId = this.mapAnimId(spriteTile.family * 32 + 9);
                break;
            }
            case 2: {
                mapAnimId = spriteTile.itemType * 12 + 8;
                break;
            }
        }
        spriteTile.playAnimation(mapAnimId, true);
    }
    
    public void initBoard() {
        switch (this.animId) {
            case 0: {
                SpriteTile.board = new short[9][7];
                int n = 162;
                for (int i = 0; i < 9; ++i) {
                    int n2 = 47;
                    for (int j = 0; j < 7; ++j) {
                        this.spawnTileAt(i, j, n2, n, true, false);
                        n2 += 17;
                    }
                    n -= 16;
                }
                (SpriteTile.cursorSprite = create(1, 0, 25088, 25088, false)).layer = 19;
                switch (0) {
                    case 0: {
                        create(3, 11, 12032, 41472, false);
                        break;
                    }
                }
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
        int n3 = 162;
        for (int n4 = 0; n4 < 9; ++n4) {
            int n5 = 47;
            for (int n6 = 0; n6 < 7; ++n6) {
                this.spawnTileAt(n4, n6, n5, n3, true, false);
                n5 += 17;
            }
            n3 -= 16;
        }
        SpriteTile.spawnCount = 0;
        SpriteTile.ticksSinceSpecial = 0;
        SpriteTile.reshuffling = false;
    }
    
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
    
    public boolean hasLineOf(final int n, final int n2, final int n3, final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        if (n2 < 0 || n3 < 0 || n2 >= 9 || n3 >= 7) {
            return false;
        }
        final Vector vector = new Vector();
        if (!b) {
            int n4 = n3;
            while (--n4 >= 0 && SpriteTile.board[n2][n4] != -1 && SpriteTile.board[n2][n4] != -2) {
                final SpriteTile spriteTile = GameCanvas.actorShells[SpriteTile.board[n2][n4]];
                if (!spriteTile.inMode(0) || spriteTile.family != n) {
                    break;
                }
                vector.addElement(spriteTile);
                if (vector.size() >= 2) {
                    return true;
                }
            }
        }
        if (!b2) {
            int n5 = n3;
            while (++n5 < 7 && SpriteTile.board[n2][n5] != -1 && SpriteTile.board[n2][n5] != -2) {
                final SpriteTile spriteTile2 = GameCanvas.actorShells[SpriteTile.board[n2][n5]];
                if (!spriteTile2.inMode(0) || spriteTile2.family != n) {
                    break;
                }
                vector.addElement(spriteTile2);
                if (vector.size() >= 2) {
                    return true;
                }
            }
        }
        vector.removeAllElements();
        if (!b3) {
            int n6 = n2;
            while (--n6 >= 0 && SpriteTile.board[n6][n3] != -1 && SpriteTile.board[n6][n3] != -2) {
                final SpriteTile spriteTile3 = GameCanvas.actorShells[SpriteTile.board[n6][n3]];
                if (!spriteTile3.inMode(0) || spriteTile3.family != n) {
                    break;
                }
                vector.addElement(spriteTile3);
                if (vector.size() >= 2) {
                    return true;
                }
            }
        }
        if (b4) {
            return false;
        }
        int n7 = n2;
        while (++n7 < 9 && SpriteTile.board[n7][n3] != -1 && SpriteTile.board[n7][n3] != -2) {
            final SpriteTile spriteTile4 = GameCanvas.actorShells[SpriteTile.board[n7][n3]];
            if (!spriteTile4.inMode(0) || spriteTile4.family != n) {
                break;
            }
            vector.addElement(spriteTile4);
            if (vector.size() >= 2) {
                return true;
            }
        }
        return false;
    }
    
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
    
    public void recordSwap(final SpriteTile spriteTile, final SpriteTile spriteTile2) {
        final int[] element = new int[2];
        element[0] = spriteTile.slotIndex;
        element[1] = spriteTile2.slotIndex;
        SpriteTile.pendingSwaps.addElement(element);
    }
    
    public void undoFailedSwaps() {
        final int[] array = new int[SpriteTile.pendingSwaps.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = -1;
        }
        int n = 0;
        for (int j = 0; j < SpriteTile.pendingSwaps.size(); ++j) {
            final int[] array2 = (int[])SpriteTile.pendingSwaps.elementAt(j);
            final SpriteTile spriteTile = GameCanvas.actorShells[array2[0]];
            final SpriteTile spriteTile2 = GameCanvas.actorShells[array2[1]];
            if (!spriteTile.inMode(1) && !spriteTile2.inMode(1)) {
                boolean b = true;
                if (spriteTile.kind == 0 && spriteTile.inMode(5)) {
                    b = false;
                }
                if (spriteTile2.kind == 0 && spriteTile2.inMode(5)) {
                    b = false;
                }
                if (b) {
                    this.swapTiles(spriteTile2.row, spriteTile2.col, -spriteTile2.moveDir, spriteTile.row, spriteTile.col, -spriteTile.moveDir, true);
                }
                array[n] = j;
                ++n;
            }
        }
        // remove from the highest index down so earlier removals don't shift later ones
        for (int k = n - 1; k >= 0; --k) {
            SpriteTile.pendingSwaps.removeElementAt(array[k]);
        }
    }
    
    public void checkClear() {
        boolean b = true;
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 7; ++j) {
                if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2 && GameCanvas.actorShells[SpriteTile.board[i][j]].inMode(5)) {
                    b = false;
                    break;
                }
            }
        }
        if (b) {
            SpriteTile.mergeSteps = 0;
        }
    }
    
    public void spawnRow() {
        int n = 47;
        for (int i = 0; i < 7; ++i) {
            if (SpriteTile.board[8][i] == -1) {
                SpriteTile spriteTile;
                if (this.shouldSpawnSpecial()) {
                    spriteTile = this.spawnTileAt(8, i, n, 18, false, true);
                }
                else {
                    spriteTile = this.spawnTileAt(8, i, n, 18, false, false);
                }
                spriteTile.startFall();
                spriteTile.resetAndSet(1);
                spriteTile.computeRowLimit();
            }
            n += 17;
        }
        ++SpriteTile.ticksSinceSpecial;
    }
    
    public boolean shouldSpawnSpecial() {
        if (SpriteTile.spawnCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][2] && SpriteTile.ticksSinceSpecial >= 36) {
            SpriteTile.ticksSinceSpecial = 0;
            ++SpriteTile.spawnCount;
            return true;
        }
        return false;
    }
    
    public void activateTile(final int n, final int n2) {
        if (SpriteTile.board[n][n2] == -2 || SpriteTile.board[n][n2] == -1) {
            return;
        }
        if (GameCanvas.actorShells[SpriteTile.board[n][n2]].family == -1) {
            switch (GameCanvas.actorShells[SpriteTile.board[n][n2]].itemType) {
                case 0: {
                    GameCanvas.muted = true;
                    GameCanvas.awardBonus();
                    if (GameCanvas.gameMode == 10 && GameCanvas.continueMenuRow == 0 && GameCanvas.level == 0) {}
                    break;
                }
                case 1: {
                    GameCanvas.vibrateAlways(200);
                    GameCanvas.activateRowColumn(n, n2, GameCanvas.crossLevel);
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
            if (GameCanvas.actorShells[SpriteTile.board[n][n2]].animId == 0 || GameCanvas.actorShells[SpriteTile.board[n][n2]].animId == 12 || GameCanvas.actorShells[SpriteTile.board[n][n2]].animId == 24 || GameCanvas.actorShells[SpriteTile.board[n][n2]].animId == 36) {
                if (GameCanvas.actorShells[SpriteTile.board[n][n2]].itemType == 1) {
                    GameCanvas.actorShells[SpriteTile.board[n][n2]].layer = 25;
                    GameCanvas.actorShells[SpriteTile.board[n][n2]].setAnimId(53 + GameCanvas.crossLevel);
                }
                else {
                    final int n3 = GameCanvas.actorShells[SpriteTile.board[n][n2]].animId / 12;
                    GameCanvas.actorShells[SpriteTile.board[n][n2]].layer = 25;
                    GameCanvas.actorShells[SpriteTile.board[n][n2]].setAnimId(11 + 12 * n3);
                }
            }
        }
    }
    
    public void collectChain(final int n, final int n2, final SpriteTile spriteTile, final boolean b) {
        int n3 = n2;
        final Vector vector = new Vector();
        while (--n3 >= 0 && SpriteTile.board[n][n3] != -1 && SpriteTile.board[n][n3] != -2) {
            final SpriteTile spriteTile2 = GameCanvas.actorShells[SpriteTile.board[n][n3]];
            if (!spriteTile2.inMode(0) && !spriteTile2.inMode(5)) {
                break;
            }
            if (spriteTile2.family != spriteTile.family) {
                break;
            }
            vector.addElement(spriteTile2);
        }
        int n4 = n2;
        while (++n4 < 7 && SpriteTile.board[n][n4] != -1 && SpriteTile.board[n][n4] != -2) {
            final SpriteTile spriteTile3 = GameCanvas.actorShells[SpriteTile.board[n][n4]];
            if (!spriteTile3.inMode(0) && !spriteTile3.inMode(5)) {
                break;
            }
            if (spriteTile3.family != spriteTile.family) {
                break;
            }
            vector.addElement(spriteTile3);
        }
        if (vector.size() >= 2) {
            for (int i = 0; i < vector.size(); ++i) {
                SpriteTile spriteTile4 = (SpriteTile)vector.elementAt(i);
                this.mergeTile(spriteTile4);
                if (spriteTile4.upgraded && GameCanvas.gameMode == 10) {
                    SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
                }
                spriteTile4 = null;
            }
            scoreMerge();
            this.mergeTile(spriteTile);
            if (spriteTile.animId % 32 >= 15 && GameCanvas.gameMode == 10) {
                SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
            }
            if (b && GameCanvas.clickState != -1) {
                if (GameCanvas.pickedFamily == spriteTile.animId / 32) {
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
        int n5 = n;
        final Vector vector2 = new Vector();
        while (--n5 >= 0 && SpriteTile.board[n5][n2] != -1 && SpriteTile.board[n5][n2] != -2) {
            final SpriteTile spriteTile5 = GameCanvas.actorShells[SpriteTile.board[n5][n2]];
            if (!spriteTile5.inMode(0) && !spriteTile5.inMode(5)) {
                break;
            }
            if (spriteTile5.family != spriteTile.family) {
                break;
            }
            vector2.addElement(spriteTile5);
        }
        int n6 = n;
        while (++n6 < 9 && SpriteTile.board[n6][n2] != -1 && SpriteTile.board[n6][n2] != -2) {
            final SpriteTile spriteTile6 = GameCanvas.actorShells[SpriteTile.board[n6][n2]];
            if (!spriteTile6.inMode(0) && !spriteTile6.inMode(5)) {
                break;
            }
            if (spriteTile6.family != spriteTile.family) {
                break;
            }
            vector2.addElement(spriteTile6);
        }
        if (vector2.size() >= 2) {
            for (int j = 0; j < vector2.size(); ++j) {
                SpriteTile spriteTile7 = (SpriteTile)vector2.elementAt(j);
                this.mergeTile(spriteTile7);
                if (spriteTile7.upgraded && GameCanvas.gameMode == 10) {
                    SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
                }
                spriteTile7 = null;
            }
            scoreMerge();
            this.mergeTile(spriteTile);
            if (spriteTile.animId % 32 >= 15 && GameCanvas.gameMode == 10) {
                SpriteTile.mergeCount = ++SpriteTile.mergeCount < GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1] ? SpriteTile.mergeCount : GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][1];
            }
            if (b && GameCanvas.clickState != -1) {
                if (GameCanvas.pickedFamily == spriteTile.animId / 32) {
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
        if (vector.size() >= 2 && vector2.size() >= 2) {
            rollBonusItem(spriteTile, vector.size() + vector2.size() + 1);
        }
        else if (vector.size() >= 2) {
            rollBonusItem(spriteTile, vector.size() + 1);
        }
        else if (vector2.size() >= 2) {
            rollBonusItem(spriteTile, vector2.size() + 1);
        }
        if (vector.size() >= 2 || vector2.size() >= 2) {
            ++SpriteTile.mergeSteps;
        }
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
    
    public SpriteTile spawnTileAt(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2) {
        if ((GameCanvas.worldIndex == 0 && GameCanvas.level == 0 && GameCanvas.inTraining && GameCanvas.actionTimer < 1 && GameCanvas.playMode == 0) || (GameCanvas.playMode == 2 && GameCanvas.actionTimer < 1)) {
            final int n5 = 0;
            final short n6 = GameCanvas.tutorialBoard[n][n2];
            if (n == 6 && n2 == 1) {
                return this.createTile(n6, n, n2, n3, n4, true);
            }
            return this.createTile(n6, n, n2, n3, n4, b2);
        }
        int n7;
        if (GameCanvas.playMode == 1) {
            n7 = RandomUtil.randomRange(0, 4);
        }
        else {
            n7 = RandomUtil.randomRange(0, GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][0] - 1);
        }
        if (!b) {
            return this.createTile(n7, n, n2, n3, n4, b2);
        }
        while (!this.canPlace(n, n2, n7)) {
            if (++n7 >= GameCanvas.levelData[GameCanvas.worldIndex][GameCanvas.level][0]) {
                n7 = 0;
            }
        }
        return this.createTile(n7, n, n2, n3, n4, b2);
    }
    
    public boolean canPlace(final int n, final int n2, final int n3) {
        int family;
        if (n2 - 1 < 0) {
            family = -1;
        }
        else {
            family = GameCanvas.actorShells[SpriteTile.board[n][n2 - 1]].family;
        }
        int family2;
        if (n2 - 2 < 0) {
            family2 = -1;
        }
        else {
            family2 = GameCanvas.actorShells[SpriteTile.board[n][n2 - 2]].family;
        }
        int family3;
        if (n - 1 < 0) {
            family3 = -1;
        }
        else {
            family3 = GameCanvas.actorShells[SpriteTile.board[n - 1][n2]].family;
        }
        int family4;
        if (n - 2 < 0) {
            family4 = -1;
        }
        else {
            family4 = GameCanvas.actorShells[SpriteTile.board[n - 2][n2]].family;
        }
        if (family == family2 && family == n3) {
            return false;
        }
        if (family3 == family4 && family3 == n3) {
            return false;
        }
        return true;
    }
    
    public SpriteTile createTile(final int family, final int row, final int col, final int n, final int n2, final boolean upgraded) {
        final SpriteTile create = create(0, SpriteTile.familyAnimIds[family], n << 8, n2 << 8, false);
        create.family = family;
        create.row = row;
        create.col = col;
        SpriteTile.board[row][col] = (short)create.slotIndex;
        if (upgraded) {
            create.upgraded = true;
            final int mapAnimId = -1;
            create.playAnimation(create.mapAnimId(create.animId), true);
        }
        return create;
    }
    
    public void loadFromBytes(final byte[] array, int i) {
        i += 2;
        this.kind = array[i++];
        this.animId = array[i++];
        final int n = GameCanvas.readBigEndian(array, i, 4, true);
        i += 4;
        this.flipped = ((n & 0x1) != 0x0);
        this.inverted = ((n & 0x2) != 0x0);
        this.layer = array[i++];
        final int n2 = array[i++] >> 1;
        this.auxValues = new short[n2];
        this.posX = GameCanvas.readBigEndian(array, i, 2, true) << 8;
        this.homeX = this.posX;
        i += 2;
        this.posY = GameCanvas.readBigEndian(array, i, 2, true) << 8;
        this.homeY = this.posY;
        i += 2;
        i += 8;
        if (n2 > 0) {
            for (int j = 0; j < n2; ++j) {
                this.auxValues[j] = (short)GameCanvas.readBigEndian(array, i, 2, true);
                i += 2;
            }
        }
        this.animData = GameCanvas.actors[this.kind];
        this.playAnimation(this.animId, true);
    }
}
