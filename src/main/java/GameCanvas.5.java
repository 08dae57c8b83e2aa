/*
 * Runs the screens of a 176×220 canvas game from shared static state: each screen method both
 * draws with the shared graphics object and polls keys, calling enterState to move to the next
 * gameMode. Loading is spread over frames by updateLoading, which uses comboCount as a 0–100
 * progress counter, fetches images at fixed steps and hands drawing to drawLoadingScreen. During
 * play renderGame draws the HUD through drawNumber and, in mode 10, through drawHint and
 * drawTimer, which read gameTimer. Intro animations keep their positions and bounce counts in
 * static fields that resetGameState restores before they replay. Each time-based blink keeps its
 * own System.currentTimeMillis stamp.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps almost all state in static fields, so every screen method reads and writes the same values
 * whichever instance is drawing.
 */
public class GameCanvas extends Canvas implements Runnable {

	public String message = "";
	public final int width;

	public static int level;
	/**
	 * Indexed as levelData[worldIndex][level][...]; renderGame shows entry 1 of the current
	 * level's row.
	 */
	public static final short[][][] levelData;

	public static final String[] resourcePaths = new String[] { "/b1_1", "/b1_2",
			"/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
			"/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2",
			"/b1_1", "/b1_2", };

	public static SpriteSet[] gliSets;
	public static Actor[] actors;
	public static int stateCounter;
	public static int frameCount;
	public static long[] timestamps;
	public static short[] valueTable;
	public static Image splashImage;
	public static int scrollX;
	public static int scrollY;
	public int menuIndex = 1;
	public int rowIndex = 1;
	public static int blinkCount;
	public static int lives;
	public static GameTimer gameTimer;
	public static Image backImage;
	public static int actionTimer;
	public static Image[] backgroundTiles;
	public static int worldIndex;
	public static Image hudImageA;
	public static Image hudIconImage;
	public static Image hintNumImage;
	public static int gameMode;
	public static int difficulty;
	public static Image bufferImage;
	public boolean ready;
	public static int modeIndex;
	public static int lineIndex;
	public static int colorIndex;
	public static int selectedIndex;
	public static int animFrame;
	/**
	 * Also serves as the loading progress percentage: updateLoading raises it by one per call up
	 * to 100, and drawSettingsScreen sets it back to 0.
	 */
	public static int comboCount;
	public static int bonusStep;
	public static boolean hasStarted;
	public static boolean actionPending;
	public static Image buttonImage;
	public static Image paiImage;
	public static Image bgImgF;
	public static Image mcdfImage;
	public static Image[] digitImages;
	public static boolean gameStarted;
	public static boolean exitRequested3;
	public static Image backgroundImage;

	public static boolean dialogVisible;

	/**
	 * Kept sorted highest first, so index 4 holds the lowest kept score that a new result must
	 * beat; the array needs at least five entries.
	 */
	public static int[] highScores;

	/**
	 * Restores scrolling, hint and toggle fields to their starting values; scrollOffset2 starts at
	 * -320.
	 */
	public static void initDefaults() {
		scrollOffset2 = -320;
		scrollY = 0;
		scrollX = 0;
		hintCount = 50;
		cellSize = 20;
		paused = false;
		hintEnabled = false;
		cheatMode = false;
	}

