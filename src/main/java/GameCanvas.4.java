/*
 * Holds the game's shared state in static fields of a MIDP Canvas, switches between game states
 * and draws several overlay screens. enterState is the hub for state changes. It saves the old
 * mode in direction and stores the new code in gameMode. It then clears drag, cursor, counter and
 * timer state and loads or drops the images and text that the new state needs. The draw methods
 * paint through the shared graphics field and read keys with isKeyDown inside the same frame. They
 * share a slide-in animation held in scrollOffset2, menuIndex3, rowOffsets and rowIndex. Images
 * are released by nulling references, and the states that use them reload them lazily.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so all helpers and any instance read the same state. Only a few
 * fields belong to the canvas object, such as backBuffer, helpIndex2, alphaLevel, animFrame4 and
 * scoreStep.
 */
public class GameCanvas extends Canvas implements Runnable {
   /**
    * Eighteen resource names set out as alternating pairs. The same names repeat, so an entry is
    * told apart by its position, not its text.
    */
   public static final String[] resourcePaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
           "/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
   /**
    * enterState clears gliSets[i] together with actors[i].renderer for every index of gliSets.
    * actors must therefore have at least as many entries as gliSets, and it must also have an
    * index 6.
    */
   public static SpriteSheet[] gliSets;
   public static SpriteSheet levelGli;
   public static Sprite[] actors;
   public static int objectCount;
   public static int cameraY2;
   public static long[] timestamps;
   public Image backBuffer;
   /**
    * enterState sets this true only when the new mode is 10.
    */
   public static boolean redrawNeeded;
   public static Image logoImage;
   /**
    * Used together with worldIndex to index levelData[worldIndex][level], for example to read the
    * merge count in state 9.
    */
   public static int level;
   public static boolean hasSave;
   public static int coinCount2;
   /**
    * Indexed by world, then level, then a field; enterState reads field 1 as
    * SpriteTile.mergeCount.
    */
   public static final short[][][] levelData;
   public static Image hudImage;
   public static Image fontSheet;
   public static Image bgImage2;
   public static Image backImage;
   public static String[] dialogText;
   /**
    * Gates vibrateIfEnabled. vibrate2 ignores it.
    */
   public static boolean buttonLatch;
   public static boolean muted;
   public static int difficulty4;
   public static int speedLevel;
   public static int scoreBase;
   public static boolean finished;
   /**
    * Five values shown by drawRankScreen, one per row.
    */
   public static int[] highScores;
   /**
    * Alternates between 0 and 1 to pick which gameImages strip the highlighted rank row uses.
    */
   public static int blinkFrame;
   /**
    * Vertical offset of the sliding panels. The draw methods keep it at or below 0 and move it
    * toward 0 by menuIndex3 each frame.
    */
   public static int scrollOffset2;
   /**
    * Slide speed. It grows by 10 each frame and is capped at 60.
    */
   public static int menuIndex3;
   public static int[] rowOffsets;
   /**
    * Starts to advance only once scrollOffset2 reaches 0, and stops at the last index of
    * rowOffsets. It adds rowOffsets[rowIndex] to every y position as a second movement after the
    * slide.
    */
   public static int rowIndex;
   public static int animFrame3;
   public static int cursorRow2;
   public static String[] pauseLines;
   /**
    * Distance of the bottom button from its resting place. It shrinks by cellSize each frame and
    * is clamped at 0.
    */
   public static int hintCount;
   /**
    * Per-frame step for hintCount. It drops by 10 each frame, and a result below 10 becomes 2. For
    * example 25 gives 15, then 5 becomes 2, and it stays at 2 from then on.
    */
   public static int cellSize;
   /**
    * paused2, hintEnabled and cheatMode choose drawOverlay's panel in that order of priority. If
    * none is set, the pause menu is shown.
    */
   public static boolean paused2;
   public static boolean hintEnabled;
   public static boolean cheatMode;
   /**
    * awardBonus extends it by (attackLevel + 1) * 10000 through setRemaining. drawOverlay pauses
    * it when leaving the pause menu.
    */
   public static PausableTimer gameTimer;
   public static Image buttonImage;
   public static Image cursorImage2;
   public static boolean confirmBack;
   public final int densityScale;
   public static int comboCount2;
   public static int randomIndex;
   public static Image paiImage;
   public static Image overlayImage;
   public static Image bgImage3;
   public static Image menuImage;
   public static Image backgroundImage2;
   public static Image cursorImage;
   public static Image mcdfImage;
   public static Image bgImgF;
   public static boolean gameStarted;
   public static boolean exitRequested3;
   public static boolean bannerDropped;
   public static Image bannerImage;
   public static Image[] digitImages;
   public static Image bannerImage2;
   public int helpIndex2;
   public static int helpIndex;
   public static short creditEndY;
   public byte alphaLevel;
   public static int menuCursor;
   public int instanceCounter;
   /**
    * Values shown by drawRankScreen as they count up to highScores. enterState zeroes the first
    * five, so the count-up starts again.
    */
   public static int[] cachedIds;
   /**
    * Amount added to each row's displayed value per frame while it counts up.
    */
   public int[] scoreStep;
   public static int comboCount;
   public static int gameMode;
   public static int bonusCount2;
   /**
    * Holds the previous gameMode, stored by enterState before it overwrites gameMode.
    */
   public static byte direction;
   public static Graphics graphics;
   public static boolean inputLocked;
   public static Image worldImage;
   public static Image arrowImage;
   public static String[] helpLines;
   public static int lifeCount2;
   public static int deathCount;
   public static boolean hasExtra;
   public static int confirmStep;
   public static int rankOffset;
   public static int hoverColor;
   public static int boardBottom;
   public static int boardRight;
   public static int difficulty5;
   public boolean exitFlag;
   public static int stepCount;
   public static int savedLevel;
   public static int savedGateNum;
   public static int stateCounter;
   public static int slideY;
   public static int animFrame;
   public static boolean dirtyFlag;
   public static int blinkPhase;
   public static int activeBtn;
   public static byte cursorRow3;
   public static byte cursorCol;
   public static byte hoverRow;
   public static byte difficulty2;
   public static int dragCol;
   public static int dragTileX;
   public static int dragTileY;
   public static int dragTargetIndex;
   public static int limitSeconds;
   public static int frameDelay;
   public static boolean loaded;
   public static boolean bonusShown;
   public static Image titleImage;
   public static final Font smallFont;
   public static final Font largeFont;
   public static int selectedItem;
   public static boolean hasStarted;
   public static int pageIndex;
   public static boolean keyInputLocked;
   public static String[] textTable;
   public static int tickCount;
   public static int worldIndex;
   public static Image hudImageA;
   public static Image frameImage;
   public static Image helpHintImage;
   public static Image countdownImage;
   public static Image hudImageE;
   public static Image[] gameImages;
   public static Image[] numberImages;
   public static Image hintNumImage;
   public static byte[][][] tileData;
   public static boolean mapLoaded;
   public int animFrame4;
   public static int attackLevel;
   public static int hintIndex;
   public static int combo;
   public static int comboBonus;
   public static int extraBonus;
   public static int bonusA;
   public static int bonusB;
   public static int bonusC;
   public static int[] stageScores;
   public static int layoutMode;
   public static boolean fallingActive;
   public static int spawnDelay;
   public static boolean exitRequested;
   public static boolean endFlag;

