/*
 * Keeps the game's global state in static fields on a Canvas that is also a Runnable, and manages
 * a fixed pool of 100 SpriteTile shells that actors are bound to. initActorShells allocates the
 * parallel per-shell arrays and shells, then resetActorShells threads every shell into a free
 * list. activateActor takes the free head, binds it to an actor id and pushes it onto the front of
 * the active list, recording the actor-to-shell mapping in actorSlotMap. Both lists share
 * shellNext as the forward link and enemyTable as the backward link, so initActorShells must run
 * before any activation, and actorSlotMap must already be allocated before a non-negative actor id
 * is activated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Runs parallel to gliPaths: both hold ten entries, and the flag at index i belongs to the file
   * at index i.
   */
  public static final byte[] spriteFlags = { 0, 0, 0, 2, 1, 1, 1, 2, 0, 2 };
  public static final String[] gliPaths = { "boxes.img", "select_rect.img", "toolsbox.img", "teng.img", "sprite.img", "spriteEFC.img", "loadingStr.img", "spite_C.img", "spite_G.img", "kuang.img" };

  /**
   * Derived from gliPaths, so it is 10, and it sizes gliSets to one SpriteSheet slot per listed
   * file.
   */
  public static final int spriteFileCount = gliPaths.length;

  public static SpriteSheet[] gliSets = new SpriteSheet[spriteFileCount];
  public static SpriteTile[] actorShells;
  /**
   * Forward link for each shell index, with -1 ending a list. A shell is always on exactly one of
   * the free or active lists, so one array serves both.
   */
  public static short[] shellNext;
  /**
   * In the code shown, this holds each shell's previous link rather than anything enemy-specific.
   * -1 marks the first shell of a list.
   */
  public static short[] enemyTable;
  /**
   * Index of the first active shell, or -1 when no actor is active.
   */
  public static int activeHead;
  /**
   * Index of the first free shell, or -1 when all 100 are in use.
   */
  public static int freeHead;
  public static short[] drawNext;
  public static int[] actorIdSlots;
  public static int activeActorCount;
  public static int currentScreen = 2;
  public static boolean soundEnabled = true;
  public static int menuIndex2 = 0;
  public static short[] inputState = new short[4];
  public static boolean s_game_paused = false;
  public static boolean s_game_over = false;
  public static boolean s_show_menu = false;
  public static int s_remain_time = 31;
  /**
   * Maps an actor id to its shell index. A negative entry means the actor has no shell. It is not
   * allocated in the code shown, so it must be set up before activateActor receives an id of 0 or
   * more.
   */
  public static short[] actorSlotMap;
  public static int focusedItem = -1;
  public static boolean s_understand_shooting = false;
  public static int levelPageIndex = 0;
  public static int levelPageCount = 4;

  public static boolean needs_redraw = true;
  public static boolean s_need_animate = true;
  public static Runtime runtime = Runtime.getRuntime();
  public static boolean s_init_finished = false;
  public static boolean s_running = true;

  public final int densityScale;

  public int[] bounceOffsets;

  public static final int[] levelImageCounts = { 3, 3, 3, 3 };

  public static int worldIndex = 0;

  public static final int[] spawnPos = { 30, 215 };

  public static int spawnX = -1;
  public static int spawnY = -1;

  public static int currentMidiIndex = -1;
  private static Player musicPlayer = null;

  public static String[] midiNames = { "/game_menu", "/game_01" };

  public static int bonusStep = 4;
  public static boolean multiPlayer = false;

  public static int attackLevel = 0;
  public static int hintIndex = 0;

  public static int combo = 0;

  public static int comboBonus = 0;

  public static int extraBonus = 0;
  public static int bonusA = 0;
  public static int bonusB = 0;
  public static int bonusC = 0;
  /**
   * The array is filled with the field values at class load, when all of them are 0. Later changes
   * to those int fields do not update its entries.
   */
  public static int[] stageScores = { attackLevel, hintIndex, comboBonus, combo, extraBonus, bonusA, bonusC, bonusB };

  public static final int[] gemCounts = { 10, 10, 10, 10 };
  public static int level = 0;

  /**
   * Each of these 4×10×4 short tables starts zero-filled.
   */
  public static final short[][][] levelData = new short[4][10][4];

  public static final short[][][] stageTiles = new short[4][10][4];
  public static final short[][][] stageObjects = new short[4][10][4];
  public static int playAreaLeft = 42;

  public static int cameraX = 21;
  public static int scrollOffsetY = -10;
  public static boolean musicLoaded = false;
  public static boolean s_switch_pressed = true;
  public static long startTimeMillis = System.currentTimeMillis();
  public static int difficulty4 = 1;
  public static int speedLevel = 1;
  public static int[] highScores = new int[5];
  public static int scrollOffset2 = -320;

  public static int[] rowOffsets = { 0, 8, -8, 4, -4, 0 };

  public static String[] menuLabels = { "继续游戏", "游戏设置", "游戏帮助", "退出游戏" };

  public static int hintCount = 30;
  public static int cellSize = 20;
  public static boolean paused2 = false;
  public static boolean hintEnabled = false;
  public static boolean cheatMode = false;
  public static int fontAscent = 20;

  public static int[] scrollStepsY = { 0, 2, -2, 1, -1, 0 };

  public static int targetFps = 60;

  public static int maxLives = 5;
  public static PausableTimer gameTimer = new PausableTimer(0L);
  public static Image blockImage = null;
  public static Image bgImage = null;
  public static Image bonusImage = null;
  public static Image buttonImage = null;
  public static Image iconImage = null;
  public static Image cursorImage2 = null;
  public static int cellScale = 1;

  public static int cellStep = 1;

  public static int[] dropOffsetsA = { 0, 15, 6, 12, 3, 9, 0 };

  public static int[] dropOffsetsB = { 0, 15, 6, 12, 3, 9, 0 };
  public static boolean confirmBack = false;
  public static long startTime = System.currentTimeMillis();
  public static int delayCounter = 0;
  public static int slideSpeed = 30;
  public static SpriteTile dialog = null;
  public static Image paiImage = null;
  public static Image bgImageB = null;
  public static Image bgImage3 = null;
  public static Image menuImage = null;
  public static Image backgroundImage2 = null;
  public static Image cursorImage = null;
  public static Image mcdfImage = null;
  public static Image bgImgF = null;
  public static long lastFrameMillis = System.currentTimeMillis();
  public static boolean loadingDone = false;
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
  public static byte dragState = 0;
  public static short cursorX = 0;
  public static short cursorY = 0;
  public static short screenWidthPx = 320;
  public static boolean dirty = false;
  public static byte bounceCount = 5;
  public static boolean bounceUp = false;
  public static short bannerOffset = -60;
  public static boolean bannerDropped = false;
  public static byte bounceCountY = 5;
  public static boolean bounceUpY = false;
  public static byte[] spriteLoadState = new byte[6];
  public static byte lastKey2 = -1;
  public static boolean helpScrolled = false;
  public static short titleX = -327;
  public static short titleY = 240;
  public static Image bannerImage = null;
  public static Image[] digitImages = new Image[6];
  public static Image bannerImage2 = null;
  public static String[] creditLines = { "开发商:", "星海互娱", "科技有限公司", "运营商：", "星海互娱", "科技有限公司", "客服电话：", "000-00000000", "客服邮箱：", "support@game", "studio.example", "", "【制作团队】", "-制作人-", "张甲", "-项目经理-", "李乙", "-程序-", "刘丙/张甲/杨丁", "-美术-", "黄戊/赵己/吴庚", "-策划-", "李乙", "-产品顾问-", "郑辛", "-技术支持-", "张甲", "-测试-", "孙壬/马癸", "卡通形象授权方：", "Sample Licensing Ltd", "星海互娱出品", "感谢您的使用", "", "", "", "", "" };

  public static short creditY = -171;
  public static short creditStartY = 240;
  public static short creditOffsetX = -75;
  public static short creditEndY = 266;
  public static int[] cachedIds = new int[5];
  public static int comboCount = 0;
  public static int bonusCount2 = 0;
  public static int chainCount2 = 0;
  public static int levelScore = 0;
  public static boolean soundOnFlag = true;
  public static boolean inputLocked = true;
  public static Image arrowImage;

  public static String[] helpLines = { 
    "【游戏目的】", "消除能量宝石", "（带能量方块)", "的数量达到", "过关条件即可", "【操作方法】", "2：向上移动", "4：向左移动", "6：向右移动", "8：向下移动", "5：抓起/放下", "【'#'键功能】", "当玩家找不到", "可消除的方块", "时，可按'#'", "键将屏幕内的", "方块池清空，", "并在池内填充", "新的方块", "左软：", "确定/菜单", "右软：返回", "【方块道具】", "一次消除四个", "以上相同颜色", 
    "的方块可随机", "获得道具，按", "【5】键使用", "道具方块！道", 
    "具升级后功能", "加强！道具可", "加点升级，每", "一关增加一点", "可选择需要加", "点升级的道具", 
    "类型。", "时间:延长", "过关的时间。", "雷电:随机消", "除一种颜色方", "块。十字:消", "除所处直线上", "的方块。眼睛:", "提示可移动后", 
    "消除的方块。", "【羊羊道具】", "连续两次操作", "消除同样颜色", "的方块，则可", "触发相应的羊", "的魔法,升级", 
    "后功能加强！", "蓝色:喜羊羊", "方块随机消除", "范围内的精灵", 
    "红色:美羊", "羊，可延长过", "关时间。白", "色:慢羊羊", 
    "将普通方块转", "换为能量方", "快。黄色：", "懒羊羊:直接", "消除一定数量", "的能量方块。" };

  public static byte helpPage = 0;
  public static int helpScroll = 0;
  public static int helpStep = 1;

  public static int[] paletteColors = { 
    0, 3355443, 6710886, 10066329, 13421772, 16777215, 16777215, 16777215, 16777215, 
    16777215 };

  public static int rankOffset = 0;
  public static int hoverColor = 0;
  public static int boardBottom = 199;
  public static int boardRight = 199;
  public static String infoText = "世界地图";

  public static String[] mapNames = { "琉璃森林", "欢乐羊村", "有一座山", "魔幻狼堡" };

  public static int lives2 = 0;

  public static String rankingKey = "toplist100426";
  public static byte[] savedBlocks = new byte[5];
  public static boolean dirtyFlag = false;
  public static int blinkPhase = 0;
  public static int activeBtn = 0;

  public static int[] gridColumnIds = { -1, -1, -1, -1, -1, -1, -1, -1 };

  public static byte cursorRow3 = -1;

  public static byte cursorCol = -1;

  public static byte hoverRow = -1;

  public static byte difficulty2 = -1;

  public static int markRow = -1;

  public static int hintCounter = -1;

  public static int dragRow = -1;

  public static int dragCol = -1;

  public static int bonusCount3 = -1;

  public static int dragTileX = -1;

  public static int dragTileY = -1;
  public static boolean cannotUpgrade = false;
  public static int cursor = 5;
  public static Image backgroundImage;
  public static String lastNotify = "";

  /**
   * MIDP constants: system face, plain style, small size.
   */
  public static final Font smallFont = Font.getFont(0, 0, 8);

  public static final Font bigFont = Font.getFont(0, 0, 0);

  /**
   * Computed once at class load as the small font's line height plus 2 pixels of spacing.
   */
  public static final int fontHeight = smallFont.getHeight() + 2;
  public static byte lastSound = 0;
  /**
   * Screen state codes run from 1 to 11 across these fields, mixing byte and int types.
   */
  public static byte statePlay = 1;
  public static byte statePause = 2;
  public static byte stateOver = 3;
  public static byte stateWin = 4;
  public static byte stateHelp = 5;
  public static int stateScore = 6;
  public static int fadeLevel = 7;
  public static int stateRank = 8;
  public static int stateCredit = 9;
  public static int stateLoad = 10;
  public static int stateExit = 11;
  public static boolean bannerShown = false;
  public static SpriteSheet[] spriteCache = new SpriteSheet[3];
  public static Image[] frameImages = new Image[6];
  public static String playerName = "";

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
  public static boolean hasStarted = true;
  public static boolean actionPending = true;

  public static byte codeBytes[] = new byte[4];

  public static String[] names1 = new String[5];

  public static String[] names2 = new String[10];
  public static String paddingStr = "           ";

  public static String helpText = "1";

  public static String messageStrings[] = { "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u53eb\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u7686\u7334\u62f7", "\u951f\u65a4\u62f7\u951f\u63a5\u6210\u7678\u62f7", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u5931\u951f\u65a4\u62f7", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u951f\u65a4\u62f7\u951f\u65a4\u62f7", "\u786e\u951f\u65a4\u62f7\u951f\u527f\u7b79\u62f7\u951f\u65a4\u62f7\u620f\u951f\u65a4\u62f7", " \u951f\u89d2\u51e4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u527f\u7889\u62f7\u951f\u65a4\u62f7" };

  private static int[] keyQueue = new int[6];
  public static boolean keyInputLocked = false;

  public static byte[] shapeSizes = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };

  public static int tickCount;

  public static int gridColumns = 10;
  public static int gridRows = 10;
  public static byte gameMode = 0;
  public static int actionTimer = 0;
  public static boolean eventPending = false;
  public static boolean eventHandled = false;

  public static void initActorShells()
  {
    // The pool has a fixed capacity of 100. Every per-shell array below has the same length, so
    // any shell index is valid in all of them.
    actorShells = new SpriteTile[100];
    shellNext = new short[100];
    enemyTable = new short[100];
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
      enemyTable[i] = (short)(i - 1);
      // A status of -1 marks a shell as not in use.
      actorShells[i].status = -1;
      actorShells[i].reset();
      // ids handed to actors that are spawned without an actor id
      actorIdSlots[i] = -i - 64;
    }
    enemyTable[0] = -1;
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
    Debug.check(freeHead >= 0, "No available actor shells!");
    // For a real id this asserts that no shell is mapped to it yet. Ids below 0 skip the array
    // lookup.
    Debug.check(actorId < 0 || actorSlotMap[actorId] < 0,
      new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString());
    short shellId = (short)freeHead;
    if (shellId < 0) {
      return null;
    }
    // An anonymous actor (id < 0) or a forced activation passes the first part. Otherwise the
    // actor must be unmapped and must not have flag 8 set. In every case the shell's own activate
    // must succeed. Short-circuiting keeps actorSlotMap from being indexed with a negative id. If
    // any part fails, neither list is touched and null is returned.
    if ((actorId < 0 || force || (actorSlotMap[actorId] < 0 && !testActorFlag(actorId, 8))) && actorShells[shellId].activate(shellId, actorId)) {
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
        enemyTable[freeHead] = -1;
      }
      // Pushes the shell onto the front of the active list. For example, with the active list
      // empty and freeHead 0, this leaves activeHead = 0, shellNext[0] = -1 and freeHead = 1.
      shellNext[shellId] = (short)activeHead;
      if (activeHead >= 0) {
        enemyTable[activeHead] = shellId;
      }
      activeHead = shellId;
      activeActorCount++;
      // Positions are shifted right by 8, so they are stored with 8 fractional bits and only the
      // integer part is traced.
      Debug.trace(new StringBuffer(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
        .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
        .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
        .append(actorId < 0 ? "unknown now"
          : new StringBuffer(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](")
            .append(actorShells[shellId].classId).append(")").toString()).toString());
      // For anonymous actors, actorId was replaced by a spare id of -64 or lower on the branch
      // above, so bindActor runs only for real ids.
      if (actorId >= 0) {
        actorShells[shellId].bindActor(actorId);
      }
      return actorShells[shellId];
    }
    return null;
  }
}
