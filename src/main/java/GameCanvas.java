/*
 * Holds the game's shared state for a MIDP Canvas that also implements Runnable, so one object can
 * take paint and key callbacks from the display and also be run on a thread. Almost every field is
 * public static: one copy is shared by all code in the program and by every GameCanvas instance,
 * and each starts at Java's default of 0, false or null until something assigns it. The instance
 * fields cover screen geometry, layout rectangles, an off-screen image and per-canvas input and
 * effect values. Only a few arrays have contents here, so every other array must be created before
 * its elements are read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas supplies the drawing surface, the Graphics handed to paint, and key events; Runnable
 * requires a run() method, so an instance can be passed to a Thread constructor.
 */
public class GameCanvas
   extends Canvas
   implements Runnable
{
   /**
    * An instance field, so each canvas gets its own array; final fixes only the reference, and the
    * entries can still be overwritten. The values step by factors of 4, 16 and 4 (32 to 128 to
    * 2048 to 8192).
    */
   public final int[] tileSizes = {32, 128, 2048, 8192};
   /**
    * The outer array has length 1, but its single row is null, so chunkData[0] must be assigned
    * before any chunkData[0][i] access or a NullPointerException is thrown.
    */
   public static byte[][] chunkData = new byte[1][];
   public static boolean levelRunning;
   /**
    * Eighteen entries indexed from 0: indices 0 to 3 and 10 to 17 alternate "/b1_1" and "/b1_2",
    * and indices 4 to 9 alternate "/b3_2" and "/b3_1". So the same path recurs under several
    * indices; for example, 0, 2 and 10 all give "/b1_1".
    *
    * Eighteen resource names set out as alternating pairs. The same names repeat, so an entry is
    * told apart by its position, not its text.
    *
    * Eighteen paths drawn from only four distinct names, so neighbouring indexes often resolve to
    * the same resource.
    */
   public static final String[] resourcePaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
			"/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
   /**
    * Runs parallel to gliPaths: both hold ten entries, and the flag at index i belongs to the file
    * at index i.
    */
   public static final byte[] spriteFlags = { 0, 0, 0, 2, 1, 1, 1, 2, 0, 2 };
   /**
    * Path for each sprite-sheet id, used by loadGliSet at the same index as gliSets.
    */
   public static final String[] gliPaths = { "boxes.img", "select_rect.img", "toolsbox.img", "teng.img", "sprite.img", "spriteEFC.img", "loadingStr.img", "spite_C.img", "spite_G.img", "kuang.img" };
   /**
    * Derived from gliPaths, so it is 10, and it sizes gliSets to one SpriteSheet slot per listed
    * file.
    */
   public static final int spriteFileCount = gliPaths.length;
   /**
    * Null until assigned, like every object field here with no initializer; as static fields the
    * array and levelGli are shared by all code that reaches GameCanvas.
    *
    * enterState clears gliSets[i] together with actors[i].renderer for every index of gliSets.
    * actors must therefore have at least as many entries as gliSets, and it must also have an
    * index 6.
    */
   public static SpriteSheet[] gliSets = new SpriteSheet[spriteFileCount];
   public static SpriteSheet levelGli;
   /**
    * Indexed by object id from a.bin; an entry whose flag byte has bit 0x80 set refers to the same
    * Sprite object as an earlier entry.
    */
   public static Sprite[] actors;
   public static byte[] levelBytes;
   public static int[] actorDataOffsets;
   /**
    * Stored as short, so every value put here must stay within -32768 to 32767, or it wraps when
    * narrowed from int.
    */
   public static short[] actorPosData;
   public static int objectCount;
   /**
    * Pool of shells indexed by shell id; shellNext and shellPrev hold the neighbours in whichever
    * list (active or free) a shell is on, with -1 ending a chain.
    *
    * Indexed by values read from SpriteTile.board, so only cells holding a valid array index can
    * be looked up.
    *
    * Actors addressed by the values stored in SpriteTile.board; every routine here reads and
    * changes actors only through this array.
    *
    * Indexed by the values stored in SpriteTile.board cells; the play loop skips cells holding -1
    * or -2 before indexing here, so those two values never reach this array.
    */
   public static SpriteTile[] actorShells;
   /**
    * Short arrays such as shellNext, shellPrev and drawNext can hold indexes only up to 32767,
    * which caps how many entries they can refer to.
    *
    * Forward link for each shell index, with -1 ending a list. A shell is always on exactly one of
    * the free or active lists, so one array serves both.
    */
   public static short[] shellNext;
   /**
    * In the code shown, this holds each shell's previous link rather than anything enemy-specific.
    * -1 marks the first shell of a list.
    */
   public static short[] shellPrev;
   /**
    * activeHead and freeHead both start at 0, so any code that treats 0 as a valid index must set
    * them before first use.
    *
    * Index of the first active shell, or -1 when no actor is active.
    *
    * Head of the active list and of the free list; -1 means that list is empty.
    */
   public static int activeHead;
   /**
    * Index of the first free shell, or -1 when all 100 are in use.
    */
   public static int freeHead;
   /**
    * Separate per-shell chain rebuilt on every paint so that draw order by layer never disturbs
    * the active list.
    */
   public static short[] drawNext;
   /**
    * Used as a walking cursor by both updateGame and paintActors, so its value between calls has
    * no meaning.
    */
   public static int shellCursor;
   /**
    * Per shell, the current negative id for a temporary actor; releaseShell lowers it by 64 on
    * release so earlier ids stop matching.
    */
   public static int[] actorIdSlots;
   public static int activeActorCount;
   public static int currentScreen = 2;
   public static boolean soundEnabled = true;
   public static boolean gameOver;
   public static int viewTop = 0;
   public static short[] scriptLengths;
   public static byte[] scriptActorCounts;
   public static short[][] scriptActorIds;
   public static byte[][][] scriptRecords;
   public static int currentScript = 10;
   public static int scriptTick = 10;
   public static int scriptFrame;
   public static int focusActorIdx;
   public static SpriteTile cursor2;
   public static boolean scriptPlaying;
   public static int cameraFollowId;
   public static int cameraLockId;
   public static int cameraPosX;
   public static int cameraPosY;
   public static int cameraMinX;
   public static int cameraMaxX;
   public static int cameraMinY;
   public static int cameraMaxY;
   public static int effectTimer;
   public static int effectValue;
   public static short[] wakeZone = new short[4];
   public static boolean effectActive = false;
   public static boolean s_game_over = false;
   public static int levelActorCap;
   public static int[] actorFlags;
   public static short[] labels;
   public static String[] menuItems;
   public static int gliFlagBit;
   public static boolean s_show_menu = false;
   public static int s_remain_time = 31;
   /**
    * Maps an actor id to its shell index. A negative entry means the actor has no shell. It is not
    * allocated in the code shown, so it must be set up before activateActor receives an id of 0 or
    * more.
    *
    * Maps a persistent actor id to its shell index, or -1 when the actor has no shell; resetGame
    * clears the first levelActorCap entries.
    */
   public static short[] actorSlotMap;
   /**
    * Timestamps are long because a millisecond clock value overflows an int after 2^31 ms, about
    * 24.8 days.
    */
   public static long[] timestamps;
   public static short[] collisionMap;
   public static short[] shortScratch3;
   public static int frameCounter;
   public static int focusedItem = -1;
   public static boolean cameraLocked = false;
   public static int levelPageIndex = 0;
   public static int levelPageCount = 4;
   /**
    * Per-instance, unlike most images here, and null until an Image is created for it; drawing to
    * it before that throws a NullPointerException.
    */
   public Image backBuffer;
   /**
    * enterState sets this true only when the new mode is 10.
    */
   public static boolean redrawNeeded = true;
   public static boolean s_need_animate = true;
   public static boolean quitRequested;
   /**
    * Holds a java.lang.Runtime reference; the class has a single shared runtime object, got
    * through Runtime.getRuntime().
    */
   public static Runtime runtime = Runtime.getRuntime();
   public static boolean initialized = false;
   public static Image splashImage;
   public static long nowMillis;
   /**
    * Time of the last repaint; run compares it with nowMillis to hold repaints to one per 80 ms.
    */
   public static long lastRepaintMillis;
   public static boolean s_running = true;
   /**
    * Starts non-null, unlike the other String fields, which stay null until assigned.
    */
   public String message = "";
   /**
    * Number of levels in each chapter, indexed by chapter; level wraps to 0 once it passes
    * the last index, levelsPerChapter[chapter] - 1.
    */
   public static final int[] levelsPerChapter = { 10, 10, 10, 10 };
   /**
    * Used together with worldIndex to index levelData[worldIndex][level], for example to read the
    * merge count in state 9.
    *
    * Active level ID in the current world.
    *
    * Reset to zero together with worldIndex and trainingStep when the third mode is chosen
    * in paintModeMenu.
    */
   public static int level = 0;
   public static boolean chapterCleared;
   public static int clearSeconds;
   /**
    * Each of these 4×10×4 short tables starts zero-filled.
    *
    * Indexed by world, then level, then a field; enterState reads field 1 as
    * SpriteTile.mergeCount.
    *
    * Indexed as levelData[worldIndex][level][...]; renderGame shows entry 1 of the current
    * level's row.
    *
    * Indexed [worldIndex][level][field]; loadLevel reads field 3 as the level time limit in
    * seconds.
    *
    * Per-world, per-level table; clearRandomFamily reads entry [worldIndex][level][1] as the cap for
    * SpriteTile.mergeCount.
    *
    * Level settings per world and level; index 1 caps the merge count.
    *
    * Indexed [chapter][stage][...]; entries 4 to 11 hold one flag per upgrade slot, where -1
    * draws the slot's lower icon row and blocks editing in story mode, and 0 together with
    * slotSeen -1 raises the new-slot popup.
    */
   public static final short[][][] levelData = new short[4][10][4];
   public static final short[][][] stageTiles = new short[4][10][4];
   public static final short[][][] stageObjects = new short[4][10][4];
   public static Image winMarkStrImage;
   public static Image winStrImage;
   public static Image winNumImage;
   public static Image pauseSelectBoxImage;
   public static String[] dialogText;
   /**
    * Gates vibrateIfEnabled. vibrateAlways ignores it.
    */
   public static boolean vibrationOn;
   public static int playAreaLeft = 42;
   public static int cameraX = 21;
   public static int scrollOffsetY = -10;
   /**
    * Drawn by drawBanner divided by 3, and zeroed by checkTimeout.
    */
   public static int comboCount;
   public static boolean timeBonusShown = false;
   public static boolean muted = true;
   public static long startTimeMillis = System.currentTimeMillis();
   public static boolean finished;
   public static int speedLevel = 1;
   public static int scoreBase;
   /**
    * Alternates between 0 and 1 to pick which timeDigitImages strip the highlighted rank row uses.
    */
   public static int blinkFrame;
   public static boolean optionEnabled;
   /**
    * Five values shown by drawRankScreen, one per row.
    *
    * Kept sorted highest first, so index 4 holds the lowest kept score that a new result must
    * beat; the array needs at least five entries.
    *
    * Final values shown on the records page; shownScores counts up toward these one scoreStep
    * increment per frame.
    *
    * Each element is stored as a single byte by saveHighScores, so only values 0..255 survive a save
    * and load round trip.
    */
   public static int[] highScores = new int[5];
   /**
    * Vertical offset of the sliding panels. The draw methods keep it at or below 0 and move it
    * toward 0 by panelSlideSpeed each frame.
    */
   public static int panelSlideY = -320;
   /**
    * Slide speed. It grows by 10 each frame and is capped at 60.
    */
   public static int panelSlideSpeed;
   /**
    * Starts to advance only once panelSlideY reaches 0, and stops at the last index of
    * panelBounceOffsets. It adds panelBounceOffsets[panelBounceStep] to every y position as a second movement after the
    * slide.
    */
   public static int panelBounceStep;
   public static int[] panelBounceOffsets = { 0, 8, -8, 4, -4, 0 };
   public static int animFrame3;
   public static int pauseCursor;
   /**
    * Distance of the bottom button from its resting place. It shrinks by softKeySlideStep each frame and
    * is clamped at 0.
    */
   public static int softKeySlideY = 30;
   public static String[] pauseLines = { "继续游戏", "游戏设置", "游戏帮助", "退出游戏" };
   /**
    * Per-frame step for softKeySlideY. It drops by 10 each frame, and a result below 10 becomes 2. For
    * example 25 gives 15, then 5 becomes 2, and it stays at 2 from then on.
    */
   public static int softKeySlideStep = 20;
   public static int blinkCount;
   /**
    * pauseSettingsOpen, pauseHelpOpen and pauseExitConfirm choose drawPauseMenu's panel in that order of priority. If
    * none is set, the pause menu is shown.
    */
   public static boolean pauseSettingsOpen = false;
   public static boolean pauseHelpOpen = false;
   public static boolean pauseExitConfirm = false;
   /**
    * cursorRow and rowIndex2 begin at 1, not 0, so a fresh canvas starts one step in on both axes.
    */
   public int cursorRow = 1;
   public int rowIndex2 = 1;
   public static int fontAscent = 20;
   public static int refreshesLeft = 60;
   public static int[] scrollStepsY = { 0, 2, -2, 1, -1, 0 };
   public static int maxLives = 5;
   public static int frameIndex;
   public static int drawEndX;
   public static long blinkStartTime;
   public static boolean blinkOn;
   public static long frameStartTime;
   public static int comboCount2;
   /**
    * awardBonus extends it by (timeLevel + 1) * 10000 through setRemaining. drawPauseMenu unfreezes
    * it when leaving the pause menu.
    */
   public static PausableTimer gameTimer = new PausableTimer(0L);
   public static int hitCount;
   public static Image blockImage = null;
   public static Image bgImage = null;
   public static Image bonusImage = null;
   // Soft key labels drawn in the bottom corners
   public static Image buttonImage = null;
   public static Image iconImage = null;
   public static Image dialogImage = null;
   public static int cellScale = 1;
   public static int cellStep = 1;
   public static int jumpState;
   public static int fallState;
   public static int[] dropOffsetsA = { 0, 15, 6, 12, 3, 9, 0 };
   public static int[] dropOffsetsB = { 0, 15, 6, 12, 3, 9, 0 };
   public static boolean dialogBoxShown = false;
   public static int dialogSlideY = 0;
   /**
    * A blank final int: once set for an instance it can never change, unlike the mutable statics
    * around it.
    */
   public final int densityScale = 3;
   public static int slideSpeed = 30;
   public static long startTime = System.currentTimeMillis();
   public static int randomIndex;
   public static int chainLength;
   public static SpriteTile loadingSprite = null;
   public static int selectedItem;
   public static Image paiImage = null;
   public static Image shuganImage = null;
   public static Image settingsImage = null;
   public static Image menuOptionsImage = null;
   public static Image exitPromptImage = null;
   public static Image arrowImage2;
   public static Image mcdfImage = null;
   public static Image mainStrImage = null;
   public static boolean returnToModeMenu;
   public static boolean actionPending = true;
   /**
    * These key-tracking fields are private, so only GameCanvas code can read or change them, while
    * bounceOffsets and g_scrollDirection stay public.
    */
   private boolean facingRight = false;
   private int jumpHeight = 45;
   private int jumpSpeed = 10;
   private int jumpTimer = 0;
   private boolean jumpFlag = true;
   public int[] bounceOffsets = {
			-250, -230, -210, -180, -150,
	};
   public static long pressBlinkStartTime = System.currentTimeMillis();
   public static boolean blanking = false;
   public byte g_scrollDirection = 0;
   public static SpriteTile heroActor = null;
   public static SpriteTile dialogB = null;
   public static SpriteTile bossActor = null;
   public static SpriteTile ballActor = null;
   public static SpriteTile dialogE = null;
   public static SpriteTile dialogF = null;
   public static SpriteTile dialogG = null;
   public static SpriteTile coinActor = null;
   public static SpriteTile exitActor = null;
   public static boolean[] itemFlags = new boolean[6];
   /**
    * A byte holds only -128 to 127, so any sound identifier stored here must fit that range; the
    * byte fields that follow have the same limit.
    *
    * Highlighted row of whichever menu is on screen; it wraps over 0..5 in the main menu and 0..2
    * in the mode menu.
    */
   public static byte menuIndex = 0;
   public static short cursorX = 0;
   public static short cursorY = 0;
   public static short openingOffset = 320;
   public static boolean openingSettled = false;
   public static byte bounceCount = 5;
   public static boolean bounceUp = false;
   /**
    * Vertical shift of the mode title while bannerDropped is false; when bannerDropped is true the
    * title sits at y 5.
    */
   public static short bannerOffset = -60;
   public static boolean bannerDropped = false;
   public static byte bounceCountY = 5;
   public static boolean bannerShown = false;
   public static byte[] rowRevealed = new byte[6];
   public static byte revealStep = -1;
   public static boolean revealDone = false;
   public static short bannerX;
   public static short titleY = 240;
   /**
    * A two-level short array, so each row can have its own length; each row must be created
    * separately before indexing.
    */
   public short[][] spawnPoints =
	{
			{
					98, 193
			},
			{
					171, 247
			},
			{
					79, 17
			},
			{
					109, 114
			},
			{
					22, 241
			},
			{
					216, 155
			},
			{
					13, 76
			},
			{
					17, 171
			},
	};
   public short stageProgress = 0;
   public short unlockCount = 0;
   public short actionCode = 0;
   public short scoreLo = 0;
   public short bonusCount = 0;
   public short bonusTimer = 0;
   /**
    * java.util.Random is null until constructed; a Random built with the same seed always yields
    * the same sequence, which is how an int such as menuCursor2 can make runs repeat.
    */
   public Random random = new Random(8L);
   public int menuCursor2 = 0;
   public boolean soundOn = false;
   public boolean exitDialogShown = false;
   /**
    * 0 or 1; picks which of the two exit dialog answers carries the arrows, set by key bits 4 and
    * 8.
    */
   public byte exitChoice = 0;
   /**
    * Frames left before blinkPhase flips; reloaded to 2 after each flip.
    */
   public byte blinkTimer = 3;
   public boolean blinkPhase = false;
   public static Image rowHighlightImage = null;
   public static Image[] frameImages = new Image[6];
   public static Image modeLabelsImage = null;
   /**
    * First line of helpLines shown on the help page, kept within 0..58 there; it is also passed
    * as a vertical offset to drawCreditLines.
    */
   public int textScroll = 0;
   public short fadeAmount;
   public static String[] creditLines = { "开发商:", "星海互娱", "科技有限公司", "运营商：", "星海互娱", "科技有限公司", "客服电话：", "000-00000000", "客服邮箱：", "support@game", "studio.example", "", "【制作团队】", "-制作人-", "张甲", "-项目经理-", "李乙", "-程序-", "刘丙/张甲/杨丁", "-美术-", "黄戊/赵己/吴庚", "-策划-", "李乙", "-产品顾问-", "郑辛", "-技术支持-", "张甲", "-测试-", "孙壬/马癸", "卡通形象授权方：", "Sample Licensing Ltd", "星海互娱出品", "感谢您的使用", "", "", "", "", "" };
   public static byte helpPage = 0;
   public static short creditY = -171;
   /**
    * Pixels the page title and records rows are still shifted up; lowered by 100 each frame down
    * to 0.
    */
   public static short slideOffset = 240;
   public static short creditOffsetX = -75;
   /**
    * Upward shift of the settings widgets, lowered by 100 per frame to 0; the left soft key
    * appears only once it is 0.
    */
   public static short settingsSlide = 266;
   /**
    * Cycles 8 down to 0 to alternate the two drawings of the vibration icons.
    */
   public byte blinkCounter = 8;
   public boolean jitterPhase = false;
   /**
    * Active settings row: 0 is volume, 1 shows both arrows and sets actionPending, and 2 is
    * vibration.
    */
   public byte settingsRow = 0;
   public byte vibrationChoice = 1;
   public byte fadeAlpha = 50;
   public short shadowDx = 0;
   public short shadowDy = 0;
   public int tipTimer = 0;
   public static int stateScore = 6;
   public int instanceCounter;
   /**
    * Values shown by drawRankScreen as they count up to highScores. enterState zeroes the first
    * five, so the count-up starts again.
    */
   public static int[] shownScores = new int[5];
   /**
    * Amount added to each row's displayed value per frame while it counts up.
    */
   public int[] scoreStep = {
			30, 25, 20, 15, 10
	};
   /**
    * Also serves as the loading progress percentage: updateLoading raises it by one per call up
    * to 100, and drawSoundPrompt sets it back to 0.
    *
    * Stage counter of loadLevel; 0 starts a fresh load and the value grows with each call.
    */
   public static int loadProgress = 0;
   /**
    * Selects the screen that paint draws and the input it reads; change it through enterState
    * so lastStatus can detect the switch.
    */
   public static int gameMode;
   public static int stateFrames = 0;
   /**
    * Holds the previous gameMode, stored by enterState before it overwrites gameMode.
    */
   public static byte previousMode;
   /**
    * A static Graphics reference, shared by all code, that outlives any single paint call unless
    * cleared.
    *
    * Shared drawing target for every static helper here, including the error logger; it must be
    * assigned before any of them runs, since none of them checks it.
    *
    * Target for drawComboBonus and drawBanner; it must be assigned before either is called.
    */
   public static Graphics graphics;
   public static int fontHeight2;
   public static int lineHeight;
   /**
    * Status seen on the previous paint, kept only so a status change is logged once rather than
    * every frame.
    */
   public int lastStatus = -99;
   public boolean keyLocked = false;
   public static boolean inputLocked = true;
   public static boolean exitConfirmed;
   public int stageClearedY;
   public String[] stageNames = {
			"\u65b0\u7684\u65c5\u9014", "\u65e7\u7684\u56de\u5fc6"
	};
   public static int continueMenuRow;
   public static Image worldImage;
   public static Image arrowImage;
   public static Image[] gameImages2;
   public static Image[] numberImages2;
   public static String[] helpLines = { 
    "【游戏目的】", "消除能量宝石", "（带能量方块)", "的数量达到", "过关条件即可", "【操作方法】", "2：向上移动", "4：向左移动", "6：向右移动", "8：向下移动", "5：抓起/放下", "【'#'键功能】", "当玩家找不到", "可消除的方块", "时，可按'#'", "键将屏幕内的", "方块池清空，", "并在池内填充", "新的方块", "左软：", "确定/菜单", "右软：返回", "【方块道具】", "一次消除四个", "以上相同颜色", 
    "的方块可随机", "获得道具，按", "【5】键使用", "道具方块！道", 
    "具升级后功能", "加强！道具可", "加点升级，每", "一关增加一点", "可选择需要加", "点升级的道具", 
    "类型。", "时间:延长", "过关的时间。", "雷电:随机消", "除一种颜色方", "块。十字:消", "除所处直线上", "的方块。眼睛:", "提示可移动后", 
    "消除的方块。", "【羊羊道具】", "连续两次操作", "消除同样颜色", "的方块，则可", "触发相应的羊", "的魔法,升级", 
    "后功能加强！", "蓝色:喜羊羊", "方块随机消除", "范围内的精灵", 
    "红色:美羊", "羊，可延长过", "关时间。白", "色:慢羊羊", 
    "将普通方块转", "换为能量方", "快。黄色：", "懒羊羊:直接", "消除一定数量", "的能量方块。" };
   public static int creditIndex;
   /**
    * Lines drawn by drawTextLines, starting from index textLineIndex and spaced 20 pixels apart.
    */
   public static String[] textLines;
   public static long lastScrollTime;
   public static byte pauseState;
   public static int displayStage;
   public static int displayLevel;
   public static int spawnX = -1;
   public static int spawnY = -1;
   public static int currentMidiIndex2;
   public static int actionTimer2;
   public static boolean mapLoaded2;
   public static int downTimer;
   public static int[] levelImageCounts2;
   public static int chargeTimer;
   public static int comboTimer;
   public static int boardOffsetX;
   public static int boardOffsetY;
   public static int boardSize;
   /**
    * hitbox, str and cursorPositions are final references, but their rows and entries
    * can still be replaced.
    */
   public final int[][] hitbox =
	{
			{
					20, 150, 75
			},

			{
					15, 240, 60
			},

			{
					150, 100, 65
			},

			{
					85, 65, 55
			},
	};
   public final int[][] str =
	{
			{
					0, 13, 89
			},

			{
					1, 11, 225
			},

			{
					2, 114, 74
			},

			{
					3, 98, 48
			},
	};
   public static int menuTick;
   public int cursorBounce;
   /**
    * One {x, y} pair per menu entry, indexed by selection, which the menu keys keep in 0..3.
    */
   public final int[][] cursorPositions =
	{
			{
					125, 125
			},
			{
					12, 110
			},
			{
					125, 38
			},
			{
					4, 33
			},
	};
   /**
    * Distance the tip panel is raised above the bottom edge; drawTip moves it between 0 and the
    * panel image's height.
    */
   public int tipOffset = 0;
   public int tipSpeed = 0;
   public boolean tipChanging;
   public int tipIndex;
   public static String infoText = "世界地图";
   public static String[] tips = { "琉璃森林", "欢乐羊村", "有一座山", "魔幻狼堡" };
   public static int selection;
   public static int savedChapter;
   public static int savedLevel;
   public static int savedScore;
   public static int creditScroll;
   public static int victoryScroll;
   public static String playerName = "";
   public static byte[] objectFlags2;
   public static int objectIndex;
   /**
    * Per-instance final geometry: these cannot change after construction, so a different display
    * size needs a new canvas.
    */
   public final int gridLeft = 8;
   public final int cellGap = 28;
   public final int rowHeight = 42;
   public final int colHeight = 52;
   /**
    * One {x, y} pair per upgrade slot; the key handling that moves by four assumes two rows of
    * four, eight slots in all.
    */
   public final int[][] slotPositions =
	{
			{
					8, 28
			},
			{
					50, 28
			},
			{
					92, 28
			},
			{
					134, 28
			},
			{
					8, 80
			},
			{
					50, 80
			},
			{
					92, 80
			},
			{
					134, 80
			},
	};
   public static int slotIndex;
   public static boolean slotEditing = false;
   public static int freePoints = 0;
   /**
    * Overall level progress, raised by one per cleared level in the main mode and capped at 39.
    */
   public static int progress = 0;
   /**
    * Eight slots, all set back to -1 whenever the game is reset to a fresh start.
    *
    * Per slot, -1 means the slot has not been announced by the new-slot popup yet; the popup's
    * confirm sets it to 0 so it is shown only once.
    */
   public static int[] slotSeen = { -1, -1, -1, -1, -1, -1, -1, -1 };
   /**
    * These selection fields use -1 as "none", set by loadLevel at level start.
    */
   public static byte redSheepAnim = -1;
   public static byte whiteSheepAnim = -1;
   public static byte yellowSheepAnim = -1;
   public static byte blueSheepAnim = -1;
   public static int chargedFamily = -1;
   public static int clearedFamily = -1;
   public static int pickedFamily = -1;
   public static int redSheepActive = -1;
   public static int blueSheepActive = -1;
   public static int whiteSheepActive = -1;
   public static int yellowSheepActive = -1;
   public static int limitSeconds;
   public boolean newSlotPopup;
   public static long lastTick;
   public static boolean showWarning = false;
   /**
    * paintUpgrade draws the point count only when this is 1, 3 or 5, so stepping it makes the
    * count flash; a refused change resets it to 0.
    */
   public static int warningBlink = 5;
   public static boolean loaded;
   public static long lastBlinkMillis;
   public static boolean newSlotBlinkOn;
   public static Image[] cmImages;
   public static Image[] upgradeImages;
   public static Image backgroundImage;
   public static String lastNotify = "";
   public final int infiniteTicks = 268435455;
   /**
    * Static final Font references are shared by all instances; Font objects from
    * javax.microedition.lcdui cannot be changed once obtained.
    *
    * MIDP constants: system face, plain style, small size.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   public static final Font bigFont = Font.getFont(0, 0, 0);
   /**
    * Computed once at class load as the small font's line height plus 2 pixels of spacing.
    *
    * Used to place text labels one line above the bottom edge of the 220-pixel-high screen.
    */
   public static final int fontHeight = smallFont.getHeight() + 2;
   public static byte lastSound = 0;
   public static byte lastDirection;
   public static byte nextDirection;
   public static byte turnCount;
   public static byte moveState;
   public static byte stepState;
   public static int moveTimer;
   public int moveCount;
   public static int moveDelay;
   public static int moveSpeed;
   public static int moveX;
   public static int moveY;
   public static boolean moving;
   public static SpriteSheet[] spriteCache = new SpriteSheet[3];
   public static Image[] iconImages;
   public static int rankSlot;
   public static String rankName;
   public static final Font menuFont = Font.getFont(0, 0, 8);
   /**
    * System face, bold, large size.
    */
   public static final Font titleFont = Font.getFont(0, 1, 16);
   /**
    * Parallel to cellFilled, with 300 cells in each.
    */
   public static short[] cellValues = new short[300];
   public static boolean[] cellFilled = new boolean[300];
   public static boolean musicEnabled = true;
   public static boolean saveDirty;
   /**
    * Holds savedChapter, savedLevel, progress and savedScore in its first four bytes;
    * each value is cast to byte, so anything above 127 reloads as a negative number.
    */
   public static byte gameDataBuffer[] = new byte[4];
   public static String[] levelNames;
   public static String[] worldNames;
   public static String versionText;
   public static String titleText;
   public static String[] optionLabels;
   public static int keyBitsNow;
   public static int keyBitsPressed;
   public static int keyBitsReleased;
   public static int keyBitsRepeat;
   /**
    * Mask of the last fresh press that is still waiting for a repeat; 0 when none is waiting.
    */
   public static int keyBitsLastPress;
   /**
    * Frames counted since the last fresh press, used for the repeat window.
    */
   public static int keyFrameCount;
   public static int keyBitsRaw;
   /**
    * The key queue and its head and tail indexes are private static, so only this class can touch
    * them, and they are shared by every instance; head and tail both start at 0.
    */
   // ring buffer of key states, six slots
   private static int[] keyQueue = new int[6];
   /**
    * Write index of keyQueue; the slot at this index is always empty.
    */
   private static int keyQueueTail;
   /**
    * Read index of keyQueue; the queue is empty when it equals keyQueueTail.
    */
   private static int keyQueueHead;
   public static boolean keyInputLocked = false;
   public static byte[] shapeSizes = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
   public static String[] textTable;
   public static byte[] objectFlags;
   public static boolean inTraining;
   public static short[][] trainingSteps;
   public static int trainingStep;
   public static boolean trainingAdvanced;
   public static SpriteTile trainingPointer;
   public static short[][] tutorialBoard;
   public static Image[] backgroundTiles;
   /**
    * Number of images for each level, used to size backgroundTiles.
    */
   public static final int[] levelImageCounts = { 3, 3, 3, 3 };
   /**
    * Active world index.
    */
   public static int worldIndex = 0;
   public static Image hudDigitsImage;
   public static Image frameImage;
   /**
    * Holds three frames of equal width side by side; drawGemFrame copies the frame picked by
    * gemFrameIndex.
    */
   public static Image helpHintImage;
   public static Image comboBannerImage;
   public static Image comboDigitsImage;
   public static Image[] timeDigitImages;
   /**
    * Frames for drawTransition, indexed by transitionFrame, which cycles 0 to 2, so at least
    * three entries are needed.
    */
   public static Image[] keyEffectImages;
   public static Image hintNumImage;
   public static byte[][][] tileData;
   public static final int[] spawnPos = { 30, 215 };
   public static boolean energyTileDropped;
   public int arrowBounce;
   public static int soundId;
   public static int soundPriority;
   public static int soundLoop;
   public static int soundVolume;
   /**
    * A java.io.DataInputStream reads big-endian primitive values; it is null until a stream is
    * wrapped and assigned.
    */
   public static DataInputStream dataStream;
   public static int currentMidiIndex = -1;
   /**
    * Private and static, so one javax.microedition.media.Player is shared by every canvas, and
    * only GameCanvas code can reach it.
    */
   private static Player musicPlayer = null;
   public static String[] midiNames = { "/game_menu", "/game_01" };
   /**
    * 0..4; the volume cursor x is 42 + 21 * level, so level 4 puts it at x 126.
    */
   public static int volumeLevel = 4;
   public static boolean musicPlaying;
   public static int eventX;
   public static int crossLevel = 0;
   public static int lightningLevel = 0;
   public static int eventTimer;
   public static int blueSheepLevel = 0;
   public static int redSheepLevel = 0;
   public static int whiteSheepLevel = 0;
   public static int yellowSheepLevel = 0;
   /**
    * An int queue with its length held separately in eventQueueSize, which starts at 0.
    */
   public static int[] eventQueue;
   public static int eventQueueSize;
   /**
    * Start time in milliseconds for checkHintTimeout; restarted when the hint delay expires and
    * when a transition ends with transitionAction 1.
    */
   public static long hintTime;
   public static byte pauseSelection;
   /**
    * Set by drawTransition when transitionAction is 1 and cleared by checkHintTimeout once its delay
    * has elapsed.
    */
   public static boolean hintActive;
   public static long idleTime;
   public static int idleX;
   public static int idleY;
   public static int idleFrame;
   public static boolean idle;
   public static byte resultState;
   public static int resultScore;
   /**
    * Counts activations across activateMarked calls; it persists when a scan ends early and is
    * zeroed only when it reaches limit + 2.
    */
   public static int chainCount;
   public static int resultTime;
   public static int resultStars;
   public static int resultLevel;
   /**
    * Upward shift of the chain popup; drawComboBonus adds 2 per call up to 10 and never lowers it.
    */
   public static int comboPopupRise;
   public static int resultTimer;
   public static int resultFrame;
   public static boolean comboBannerShown = false;
   public static int bonusCounter;
   public static boolean longCombo;
   /**
    * Paired with the other long timestamps; all long time fields start at 0 until assigned.
    *
    * Reference time in milliseconds for checkTimeout, which only reads it.
    */
   public static long lastMergeTime;
   public static boolean multiPlayer = false;
   /**
    * These per-slot levels are kept in step with slotLevels by the upgrade keys and, like it, are
    * clamped to 0..3.
    */
   public static int timeLevel = 0;
   public static int eyeLevel = 0;
   /**
    * The array is filled with the field values at class load, when all of them are 0. Later changes
    * to those int fields do not update its entries.
    */
   public static int[] slotLevels = { timeLevel, crossLevel, eyeLevel, lightningLevel, blueSheepLevel, redSheepLevel, yellowSheepLevel, whiteSheepLevel };
   public static int arrowOffset = 1;
   public static Image cursorImage = null;
   public static boolean bounceUpY = false;
   public static short titleX = -327;
   public static Image[] menuImages = new Image[6];
   public static int chainCount2 = 0;
   public static int levelScore = 0;
   public static boolean soundOnFlag = true;
   public static int helpScroll2 = 0;
   public static int introScroll = 1;
   public static int[] paletteColors = { 
    0, 3355443, 6710886, 10066329, 13421772, 16777215, 16777215, 16777215, 16777215, 
    16777215 };
   public static int rankOffset = 0;
   public static int hoverColor = 0;
   public static int fadeWidth = 199;
   public static int fadeHeight = 199;
   /**
    * 0 keeps the merge count under the level cap, 1 lifts the cap.
    */
   public static int playMode = 0;
   public static String rankingStoreName = "toplist100426";
   public static byte[] savedBlocks = new byte[5];
   /**
    * Screen state codes run from 1 to 11 across these fields, mixing byte and int types.
    */
   public static byte statePlay = 1;
   public static byte statePause = 2;
   public static byte stateOver = 3;
   public static byte stateWin = 4;
   public static byte stateHelp = 5;
   public static int fadeLevel = 7;
   public static int stateRank = 8;
   public static int stateCredit = 9;
   public static int stateLoad = 10;
   public static int stateExit = 11;
   public static String[] names1 = new String[5];
   public static String[] names2 = new String[10];
   public static String paddingStr = "           ";
   public static String helpText = "1";
   public static String messageStrings[] = { "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u53eb\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u7686\u7334\u62f7", "\u951f\u65a4\u62f7\u951f\u63a5\u6210\u7678\u62f7", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u951f\u65a4\u62f7\u951f\u65a4\u62f7", "\u786e\u951f\u65a4\u62f7\u951f\u527f\u7b79\u62f7\u951f\u65a4\u62f7\u620f\u951f\u65a4\u62f7", " \u951f\u89d2\u51e4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u527f\u7889\u62f7\u951f\u65a4\u62f7" };
   public static byte gameMode2 = 0;
   public static int actionTimer = 0;
   public static boolean eventHandled = false;
   static final int STATE_PAUSE = 11;
   static final int STATE_PRE_LOAD = 90;
   static final int SCREEN_WIDTH = 176;
   static final int SCREEN_HEIGHT = 220;
   public int tipDuration = 20;
   public static boolean returnToMainMenu;
   /**
    * First credit line drawn, kept within 0..26; drawCreditLines reads eight lines from here, so
    * creditLines needs at least 34 entries.
    */
   public static int creditTopLine;
   public static int menuCursor;
   public static int scrollX;
   public static int introPage;
   public static boolean hasExtra;
   public static int animFrame;
   public static int layoutMode;
   public static int spawnDelay;
   public static int frameCount;
   public static int modeIndex;
   public static int indexValue;
   public static int colorIndex;
   public static boolean dialogVisible;
   public static boolean bgImgCreated;
   public static boolean bgImgCreated2;
   public boolean loaded2;
   /**
    * Selects the half of comboBannerImage drawn by drawBanner, alternating 0 and 1.
    */
   public static int comboBannerFrame;
   /**
    * Vertical shift of the banner, stepping from 0 down to -10.
    */
   public static int comboBannerY;
   public static int transitionY;
   /**
    * Selects which third of helpHintImage drawGemFrame copies; drawGemFrame advances it through
    * 0, 1, 2 and back to 0 after each draw.
    */
   public static byte gemFrameIndex;
   /**
    * Step in pixels that drawTransition adds to both transition coordinates on each call;
    * resetTransition sets it to 40.
    *
    * Set to 30 when an item is used, alongside the effect start point and transitionAction 2.
    */
   public static int transitionStep;
   public static boolean transitionActive;
   /**
    * Running count of tiles cleared by clearRandomFamily; it is kept between calls and set to zero
    * when a call reaches its limit.
    */
   public static int collectCount;
   /**
    * Together with transitionY, this is also the point where drawTransition centres its image; the
    * two stop at 150 and 146.
    */
   public static int transitionX;
   public static int transitionFrame;
   /**
    * Chooses what drawTransition does when the slide ends: 1 starts the hint timer, 2 fills the
    * screen and sets SpriteTile.reshuffling; resetTransition sets it back to 0.
    */
   public static byte transitionAction;
   /**
    * Start time in milliseconds for checkEffectTimeout.
    */
   public static long effectStartTime;
   public static byte flagByte;
   public static int auxValue;
   /**
    * Last board value looked up by activateArea; it keeps its value between calls.
    */
   public static int tile;
   /**
    * Centre row chosen by activateArea; activeCol below is the matching column.
    */
   public static int activeRow;
   public static int activeCol;
   public short animTick;
   public static Image[] cornerImages;
   public static Image[] worldIcons;
   public static int textLineIndex;
   public static int helpScroll;
   public static int rankValue;
   /**
    * -1 keeps the next swap's match from charging a sheep; a pick, a drop and every sheep pass
    * set it back to 0.
    */
   public static int clickState;
   /**
    * Family handed to a vanishing energy tile before its shell is released; -1 is no family.
    */
   public static int nextFamily = -1;
   /**
    * Cleared when a level script hands over to the story intro (state 16).
    */
   public static int spawnPending;
   /**
    * Frames the red sheep's added seconds have been shown by drawTimeBonusPopup.
    */
   public static int hintFrames;



	public GameCanvas()
	{
		initActorShells();
		loadGameData();
		loadHighScores();
		loadResources();
		menuTick = 0;
		// Full-screen mode is requested only after the shell pool, menu, tables and resources are
		// set up.
		setFullScreenMode(true);
	}

   /*
    * Keeps the game's global state in static fields on a Canvas that is also a Runnable, and manages
    * a fixed pool of 100 SpriteTile shells that actors are bound to. initActorShells allocates the
    * parallel per-shell arrays and shells, then resetActorShells threads every shell into a free
    * list. activateActor takes the free head, binds it to an actor id and pushes it onto the front of
    * the active list, recording the actor-to-shell mapping in actorSlotMap. Both lists share
    * shellNext as the forward link and shellPrev as the backward link, so initActorShells must run
    * before any activation, and actorSlotMap must already be allocated before a non-negative actor id
    * is activated.
    */


  public static void initActorShells()
  {
    // The pool has a fixed capacity of 100. Every per-shell array below has the same length, so
    // any shell index is valid in all of them.
    actorShells = new SpriteTile[100];
    shellNext = new short[100];
    shellPrev = new short[100];
    drawNext = new short[100];
    actorIdSlots = new int[100];
    // Shells are created once here and reused afterwards. resetActorShells only clears them and
    // never replaces them.
    for (int i = 0; i < 100; i++) {
      actorShells[i] = new SpriteTile();
    }
    resetActorShells();
  }



  // Links all shells into the free list and empties the active list.
  public static void resetActorShells()
  {
    activeActorCount = 0;
    // Example of the resulting links: shell 5 gets next = 6, previous = 4 and spare id -69. Spare
    // ids are always -64 or lower, so they never clash with real ids (0 or more) or with the -1
    // "none" marker.
    for (int i = 0; i < 100; i++) {
      shellNext[i] = (short)(i + 1);
      shellPrev[i] = (short)(i - 1);
      // A status of -1 marks a shell as not in use.
      actorShells[i].slotIndex = -1;
      actorShells[i].resetState();
      // ids handed to actors that are spawned without an actor id
      actorIdSlots[i] = -i - 64;
    }
    shellPrev[0] = -1;
    // The loop would leave shell 99 pointing at index 100, which is outside the pool, so the free
    // list is terminated here instead.
    shellNext[99] = -1;
    // Both lists start from a known state: nothing is active and the free list begins at shell 0.
    activeHead = -1;
    freeHead = 0;
  }



  // Takes a shell from the free list, binds it to the actor and moves it to the active list.
  public static SpriteTile activateActor(int actorId, boolean force)
  {
    // Only asserts through Debug. The negative test on shellId below is what actually returns null
    // when the free list is exhausted.
    Log.logUnless(freeHead >= 0, "No available actor shells!");
    // For a real id this asserts that no shell is mapped to it yet. Ids below 0 skip the array
    // lookup.
    Log.logUnless(actorId < 0 || actorSlotMap[actorId] < 0,
      new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString());
    short shellId = (short)freeHead;
    if (shellId < 0) {
      return null;
    }
    // An anonymous actor (id < 0) or a forced activation passes the first part. Otherwise the
    // actor must be unmapped and must not have flag 8 set. In every case the shell's own activate
    // must succeed. Short-circuiting keeps actorSlotMap from being indexed with a negative id. If
    // any part fails, neither list is touched and null is returned.
    if ((actorId < 0 || force || (actorSlotMap[actorId] < 0 && !hasActorFlag(actorId, 8))) && actorShells[shellId].bindSlot(shellId, actorId)) {
      if (actorId >= 0) {
        actorSlotMap[actorId] = shellId;
      } else {
        // An anonymous actor takes the spare id of its shell. For example, shell 3 gives -67,
        // which is stored both in the shell and in the local.
        actorId = actorShells[shellId].actorId = actorIdSlots[shellId];
      }
      // Pops the shell from the front of the free list. The new free head then has no predecessor,
      // so its back-link is cleared.
      freeHead = shellNext[shellId];
      if (freeHead >= 0) {
        shellPrev[freeHead] = -1;
      }
      // Pushes the shell onto the front of the active list. For example, with the active list
      // empty and freeHead 0, this leaves activeHead = 0, shellNext[0] = -1 and freeHead = 1.
      shellNext[shellId] = (short)activeHead;
      if (activeHead >= 0) {
        shellPrev[activeHead] = shellId;
      }
      activeHead = shellId;
      activeActorCount++;
      // Positions are shifted right by 8, so they are stored with 8 fractional bits and only the
      // integer part is traced.
      Log.debug(new StringBuffer(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
        .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
        .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
        .append(actorId < 0 ? "unknown now"
          : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](")
            .append(actorShells[shellId].kind).append(")").toString()).toString());
      // For anonymous actors, actorId was replaced by a spare id of -64 or lower on the branch
      // above, so bindActor runs only for real ids.
      if (actorId >= 0) {
        actorShells[shellId].activate(actorId);
      }
      return actorShells[shellId];
    }
    return null;
  }

   /*
    * Runs the game's actor simulation and drawing on an MIDP canvas. Actors live in a fixed pool of
    * shells, chained by shellNext and shellPrev into an active list and a free list. actorSlotMap
    * links a persistent actor id to its shell, and temporary actors use negative ids that are checked
    * against actorIdSlots. Each frame, updateGame ticks or scripts every active shell, advances the
    * level script timer and wakes parked actors, while paintActors orders the shells by layer and
    * draws them. run re-queues itself through callSerially and repaints at most every 80 ms, and all
    * shared state is static.
    */


	/**
	 * Takes the shell out of the active list and returns it to the free list.
	 */
	public static SpriteTile releaseShell(int shellId)
	{
		try
		{
			if (!actorShells[shellId].release())
			{
				return null;
			}

			int actorId = actorShells[shellId].actorId;

			if (actorId >= 0)
			{
				actorSlotMap[actorId] = -1;
			} else
			{
				// Subtracting 64 keeps the low six bits of the negated id unchanged, so the shell
				// index still decodes, but the full id no longer equals any handle given out
				// before. Example: shell 5 with id -69 becomes -133, and a lookup for -69 then
				// fails.
				actorIdSlots[shellId] -= 64;
			}

			// unlink from the active list
			if (shellPrev[shellId] >= 0)
			{
				shellNext[shellPrev[shellId]] = shellNext[shellId];
			} else
			{
				activeHead = shellNext[shellId];
			}

			if (shellNext[shellId] >= 0)
			{
				shellPrev[shellNext[shellId]] = shellPrev[shellId];
			}

			// push onto the free list
			shellPrev[shellId] = -1;
			shellNext[shellId] = (short) freeHead;

			if (freeHead >= 0)
			{
				shellPrev[freeHead] = (short) shellId;
			}

			freeHead = shellId;
			// The trace below reads the shell after it joins the free list, and positions are
			// shifted right 8 because posX and posY carry 8 fractional bits.
			activeActorCount--;

			Log.debug(new StringBuffer(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
					.append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
					.append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
					.append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(")
					.append(actorShells[shellId].kind).append(")").toString());

			return actorShells[shellId];
		} catch (Exception e)
		{
			return null;
		}
	}



	/**
	 * Negative ids are temporary actors; their low six bits hold the shell index.
	 */
	public static int getShellIndex(int actorId)
	{
		if (actorId >= 0)
		{
			return actorSlotMap[actorId];
		}

		// Example: id -69 gives 69 & 63 = 5, and shell 5 is returned only while actorIdSlots[5] is
		// still -69.
		int shell = -actorId & 0x3f;

		if (actorId == actorIdSlots[shell])
		{
			return shell;
		}

		return -1;
	}



	public static SpriteTile findActor(int actorId)
	{
		// A persistent actor with no shell falls back to activateActor, while a stale or unknown
		// temporary id yields null.
		int shell = getShellIndex(actorId);

		if (shell < 0)
		{
			if (actorId >= 0)
			{
				return activateActor(actorId, true);
			}

			return null;
		}

		return actorShells[shell];
	}



	public static void initLevelActors()
	{
		// Clears the script binding on every active shell first, so only actors named in this
		// level's list follow a script.
		for (int shell = activeHead; shell >= 0; shell = shellNext[shell])
		{
			SpriteTile actor = actorShells[shell];

			actor.scriptIndex = -1;
		}

		scriptTick = 0;
		scriptFrame = 0;

		// scriptActorIds[currentScript] lists the actor ids for this level script; each is found or
		// activated, bound to its index, and its statusFlags are saved into savedStatusFlags before being
		// zeroed.
		for (int i = 0; i < scriptActorCounts[currentScript]; i++)
		{
			final short actorId = scriptActorIds[currentScript][i];

			SpriteTile actor = findActor(actorId);// find or active one

			actor.scriptIndex = i;
			actor.scriptPos = 0;
			actor.savedStatusFlags = actor.statusFlags;
			actor.statusFlags = 0;

			actor.followScript();
		}

		// The timer starts at 1 here, and updateGame then advances scriptFrame by 3 and scriptTick
		// by 1 per frame.
		scriptTick = 1;
		scriptFrame = 3;

		if ((cursor2.getCost(8) & 0x0008) == 0)
		{
			scriptPlaying = true;
		}

		scriptPlaying = true;
	}



	public static void resetLevel()
	{
		currentScript = -1;
		scriptTick = -1;

		// focusActorIdx must be a valid actor id at this point, since it indexes actorSlotMap
		// before being reset to -1.
		short shell = actorSlotMap[focusActorIdx];

		if (shell >= 0)
		{
			// Marks the focus actor with 0x40 before its shell is released back to the free list.
			actorFlags[focusActorIdx] |= 0x40;
			releaseShell(actorShells[shell].slotIndex);
		}

		focusActorIdx = -1;
		cursor2 = null;

		scriptPlaying = false;
		levelRunning = false;
		focusedItem = -1;
	}



	public static void skipScript()
	{
		// Moves every actor in the current level script straight to the state in its final 8-byte
		// record, then ends the level through resetLevel.
		for (int i = 0; i < scriptActorCounts[currentScript]; i++)
		{
			SpriteTile actor = findActor(scriptActorIds[currentScript][i]);// should be not null;

			byte[] script = scriptRecords[currentScript][i];

			// last 8-byte record of the script
			int off = (script.length / 8 - 1) * 8;

			byte flags = script[off + 7];

			// Bit 4 of the record's last byte takes the actor off screen: its shell is released
			// and flag 0x400 stops updateGame from reactivating it.
			if ((flags & 4) != 0)
			{
				releaseShell(actor.slotIndex);

				actorFlags[actor.actorId] |= 0x0400;

				continue;
			}

			int action = script[off + 1] & 0xFF;

			actor.flipped = (flags & 1) == 1;

			actor.startAction(action);

			// Bytes 3-4 and 5-6 hold the coordinates, shifted left 8 into the same fixed-point
			// form as posX and posY.
			actor.posX = (bytesToShort(script[off + 3], script[off + 3 + 1]) << 8);
			actor.posY = (bytesToShort(script[off + 5], script[off + 5 + 1]) << 8);
		}

		clearPending(true);
		resetLevel();
	}



	public static void resetCamera()
	{
		cameraMinX = 0;
		// Integer.MAX_VALUE as an upper bound leaves the camera unbounded until a level sets real
		// limits.
		cameraMaxX = Integer.MAX_VALUE;
		cameraMinY = 0;
		cameraMaxY = Integer.MAX_VALUE;
		cameraPosX = 0;
		cameraPosY = 0;
		cameraFollowId = -1;
		cameraLockId = -1;
		resetEffects();
	}



	public static void resetEffects()
	{
		effectActive = false;
		effectTimer = 0;
		effectValue = 0;
	}



	public static void clearPending(boolean _keys)
	{
	}



	public static void resetGame()
	{
		gameOver = true;
		resetActorShells();
		frameCounter = 0;

		// Every actor then counts as having no shell, so the activation pass in updateGame can
		// bring actors back as they qualify.
		for (int i = 0; i < levelActorCap; i++)
		{
			actorSlotMap[i] = -1;
		}

		currentScript = -1;
		scriptTick = -1;
		focusActorIdx = -1;
		cursor2 = null;
		scriptPlaying = false;

		SpriteTile.doNothing();
		resetCamera();
		cameraLocked = false;

		// wakeZone is also the range that updateGame tests actor positions against, so zeroing
		// it resets that test.
		wakeZone[0] = 0x0000;
		wakeZone[1] = 0x0000;
		wakeZone[2] = 0x0000;
		wakeZone[3] = 0x0000;
		System.gc();
	}



	public static void updateGame()
	{

		if (levelRunning && scriptPlaying)
		{
			// While a scripted level is playing, key 0x10000 runs skipScript, which snaps all
			// script actors to their final records and ends the level.
			if (isKeyDown(0x10000))
			{
				skipScript();
			}
			resetKeyState();
		}

		int shell = activeHead;
		if (inTraining)
		{
			updateTraining();
		}
		while (shell >= 0)
		{
			// The next shell is saved before ticking because a tick may release this shell, and
			// the release rewrites shellNext to point into the free list.
			shellCursor = shellNext[shell];
			SpriteTile actor = actorShells[shell];

			if ((levelRunning) && (actor.scriptIndex >= 0) && (scriptPlaying))
			{
				boolean scriptActive = false;

				// Scans the level list for this actor's id; a shell whose scriptIndex is set but
				// whose id is not listed ticks normally, and an id listed twice follows its script
				// twice.
				for (int i = 0; i < scriptActorCounts[currentScript]; i++)
				{
					if (scriptActorIds[currentScript][i] == actor.actorId)
					{
						actor.followScript();
						scriptActive = true;
					}
				}

				if (!scriptActive)
				{
					actor.tick();
				}
			} else
			{
				actor.tick();
			}

			shell = shellCursor;
		}

		// Update animation frame for current level
		if (currentScript >= 0)
		{
			// A negative scriptTick means a level was chosen but not started; once running, the
			// level ends when scriptTick reaches scriptLengths for that level, and resetLevel sets
			// currentScript back to -1.
			if (scriptTick < 0)
			{
				initLevelActors();
			} else
			{
				scriptFrame += 3;
				scriptTick++;

				if (scriptTick >= scriptLengths[currentScript])
				{
					resetLevel();
				}
			}
		}

		for (int i = 0; i < levelActorCap; i++)
		{
			final int flags = actorFlags[i];

			// Since && binds tighter than ||, a parked actor wakes if it has 0x0010 set or
			// RandomUtil.inRange accepts its four position values against wakeZone, as long as
			// neither 0x0004 nor 0x0400 is set. The focused item also wakes whenever it lacks
			// 0x0400.
			if ((actorSlotMap[i] < 0)
					&& ((((flags & 0x0010) != 0) || RandomUtil.inRange(wakeZone, getActorPosition(i, SpriteTile.positionScratch)))
							&& ((flags & 0x0004) == 0) && ((flags & 0x0400) == 0)
							|| (focusedItem == i) && ((flags & 0x0400) == 0)))
			{
				activateActor(i, false);
			}
		}
		clearPending(true);
		frameCounter++;
	}



	public void drawBackground() {

		// Twelve tiles 15 px apart cover 180 px, enough for the 176-px width. Any worldIndex other
		// than 0 to 3 draws only the fill.
		drawEmpty(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, Integer.MIN_VALUE);

		switch (worldIndex) {
			case 0:
				for (int x = 0; x < 12; ++x) {
					graphics.drawImage(backgroundTiles[0], x * 15, 0, 0);
				}
				break;

			case 1:
				// With no break, world 1 draws the tile row here and again in case 2.
				for (int x = 0; x < 12; ++x) {
					graphics.drawImage(backgroundTiles[0], x * 15, 0, 0);
				}
				// falls through

			case 2:
				for (int x = 0; x < 12; ++x) {
					graphics.drawImage(backgroundTiles[0], x * 15, 0, 0);
				}
				break;

			case 3:
				for (int x = 0; x < 12; ++x) {
					graphics.drawImage(backgroundTiles[0], x * 15, 0, 0);
				}
				break;
		}
	}



	public void paintActors(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		drawBackground();

		// insertion-sort the active actors by layer into the draw list
		int head = -1;
		int prev, next;

		// Each active shell with a non-negative layer is inserted before the first entry of equal
		// or higher layer. Equal layers therefore draw in reverse of active-list order, and shells
		// with a negative layer are never drawn.
		for (int shell = activeHead; shell >= 0; shell = shellNext[shell])
		{
			final SpriteTile actor = actorShells[shell];

			if (actor.layer < 0)
			{
				continue;
			}

			final int layer = actor.layer;
			next = head;
			prev = -1;

			while ((next >= 0) && (actorShells[next].layer < layer))
			{
				prev = next;
				next = drawNext[next];
			}

			if (prev < 0)
			{
				head = shell;
			} else
			{
				drawNext[prev] = (short) shell;
			}

			drawNext[shell] = (short) next;
		}

		shellCursor = head;


		while (shellCursor >= 0)
		{
			final SpriteTile actor = actorShells[shellCursor];

			actor.draw(g);
			shellCursor = drawNext[shellCursor];
		}

		resetClip();
	}



	public static short[] getActorPosition(int actorId, short[] outcome)
	{
		Log.logUnless(actorId >= 0, "actorID must not be less than 0");

		// actorPosData holds four shorts per actor; for example, actor 3 reads indices 12 to 15
		// into outcome, which is returned so that callers can pass a scratch array.
		outcome[0] = actorPosData[actorId * 4];
		outcome[1] = actorPosData[actorId * 4 + 1];
		outcome[2] = actorPosData[actorId * 4 + 2];
		outcome[3] = actorPosData[actorId * 4 + 3];

		return outcome;
	}



	public static boolean hasActorFlag(int actorId, int flag) {return false;}



	public void startGame() {
		Log.debug(" create shell list ");
		Log.debug(" create map ");
		Log.debug(" run game ... ");

		loadProgress = 0;
		// The thread runs run once; later passes of run arrive through callSerially on the
		// display's event thread.
		new Thread(this).start();
	}



	public void exitApp() {
		Main.instance.destroyApp(true);
	}



	public void run()
	{
		// While the splash is running or the canvas is not ready, setup is skipped, but the frame
		// pacing below still runs and reschedules.
		if ((SplashCanvas.running) || (!Main.canvasReady))
		{
			System.out.println(SplashCanvas.running + "|" + Main.canvasReady);
		} else
		{
			if (Main.canvas != null)
			{
				Main.canvas = null;
			}

			// One-time setup: volumeLevel and musicEnabled follow SplashCanvas.musicOn, and then this
			// canvas is made current.
			if (!initialized)
			{
				if (SplashCanvas.musicOn)
				{
					volumeLevel = 4;
					musicEnabled = true;
					enterState(STATE_PRE_LOAD);
				} else
				{
					volumeLevel = 0;
					musicEnabled = false;
					enterState(STATE_PRE_LOAD);
				}

				initialized = true;

				Display.getDisplay(Main.instance).setCurrent(this);

				enterState(STATE_PRE_LOAD);
			}
		}
		nowMillis = System.currentTimeMillis();

		if (!GameCanvas.quitRequested)
		{
			// Repaints when 80 ms have passed, or when the clock has gone backwards so that a
			// stale timestamp cannot stall drawing.
			if ((nowMillis >= lastRepaintMillis + 80) || (nowMillis < lastRepaintMillis))
			{
				if (GameCanvas.gameMode == 9)
				{
					// In mode 9, the timestamp is set 75 ms in the past, so the next repaint comes
					// after about 5 ms.
					lastRepaintMillis = System.currentTimeMillis() + 5 - 80;
				} else
				{
					lastRepaintMillis = System.currentTimeMillis();
				}

				repaint();
			}

			// Queues run again after pending paints, which keeps the loop going until
			// quitRequested is set.
			Display.getDisplay(Main.instance).callSerially(this);
		} else
		{
			exitApp();
		}
	}



	public void hideNotify()
	{
		message = "hideNotify";
		// In mode 10, losing visibility also switches to STATE_PAUSE; every mode stops the
		// music.
		if (GameCanvas.gameMode == 10)
		{
			stopMusic();

			enterState(STATE_PAUSE);

		} else
		{
			stopMusic();
		}
	}



	public void showNotify()
	{
		lastNotify = "showNotify";
		// Music restarts on return only in these modes; STATE_PAUSE keeps it stopped.
		if ((GameCanvas.gameMode == 7) || (GameCanvas.gameMode == 104) || (GameCanvas.gameMode == 6) || (GameCanvas.gameMode == 103) || (GameCanvas.gameMode == 22) || (GameCanvas.gameMode == 97))
		{
			playMusic(0, -1);
		} else if (GameCanvas.gameMode == STATE_PAUSE)
		{
			stopMusic();
		}
	}



	public static void loadResultImages()
	{
		// Each image loads only while its field is null, so calling this again reloads only what
		// releaseMenuImages has cleared.
		if (winMarkStrImage == null)
		{
			winMarkStrImage = loadImage("/win_markStr.png");
		}
		if (winStrImage == null)
		{
			winStrImage = loadImage("/win_str.png");
		}

		if (winNumImage == null)
		{
			winNumImage = loadImage("/win_num.png");
		}
		if (buttonImage == null)
		{
			buttonImage = loadImage("/anniu.png");
		}
	}



	public static void loadPauseImages()
	{

		if (dialogImage == null)
		{
			dialogImage = loadImage("/messageBox_1.png");
		}

		if (buttonImage == null)
		{
			buttonImage = loadImage("/anniu.png");
		}

		if (pauseSelectBoxImage == null)
		{
			pauseSelectBoxImage = loadImage("/pause_selectBox.png");
		}

	}



	public static void releaseMenuImages()
	{
		if (heroActor != null)
		{
			// Each handle is released through releaseShell and then nulled, so the shell returns
			// to the free list and the reference is dropped.
			heroActor = releaseShell(heroActor.slotIndex);
			heroActor = null;
		}

		if (dialogB != null)
		{
			dialogB = releaseShell(dialogB.slotIndex);
			dialogB = null;
		}

		if (bossActor != null)
		{
			bossActor = releaseShell(bossActor.slotIndex);
			bossActor = null;
		}

		if (ballActor != null)
		{
			ballActor = releaseShell(ballActor.slotIndex);
			ballActor = null;
		}

		if (dialogG != null)
		{
			dialogG = releaseShell(dialogG.slotIndex);
			dialogG = null;
		}

		if (coinActor != null)
		{
			coinActor = releaseShell(coinActor.slotIndex);
			coinActor = null;
		}

		if (exitActor != null)
		{
			exitActor = releaseShell(exitActor.slotIndex);
			exitActor = null;
		}

		if (paiImage != null)
		{
			paiImage = null;
		}

		if (buttonImage != null)
		{
			buttonImage = null;
		}

		if (shuganImage != null)
		{
			shuganImage = null;
		}

		if (cursorImage != null)
		{
			cursorImage = null;
		}

		if (mcdfImage != null)
		{
			mcdfImage = null;
		}

		if (mainStrImage != null)
		{
			mainStrImage = null;
		}

		if (modeLabelsImage != null)
		{
			modeLabelsImage = null;
		}

		// menuImages itself must already be allocated, since its length is read without a null
		// check.
		for (int i = 0; i < menuImages.length; i++)
		{
			if (menuImages[i] != null)
			{
				menuImages[i] = null;
			}
		}

		if (settingsImage != null)
		{
			settingsImage = null;
		}

	}

   /*
    * Holds the game's shared state in static fields of a MIDP Canvas, switches between game states
    * and draws several overlay screens. enterState is the hub for state changes. It saves the old
    * mode in previousMode and stores the new code in gameMode. It then clears drag, cursor, counter and
    * timer state and loads or drops the images and text that the new state needs. The draw methods
    * paint through the shared graphics field and read keys with isKeyDown inside the same frame. They
    * share a slide-in animation held in panelSlideY, panelSlideSpeed, panelBounceOffsets and panelBounceStep. Images
    * are released by nulling references, and the states that use them reload them lazily.
    */
   /**
    * Nearly every field is static, so all helpers and any instance read the same state. Only a few
    * fields belong to the canvas object, such as backBuffer, textScroll, settingsRow, arrowBounce and
    * scoreStep.
    */


   // Resets the shared state and prepares the resources of the given game state.
   public static void enterState(int code) {
      // -1 means no drag and no drag target.
      redSheepActive = -1;
      blueSheepActive = -1;
      whiteSheepActive = -1;
      yellowSheepActive = -1;
      yellowSheepAnim = 0;
      redSheepAnim = 0;
      whiteSheepAnim = 0;
      blueSheepAnim = 4;
      creditScroll = 0;
      victoryScroll = 0;
      fadeWidth = 199;
      fadeHeight = 199;
      hintActive = false;
      comboCount2 = 0;
      // The old mode must be copied before gameMode is overwritten, or it is lost. The byte cast
      // keeps the low 8 bits; every code handled below is at most 118, so these fit unchanged.
      previousMode = (byte)gameMode;
      gameMode = code;
      stateFrames = 0;
      pauseCursor = 0;
      keyInputLocked = false;
      comboBannerShown = false;
      longCombo = false;
      selection = 0;

      // Dropping these references lets the images be collected. States 103 and the pause menu
      // reload settingsImage when they need it.
      if (settingsImage != null) {
         settingsImage = null;
      }

      if (exitPromptImage != null) {
         exitPromptImage = null;
      }

      energyTileDropped = false;
      if (dialogText != null) {
         dialogText = null;
      }

      // initDefaults is called again after resetCounters, resetState and resetTimers, so its
      // values are applied last.
      resetMenuAnimations();
      initDefaults();
      // The first operand alone already matches mode 10, so the result is true exactly when the
      // new mode is 10, whatever worldIndex and level are.
      if (gameMode == 10 || gameMode == 10 && worldIndex == 0 && level == 0) {
         redrawNeeded = true;
      } else {
         redrawNeeded = false;
      }

      introScroll = 0;
      rankOffset = 0;
      hoverColor = 0;
      animFrame = 0;
      slotEditing = false;
      resetCounters();
      resetState();
      resetTimers();
      initDefaults();

      // Restarts drawRankScreen's count-up from zero. shownScores must have at least five entries.
      for(int i = 0; i < 5; ++i) {
         shownScores[i] = 0;
      }

      // Also clears SpriteTile's shared flash and temporary id, so no effect carries over into the
      // new state.
      SpriteTile.scoreFlash = 0;
      SpriteTile.tempId = 0;
      keyInputLocked = false;
      // Codes not listed get only the shared reset above.
      switch(code) {
      case 6:
         clearLevelCache();
         if (arrowImage == null) {
            arrowImage = loadImage("/gs_go.png");
         }
         break;
      // Leaving play: the background and timers are stopped. Track 0 is restarted, looping, only
      // if musicEnabled is set.
      case 7:
         unloadBackground();
         returnToModeMenu = false;
         returnToMainMenu = false;
         stopTimers();
         stopMusic();
         if (musicEnabled) {
            playMusic(0, -1);
         }
         break;
      case 9:
         loadStringTable();
         loadProgress = 0;
         releaseMenuImages();
         // Each cached sheet is dropped together with the renderer that draws it, so no actor
         // keeps a reference to a released sheet.
         if (gliSets != null) {
            for(int i = 0; i < gliSets.length; ++i) {
               gliSets[i] = null;
               actors[i].renderer = null;
            }
         }

         // Only difficulties other than 0 and 2 take the merge count from the level table. For
         // example, playMode = 1 with world 0 and level 2 reads levelData[0][2][1].
         if (playMode != 2 && playMode != 0) {
            SpriteTile.mergeCount = levelData[worldIndex][level][1];
         } else {
            SpriteTile.mergeCount = 0;
         }

         if (actors[6].renderer != null) {
            actors[6].renderer = null;
         }

         // Difficulty 0 picks a random message from the block that starts at textTable[84]. The
         // other two difficulties each use one fixed entry. All are wrapped to 170 pixels.
         if (playMode == 0) {
            randomIndex = RandomUtil.randomRange(0, 9);
            setText(textTable[84 + randomIndex], 170);
         } else if (playMode == 1) {
            setText(textTable[95], 170);
         } else if (playMode == 2) {
            setText(textTable[94], 170);
         }

         // loadLogoImages runs after the message is prepared. The level, underground images and level
         // cache are then released and the music stops.
         loadLogoImages();
         unloadLevelImages();
         unloadUgImages();
         stopMusic();
         clearLevelCache();
         break;
      case 10:
         loaded = true;
         break;
      // Freezes the game timer and resets the menu cursor before loadPauseImages is called.
      case STATE_PAUSE:
         stopMusic();
         gameTimer.freeze();
         menuCursor = 0;
         loadPauseImages();
         break;
      // Starts a fresh run of counters: deaths, lives and the extra flag are cleared.
      case 16:
         setText(textTable[98], 170);
         loadWorldImages();
         introPage = 0;
         scrollX = 0;
         hasExtra = false;
         break;
      case 22:
         clearLevelCache();
         if (arrowImage == null) {
            arrowImage = loadImage("/gs_go.png");
         }

         menuCursor = 0;
         break;
      case 60:
         stopMusic();
         break;
      case STATE_PRE_LOAD:
         loadProgress = 0;
         stopMusic();
         break;
      case 92:
         stopMusic();
         if (dialogImage == null) {
            dialogImage = loadImage("/messageBox_1.png");
         }

         if (buttonImage == null) {
            buttonImage = loadImage("/anniu.png");
         }
         break;
      // Lazily loads the two digit strips that drawRankScreen alternates between. They are kept
      // across visits once loaded.
      case 97:
         if (timeDigitImages == null) {
            timeDigitImages = new Image[2];
            timeDigitImages[0] = loadImage("/gameTime_0.png");
            timeDigitImages[1] = loadImage("/gameTime_1.png");
         }
         break;
      case 100:
         stopMusic();
         break;
      case 102:
         loadBackground();
         break;
      case 103:
         clearLevelCache();
         if (settingsImage == null) {
            settingsImage = loadImage("/shezhilingjian.png");
         }
         break;
      case 104:
         stopTimers();
         chapterCleared = false;
         break;
      case 105:
         // Logs the saved level and gate number to the console before the world image is loaded.
         System.out.println(new StringBuffer("RMSLevel = ").append(savedChapter).toString());
         System.out.println(new StringBuffer("RMSgateNum = ").append(savedLevel).toString());
         if (worldImage == null) {
            worldImage = loadImage("/gs_world.png");
         }
         break;
      // In difficulty 1 the eight bonus counters and all stage scores are cleared and freePoints
      // is fixed at 24.
      case 106:
         loadStringTable();
         freeImages();
         stopMusic();
         if (playMode == 0) {
            // freePoints is progress minus the sum of the eight bonus counters. For example
            // progress 24, timeLevel 2, crossLevel 1 and the rest 0 gives 24 - 3 = 21.
            freePoints = progress - timeLevel - crossLevel - lightningLevel - eyeLevel - blueSheepLevel - redSheepLevel - whiteSheepLevel - yellowSheepLevel;
            // The first level of the first world gets entry 75, the same text that difficulty 1
            // uses; later levels get entry 83.
            if (worldIndex == 0 && level == 0) {
               setText(textTable[75], 170);
            } else {
               setText(textTable[83], 170);
            }
         } else if (playMode == 1) {
            timeLevel = 0;
            crossLevel = 0;
            lightningLevel = 0;
            eyeLevel = 0;
            blueSheepLevel = 0;
            redSheepLevel = 0;
            whiteSheepLevel = 0;
            yellowSheepLevel = 0;

            for(int i = 0; i < slotLevels.length; ++i) {
               slotLevels[i] = 0;
            }

            freePoints = 24;
            setText(textTable[75], 170);
         }

         if (dialogImage == null) {
            dialogImage = loadImage("/messageBox_1.png");
         }

         // Same sheet-and-renderer release as state 9, so the underground images loaded below
         // replace the old level's sprites.
         if (gliSets != null) {
            for(int i = 0; i < gliSets.length; ++i) {
               gliSets[i] = null;
               actors[i].renderer = null;
            }
         }

         if (actors[6].renderer != null) {
            actors[6].renderer = null;
         }

         if (shuganImage != null) {
            shuganImage = null;
         }

         releaseLoadingSprite();
         loadUgImages();
         break;
      case 107:
         stopMusic();
         loadResultImages();
         break;
      case 109:
         setText(textTable[96], 170);
         stopMusic();
         if (menuOptionsImage != null) {
            menuOptionsImage = null;
         }

         stopMusic();
         loadWorldImages();
         break;
      case 110:
         freePoints = 0;
         if (menuOptionsImage == null) {
            menuOptionsImage = loadImage("/gameNew1.png");
         }
         break;
      case 111:
         if (arrowImage == null) {
            arrowImage = loadImage("/gs_go.png");
         }
         break;
      case 112:
         stopMusic();
         break;
      case 113:
         // This text is wrapped to 174 pixels, while the other states wrap to 170.
         setText(textTable[109], 174);
         if (arrowImage == null) {
            arrowImage = loadImage("/gs_go.png");
         }

         if (dialogImage == null) {
            dialogImage = loadImage("/messageBox_1.png");
         }
         break;
      case 114:
         stopMusic();
         if (mcdfImage == null) {
            mcdfImage = loadImage("/mcdf.png");
         }
         break;
      case 116:
         stopMusic();
         if (menuOptionsImage != null) {
            menuOptionsImage = null;
         }

         stopMusic();
         loadWorldImages();
         break;
      case 117:
         setText(textTable[134], 170);
         stopMusic();
         if (dialogImage == null) {
            dialogImage = loadImage("/messageBox_1.png");
         }
         break;
      case 118:
         if (buttonImage == null) {
            buttonImage = loadImage("/anniu.png");
         }
         break;
      default:
         break;
      }

   }



   /**
    * Releases everything held for play. unloadLevel(true) and freeImages run first, then the tile
    * data, back buffer, background, keyEffectImages, countdown and HUD images are dropped, so that
    * loadHudImages loads them again for the next play.
    */
   public void releaseGameImages() {
      unloadLevel(true);
      freeImages();
      tileData = null;
      if (backBuffer != null) {
         backBuffer = null;
      }

      if (pauseSelectBoxImage != null) {
         pauseSelectBoxImage = null;
      }

      if (keyEffectImages != null) {
         for(int i = 0; i < 3; ++i) {
            if (keyEffectImages[i] != null) {
               keyEffectImages[i] = null;
            }
         }
         keyEffectImages = null;
      }

      if (comboBannerImage != null) {
         comboBannerImage = null;
      }

      if (comboDigitsImage != null) {
         comboDigitsImage = null;
      }

      if (hudDigitsImage != null) {
         hudDigitsImage = null;
      }

      if (frameImage != null) {
         frameImage = null;
      }

      if (helpHintImage != null) {
         helpHintImage = null;
      }

      if (hintNumImage != null) {
         hintNumImage = null;
      }

   }



   /**
    * Drops the world, banner, digit, tile-face, cursor and menu images so the states that use them
    * load them again. menuImages must be non-null; its entries are cleared but the array stays.
    */
   public static void freeImages() {
      if (worldImage != null) {
         worldImage = null;
      }

      if (modeLabelsImage != null) {
         modeLabelsImage = null;
      }

      int i = 0;

      for(int count = menuImages.length; i < count; ++i) {
         if (menuImages[i] != null) {
            menuImages[i] = null;
         }
      }

      if (paiImage != null) {
         paiImage = null;
      }

      if (cursorImage != null) {
         cursorImage = null;
      }

      if (mcdfImage != null) {
         mcdfImage = null;
      }

      if (rowHighlightImage != null) {
         rowHighlightImage = null;
      }

      if (mainStrImage != null) {
         mainStrImage = null;
      }

   }



   /**
    * Spawns a SpriteTile of kind 10 at the origin, with the remaining arguments 0 and false.
    */
   public void spawnBoard() {
      SpriteTile.create(10, 0, 0, 0, false);
   }



   /**
    * Vibrates for the given number of milliseconds even when vibrationOn is off.
    */
   public static void vibrateAlways(int duration) {
      Display.getDisplay(Main.instance).vibrate(duration);
   }



   /**
    * Vibrates only while vibrationOn is set, so this setting switches vibration off for every
    * caller of this method.
    */
   public static void vibrateIfEnabled(int duration) {
      if (vibrationOn) {
         Display.getDisplay(Main.instance).vibrate(duration);
      }

   }



   /**
    * For example, timeLevel 1 adds 20000 to the timer's remaining value, and redSheepLevel 0 adds 10 to
    * limitSeconds. muted is cleared after the bonus.
    */
   public static void awardBonus() {
      gameTimer.setRemaining(gameTimer.getRemaining() + (timeLevel + 1) * 10000);
      limitSeconds += (redSheepLevel + 1) * 10;
      muted = false;
   }



   /**
    * Returns the timer flags and speed levels to their starting values. arrowOffset and speedLevel
    * restart at 1, not 0.
    */
   public static void resetTimers() {
      muted = false;
      finished = false;
      arrowOffset = 1;
      speedLevel = 1;
      scoreBase = 0;
   }



   /**
    * The body is empty, so the calls from the draw methods have no effect here.
    */
   public void handleKey(int keyCode, int action) {
   }



   /**
    * Draws the five-row rank table over a cleared 176x220 area, shifted by the shared slide
    * offsets. timeDigitImages[0] is cut into 11 equal-width cells, and row i takes cell i as its label.
    * For example, a 110-pixel-wide strip gives 10-pixel cells, so row 3 takes x 30 to 40. Each row
    * shows its displayed value at x 126 through drawNumber.
    */
   public void drawRankScreen() {
      drawEmpty(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, Integer.MIN_VALUE);
      handleKey(88, 40 + panelSlideY + panelBounceOffsets[panelBounceStep]);
      graphics.setColor(255);
      graphics.drawString("名次", 45, 43 + panelSlideY + panelBounceOffsets[panelBounceStep], 20);
      graphics.drawString("个数", 106, 43 + panelSlideY + panelBounceOffsets[panelBounceStep], 20);
      graphics.setColor(16777215);
      graphics.drawString("排行榜", 71, 18 + panelSlideY + panelBounceOffsets[panelBounceStep], 20);

      int row;
      for(row = 1; row < 6; ++row) {
         // Label rows are spaced the strip height plus 10 pixels apart. With a 12-pixel strip, row
         // 1 sits at y 68 before the offsets are added.
         graphics.drawRegion(timeDigitImages[0], 0 + row * timeDigitImages[0].getWidth() / 11, 0, timeDigitImages[0].getWidth() / 11, timeDigitImages[0].getHeight(), 0, 53, 46 + row * (timeDigitImages[0].getHeight() + 10) + panelSlideY + panelBounceOffsets[panelBounceStep], 0);
      }

      for(row = 0; row < 5; ++row) {
         int value;
         Image digits;
         // The row whose value equals the current non-zero mergeTotal is highlighted by switching
         // digit strips. Every other row uses timeDigitImages[1].
         if (highScores[row] == SpriteTile.mergeTotal && SpriteTile.mergeTotal != 0) {
            digits = timeDigitImages[blinkFrame];
            // Counts up by scoreStep until the stored value is reached. The last step can
            // overshoot for one frame; after that the value is at or above the target, so the
            // target itself is shown.
            if (shownScores[row] < highScores[row]) {
               value = shownScores[row] += scoreStep[row];
            } else {
               value = highScores[row];
            }

            drawNumber(digits, value, 126, 43 + row * (timeDigitImages[0].getHeight() + 10) + 25 + panelSlideY + panelBounceOffsets[panelBounceStep], timeDigitImages[0].getWidth() / 11, 0, 1, graphics);
            // Flips between 0 and 1 once per highlighted row drawn. With exactly one matching row,
            // the strip alternates every frame.
            blinkFrame = ++blinkFrame > 1 ? 0 : blinkFrame;
         } else {
            digits = timeDigitImages[1];
            if (shownScores[row] < highScores[row]) {
               value = shownScores[row] += scoreStep[row];
            } else {
               value = highScores[row];
            }

            drawNumber(digits, value, 126, 43 + row * (timeDigitImages[0].getHeight() + 10) + 25 + panelSlideY + panelBounceOffsets[panelBounceStep], timeDigitImages[0].getWidth() / 11, 0, 1, graphics);
         }
      }

      // Slide-in trace from panelSlideY -100 with speed 0: the offset goes -100, -90, -70, -40,
      // then 0 while the speed rises 10, 20, 30, 40, 50. Once the offset is 0, panelBounceStep starts
      // advancing.
      panelSlideY += panelSlideSpeed;
      panelSlideY = panelSlideY > 0 ? 0 : panelSlideY;
      panelSlideSpeed = (panelSlideSpeed += 10) < 60 ? panelSlideSpeed : 60;
      if (panelSlideY == 0) {
         // Stops at the last entry, so panelBounceOffsets must not be empty.
         panelBounceStep = ++panelBounceStep < panelBounceOffsets.length ? panelBounceStep : panelBounceOffsets.length - 1;
      }

   }



   /**
    * Draws the end-of-stage summary. Labels come from quarter-height bands of winStrImage, and
    * numbers come from 16-pixel digit cells in winNumImage. Difficulty 0 shows clearSeconds, mergeTotal
    * and bestCombo; difficulty 1 shows limitSeconds and mergeTotal. The score is always shown.
    */
   public void drawResultScreen() {
      drawEmpty(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, Integer.MIN_VALUE);
      handleKey(88, 40 + panelSlideY + panelBounceOffsets[panelBounceStep]);
      graphics.drawImage(winMarkStrImage, 88, 17 + panelSlideY + panelBounceOffsets[panelBounceStep], 3);
      graphics.drawRegion(winStrImage, 0, 30, winStrImage.getWidth(), winStrImage.getHeight() / 4, 0, 58, 40 + panelSlideY + panelBounceOffsets[panelBounceStep], 17);
      if (playMode == 0) {
         // The cell at x 176 of winNumImage is drawn right after the number, at x 133.
         drawNumber(winNumImage, clearSeconds, 103, 41 + panelSlideY + panelBounceOffsets[panelBounceStep], 16, 0, 2, graphics);
         graphics.drawRegion(winNumImage, 176, 0, 16, 16, 0, 133, 41 + panelSlideY + panelBounceOffsets[panelBounceStep], 0);
      } else if (playMode == 1) {
         drawNumber(winNumImage, limitSeconds, 103, 41 + panelSlideY + panelBounceOffsets[panelBounceStep], 16, 0, 2, graphics);
         graphics.drawRegion(winNumImage, 176, 0, 16, 16, 0, 133, 41 + panelSlideY + panelBounceOffsets[panelBounceStep], 0);
      }

      if (playMode == 0) {
         graphics.drawRegion(winStrImage, 0, 45, winStrImage.getWidth(), winStrImage.getHeight() / 4, 0, 58, 80 + panelSlideY + panelBounceOffsets[panelBounceStep], 17);
         graphics.drawRegion(winStrImage, 0, 15, winStrImage.getWidth(), winStrImage.getHeight() / 4, 0, 58, 112 + panelSlideY + panelBounceOffsets[panelBounceStep], 17);
      } else if (playMode == 1) {
         // Difficulty 1 has one fewer line, so the merge line moves to y 92 plus the offsets.
         graphics.drawRegion(winStrImage, 0, 15, winStrImage.getWidth(), winStrImage.getHeight() / 4, 0, 58, 102 + panelSlideY + panelBounceOffsets[panelBounceStep] - 10, 17);
      }

      graphics.drawRegion(winStrImage, 0, 0, winStrImage.getWidth(), winStrImage.getHeight() / 4, 0, 58, 150 + panelSlideY + panelBounceOffsets[panelBounceStep], 17);
      drawNumber(winNumImage, SpriteTile.score, 108, 150 + panelSlideY + panelBounceOffsets[panelBounceStep], 16, 0, 2, graphics);
      if (playMode == 0) {
         drawNumber(winNumImage, SpriteTile.mergeTotal, 95, 80 + panelSlideY + panelBounceOffsets[panelBounceStep], 16, -3, 0, graphics);
         // Integer division: a bestCombo of 10 shows as 3.
         drawNumber(winNumImage, SpriteTile.bestCombo / 3, 95, 112 + panelSlideY + panelBounceOffsets[panelBounceStep], 16, -3, 0, graphics);
      } else if (playMode == 1) {
         drawNumber(winNumImage, SpriteTile.mergeTotal, 95, 102 + panelSlideY + panelBounceOffsets[panelBounceStep] - 10, 16, -3, 0, graphics);
      }

      animFrame3 = ++animFrame3 > 3 ? 0 : animFrame3;
      panelSlideY += panelSlideSpeed;
      panelSlideY = panelSlideY > 0 ? 0 : panelSlideY;
      panelSlideSpeed = (panelSlideSpeed += 10) < 60 ? panelSlideSpeed : 60;
      if (panelSlideY == 0) {
         panelBounceStep = ++panelBounceStep < panelBounceOffsets.length ? panelBounceStep : panelBounceOffsets.length - 1;
      }

      // The button is anchored bottom-left at 220 + softKeySlideY, so it rises onto the screen and
      // settles at the bottom edge once softKeySlideY reaches 0.
      if (buttonImage != null) {
         if (playMode == 1) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220 + softKeySlideY, 36);
         } else {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220 + softKeySlideY, 36);
         }

         softKeySlideY = (softKeySlideY -= softKeySlideStep) < 0 ? 0 : softKeySlideY;
         softKeySlideStep = (softKeySlideStep -= 10) < 10 ? 2 : softKeySlideStep;
      }

   }



   /**
    * Draws one of four panels over a white screen in priority order: settings when pauseSettingsOpen is set,
    * help when pauseHelpOpen is set, the pause menu when pauseExitConfirm is clear, and otherwise the
    * return confirmation. It also reads keys in the same frame, so a key press changes which panel
    * the next frame shows.
    */
   public void drawPauseMenu() {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, 220);
      int lineIndex;
      if (pauseSettingsOpen) {
         paintExtra(graphics);
         settingsSlide = 0;
         // settingsImage must already be loaded. Pause menu option 1 loads it before setting pauseSettingsOpen,
         // and state 103 also loads it.
         graphics.drawRegion(settingsImage, 0, 34, 88, 6, 0, 44, 78, 20);
         graphics.drawRegion(settingsImage, 5, 19, 31, 14, 0, 72, 48, 20);
         graphics.drawRegion(settingsImage, 6, 41, 31, 16, 0, 45, 109, 20);
         graphics.drawRegion(settingsImage, 40, 0, 31, 16, 0, 69, 15, 20);
         paintVolumeCursor(graphics);
         paintVibrationMarker(graphics);
         paintVibrationIcons(graphics);
         handleSettingsInput(graphics);
         // Keys 1 and 2 switch settingsRow between 0 and 2. Other values are left unchanged.
         if (isKeyDown(1) && settingsRow == 2) {
            settingsRow = 0;
         }

         if (isKeyDown(2) && settingsRow == 0) {
            settingsRow = 2;
         }

         // Both keys close the settings panel and drop its image, so it is reloaded when the panel
         // is reopened.
         if (isKeyDown(65536)) {
            if (settingsImage != null) {
               settingsImage = null;
            }

            pauseSettingsOpen = false;
         }

         if (isKeyDown(131072)) {
            if (settingsImage != null) {
               settingsImage = null;
            }

            pauseSettingsOpen = false;
         }

         // Drawn at the fixed bottom y, but the slide counters still advance.
         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            softKeySlideY = (softKeySlideY -= softKeySlideStep) < 0 ? 0 : softKeySlideY;
            softKeySlideStep = (softKeySlideStep -= 10) < 10 ? 2 : softKeySlideStep;
         }
      } else if (pauseHelpOpen) {
         graphics.drawRegion(buttonImage, 0, 15 * 3, 27, 15, 0, 176, 220, 40);
         paintExtra(graphics);
         settingsSlide = 0;
         graphics.setColor(0);
         graphics.drawString("帮助", 74, 18 + panelSlideY + panelBounceOffsets[panelBounceStep], 0);
         panelSlideY += panelSlideSpeed;
         panelSlideY = panelSlideY > 0 ? 0 : panelSlideY;
         panelSlideSpeed = (panelSlideSpeed += 10) < 60 ? panelSlideSpeed : 60;
         if (panelSlideY == 0) {
            panelBounceStep = ++panelBounceStep < panelBounceOffsets.length ? panelBounceStep : panelBounceOffsets.length - 1;
         }

         graphics.setColor(0);

         // Shows seven lines starting at textScroll. textScroll is clamped to 0..58, so helpLines
         // needs at least 65 entries.
         for(int line = 0; line < 7; ++line) {
            drawWrappedText(graphics, helpLines[textScroll + line], 140, 88, 40 + line * 20, 20, 17);
         }

         // arrowBounce cycles 0..3 to bob the arrow by up to 3 pixels. It advances once for each
         // condition that holds.
         if (creditTopLine < 26) {
            graphics.drawImage(arrowImage, 160, 190 + arrowBounce, 0);
            arrowBounce = ++arrowBounce < 4 ? arrowBounce : 0;
         }

         if (textScroll > -1320) {
            graphics.drawImage(arrowImage, 160, 190 + arrowBounce, 0);
            arrowBounce = ++arrowBounce < 4 ? arrowBounce : 0;
         }

         // Key 1048576 or key 2 scrolls down. Key 1 scrolls up only when neither of those is held.
         if (!isKeyDown(1048576) && !isKeyDown(2)) {
            if (isKeyDown(1)) {
               textScroll = --textScroll < 0 ? 0 : textScroll;
            }
         } else {
            textScroll = ++textScroll > 58 ? 58 : textScroll;
         }

         // creditTopLine is stepped down separately by key 1 and clamped at 0.
         if (isKeyDown(1)) {
            lineIndex = --creditTopLine;
            lineIndex = lineIndex < 0 ? 0 : lineIndex;
            creditTopLine = lineIndex;
         }

         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            softKeySlideY = (softKeySlideY -= softKeySlideStep) < 0 ? 0 : softKeySlideY;
            softKeySlideStep = (softKeySlideStep -= 10) < 10 ? 2 : softKeySlideStep;
         }

         // Leaving help resets the scroll, drops the arrow image and puts the menu cursor back at
         // 0.
         if (isKeyDown(131072)) {
            textScroll = 0;
            if (arrowImage != null) {
               arrowImage = null;
            }

            pauseHelpOpen = false;
            menuCursor = 0;
         }
      } else if (!pauseExitConfirm) {
         settingsSlide = 0;
         paintExtra(graphics);
         graphics.setColor(0);
         graphics.drawString("暂停", 74, 28 + panelSlideY + panelBounceOffsets[panelBounceStep], 0);
         graphics.drawRegion(buttonImage, 0, 15 * 3, 27, 15, 0, 176, 220, 40);
         // The highlight follows pauseCursor at 25-pixel spacing, 4 pixels above each option line
         // drawn below.
         graphics.drawImage(pauseSelectBoxImage, 90, 60 + pauseCursor * 25 + panelSlideY + panelBounceOffsets[panelBounceStep], 17);
         graphics.setFont(smallFont);
         graphics.setColor(0);

         for(lineIndex = 0; lineIndex < pauseLines.length; ++lineIndex) {
            graphics.drawString(pauseLines[lineIndex], 90, 64 + panelSlideY + panelBounceOffsets[panelBounceStep] + lineIndex * 25, 17);
         }

         panelSlideY += panelSlideSpeed;
         panelSlideY = panelSlideY > 0 ? 0 : panelSlideY;
         panelSlideSpeed = (panelSlideSpeed += 10) < 60 ? panelSlideSpeed : 60;
         if (panelSlideY == 0) {
            panelBounceStep = ++panelBounceStep < panelBounceOffsets.length ? panelBounceStep : panelBounceOffsets.length - 1;
         }

         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            softKeySlideY = (softKeySlideY -= softKeySlideStep) < 0 ? 0 : softKeySlideY;
            softKeySlideStep = (softKeySlideStep -= 10) < 10 ? 2 : softKeySlideStep;
         }

         // pauseCursor stays within 0..3, matching the four options handled by the switch below.
         if (isKeyDown(1) || isKeyDown(64)) {
            pauseCursor = --pauseCursor < 0 ? 0 : pauseCursor;
         }

         if (isKeyDown(2) || isKeyDown(4096)) {
            pauseCursor = ++pauseCursor < 4 ? pauseCursor : 3;
         }

         if (isKeyDown(1048576) || isKeyDown(65536)) {
            // Option 0 unfreezes the timer if it is frozen, switches to music track 1 and enters
            // state 10. Options 1 and 2 load their panel's image before setting the flag, so the
            // next frame can draw it. Option 3 opens the confirmation.
            switch(pauseCursor) {
            case 0:
               inputLocked = false;
               if (gameTimer.isFrozen()) {
                  gameTimer.unfreeze();
               }

               stopMusic();
               playMusic(1, -1);
               enterState(10);
               break;
            case 1:
               if (settingsImage == null) {
                  settingsImage = loadImage("/shezhilingjian.png");
               }

               pauseSettingsOpen = true;
               break;
            case 2:
               if (arrowImage == null) {
                  arrowImage = loadImage("/gs_go.png");
               }

               pauseHelpOpen = true;
               break;
            case 3:
               pauseExitConfirm = true;
               break;
            default:
               break;
            }
         }

         // Does what option 0 does, but also calls initDefaults first and drops the settings
         // image.
         if (isKeyDown(131072)) {
            inputLocked = false;
            initDefaults();
            if (gameTimer.isFrozen()) {
               gameTimer.unfreeze();
            }

            stopMusic();
            playMusic(1, -1);
            enterState(10);
            if (settingsImage != null) {
               settingsImage = null;
            }
         }
      } else {
         // The box is sized from dialogImage, so that image must be loaded; states 92 and 106
         // load it.
         showDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
         if (dialogBoxShown) {
            graphics.setColor(0);
            graphics.drawString("是否返回主菜单?", 32, 97, 0);
         }

         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            graphics.drawRegion(buttonImage, 0, 15 * 3, 27, 15, 0, 176, 220, 40);
         }

         // Confirming releases all play images, sets returnToMainMenu and calls loadLogoImages. It then
         // enters state 90, which clears loadProgress and stops the music.
         if (isKeyDown(65536)) {
            releaseGameImages();
            releaseIntroImages();
            unloadLevelImages();
            returnToMainMenu = true;
            loadLogoImages();
            enterState(STATE_PRE_LOAD);
         }

         // Clearing pauseExitConfirm returns to the pause menu on the next frame.
         if (isKeyDown(131072)) {
            pauseExitConfirm = false;
         }
      }

   }

   /*
    * Runs the screens of a 176×220 canvas game from shared static state: each screen method both
    * draws with the shared graphics object and polls keys, calling enterState to move to the next
    * gameMode. Loading is spread over frames by updateLoading, which uses loadProgress as a 0–100
    * progress counter, fetches images at fixed steps and hands drawing to drawLoadingScreen. During
    * play renderGame draws the HUD through drawNumber and, in mode 10, through drawClock and
    * drawTimer, which read gameTimer. Intro animations keep their positions and bounce counts in
    * static fields that resetMenuAnimations restores before they replay. Each time-based blink keeps its
    * own System.currentTimeMillis stamp.
    */
   /**
    * Keeps almost all state in static fields, so every screen method reads and writes the same values
    * whichever instance is drawing.
    */


	/**
	 * Restores scrolling, hint and toggle fields to their starting values; panelSlideY starts at
	 * -320.
	 */
	public static void initDefaults() {
		panelSlideY = -320;
		introPage = 0;
		scrollX = 0;
		softKeySlideY = 50;
		softKeySlideStep = 20;
		pauseSettingsOpen = false;
		pauseHelpOpen = false;
		pauseExitConfirm = false;
	}



	public void drawTimeUpScreen() {
		fillColorRect(graphics, 0, 0, 176, 220, 0x80000000);

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(0xffffff);

		graphics.drawString("\u65f6\u95f4\u7ed3\u675f", 88, 100, 17);

		graphics.drawString("\u786e\u5b9a", 0, 220, 36);

		if (isKeyDown(65536)) {
			if (playMode == 1) {
				// Only difficulty 1 records a score; it overwrites the lowest slot, and the sort
				// below moves it to its rank.
				if (SpriteTile.mergeTotal > highScores[4]) {
					highScores[4] = SpriteTile.mergeTotal;

				}

				// bubble sort, highest score first
				for (int i = 0; i < highScores.length; i++) {
					// The outer loop makes length passes, enough for a score placed at index 4 to
					// climb to the top; e.g. {90,70,50,30,80} becomes {90,80,70,50,30}.
					for (int j = 0; j < highScores.length - 1; j++) {
						if (highScores[j] < highScores[j + 1]) {
							int temp = highScores[j];
							highScores[j] = highScores[j + 1];
							highScores[j + 1] = temp;
						}
					}
				}

			}

			// Saves on every confirm, whether or not a score changed, then moves to state 107 with
			// both menu cursors back on their first entry.
			saveHighScores();
			enterState(107);
			cursorRow = 1;
			rowIndex2 = 1;
		}
	}



	public void onIdle() {
	}



	public void renderGame() {
		graphics.drawRegion(frameImage, 10, 14, 9, 9, 0, 144, 4, 0);

		dialogVisible = true;

		if (dialogVisible) {
			dialogVisible = false;
		}

		if (SpriteTile.comboActive) {
			// While a combo is active, blinkCount alternates 0, 1, 0, 1 on successive frames.
			blinkCount = ++blinkCount < 2 ? blinkCount : 0;
		} else {
			SpriteTile.comboActive = false;
		}

		// The time-out check runs every frame in mode 10: difficulty 1 goes to state 112, any
		// other difficulty to 108.
		if ((gameMode == 10)
				&& (gameTimer.getRemaining() == 0L)) {

			if (playMode == 1) {
				enterState(112);
			} else {
				enterState(108);
			}
		}

		// Every world draws the same HUD: refreshesLeft right-aligned ending at x 164, score right-aligned
		// ending at x 142, and either the merge count beside entry 1 of the level row or, at
		// difficulty 1, the merge total.
		switch (worldIndex) {
		case 0:
			// World 0 also draws the background outside mode 10, unless trainingStep is 12, 22 or
			// 23.
			if (gameMode == 10
					|| (trainingStep != 12 && trainingStep != 22 && trainingStep != 23))
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, refreshesLeft,

			154 + 10, 4, 10, 1, 0, graphics);
			if (playMode != 1) {
				drawNumber(hudDigitsImage, SpriteTile.mergeCount,
				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 100, 0, 10, 10,

				0, 60, 27, 0);
				drawNumber(hudDigitsImage,
						levelData[worldIndex][level][1], 90, 27,
						10, 0, 1, graphics);

			} else {
				// Here mergeTotal is left-aligned from x 60, while the other worlds right-align it
				// to end at x 80.
				drawNumber(hudDigitsImage, SpriteTile.mergeTotal,
				60, 27, 10, 0, 0, graphics);

				graphics.drawRegion(hudDigitsImage, 110, 0, 10, 10, 0,
						40, 27, 0);
			}
			drawNumber(hudDigitsImage, SpriteTile.score, 142, 4, 10, 0, 1, graphics);

			// Only world 0 also shows the timer in mode 113.
			if ((gameMode == 10 || gameMode == 113)) {
				drawClock();

			}
			break;
		case 1:
			if (gameMode == 10)
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, refreshesLeft,

			154 + 10, 4, 10, 1, 0, graphics);
			if (playMode != 1) {
				drawNumber(hudDigitsImage, SpriteTile.mergeCount,
				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 100, 0, 10, 10,

				0, 60, 27, 0);

				drawNumber(hudDigitsImage,
						levelData[worldIndex][level][1], 90, 27,
						10, 0, 1, graphics);
			} else {
				drawNumber(hudDigitsImage, SpriteTile.mergeTotal, (40 + 40),
						27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 110, 0, 10, 10, 0,
						40, 27, 0);
			}
			drawNumber(hudDigitsImage, SpriteTile.score, 142, 4, 10, 0, 1, graphics);

			if ((gameMode == 10))
				drawClock();

			break;

		case 2:
			if (gameMode == 10)
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, refreshesLeft,

			154 + 10, 4, 10, 1, 0, graphics);
			if (playMode != 1) {
				drawNumber(hudDigitsImage, SpriteTile.mergeCount,
				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 100, 0, 10, 10,

				0, 60, 27, 0);
				drawNumber(hudDigitsImage,
						levelData[worldIndex][level][1], 90, 27,
						10, 0, 1, graphics);

			} else {
				drawNumber(hudDigitsImage, SpriteTile.mergeTotal, (40 + 40),
						27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 110, 0, 10, 10, 0,
						40, 27, 0);
			}

			drawNumber(hudDigitsImage, SpriteTile.score, 142, 4, 10, 0, 1, graphics);

			if ((gameMode == 10)) {
				drawClock();

			}

			break;
		case 3:
			if (gameMode == 10)
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, refreshesLeft,

			154 + 10, 4, 10, 1, 0, graphics);

			if (playMode != 1) {
				drawNumber(hudDigitsImage, SpriteTile.mergeCount,

				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 100, 0, 10, 10,

				0, 60, 27, 0);

				drawNumber(hudDigitsImage,
						levelData[worldIndex][level][1], 90,
						27, 10, 0, 1, graphics);
			} else {
				drawNumber(hudDigitsImage, SpriteTile.mergeTotal, (40 + 40),
						27, 10, 0, 1, graphics);

				graphics.drawRegion(hudDigitsImage, 110, 0, 10, 10, 0,
						40, 27, 0);
			}
			drawNumber(hudDigitsImage, SpriteTile.score, 142, 4, 10, 0, 1, graphics);
			if ((gameMode == 10))
				drawClock();

			break;
		}
	}



	/**
	 * Flips blinkOn at most once per duration milliseconds; called every frame, so with duration
	 * 50 it flips about every 50 ms whenever frames arrive faster than that.
	 */
	public static void toggleBlink(long duration) {
		if (System.currentTimeMillis() - blinkStartTime >= duration) {
			blinkOn = !blinkOn;
			blinkStartTime = System.currentTimeMillis();
		}
	}



	public static void advanceFrame(long duration) {
		if (System.currentTimeMillis() - frameStartTime >= duration) {
			// Cycles 0, 1, 2, 3, 0: the pre-increment turns 4 back into 0.
			frameIndex = ++frameIndex > 3 ? 0 : frameIndex;
			frameStartTime = System.currentTimeMillis();
		}
	}



	public static void drawFlashBorder(int duration) {
		Graphics g = graphics;
		g.setColor(0xff0000);
		// Each frame draws up to two nested one-pixel red outlines, stepping inward from the
		// screen edge, so the four frames make the border pulse.
		switch (frameIndex) {
		case 0:
			g.drawRect(0, 0, 175, 219);
			break;
		case 1:
			g.drawRect(0, 0, 175, 219);
			g.drawRect(1, 1, 173, 217);
			break;
		case 2:
			g.drawRect(1, 1, 173, 217);
			g.drawRect(2, 2, 171, 215);
			break;
		case 3:
			g.drawRect(2, 2, 171, 215);
			g.drawRect(3, 3, 169, 213);
			break;
		}
		// The duration argument is used as the frame-step duration in milliseconds.
		advanceFrame(duration);
	}



	public static void drawTimer(int x, int y, int strip) {

		// Minutes are remaining/60000 and seconds remaining/1000 mod 60; e.g. 65000 ms gives 1 and
		// 5. Both are right-aligned: with x 13 and y -23 the minutes end at x 96 and the seconds
		// at x 126, both at y 201.
		drawNumber(timeDigitImages[strip], (int) gameTimer.getRemaining() / 60000,
		(76 + x + 10 - 3), 178 - y, 9, 0, 1, graphics);

		// The separator glyph is column 90 of the same strip, bottom-centred at x 88+x.
		graphics.drawRegion(timeDigitImages[strip], 90, 0, 9, timeDigitImages[strip]
				.getHeight(),

		0, (88 + x), 190 - y, Graphics.BOTTOM | Graphics.HCENTER);

		drawNumber(timeDigitImages[strip],
				(int) gameTimer.getRemaining() / 1000 % 60, (100 + x + 10 + 3),

				178 - y, 9, 0, 1, graphics);

		// Right alignment leaves the tens place empty for a single digit, so a 0 glyph is drawn 10
		// px to the left; 5 seconds shows as 05.
		if ((int) gameTimer.getRemaining() / 1000 % 60 < 10) {
			drawNumber(timeDigitImages[strip], 0, 100 + x + 10 + 3 - 10, 178 - y, 9,
					0, 1, graphics);
		}

		if ((int) gameTimer.getRemaining() / 60000 < 10) {
			drawNumber(timeDigitImages[strip], 0, (76 + x + 10 - 3) - 10,
					178 - y, 9, 0, 1, graphics);
		}
	}



	public static void drawClock() {
		// With at least 30 s left, and never at difficulty 1, the timer is drawn steadily from
		// strip 1. Otherwise the red border pulses and the timer alternates between strips 0 and
		// 1, every 200 ms and then every 50 ms once under 10 s.
		if (gameTimer.getRemaining() >= 30000L && playMode != 1) {

			drawTimer(13, -23, 1);
		} else {
			if (gameTimer.getRemaining() < 10000L) {
				toggleBlink(50);
				drawFlashBorder(50);

			} else {
				toggleBlink(200);
				drawFlashBorder(200);
			}

			if (blinkOn) {

				drawTimer(13, -23, 0);
			} else {

				drawTimer(13, -23, 1);
			}
		}
	}



	// Draws a number from a strip of digit glyphs; align selects
	// left (0), right (1) or centered (2) alignment.
	public static void drawNumber(Image image, int value, int x, int y,
			int digitWidth, int spacing, int align, Graphics graphics) {
		// Each glyph is dw wide; clipping to one cell and shifting the strip left by digit*dw
		// exposes only that digit.
		int dw = digitWidth;
		int dh = image.getHeight();
		String str = Integer.toString(value);
		if (align == 0) {
			for (int i = 0; i < str.length(); i++) {
				// Subtracting 48, the code of '0', maps the characters '0' to '9' onto glyph
				// columns 0 to 9.
				int digit = str.charAt(i) - 48;
				graphics.setClip(x, y, dw, dh);
				graphics.drawImage(image, x + -digit * dw, y, 0);
				x += dw + spacing;
			}
		} else if (align == 1) {
			// Right alignment walks the digits from last to first, so x is the right edge;
			// e.g. 305 with x 142, width 10 and gap 0 puts 5 at cellX 132, 0 at 122 and 3 at 112.
			for (int i = str.length() - 1; i >= 0; i--) {
				int cellX = x - dw;
				int digit = str.charAt(i) - 48;
				graphics.setClip(cellX, y, dw, dh);
				graphics.drawImage(image, cellX + -digit * dw, y, 0);
				x = cellX - spacing;
			}
		} else if (align == 2) {
			// Centering moves the start left by half the total glyph width; the gaps are not
			// counted.
			x -= str.length() * dw / 2;
			for (int i = 0; i < str.length(); i++) {
				int digit = str.charAt(i) - 48;
				graphics.setClip(x, y, dw, dh);
				graphics.drawImage(image, x + -digit * dw, y, 0);
				x += dw + spacing;
			}
		}
		// Callers can read drawEndX to place something next to the number: it is the right end for
		// left or centred alignment and the left end for right alignment.
		drawEndX = x;
		// The clip goes back to the full screen so that later drawing is not confined to the last
		// digit cell.
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}



	public void fillBackground(Graphics g, int color) {
		// Only 0 selects black; any other value fills the screen white.
		g.setColor(color == 0 ? 0x000000 : 0xffffff);
		g.fillRect(0, 0, 176, 220);
	}



	public static void resetCounters() {
		dialogSlideY = 0;
		slideSpeed = 30;
		comboCount2 = 0;
	}



	public static void resetState() {
		cellScale = 1;
		cellStep = 1;
		jumpState = 0;
		fallState = 0;
		dialogBoxShown = false;
		hitCount = 0;
	}



	/**
	 * The coordinates are ignored; any call just sets dialogBoxShown.
	 */
	public void showDialogBox(int x, int y, int width, int height) {
		dialogBoxShown = true;
	}



	public void drawSoundPrompt(Graphics g) {
		fillColorRect(graphics, 0, 0, 176, 220, 0x80ffffff);
		fillWhite(g);
		g.setColor(9934743);

		int centerX = 88;

		g.setFont(smallFont);
		g
				.drawString(
						"(\u5173\u95ed\u97f3\u4e50\u53ef\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6)",
						centerX, 160, 17);

		// Both keys set volumeLevel, musicEnabled and actionPending together and go to state 90; the
		// first sets 4 and true, the second 0 and false.
		if (isKeyDown(65536)) {
			volumeLevel = 4;
			musicEnabled = true;
			actionPending = true;
			enterState(STATE_PRE_LOAD);
		}
		if (isKeyDown(131072)) {
			volumeLevel = 0;
			musicEnabled = false;
			actionPending = false;
			enterState(STATE_PRE_LOAD);
		}
		// Resets the loading progress on every frame this screen shows, so loading counts up from
		// 0 again afterwards.
		loadProgress = 0;
	}



	/**
	 * Draws the loading screen for modes 90 and 9, showing the percentage from loadProgress; the
	 * percent argument only decides when loading is finished.
	 */
	public void drawLoadingScreen(Graphics g, int percent) {
		if (rowHighlightImage != null) {
			rowHighlightImage = null;
		}

		if (gameMode == STATE_PRE_LOAD) {
			g.setColor(13561855);
			g.fillRect(0, 0, 176, 220);
			if (loadingSprite != null) {
				loadingSprite.draw(g);
			}
			graphics.setColor(0x000000);
			graphics.setFont(smallFont);

			graphics.drawString("\u8bfb\u53d6\u4e2d", 68, 220 - fontHeight - 10, 17);
			graphics.drawString(loadProgress + "%", 88 + 20, 220 - fontHeight - 10, 17);

		} else if (gameMode == 9) {
			g.setColor(13561855);
			g.fillRect(0, 0, 176, 220);
			if (buttonImage == null)
				buttonImage = loadImage("/anniu.png");

			if (playMode == 1) {
				drawTextLines(g, 88, 30, false, 1, 5000, 17);
			} else if (playMode == 2) {
				drawTextLines(g, 88, 22, false, 1, 5000, 17);
			} else {
				// Stage and level are shown one-based: worldIndex 0 and level 2 print 1-3.
				displayStage = worldIndex + 1;
				displayLevel = level + 1;

				if (playMode != 2) {
					graphics.drawString(loadProgress + "%", 88 + 20, 220 - fontHeight
							- 10, 17);
					graphics.setColor(0);
					graphics.setFont(smallFont);
					graphics
							.drawString(
									displayStage + "-" + displayLevel,
									88, 20,

									17);
				}

				drawTextLines(g, 88, 50, false, 1, 5000, 17);
			}

			graphics.setColor(0x000000);
			graphics.setFont(smallFont);

			graphics.drawString("\u8bfb\u53d6\u4e2d", 68, 220 - fontHeight - 10, 17);
			graphics.drawString(loadProgress + "%", 88 + 20, 220 - fontHeight - 10, 17);
		}

		// At 100% the loading tile is released; releaseLoadingSprite nulls it, so later calls do nothing.
		if (percent == 100) {
			releaseLoadingSprite();
		}
	}



	public static void releaseLoadingSprite() {
		if (loadingSprite != null) {
			// slotIndex is read from loadingSprite before the reference is cleared, so these two steps
			// must stay in this order.
			releaseShell(loadingSprite.slotIndex);
			loadingSprite = null;
		}
	}



	public static void stopTimers() {

	}



	public static void clearLevelCache() {
		// Each gliSets entry is cleared together with the renderer of the actor at the same index,
		// so actors must be at least as long as gliSets and must have an index 6.
		if (gliSets != null) {
			for (int i = 0; i < gliSets.length; i++) {
				gliSets[i] = null;
				actors[i].renderer = null;

			}
		}

		if (actors[6].renderer != null) {
			actors[6].renderer = null;

		}

	}



	/**
	 * Called once per frame. Each progress step below loads one group of images to spread the work
	 * over frames, and the null checks prevent reloading an image that is already present.
	 */
	public void updateLoading(Graphics graphics) {
		switch (loadProgress) {
		case 15:
			if (paiImage == null)
				paiImage = loadImage("/pai.png");
			if (buttonImage == null)
				buttonImage = loadImage("/anniu.png");
			if (mainStrImage == null)
				mainStrImage = loadImage("/mainStr.png");

			loadCmImages();

			break;
		case 45:
			if (shuganImage == null)
				shuganImage = loadImage("/shugan.png");
			break;
		case 55:
			if (cursorImage == null)
				cursorImage = loadImage("/chibang.png");

			break;
		case 75:
			if (mcdfImage == null)
				mcdfImage = loadImage("/mcdf.png");

			// A menu image that fails to load is skipped, leaving that slot unchanged.
			for (int i = 0; i < menuImages.length; i++) {
				try {
					menuImages[i] = Image.createImage("/menu" + i + ".png");
				} catch (IOException e) {
				}
			}

			break;
		// At 100 the next screen is chosen: returnToModeMenu leads to 104 with music, returnToMainMenu to
		// 7, otherwise 102; the first two also reset the intro animations.
		case 100:
			bgImgCreated = false;

			if (returnToModeMenu) {
				returnToModeMenu = false;
				resetMenuAnimations();
				playMusic(0, -1);
				enterState(104);
			} else if (returnToMainMenu) {
				resetMenuAnimations();
				enterState(7);
			} else {
				enterState(102);
			}

			break;
		}
		drawLoadingScreen(graphics, loadProgress);
		// The counter stops at 100, so case 100 runs again on any later call.
		loadProgress = ++loadProgress > 100 ? 100 : loadProgress;
	}



	public void drawClearScreen(Graphics g) {
		fillColorRect(graphics, 0, 0, 176, 220, 0xffffff);
		enterState(1);
	}



	/**
	 * Same rule as toggleBlink but with its own timestamp, so the title blink runs independently
	 * of the other effects.
	 */
	public static void togglePressBlink(long duration) {
		if (System.currentTimeMillis() - pressBlinkStartTime >= duration) {
			blanking = !blanking;
			pressBlinkStartTime = System.currentTimeMillis();
		}
	}



	public static void drawTitle(Graphics g) {
		togglePressBlink(200);
		graphics.setFont(smallFont);
		graphics.setColor(0x000000);
		// The background and prompt are drawn only during the non-blank half of the blink.
		if (!blanking) {
			graphics.drawImage(backgroundImage, 0, 0, 0);

			graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 190, 17);

		}
		// Any key resets the intro animations and moves to state 7.
		if (anyKeyPressed()) {
			resetMenuAnimations();
			enterState(7);
		}
	}



	/**
	 * Returns every intro animation to its start: drawOpening moves openingOffset from 320 and
	 * drawTitleSlide moves bannerOffset from -150. revealStep starts at -1 so that revealNextMenuItem's
	 * first increment lands on index 0.
	 */
	public static void resetMenuAnimations() {
		cursorY = 0;
		cursorX = 0;
		openingOffset = 320;
		openingSettled = false;
		bannerOffset = -150;
		bannerDropped = false;
		rowRevealed[0] = 0;
		rowRevealed[1] = 0;
		rowRevealed[2] = 0;
		rowRevealed[3] = 0;
		rowRevealed[4] = 0;
		rowRevealed[5] = 0;
		itemFlags[0] = false;
		itemFlags[1] = false;
		itemFlags[2] = false;
		itemFlags[3] = false;
		itemFlags[4] = false;
		itemFlags[5] = false;
		revealStep = -1;
		revealDone = false;
		if (gameMode == 7) {
			menuIndex = 0;
		} else if (gameMode == 104) {
			menuIndex = 0;
		}
		bounceCount = 3;
		bounceCountY = 3;
		bounceUp = false;
		bounceUpY = false;
		creditY = -171;
		slideOffset = 240;
		creditOffsetX = -75;
		settingsSlide = 266;
	}



	/**
	 * Drops the intro images and tiles, then asks the VM to collect garbage.
	 */
	public void releaseIntroImages() {
		if (paiImage != null) {
			paiImage = null;

		}
		if (shuganImage != null) {
			shuganImage = null;

		}
		if (cursorImage != null) {
			cursorImage = null;

		}
		if (heroActor != null) {
			heroActor = null;

		}
		if (dialogB != null) {
			dialogB = null;

		}
		if (bossActor != null) {
			bossActor = null;

		}
		if (dialogE != null) {
			dialogE = null;

		}
		if (ballActor != null) {
			ballActor = null;

		}
		if (dialogF != null) {
			dialogF = null;

		}
		if (dialogG != null) {
			dialogG = null;

		}
		if (coinActor != null) {
			coinActor = null;

		}
		if (exitActor != null) {
			exitActor = null;

		}

		System.gc();
	}



	public static void fillWhite(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 220);
	}



	public void drawOpening(Graphics g) {

		// openingOffset falls by 100 per frame from 320 (220, 120, 20, -80) and is then held at 5.
		// With bounceCount 3 it alternates between a rest frame at 5 and a rebound to 5+count*3
		// (14, 11, 8), and after the last rebound it settles at 5 and sets openingSettled to stop.
		if (!openingSettled) {
			if (openingOffset >= 5) {
				openingOffset -= 100;
				if (openingOffset <= 5) {
					if (bounceCount > 0) {

						if (bounceUp) {
							openingOffset = 5;
							openingOffset += bounceCount * 3;
							bounceCount--;
							bounceUp = false;
						} else {
							openingOffset = 5;
							bounceUp = true;
						}
					} else {
						openingOffset = 5;
						openingSettled = true;
					}
				}
			}
		}

		// The backdrop and eight copies of shuganImage are drawn every frame at fixed positions.
		g.setColor(16751886);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(shuganImage, 0, 3, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 137, 75, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 37, 123, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 9, 75, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 116, 182, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 50, 172, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 123, 121, Graphics.TOP | Graphics.LEFT);
		g.drawImage(shuganImage, 153, 30, Graphics.TOP | Graphics.LEFT);

	}



	public void drawTitleSlide(Graphics g) {
		// bannerOffset rises by 20 per frame from -150 and reaches 10 after eight frames. From
		// then on each overshoot is reset to 0, alternating with rebounds of bounceCountY pixels
		// (3, 2, 1), until bannerDropped is set at rest.
		if (!bannerDropped) {
			if ((bannerOffset += 20) > 0) {
				if (bounceCountY > 0) {
					if (bounceUpY) {
						bannerOffset = 0;

						bannerOffset += bounceCountY * 1;
						bounceCountY--;

						bounceUpY = false;
					} else {
						bannerOffset = 0;

						bounceUpY = true;
					}
				} else {
					bannerOffset = 0;
					bannerDropped = true;
				}
			}
		}

		// The whole image is drawn ending at x 88, then its 82×47 top-left region is drawn
		// mirrored (transform 2) starting at x 88, so the two halves meet at the centre.
		g.drawImage(paiImage, 88, 0, Graphics.TOP | Graphics.RIGHT);

		g.drawRegion(paiImage, 0, 0, 82, 47, 2, 88, 0, Graphics.TOP
				| Graphics.LEFT);

		// Only the top half of mainStrImage is shown, moving down with bannerOffset.
		g.drawRegion(mainStrImage, 0, 0, mainStrImage.getWidth(),

		mainStrImage.getHeight() / 2, 0, 88, 5 + bannerOffset,

		Graphics.TOP | Graphics.HCENTER);
	}



	public static void drawEmpty(Graphics graphics) {
	}



	public void revealNextMenuItem(Graphics g, byte maxStep) {

		// Once the banner has landed, each call reveals the next entry by marking rowRevealed
		// at revealStep. Past maxStep the index is clamped, the reveal stops and item 0 is selected;
		// maxStep must stay below the six entries that get reset.
		if (!revealDone) {
			if (bannerDropped) {
				revealStep++;
				if (revealStep > maxStep) {
					revealStep = maxStep;
					revealDone = true;
					itemFlags[0] = true;
				}

				rowRevealed[revealStep] = 1;

			}
		}
	}



	/**
	 * Makes the selection exclusive: all six flags are cleared and only index is set, so index
	 * must be 0 to 5.
	 */
	public void selectItemFlag(byte index) {
		itemFlags[0] = false;
		itemFlags[1] = false;
		itemFlags[2] = false;
		itemFlags[3] = false;
		itemFlags[4] = false;
		itemFlags[5] = false;
		itemFlags[index] = true;
	}

   /*
    * Draws and drives the front-end screens of a MIDP game on a 176 by 220 canvas: a main menu with
    * an exit dialog, a mode menu, and the help, about, settings, confirmation and records pages. Each
    * paint method is written to run once per frame. It draws its screen, advances its own animation
    * counters (slides, blinks, bounces, count-ups), then polls isKeyDown to move a selection or
    * call enterState, so input read in one frame shows in the next. The screens share static state such
    * as menuIndex, the soft key strip, menuImages and the digit strips, and most back actions lead to
    * state 7.
    */


    /**
     * Runs one frame of the main menu and its exit dialog. While the dialog is open, menu
     * navigation is skipped and only the dialog keys are read.
     */
    public void paintMainMenu(Graphics graphics) {
        if (rowHighlightImage == null) {
            try {
                rowHighlightImage = Image.createImage("/gameNew.png");
            } catch (IOException ignored) {}
        }
        for (int i = 0; i < 6; i++) {
            try {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
            } catch (IOException ignored) {}
        }
        // Covers the whole 176x220 screen before the layered background, decoration and header are
        // drawn.
        fillColorRect(graphics, 0, 0, 176, 220, -2133921793);
        drawOpening(graphics);
        drawTitleSlide(graphics);
        // Rows are 25 pixels apart starting at y 48, so row 2 is at y 98. The selected row gets an
        // arrow at x 29 and a mirrored copy (transform 2) at x 129, plus the highlight centred on
        // x 88 (anchor 17).
        for (int i = 0; i < 6; i++) {
            if (menuIndex == i) {
                graphics.drawImage(cursorImage, 29, 48 + 25 * i, 20);
                graphics.drawRegion(cursorImage, 0, 0, 17, 16, 2, 129, 48 + 25 * i, 20);
                graphics.drawImage(rowHighlightImage, 88, 48 + 25 * i, 17);
                graphics.drawImage(menuImages[i], 88, 50 + 25 * i, 17);
            } else {
                graphics.drawImage(menuImages[i], 88, 50 + 25 * i, 17);
            }
        }
        revealNextMenuItem(graphics, (byte) 5);
        // Left soft key label is taken from strip row 15 and anchored bottom-left (36). The right
        // label comes from row 0 and is anchored bottom-right (40) at x 176.
        graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
        graphics.drawRegion(buttonImage, 0, 0, 27, 15, 0, 176, 220, 40);
        drawEmpty(graphics);
        if (exitDialogShown) {
            fillColorRect(graphics, 0, 0, 176, 220, -2130706433);
            // After blinkTimer reaches zero, blinkPhase flips every other frame, which nudges the
            // dialog arrows by one pixel.
            blinkTimer--;
            if (blinkTimer == 0) {
                blinkPhase = !blinkPhase;
                blinkTimer = 2;
            }
            // Choice 0 puts the arrow pair around x 38 and 75, and choice 1 around x 84 and 123;
            // both sit on the same row at y 94.
            if (exitChoice == 0) {
                graphics.drawImage(exitPromptImage, 4, 60, 20);
                graphics.drawImage(cursorImage, 38 - (blinkPhase ? 1 : 0), 94, 20);
                graphics.drawRegion(cursorImage, 0, 0, 17, 16, 2, 75 + (blinkPhase ? 1 : 0), 94, 20);
            } else {
                graphics.drawImage(exitPromptImage, 4, 60, 20);
                graphics.drawImage(cursorImage, 84 - (blinkPhase ? 1 : 0), 94, 20);
                graphics.drawRegion(cursorImage, 0, 0, 17, 16, 2, 123 + (blinkPhase ? 1 : 0), 94, 20);
            }
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            // Row 45 of the strip replaces the row 0 right label while the dialog is open, as on
            // the mode and sub pages.
            graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        }
        if (!exitDialogShown) {
            // Key bits 2 or 4096 move the highlight down and bits 1 or 64 move it up; down is
            // tested first, so it wins if both are held. For example, up from row 0 wraps to 5.
            if (!isKeyDown(2) && !isKeyDown(4096)) {
                if (isKeyDown(1) || isKeyDown(64)) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                }
            } else {
                menuIndex++;
                if (menuIndex > 5) {
                    menuIndex = 0;
                }
            }
            selectItemFlag(menuIndex);
            // Key bits 65536 or 1048576 confirm. Rows 0 and 3 also reset loadProgress before
            // their state change.
            if (isKeyDown(65536) || isKeyDown(1048576)) {
                switch (menuIndex) {
                    case 0:
                        loadProgress = 0;
                        resetMenuAnimations();
                        enterState(104);
                        break;
                    case 1:
                        // Open the portal page on a separate thread so the canvas is not blocked
                        new Thread() {
                            public void run() {
                                try {
                                    Main.instance
                                            .platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                                } catch (Exception ignored) {}
                            }
                        }.start();
                        // The platform request runs on its own thread, so exitApp is called at
                        // once without waiting for it.
                        exitApp();
                        break;
                    case 2:
                        resetMenuAnimations();
                        enterState(103);
                        break;
                    case 3:
                        loadProgress = 0;
                        resetMenuAnimations();
                        enterState(22);
                        break;
                    case 4:
                        resetMenuAnimations();
                        enterState(6);
                        break;
                    case 5:
                        resetMenuAnimations();
                        enterState(97);
                        break;
                    default:
                        break;
                }
            }
            // Key bit 131072 opens the exit dialog, loading its image on first use.
            if (isKeyDown(131072)) {
                if (exitPromptImage == null) {
                    exitPromptImage = loadImage("/jiashuyouxi.png");
                }
                exitDialogShown = true;
            }
        } else {
            if (isKeyDown(4)) {
                exitChoice = 0;
            }
            if (isKeyDown(8)) {
                exitChoice = 1;
            }
            if (isKeyDown(131072)) {
                exitDialogShown = false;
            }
            // Confirming the first answer loads the last logo if needed and moves to state 60; the
            // second answer only closes the dialog.
            if (isKeyDown(1048576) || isKeyDown(65536)) {
                if (exitChoice == 0) {
                    if (splashImage == null) {
                        splashImage = loadImage("/logo/last.png");
                    }
                    enterState(60);
                } else {
                    exitDialogShown = false;
                }
            }
        }
    }



    /**
     * Runs one frame of the three-row mode menu. Rows use the same 25-pixel spacing as the main
     * menu, and each label is a 56x16 slice of modeLabelsImage at y 16 * i.
     */
    public void paintModeMenu(Graphics graphics) {
        fillColorRect(graphics, 0, 0, 176, 220, -2133921793);
        if (rowHighlightImage == null) {
            try {
                rowHighlightImage = Image.createImage("/gameNew.png");
            } catch (IOException ignored) {}
        }
        if (modeLabelsImage == null) {
            try {
                modeLabelsImage = Image.createImage("/moshi.png");
            } catch (IOException ignored) {}
        }
        drawOpening(graphics);
        drawTitleSlide(graphics);
        revealNextMenuItem(graphics, (byte) 4);
        for (int i = 0; i < 3; i++) {
            if (menuIndex == i) {
                graphics.drawImage(cursorImage, 29, 48 + 25 * i, 20);
                graphics.drawRegion(cursorImage, 0, 0, 17, 16, 2, 129, 48 + 25 * i, 20);
                graphics.drawImage(rowHighlightImage, 88, 48 + 25 * i, 17);
                graphics.drawRegion(modeLabelsImage, 0, 16 * i, 56, 16, 0, 62, 49 + 25 * i, 20);
            } else {
                graphics.drawRegion(modeLabelsImage, 0, 16 * i, 56, 16, 0, 62, 49 + 25 * i, 20);
            }
        }
        graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
        graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        drawEmpty(graphics);
        if (bannerDropped) {
            // The banner is drawn twice about x 88: once anchored top-right (24) and once mirrored
            // and anchored top-left, joining two 82-pixel halves into one. Only the lower half of
            // mainStrImage is drawn over it.
            graphics.drawImage(paiImage, 88, 0, 24);
            graphics.drawRegion(paiImage, 0, 0, 82, 47, 2, 88, 0, 20);
            graphics.drawRegion(mainStrImage, 0, mainStrImage.getHeight() / 2, mainStrImage.getWidth(),
                    mainStrImage.getHeight() / 2, 0, 88, 5, 17);
        } else {
            graphics.drawImage(paiImage, 88, 0, 24);
            graphics.drawRegion(paiImage, 0, 0, 82, 47, 2, 88, 0, 20);
            graphics.drawRegion(mainStrImage, 0, mainStrImage.getHeight() / 2, mainStrImage.getWidth(),
                    mainStrImage.getHeight() / 2, 0, 88, 5 + bannerOffset, 17);
        }
        if (!isKeyDown(2) && !isKeyDown(4096)) {
            if (isKeyDown(1) || isKeyDown(64)) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
            }
        } else {
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
        }
        selectItemFlag(menuIndex);
        // Choosing mode 0 resets continueMenuRow and mode 2 resets the three challenge counters
        // before the state change; mode 1 changes state with no reset.
        if (isKeyDown(65536) || isKeyDown(1048576)) {
            switch (menuIndex) {
                case 0:
                    playMode = 0;
                    continueMenuRow = 0;
                    enterState(110);
                    break;
                case 1:
                    playMode = 1;
                    enterState(105);
                    break;
                case 2:
                    playMode = 2;
                    worldIndex = 0;
                    level = 0;
                    trainingStep = 0;
                    enterState(9);
                    break;
                default:
                    break;
            }
        }
        if (isKeyDown(131072)) {
            resetMenuAnimations();
            enterState(7);
        }
    }



    /**
     * Runs one frame of the about page: eight lines from creditTopLine, plus a bouncing arrow while
     * more lines remain below.
     */
    public void paintAbout(Graphics graphics) {
        fillColorRect(graphics, 0, 0, 176, 220, -2133921793);
        drawOpening(graphics);
        drawPanel(graphics);
        paintExtra(graphics);
        paintPageTitle(graphics);
        drawCreditLines(graphics, creditLines[0], textScroll);
        if (creditTopLine < 26) {
            graphics.drawImage(arrowImage, 160, 180 + arrowBounce, 0);
            // arrowBounce steps 1, 2, 3, 0 and repeats, moving the arrow between y 180 and 183.
            arrowBounce = ++arrowBounce < 4 ? arrowBounce : 0;
        }
        if (isKeyDown(1048576) || isKeyDown(2)) {
            // Each down press scrolls one line, capped at 26, which keeps the last drawn index at
            // 33.
            creditTopLine = ++creditTopLine < 26 ? creditTopLine : 26;
            System.out.println("drawHelpIndex==" + creditTopLine);
        }
        if (isKeyDown(1)) {
            creditTopLine = --creditTopLine < 0 ? 0 : creditTopLine;
        }
        // Leaving clears the scroll arrow image and textScroll so the next visit starts from the
        // top.
        if (isKeyDown(131072)) {
            if (arrowImage != null) {
                arrowImage = null;
            }
            textScroll = 0;
            resetMenuAnimations();
            enterState(7);
        }
    }



    /**
     * Shared by the help, about and similar pages. Besides the title it draws the right soft key
     * label, except in state 11.
     */
    public void paintPageTitle(Graphics graphics) {
        // Slide the title in until the offset reaches zero
        if (slideOffset > 0) {
            // For example, an offset of 250 becomes 150, then 50, then clamps at 0, so the slide
            // takes three frames.
            slideOffset -= 100;
            if (slideOffset <= 0) {
                slideOffset = 0;
            }
        }
        if (gameMode == STATE_PAUSE) {
            slideOffset = 0;
        }
        if (gameMode != STATE_PAUSE) {
            graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        }
        // States 6 and 22 reuse the labels of main menu rows 4 and 3, which lead to those states.
        if (gameMode == 6) {
            graphics.drawImage(menuImages[4], 88, 10 - slideOffset, 17);
        }
        if (gameMode == 22) {
            graphics.drawImage(menuImages[3], 88, 10 - slideOffset, 17);
        }
    }



    /**
     * The text argument is not read; lines come from creditLines starting at creditTopLine, 20 pixels
     * apart from y 30, shifted up by slideOffset and down by offsetY.
     */
    public void drawCreditLines(Graphics graphics, String text, int offsetY) {
        graphics.setFont(smallFont);
        graphics.setColor(0);
        for (int line = creditTopLine; line < creditTopLine + 8; line++) {
            graphics.drawString(creditLines[line], 88, 30 - slideOffset + offsetY + (line - creditTopLine) * 20, 17);
        }
    }



    // Draws the text wrapped to maxWidth and returns the y below the last line
    public static int drawWrappedText(Graphics graphics, String text, int maxWidth, int x, int y, int lineHeight,
            int anchor) {
        // Each pass draws one line and moves y down by lineHeight. The loop ends when
        // findLineBreak reports that the rest fits and that rest has been drawn.
        while (true) {
            int breakIndex = findLineBreak(text, graphics.getFont(), maxWidth);
            if (breakIndex == 0) {
                graphics.drawString(text, x, y, anchor);
                return y + lineHeight;
            }
            String line;
            // A break found at a newline points just past it, so the newline is cut from the drawn
            // line but also skipped in the remaining text.
            if (text.charAt(breakIndex - 1) == '\n') {
                line = text.substring(0, breakIndex - 1);
            } else {
                line = text.substring(0, breakIndex);
            }
            graphics.drawString(line, x, y, anchor);
            text = text.substring(breakIndex, text.length());
            y += lineHeight;
        }
    }



    // Returns where the next line starts, or 0 if the whole text fits
    public static int findLineBreak(String text, Font font, int maxWidth) {
        // Widths are summed per character. For example, with 10-pixel characters and maxWidth 140,
        // the fifteenth character makes 150 and index 14 is returned, so 14 characters go on the
        // line. An empty text returns 0, and so does a first character wider than maxWidth, in
        // which case the caller draws the whole rest on one line.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                return i + 1;
            }
            width += font.charWidth(ch);
            if (width > maxWidth) {
                return i;
            }
        }
        return 0;
    }



    public void paintExtra(Graphics graphics) {}



    /**
     * Draws the fixed settings labels from slices of settingsImage, then the cursor, the vibration
     * marker and icons, and finally handles the keys for the active row.
     */
    public void paintSettings(Graphics graphics) {
        if (settingsSlide > 0) {
            settingsSlide -= 100;
            if (settingsSlide <= 0) {
                settingsSlide = 0;
            }
        }
        graphics.drawRegion(settingsImage, 0, 34, 88, 6, 0, 44, 78, 20);
        graphics.drawRegion(settingsImage, 5, 19, 31, 14, 0, 72, 48, 20);
        graphics.drawRegion(settingsImage, 6, 41, 31, 16, 0, 45, 109, 20);
        graphics.drawRegion(settingsImage, 40, 0, 31, 16, 0, 69, 15, 20);
        paintVolumeCursor(graphics);
        paintVibrationMarker(graphics);
        paintVibrationIcons(graphics);
        handleSettingsInput(graphics);
    }



    public void paintVolumeCursor(Graphics graphics) {
        // The y shift by settingsSlide makes the cursor slide in with the rest of the settings
        // widgets.
        graphics.drawRegion(settingsImage, 92, 1, 18, 18, 0, 42 + volumeLevel * 21, 71 - settingsSlide, 20);
    }



    /**
     * While row 2 is active, jitterPhase flips every frame and the right marker alternates between
     * x 120 and 122; otherwise it stays at x 121.
     */
    public void paintVibrationMarker(Graphics graphics) {
        if (settingsRow == 2) {
            jitterPhase = !jitterPhase;
            if (jitterPhase) {
                graphics.drawRegion(settingsImage, 38, 39, 19, 19, 0, 120, 124 - settingsSlide - 15, 20);
            } else {
                graphics.drawRegion(settingsImage, 38, 39, 19, 19, 0, 122, 124 - settingsSlide - 15, 20);
            }
        } else {
            graphics.drawRegion(settingsImage, 38, 39, 19, 19, 0, 121, 124 - settingsSlide - 15, 20);
        }
        graphics.drawRegion(settingsImage, 38, 39, 19, 19, 0, 86, 124 - settingsSlide - 15, 20);
    }



    /**
     * Only row 2 animates. The icon over the chosen option (x 82 for choice 0, x 117 for choice 1)
     * is drawn whole for the frames with blinkCounter 5..8 and as four separate pieces for 0..4.
     */
    public void paintVibrationIcons(Graphics graphics) {
        if (settingsRow == 2) {
            if (vibrationChoice == 0) {
                if (blinkCounter > 0) {
                    blinkCounter--;
                } else {
                    blinkCounter = 8;
                }
                if (blinkCounter > 4) {
                    graphics.drawRegion(settingsImage, 6, 56, 27, 19, 0, 82, 107 - settingsSlide, 20);
                }
                if (blinkCounter <= 4) {
                    graphics.drawRegion(settingsImage, 6, 56, 11, 9, 0, 79, 103 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 20, 55, 11, 11, 0, 101, 102 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 6, 66, 9, 9, 0, 79, 122 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 21, 67, 11, 8, 0, 101, 123 - settingsSlide, 20);
                }
            } else {
                if (blinkCounter > 0) {
                    blinkCounter--;
                } else {
                    blinkCounter = 8;
                }
                if (blinkCounter > 4) {
                    graphics.drawRegion(settingsImage, 6, 56, 27, 19, 0, 117, 107 - settingsSlide, 20);
                }
                if (blinkCounter <= 4) {
                    graphics.drawRegion(settingsImage, 6, 56, 11, 9, 0, 114, 103 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 20, 55, 11, 11, 0, 136, 102 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 6, 66, 9, 9, 0, 114, 122 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 21, 67, 11, 8, 0, 136, 123 - settingsSlide, 20);
                }
            }
        }
    }



    public void handleSettingsInput(Graphics graphics) {
        switch (settingsRow) {
            case 0:
                // Edge arrows are hidden at the limits: level 0 shows only the right arrow at x
                // 133, and level 4 shows only the mirrored left arrow at x 36.
                if (volumeLevel == 0) {
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 0, 133, 75 - settingsSlide, 20);
                } else if (volumeLevel == 4) {
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 2, 36, 75 - settingsSlide, 20);
                } else {
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 0, 133, 75 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 2, 36, 75 - settingsSlide, 20);
                }
                if (isKeyDown(4)) {
                    // Reaching 0 mutes (musicEnabled false). Any other level replays a sound as
                    // feedback: sound 1 in state 11, sound 0 elsewhere, and none in state 11 with
                    // mode 1.
                    volumeLevel--;
                    if (volumeLevel <= 0) {
                        volumeLevel = 0;
                        stopMusic();
                        musicEnabled = false;
                    } else {
                        musicEnabled = true;
                        stopMusic();
                        if (gameMode != STATE_PAUSE || playMode != 1) {
                            if (gameMode == STATE_PAUSE) {
                                playMusic(1, -1);
                            } else {
                                playMusic(0, -1);
                            }
                        }
                    }
                }
                if (isKeyDown(8)) {
                    // Raising past 4 clamps to 4 and breaks before stopMusic, so a press at the
                    // top changes nothing further; otherwise the same feedback rule as lowering
                    // applies.
                    musicEnabled = true;
                    volumeLevel++;
                    if (volumeLevel > 4) {
                        volumeLevel = 4;
                        break;
                    }
                    stopMusic();
                    if (gameMode == STATE_PAUSE && playMode == 1) {
                        break;
                    }
                    if (gameMode == STATE_PAUSE) {
                        playMusic(1, -1);
                        break;
                    }
                    playMusic(0, -1);
                }
                break;
            case 1:
                {
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 0, 133, 75 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 2, 36, 75 - settingsSlide, 20);
                    isKeyDown(4);
                    if (isKeyDown(8)) {
                        actionPending = true;
                    }
                    break;
                }
            case 2:
                if (isKeyDown(4)) {
                    vibrationChoice = 0;
                }
                if (isKeyDown(8)) {
                    vibrationChoice = 1;
                }
                // Key bit 1048576 commits the choice. Choice 1 turns vibration on and gives a 500
                // ms vibrate as confirmation; choice 0 turns it off.
                if (isKeyDown(1048576)) {
                    System.out.println("shakelr==" + vibrationChoice);
                    if (vibrationChoice == 1) {
                        vibrationOn = true;
                        vibrateIfEnabled(500);
                        break;
                    }
                    vibrationOn = false;
                }
                break;
            default:
                break;
        }
    }



    /**
     * Hosts the settings page. Key bit 1 selects row 0 and bit 2 selects row 2, while bit 65536
     * goes to state 7.
     */
    public void paintSettingsScreen(Graphics graphics) {
        fillColorRect(graphics, 0, 0, 176, 220, -2133921793);
        drawOpening(graphics);
        paintExtra(graphics);
        paintSettings(graphics);
        if (settingsSlide == 0) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
        }
        if (isKeyDown(65536)) {
            enterState(7);
        }
        if (isKeyDown(1)) {
            settingsRow = 0;
        }
        if (isKeyDown(2)) {
            settingsRow = 2;
        }
    }



    /**
     * Draws seven wrapped lines from textScroll at 20-pixel spacing, so helpLines needs
     * textScroll + 7 entries. With textScroll capped at 58, that means 65 entries.
     */
    public void paintHelp(Graphics graphics) {
        drawOpening(graphics);
        drawPanel(graphics);
        paintExtra(graphics);
        paintPageTitle(graphics);
        graphics.setColor(0);
        for (int i = 0; i < 7; i++) {
            drawWrappedText(graphics, helpLines[textScroll + i], 140, 88, 25 + i * 20, 20, 17);
        }
        // The scroll arrow shows while textScroll is below helpLines.length - 8.
        if (textScroll < helpLines.length - 8) {
            graphics.drawImage(arrowImage, 160, 180 + arrowBounce, 0);
            arrowBounce = ++arrowBounce < 4 ? arrowBounce : 0;
        }
        if (!isKeyDown(1048576) && !isKeyDown(2)) {
            if (isKeyDown(1)) {
                textScroll = --textScroll < 0 ? 0 : textScroll;
            }
        } else {
            textScroll = ++textScroll > 58 ? 58 : textScroll;
        }
        if (isKeyDown(131072)) {
            textScroll = 0;
            enterState(7);
        }
    }



    /**
     * Confirming only raises quitRequested for other code to act on; the back key bit 131072
     * returns to state 7.
     */
    public void paintConfirmScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        if (isKeyDown(65536)) {
            quitRequested = true;
        }
        if (isKeyDown(131072)) {
            resetMenuAnimations();
            enterState(7);
        }
    }



    /**
     * Draws the records page: five digit glyphs as row labels on the left and five counting
     * numbers on the right, all sliding in with slideOffset.
     */
    public void paintRecords(Graphics graphics) {
        if (slideOffset > 0) {
            slideOffset -= 100;
            if (slideOffset <= 0) {
                slideOffset = 0;
            }
        }
        fillColorRect(graphics, 0, 0, 176, 220, -2133921793);
        drawOpening(graphics);
        paintExtra(graphics);
        graphics.drawRegion(mcdfImage, 0, 0, 28, 15, 0, 45, 43 - slideOffset, 20);
        graphics.drawRegion(mcdfImage, 28, 0, 28, 15, 0, 106, 43 - slideOffset, 20);
        graphics.drawImage(menuImages[5], 88, 10 - slideOffset, 17);
        graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        for (int i = 1; i < 6; i++) {
            // timeDigitImages[0] is treated as 11 equal glyphs side by side. Row i uses glyph i, and
            // rows are spaced by the glyph height plus 5 pixels.
            graphics.drawRegion(timeDigitImages[0], 0 + i * timeDigitImages[0].getWidth() / 11, 0,
                    timeDigitImages[0].getWidth() / 11, timeDigitImages[0].getHeight(), 0, 53,
                    61 + i * (timeDigitImages[0].getHeight() + 5) - slideOffset, 0);
        }
        for (int i = 0; i < 5; i++) {
            Image image = timeDigitImages[1];
            int value;
            // Count each value up towards its target
            if (shownScores[i] < highScores[i]) {
                // Each frame adds scoreStep[i] while the value is below its target; once it
                // reaches the target, the target itself is shown.
                value = shownScores[i] = shownScores[i] + scoreStep[i];
            } else {
                value = highScores[i];
            }
            drawNumber(image, value, 126, 53 + i * (timeDigitImages[0].getHeight() + 5) + 25 - slideOffset,
                    timeDigitImages[0].getWidth() / 11, 0, 1, graphics);
        }
        if (isKeyDown(131072)) {
            enterState(7);
        }
    }

    /**
     * Light panel behind the page text, so the black lines stay readable on the menu backdrop.
     */
    public void drawPanel(Graphics graphics) {
        fillColorRect(graphics, 12, 22, 152, 170, -2130706433);
    }

   /*
    * Runs the whole game as one Canvas whose paint method is a state machine keyed on the static
    * gameMode: each repaint stores the Graphics, calls updateKeyState, draws and handles input for the
    * current screen, counts the frame, then releases any soft key handled this frame. Almost all
    * state is static and shared across screens and with SpriteTile, whose board, score, bonus, locked
    * and specialActive fields the play screens read and write. Screens move on only through
    * enterState. Images are loaded lazily when a screen needs them, then dropped through
    * releaseGameImages, releaseWorldImages and unloadLevelImages when play ends. The new-game, ending and
    * credits screens all clear the same run counters before returning to the title or level intro.
    */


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
            updateKeyState();
            // Logs only on the frame where the status differs from the previous paint, not on
            // every frame.
            if (lastStatus != gameMode) {
                System.out.println(new StringBuffer("===================s_gameStatus : ").append(gameMode)
                        .append("=====================").toString());
            }
            lastStatus = gameMode;
            // A status with no case draws nothing, but stateFrames still advances and soft keys are
            // still released below.
            switch (gameMode) {
                case 1:
                    paintConfirmScreen(g);
                    break;
                case 3:
                    drawSoundPrompt(g);
                    break;
                case 6:
                    paintAbout(g);
                    break;
                case 7:
                    paintMainMenu(g);
                    break;
                case 9:
                    {
                        // The scroll is advanced first so the text drawn this frame already uses
                        // the new position.
                        loadLevel();
                        drawLoadingScreen(graphics, loadProgress);
                        break;
                    }
                // Main play loop, in a fixed order: timers, then board, actors and effects are
                // drawn, then item effect, item key, chain clearing, special explosions, falling,
                // time limit, HUD and hint are handled, and finally the pause key.
                case 10:
                    updateGame();
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    if (transitionActive) {
                        drawTransition();
                        // Once drawTransition has brought the effect to (150, 146), the effect
                        // flag is cleared within 5000 ms.
                        if (transitionX == 150 && transitionY == 146) {
                            checkEffectTimeout(5000L);
                        }
                    }
                    // Use an item: clear the current selection and start its effect
                    if (isKeyDown(32768) && refreshesLeft > 0) {
                        // -1 marks no drag, mark or swap cell, so the item starts from an empty
                        // selection rather than acting on a half-finished move.
                        redSheepActive = -1;
                        blueSheepActive = -1;
                        whiteSheepActive = -1;
                        yellowSheepActive = -1;
                        yellowSheepAnim = 0;
                        redSheepAnim = 0;
                        whiteSheepAnim = 0;
                        blueSheepAnim = 4;
                        chargedFamily = -1;
                        clearedFamily = -1;
                        pickedFamily = -1;
                        // Decrements by one, and a result below zero would be clamped to 0; behind
                        // the refreshesLeft > 0 guard, a count of 1 becomes 0.
                        refreshesLeft = --refreshesLeft < 0 ? 0 : refreshesLeft;
                        // The effect starts at (51, 45) with kind 2 and runs on a 30-tick timer,
                        // which drawTransition then advances on later frames.
                        transitionX = 51;
                        transitionY = 45;
                        transitionAction = 2;
                        transitionActive = true;
                        transitionStep = 30;
                    }
                    // While the eye item's hint is on, the movable gems are marked, and the hint
                    // ends after (eyeLevel + 1) * 5 seconds.
                    if (hintActive) {
                        markMovableGems();
                        checkHintTimeout(eyeLevel);
                    }
                    if (SpriteTile.comboActive) {
                        // Scans the whole 9-row, 7-column board; the -1 and -2 checks come before
                        // the array access so a negative cell value never indexes actorShells.
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 7; col++) {
                                if (SpriteTile.board[row][col] != -1 && SpriteTile.board[row][col] != -2 && actorShells[SpriteTile.board[row][col]] != null
                                        && actorShells[SpriteTile.board[row][col]].state == 5) {
                                    // Every tile being cleared (state 5) shows the combo bonus
                                    // above it while the combo popup is active.
                                    drawComboBonus(row, col);
                                }
                            }
                        }
                    }
                    idle();
                    // Called every play frame with the limit value 2000.
                    checkTimeout(2000);
                    onIdle();
                    if (timeBonusShown) {
                        drawTimeBonusPopup();
                    }
                    // Draws the 27x15 region at (0, 75) of the button sheet, anchored bottom-left
                    // (anchor 36 is BOTTOM | LEFT) at the bottom-left screen corner.
                    graphics.drawRegion(buttonImage, 0, 75, 27, 15, 0, 0, 220, 36);
                    if (isKeyDown(65536)) {
                        // The pause screen draws the board without calling any of the update steps
                        // above, so play freezes while it is shown.
                        enterState(STATE_PAUSE);
                    }
                    break;
                case STATE_PAUSE:
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    drawPauseMenu();
                    break;
                case 16:
                    paintIntro();
                    graphics.setColor(16777215);
                    graphics.setFont(smallFont);
                    // Anchor 0 places the label's top-left corner one font height above the bottom
                    // edge.
                    graphics.drawString("\u8fd4\u56de", 136, 220 - fontHeight, 0);
                    if (isKeyDown(131072)) {
                        scrollX = 0;
                        introPage = 0;
                        // Scroll positions are cleared so the next screen that scrolls starts from
                        // the top.
                        enterState(105);
                    }
                    break;
                case 22:
                    paintHelp(g);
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
                    if (!isKeyDown(65536) && !isKeyDown(1048576)) {
                        if (isKeyDown(131072)) {
                            exitApp();
                        }
                        break;
                    }
                    // Open the portal page in the platform browser, then quit
                    new Thread() {
                        // The request runs on its own thread so it does not hold up painting; any
                        // exception from it is swallowed.
                        public void run() {
                            try {
                                Main.instance
                                        .platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                            } catch (Exception e) {}
                        }
                    }.start();
                    // exitApp is called straight away without waiting for the request thread to
                    // finish.
                    exitApp();
                    break;
                case STATE_PRE_LOAD:
                    updateLoading(g);
                    break;
                // The board is still updated and drawn, but a full-screen black fill then covers
                // it, so only the message and button are visible.
                case 92:
                    updateGame();
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01", 88, 100, 17);
                    graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
                    if (isKeyDown(65536)) {
                        // Dropping these references lets the images be collected; case 106 reloads
                        // buttonImage if it is null before the next level loads.
                        if (dialogImage != null) {
                            dialogImage = null;
                        }
                        if (buttonImage != null) {
                            buttonImage = null;
                        }
                        releaseGameImages();
                        unloadLevelImages();
                        // Leaves play for the level result screen, which decides whether to
                        // advance to the next level or chapter.
                        enterState(107);
                    }
                    break;
                // Same layout as the clear screen; confirming goes to the failure dialog in case
                // 108 rather than straight back to a menu.
                case 93:
                    updateGame();
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.drawString("\u5f88\u9057\u61be\uff0c\u5931\u8d25\u4e86\uff01", 88, 110, 17);
                    graphics.drawString("\u7ee7\u7eed", 0, 220 - fontHeight, 0);
                    if (isKeyDown(65536)) {
                        enterState(108);
                    }
                    break;
                case 97:
                    paintRecords(g);
                    break;
                case 100:
                    drawClearScreen(g);
                    break;
                case 102:
                    drawTitle(g);
                    break;
                case 103:
                    paintSettingsScreen(g);
                    break;
                case 104:
                    paintModeMenu(g);
                    break;
                case 105:
                    paintWorldMap();
                    handleWorldMapKeys();
                    break;
                case 106:
                    // Reloads the button sheet if an earlier screen released it; an IOException is
                    // caught by the surrounding catch, which prints it.
                    if (buttonImage == null) {
                        buttonImage = Image.createImage("/anniu.png");
                    }
                    paintUpgrade();
                    break;
                case 107:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawResultScreen();
                    if (isKeyDown(65536)) {
                        // Mode 1 leaves for the result screen in case 114 instead of advancing the
                        // level.
                        if (playMode == 1) {
                            releaseGameImages();
                            unloadLevelImages();
                            enterState(114);
                            break;
                        }
                        if (playMode == 0) {
                            // With N levels in the current chapter, finishing level N-1 makes
                            // level equal N, which is greater than N-1, so the chapter
                            // advances and level wraps to 0.
                            level++;
                            // Pre-increments and caps: a progress of 38 becomes 39, and 39 stays
                            // at 39.
                            progress = ++progress < 39 ? progress : 39;
                            if (level > levelsPerChapter[worldIndex] - 1) {
                                // The chapter is capped at 3; reaching 3 means every chapter is
                                // done, so records are saved and the ending screen in case 118
                                // takes over.
                                worldIndex = ++worldIndex > 3 ? 3 : worldIndex;
                                if (worldIndex >= 3) {
                                    stopMusic();
                                    playMusic(0, -1);
                                    enterState(118);
                                    return;
                                }
                                chapterCleared = true;
                                level = 0;
                            } else {
                                chapterCleared = false;
                            }
                            // The save is written after level and chapter have advanced, so
                            // continuing later resumes at the next level, not the one just
                            // cleared.
                            if (playMode == 0) {
                                savedChapter = worldIndex;
                                savedLevel = level;
                                savedScore = SpriteTile.score;
                                saveGameData();
                            }
                            // A new chapter goes through the level intro in case 105 with the card
                            // image loaded, while a level inside the same chapter goes straight to
                            // loading in case 106.
                            if (chapterCleared) {
                                resetTransition();
                                cancelDrag();
                                stopMusic();
                                playMusic(0, -1);
                                if (paiImage == null) {
                                    paiImage = loadImage("/pai.png");
                                }
                                enterState(105);
                                break;
                            }
                            resetTransition();
                            cancelDrag();
                            stopMusic();
                            playMusic(0, -1);
                            enterState(106);
                        }
                    }
                    break;
                // Failure dialog drawn over the frozen board: confirm retries the same level,
                // because level is unchanged, and the back key releases everything and
                // returns to the title.
                case 108:
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    fillColorRect(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
                    // The dialog is drawn 20 pixels wider than the dialog image here.
                    showDialogBox(44, 110, dialogImage.getWidth() + 20, dialogImage.getHeight());
                    if (dialogBoxShown) {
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
                    if (isKeyDown(65536)) {
                        resetTransition();
                        cancelDrag();
                        enterState(106);
                    }
                    if (isKeyDown(131072)) {
                        releaseGameImages();
                        releaseWorldImages();
                        unloadLevelImages();
                        returnToModeMenu = true;
                        resetTutorial();
                        loadLogoImages();
                        enterState(STATE_PRE_LOAD);
                    }
                    break;
                case 109:
                    paintHelpText();
                    // Two help pages: the first confirm moves to page 1 and loads textTable[97]
                    // wrapped to 170 pixels, and a confirm on page 1 clears the help state and
                    // goes to case 16.
                    if (introScroll == 1 && (isKeyDown(65536) || isKeyDown(1048576))) {
                        introScroll = 0;
                        dialogText = null;
                        enterState(16);
                    } else if (isKeyDown(65536) || isKeyDown(1048576)) {
                        // Increments and caps at 1, so the page index only ever holds 0 or 1.
                        introScroll = ++introScroll > 1 ? 1 : introScroll;
                        setText(textTable[97], 170);
                        helpScroll = 0;
                        rankOffset = 0;
                    }
                    if (isKeyDown(131072)) {
                        enterState(104);
                    }
                    break;
                case 110:
                    paintContinueMenu();
                    if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
                        // Option 0 asks for confirmation of a new game in case 117, and option 1
                        // resumes from the saved chapter, level and score.
                        if (continueMenuRow == 0) {
                            enterState(117);
                        } else if (continueMenuRow == 1) {
                            // No saved progress to continue from
                            if (savedChapter == 0 && savedLevel == 0) {
                                return;
                            }
                            worldIndex = savedChapter;
                            level = savedLevel;
                            SpriteTile.score = savedScore;
                            // Progress at resume time is recorded, and the per-run statistics
                            // below start from zero for the resumed run.
                            freePoints = progress;
                            timeLevel = 0;
                            crossLevel = 0;
                            lightningLevel = 0;
                            eyeLevel = 0;
                            blueSheepLevel = 0;
                            redSheepLevel = 0;
                            whiteSheepLevel = 0;
                            yellowSheepLevel = 0;
                            for (int i = 0; i < slotLevels.length; i++) {
                                slotLevels[i] = 0;
                            }
                            enterState(105);
                        }
                        if (menuOptionsImage != null) {
                            menuOptionsImage = null;
                        }
                    }
                    if (isKeyDown(131072)) {
                        enterState(104);
                    }
                    break;
                case 111:
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    // The offset moves by the current speed and is clamped at 0, and then the
                    // speed drops by 5 but never below 5; from offset -100 and speed 30 the
                    // offsets run -70, -45, -25, -10, 0.
                    dialogSlideY = (dialogSlideY += slideSpeed) > 0 ? 0 : dialogSlideY;
                    slideSpeed = (slideSpeed -= 5) < 5 ? 5 : slideSpeed;
                    if (dialogSlideY == 0) {
                        // The dialog and the blinking go image appear only once the slide has
                        // reached 0.
                        showDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
                        if (dialogBoxShown) {
                            graphics.drawImage(arrowImage, 160, 190 + arrowBounce, 0);
                            // Cycles 0, 1, 2, 0, so the go image bobs by up to two pixels.
                            arrowBounce = ++arrowBounce < 3 ? arrowBounce : 0;
                        }
                    }
                    if (isKeyDown(1048576)) {
                        comboCount2 = 0;
                        // The first level of the first chapter goes through the guide screen in
                        // case 113 before play starts.
                        if (worldIndex == 0 && level == 0) {
                            enterState(113);
                            inTraining = true;
                            break;
                        }
                        enterState(10);
                        startLevel();
                        inputLocked = false;
                        inTraining = false;
                    }
                    break;
                case 112:
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    drawTimeUpScreen();
                    break;
                case 113:
                    updateGame();
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    arrowBounce = ++arrowBounce < 3 ? arrowBounce : 0;
                    showDialogBox(44, 160, dialogImage.getWidth(), dialogImage.getHeight());
                    if (dialogBoxShown) {
                        graphics.drawImage(arrowImage, 160, 190 + arrowBounce + 5, 0);
                        drawTrainingPanel();
                    }
                    // In every mode except 2 a skip button is drawn, and pressing 65536 starts the
                    // clock, unlocks SpriteTile, starts play and parks trainingPointer at -25600,
                    // -25600.
                    if (playMode != 2) {
                        graphics.drawRegion(buttonImage, 1, 62, 26, 12, 0, 1, 205, 20);
                        if (isKeyDown(65536)) {
                            gameTimer.unfreeze();
                            SpriteTile.scriptHalted = false;
                            enterState(10);
                            startLevel();
                            inputLocked = false;
                            inTraining = false;
                            comboCount2 = 0;
                            trainingPointer.posX = -25600;
                            trainingPointer.posY = -25600;
                            // Restarting the guide step means the guide begins from its first step
                            // the next time it is shown.
                            scrollOffsetY = 0;
                        }
                    }
                    break;
                case 114:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawRankScreen();
                    graphics.drawRegion(buttonImage, 0, 91, 27, 14, 0, 0, 205, 20);
                    g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    // Replaying clears the score to 0 before the level reloads in case 106.
                    if (isKeyDown(65536)) {
                        resetTransition();
                        cancelDrag();
                        SpriteTile.score = 0;
                        enterState(106);
                        if (mcdfImage != null) {
                            mcdfImage = null;
                        }
                    }
                    if (isKeyDown(131072)) {
                        releaseGameImages();
                        releaseWorldImages();
                        unloadLevelImages();
                        returnToModeMenu = true;
                        loadLogoImages();
                        enterState(STATE_PRE_LOAD);
                        if (mcdfImage != null) {
                            mcdfImage = null;
                        }
                    }
                    break;
                case 115:
                    paintActors(g);
                    renderGame();
                    drawBanner();
                    paintTutorialEnd();
                    break;
                case 116:
                    paintFadeOut();
                    break;
                case 117:
                    // Confirming starts a new game: every saved and per-run value, score and rank
                    // slot is cleared before the level intro.
                    fillColorRect(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    showDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
                    if (dialogBoxShown) {
                        drawTextLines(g, 88, 75, false, 1, 5000, 17);
                        graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
                        graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    }
                    // Start a new game and wipe all saved progress
                    if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
                        playMode = 0;
                        worldIndex = 0;
                        level = 0;
                        savedChapter = 0;
                        savedLevel = 0;
                        trainingStep = 0;
                        freePoints = 0;
                        progress = 0;
                        timeLevel = 0;
                        crossLevel = 0;
                        lightningLevel = 0;
                        eyeLevel = 0;
                        blueSheepLevel = 0;
                        redSheepLevel = 0;
                        whiteSheepLevel = 0;
                        yellowSheepLevel = 0;
                        SpriteTile.score = 0;
                        SpriteTile.bonusPool = 0;
                        savedScore = 0;
                        // Only the first eight rank slots are cleared, so slotSeen must hold at
                        // least eight entries.
                        for (int i = 0; i < 8; i++) {
                            slotSeen[i] = -1;
                        }
                        for (int i = 0; i < slotLevels.length; i++) {
                            slotLevels[i] = 0;
                        }
                        inTraining = true;
                        resetGameData();
                        enterState(105);
                    }
                    if (isKeyDown(131072)) {
                        enterState(110);
                    }
                    break;
                // Ending screen: once victoryScroll scrolls to -250 or below it moves on to the credits
                // in case 119 by itself, and the back key resets to a fresh game at the title.
                case 118:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintVictory();
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    if (victoryScroll <= -250) {
                        releaseGameImages();
                        releaseWorldImages();
                        unloadLevelImages();
                        enterState(119);
                    }
                    if (isKeyDown(131072)) {
                        releaseGameImages();
                        releaseWorldImages();
                        unloadLevelImages();
                        returnToMainMenu = true;
                        playMode = 0;
                        worldIndex = 0;
                        level = 0;
                        savedChapter = 0;
                        savedLevel = 0;
                        trainingStep = 0;
                        freePoints = 0;
                        progress = 0;
                        timeLevel = 0;
                        crossLevel = 0;
                        lightningLevel = 0;
                        eyeLevel = 0;
                        blueSheepLevel = 0;
                        redSheepLevel = 0;
                        whiteSheepLevel = 0;
                        yellowSheepLevel = 0;
                        SpriteTile.score = 0;
                        SpriteTile.bonusPool = 0;
                        savedScore = 0;
                        for (int i = 0; i < 8; i++) {
                            slotSeen[i] = -1;
                        }
                        for (int i = 0; i < slotLevels.length; i++) {
                            slotLevels[i] = 0;
                        }
                        inTraining = true;
                        resetGameData();
                        loadLogoImages();
                        enterState(STATE_PRE_LOAD);
                    }
                    break;
                // Credits screen; only the back key leaves it, with the same full reset as the
                // ending.
                case 119:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    paintCredits();
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
                    if (isKeyDown(131072)) {
                        returnToMainMenu = true;
                        playMode = 0;
                        worldIndex = 0;
                        level = 0;
                        savedChapter = 0;
                        savedLevel = 0;
                        trainingStep = 0;
                        freePoints = 0;
                        progress = 0;
                        timeLevel = 0;
                        crossLevel = 0;
                        lightningLevel = 0;
                        eyeLevel = 0;
                        blueSheepLevel = 0;
                        redSheepLevel = 0;
                        whiteSheepLevel = 0;
                        yellowSheepLevel = 0;
                        SpriteTile.score = 0;
                        SpriteTile.bonusPool = 0;
                        savedScore = 0;
                        for (int i = 0; i < 8; i++) {
                            slotSeen[i] = -1;
                        }
                        for (int i = 0; i < slotLevels.length; i++) {
                            slotLevels[i] = 0;
                        }
                        inTraining = true;
                        resetGameData();
                        loadLogoImages();
                        enterState(STATE_PRE_LOAD);
                    }
                    break;
                default:
                    break;
            }
            // Skipped when a case throws, because the exception jumps straight to the catch.
            stateFrames++;
        } catch (Exception e) {
            // Any exception thrown by a screen is printed instead of escaping paint, and the key
            // release below still runs.
            e.printStackTrace();
        }
        // Release the soft keys once they have been handled this frame
        if (isKeyDown(65536)) {
            keyReleased(-6);
        } else if (isKeyDown(131072)) {
            keyReleased(-7);
        }
        g.setColor(16777215);
    }



    /**
     * Blinking end-of-tutorial dialog over the board; confirming releases all game and world
     * images and the board, resets the tutorial and menu, and returns to the title.
     */
    public void paintTutorialEnd() {
        fillColorRect(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
        showDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
        if (dialogBoxShown) {
            graphics.setFont(smallFont);
            graphics.setColor(255);
            graphics.fillRect(38, 95, 100, 30);
            graphics.setColor(16777215);
            graphics.drawString("\u6559\u5b66\u7ed3\u675f", 88, 100, 17);
        }
        if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
        }
        if (isKeyDown(65536)) {
            releaseGameImages();
            releaseWorldImages();
            unloadLevelImages();
            returnToModeMenu = true;
            resetTutorial();
            loadLogoImages();
            enterState(STATE_PRE_LOAD);
        }
    }



    /**
     * Draws the two-option continue menu with mirrored arrows beside the selected row, and moves
     * the selection on key masks 2 and 1.
     */
    public void paintContinueMenu() {
        fillColorRect(graphics, 0, 0, 176, 220, -2133921793);
        drawOpening(graphics);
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
        graphics.drawImage(cursorImage, 5 - arrowOffset, 70 + continueMenuRow * 30, 0);
        // Transform 2 is Sprite.TRANS_MIRROR, so the right arrow faces the left one; the two
        // arrows move apart as arrowOffset grows and snap back after 3.
        graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, 148 + arrowOffset, 70 + continueMenuRow * 30, 0);
        arrowOffset = ++arrowOffset > 3 ? 0 : arrowOffset;
        // With no save and the disabled second option selected, only the back button is offered.
        if (savedChapter == 0 && savedLevel == 0 && continueMenuRow == 1) {
            graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        } else {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
        }
        if (isKeyDown(2)) {
            // Both directions wrap within the two options: down from 1 goes to 0, and up from 0
            // goes to 1.
            continueMenuRow = ++continueMenuRow > 1 ? 0 : continueMenuRow;
        }
        if (isKeyDown(1)) {
            continueMenuRow = --continueMenuRow < 0 ? 1 : continueMenuRow;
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
            if (arrowImage == null) {
                arrowImage = Image.createImage("/gs_go.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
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
        if (arrowImage != null) {
            arrowImage = null;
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
        textLines = wrapText(text, width, Font.getDefaultFont());
    }

    /**
     * The next load builds a new board, so a gem still held by the cursor is let go.
     */
    public static void cancelDrag() {
        SpriteTile.dragging = false;
    }

    /**
     * Ends the guide and training before returning to the menus, so the next level does not start
     * with the cursor gated by a training step.
     */
    public static void resetTutorial() {
        inTraining = false;
        trainingStep = 0;
        trainingAdvanced = false;
        inputLocked = false;
        SpriteTile.scriptHalted = false;
    }

    /**
     * Starts play on the board that is already built: the level clock begins counting down.
     */
    public static void startLevel() {
        gameTimer.unfreeze();
    }

    /**
     * The red sheep has just added (redSheepLevel + 1) * 10 seconds to the clock: the added seconds rise
     * above the clock for about a second, then timeBonusShown is cleared.
     */
    public static void drawTimeBonusPopup() {
        drawNumber(timeDigitImages[0], (redSheepLevel + 1) * 10, 126, 160 - hintFrames, 9, 0, 1, graphics);
        hintFrames++;
        if (hintFrames > 12) {
            hintFrames = 0;
            timeBonusShown = false;
        }
    }

   /*
    * Draws the game's fixed 176x220 screens (intro, help, chapter menu, victory, credits and the
    * upgrade screen) through the shared static Graphics graphics, and keeps progress and save arrays in
    * MIDP record stores. Each paint method draws one frame and, in the same call, reads keys through
    * isKeyDown and switches screens with enterState. Most state is static, so the menu, the upgrade
    * screen and the record-store methods all read and write the same selection, chapter, stage and
    * slot-level fields. The upgrade screen must be left through its exit branch, which commits levels
    * before the next state starts.
    */


	// Splits text into lines that fit maxWidth, also breaking at '\n'.
	public static String[] wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		if (font == null) {
			font = Font.getDefaultFont();
		}
		// Set after a line that was cut by width alone; if the next segment then begins with '\n',
		// the empty line it would add is dropped instead of showing a blank row.
		int skipEmpty = 0;
		int length = text.length();
		int count = 0;
		int start = 0;
		// At least one character is taken per pass, so the loop always advances even when a single
		// character is wider than maxWidth; an empty text yields an empty array.
		while (start < length) {
			// Grows count until taking one more character would reach maxWidth or run past the end
			// of the text, so count characters fit.
			do {
				count++;
			} while (count + start < length && font.substringWidth(text, start, count + 1) < maxWidth);
			int end = length - start > count ? start + count : length;
			String line = text.substring(start, end);
			int newline = line.indexOf(10);
			if (newline == -1) {
				skipEmpty = 1;
				lines.addElement(line);
			} else {
				// Sets end to start + newline + 1 so the next segment starts just after the '\n';
				// for "ab\ncd" on a wide font, count is 5, newline is 2, end becomes 3, and the
				// lines are "ab" and "cd".
				end = end - (line.length() - newline) + 1;
				line = line.substring(0, newline);
				if (skipEmpty != 0 && line.length() == 0) {
					skipEmpty = 0;
				} else {
					skipEmpty = 0;
					lines.addElement(line);
				}
			}
			start = end;
			count = 0;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}



	/**
	 * Advances textLineIndex by step once interval milliseconds have passed since the last advance,
	 * but only when scroll is true; every caller here passes false, so it just draws from
	 * textLineIndex down, 20 pixels per line.
	 */
	public static void drawTextLines(Graphics g, int x, int y, boolean scroll, int step, int interval, int anchor) {
		if (scroll && System.currentTimeMillis() - lastScrollTime >= interval) {
			textLineIndex += step;
			lastScrollTime = System.currentTimeMillis();
		}
		for (int line = textLineIndex; line < textLines.length; line++) {
			drawColoredString(g, textLines[line], x, y + (line - textLineIndex) * 20, 16711680, 16777215, anchor);
		}
	}



	public static void drawColoredString(Graphics g, String text, int x, int y, int color, int outlineColor,
			int anchor) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}



	/**
	 * The background slides down one pixel per frame, drawn at y = introScroll - 170, and stops at
	 * 120, or at 200 on page 2; the clip keeps it inside the 115-pixel band starting at y 31.
	 */
	public void paintIntro() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(16777215);
		graphics.setClip(0, 31, 176, 115);
		graphics.drawImage(worldImage, 0, -170 + introScroll, 20);
		if (introPage == 2) {
			introScroll = ++introScroll > 200 ? 200 : introScroll;
		} else {
			introScroll = ++introScroll > 120 ? 120 : introScroll;
		}
		prepareText();
		drawTextLines(graphics, 88, 110, false, 1, 5000, 17);
		resetClip();
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		graphics.drawString("\u786e\u5b9a", 20, 220 - fontHeight, 0);
		// On page 2, either key ends the intro and moves to state 105; on pages 0 and 1 it
		// advances introPage and shows textTable[98 + introPage] for the new page, so page 2 is
		// never wrapped back to 0 by this branch.
		if (introPage == 2 && (isKeyDown(65536) || isKeyDown(1048576))) {
			scrollX = 0;
			introPage = 0;
			enterState(105);
		} else if (isKeyDown(65536) || isKeyDown(1048576)) {
			scrollX = 0;
			helpScroll = 0;
			introPage = ++introPage < 3 ? introPage : 0;
			setText(textTable[98 + introPage], 170);
		}
	}



	/**
	 * Each call grows fadeWidth and fadeHeight by 20 up to 300; starting from 0 that takes 15
	 * calls, and the call that finds 300 switches to state 109.
	 */
	public void paintFadeOut() {
		fillColorRect(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
		if (fadeWidth == 300) {
			enterState(109);
		} else {
			fadeWidth = (fadeWidth += 20) < 300 ? fadeWidth : 300;
			fadeHeight = (fadeHeight += 20) < 300 ? fadeHeight : 300;
			delay(1000);
		}
	}



	/**
	 * Draws the text from y 30 on a solid background with both soft-key labels; this method
	 * handles no keys.
	 */
	public void paintHelpText() {
		graphics.setColor(18176);
		graphics.fillRect(0, 0, 176, 220);
		drawTextLines(graphics, 88, 30, false, 1, 5000, 17);
		resetClip();
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		graphics.drawString("\u786e\u5b9a", 20, 220 - fontHeight, 0);
		graphics.drawString("\u8fd4\u56de", 131, 220 - fontHeight, 0);
	}



	public void paintWorldMap() {
		graphics.drawImage(worldImage, 0, 0, 0);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Anchor 24 is TOP|RIGHT, so the frame ends at the centre line; the region drawn with
		// transform 2 (mirror) and TOP|LEFT then copies its 82x47 corner onto the right half.
		graphics.drawImage(paiImage, 88, 0, 24);
		graphics.drawRegion(paiImage, 0, 0, 82, 47, 2, 88, 0, 20);
		graphics.setColor(16711680);
		graphics.setFont(smallFont);
		graphics.drawString(infoText, 88, 3, 17);
		drawTip();
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the two soft-key icons to
		// the lower corners.
		graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
		graphics.drawRegion(buttonImage, 0, 45, 27, 15, 0, 176, 220, 40);
		// In mode 0 the cursor is pinned to the current chapter, and handleWorldMapKeys ignores the
		// movement keys.
		if (playMode == 0) {
			selection = worldIndex;
		}
		drawCursor(selection);
	}



	public void drawCursor(int index) {
		graphics.drawImage(cmImages[7], cursorPositions[index][0], cursorPositions[index][1] + cursorBounce, 0);
		// Cycles 0, 1, 2, 3, 0, so the cursor bobs over four pixels.
		cursorBounce = ++cursorBounce > 3 ? 0 : cursorBounce;
	}



	// Slides the tip panel down, swaps the tip, then slides it back up.
	public void drawTip() {
		graphics.drawImage(cmImages[4], 88, 220 - tipOffset, 17);
		graphics.setColor(12254835);
		graphics.setFont(smallFont);
		graphics.drawString(tips[tipIndex], 88, 220 - tipOffset + 3, 17);
		// While changing, the panel sinks with a speed rising to 5; at offset 0 it is fully
		// hidden, the text is swapped to the current selection, and the panel then rises again
		// with its speed easing down to 2.
		if (tipChanging) {
			tipOffset = (tipOffset -= tipSpeed) < 0 ? 0 : tipOffset;
			tipSpeed = ++tipSpeed > 5 ? 5 : tipSpeed;
			if (tipOffset == 0) {
				tipIndex = selection;
				tipChanging = false;
				tipSpeed = 5;
			}
		} else {
			tipOffset = (tipOffset += tipSpeed) > cmImages[4].getHeight() ? cmImages[4].getHeight() : tipOffset;
			tipSpeed = --tipSpeed < 2 ? 2 : tipSpeed;
		}
	}



	public void handleWorldMapKeys() {
		// In mode 1 the highlighted entry becomes the chapter before moving to state 106; in mode
		// 0 chapter is kept as it is.
		if (isKeyDown(65536) || isKeyDown(1048576)) {
			if (playMode == 1) {
				worldIndex = selection;
			}
			enterState(106);
		}
		if (isKeyDown(131072)) {
			// Returning to a running game reloads level, sprites and resources before resuming the
			// loop in state 90; otherwise progress is reset and stage 0 is started before state
			// 104.
			if (chapterCleared) {
				releaseGameImages();
				releaseWorldImages();
				unloadLevelImages();
				returnToModeMenu = true;
				loadLogoImages();
				enterState(STATE_PRE_LOAD);
			} else {
				resetGame();
				playMusic(0, -1);
				enterState(104);
			}
		}
		if (playMode != 0) {
			// Moves through the four entries with wrap-around and sets tipChanging, which makes
			// drawTip hide the panel before showing the new tip.
			if (isKeyDown(2) || isKeyDown(8)) {
				selection = --selection < 0 ? 3 : selection;
				tipChanging = true;
			}
			if (isKeyDown(1) || isKeyDown(4)) {
				selection = ++selection < 4 ? selection : 0;
				tipChanging = true;
			}
		}
	}



	public static void paintVictory() {
		graphics.setClip(0, 70, 176, 165);
		graphics.setColor(3355443);
		graphics.fillRect(0, 70, 176, 165);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		graphics.drawString("\u6e38\u620f\u80dc\u5229", 88, 110, 17);
		victoryScroll = --victoryScroll < -250 ? -250 : victoryScroll;
	}



	public static void paintCredits() {
		graphics.setClip(0, 70, 176, 165);
		graphics.setColor(3355443);
		graphics.fillRect(0, 70, 176, 165);
		graphics.setFont(smallFont);
		graphics.setColor(0);
		graphics.drawString("\u606d\u559c\u901a\u5173\uff01", 88, 5 + creditScroll, 17);
		// Draws seven lines from creditTopLine, so creditLines must hold at least creditTopLine + 7
		// entries.
		for (int line = creditTopLine; line < creditTopLine + 7; line++) {
			graphics.drawString(creditLines[line], 88, 30 + (line - creditTopLine) * 20 + creditScroll, 17);
		}
		// Scrolls two pixels per frame and stops at -720, which is reached after 360 frames.
		creditScroll = (creditScroll -= 2) < -720 ? -720 : creditScroll;
	}



	/**
	 * Returns false when the store is new or empty, or when anything throws; otherwise fills
	 * highScores from the first record the enumeration returns.
	 */
	public static boolean loadHighScores() {
		try {
			RecordStore store = RecordStore.openRecordStore(rankingStoreName, true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
			DataInputStream input = new DataInputStream(stream);
			for (byte index = 0; index < highScores.length; index++) {
				// read() gives each byte as 0..255, or -1 once the record is shorter than
				// highScores.
				highScores[index] = input.read();
			}
			input.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}



	public static void saveHighScores() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			for (byte index = 0; index < highScores.length; index++) {
				// DataOutputStream.write(int) keeps only the low eight bits of each value.
				output.write(highScores[index]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bytes = stream.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore(rankingStoreName, true);
			// The store holds a single record: it is added when the store is empty and overwritten
			// in place afterwards.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}



	public static void save() {
		saveHighScores();
	}



	public static void load() {
		loadHighScores();
	}



	public static void saveGameData() {
		try {
			RecordStore store = RecordStore.openRecordStore("GameData", true);
			gameDataBuffer[0] = (byte) savedChapter;
			gameDataBuffer[1] = (byte) savedLevel;
			gameDataBuffer[2] = (byte) progress;
			gameDataBuffer[3] = (byte) savedScore;
			if (store.getNumRecords() == 0) {
				store.addRecord(gameDataBuffer, 0, gameDataBuffer.length);
			} else {
				// Record ids start at 1 in a record store, so the first record ever added has id
				// 1.
				store.setRecord(1, gameDataBuffer, 0, gameDataBuffer.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private static void loadGameData() {
		try {
			RecordStore store = RecordStore.openRecordStore("GameData", true);
			// When the store is empty, the four progress fields keep whatever values they already
			// hold.
			if (store.getNumRecords() > 0) {
				store.getRecord(1, gameDataBuffer, 0);
				savedChapter = gameDataBuffer[0];
				savedLevel = gameDataBuffer[1];
				progress = gameDataBuffer[2];
				savedScore = gameDataBuffer[3];
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Zeroes the progress counters and writes them out at once, so the stored record is cleared as
	 * well.
	 */
	private static void resetGameData() {
		savedChapter = 0;
		savedLevel = 0;
		progress = 0;
		savedScore = 0;
		saveGameData();
	}



	/**
	 * Draws the eight upgrade slots with their levels, the free-point count and slot descriptions,
	 * then either runs the new-slot popup or handles moving between slots, editing levels and
	 * leaving the screen.
	 */
	public void paintUpgrade() {
		fillColorRect(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		// In story mode any slot flagged 0 whose slotSeen is still -1 raises the popup; it is
		// always suppressed on chapter 0, stage 0.
		if (playMode == 0) {
			for (int slot = 0; slot < 8; slot++) {
				if (levelData[worldIndex][level][4 + slot] == 0 && slotSeen[slot] == -1) {
					newSlotPopup = true;
				}
			}
		}
		if (worldIndex == 0 && level == 0) {
			newSlotPopup = false;
		}
		// upgradeImages[2] is a strip of eight icon columns, one per slot; its upper half is used
		// in mode 1 and for available slots, and its lower half for slots flagged -1.
		for (int slot = 0; slot < slotPositions.length; slot++) {
			graphics.drawRegion(upgradeImages[5], 0, 0, upgradeImages[5].getWidth() / 2, upgradeImages[5].getHeight(), 0,
					slotPositions[slot][0], slotPositions[slot][1], 0);
			if (playMode == 1) {
				graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else if (levelData[worldIndex][level][4 + slot] == -1) {
				graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot,
						upgradeImages[2].getHeight() / 2, upgradeImages[2].getWidth() / 8,
						upgradeImages[2].getHeight() / 2, 0, slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else {
				graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			}
			graphics.drawImage(upgradeImages[6], slotPositions[slot][0] + 2,
					slotPositions[slot][1] + upgradeImages[5].getHeight(), 0);
		}
		// The right half of upgradeImages[5] drawn over the selected slot marks it, and
		// upgradeImages[10] is added on top while that slot is being edited.
		graphics.drawRegion(upgradeImages[5], upgradeImages[5].getWidth() / 2, 0, upgradeImages[5].getWidth() / 2,
				upgradeImages[5].getHeight(), 0, slotPositions[slotIndex][0], slotPositions[slotIndex][1], 0);
		if (slotEditing) {
			graphics.drawImage(upgradeImages[10], slotPositions[slotIndex][0], slotPositions[slotIndex][1], 0);
		}
		// Second pass: draws the arrow at +6, the mirrored arrow at +23 and the level number
		// between them, and redraws each icon so it stays above the selection frame.
		for (int slot = 0; slot < slotPositions.length; slot++) {
			graphics.drawRegion(upgradeImages[4], 0, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 0,
					slotPositions[slot][0] + 6, slotPositions[slot][1] + upgradeImages[5].getHeight() + 4, 0);
			if (playMode == 1) {
				graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else if (levelData[worldIndex][level][4 + slot] == -1) {
				graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot,
						upgradeImages[2].getHeight() / 2, upgradeImages[2].getWidth() / 8,
						upgradeImages[2].getHeight() / 2, 0, slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else {
				graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			}
			graphics.drawRegion(upgradeImages[4], 0, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 2,
					slotPositions[slot][0] + 23, slotPositions[slot][1] + upgradeImages[5].getHeight() + 4, 0);
			drawNumber(upgradeImages[8], slotLevels[slot], slotPositions[slot][0] + 17,
					slotPositions[slot][1] + upgradeImages[5].getHeight() + 4, 7, 0, 2, graphics);
		}
		graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
		graphics.drawImage(upgradeImages[1], 88, 3, 17);
		graphics.drawImage(cmImages[4], 88, 220 - cmImages[4].getHeight(), 17);
		if (warningBlink == 5 || warningBlink == 1 || warningBlink == 3) {
			graphics.drawImage(upgradeImages[3], 75, 220 - upgradeImages[3].getHeight(), 17);
			drawNumber(upgradeImages[9], freePoints, 107, 220 - upgradeImages[9].getHeight() - 2, 10, 0, 2, graphics);
		}
		if (showWarning) {
			advanceCounter(100);
		}
		if (!newSlotPopup) {
			if (playMode == 1) {
				drawTextLines(graphics, 88, 140, false, 1, 5000, 17);
			} else if (levelData[worldIndex][level][4 + slotIndex] == -1) {
				drawTextLines(graphics, 88, 140, false, 1, 5000, 17);
			} else {
				drawTextLines(graphics, 88, 140, false, 1, 5000, 17);
			}
			graphics.drawRegion(buttonImage, 0, 31, 27, 14, 0, 149, 205, 20);
		}
		// While the popup shows, newly available slots are drawn in their normal frame when
		// newSlotBlinkOn is set; any of the three keys marks them as seen so the popup does not return,
		// and the return skips the rest of the frame.
		if (newSlotPopup && playMode == 0) {
			fillColorRect(graphics, 0, 0, 176, 220, Integer.MIN_VALUE);
			showDialogBox(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
			if (dialogBoxShown) {
				if (newSlotBlinkOn) {
					for (int slot = 0; slot < 8; slot++) {
						if (levelData[worldIndex][level][4 + slot] == 0 && slotSeen[slot] == -1) {
							graphics.drawRegion(upgradeImages[5], 0, 0, upgradeImages[5].getWidth() / 2,
									upgradeImages[5].getHeight(), 0, slotPositions[slot][0], slotPositions[slot][1],
									0);
							graphics.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
									upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
									slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
						}
					}
				}
				toggleNewSlotBlink(100);
				drawTextLines(graphics, 88, 140, false, 1, 5000, 17);
			}
			graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
			if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
				for (int slot = 0; slot < 8; slot++) {
					if (levelData[worldIndex][level][4 + slot] == 0 && slotSeen[slot] == -1) {
						slotSeen[slot] = 0;
					}
				}
				setText(textTable[75], 170);
				newSlotPopup = false;
				if (buttonImage != null) {
					buttonImage = null;
				}
				return;
			}
		} else {
			// Slots are laid out in two rows of four; up and down switch rows.
			if ((isKeyDown(1) || isKeyDown(64)) && !slotEditing) {
				if (slotIndex < 4) {
					slotIndex += 4;
				} else {
					slotIndex -= 4;
				}
				setText(textTable[75 + slotIndex], 170);
			}
			if ((isKeyDown(2) || isKeyDown(4096)) && !slotEditing) {
				if (slotIndex < 4) {
					slotIndex += 4;
				} else {
					slotIndex -= 4;
				}
				setText(textTable[75 + slotIndex], 170);
			}
			// While editing, keys 4 or 256 lower the slot by one and refund a point, keeping
			// slotLevels and the matching level field in step; at level 0 they raise the
			// warning instead. When not editing, they move the selection back, wrapping to the
			// last slot.
			if (isKeyDown(4) || isKeyDown(256)) {
				if (slotEditing) {
					if (slotLevels[slotIndex] > 0) {
						freePoints++;
						slotLevels[slotIndex] = --slotLevels[slotIndex] < 0 ? 0 : slotLevels[slotIndex];
						switch (slotIndex) {
							case 0 :
								timeLevel = --timeLevel < 0 ? 0 : timeLevel;
								break;
							case 1 :
								crossLevel = --crossLevel < 0 ? 0 : crossLevel;
								break;
							case 2 :
								eyeLevel = --eyeLevel < 0 ? 0 : eyeLevel;
								break;
							case 3 :
								lightningLevel = --lightningLevel < 0 ? 0 : lightningLevel;
								break;
							case 4 :
								blueSheepLevel = --blueSheepLevel < 0 ? 0 : blueSheepLevel;
								break;
							case 5 :
								redSheepLevel = --redSheepLevel < 0 ? 0 : redSheepLevel;
								break;
							case 6 :
								yellowSheepLevel = --yellowSheepLevel < 0 ? 0 : yellowSheepLevel;
								break;
							case 7 :
								whiteSheepLevel = --whiteSheepLevel < 0 ? 0 : whiteSheepLevel;
								break;
							default :
								break;
						}
					} else {
						showWarning = true;
						warningBlink = 0;
					}
					// Draws the arrow from the other half of upgradeImages[4] for this frame only,
					// so it flashes while the key is pressed.
					graphics.drawRegion(upgradeImages[4], upgradeImages[4].getWidth() / 2, 0,
							upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 0,
							slotPositions[slotIndex][0] + 6,
							slotPositions[slotIndex][1] + upgradeImages[5].getHeight() + 4, 0);
				} else {
					slotIndex = --slotIndex < 0 ? slotPositions.length - 1 : slotIndex;
					setText(textTable[75 + slotIndex], 170);
				}
			}
			// While editing, keys 8 or 1024 spend a point only if one is free and the level is
			// below 3; for example 2 free points at level 2 become 1 point at level 3, and the
			// next press raises the warning.
			if (isKeyDown(8) || isKeyDown(1024)) {
				if (slotEditing) {
					if (freePoints > 0 && slotLevels[slotIndex] < 3) {
						freePoints = --freePoints < 0 ? 0 : freePoints;
						slotLevels[slotIndex] = ++slotLevels[slotIndex] < 4 ? slotLevels[slotIndex] : 3;
						switch (slotIndex) {
							case 0 :
								timeLevel = ++timeLevel > 3 ? 3 : timeLevel;
								break;
							case 1 :
								crossLevel = ++crossLevel > 3 ? 3 : crossLevel;
								break;
							case 2 :
								eyeLevel = ++eyeLevel > 3 ? 3 : eyeLevel;
								break;
							case 3 :
								lightningLevel = ++lightningLevel > 3 ? 3 : lightningLevel;
								break;
							case 4 :
								blueSheepLevel = ++blueSheepLevel > 3 ? 3 : blueSheepLevel;
								break;
							case 5 :
								redSheepLevel = ++redSheepLevel > 3 ? 3 : redSheepLevel;
								break;
							case 6 :
								yellowSheepLevel = ++yellowSheepLevel > 3 ? 3 : yellowSheepLevel;
								break;
							case 7 :
								whiteSheepLevel = ++whiteSheepLevel > 3 ? 3 : whiteSheepLevel;
								break;
							default :
								break;
						}
					} else {
						showWarning = true;
						warningBlink = 0;
					}
					graphics.drawRegion(upgradeImages[4], upgradeImages[4].getWidth() / 2, 0,
							upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 2,
							slotPositions[slotIndex][0] + 23,
							slotPositions[slotIndex][1] + upgradeImages[5].getHeight() + 4, 0);
				} else {
					slotIndex = ++slotIndex < slotPositions.length ? slotIndex : 0;
					setText(textTable[75 + slotIndex], 170);
				}
			}
			// These keys switch editing on or off; in story mode a slot flagged -1 cannot be
			// entered.
			if (isKeyDown(1048576) || isKeyDown(512) || isKeyDown(65536)) {
				if (playMode == 1) {
					slotEditing = !slotEditing;
				} else if (levelData[worldIndex][level][4 + slotIndex] != -1) {
					slotEditing = !slotEditing;
				}
			}
			// Leaving the screen calls saveUpgrades, releaseIntroImages and applyUpgrades in that
			// order, then drops the background, the game objects and the figure resources before
			// moving to state 9; the loop indexes actors by the gliSets length, so actors
			// must be at least as long.
			if (isKeyDown(131072) && !newSlotPopup) {
				saveUpgrades();
				releaseIntroImages();
				applyUpgrades();
				System.out.println("upGradePoints_rms=" + progress);
				if (worldImage != null) {
					worldImage = null;
				}
				if (gliSets != null) {
					for (int index = 0; index < gliSets.length; index++) {
						gliSets[index] = null;
						actors[index].renderer = null;
					}
				}
				if (actors[6].renderer != null) {
					actors[6].renderer = null;
				}
				enterState(9);
			}
		}
	}

	/**
	 * Stores the upgrade points with the rest of the progress record, so the points survive a
	 * restart; the slot levels themselves are handed out again from them on the next visit.
	 */
	public static void saveUpgrades() {
		saveGameData();
	}

	/**
	 * Copies the levels chosen on this screen into the fields the board reads during play.
	 */
	public static void applyUpgrades() {
		timeLevel = slotLevels[0];
		crossLevel = slotLevels[1];
		eyeLevel = slotLevels[2];
		lightningLevel = slotLevels[3];
		blueSheepLevel = slotLevels[4];
		redSheepLevel = slotLevels[5];
		yellowSheepLevel = slotLevels[6];
		whiteSheepLevel = slotLevels[7];
	}

	/**
	 * The page text is already wrapped on entering 16 and on each page turn, and drawTextLines
	 * sets its own colour, so nothing is left to prepare.
	 */
	public static void prepareText() {
	}

	/**
	 * Called once per fade step; the fade is paced by the frames themselves, so it does not wait.
	 */
	public static void delay(int millis) {
	}

   /*
    * Holds the shared static state of the game and moves it through loading, input, training and
    * music. loadResources reads the object and sprite data and the string table, and loadLevel is
    * then called again and again, one stage per call, until the level is set up and started. Key and
    * pointer events go into a six-slot queue as full key-mask snapshots, and updateKeyState drains
    * one snapshot per frame into the pressed, released and repeat masks that updateTraining reads.
    * unloadLevel undoes the per-level state, and playMusic and stopMusic own the single MIDI Player.
    */


  /**
   * Raises warningBlink by one at most once per interval in milliseconds, and holds it at 5 once it gets
   * there. lastTick is reset only when a step happens, so calling this every frame with 200 moves
   * warningBlink from 0 to 5 in about a second.
   */
  public void advanceCounter(int interval) {
    if(System.currentTimeMillis() - lastTick >= interval) {
      if(warningBlink >= 5) {
        warningBlink = 5;
      } else {
        warningBlink++;
      }
      lastTick = System.currentTimeMillis();
    }
  }



  /**
   * Flips newSlotBlinkOn once per elapsed interval; called each frame with 500, the on and off phases
   * last about 500 ms each.
   */
  public static void toggleNewSlotBlink(int duration) {
    if(System.currentTimeMillis() - lastBlinkMillis >= duration) {
      newSlotBlinkOn = !newSlotBlinkOn;
      lastBlinkMillis = System.currentTimeMillis();
    }
  }



  /**
   * The array is created only while cmImages is null, so a second call loads nothing; only slots 4
   * and 7 get images and the other six stay null.
   */
  public void loadCmImages() {
    if(cmImages == null) {
      cmImages = new Image[8];
      if(cmImages[4] == null) {
        cmImages[4] = loadImage("/cm_4.png");
      }

      if(cmImages[7] == null) {
        cmImages[7] = loadImage("/cm_7.png");
      }
    }
  }



  /**
   * Drops every reference so the images can be collected; loadCmImages will then rebuild the
   * array.
   */
  public void unloadCmImages() {
    if(cmImages != null) {
      for(int i = 0; i < cmImages.length; i++) {
        if(cmImages[i] != null) {
          cmImages[i] = null;
        }
      }

      cmImages = null;
    }
  }



  /**
   * Slot 0 is never filled; ug_1 to ug_10 go into slots 1 to 10. If one image fails, the rest stay
   * null, and because the array is already set a later call does not retry.
   */
  public static void loadUgImages() {
    try {
      if(upgradeImages == null) {
        upgradeImages = new Image[11];
        for(int i = 1; i < upgradeImages.length; i++) {
          upgradeImages[i] = Image.createImage("/ug_" + i + ".png");
        }
      }
    } catch(IOException ex) {
      ex.printStackTrace();
    }
  }



  /**
   * Starts at 1 to match loadUgImages, which leaves slot 0 empty.
   */
  public static void unloadUgImages() {
    if(upgradeImages != null) {
      for(int i = 1; i < upgradeImages.length; i++) {
        upgradeImages[i] = null;
      }
      upgradeImages = null;
    }
  }



  public static void loadBackground() {
    if(backgroundImage == null) {
      backgroundImage = loadImage("/game_cg_BG.png");
    }
  }



  /**
   * Runs the collector even when no background was loaded.
   */
  public static void unloadBackground() {
    if(backgroundImage != null) {
      backgroundImage = null;
    }
    System.gc();
  }



  public static void drawEmpty(Graphics graphics, int left, int top, int width, int height, int color) {}



  /**
   * Alpha byte 0xff draws a plain filled rectangle and alpha 0 draws nothing. Any other alpha
   * builds a width*height ARGB buffer and draws it with processAlpha set so it blends. Zero or
   * negative sizes return before any buffer is allocated.
   */
  public static void fillColorRect(Graphics graphics, int left, int top, int width, int height, int color) {
    if(width <= 0 || height <= 0) {
      return;
    }
    if((color & 0xff000000) == 0xff000000) {
      graphics.setColor(color);
      graphics.fillRect(left, top, width, height);
    } else if((color & 0xff000000) != 0) {
      // translucent colour: fill the pixel buffer by doubling copies, then blend it in
      int[] rgb = new int[width * height];
      rgb[0] = color;
      int len = 1;
      // Each pass copies the filled prefix onto the next block, doubling it. For 10 pixels the
      // copies are 1, 2, 4, and then 2, because the last block is clipped to the end of the array.
      for(int offset = 1; offset < rgb.length; offset += len) {
        len = offset;
        if(len + offset > rgb.length) {
          len = rgb.length - offset;
        }

        System.arraycopy(rgb, 0, rgb, offset, len);
      }

      graphics.drawRGB(rgb, 0, width, left, top, width, height, true);
    }
  }



  /**
   * Reads a.bin. A count comes first, then one flag byte and one long per object, then per object
   * either a shared-sprite int or a full Sprite record. After that it loads the string table, the
   * button images, sprite sheet 6 and the loading tile. Exceptions are only logged, so a failure
   * can leave actors or textTable partly built.
   */
  public void loadResources() {
    try {
      String path = "/a.bin";
      // The path starts with "/", so it is resolved from the root of the resources, whichever
      // class is used to look it up.
      dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
      objectCount = dataStream.readUnsignedShort();
      objectFlags = new byte[objectCount];
      Sprite.objectMasks = new long[objectCount];
      for(int i = 0; i < objectCount; i++) {
        objectFlags[i] = dataStream.readByte();
        Sprite.objectMasks[i] = dataStream.readLong();
      }
      // load sprite
      actors = new Sprite[objectCount];
      Sprite.objectHeaders = new int[objectCount];
      for(int i = 0; i < objectCount; i++) {
        // The low seven bits give the earlier index to share, so the shared entry must come before
        // this one in the file.
        if((objectFlags[i] & 0x80) != 0) {
          // shares the sprite of an earlier entry
          actors[i] = actors[objectFlags[i] & 0x7f];
          Sprite.objectHeaders[i] = dataStream.readInt();
          continue;
        }
        // This unsigned short is read only to step over it before Sprite.load reads the record.
        dataStream.readUnsignedShort();
        Sprite actor = new Sprite();
        actors[i] = actor;
        actor.load(dataStream, i);
        // objectHeaders gets one int for every object, either read directly or taken from the new
        // sprite's header.
        Sprite.objectHeaders[i] = actor.header;
      }
      dataStream.close();
      dataStream = null;
      loadStringTable();
      if(buttonImage == null) {
        buttonImage = Image.createImage("/anniu.png");
      }

      if(dialogImage == null) {
        dialogImage = Image.createImage("/messageBox_1.png");
      }
      // Needs objectCount above 6, because sheet 6 is attached to actor 6.
      loadGliSet(6, true);
      actors[6].renderer = gliSets[6];
      if(loadingSprite == null) {
        // 88*256 and 110*256 are 8.8 fixed point, so the tile sits at pixel (88, 110), with 88
        // being half of the 176-pixel width used elsewhere.
        loadingSprite = SpriteTile.create(6, 0, 88 * 256, 110 * 256, false);
      }
    } catch(Exception exLoadLogoRes) {
      logException("CGame LoadingLogoRes", exLoadLogoRes);
    }
  }



  /**
   * Repeats the last part of loadResources, so actors and gliSets must already exist.
   */
  public static void loadLogoImages() {
    try {
      loadGliSet(6, true);
      actors[6].renderer = gliSets[6];
      if(loadingSprite == null) {
        loadingSprite = SpriteTile.create(6, 0, 88 * 256, 110 * 256, false);
      }
    } catch(Exception exLoadLogoRes) {
      logException("CGame LoadingLogoRes", exLoadLogoRes);
    }
  }



  /**
   * Clears every edge mask and empties the queue, so key events still waiting are dropped.
   */
  public static void resetKeyState() {
    keyBitsNow = 0;
    keyBitsPressed = 0;
    keyBitsReleased = 0;
    keyBitsRepeat = 0;
    keyBitsLastPress = 0;
    keyFrameCount = 0;
    keyBitsRaw = 0;
    for(int i = 0; i < 6; i++) {
      keyQueue[i] = 0;
    }
    keyQueueHead = 0;
    keyQueueTail = 0;
  }



  /**
   * One slot is kept free, so at most five snapshots wait. With head 0 and tail 5, (5+1)%6 equals
   * head, so the queue is full and the event is dropped.
   */
  public static boolean queueKey(int button) {
    if((keyQueueTail + 1) % 6 == keyQueueHead) {
      return false;
    }
    keyQueue[keyQueueTail] = button;
    keyQueueTail = (keyQueueTail + 1) % 6;
    return true;
  }



  /**
   * When the queue is empty it returns the live raw mask, so a key that is held keeps reading as
   * down on every frame.
   */
  public static int pollKey() {
    if(keyQueueTail == keyQueueHead) {
      return keyBitsRaw;
    }
    int button = keyQueue[keyQueueHead];
    keyQueueHead = (keyQueueHead + 1) % 6;
    return button;
  }



  /**
   * Call once per frame. Pressed holds the bits that just went down and released holds the bits
   * that just went up. For example, with keyBitsNow 0101 and new keys 0110, pressed is 0010 and
   * released is 0001.
   */
  public static void updateKeyState() {
    int keys = pollKey();
    keyBitsPressed = ~keyBitsNow & keys;
    keyBitsReleased = keyBitsNow & ~keys;
    keyBitsNow = keys;
    keyFrameCount++;
    if(keyBitsPressed != 0) {
      // the same key pressed again within four frames counts as a repeat
      if(keyBitsLastPress != 0 && keyFrameCount < 4 && keyBitsLastPress == keyBitsPressed) {
        keyBitsRepeat = keyBitsPressed;
        keyBitsLastPress = 0;
      } else {
        keyFrameCount = 0;
        keyBitsRepeat = 0;
        keyBitsLastPress = keyBitsPressed;
      }
    } else if(keyBitsRepeat != 0) {
      keyBitsRepeat = 0;
    }
  }



  public static boolean anyKeyPressed() {
    return keyBitsPressed != 0;
  }



  /**
   * Tests the pressed-edge mask, so this is true only on the frame the bit goes down, not while
   * the key is held.
   */
  public static boolean isKeyDown(int button) {
    return (keyBitsPressed & button) != 0;
  }



  /**
   * Queues the whole raw mask, not just this key, so each queued entry is a full snapshot. Codes
   * with no mapping still queue a snapshot. While input is locked nothing is queued, but the
   * messages are cleared anyway.
   */
  public void keyPressed(int keycode) {
    if(!keyInputLocked) {
      int mask = keyCodeToMask(keycode);
      keyBitsRaw |= mask;
      queueKey(keyBitsRaw);
    }

    lastNotify = "";
    this.message = "";
  }



  /**
   * Not checked against keyInputLocked, so releases are always recorded.
   */
  public void keyReleased(int keycode) {
    int mask = keyCodeToMask(keycode);
    keyBitsRaw &= ~mask;
    queueKey(keyBitsRaw);
  }



  /**
   * Clears the key state first and so drops queued events. In gameMode 1 or 9 any tap acts as code
   * -7. Otherwise only taps in the strip where y is 201 to 219 count: x 1 to 39 gives -6 and x 137
   * to 175 gives -7.
   */
  public void pointerPressed(int x, int y) {
    resetKeyState();
    if(gameMode == 1 || gameMode == 9) {
      keyPressed(-7);
      return;
    }

    if((x > 0) && (x < 40) && (y > 200) && (y < 220)) {
      keyPressed(-6);
    } else if((x > 136) && (x < 176) && (y > 200) && (y < 220)) {
      keyPressed(-7);
    }
  }



  /**
   * Code 0 maps to mask 0, so this only queues the current raw mask unchanged.
   */
  public void pointerReleased(int x, int y) {
    keyReleased(0);
  }



  /**
   * Several codes share one bit; for example -1, 1 and 50 all give 1. The Canvas number-key codes
   * 48, 49, 51, 53, 55 and 57 give bit 4+digit (48 gives 1<<4 = 16, 53 gives 1<<9 = 512), which
   * matches the 1 << 4 + key test in updateTraining. Codes 50, 52, 54 and 56 share the direction
   * bits instead.
   */
  public static int keyCodeToMask(int keyCode) {
    switch(keyCode) {
      case -22:
      case -7:
      case 22:
        return 131072;
      case -21:
      case -6:
      case 21:
        return 65536;
      case -5:
      case 20:
        return 1048576;
      case -4:
      case 5:
      case 54:
        return 8;
      case -3:
      case 2:
      case 52:
        return 4;
      case -2:
      case 6:
      case 56:
        return 2;
      case -1:
      case 1:
      case 50:
        return 1;
      case 35:
        return 32768;
      case 42:
        return 16384;
      case 48:
        return 16;
      case 49:
        return 32;
      case 51:
        return 128;
      case 53:
        return 512;
      case 55:
        return 2048;
      case 57:
        return 8192;
      default:
        return 0;
    }
  }



  /**
   * Reads s.bin as an unsigned-short count followed by that many UTF strings. It then loads the
   * short table for the current world; worldIndex 1, for example, asks RandomUtil for table 10.
   * Exceptions are only printed.
   */
  public static void loadStringTable() {
    try {
      String path = "/s.bin";
      DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
      int count = dis.readUnsignedShort();
      textTable = new String[count];
      for(int i = 0; i < count; i++) {
        textTable[i] = dis.readUTF();
      }
      dis.close();
      levelData[worldIndex] = RandomUtil.loadShortTable(worldIndex * 10 + 0, 10);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }



  /**
   * -25600 is -100 pixels in 8.8 fixed point, which puts the pointer off screen until
   * setupTrainingStep places it for step 0.
   */
  public static void initTraining() {
    trainingStep = 0;
    trainingPointer = SpriteTile.create(9, 0, -25600, -25600, false);
    trainingPointer.layer = 20;
    trainingAdvanced = false;
    setupTrainingStep();
  }



  /**
   * Each trainingSteps row keeps its layout in entries 0 to 5, and entries from 6 on are the
   * accepted key codes. Any one accepted key that went down this frame moves to the next step.
   * When the last row is passed, training ends and play goes on in mode 115 for playMode 2, or the
   * clock starts and play goes on in mode 10.
   */
  public static void updateTraining() {
    if(inTraining) {
      boolean matched = false;
      boolean confirmKey = false;
      for(int i = 0; i < trainingSteps[trainingStep].length - 6; i++) {
        short key = trainingSteps[trainingStep][6 + i];
        if(key < 10) {
          // digit keys: the mask bit is 4 + digit
          if(isKeyDown(1 << 4 + key)) {
            matched = true;
          }
        } else {
          switch(key) {
            // Codes 12 to 18 stand for the single bits returned by keyCodeToMask.
            case 12:
              if(isKeyDown(1)) {
                matched = true;
              }
              break;
            case 14:
              if(isKeyDown(4)) {
                matched = true;
              }
              break;
            case 15:
              if(isKeyDown(1048576)) {
                matched = true;
              }
              break;
            case 16:
              if(isKeyDown(8)) {
                matched = true;
              }
              break;
            case 18:
              if(isKeyDown(2)) {
                matched = true;
              }
              break;
            // Code 25 accepts either of two bits and marks the match as a confirm, which leaves
            // trainingAdvanced unchanged.
            case 25:
              if(!isKeyDown(1048576) && !isKeyDown(512)) {
                break;
              }
              matched = true;
              confirmKey = true;
              break;
            default:
              break;
          }
        }
      }
      if(matched) {
        if(!confirmKey) {
          trainingAdvanced = true;
        }
        trainingStep++;
        if(trainingStep == 25) {
          // The message text follows the step, so step 3 shows textTable[112] for a duration of
          // 170.
          setText(textTable[109 + trainingStep], 170);
        } else {
          setText(textTable[109 + trainingStep], 170);
        }
        comboCount2 = 0;
        if(trainingStep >= trainingSteps.length) {
          inTraining = false;
          inputLocked = false;
          scrollOffsetY = 0;
          SpriteTile.scriptHalted = false;
          if(playMode == 2) {
            enterState(115);
            return;
          }
          gameTimer.unfreeze();
          enterState(10);
          return;
        }
        setupTrainingStep();
      }
    }
  }



  /**
   * Colour 255 is pure blue in 0xRRGGBB form; it fills a 176-by-40 strip from y 160, and the
   * message box is drawn over it.
   */
  public static void drawTrainingPanel() {
    graphics.setColor(255);
    graphics.fillRect(0, 160, 176, 40);
    drawTextLines(graphics, 88, 161, false, 1, 5000, 17);
  }



  public static void setupTrainingStep() {
    // positions are in 8.8 fixed point
    if(inTraining) {
      // Entries 1 and 2 are the row and column of the marker, and -1 hides it. In x = 47 + col*17
      // << 8 the addition binds first, so column 2 gives (47+34)<<8 = 20736, pixel 81. Rows go
      // upward: row 1 gives pixel y 146.
      if(trainingSteps[trainingStep][1] != -1) {
        SpriteTile.cursorRow = trainingSteps[trainingStep][1];
        SpriteTile.cursorCol = trainingSteps[trainingStep][2];
        SpriteTile.cursorSprite.posX = 47 + SpriteTile.cursorCol * 17 << 8;
        SpriteTile.cursorSprite.posY = 162 - SpriteTile.cursorRow * 16 << 8;
      } else {
        SpriteTile.cursorSprite.posX = -25600;
        SpriteTile.cursorSprite.posY = -25600;
      }
    }
    // Entries 3 to 5 are the pointer animation and its pixel x and y. This part runs even when
    // inTraining is false.
    if(trainingSteps[trainingStep][3] != -1) {
      trainingPointer.playAnimation(trainingSteps[trainingStep][3], false);
      trainingPointer.posX = trainingSteps[trainingStep][4] << 8;
      trainingPointer.posY = trainingSteps[trainingStep][5] << 8;
    } else {
      trainingPointer.posX = -25600;
      trainingPointer.posY = -25600;
    }
  }



  public static void loadTrainingData() {
    // The number of steps is parsed from textTable[40], so the string table must be loaded first;
    // a bad number throws into loadLevel's catch.
    trainingSteps = RandomUtil.loadShortTable(41, Integer.parseInt(textTable[40]));
    tutorialBoard = RandomUtil.loadShortTable(66, 9);
  }



  /**
   * Does one stage per call and returns the new progress, so the caller can draw a loading bar
   * between calls. Stage 3 onward loads one sprite sheet per call, then idles up to 68 for
   * setupLevel. Stage 80 loads the HUD images and stage 90 the images of level 0. Stages 91 to 98
   * reset counters, 99 builds the actor slots and 100 starts the level. After an exception
   * progress is unchanged, so the next call retries the same stage.
   */
  public int loadLevel() {
    try {
      if(loadProgress < 1) {
        prepareLevel();
        // && binds before ||, so training runs on world 0, level 0 in playMode 0, and always in
        // playMode 2.
        if(worldIndex == 0 && level == 0 && playMode == 0 || playMode == 2) {
          inTraining = true;
          if(inTraining) {
            trainingStep = 0;
            System.out.println("InitTraining");
            loadTrainingData();
          }
        } else {
          inTraining = false;
        }
        loadProgress = 1;
      } else if(loadProgress < 2) {
        unloadLevel(true);
        System.out.println("LoadLevel;level === " + worldIndex);
        loadProgress = 2;
      } else if(loadProgress < 3) {
        loadProgress = 3;
      } else if(loadProgress < 3 + gliSets.length) {
        loadGliSet(loadProgress - 3, true);
        loadProgress++;
      } else if(loadProgress < 68) {
        loadProgress++;
      } else if(loadProgress == 68) {
        setupLevel();
        loadProgress = 69;
      } else if(loadProgress == 69) {
        loadProgress = 70;
      } else if(loadProgress == 70) {
        loadProgress = 71;
      } else if(loadProgress == 71) {
        loadProgress = 72;
      } else if(loadProgress == 72) {
        loadProgress = 73;
      } else if(loadProgress == 73) {
        loadProgress = 80;
      } else if(loadProgress == 80) {
        loadHudImages();
        loadProgress = 90;
      } else if(loadProgress == 90) {
        loadLevelImages(0);
        loadProgress++;
      } else if(loadProgress < 99) {
        maxLives = 5;
        refreshesLeft = 2;
        SpriteTile.bestCombo = 0;
        SpriteTile.mergeTotal = 0;
        bonusCounter = 0;
        SpriteTile.mergeCount = 0;
        timeBonusShown = false;
        clearSeconds = 0;
        if(playMode != 0) {
          SpriteTile.score = 0;
        }
        if(playMode == 0) {
          SpriteTile.score = savedScore;
        }
        loadProgress++;
      } else if(loadProgress == 99) {
        actorSlotMap = new short[levelActorCap];
        resetGame();
        loadProgress++;
      } else if(loadProgress == 100) {
        spawnBoard();
        stopMusic();
        if(musicEnabled) {
          if(playMode == 1) {
            playMusic(1, -1);
          } else {
            playMusic(1, -1);
          }
        }
        if(inTraining) {
          scrollOffsetY = -50;
        } else {
          scrollOffsetY = 0;
        }
        comboCount = -10;
        // Modes other than 0 get a fixed 60-second limit. Mode 0 takes the limit from the level
        // table, so a value of 90 becomes 90000 ms.
        if(playMode != 0) {
          gameTimer.setDuration(60000L);
          gameTimer.restart();
          limitSeconds = 60;
        } else {
          gameTimer.setDuration(levelData[worldIndex][level][3] * 1000);
          gameTimer.restart();
        }
        // In training the clock is not started here; updateTraining starts it when the last step
        // is done.
        if(inTraining) {
          initTraining();
          enterState(113);
        } else {
          enterState(10);
          gameTimer.unfreeze();
        }
        redSheepAnim = -1;
        whiteSheepAnim = -1;
        yellowSheepAnim = -1;
        blueSheepAnim = -1;
        chargedFamily = -1;
        clearedFamily = 0;
        refreshesLeft = 2;
        SpriteTile.bestCombo = 0;
        SpriteTile.mergeTotal = 0;
        bonusCounter = 0;
        SpriteTile.mergeCount = 0;
        timeBonusShown = false;
        clearSeconds = 0;
        if(playMode != 0) {
          SpriteTile.score = 0;
        }
        if(playMode == 0) {
          SpriteTile.score = savedScore;
        }
        System.gc();
      }
      Log.debug("loading level " + loadProgress + "%, : ");
    } catch(Exception ex) {
      logException("CGame LoadLevel", ex);
      Log.logError(ex);
    }
    return loadProgress;
  }



  /**
   * Loads /l<level>/l<level>_<i>.png for i from 0 up to the level's count. Nothing loads while an
   * array is still held, so unloadLevelImages must come first.
   */
  public static void loadLevelImages(int level) {
    try {
      if(backgroundTiles == null) {
        backgroundTiles = new Image[levelImageCounts[level]];
        for(int i = 0; i < levelImageCounts[level]; i++) {
          backgroundTiles[i] = Image.createImage("/l" + level + "/l" + level + "_" + i + ".png");
        }
      }
    } catch(IOException ex) {
      ex.printStackTrace();
    }
  }



  /**
   * Clears as many slots as levelImageCounts gives for the current worldIndex, then drops the
   * array.
   */
  public static void unloadLevelImages() {
    if(backgroundTiles != null) {
      for(int i = 0; i < levelImageCounts[worldIndex]; i++) {
        backgroundTiles[i] = null;
      }
      backgroundTiles = null;
    }
  }



  /**
   * Each image loads only while its field is null. An IOException stops the rest, and those images
   * stay null until the next call.
   */
  public static void loadHudImages() {
    try {
      if(hudDigitsImage == null) {
        hudDigitsImage = Image.createImage("/l0/l0_2.png");
      }
      if(frameImage == null) {
        frameImage = Image.createImage("/hint.png");
      }
      if(helpHintImage == null) {
        helpHintImage = Image.createImage("/helpHint.png");
      }
      if(comboBannerImage == null) {
        comboBannerImage = Image.createImage("/gameCon.png");
      }
      if(comboDigitsImage == null) {
        comboDigitsImage = Image.createImage("/gameScoreANI.png");
      }

      if(timeDigitImages == null) {
        timeDigitImages = new Image[2];
        timeDigitImages[0] = loadImage("/gameTime_0.png");
        timeDigitImages[1] = loadImage("/gameTime_1.png");
      }
      if(keyEffectImages == null) {
        keyEffectImages = new Image[3];
        for(int i = 0; i < 3; i++) {
          keyEffectImages[i] = loadImage("/keyEFC_" + i + ".png");
        }
      }

      if(hintNumImage == null) {
        hintNumImage = loadImage("/hintNum.png");
      }
    } catch(IOException ex) {
      ex.printStackTrace();
    }
  }



  public static void releaseLevelResources() {}



  /**
   * Clears the per-level tables, resets markers to -1 and empties the input state. With clearAll
   * it also drops every sprite sheet and detaches it from each actor, so loadLevel reloads them;
   * that needs every actors entry to be non-null.
   */
  public static void unloadLevel(boolean clearAll) {
    actorFlags = null;
    labels = null;
    actorSlotMap = null;
    timestamps = null;
    collisionMap = null;
    shortScratch3 = null;
    scriptLengths = null;
    scriptActorCounts = null;
    scriptActorIds = null;
    scriptRecords = null;

    currentScript = -1;
    scriptTick = -1;
    focusActorIdx = -1;
    scriptPlaying = false;
    menuItems = null;

    SpriteTile.mainInstance = null;
    SpriteTile.spareInstance = null;
    resetKeyState();

    gameOver = true;
    resetActorShells();
    frameCounter = 0;

    currentScript = -1;
    scriptTick = -1;
    focusActorIdx = -1;
    cursor2 = null;
    scriptPlaying = false;

    SpriteTile.doNothing();
    resetCamera();
    cameraLocked = false;

    wakeZone[0] = 0;
    wakeZone[1] = 0;
    wakeZone[2] = 0;
    wakeZone[3] = 0;

    System.gc();
    if(clearAll) {
      releaseLevelResources();
      for(int i = 0; i < gliSets.length; i++) {
        gliSets[i] = null;
      }
      for(int i = 0; i < actors.length; i++) {
        actors[i].renderer = null;
      }
      levelGli = null;
      levelBytes = null;
    }
    effectActive = false;
    Log.info("unloadlevel ");
    System.gc();
  }



  /**
   * With force set, a missing sheet always loads. Otherwise it loads only when bit gliFlagBit of
   * the object's long from a.bin is set; gliFlagBit 3, for example, tests mask 8. The calls run in
   * the order load, initCache, release.
   */
  public static void loadGliSet(int sheetIndex, boolean force) throws Exception {
    if(force) {
      if(gliSets[sheetIndex] == null) {
        gliSets[sheetIndex] = new SpriteSheet();
        gliSets[sheetIndex].load(gliPaths[sheetIndex]);
        gliSets[sheetIndex].initCache(0, 0);
        gliSets[sheetIndex].release();
      }
    } else if((Sprite.objectMasks[sheetIndex] & (1L << gliFlagBit)) != 0L && gliSets[sheetIndex] == null) {
      gliSets[sheetIndex] = new SpriteSheet();
      gliSets[sheetIndex].load(gliPaths[sheetIndex]);
      gliSets[sheetIndex].initCache(0, 0);
      gliSets[sheetIndex].release();
    }
    Log.info("loadGli : " + sheetIndex);
  }



  /**
   * Joins length bytes high byte first; 0x01 then 0x02 gives 258. Past four bytes the earliest
   * bytes are shifted out. The boolean is ignored.
   */
  public static int readBigEndian(byte data[], int offset, int length, boolean unused) {
    int result = 0;
    for(int i = 0; i < length; i++) {
      result = (result << 8) | (data[offset + i] & 0xff);
    }
    return result;
  }



  /**
   * The first byte keeps its sign, so 0xFF then 0x00 gives -256.
   */
  public static short bytesToShort(byte a, byte b) {
    return (short)((a << 8) | (b & 0xff));
  }



  public static void setVolume(int volume) {
    // VolumeControl levels run from 0 to 100 and larger values are clamped, so volume from 0 to 5
    // covers the whole range.
    VolumeControl volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
    volumeControl.setLevel(volume * 20);
  }



  /**
   * Does nothing before musicEnabled, and nothing if index is already the current track, so repeat
   * calls do not restart music. A loop count of -1 repeats without end. The first setVolume is
   * clamped to full, and the second leaves the level at volumeLevel*20.
   */
  public static void playMusic(int index, int loopCount) {
    if(!musicEnabled || index < 0) {
      return;
    }
    try {
      if(currentMidiIndex != index) {
        stopMusic();
        String string = "";
        currentMidiIndex = index;
        String fileName = midiNames[index] + ".mid";
        musicPlayer = Manager.createPlayer(string.getClass().getResourceAsStream(fileName), "audio/midi");
        musicPlayer.realize();
        musicPlayer.prefetch();
        currentMidiIndex = index;
        int volume = volumeLevel;
        setVolume(volume * 20);
        musicPlayer.setLoopCount(loopCount);
        musicPlayer.start();
        setVolume(volume);
      }
    } catch(Exception ex) {
      System.out.println("playsound=" + ex.toString());
    }
  }



  /**
   * Setting currentMidiIndex to -1 makes the next playMusic start a new player, even for the same
   * index.
   */
  public static void stopMusic() {
    currentMidiIndex = -1;
    try {
      if(musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.close();
        musicPlayer = null;
        System.gc();
      }
    } catch(Exception ex) {}
  }



  public static byte readSignedByte(DataInputStream dis) throws Exception {
    byte result = 0;
    result = dis.readByte();
    return result;
  }



  public static byte readUnsignedByte(DataInputStream dis) throws Exception {
    byte result = 0;
    int a = dis.readByte() & 0xff;
    result = (byte)a;
    return result;
  }



  /**
   * 0xFF then 0xFE gives 65534; the result is always in 0 to 65535.
   */
  public static int readBEUnsignedShort(DataInputStream dis) throws Exception {
    int result = 0;
    int a = dis.readByte() & 0xff;
    int b = dis.readByte() & 0xff;
    result = a << 8 | b;
    return result;
  }



  /**
   * The first byte is read signed, so 0xFF then 0xFE gives -2.
   */
  public static short readShortBE(DataInputStream dis) throws Exception {
    short result = 0;
    short a = dis.readByte();
    short b = (short)(dis.readByte() & 0xff);
    result = (short)(a << 8 | b);
    return result;
  }

  /**
   * Nothing to prepare before the first stage: the counters a level shows are reset at stages 91
   * to 98 and the clock at stage 100.
   */
  public static void prepareLevel() {
  }

  /**
   * The board is built from anonymous actors only, so a level has no scripted actors to set up.
   */
  public static void setupLevel() {
    levelActorCap = 0;
  }

   /*
    * Static helpers share one Graphics object, graphics, and the board in SpriteTile.board, whose cells are
    * skipped when they hold -1 or -2 and otherwise index actorShells. markMovableGems tests fixed cell
    * patterns around each board position. For each hit, drawGemHint decides whether drawGemFrame draws
    * a hint frame over that tile. The timeout checks compare the current time with a stored start,
    * then clear a flag and restart the clock once the delay has passed. drawTransition slides an
    * image toward a fixed point one call at a time, then acts on transitionAction and calls
    * resetTransition.
    */


	/**
	 * Restores a clip covering the full 176 by 220 area, the same area drawTransition fills,
	 * undoing any narrower clip left by earlier drawing.
	 */
	public static void resetClip() {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}



	/**
	 * Returns null when Image.createImage throws, after logException reports the path, so callers
	 * must handle a null image.
	 */
	public static Image loadImage(String path) {		
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {logException("CGame createImage=" + path , e);}
		return img;
	}


	/**
	 * Reports the error on screen, in red near the top left of graphics, and on standard output with a
	 * stack trace; graphics is left with its colour set to red.
	 */
	public static void logException(String where, Exception e)
	{
		graphics.setColor(0xff0000);
		graphics.drawString(where, 10, 10, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(e.toString(), 0, 50, Graphics.TOP | Graphics.LEFT);
		System.out.println("Catch Exception in: " + where);
		e.printStackTrace();
	}

	
	/**
	 * Wraps Graphics.drawRegion and discards any exception, such as a source region outside the
	 * image, so a bad call draws nothing instead of failing; y_dest is passed as the destination
	 * y.
	 */
	public static void drawImageRegion(Image image,int x_src,int y_src,int width,int height,int transform,int x_dest,int y_dest,int anchor)
	{
		try
		{
			graphics.drawRegion(image,x_src,y_src,width,height,transform,x_dest,y_dest,anchor);
		} catch (Exception e) {} 
	}



	/**
	 * Fills buffer[offset] to buffer[offset + length - 1] one byte at a time and returns length on
	 * success. A null buffer, a range past the buffer end, or any failed read gives -1. For
	 * example, a 10-byte buffer with offset 8 and length 4 returns -1 before anything is read.
	 */
	public static int readBytes(DataInputStream inStream, byte[] buffer, int offset, int length) throws Exception
	{
		if(buffer == null) return -1;
		if(offset + length > buffer.length) return -1;
		int i=0;
		for (i = 0; i < length; i++)	
		{
			try
			{
				// A failed read still leaves the bytes read so far in the buffer, even though -1
				// is returned.
				buffer[offset + i] = inStream.readByte();
			}
			catch (Exception e)	{	return -1;}
		}
		return i;
	}


	public static int readInt(DataInputStream inStream) throws Exception	{
		// Assembles four bytes big-endian; masking with 0xff stops negative bytes from
		// sign-extending. Bytes 0x00 0x00 0x01 0x02 give 258.
		return ((inStream.readByte() & 0xff) << 24) | ((inStream.readByte() & 0xff) << 16) | ((inStream.readByte() & 0xff) << 8) | (inStream.readByte() & 0xff);		
	}



	/**
	 * Copies the third of helpHintImage chosen by gemFrameIndex onto the tile at board cell (i, j).
	 * Tile positions are fixed point with 8 fractional bits: posX 0x1A00 gives x = ((6656 + 8) >>
	 * 8) + 15 = 41, and posY is shifted the same way. With a 90-pixel-wide image and gemFrameIndex 2,
	 * the source x is 60 and the width 30.
	 */
	public static void drawGemFrame(int i, int j, int frame)
	{
		graphics.drawRegion(helpHintImage, (0 + ((helpHintImage.getWidth() / 3) * gemFrameIndex)), 0, (helpHintImage.getWidth() / 3), helpHintImage.getHeight(), 0, (actorShells[SpriteTile.board[i][j]].posX + 8 >> 8) + 15, actorShells[SpriteTile.board[i][j]].posY >> 8, 0);
		// Moves to the next frame on every draw, so successive calls across the board show frames
		// 0, 1, 2, 0 in turn.
		gemFrameIndex = (byte)(gemFrameIndex + 1 > 2 ? 0 : gemFrameIndex + 1);
	}



	/**
	 * Draws the hint frame for cell (i, j) when its actor's animId equals family * 32 or family *
	 * 32 + 15; for family 2 those values are 64 and 79.
	 */
	public static void drawGemHint(int i, int j)
	{
		if (actorShells[SpriteTile.board[i][j]] != null && SpriteTile.board[i][j] != -1
				&& SpriteTile.board[i][j] != -2 && actorShells[SpriteTile.board[i][j]].animId == (actorShells[SpriteTile.board[i][j]].family * 32 + 0)
				|| actorShells[SpriteTile.board[i][j]].animId == (actorShells[SpriteTile.board[i][j]].family * 32 + 15))
		{
			drawGemFrame(i, j, 0);
		}
	}



	/**
	 * Clears hintActive once (hint + 1) * 5000 ms have passed since hintTime and restarts the
	 * clock, so hint 0 waits 5 seconds and hint 2 waits 15; until then each call does nothing.
	 */
	public static void checkHintTimeout(int hint){

		long check = (hint+1)*5000;
		if ((System.currentTimeMillis() - GameCanvas.hintTime) >= check) 
		{
			GameCanvas.hintActive= false;
			GameCanvas.hintTime = System.currentTimeMillis();

		}	

	}


	/**
	 * Same pattern with the delay given directly in milliseconds: once time ms have passed since
	 * effectStartTime, it clears transitionActive and restarts the clock.
	 */
	public static void checkEffectTimeout(long time){
		if ((System.currentTimeMillis() - GameCanvas.effectStartTime) >= time) 
		{
			transitionActive = false;
			effectStartTime = System.currentTimeMillis();

		}	
	}


	/**
	 * Puts the transition back to its first frame with a 40-pixel step and no pending menu action;
	 * transitionX and transitionY are not reset here.
	 */
	public static void resetTransition()
	{
		transitionFrame = 0;
		transitionActive = false;
		transitionAction = 0;
		transitionStep = 40;
	}



	/**
	 * Advances the slide by one step per call: it draws the current frame, moves transitionX and
	 * transitionY by transitionStep and clamps them, then updates the step and the frame.
	 */
	public static void drawTransition()
	{
		graphics.drawImage(keyEffectImages[transitionFrame], transitionX, transitionY, Graphics.HCENTER|Graphics.VCENTER);
		transitionX += transitionStep;
		transitionX = (transitionX < 150)? transitionX : 150;
		transitionY += transitionStep;
		transitionY = (transitionY < 146)? transitionY : 146;
		// Grows the step by 4 and wraps it to 4 once it reaches 30. From the reset value of 40,
		// the moves are 40, then 4, 8, 12 up to 28, then 4 again.
		transitionStep = ((transitionStep += 4) < 30)? transitionStep : 4;
		// Both coordinates must reach their clamp; each is clamped on its own, so the one that
		// arrives first waits at its limit.
		if(GameCanvas.transitionX == 150 && GameCanvas.transitionY == 146){

			SpriteTile.spawnEffect(3, 3);
			if(transitionAction == 1){
				hintActive = true;
				hintTime = System.currentTimeMillis();
			}
			else if(transitionAction == 2){
				fillColorRect(graphics, 0, 0, 176, 220, -1711276033);
				SpriteTile.reshuffling =true;
			}
			transitionActive= false; 
			// Also sets transitionAction to 0, so the action above runs only once per transition.
			resetTransition();
		} 
		// Runs after any reset, so a finished transition leaves transitionFrame at 1, not 0;
		// otherwise it cycles 0, 1, 2.
		transitionFrame = ((transitionFrame += 1) < 3)? transitionFrame : 0;
	}



	/**
	 * Scans the board and calls drawGemHint on the anchor cell of each pattern hit. Each block
	 * tests one shape of two partner cells relative to (i, j): the anchor must not be -1 or -2,
	 * the partners must not be -1, and the anchor's family must equal both partners' families.
	 * Loop bounds keep every offset inside rows 0 to 8 and columns 0 to 6.
	 */
	public static void markMovableGems() {
		// |
		for (int i = 0; i < 7; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				// Two alternatives share the anchor (i, j): partners (i+1, j+1) and (i+2, j+1), or
				// (i+1, j+1) and (i+1, j+2). Either family match is enough to highlight the
				// anchor.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 2][j + 1] != -1 
						&& SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 1][j + 2] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 2][j + 1] != -1 
						&& SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 1][j + 2] != -1 && SpriteTile.board[i + 1][j + 1] != -2 
						&& SpriteTile.board[i + 2][j + 1] != -2 && SpriteTile.board[i + 1][j + 1] != -2 && SpriteTile.board[i + 1][j + 2] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 2][j + 1]].family)) 
						|| (SpriteTile.board[i + 1][j + 1] != -2 && SpriteTile.board[i + 1][j + 2] != -2 && actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 2]].family)))
				{

					drawGemHint(i, j);
				}
			}
		}

		// _|
		for (int i = 8; i >= 2; i--)
		{
			for (int j = 0; j < 5; j++)
			{
				// Mirror of the first block toward lower rows: partners (i-1, j+1) with (i-2,
				// j+1), or (i-1, j+1) with (i-1, j+2); i stops at 2 so that i-2 never goes below
				// row 0.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i - 2][j + 1] != -1 
						&& SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i - 1][j + 2] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i - 2][j + 1] != -1 
						&& SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i - 1][j + 2] != -1 && SpriteTile.board[i - 1][j + 1] != -2 
						&& SpriteTile.board[i - 2][j + 1] != -2 && SpriteTile.board[i - 1][j + 1] != -2 && SpriteTile.board[i - 1][j + 2] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 2][j + 1]].family)) 
						|| (SpriteTile.board[i - 1][j + 1] != -2 && SpriteTile.board[i - 1][j + 2] != -2 && actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 2]].family)))
				{

					drawGemHint(i, j);
				}
			}
		}

		// - |
		for (int i = 0; i < 7; i++)
		{
			for (int j = 6; j >= 2; j--)
			{
				// Mirror toward lower columns: partners (i+1, j-1) with (i+2, j-1), or (i+1, j-1)
				// with (i+1, j-2).
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i + 1][j - 1] != -1 && SpriteTile.board[i + 2][j - 1] != -1 
						&& SpriteTile.board[i + 1][j - 2] != -1 && SpriteTile.board[i + 1][j - 2] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i + 1][j - 1] != -1 && SpriteTile.board[i + 2][j - 1] != -1 
						&& SpriteTile.board[i + 1][j - 1] != -1 && SpriteTile.board[i + 1][j - 2] != -1 && SpriteTile.board[i + 1][j - 1] != -2 
						&& SpriteTile.board[i + 2][j - 1] != -2 && SpriteTile.board[i + 1][j - 1] != -2 && SpriteTile.board[i + 1][j - 2] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 2][j - 1]].family)) 
						|| (SpriteTile.board[i + 1][j - 1] != -2 && SpriteTile.board[i + 1][j - 2] != -2 && actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 2]].family)))
				{

					drawGemHint(i, j);
				}
			}
		}

		// _ |
		for (int i = 8; i >= 2; i--)
		{
			for (int j = 6; j >= 2; j--)
			{
				// Both directions reversed: partners (i-1, j-1) with (i-2, j-1), or (i-1, j-1)
				// with (i-1, j-2).
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i - 2][j - 1] != -1 
						&& SpriteTile.board[i - 1][j - 2] != -1 && SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i - 2][j - 1] != -1 
						&& SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i - 1][j - 2] != -1 && SpriteTile.board[i - 1][j - 1] != -2 
						&& SpriteTile.board[i - 2][j - 1] != -2 && SpriteTile.board[i - 1][j - 1] != -2 && SpriteTile.board[i - 1][j - 2] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 2][j - 1]].family)) 
						|| (SpriteTile.board[i - 1][j - 1] != -2 && SpriteTile.board[i - 1][j - 2] != -2 && actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 2]].family)))
				{

					drawGemHint(i, j);
				}
			}
		}

		// -
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				// Gap shapes: partners two and three columns on, (i, j+2) and (i, j+3), or two and
				// three rows on, (i+2, j) and (i+3, j); the bounds 6 and 4 keep the +3 offsets
				// inside the board.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i][j + 2] != -1 && SpriteTile.board[i + 2][j] != -1 
						&& SpriteTile.board[i][j + 3] != -1 && SpriteTile.board[i + 3][j] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i][j + 2] != -1 && SpriteTile.board[i][j + 3] != -1 
						&& SpriteTile.board[i + 2][j] != -1 && SpriteTile.board[i + 3][j] != -1 && SpriteTile.board[i][j + 2] != -2 
						&& SpriteTile.board[i][j + 3] != -2 && SpriteTile.board[i + 2][j] != -2 && SpriteTile.board[i + 3][j] != -2 

						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i][j + 2]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i][j + 3]].family)) 
						|| (SpriteTile.board[i + 2][j] != -2 && SpriteTile.board[i + 3][j] != -2 && actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 2][j]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 3][j]].family)))
				{

					drawGemHint(i, j);
				}
			}
		}

		// _
		for (int i = 8; i >= 3; i--)
		{
			for (int j = 6; j >= 3; j--)
			{
				// The same gap shapes toward lower indices: (i, j-2) with (i, j-3), or (i-2, j)
				// with (i-3, j).
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i][j - 2] != -1 && SpriteTile.board[i][j - 3] != -1 
						&& SpriteTile.board[i - 3][j] != -1
						&& SpriteTile.board[i - 2][j] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i][j - 2] != -1 && SpriteTile.board[i][j - 3] != -1 
						&& SpriteTile.board[i - 2][j] != -1 && SpriteTile.board[i - 3][j] != -1 && SpriteTile.board[i][j - 2] != -2 
						&& SpriteTile.board[i][j - 3] != -2 && SpriteTile.board[i - 2][j] != -2 && SpriteTile.board[i - 3][j] != -2 

						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i][j - 2]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i][j - 3]].family)) 
						|| (SpriteTile.board[i - 2][j] != -2 && SpriteTile.board[i - 3][j] != -2 && actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 2][j]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 3][j]].family)))
				{

					drawGemHint(i, j);
				}
			}
		}

		// .
		for (int i = 1; i < 8; i++)
		{
			for (int j = 1; j < 6; j++)
			{
				// A single shape: the two diagonal cells in the next row, (i+1, j-1) and (i+1,
				// j+1), must both share the anchor's family.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 1][j - 1] != -1 
						&& SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 1][j - 1] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 1][j - 1] != -1 
						&& SpriteTile.board[i + 1][j + 1] != -2 && SpriteTile.board[i + 1][j - 1] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 1]].family)) 
						))
				{

					drawGemHint(i, j);
				}
			}
		}

		// _'
		for (int i = 1; i < 8; i++)
		{
			for (int j = 6; j >= 1; j--)
			{
				// Partners (i+1, j-1) and (i-1, j-1): the column to the left, one row either side.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i + 1][j - 1] != -1 && SpriteTile.board[i - 1][j - 1] != -1 
						&& SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i + 1][j - 1] != -1 && SpriteTile.board[i - 1][j - 1] != -1 
						&& SpriteTile.board[i + 1][j - 1] != -2 && SpriteTile.board[i - 1][j - 1] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 1]].family)) 
						))
				{

					drawGemHint(i, j);
				}
			}
		}

		// `_
		for (int i = 7; i >= 1; i--)
		{
			for (int j = 5; j >= 1; j--)
			{
				// Partners (i-1, j-1) and (i-1, j+1): both diagonal neighbours in the previous
				// row.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i - 1][j - 1] != -1 
						&& SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i - 1][j - 1] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i - 1][j - 1] != -1 
						&& SpriteTile.board[i - 1][j + 1] != -2 && SpriteTile.board[i - 1][j - 1] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 1]].family)) 
						))
				{

					drawGemHint(i, j);
				}
			}
		}

		// .'
		for (int i = 7; i >= 1; i--)
		{
			for (int j = 1; j < 6; j++)
			{
				// Partners (i+1, j+1) and (i-1, j+1): the column to the right, one row either
				// side.
				if (SpriteTile.board[i][j] != -1  
						&& SpriteTile.board[i + 1][j + 1] != -1 && SpriteTile.board[i + 1][j + 1] != -1 
						&& SpriteTile.board[i - 1][j + 1] != -1 
						&& SpriteTile.board[i - 1][j + 1] != -1 && SpriteTile.board[i][j] != -1 
						&& SpriteTile.board[i][j] != -2 && ((SpriteTile.board[i + 1][j + 1] != -1 
						&& SpriteTile.board[i - 1][j + 1] != -1 
						&& SpriteTile.board[i + 1][j + 1] != -2 
						&& SpriteTile.board[i - 1][j + 1] != -2 
						&& (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 1]].family)) 
						))
				{

					drawGemHint(i, j);
				}
			}
		}
	}



	// Clears tiles of one randomly chosen family; the argument sets how many are cleared
	// before the shared counter resets and the search stops.
	public static void clearRandomFamily(int limit){
		// The family to clear for the whole call; every case compares tile families against this
		// one value.
		int clearType = RandomUtil.randomRange(0, 4);
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0 ; j < 7; j++)
			{
				// Cells holding -1 or -2 never reach an actorShells lookup; the checks inside the
				// cases repeat this.
				if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2)
				{
					// limit sets the cap. collectCount rises by one per cleared tile until it
					// reaches 2, 4, 6 or 8 for limit 0 to 3, and the next clear then resets it and
					// ends the call. Starting from 0, limit 0 clears three tiles and limit 3
					// clears nine; if the scan ends first, the count carries into the next call.
					switch(limit){
					case 0:
						// Tiles in mode 5, and tiles whose family is -1, are skipped.
						if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2  && !actorShells[SpriteTile.board[i][j]].inMode(5)){ 
							if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2  && actorShells[SpriteTile.board[i][j]].family != -1)
							{

								if (actorShells[SpriteTile.board[i][j]].family == clearType){
									SpriteTile.spawnMarker(i, j);
									SpriteTile.scoreMerge();
									// Merges the tile with itself; after the merge, its upgraded
									// flag decides whether mergeCount rises.
									actorShells[SpriteTile.board[i][j]].mergeTile(actorShells[SpriteTile.board[i][j]]);
									if (actorShells[SpriteTile.board[i][j]].upgraded)
									{

										// mergeCount grows by one per upgraded tile but never
										// beyond levelData[worldIndex][level][1].
										if(SpriteTile.mergeCount < levelData[worldIndex][level][1]){SpriteTile.mergeCount++;}

									}
									if(collectCount < 2){collectCount++;}else{collectCount = 0; return;}
									// Leaves only the switch, so the scan goes on with the next
									// cell.
									break;
								}
							}
						}
						break;
					case 1:
						if (SpriteTile.board[i][j] != -1 && !actorShells[SpriteTile.board[i][j]].inMode(5)){
							if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2 && actorShells[SpriteTile.board[i][j]].family != -1)
							{


								if (actorShells[SpriteTile.board[i][j]].family == clearType){
									SpriteTile.spawnMarker(i, j);
									SpriteTile.scoreMerge();
									actorShells[SpriteTile.board[i][j]].mergeTile(actorShells[SpriteTile.board[i][j]]);
									if (actorShells[SpriteTile.board[i][j]].upgraded)
									{

										if(SpriteTile.mergeCount < levelData[worldIndex][level][1]){SpriteTile.mergeCount++;}

									}
									if(collectCount < 4){collectCount++;}else{collectCount = 0; return;}
									break;
								}
							}
						}
						break;
					case 2:
						if (SpriteTile.board[i][j] != -1 && !actorShells[SpriteTile.board[i][j]].inMode(5)){ 
							if (SpriteTile.board[i][j] != -2 && SpriteTile.board[i][j] != -1 && actorShells[SpriteTile.board[i][j]].family != -1)
							{

								if (actorShells[SpriteTile.board[i][j]].family == clearType){
									SpriteTile.spawnMarker(i, j);
									SpriteTile.scoreMerge();
									actorShells[SpriteTile.board[i][j]].mergeTile(actorShells[SpriteTile.board[i][j]]);
									if (actorShells[SpriteTile.board[i][j]].upgraded)
									{

										if(SpriteTile.mergeCount < levelData[worldIndex][level][1]){SpriteTile.mergeCount++;}

									}
									if(collectCount < 6){collectCount++;}else{collectCount = 0; return;}
									break;
								}
							}
						}
						break;
					case 3:
						if (SpriteTile.board[i][j] != -1 && !actorShells[SpriteTile.board[i][j]].inMode(5)){
							if (SpriteTile.board[i][j] != -2 && SpriteTile.board[i][j] != -1 && actorShells[SpriteTile.board[i][j]].family != -1)
							{

								if (actorShells[SpriteTile.board[i][j]].family == clearType){
									SpriteTile.spawnMarker(i, j);
									SpriteTile.scoreMerge();
									actorShells[SpriteTile.board[i][j]].mergeTile(actorShells[SpriteTile.board[i][j]]);
									if (actorShells[SpriteTile.board[i][j]].upgraded)
									{

										if(SpriteTile.mergeCount < levelData[worldIndex][level][1]){SpriteTile.mergeCount++;}

									}
									if(collectCount < 8){collectCount++;}else{collectCount = 0; return;}
									break;
								}
							}
						}
						break;
					// Any other limit clears nothing and leaves collectCount unchanged.
					default:
						break;
					}
				}
			}


		}

	}

   /*
    * Resolves special-tile effects on a board of 9 rows by 7 columns, read through SpriteTile.board,
    * and draws two short popups. Each board cell holds an index into actorShells, or -1 or -2 for a
    * cell with no actor, so every routine filters those values before indexing. An activation always
    * calls SpriteTile.scoreMerge and then mergeTile on the same actor. Some paths also raise
    * SpriteTile.mergeCount, which levelData[worldIndex][level][1] caps. All state is static and
    * shared between calls, including chainCount, tile, activeRow, activeCol and the popup counters,
    * and the drawing routines need graphics to be set first.
    */


    /**
     * Activates the tiles of a row, a row and a column, or part of a row.
     *
     * @param row    board row
     * @param column board column, or the row length for mode 0
     * @param mode   pattern mode
     */
    public static void activateRowColumn(int row, int column, int mode) {
        // Modes 1 to 3 always cover the full 7-column row, and mode 0 covers only its first column
        // cells; any other mode does nothing.
        switch (mode) {
            case 0:
                for (int i = 0; i < column; i++) {
                    // Both -1 and -2 are skipped before indexing, because neither is a valid
                    // actorShells mode.
                    if (SpriteTile.board[row][i] == -2 || SpriteTile.board[row][i] == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].family == -1) {
                        continue;
                    }
                    // The cap check runs per tile: with a cap of 5 and mergeCount already at 5,
                    // flinging tiles still score and merge but the count stays at 5.
                    if (actorShells[SpriteTile.board[row][i]].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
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
                    if (actorShells[SpriteTile.board[row][i]].family == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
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
                    if (actorShells[SpriteTile.board[row][i]].family == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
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
                    if (actorShells[SpriteTile.board[i][column]].family == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[i][column]].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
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
                    if (actorShells[SpriteTile.board[row][i]].family == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[row][i]].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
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
                    if (actorShells[SpriteTile.board[i][column]].family == -1) {
                        continue;
                    }
                    if (actorShells[SpriteTile.board[i][column]].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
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
            for (int j = 0; j < 7; j++) {
                if (SpriteTile.board[i][j] == -2 || SpriteTile.board[i][j] == -1) {
                    continue;
                }
                // Only tiles that are flinging and in mode 0 qualify; other tiles are left
                // untouched.
                if (!actorShells[SpriteTile.board[i][j]].upgraded) {
                    continue;
                }
                if (!actorShells[SpriteTile.board[i][j]].inMode(0)) {
                    continue;
                }
                if (actorShells[SpriteTile.board[i][j]].family == -1) {
                    continue;
                }
                // With playMode 0 the cap applies, with 1 it is ignored, and any other value
                // activates nothing.
                if (((playMode == 0) && (SpriteTile.mergeCount < levelData[worldIndex][level][1])) || (playMode == 1)) {
                    SpriteTile.scoreMerge();
                    actorShells[SpriteTile.board[i][j]].mergeTile(actorShells[SpriteTile.board[i][j]]);
                    SpriteTile.spawnCellEffect(1, i, j);
                    // Unlike activateTile, this increment happens on every activation that passes
                    // the check, so with playMode 1 mergeCount can exceed the level cap.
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
            int row = RandomUtil.randomRange(1, 8);
            int col = RandomUtil.randomRange(1, 6);

            if (SpriteTile.board[row][col] == -2 || SpriteTile.board[row][col] == -1) {
                continue;
            }
            if (actorShells[SpriteTile.board[row][col]].family == -1) {
                continue;
            }
            if (actorShells[SpriteTile.board[row][col]].upgraded) {
                continue;
            }
            // Tiles whose animId is 192 are left unmarked.
            if (actorShells[SpriteTile.board[row][col]].animId == 192) {
                continue;
            }

            short actorIndex = SpriteTile.board[row][col];
            actorShells[actorIndex].upgraded = true;
            // The animation id is derived from the actor type, for example actorType 2 gives 2 *
            // 32 + 15 = 79.
            actorShells[actorIndex].animId = actorShells[actorIndex].family * 32 + (15);
        }

        // Runs once after the loop, even if no tile was marked.
        SpriteTile.spawnCellEffect(0, 4, 3);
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
        if (actorShells[tile].family == -1) {
            return;
        }
        // The meter rises only for a tile that was already flinging and only below the level cap;
        // scoring and merging happen either way.
        if (actorShells[tile].upgraded && SpriteTile.mergeCount < levelData[worldIndex][level][1]) {
            SpriteTile.mergeCount++;
        }
        SpriteTile.scoreMerge();
        actorShells[tile].mergeTile(actorShells[tile]);

    }



    /**
     * Activates tiles around a random area based on the requested pattern mode.
     */
    public static void activateArea(int mode) {
        // Modes 0 and 1 reach one cell from the centre, so both ranges start at 1; modes 2 and 3
        // reach two cells, so the centre keeps two cells from every edge.
        activeRow = RandomUtil.randomRange(mode < 2 ? 1 : 2, mode < 2 ? 7 : 6);
        activeCol = RandomUtil.randomRange(mode < 2 ? 1 : 2, mode < 2 ? 5 : 4);

        // The centre is recorded into tile, and spawnCellEffect(4, ...) is run, only when it holds a
        // live actor; otherwise tile keeps the value left by the previous call and that value is
        // activated first.
        if (SpriteTile.board[activeRow][activeCol] != -1 && SpriteTile.board[activeRow][activeCol] != -2) {
            if (SpriteTile.board[activeRow][activeCol] != -1) {
                if (actorShells[SpriteTile.board[activeRow][activeCol]].family != -1) {
                    tile = SpriteTile.board[activeRow][activeCol];
                    SpriteTile.spawnCellEffect(4, activeRow, activeCol);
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
    public static void drawComboBonus(int i, int j) {
        // Positions are shifted right by 8 bits to get pixel coordinates, and the number is raised
        // by comboPopupRise.
        drawNumber(comboDigitsImage, SpriteTile.comboBonus, actorShells[SpriteTile.board[i][j]].posX >> 8, (actorShells[SpriteTile.board[i][j]].posY >> 8) - comboPopupRise, 11, -3, 0, graphics);
        // Successive calls give offsets 2, 4, 6, 8, 10, after which the popup stays 10 pixels up
        // until comboPopupRise is reset elsewhere.
        comboPopupRise += 2;
        comboPopupRise = comboPopupRise > 10 ? 10 : comboPopupRise;
    }




    /**
     * Draw the popup message.
     */
    public static void drawBanner() {
        if (comboBannerShown) {
            // comboBannerImage holds two frames side by side; comboBannerFrame picks the left or right
            // half, drawn at y 80 plus the current shift.
            graphics.drawRegion(comboBannerImage, 0 + comboBannerFrame * (comboBannerImage.getWidth() / 2), 0, comboBannerImage.getWidth() / 2, comboBannerImage.getHeight(), 0, 0, 80 + comboBannerY, 0);
            comboBannerFrame++;
            // Toggles the frame each call, so the two halves alternate.
            comboBannerFrame = comboBannerFrame > 1 ? 0 : comboBannerFrame;
            graphics.setColor(0xffffff);
            // Integer division, so a cooldown of 10 is shown as "3".
            graphics.drawString(comboCount / 3 + "", 30, 82 + comboBannerY, 0);

            // Moves the banner up one pixel per call; starting from 0 it is drawn 10 times, at y
            // 80 down to 71, and then comboBannerY returns to 0 and the banner hides.
            comboBannerY--;
            comboBannerY = comboBannerY < -10 ? -10 : comboBannerY;
            if (comboBannerY == -10) {
                comboBannerY = 0;
                comboBannerShown = false;
            }
        }
    }



    /**
     * No-op state.
     */
    public static void idle() {
    }



    /**
     * Resets the cooldown once the given time has passed since lastMergeTime.
     */
    public static void checkTimeout(int timeOut) {
        // Measures elapsed milliseconds: with lastMergeTime at 1000, a current time of 2500 and
        // timeOut 2000, 1500 is below 2000, so the cooldown is kept.
        if (System.currentTimeMillis() - lastMergeTime < timeOut) {
            return;
        }

        // lastMergeTime is not updated here, so every later call after the timeout also zeroes the
        // cooldown.
        comboCount = 0;
    }
}