   // Resets the shared state and prepares the resources of the given game state.
   public static void enterState(int code) {
      // -1 means no drag and no drag target.
      dragCol = -1;
      dragTileX = -1;
      dragTileY = -1;
      dragTargetIndex = -1;
      hoverRow = 0;
      cursorRow3 = 0;
      cursorCol = 0;
      difficulty2 = 4;
      stateCounter = 0;
      slideY = 0;
      boardBottom = 199;
      boardRight = 199;
      fallingActive = false;
      comboCount2 = 0;
      // The old mode must be copied before gameMode is overwritten, or it is lost. The byte cast
      // keeps the low 8 bits; every code handled below is at most 118, so these fit unchanged.
      direction = (byte)gameMode;
      gameMode = code;
      bonusCount2 = 0;
      cursorRow2 = 0;
      keyInputLocked = false;
      exitRequested = false;
      endFlag = false;
      stepCount = 0;

      // Dropping these references lets the images be collected. States 103 and the pause menu
      // reload bgImage3 when they need it.
      if (bgImage3 != null) {
         bgImage3 = null;
      }

      if (backgroundImage2 != null) {
         backgroundImage2 = null;
      }

      mapLoaded = false;
      if (dialogText != null) {
         dialogText = null;
      }

      // initDefaults is called again after resetCounters, resetState and resetTimers, so its
      // values are applied last.
      resetGameState();
      initDefaults();
      // The first operand alone already matches mode 10, so the result is true exactly when the
      // new mode is 10, whatever worldIndex and level are.
      if (gameMode == 10 || gameMode == 10 && worldIndex == 0 && level == 0) {
         redrawNeeded = true;
      } else {
         redrawNeeded = false;
      }

      confirmStep = 0;
      rankOffset = 0;
      hoverColor = 0;
      animFrame = 0;
      dirtyFlag = false;
      resetCounters();
      resetState();
      resetTimers();
      initDefaults();

      // Restarts drawRankScreen's count-up from zero. cachedIds must have at least five entries.
      for(int i = 0; i < 5; ++i) {
         cachedIds[i] = 0;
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
      // if hasStarted is set.
      case 7:
         unloadBackground();
         gameStarted = false;
         exitRequested3 = false;
         stopTimers();
         stopMusic();
         if (hasStarted) {
            playMusic(0, -1);
         }
         break;
      case 9:
         loadStringTable();
         comboCount = 0;
         releaseImages4();
         // Each cached sheet is dropped together with the renderer that draws it, so no actor
         // keeps a reference to a released sheet.
         if (gliSets != null) {
            for(int i = 0; i < gliSets.length; ++i) {
               gliSets[i] = null;
               actors[i].renderer = null;
            }
         }

         // Only difficulties other than 0 and 2 take the merge count from the level table. For
         // example, difficulty5 = 1 with world 0 and level 2 reads levelData[0][2][1].
         if (difficulty5 != 2 && difficulty5 != 0) {
            SpriteTile.mergeCount = levelData[worldIndex][level][1];
         } else {
            SpriteTile.mergeCount = 0;
         }

         if (actors[6].renderer != null) {
            actors[6].renderer = null;
         }

         // Difficulty 0 picks a random message from the block that starts at textTable[84]. The
         // other two difficulties each use one fixed entry. All are wrapped to 170 pixels.
         if (difficulty5 == 0) {
            randomIndex = RandomUtil.nextInt(0, 9);
            wrapText(textTable[84 + randomIndex], 170);
         } else if (difficulty5 == 1) {
            wrapText(textTable[95], 170);
         } else if (difficulty5 == 2) {
            wrapText(textTable[94], 170);
         }

         // startGame runs after the message is prepared. The level, underground images and level
         // cache are then released and the music stops.
         startGame();
         unloadLevelImages();
         unloadUgImages();
         stopMusic();
         clearLevelCache();
         break;
      case 10:
         loaded = true;
         break;
      // Resumes the game timer and resets the menu cursor before exitApp is called.
      case 11:
         stopMusic();
         gameTimer.resume();
         menuCursor = 0;
         exitApp();
         break;
      // Starts a fresh run of counters: deaths, lives and the extra flag are cleared.
      case 16:
         wrapText(textTable[98], 170);
         loadWorldImages();
         deathCount = 0;
         lifeCount2 = 0;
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
      case 90:
         comboCount = 0;
         stopMusic();
         break;
      case 92:
         stopMusic();
         if (cursorImage2 == null) {
            cursorImage2 = loadImage("/messageBox_1.png");
         }

         if (buttonImage == null) {
            buttonImage = loadImage("/anniu.png");
         }
         break;
      // Lazily loads the two digit strips that drawRankScreen alternates between. They are kept
      // across visits once loaded.
      case 97:
         if (gameImages == null) {
            gameImages = new Image[2];
            gameImages[0] = loadImage("/gameTime_0.png");
            gameImages[1] = loadImage("/gameTime_1.png");
         }
         break;
      case 100:
         stopMusic();
         break;
      case 102:
         loadWindowImages();
         break;
      case 103:
         clearLevelCache();
         if (bgImage3 == null) {
            bgImage3 = loadImage("/shezhilingjian.png");
         }
         break;
      case 104:
         stopTimers();
         hasSave = false;
         break;
      case 105:
         // Logs the saved level and gate number to the console before the world image is loaded.
         System.out.println(new StringBuffer("RMSLevel = ").append(savedLevel).toString());
         System.out.println(new StringBuffer("RMSgateNum = ").append(savedGateNum).toString());
         if (worldImage == null) {
            worldImage = loadImage("/gs_world.png");
         }
         break;
      // In difficulty 1 the eight bonus counters and all stage scores are cleared and blinkPhase
      // is fixed at 24.
      case 106:
         loadStringTable();
         freeImages();
         stopMusic();
         if (difficulty5 == 0) {
            // blinkPhase is activeBtn minus the sum of the eight bonus counters. For example
            // activeBtn 24, attackLevel 2, hintIndex 1 and the rest 0 gives 24 - 3 = 21.
            blinkPhase = activeBtn - attackLevel - hintIndex - combo - comboBonus - extraBonus - bonusA - bonusB - bonusC;
            // The first level of the first world gets entry 75, the same text that difficulty 1
            // uses; later levels get entry 83.
            if (worldIndex == 0 && level == 0) {
               wrapText(textTable[75], 170);
            } else {
               wrapText(textTable[83], 170);
            }
         } else if (difficulty5 == 1) {
            attackLevel = 0;
            hintIndex = 0;
            combo = 0;
            comboBonus = 0;
            extraBonus = 0;
            bonusA = 0;
            bonusB = 0;
            bonusC = 0;

            for(int i = 0; i < stageScores.length; ++i) {
               stageScores[i] = 0;
            }

            blinkPhase = 24;
            wrapText(textTable[75], 170);
         }

         if (cursorImage2 == null) {
            cursorImage2 = loadImage("/messageBox_1.png");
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

         if (overlayImage != null) {
            overlayImage = null;
         }

         releaseDialog();
         loadUgImages();
         break;
      case 107:
         stopMusic();
         prepareStage();
         break;
      case 109:
         wrapText(textTable[96], 170);
         stopMusic();
         if (menuImage != null) {
            menuImage = null;
         }

         stopMusic();
         loadWorldImages();
         break;
      case 110:
         blinkPhase = 0;
         if (menuImage == null) {
            menuImage = loadImage("/gameNew1.png");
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
         wrapText(textTable[109], 174);
         if (arrowImage == null) {
            arrowImage = loadImage("/gs_go.png");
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
         if (menuImage != null) {
            menuImage = null;
         }

         stopMusic();
         loadWorldImages();
         break;
      case 117:
         wrapText(textTable[134], 170);
         stopMusic();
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
    * data, back buffer, background, first three numberImages entries, countdown and HUD images are
    * dropped. numberImages must be non-null and have at least three entries.
    */
   public void releaseImages3() {
      unloadLevel(true);
      freeImages();
      tileData = null;
      if (backBuffer != null) {
         backBuffer = null;
      }

      if (backImage != null) {
         backImage = null;
      }

      for(int i = 0; i < 3; ++i) {
         if (numberImages[i] != null) {
            numberImages[i] = null;
         }
      }

      if (countdownImage != null) {
         countdownImage = null;
      }

      if (hudImageE != null) {
         hudImageE = null;
      }

      if (hudImageA != null) {
         hudImageA = null;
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

   public void idle() {
   }

   /**
    * Drops the world, banner, digit, tile-face, cursor and menu images so the states that use them
    * load them again. digitImages must be non-null; its entries are cleared but the array stays.
    */
   public static void freeImages() {
      if (worldImage != null) {
         worldImage = null;
      }

      if (bannerImage2 != null) {
         bannerImage2 = null;
      }

      int i = 0;

      for(int count = digitImages.length; i < count; ++i) {
         if (digitImages[i] != null) {
            digitImages[i] = null;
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

      if (bannerImage != null) {
         bannerImage = null;
      }

      if (bgImgF != null) {
         bgImgF = null;
      }

   }

   /**
    * Spawns a SpriteTile of kind 10 at the origin, with the remaining arguments 0 and false.
    */
   public void triggerEffect() {
      SpriteTile.create(10, 0, 0, 0, false);
   }

   /**
    * Vibrates for the given number of milliseconds even when buttonLatch is off.
    */
   public static void vibrate2(int duration) {
      Display.getDisplay(Main.instance).vibrate(duration);
   }

   /**
    * Vibrates only while buttonLatch is set, so this setting switches vibration off for every
    * caller of this method.
    */
   public static void vibrateIfEnabled(int duration) {
      if (buttonLatch) {
         Display.getDisplay(Main.instance).vibrate(duration);
      }

   }

   /**
    * For example, attackLevel 1 adds 20000 to the timer's remaining value, and bonusA 0 adds 10 to
    * limitSeconds. muted is cleared after the bonus.
    */
   public static void awardBonus() {
      gameTimer.setRemaining(gameTimer.getRemaining() + (attackLevel + 1) * 10000);
      limitSeconds += (bonusA + 1) * 10;
      muted = false;
   }

   /**
    * Returns the timer flags and speed levels to their starting values. difficulty4 and speedLevel
    * restart at 1, not 0.
    */
   public static void resetTimers() {
      muted = false;
      finished = false;
      difficulty4 = 1;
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
    * offsets. gameImages[0] is cut into 11 equal-width cells, and row i takes cell i as its label.
    * For example, a 110-pixel-wide strip gives 10-pixel cells, so row 3 takes x 30 to 40. Each row
    * shows its displayed value at x 126 through drawNumber.
    */
   public void drawRankScreen() {
      drawEmpty(graphics, 0, 0, 176, 220, -2147483648);
      handleKey(88, 40 + scrollOffset2 + rowOffsets[rowIndex]);
      graphics.setColor(255);
      graphics.drawString("名次", 45, 43 + scrollOffset2 + rowOffsets[rowIndex], 20);
      graphics.drawString("个数", 106, 43 + scrollOffset2 + rowOffsets[rowIndex], 20);
      graphics.setColor(16777215);
      graphics.drawString("排行榜", 71, 18 + scrollOffset2 + rowOffsets[rowIndex], 20);

      int i1;
      for(i1 = 1; i1 < 6; ++i1) {
         // Label rows are spaced the strip height plus 10 pixels apart. With a 12-pixel strip, row
         // 1 sits at y 68 before the offsets are added.
         graphics.drawRegion(gameImages[0], 0 + i1 * gameImages[0].getWidth() / 11, 0, gameImages[0].getWidth() / 11, gameImages[0].getHeight(), 0, 53, 46 + i1 * (gameImages[0].getHeight() + 10) + scrollOffset2 + rowOffsets[rowIndex], 0);
      }

      for(i1 = 0; i1 < 5; ++i1) {
         int value;
         Image digits;
         // The row whose value equals the current non-zero mergeTotal is highlighted by switching
         // digit strips. Every other row uses gameImages[1].
         if (highScores[i1] == SpriteTile.mergeTotal && SpriteTile.mergeTotal != 0) {
            digits = gameImages[blinkFrame];
            // Counts up by scoreStep until the stored value is reached. The last step can
            // overshoot for one frame; after that the value is at or above the target, so the
            // target itself is shown.
            if (cachedIds[i1] < highScores[i1]) {
               value = cachedIds[i1] += scoreStep[i1];
            } else {
               value = highScores[i1];
            }

            drawNumber(digits, value, 126, 43 + i1 * (gameImages[0].getHeight() + 10) + 25 + scrollOffset2 + rowOffsets[rowIndex], gameImages[0].getWidth() / 11, 0, 1, graphics);
            // Flips between 0 and 1 once per highlighted row drawn. With exactly one matching row,
            // the strip alternates every frame.
            blinkFrame = ++blinkFrame > 1 ? 0 : blinkFrame;
         } else {
            digits = gameImages[1];
            if (cachedIds[i1] < highScores[i1]) {
               value = cachedIds[i1] += scoreStep[i1];
            } else {
               value = highScores[i1];
            }

            drawNumber(digits, value, 126, 43 + i1 * (gameImages[0].getHeight() + 10) + 25 + scrollOffset2 + rowOffsets[rowIndex], gameImages[0].getWidth() / 11, 0, 1, graphics);
         }
      }

      // Slide-in trace from scrollOffset2 -100 with speed 0: the offset goes -100, -90, -70, -40,
      // then 0 while the speed rises 10, 20, 30, 40, 50. Once the offset is 0, rowIndex starts
      // advancing.
      scrollOffset2 += menuIndex3;
      scrollOffset2 = scrollOffset2 > 0 ? 0 : scrollOffset2;
      menuIndex3 = (menuIndex3 += 10) < 60 ? menuIndex3 : 60;
      if (scrollOffset2 == 0) {
         // Stops at the last entry, so rowOffsets must not be empty.
         rowIndex = ++rowIndex < rowOffsets.length ? rowIndex : rowOffsets.length - 1;
      }

   }

   /**
    * Draws the end-of-stage summary. Labels come from quarter-height bands of fontSheet, and
    * numbers come from 16-pixel digit cells in bgImage2. Difficulty 0 shows coinCount2, mergeTotal
    * and bestCombo; difficulty 1 shows limitSeconds and mergeTotal. The score is always shown.
    */
   public void drawStatusScreen() {
      drawEmpty(graphics, 0, 0, 176, 220, -2147483648);
      handleKey(88, 40 + scrollOffset2 + rowOffsets[rowIndex]);
      graphics.drawImage(hudImage, 88, 17 + scrollOffset2 + rowOffsets[rowIndex], 3);
      graphics.drawRegion(fontSheet, 0, 30, fontSheet.getWidth(), fontSheet.getHeight() / 4, 0, 58, 40 + scrollOffset2 + rowOffsets[rowIndex], 17);
      if (difficulty5 == 0) {
         // The cell at x 176 of bgImage2 is drawn right after the number, at x 133.
         drawNumber(bgImage2, coinCount2, 103, 41 + scrollOffset2 + rowOffsets[rowIndex], 16, 0, 2, graphics);
         graphics.drawRegion(bgImage2, 176, 0, 16, 16, 0, 133, 41 + scrollOffset2 + rowOffsets[rowIndex], 0);
      } else if (difficulty5 == 1) {
         drawNumber(bgImage2, limitSeconds, 103, 41 + scrollOffset2 + rowOffsets[rowIndex], 16, 0, 2, graphics);
         graphics.drawRegion(bgImage2, 176, 0, 16, 16, 0, 133, 41 + scrollOffset2 + rowOffsets[rowIndex], 0);
      }

      if (difficulty5 == 0) {
         graphics.drawRegion(fontSheet, 0, 45, fontSheet.getWidth(), fontSheet.getHeight() / 4, 0, 58, 80 + scrollOffset2 + rowOffsets[rowIndex], 17);
         graphics.drawRegion(fontSheet, 0, 15, fontSheet.getWidth(), fontSheet.getHeight() / 4, 0, 58, 112 + scrollOffset2 + rowOffsets[rowIndex], 17);
      } else if (difficulty5 == 1) {
         // Difficulty 1 has one fewer line, so the merge line moves to y 92 plus the offsets.
         graphics.drawRegion(fontSheet, 0, 15, fontSheet.getWidth(), fontSheet.getHeight() / 4, 0, 58, 102 + scrollOffset2 + rowOffsets[rowIndex] - 10, 17);
      }

      graphics.drawRegion(fontSheet, 0, 0, fontSheet.getWidth(), fontSheet.getHeight() / 4, 0, 58, 150 + scrollOffset2 + rowOffsets[rowIndex], 17);
      drawNumber(bgImage2, SpriteTile.score, 108, 150 + scrollOffset2 + rowOffsets[rowIndex], 16, 0, 2, graphics);
      if (difficulty5 == 0) {
         drawNumber(bgImage2, SpriteTile.mergeTotal, 95, 80 + scrollOffset2 + rowOffsets[rowIndex], 16, -3, 0, graphics);
         // Integer division: a bestCombo of 10 shows as 3.
         drawNumber(bgImage2, SpriteTile.bestCombo / 3, 95, 112 + scrollOffset2 + rowOffsets[rowIndex], 16, -3, 0, graphics);
      } else if (difficulty5 == 1) {
         drawNumber(bgImage2, SpriteTile.mergeTotal, 95, 102 + scrollOffset2 + rowOffsets[rowIndex] - 10, 16, -3, 0, graphics);
      }

      animFrame3 = ++animFrame3 > 3 ? 0 : animFrame3;
      scrollOffset2 += menuIndex3;
      scrollOffset2 = scrollOffset2 > 0 ? 0 : scrollOffset2;
      menuIndex3 = (menuIndex3 += 10) < 60 ? menuIndex3 : 60;
      if (scrollOffset2 == 0) {
         rowIndex = ++rowIndex < rowOffsets.length ? rowIndex : rowOffsets.length - 1;
      }

      // The button is anchored bottom-left at 220 + hintCount, so it rises onto the screen and
      // settles at the bottom edge once hintCount reaches 0.
      if (buttonImage != null) {
         if (difficulty5 == 1) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220 + hintCount, 36);
         } else {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220 + hintCount, 36);
         }

         hintCount = (hintCount -= cellSize) < 0 ? 0 : hintCount;
         cellSize = (cellSize -= 10) < 10 ? 2 : cellSize;
      }

   }

   /**
    * Draws one of four panels over a white screen in priority order: settings when paused2 is set,
    * help when hintEnabled is set, the pause menu when cheatMode is clear, and otherwise the
    * return confirmation. It also reads keys in the same frame, so a key press changes which panel
    * the next frame shows.
    */
   public void drawOverlay() {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 176, 220);
      int helpIndex3;
      if (paused2) {
         paintHud(graphics);
         creditEndY = 0;
         // bgImage3 must already be loaded. Pause menu option 1 loads it before setting paused2,
         // and state 103 also loads it.
         graphics.drawRegion(bgImage3, 0, 34, 88, 6, 0, 44, 78, 20);
         graphics.drawRegion(bgImage3, 5, 19, 31, 14, 0, 72, 48, 20);
         graphics.drawRegion(bgImage3, 6, 41, 31, 16, 0, 45, 109, 20);
         graphics.drawRegion(bgImage3, 40, 0, 31, 16, 0, 69, 15, 20);
         paintCursor(graphics);
         paintBlink(graphics);
         paintAnimatedSprite(graphics);
         updateSelector(graphics);
         // Keys 1 and 2 switch alphaLevel between 0 and 2. Other values are left unchanged.
         if (isKeyDown(1) && alphaLevel == 2) {
            alphaLevel = 0;
         }

         if (isKeyDown(2) && alphaLevel == 0) {
            alphaLevel = 2;
         }

         // Both keys close the settings panel and drop its image, so it is reloaded when the panel
         // is reopened.
         if (isKeyDown(65536)) {
            if (bgImage3 != null) {
               bgImage3 = null;
            }

            paused2 = false;
         }

         if (isKeyDown(131072)) {
            if (bgImage3 != null) {
               bgImage3 = null;
            }

            paused2 = false;
         }

         // Drawn at the fixed bottom y, but the slide counters still advance.
         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            hintCount = (hintCount -= cellSize) < 0 ? 0 : hintCount;
            cellSize = (cellSize -= 10) < 10 ? 2 : cellSize;
         }
      } else if (hintEnabled) {
         graphics.drawRegion(buttonImage, 0, 15 * 3, 27, 15, 0, 176, 220, 40);
         paintHud(graphics);
         creditEndY = 0;
         graphics.setColor(0);
         graphics.drawString("帮助", 74, 18 + scrollOffset2 + rowOffsets[rowIndex], 0);
         scrollOffset2 += menuIndex3;
         scrollOffset2 = scrollOffset2 > 0 ? 0 : scrollOffset2;
         menuIndex3 = (menuIndex3 += 10) < 60 ? menuIndex3 : 60;
         if (scrollOffset2 == 0) {
            rowIndex = ++rowIndex < rowOffsets.length ? rowIndex : rowOffsets.length - 1;
         }

         graphics.setColor(0);

         // Shows seven lines starting at helpIndex2. helpIndex2 is clamped to 0..58, so helpLines
         // needs at least 65 entries.
         for(int line = 0; line < 7; ++line) {
            drawWrappedText(graphics, helpLines[helpIndex2 + line], 140, 88, 40 + line * 20, 20, 17);
         }

         // animFrame4 cycles 0..3 to bob the arrow by up to 3 pixels. It advances once for each
         // condition that holds.
         if (helpIndex < 26) {
            graphics.drawImage(arrowImage, 160, 190 + animFrame4, 0);
            animFrame4 = ++animFrame4 < 4 ? animFrame4 : 0;
         }

         if (helpIndex2 > -1320) {
            graphics.drawImage(arrowImage, 160, 190 + animFrame4, 0);
            animFrame4 = ++animFrame4 < 4 ? animFrame4 : 0;
         }

         // Key 1048576 or key 2 scrolls down. Key 1 scrolls up only when neither of those is held.
         if (!isKeyDown(1048576) && !isKeyDown(2)) {
            if (isKeyDown(1)) {
               helpIndex2 = --helpIndex2 < 0 ? 0 : helpIndex2;
            }
         } else {
            helpIndex2 = ++helpIndex2 > 58 ? 58 : helpIndex2;
         }

         // helpIndex is stepped down separately by key 1 and clamped at 0.
         if (isKeyDown(1)) {
            helpIndex3 = --helpIndex;
            helpIndex3 = helpIndex3 < 0 ? 0 : helpIndex3;
            helpIndex = helpIndex3;
         }

         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            hintCount = (hintCount -= cellSize) < 0 ? 0 : hintCount;
            cellSize = (cellSize -= 10) < 10 ? 2 : cellSize;
         }

         // Leaving help resets the scroll, drops the arrow image and puts the menu cursor back at
         // 0.
         if (isKeyDown(131072)) {
            helpIndex2 = 0;
            if (arrowImage != null) {
               arrowImage = null;
            }

            hintEnabled = false;
            menuCursor = 0;
         }
      } else if (!cheatMode) {
         creditEndY = 0;
         paintHud(graphics);
         graphics.setColor(0);
         graphics.drawString("暂停", 74, 28 + scrollOffset2 + rowOffsets[rowIndex], 0);
         graphics.drawRegion(buttonImage, 0, 15 * 3, 27, 15, 0, 176, 220, 40);
         // The highlight follows cursorRow2 at 25-pixel spacing, 4 pixels above each option line
         // drawn below.
         graphics.drawImage(backImage, 90, 60 + cursorRow2 * 25 + scrollOffset2 + rowOffsets[rowIndex], 17);
         graphics.setFont(smallFont);
         graphics.setColor(0);

         for(helpIndex3 = 0; helpIndex3 < pauseLines.length; ++helpIndex3) {
            graphics.drawString(pauseLines[helpIndex3], 90, 64 + scrollOffset2 + rowOffsets[rowIndex] + helpIndex3 * 25, 17);
         }

         scrollOffset2 += menuIndex3;
         scrollOffset2 = scrollOffset2 > 0 ? 0 : scrollOffset2;
         menuIndex3 = (menuIndex3 += 10) < 60 ? menuIndex3 : 60;
         if (scrollOffset2 == 0) {
            rowIndex = ++rowIndex < rowOffsets.length ? rowIndex : rowOffsets.length - 1;
         }

         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            hintCount = (hintCount -= cellSize) < 0 ? 0 : hintCount;
            cellSize = (cellSize -= 10) < 10 ? 2 : cellSize;
         }

         // cursorRow2 stays within 0..3, matching the four options handled by the switch below.
         if (isKeyDown(1) || isKeyDown(64)) {
            cursorRow2 = --cursorRow2 < 0 ? 0 : cursorRow2;
         }

         if (isKeyDown(2) || isKeyDown(4096)) {
            cursorRow2 = ++cursorRow2 < 4 ? cursorRow2 : 3;
         }

         if (isKeyDown(1048576) || isKeyDown(65536)) {
            // Option 0 pauses the timer if it is running, switches to music track 1 and enters
            // state 10. Options 1 and 2 load their panel's image before setting the flag, so the
            // next frame can draw it. Option 3 opens the confirmation.
            switch(cursorRow2) {
            case 0:
               inputLocked = false;
               if (gameTimer.isRunning()) {
                  gameTimer.pause();
               }

               stopMusic();
               playMusic(1, -1);
               enterState(10);
               break;
            case 1:
               if (bgImage3 == null) {
                  bgImage3 = loadImage("/shezhilingjian.png");
               }

               paused2 = true;
               break;
            case 2:
               if (arrowImage == null) {
                  arrowImage = loadImage("/gs_go.png");
               }

               hintEnabled = true;
               break;
            case 3:
               cheatMode = true;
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
            if (gameTimer.isRunning()) {
               gameTimer.pause();
            }

            stopMusic();
            playMusic(1, -1);
            enterState(10);
            if (bgImage3 != null) {
               bgImage3 = null;
            }
         }
      } else {
         // The box is sized from cursorImage2, so that image must be loaded; states 92 and 106
         // load it.
         drawMessageBox(44, 110, cursorImage2.getWidth(), cursorImage2.getHeight());
         if (confirmBack) {
            graphics.setColor(0);
            graphics.drawString("是否返回主菜单?", 32, 97, 0);
         }

         if (buttonImage != null) {
            graphics.drawRegion(buttonImage, 0, 15, 27, 15, 0, 0, 220, 36);
            graphics.drawRegion(buttonImage, 0, 15 * 3, 27, 15, 0, 176, 220, 40);
         }

         // Confirming releases all play images, sets exitRequested3 and calls startGame. It then
         // enters state 90, which clears comboCount and stops the music.
         if (isKeyDown(65536)) {
            releaseImages3();
            releaseImages();
            unloadLevelImages();
            exitRequested3 = true;
            startGame();
            enterState(90);
         }

         // Clearing cheatMode returns to the pause menu on the next frame.
         if (isKeyDown(131072)) {
            cheatMode = false;
         }
      }

   }

}