	public void drawTimeUpScreen() {
		fillOverlay(graphics, 0, 0, 176, 220, 0x80000000);

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(0xffffff);

		graphics.drawString("\u65f6\u95f4\u7ed3\u675f", 88, 100, 17);

		graphics.drawString("\u786e\u5b9a", 0, 220, 36);

		if (isKeyDown(65536)) {
			if (difficulty == 1) {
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
			saveData();
			enterState(107);
			menuIndex = 1;
			rowIndex = 1;
		}
	}

	public void onIdle() {
	}

	public void renderGame() {
		graphics.drawRegion(hudIconImage, 10, 14, 9, 9, 0, 144, 4, 0);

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

			if (difficulty == 1) {
				enterState(112);
			} else {
				enterState(108);
			}
		}

		// Every world draws the same HUD: lives right-aligned ending at x 164, score right-aligned
		// ending at x 142, and either the merge count beside entry 1 of the level row or, at
		// difficulty 1, the merge total.
		switch (worldIndex) {
		case 0:
			// World 0 also draws the background outside mode 10, unless actionTimer is 12, 22 or
			// 23.
			if (gameMode == 10
					|| (actionTimer != 12 && actionTimer != 22 && actionTimer != 23))
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, lives,

			154 + 10, 4, 10, 1, 0, graphics);
			if (difficulty != 1) {
				drawNumber(hudImageA, SpriteTile.mergeCount,
				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 100, 0, 10, 10,

				0, 60, 27, 0);
				drawNumber(hudImageA,
						levelData[worldIndex][level][1], 90, 27,
						10, 0, 1, graphics);

			} else {
				// Here mergeTotal is left-aligned from x 60, while the other worlds right-align it
				// to end at x 80.
				drawNumber(hudImageA, SpriteTile.mergeTotal,
				60, 27, 10, 0, 0, graphics);

				graphics.drawRegion(hudImageA, 110, 0, 10, 10, 0,
						40, 27, 0);
			}
			drawNumber(hudImageA, SpriteTile.score, 142, 4, 10, 0, 1, graphics);

			// Only world 0 also shows the timer in mode 113.
			if ((gameMode == 10 || gameMode == 113)) {
				drawHint();

			}
			break;
		case 1:
			if (gameMode == 10)
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, lives,

			154 + 10, 4, 10, 1, 0, graphics);
			if (difficulty != 1) {
				drawNumber(hudImageA, SpriteTile.mergeCount,
				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 100, 0, 10, 10,

				0, 60, 27, 0);

				drawNumber(hudImageA,
						levelData[worldIndex][level][1], 90, 27,
						10, 0, 1, graphics);
			} else {
				drawNumber(hudImageA, SpriteTile.mergeTotal, (40 + 40),
						27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 110, 0, 10, 10, 0,
						40, 27, 0);
			}
			drawNumber(hudImageA, SpriteTile.score, 142, 4, 10, 0, 1, graphics);

			if ((gameMode == 10))
				drawHint();

			break;

		case 2:
			if (gameMode == 10)
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, lives,

