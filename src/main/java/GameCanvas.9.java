/*
 * Holds the shared static state of the game and moves it through loading, input, training and
 * music. loadLevelData reads the object and sprite data and the string table, and loadLevel is
 * then called again and again, one stage per call, until the level is set up and started. Key and
 * pointer events go into a six-slot queue as full key-mask snapshots, and updateKeyState drains
 * one snapshot per frame into the pressed, released and repeat masks that updateTraining reads.
 * unloadLevel undoes the per-level state, and playMusic and stopMusic own the single MIDI Player.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {
  /**
   * Path for each sprite-sheet id, used by loadGliSet at the same index as gliSets.
   */
  public static final String[] gliPaths;
  public static SpriteSheet[] gliSets;
  public static SpriteSheet levelGli;
  /**
   * Indexed by object id from a.bin; an entry whose flag byte has bit 0x80 set refers to the same
   * Sprite object as an earlier entry.
   */
  public static Sprite[] actors;
  public static byte[] levelBytes;
  public static int objectCount;
  public static boolean gameOver;
  public static short[] auxShortData;
  public static byte[] auxByteData;
  public static short[][] animData;
  public static byte[][][] byteTable3d;
  public static int currentLevel2;
  public static int levelTimer;
  public static int focusActorIdx;
  public static SpriteTile cursor2;
  public static boolean levelPlaying;
  public static int animTick;
  public static short[] inputState;
  public static boolean gameOver2;
  public static int levelActorCap;
  public static int[] actorFlags;
  public static short[] labels;
  public static String[] menuItems;
  public static int gliFlagBit;
  public static short[] actorSlotMap;
  public static long[] timestamps;
  public static short[] collisionMap;
  public static short[] shortScratch3;
  public static int frameCounter;
  public static boolean cameraLocked;
  public static Image backgroundImage2;
  public String message = "";
  public static int level;
  public static int bonusTimer;
  /**
   * Indexed [worldIndex][level][field]; loadLevel reads field 3 as the level time limit in
   * seconds.
   */
  public static final short[][][] levelData;
  public static int scrollOffsetY;
  public static int countdownValue;
  public static boolean bonusActive;
  public static boolean reloadRequested;
  public static int coinCount;
  public static String[] hintTexts;
  public static boolean exitRequested;
  public static int lives;
  public static int maxLives;
  public static PausableTimer gameTimer;
  public static Image buttonImage;
  public static Image cursorImage2;
  public final int frameInterval;
  public static int hintTimer;
  public static SpriteTile dialog;
  public static Image menuImage;
  public static Image bannerImage;
  public static boolean blinkState;
  public int[] bounceOffsets;
  public static int extraBonus;
  public int selectedIndex;
  /**
   * Stage counter of loadLevel; 0 starts a fresh load and the value grows with each call.
   */
  public static int loadProgress;
  public static int gameMode;
  public static Graphics graphics;
  public static boolean hintVisible;
  public static Image logoImage;
  public static int playMode;
  public static String statusText;
  public static int actionTimer;
  public static int carriedScore;
  public final int[][] gridOffsets;
  public static int cameraMinY;
  /**
   * These selection fields use -1 as "none", set by loadLevel at level start.
   */
  public static byte actionCode;
  public static byte cursorCol;
  public static byte hoverRow;
  public static byte selectRow;
  public static int markRow;
  public static int hintCounter;
  public static int limitSeconds;
  public static long lastTick;
  public static int cursor;
  public static long lastBlinkMillis;
  public static boolean blinkOn;
  public static Image[] cmImages;
  public static Image[] spriteImages;
  public static Image backgroundImage;
  public static String lastNotify;
  public static byte lastSound;
  public static int bonusScore;
  public static boolean hasStarted;
  public static int keyBitsNow;
  public static int keyBitsPressed;
  public static int keyBitsReleased;
  public static int keyBitsRepeat;
  /**
   * Mask of the last fresh press that is still waiting for a repeat; 0 when none is waiting.
   */
  public static int counter;
  /**
   * Frames counted since the last fresh press, used for the repeat window.
   */
  public static int keyFrameCount;
  public static int keyBitsRaw;
  // ring buffer of key states, six slots
  private static int[] keyQueue;
  /**
   * Write index of keyQueue; the slot at this index is always empty.
   */
  private static int keyQueueTail;
  /**
   * Read index of keyQueue; the queue is empty when it equals keyQueueTail.
   */
  private static int keyQueueHead;
  public static boolean keyInputLocked;
  public static String[] textTable;
  public static byte[] objectFlags;
  public static boolean inTraining;
  public static short[][] trainingSteps;
  public static int trainingStep;
  public static boolean trainingKeyUsed;
  public static SpriteTile trainingPointer;
  public static short[][] tutorialTable;
  public static Image[] levelImages2;
  /**
   * Number of images for each level, used to size levelImages2.
   */
  public static final int[] levelImageCounts;
  public static int worldIndex;
  public static Image hudImageA;
  public static Image frameImage;
  public static Image helpHintImage;
  public static Image countdownImage;
  public static Image hudImageE;
  public static Image[] gameImages;
  public static Image[] numberImages;
  public static Image hintNumImage;
  public int scrollX;
  public static int comboCount;
  public static DataInputStream dataStream;
  public static int currentMidiIndex;
  private static Player musicPlayer;
  public static String[] midiNames;
  public static int bonusStep;
  public static int instanceCounter;
  public static int frameCount;
  public static int coinTotal;
  public static boolean trainingTimerEnabled;
  public static int bonusCounter;

  /**
   * Raises cursor by one at most once per interval in milliseconds, and holds it at 5 once it gets
   * there. lastTick is reset only when a step happens, so calling this every frame with 200 moves
   * cursor from 0 to 5 in about a second.
   */
  public void advanceCounter(int inteval) {
    if(System.currentTimeMillis() - lastTick >= inteval) {
      if(cursor >= 5) {
        cursor = 5;
      } else {
        cursor++;
      }
      lastTick = System.currentTimeMillis();
    }
  }

  /**
   * Flips blinkOn once per elapsed interval; called each frame with 500, the on and off phases
   * last about 500 ms each.
   */
  public static void toggleBlink(int inteval) {
    if(System.currentTimeMillis() - lastBlinkMillis >= inteval) {
      blinkOn = !blinkOn;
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
      if(spriteImages == null) {
        spriteImages = new Image[11];
        for(int i = 1; i < spriteImages.length; i++) {
          spriteImages[i] = Image.createImage("/ug_" + i + ".png");
        }
      }
    } catch(IOException ex6) {
      ex6.printStackTrace();
    }
  }

  /**
   * Starts at 1 to match loadUgImages, which leaves slot 0 empty.
   */
  public static void unloadUgImages() {
    if(spriteImages != null) {
      for(int i = 1; i < spriteImages.length; i++) {
        spriteImages[i] = null;
      }
      spriteImages = null;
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
   * button images, sprite sheet 6 and the dialog tile. Exceptions are only logged, so a failure
   * can leave actors or textTable partly built.
   */
  public void loadLevelData() {
    try {
      String path = "/a.bin";
      // The path starts with "/", so it is resolved from the root of the resources, whichever
      // class is used to look it up.
      dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
      objectCount = dataStream.readUnsignedShort();
      objectFlags = new byte[objectCount];
      Sprite.scratchLongs = new long[objectCount];
      for(int i = 0; i < objectCount; i++) {
        objectFlags[i] = dataStream.readByte();
        Sprite.scratchLongs[i] = dataStream.readLong();
      }
      // load sprite
      actors = new Sprite[objectCount];
      Sprite.scratchInts = new int[objectCount];
      for(int i = 0; i < objectCount; i++) {
        // The low seven bits give the earlier index to share, so the shared entry must come before
        // this one in the file.
        if((objectFlags[i] & 0x80) != 0) {
          // shares the sprite of an earlier entry
          actors[i] = actors[objectFlags[i] & 0x7f];
          Sprite.scratchInts[i] = dataStream.readInt();
          continue;
        }
        // This unsigned short is read only to step over it before Sprite.load reads the record.
        dataStream.readUnsignedShort();
        Sprite actor = new Sprite();
        actors[i] = actor;
        actor.load(dataStream, i);
        // scratchInts gets one int for every object, either read directly or taken from the new
        // sprite's header.
        Sprite.scratchInts[i] = actor.header;
      }
      dataStream.close();
      dataStream = null;
      loadStringTable();
      if(buttonImage == null) {
        buttonImage = Image.createImage("/anniu.png");
      }

      if(cursorImage2 == null) {
        cursorImage2 = Image.createImage("/messageBox_1.png");
      }
      // Needs objectCount above 6, because sheet 6 is attached to actor 6.
      loadGliSet(6, true);
      actors[6].renderer = gliSets[6];
      if(dialog == null) {
        // 88*256 and 110*256 are 8.8 fixed point, so the dialog sits at pixel (88, 110), with 88
        // being half of the 176-pixel width used elsewhere.
        dialog = SpriteTile.create(6, 0, 88 * 256, 110 * 256, false);
      }
    } catch(Exception exLoadLogoRes) {
      logException("CGame LoadingLogoRes", exLoadLogoRes);
    }
  }

  /**
   * Repeats the last part of loadLevelData, so actors and gliSets must already exist.
   */
  public static void loadLogoImages() {
    try {
      loadGliSet(6, true);
      actors[6].renderer = gliSets[6];
      if(dialog == null) {
        dialog = SpriteTile.create(6, 0, 88 * 256, 110 * 256, false);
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
    counter = 0;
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
      if(counter != 0 && keyFrameCount < 4 && counter == keyBitsPressed) {
        keyBitsRepeat = keyBitsPressed;
        counter = 0;
      } else {
        keyFrameCount = 0;
        keyBitsRepeat = 0;
        counter = keyBitsPressed;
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
    trainingKeyUsed = false;
    setupTrainingStep();
  }

  /**
   * Each trainingSteps row keeps its layout in entries 0 to 5, and entries from 6 on are the
   * accepted key codes. Any one accepted key that went down this frame moves to the next step.
   * When the last row is passed, training ends and play goes on in mode 115 for playMode 2, or the
   * timer resumes and play goes on in mode 10.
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
            // trainingKeyUsed unchanged.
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
          trainingKeyUsed = true;
        }
        trainingStep++;
        if(trainingStep == 25) {
          // The message text follows the step, so step 3 shows textTable[112] for a duration of
          // 170.
          showMessage(textTable[109 + trainingStep], 170);
        } else {
          showMessage(textTable[109 + trainingStep], 170);
        }
        hintTimer = 0;
        if(trainingStep >= trainingSteps.length) {
          inTraining = false;
          hintVisible = false;
          scrollOffsetY = 0;
          SpriteTile.trainingMode = false;
          if(playMode == 2) {
            setGameMode(115);
            return;
          }
          gameTimer.resume();
          setGameMode(10);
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
    drawMessageBox(graphics, 88, 161, false, 1, 5000, 17);
  }

  public static void setupTrainingStep() {
    // positions are in 8.8 fixed point
    if(inTraining) {
      // Entries 1 and 2 are the row and column of the marker, and -1 hides it. In x = 47 + col*17
      // << 8 the addition binds first, so column 2 gives (47+34)<<8 = 20736, pixel 81. Rows go
      // upward: row 1 gives pixel y 146.
      if(trainingSteps[trainingStep][1] != -1) {
        SpriteTile.selectedRow = trainingSteps[trainingStep][1];
        SpriteTile.selectedColumn = trainingSteps[trainingStep][2];
        SpriteTile.marker.x = 47 + SpriteTile.selectedColumn * 17 << 8;
        SpriteTile.marker.y = 162 - SpriteTile.selectedRow * 16 << 8;
      } else {
        SpriteTile.marker.x = -100;
        SpriteTile.marker.y = -100;
      }
    }
    // Entries 3 to 5 are the pointer animation and its pixel x and y. This part runs even when
    // inTraining is false.
    if(trainingSteps[trainingStep][3] != -1) {
      trainingPointer.setAnimation(trainingSteps[trainingStep][3], false);
      trainingPointer.x = trainingSteps[trainingStep][4] << 8;
      trainingPointer.y = trainingSteps[trainingStep][5] << 8;
    } else {
      trainingPointer.x = -25600;
      trainingPointer.y = -25600;
    }
  }

  public static void loadTrainingData() {
    // The number of steps is parsed from textTable[40], so the string table must be loaded first;
    // a bad number throws into loadLevel's catch.
    trainingSteps = RandomUtil.loadShortTable(41, Integer.parseInt(textTable[40]));
    tutorialTable = RandomUtil.loadShortTable(66, 9);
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
        lives = 2;
        SpriteTile.comboCount = 0;
        SpriteTile.hitCount = 0;
        bonusCounter = 0;
        SpriteTile.missCount = 0;
        bonusActive = false;
        bonusTimer = 0;
        if(playMode != 0) {
          SpriteTile.score = 0;
        }
        if(playMode == 0) {
          SpriteTile.score = carriedScore;
        }
        loadProgress++;
      } else if(loadProgress == 99) {
        actorSlotMap = new short[levelActorCap];
        initActors();
        loadProgress++;
      } else if(loadProgress == 100) {
        startLevel();
        stopMusic();
        if(hasStarted) {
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
        countdownValue = -10;
        // Modes other than 0 get a fixed 60-second limit. Mode 0 takes the limit from the level
        // table, so a value of 90 becomes 90000 ms.
        if(playMode != 0) {
          gameTimer.setDuration(60000L);
          gameTimer.reset();
          limitSeconds = 60;
        } else {
          gameTimer.setDuration(levelData[worldIndex][level][3] * 1000);
          gameTimer.reset();
        }
        // In training the timer is not resumed here; updateTraining resumes it when the last step
        // is done.
        if(inTraining) {
          initTraining();
          setGameMode(113);
        } else {
          setGameMode(10);
          gameTimer.resume();
        }
        actionCode = -1;
        cursorCol = -1;
        hoverRow = -1;
        selectRow = -1;
        markRow = -1;
        hintCounter = 0;
        lives = 2;
        SpriteTile.comboCount = 0;
        SpriteTile.hitCount = 0;
        bonusCounter = 0;
        SpriteTile.missCount = 0;
        bonusActive = false;
        bonusTimer = 0;
        if(playMode != 0) {
          SpriteTile.score = 0;
        }
        if(playMode == 0) {
          SpriteTile.score = carriedScore;
        }
        System.gc();
      }
      DebugLog.trace("loading level " + loadProgress + "%, : ");
    } catch(Exception ex) {
      logException("CGame LoadLevel", ex);
      DebugLog.printError(ex);
    }
    return loadProgress;
  }

  /**
   * Loads /l<level>/l<level>_<i>.png for i from 0 up to the level's count. Nothing loads while an
   * array is still held, so unloadLevelImages must come first.
   */
  public static void loadLevelImages(int level) {
    try {
      if(levelImages2 == null) {
        levelImages2 = new Image[levelImageCounts[level]];
        for(int i = 0; i < levelImageCounts[level]; i++) {
          levelImages2[i] = Image.createImage("/l" + level + "/l" + level + "_" + i + ".png");
        }
      }
    } catch(IOException ex6) {
      ex6.printStackTrace();
    }
  }

  /**
   * Clears as many slots as levelImageCounts gives for the current worldIndex, then drops the
   * array.
   */
  public static void unloadLevelImages() {
    if(levelImages2 != null) {
      for(int i = 0; i < levelImageCounts[worldIndex]; i++) {
        levelImages2[i] = null;
      }
      levelImages2 = null;
    }
  }

  /**
   * Each image loads only while its field is null. An IOException stops the rest, and those images
   * stay null until the next call.
   */
  public static void loadHudImages() {
    try {
      if(hudImageA == null) {
        hudImageA = Image.createImage("/l0/l0_2.png");
      }
      if(frameImage == null) {
        frameImage = Image.createImage("/hint.png");
      }
      if(helpHintImage == null) {
        helpHintImage = Image.createImage("/helpHint.png");
      }
      if(countdownImage == null) {
        countdownImage = Image.createImage("/gameCon.png");
      }
      if(hudImageE == null) {
        hudImageE = Image.createImage("/gameScoreANI.png");
      }

      if(gameImages == null) {
        gameImages = new Image[2];
        gameImages[0] = loadImage("/gameTime_0.png");
        gameImages[1] = loadImage("/gameTime_1.png");
      }
      if(numberImages == null) {
        numberImages = new Image[3];
        for(int i = 0; i < 3; i++) {
          numberImages[i] = loadImage("/keyEFC_" + i + ".png");
        }
      }

      if(hintNumImage == null) {
        hintNumImage = loadImage("/hintNum.png");
      }
    } catch(IOException ex6) {
      ex6.printStackTrace();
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
    auxShortData = null;
    auxByteData = null;
    animData = null;
    byteTable3d = null;

    currentLevel2 = -1;
    levelTimer = -1;
    focusActorIdx = -1;
    levelPlaying = false;
    menuItems = null;

    SpriteTile.mainInstance = null;
    SpriteTile.spareInstance = null;
    resetKeyState();

    gameOver = true;
    resetRuntime();
    frameCounter = 0;

    currentLevel2 = -1;
    levelTimer = -1;
    focusActorIdx = -1;
    cursor2 = null;
    levelPlaying = false;

    SpriteTile.resetStatics();
    releaseStatics();
    cameraLocked = false;

    inputState[0] = 0;
    inputState[1] = 0;
    inputState[2] = 0;
    inputState[3] = 0;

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
    gameOver2 = false;
    DebugLog.log("unloadlevel ");
    System.gc();
  }

  /**
   * With force set, a missing sheet always loads. Otherwise it loads only when bit gliFlagBit of
   * the object's long from a.bin is set; gliFlagBit 3, for example, tests mask 8. The calls run in
   * the order load, initCache, release.
   */
  public static void loadGliSet(int levelId, boolean force) throws Exception {
    if(force) {
      if(gliSets[levelId] == null) {
        gliSets[levelId] = new SpriteSheet();
        gliSets[levelId].load(gliPaths[levelId]);
        gliSets[levelId].initCache(0, 0);
        gliSets[levelId].release();
      }
    } else if((Sprite.scratchLongs[levelId] & (1L << gliFlagBit)) != 0L && gliSets[levelId] == null) {
      gliSets[levelId] = new SpriteSheet();
      gliSets[levelId].load(gliPaths[levelId]);
      gliSets[levelId].initCache(0, 0);
      gliSets[levelId].release();
    }
    DebugLog.log("loadGli : " + levelId);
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

  public static void setVolume(int i) {
    // VolumeControl levels run from 0 to 100 and larger values are clamped, so i from 0 to 5
    // covers the whole range.
    VolumeControl volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
    volumeControl.setLevel(i * 20);
  }

  /**
   * Does nothing before hasStarted, and nothing if index is already the current track, so repeat
   * calls do not restart music. A loop count of -1 repeats without end. The first setVolume is
   * clamped to full, and the second leaves the level at bonusStep*20.
   */
  public static void playMusic(int index, int looping) {
    if(!hasStarted || index < 0) {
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
        int volume = bonusStep;
        setVolume(volume * 20);
        musicPlayer.setLoopCount(looping);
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
    result = (byte)dis.readByte();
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
}
