/*
 * Holds the game's shared state for a MIDP Canvas that also implements Runnable, so one object can
 * take paint and key callbacks from the display and also be run on a thread. Almost every field is
 * public static: one copy is shared by all code in the program and by every GameCanvas instance,
 * and each starts at Java's default of 0, false or null until something assigns it. The instance
 * fields cover screen geometry, layout rectangles, an off-screen image and per-canvas input and
 * effect values. Only a few arrays have contents here, so every other array must be created before
 * its elements are read.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    */
   public static final String[] resourcePaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
         "/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
   public static final byte[] spriteFlags;
   public static final String[] gliPaths;
   public static final int spriteFileCount;
   /**
    * Null until assigned, like every object field here with no initializer; as static fields the
    * array and levelGli are shared by all code that reaches GameCanvas.
    */
   public static SpriteSheet[] gliSets;
   public static SpriteSheet levelGli;
   public static Sprite[] actors;
   public static byte[] levelBytes;
   public static int[] frameTimes;
   /**
    * Stored as short, so every value put here must stay within -32768 to 32767, or it wraps when
    * narrowed from int.
    */
   public static short[] actorPosData;
   public static int objectCount;
   public static SpriteTile[] actorShells;
   /**
    * Short arrays such as shellNext, enemyTable and drawNext can hold indexes only up to 32767,
    * which caps how many entries they can refer to.
    */
   public static short[] shellNext;
   public static short[] enemyTable;
   /**
    * activeHead and freeHead both start at 0, so any code that treats 0 as a valid index must set
    * them before first use.
    */
   public static int activeHead;
   public static int freeHead;
   public static short[] drawNext;
   public static int currentLevel;
   public static int[] actorIdSlots;
   public static int activeActorCount;
   public static int currentScreen;
   public static boolean musicOn;
   public static boolean gameOver;
   public static int menuIndex;
   public static short[] auxShortData;
   public static byte[] auxByteData;
   public static short[][] animData;
   public static byte[][][] byteTable3d;
   public static int selectedLevel;
   public static int levelTimer;
   public static int levelFrame;
   public static int focusActorIdx;
   public static SpriteTile cursorTile;
   public static boolean levelPlaying;
   public static int pendingSelect;
   public static int pendingTarget;
   public static int scrollX;
   public static int scrollY;
   public static int viewX;
   public static int viewMinX;
   public static int viewY;
   public static int viewMinY;
   public static int score;
   public static int lives;
   public static short[] inputState;
   public static boolean paused;
   public static boolean gameEnded;
   public static int actorLimit;
   public static int[] actorFlags;
   public static short[] labels;
   public static String[] menuItems;
   public static int gliFlagBit;
   public static boolean inMenu;
   public static int levelTimeLimit;
   public static short[] actorSlotMap;
   /**
    * Timestamps are long because a millisecond clock value overflows an int after 2^31 ms, about
    * 24.8 days.
    */
   public static long[] timestamps;
   public static short[] collisionMap;
   public static short[] shortScratch;
   public static int frameCounter;
   public static int focusedItem;
   public static boolean cameraLocked;
   public static int pageIndex;
   public static int pageCount;
   /**
    * Per-instance, unlike most images here, and null until an Image is created for it; drawing to
    * it before that throws a NullPointerException.
    */
   public Image backBuffer;
   public static boolean redrawNeeded;
   public static boolean animating;
   public static boolean exitRequested;
   /**
    * Holds a java.lang.Runtime reference; the class has a single shared runtime object, got
    * through Runtime.getRuntime().
    */
   public static Runtime runtime;
   public static boolean initialized;
   public static Image logoImage;
   public static long nowMillis;
   public static long lastRepaintMillis;
   public static boolean running;
   /**
    * Starts non-null, unlike the other String fields, which stay null until assigned.
    */
   public String message = "";
   public static final int[] gemCounts;
   public static int itemCount;
   public static boolean hasSave;
   public static int livesLost;
   public static final short[][][] levelData;
   public static final short[][][] stageTiles;
   public static final short[][][] stageObjects;
   public static Image hudImage;
   public static Image fontSheet;
   public static Image backdropImage;
   public static Image backImage;
   public static String[] dialogText;
   public static boolean dialogVisible;
   public static int playAreaLeft;
   public static int cameraX;
   public static int cameraY;
   public static int scrollOffsetY;
   public static boolean musicLoaded;
   public static boolean muted;
   public static long lastTickTime;
   public static boolean finished;
   public static int speedLevel;
   public static int scoreBase;
   public static int blinkFrame;
   public static boolean optionEnabled;
   public static int[] highScores;
   public static int scrollOffset;
   public static int letterIndex;
   public static int rowIndex;
   public static int[] rowOffsets;
   public static int animFrame;
   public static int cursorRowPos;
   public static int hintCount;
   public static String[] messages;
   public static int cellSize;
   public static int blinkCount;
   public static boolean gamePaused;
   public static boolean hintEnabled;
   public static boolean cheatMode;
   /**
    * cursorRow and cursorCol begin at 1, not 0, so a fresh canvas starts one step in on both axes.
    */
   public int cursorRow = 1;
   public int cursorCol = 1;
   public static int fontAscent;
   public static int targetFps;
   public static int[] scrollStepsY;
   public static int maxLives;
   public static int frameIndex;
   public static int drawEndX;
   public static long blinkStartTime;
   public static boolean blinkOn;
   public static long frameStartTime;
   public static int comboCount;
   public static GameTimer gameTimer;
   public static int hitCount;
   public static Image blockImage;
   public static Image bgImage;
   public static Image bonusImage;
   public static Image buttonImage;
   public static Image iconImage;
   public static Image cursorImage;
   public static int cellScale;
   public static int cellStep;
   public static int jumpState;
   public static int fallState;
   public static int[] dropOffsetsA;
   public static int[] dropOffsetsB;
   public static boolean confirmBack;
   public static int delayCounter;
   /**
    * A blank final int: once set for an instance it can never change, unlike the mutable statics
    * around it.
    */
   public final int baseUnit;
   public static int slideSpeed;
   public static long startTime;
   public static int randomIndex;
   public static int chainLength;
   public static SpriteTile dialogSprite;
   public static int selectedItem;
   public static Image paiImage;
   public static Image panelImage;
   public static Image frameImage;
   public static Image helpHintImage;
   public static Image countdownImage;
   public static Image arrowImage;
   public static Image hintNumImage;
   public static Image menuImage;
   public static boolean hasStarted;
   public static boolean actionPending;
   /**
    * These key-tracking fields are private, so only GameCanvas code can read or change them, while
    * keyStates and inputMode stay public.
    */
   private boolean keyHeld;
   private int lastKeyCode;
   private int keyRepeatCount;
   private int keyRepeatDelay;
   private boolean keyReleased;
   public int[] keyStates;
   public static long lastKeyTime;
   public static boolean debugLevel;
   public byte inputMode;
   public static SpriteTile activeSprite;
   public static SpriteTile enemy;
   public static SpriteTile dialogTile;
   public static SpriteTile hintTile;
   public static SpriteTile playerSprite;
   public static SpriteTile shadowSprite;
   public static SpriteTile markerSprite;
   public static SpriteTile effectSprite;
   public static SpriteTile bossSprite;
   public static boolean[] cellFilled;
   /**
    * A byte holds only -128 to 127, so any sound identifier stored here must fit that range; the
    * byte fields that follow have the same limit.
    */
   public static byte lastSound;
   public static short bonusX;
   public static short bonusY;
   public static short bonusType;
   public static boolean bonusActive;
   public static byte bonusState;
   public static boolean warningShown;
   public static short warningTimer;
   public static boolean trainingAdvanced;
   public static byte trainingStep;
   public static boolean bannerShown;
   public static byte[] codeBytes;
   public static byte codeIndex;
   public static boolean codeEntered;
   public static short bannerX;
   public static short bannerY;
   /**
    * A two-level short array, so each row can have its own length; each row must be created
    * separately before indexing.
    */
   public short[][] pathPoints;
   public short shakeX;
   public short shakeY;
   public short targetX;
   public short targetY;
   public short originX;
   public short originY;
   /**
    * java.util.Random is null until constructed; a Random built with the same seed always yields
    * the same sequence, which is how an int such as randomSeed can make runs repeat.
    */
   public Random random;
   public int randomSeed;
   public boolean skipIntro;
   public boolean shakeRight;
   public byte shakeMode;
   public byte fadeStep;
   public boolean soundMuted;
   public static Image titleImage;
   public static Image[] frameImages;
   public static Image backgroundImage;
   public int bannerTimer;
   public short fadeAmount;
   public static String[] helpLines;
   public static int helpPage;
   public static short clipX;
   public static short clipY;
   public static short clipWidth;
   public static short clipHeight;
   public byte alphaLevel;
   public boolean blinkPhase;
   public byte blinkTimer;
   public byte dangerCounter;
   public byte menuDepth;
   public short stageProgress;
   public short scoreLo;
   public int levelBanner;
   public static int stateScore;
   public int bannerFrame;
   public static int[] levelActorCap;
   public int[] scoreList;
   public static int renderCounter;
   public static int creditOffset;
   public static int loadProgress;
   public static byte exitCode;
   /**
    * A static Graphics reference, shared by all code, that outlives any single paint call unless
    * cleared.
    */
   public static Graphics graphics;
   public static int fontHeight;
   public static int lineHeight;
   public int stageClearedLevel;
   public boolean stageCleared;
   public static boolean confirmExit;
   public static boolean exitConfirmed;
   public int stageClearedY;
   public String[] stageNames;
   public static int worldIndex;
   public static Image digitsImage;
   public static Image starImage;
   public static Image[] gameImages;
   public static Image[] numberImages;
   public static String[] creditLines;
   public static int creditIndex;
   public static String[] textTable;
   public static long pauseStartTime;
   public static byte pauseState;
   public static int displayStage;
   public static int displayLevel;
   public static int spawnX;
   public static int spawnY;
   public static int currentMidiIndex;
   public static int actionTimer;
   public static boolean mapLoaded;
   public static int downTimer;
   public static int[] levelImageCounts;
   public static int chargeTimer;
   public static int comboTimer;
   public static int boardOffsetX;
   public static int boardOffsetY;
   public static int boardSize;
   /**
    * movePattern, dropPattern and rotationPattern are final references, but their rows and entries
    * can still be replaced.
    */
   public final int[][] movePattern;
   public final int[][] dropPattern;
   public static int dropIndex;
   public int dropCount;
   public final int[][] rotationPattern;
   public int gameMode;
   public int fadeLevel;
   public boolean faderEnabled;
   public int panelOffset;
   public static String lastNotify;
   public static String[] messageLines;
   public static int messageX;
   public static int messageY;
   public static int messageWidth;
   public static int messageHeight;
   public static int messageTimer;
   public static int messageScroll;
   public static String playerName;
   public static byte[] objectFlags;
   public static int objectIndex;
   /**
    * Per-instance final geometry: these cannot change after construction, so a different display
    * size needs a new canvas.
    */
   public final int screenWidth;
   public final int screenHeight;
   public final int centerX;
   public final int centerY;
   public final int[][] layoutRects;
   public static int menuTop;
   public static boolean menuVisible;
   public static int menuLeft;
   public static int menuWidth;
   public static int[] menuOffsets;
   public static byte soundState;
   public static byte musicState;
   public static byte vibrationState;
   public static byte languageIndex;
   public static int optionIndex;
   public static int optionCount;
   public static int helpScroll;
   public static int helpLineCount;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public boolean endFlag;
   public static long lastFrameTime;
   public static boolean frameSkipped;
   public static int frameDelay;
   public static boolean timerRunning;
   public static long timerStart;
   public static boolean timerPaused;
   public static Image[] backgroundTiles;
   public static Image[] spriteImages;
   public static Image splashImage;
   public static String statusText;
   public final int softKeyHeight;
   /**
    * Static final Font references are shared by all instances; Font objects from
    * javax.microedition.lcdui cannot be changed once obtained.
    */
   public static final Font smallFont;
   public static final Font boldFont;
   public static final int smallFontHeight;
   public static byte cursorDirection;
   public static byte lastDirection;
   public static byte nextDirection;
   public static byte turnCount;
   public static byte moveState;
   public static byte stepState;
   public static int moveTimer;
   public static int moveCount;
   public static int moveDelay;
   public static int moveSpeed;
   public static int moveX;
   public static int moveY;
   public static boolean moving;
   public static SpriteSheet[] spriteCache;
   public static Image[] iconImages;
   public static int rankSlot;
   public static String rankName;
   public static final Font menuFont;
   public static final Font titleFont;
   public static short[] cellValues;
   public static boolean[] levelUnlocked;
   public static boolean dataLoaded;
   public static boolean saveDirty;
   public static byte[] saveData;
   public static String[] levelNames;
   public static String[] worldNames;
   public static String versionText;
   public static String titleText;
   public static String[] optionLabels;
   public static int keyBitsNow;
   public static int keyBitsPressed;
   public static int keyBitsReleased;
   public static int keyBitsRepeat;
   public static int keyBitsRaw;
   public static int keyCode;
   public static int gameAction;
   /**
    * The key queue and its head and tail indexes are private static, so only this class can touch
    * them, and they are shared by every instance; head and tail both start at 0.
    */
   private static int[] keyQueue;
   private static int keyQueueHead;
   private static int keyQueueTail;
   public static boolean reloadRequested;
   public static byte[] shapeSizes;
   public static String[] loadMessages;
   public static byte[] levelFlags;
   public static boolean trainingMode;
   public static short[][] shapes;
   public static int shapeIndex;
   public static boolean shapeLocked;
   public static SpriteTile cursorSprite;
   public static short[][] tileMap;
   public static Image[] tileImages;
   public static final int[] tileColors;
   public static int tileImageCount;
   public static Image borderImage;
   public static Image cornerImage;
   public static Image arrowUpImage;
   public static Image arrowDownImage;
   public static Image selectImage;
   public static Image[] digitImages;
   public static Image[] effectImages;
   public static Image loadingImage;
   public static byte[][][] mapLayers;
   public static final int[] stepOffsets;
   public static boolean soundLoaded;
   public int loadStage;
   public static int soundId;
   public static int soundPriority;
   public static int soundLoop;
   public static int soundVolume;
   /**
    * A java.io.DataInputStream reads big-endian primitive values; it is null until a stream is
    * wrapped and assigned.
    */
   public static DataInputStream dataStream;
   public static int dataOffset;
   /**
    * Private and static, so one javax.microedition.media.Player is shared by every canvas, and
    * only GameCanvas code can reach it.
    */
   private static Player musicPlayer;
   public static String[] midiNames;
   public static int midiIndex;
   public static boolean musicPlaying;
   public static int eventX;
   public static int eventY;
   public static int eventType;
   public static int eventTimer;
   public static int eventCount;
   public static int eventDelay;
   public static int eventTarget;
   public static int eventSource;
   /**
    * An int queue with its length held separately in eventQueueSize, which starts at 0.
    */
   public static int[] eventQueue;
   public static int eventQueueSize;
   public static long eventTime;
   public static byte eventState;
   public static boolean eventActive;
   public static long idleTime;
   public static int idleX;
   public static int idleY;
   public static int idleFrame;
   public static boolean idle;
   public static byte resultState;
   public static int resultScore;
   public static int resultBonus;
   public static int resultTime;
   public static int resultStars;
   public static int resultLevel;
   public static int resultRank;
   public static int resultTimer;
   public static int resultFrame;
   public static boolean resultShown;
   public static int resultDelay;
   public static boolean newRecord;
   /**
    * Paired with the other long timestamps; all long time fields start at 0 until assigned.
    */
   public static long resultStartTime;
}