			154 + 10, 4, 10, 1, 0, graphics);
			if (difficulty != 1) {
				drawNumber(hudImageA, SpriteTile.mergeCount,
				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 100, 0, 10, 10,

				0, 60, 27, 0);
				drawNumber(hudImageA,
						levelData[worldIndex][level][1], 90, 27,
						10, 0, 1, graphics);

			} else {
				drawNumber(hudImageA, SpriteTile.mergeTotal, (40 + 40),
						27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 110, 0, 10, 10, 0,
						40, 27, 0);
			}

			drawNumber(hudImageA, SpriteTile.score, 142, 4, 10, 0, 1, graphics);

			if ((gameMode == 10)) {
				drawHint();

			}

			break;
		case 3:
			if (gameMode == 10)
				graphics.drawImage(backgroundTiles[1], 0, 0, 0);
			graphics.drawRegion(hintNumImage, 30, 0, 10, 10, 0, 154, 4, 0);

			drawNumber(hintNumImage, lives,

			154 + 10, 4, 10, 1, 0, graphics);

			if (difficulty != 1) {
				drawNumber(hudImageA, SpriteTile.mergeCount,

				(70 - 10), 27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 100, 0, 10, 10,

				0, 60, 27, 0);

				drawNumber(hudImageA,
						levelData[worldIndex][level][1], 90,
						27, 10, 0, 1, graphics);
			} else {
				drawNumber(hudImageA, SpriteTile.mergeTotal, (40 + 40),
						27, 10, 0, 1, graphics);

				graphics.drawRegion(hudImageA, 110, 0, 10, 10, 0,
						40, 27, 0);
			}
			drawNumber(hudImageA, SpriteTile.score, 142, 4, 10, 0, 1, graphics);
			if ((gameMode == 10))
				drawHint();

			break;
		}
	}

	public static boolean blinkOn;
	public static long blinkStartTime;

	public static long frameStartTime;
	public static int frameIndex;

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

	public static void drawFlashBorder(int borderTile) {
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
		// The borderTile argument is used as the frame-step duration in milliseconds.
		advanceFrame(borderTile);
	}

	public static Graphics graphics;
	public static int scrollOffset2;

	public static void drawTimer(int x, int y, int bg) {

		// Minutes are remaining/60000 and seconds remaining/1000 mod 60; e.g. 65000 ms gives 1 and
		// 5. Both are right-aligned: with x 13 and y -23 the minutes end at x 96 and the seconds
		// at x 126, both at y 201.
		drawNumber(gameImages[bg], (int) gameTimer.getRemaining() / 60000,
		(76 + x + 10 - 3), 178 - y, 9, 0, 1, graphics);

		// The separator glyph is column 90 of the same strip, bottom-centred at x 88+x.
		graphics.drawRegion(gameImages[bg], 90, 0, 9, gameImages[bg]
				.getHeight(),

		0, (88 + x), 190 - y, Graphics.BOTTOM | Graphics.HCENTER);

		drawNumber(gameImages[bg],
				(int) gameTimer.getRemaining() / 1000 % 60, (100 + x + 10 + 3),

				178 - y, 9, 0, 1, graphics);

		// Right alignment leaves the tens place empty for a single digit, so a 0 glyph is drawn 10
		// px to the left; 5 seconds shows as 05.
		if ((int) gameTimer.getRemaining() / 1000 % 60 < 10) {
			drawNumber(gameImages[bg], 0, 100 + x + 10 + 3 - 10, 178 - y, 9,
					0, 1, graphics);
		}

		if ((int) gameTimer.getRemaining() / 60000 < 10) {
			drawNumber(gameImages[bg], 0, (76 + x + 10 - 3) - 10,
					178 - y, 9, 0, 1, graphics);
		}
	}

	public static Image[] gameImages;

	public static void drawHint() {
		// With at least 30 s left, and never at difficulty 1, the timer is drawn steadily from
		// strip 1. Otherwise the red border pulses and the timer alternates between strips 0 and
		// 1, every 200 ms and then every 50 ms once under 10 s.
		if (gameTimer.getRemaining() >= 30000L && difficulty != 1) {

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

	public static int comboCount2;
	public static int drawEndX;

	// Draws a number from a strip of digit glyphs; leftDouble selects
	// left (0), right (1) or centered (2) alignment.
	public static void drawNumber(Image image, int score, int target, int y,
			int leftSingle, int another, int leftDouble, Graphics graphics) {
		// Each glyph is dw wide; clipping to one cell and shifting the strip left by digit*dw
		// exposes only that digit.
		int dw = leftSingle;
		int dh = image.getHeight();
		String str = Integer.toString(score);
		if (leftDouble == 0) {
			for (int i = 0; i < str.length(); i++) {
				// Subtracting 48, the code of '0', maps the characters '0' to '9' onto glyph
				// columns 0 to 9.
				int si = (int) (str.charAt(i) - 48);
				graphics.setClip(target, y, dw, dh);
				graphics.drawImage(image, target + -si * dw, y, 0);
				target += dw + another;
			}
		} else if (leftDouble == 1) {
			// Right alignment walks the digits from last to first, so target is the right edge;
			// e.g. 305 with target 142, width 10 and gap 0 puts 5 at x 132, 0 at 122 and 3 at 112.
			for (int i = str.length() - 1; i >= 0; i--) {
				int x = target - dw;
				int si = (int) (str.charAt(i) - 48);
				graphics.setClip(x, y, dw, dh);
				graphics.drawImage(image, x + -si * dw, y, 0);
				target = x - another;
			}
		} else if (leftDouble == 2) {
			// Centering moves the start left by half the total glyph width; the gaps are not
			// counted.
			target -= str.length() * dw / 2;
			for (int i = 0; i < str.length(); i++) {
				int si = (int) (str.charAt(i) - 48);
				graphics.setClip(target, y, dw, dh);
				graphics.drawImage(image, target + -si * dw, y, 0);
				target += dw + another;
			}
		}
		// Callers can read drawEndX to place something next to the number: it is the right end for
		// left or centred alignment and the left end for right alignment.
		drawEndX = target;
		// The clip goes back to the full screen so that later drawing is not confined to the last
		// digit cell.
		graphics.setClip(0, 0, 176, 220);
	}

	public static int delayCounter;
	public static int slideSpeed;

	public void fillBackground(Graphics g, int color) {
		// Only 0 selects black; any other value fills the screen white.
		g.setColor(color == 0 ? 0x000000 : 0xffffff);
		g.fillRect(0, 0, 176, 220);
	}

	public static int hintCount;

	public static int cellSize;

	public static boolean paused;

	public static boolean hintEnabled;
	public static boolean cheatMode;

	public static void resetCounters() {
		delayCounter = 0;
		slideSpeed = 30;
		comboCount2 = 0;
	}

	public static int cellScale;
	public static int cellStep;
	public static int jumpState;
	public static int fallState;
	public static boolean confirmBack;
	public static int hitCount;

	public static void resetState() {
		cellScale = 1;
		cellStep = 1;
		jumpState = 0;
		fallState = 0;
		confirmBack = false;
		hitCount = 0;
	}

	/**
	 * The coordinates are ignored; any call just sets confirmBack.
	 */
	public void markDirty(int i, int j, int k, int l) {
		confirmBack = true;
	}

	public static short creditY;
	public static short creditStartY;
	public static short creditOffsetX;
	public static short creditEndY;

	public static final Font smallFont;

	public static final Font bigFont;

	public static final int fontHeight;

	public void drawSettingsScreen(Graphics g) {
		fillOverlay(graphics, 0, 0, 176, 220, 0x80ffffff);
		fillWhite(g);
		g.setColor(9934743);

		int centerX = 88;

		g.setFont(smallFont);
		g
				.drawString(
						"(\u5173\u95ed\u97f3\u4e50\u53ef\u63d0\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6)",
						centerX, 160, 17);

		// Both keys set bonusStep, hasStarted and actionPending together and go to state 90; the
		// first sets 4 and true, the second 0 and false.
		if (isKeyDown(65536)) {
			bonusStep = 4;
			hasStarted = true;
			actionPending = true;
			enterState(90);
		}
		if (isKeyDown(131072)) {
			bonusStep = 0;
			hasStarted = false;
			actionPending = false;
			enterState(90);
		}
		// Resets the loading progress on every frame this screen shows, so loading counts up from
		// 0 again afterwards.
		comboCount = 0;
	}

	public static Image bannerImage;

	/**
	 * Draws the loading screen for modes 90 and 9, showing the percentage from comboCount; the
	 * comboCount3 argument only decides when loading is finished.
	 */
	public void drawLoadingScreen(Graphics g, int comboCount3) {
		if (bannerImage != null) {
			bannerImage = null;
		}

		if (gameMode == 90) {
			g.setColor(13561855);
			g.fillRect(0, 0, 176, 220);
			if (dialog != null) {
				dialog.draw(g);
			}
			graphics.setColor(0x000000);
			graphics.setFont(smallFont);

			graphics.drawString("\u8bfb\u53d6\u4e2d", 68, 220 - fontHeight - 10, 17);
			graphics.drawString(comboCount + "%", 88 + 20, 220 - fontHeight - 10, 17);

		} else if (gameMode == 9) {
			g.setColor(13561855);
			g.fillRect(0, 0, 176, 220);
			if (buttonImage == null)
				buttonImage = loadImage("/anniu.png");

			if (difficulty == 1) {
				drawMessages(g, 88, 30, false, 1, 5000, 17);
			} else if (difficulty == 2) {
				drawMessages(g, 88, 22, false, 1, 5000, 17);
			} else {
				// Stage and level are shown one-based: worldIndex 0 and level 2 print 1-3.
				displayStage = worldIndex + 1;
				displayLevel = level + 1;

				if (difficulty != 2) {
					graphics.drawString(comboCount + "%", 88 + 20, 220 - fontHeight
							- 10, 17);
					graphics.setColor(0);
					graphics.setFont(smallFont);
					graphics
							.drawString(
									displayStage + "-" + displayLevel,
									88, 20,

									17);
				}

				drawMessages(g, 88, 50, false, 1, 5000, 17);
			}

			graphics.setColor(0x000000);
			graphics.setFont(smallFont);

			graphics.drawString("\u8bfb\u53d6\u4e2d", 68, 220 - fontHeight - 10, 17);
			graphics.drawString(comboCount + "%", 88 + 20, 220 - fontHeight - 10, 17);
		}

		// At 100% the dialog tile is released; releaseDialog nulls it, so later calls do nothing.
		if (comboCount3 == 100) {
			releaseDialog();
		}
	}

	public static SpriteTile dialog;

	public static void releaseDialog() {
		if (dialog != null) {
			// slotIndex is read from dialog before the reference is cleared, so these two steps
			// must stay in this order.
			activateShell(dialog.slotIndex);
			dialog = null;
		}
	}

	public static int displayStage;
	public static int displayLevel;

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

	public static boolean bgImgCreated;
	public static boolean bgImgCreated2;
	public static Image bgImgB;
	public static Image cursorImage;
	public static SpriteTile heroActor;
	public static SpriteTile dialogB;
	public static SpriteTile bossActor;
	public static SpriteTile dialogE;
	public static SpriteTile ballActor;
	public static SpriteTile dialogF;
	public static SpriteTile dialogG;
	public static SpriteTile coinActor;
	public static SpriteTile exitActor;

	/**
	 * Called once per frame. Each progress step below loads one group of images to spread the work
	 * over frames, and the null checks prevent reloading an image that is already present.
	 */
	public void updateLoading(Graphics graphics) {
		switch (comboCount) {
		case 15:
			if (paiImage == null)
				paiImage = loadImage("/pai.png");
			if (buttonImage == null)
				buttonImage = loadImage("/anniu.png");
			if (bgImgF == null)
				bgImgF = loadImage("/mainStr.png");

			loadCmImages();

			break;
		case 45:
			if (bgImgB == null)
				bgImgB = loadImage("/shugan.png");
			break;
		case 55:
			if (cursorImage == null)
				cursorImage = loadImage("/chibang.png");

			break;
		case 75:
			if (mcdfImage == null)
				mcdfImage = loadImage("/mcdf.png");

			// A menu image that fails to load is skipped, leaving that slot unchanged.
			for (int i = 0; i < digitImages.length; i++) {
				try {
					digitImages[i] = Image.createImage("/menu" + i + ".png");
				} catch (IOException e) {
				}
			}

			break;
		// At 100 the next screen is chosen: gameStarted leads to 104 with music, exitRequested3 to
		// 7, otherwise 102; the first two also reset the intro animations.
		case 100:
			bgImgCreated = false;

			if (gameStarted) {
				resetGameState();
				playMusic(0, -1);
				enterState(104);
			} else if (exitRequested3) {
				resetGameState();
				enterState(7);
			} else {
				enterState(102);
			}

			break;
		}
		drawLoadingScreen(graphics, comboCount);
		// The counter stops at 100, so case 100 runs again on any later call.
		comboCount = ++comboCount > 100 ? 100 : comboCount;
	}

	public void drawClearScreen(Graphics g) {
		fillOverlay(graphics, 0, 0, 176, 220, 0xffffff);
		enterState(1);
	}

	public static boolean blanking;
	public static long lastFrameMillis;

	/**
	 * Same rule as toggleBlink but with its own timestamp, so the title blink runs independently
	 * of the other effects.
	 */
	public static void togglePressBlink(long duration) {
		if (System.currentTimeMillis() - lastFrameMillis >= duration) {
			blanking = !blanking;
			lastFrameMillis = System.currentTimeMillis();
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
			resetGameState();
			enterState(7);
		}
	}

	/**
	 * Returns every intro animation to its start: drawOpening moves screenWidthPx from 320 and
	 * drawTitleSlide moves bannerOffset from -150. lastKey2 starts at -1 so that advanceStep's
	 * first increment lands on index 0.
	 */
	public static void resetGameState() {
		cursorY = 0;
		cursorX = 0;
		screenWidthPx = 320;
		dirty = false;
		bannerOffset = -150;
		bannerDropped = false;
		spriteLoadState[0] = 0;
		spriteLoadState[1] = 0;
		spriteLoadState[2] = 0;
		spriteLoadState[3] = 0;
		spriteLoadState[4] = 0;
		spriteLoadState[5] = 0;
		itemFlags[0] = false;
		itemFlags[1] = false;
		itemFlags[2] = false;
		itemFlags[3] = false;
		itemFlags[4] = false;
		lastKey2 = -1;
		helpScrolled = false;
		if (gameMode == 7) {
			dragState = 0;
		} else if (gameMode == 104) {
			dragState = 0;
		}
		bounceCount = 3;
		bounceCountY = 3;
		bounceUp = false;
		bounceUpY = false;
		creditY = -171;
		creditStartY = 240;
		creditOffsetX = -75;
		creditEndY = 266;
	}

	/**
	 * Drops the intro images and tiles, then asks the VM to collect garbage.
	 */
	public void releaseImages2() {
		if (paiImage != null) {
			paiImage = null;

		}
		if (bgImgB != null) {
			bgImgB = null;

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

		// screenWidthPx falls by 100 per frame from 320 (220, 120, 20, -80) and is then held at 5.
		// With bounceCount 3 it alternates between a rest frame at 5 and a rebound to 5+count*3
		// (14, 11, 8), and after the last rebound it settles at 5 and sets dirty to stop.
		if (!dirty) {
			if (screenWidthPx >= 5) {
				screenWidthPx -= 100;
				if (screenWidthPx <= 5) {
					if (bounceCount > 0) {

						if (bounceUp) {
							screenWidthPx = 5;
							screenWidthPx += bounceCount * 3;
							bounceCount--;
							bounceUp = false;
						} else {
							screenWidthPx = 5;
							bounceUp = true;
						}
					} else {
						screenWidthPx = 5;
						dirty = true;
					}
				}
			}
		}

		// The backdrop and eight copies of bgImgB are drawn every frame at fixed positions.
		g.setColor(16751886);
		g.fillRect(0, 0, 176, 220);
		g.drawImage(bgImgB, 0, 3, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 137, 75, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 37, 123, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 9, 75, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 116, 182, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 50, 172, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 123, 121, Graphics.TOP | Graphics.LEFT);
		g.drawImage(bgImgB, 153, 30, Graphics.TOP | Graphics.LEFT);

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

		// Only the top half of bgImgF is shown, moving down with bannerOffset.
		g.drawRegion(bgImgF, 0, 0, bgImgF.getWidth(),

		bgImgF.getHeight() / 2, 0, 88, 5 + bannerOffset,

		Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawEmpty(Graphics graphics) {
	}

	public static short cursorX;

	public static short cursorY;

	public boolean loaded;

	public static short screenWidthPx;

	public static boolean dirty;

	public static byte bounceCount;

	public static boolean bounceUp;
	public static short bannerOffset;

	public static boolean bannerDropped;

	public static byte bounceCountY;

	public static boolean bounceUpY;

	public static byte[] spriteLoadState;

	public static byte lastKey2;

	public static boolean helpScrolled;
	public static byte direction;

	public static boolean[] itemFlags;

	public int[] bounceOffsets;

	public static byte dragState;

	public void advanceStep(Graphics g, byte maxStep) {

		// Once the banner has landed, each call reveals the next entry by marking spriteLoadState
		// at lastKey2. Past maxStep the index is clamped, the reveal stops and item 0 is selected;
		// maxStep must stay below the six entries that get reset.
		if (!helpScrolled) {
			if (bannerDropped) {
				lastKey2++;
				if (lastKey2 > maxStep) {
					lastKey2 = maxStep;
					helpScrolled = true;
					itemFlags[0] = true;
				}

				spriteLoadState[lastKey2] = 1;

			}
		}
	}

	/**
	 * Makes the selection exclusive: all six flags are cleared and only index is set, so index
	 * must be 0 to 5.
	 */
	public void clearFlags(byte index) {
		itemFlags[0] = false;
		itemFlags[1] = false;
		itemFlags[2] = false;
		itemFlags[3] = false;
		itemFlags[4] = false;
		itemFlags[5] = false;
		itemFlags[index] = true;
	}

}
