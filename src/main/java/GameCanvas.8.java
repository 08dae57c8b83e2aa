/*
 * Draws the game's fixed 176x220 screens (intro, help, chapter menu, victory, credits and the
 * upgrade screen) through the shared static Graphics gfx, and keeps progress and save arrays in
 * MIDP record stores. Each paint method draws one frame and, in the same call, reads keys through
 * isKeyPressed and switches screens with setState. Most state is static, so the menu, the upgrade
 * screen and the record-store methods all read and write the same selection, chapter, stage and
 * slot-level fields. The upgrade screen must be left through its exit branch, which commits levels
 * before the next state starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
	public static GameObject[] gameObjects;
	public static Figure[] figures;
	public static short[][] extraTable;
	public static Image cacheImage;
	public static int stage;
	public static boolean returnToGame;
	/**
	 * Indexed [chapter][stage][...]; entries 4 to 11 hold one flag per upgrade slot, where -1
	 * draws the slot's lower icon row and blocks editing in story mode, and 0 together with
	 * slotSeen -1 raises the new-slot popup.
	 */
	public static final short[][][] stageConfig;
	public static Image logoImage;
	/**
	 * Each element is stored as a single byte by writeSave, so only values 0..255 survive a save
	 * and load round trip.
	 */
	public static int[] saveData;
	public static boolean enabled;
	public static Image softKeyImage;
	public static Image dialogImage;
	public static boolean dialogVisible;
	public final int baseValue;
	public static long startTime;
	public static Image titleFrameImage;
	public static Image overlayImage;
	public static boolean resumed;
	public static boolean repaintNeeded;
	public int[] values;
	public static short stepValue;
	public boolean running;
	public static Image panelImage;
	public static String[] creditLines;
	public static int creditStart;
	public static Graphics gfx;
	public static Image backgroundImage;
	public static Image iconImage;
	/**
	 * Lines drawn by drawTextLines, starting from index textScroll and spaced 20 pixels apart.
	 */
	public static String[] textLines;
	public static int textScroll;
	public static long lastScrollTime;
	public static int pageTimer;
	public static int introPage;
	public static int introScroll;
	public static int pageCounter;
	public static int fadeWidth;
	public static int fadeHeight;
	public static int gameMode;
	public int cursorBounce;
	/**
	 * One {x, y} pair per menu entry, indexed by selection, which the menu keys keep in 0..3.
	 */
	public final int[][] cursorPositions;
	/**
	 * Distance the tip panel is raised above the bottom edge; drawTip moves it between 0 and the
	 * panel image's height.
	 */
	public int tipOffset;
	public int tipSpeed;
	public boolean tipChanging;
	public int tipIndex;
	public static String title;
	public static String[] tips;
	public static int selection;
	public static int unlockedChapter;
	public static int unlockedStage;
	public static int clearCount;
	public static int creditScroll;
	public static int victoryScroll;
	public static String saveStoreName;
	/**
	 * One {x, y} pair per upgrade slot; the key handling that moves by four assumes two rows of
	 * four, eight slots in all.
	 */
	public final int[][] slotPositions;
	public static int slotIndex;
	public static boolean slotEditing;
	public static int freePoints;
	public static int upgradePoints;
	/**
	 * Per slot, -1 means the slot has not been announced by the new-slot popup yet; the popup's
	 * confirm sets it to 0 so it is shown only once.
	 */
	public static int[] slotSeen;
	public static byte statusByte;
	public static int tempValue;
	public boolean newSlotPopup;
	public static boolean showWarning;
	/**
	 * paintUpgrade draws the point count only when this is 1, 3 or 5, so stepping it makes the
	 * count flash; a refused change resets it to 0.
	 */
	public static int blinkCounter;
	public static boolean blinkOn;
	public static Image[] uiImages;
	public static Image[] upgradeImages;
	public static Image extraImage;
	public static final Font uiFont;
	public static final int fontHeight;
	public static int tickCount;
	/**
	 * Holds unlockedChapter, unlockedStage, upgradePoints and clearCount in its first four bytes;
	 * each value is cast to byte, so anything above 127 reloads as a negative number.
	 */
	public static byte[] gameDataBuffer;
	public static int loopCount;
	public static String[] messages;
	public static int offset;
	public static int chapter;
	public static Image frameImage;
	public static Image[] effectImages;
	/**
	 * These per-slot levels are kept in step with slotLevels by the upgrade keys and, like it, are
	 * clamped to 0..3.
	 */
	public static int slot0Level;
	public static int slot1Level;
	public static int slot3Level;
	public static int slot2Level;
	public static int slot4Level;
	public static int slot5Level;
	public static int slot7Level;
	public static int slot6Level;
	public static int[] slotLevels;
	public static byte modeByte;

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
	 * Advances textScroll by step once interval milliseconds have passed since the last advance,
	 * but only when scroll is true; every caller here passes false, so it just draws from
	 * textScroll down, 20 pixels per line.
	 */
	public static void drawTextLines(Graphics g, int x, int y, boolean scroll, int step, int interval, int anchor) {
		if (scroll && System.currentTimeMillis() - lastScrollTime >= interval) {
			textScroll += step;
			lastScrollTime = System.currentTimeMillis();
		}
		for (int line = textScroll; line < textLines.length; line++) {
			drawColoredString(g, textLines[line], x, y + (line - textScroll) * 20, 16711680, 16777215, anchor);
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
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 220);
		gfx.setColor(16777215);
		gfx.setClip(0, 31, 176, 115);
		gfx.drawImage(backgroundImage, 0, -170 + introScroll, 20);
		if (introPage == 2) {
			introScroll = ++introScroll > 200 ? 200 : introScroll;
		} else {
			introScroll = ++introScroll > 120 ? 120 : introScroll;
		}
		prepareText();
		drawTextLines(gfx, 88, 110, false, 1, 5000, 17);
		drawOverlay();
		gfx.setColor(16777215);
		gfx.setFont(uiFont);
		gfx.drawString("\u786e\u5b9a", 20, 220 - fontHeight, 0);
		// On page 2, either key ends the intro and moves to state 105; on pages 0 and 1 it
		// advances introPage and shows messages[98 + introPage] for the new page, so page 2 is
		// never wrapped back to 0 by this branch.
		if (introPage == 2 && (isKeyPressed(65536) || isKeyPressed(1048576))) {
			pageTimer = 0;
			introPage = 0;
			setState(105);
		} else if (isKeyPressed(65536) || isKeyPressed(1048576)) {
			pageTimer = 0;
			pageCounter = 0;
			introPage = ++introPage < 3 ? introPage : 0;
			showMessage(messages[98 + introPage], 170);
		}
	}

	/**
	 * Each call grows fadeWidth and fadeHeight by 20 up to 300; starting from 0 that takes 15
	 * calls, and the call that finds 300 switches to state 109.
	 */
	public void paintFadeOut() {
		drawDimmer(gfx, 0, 0, 176, 220, Integer.MIN_VALUE);
		if (fadeWidth == 300) {
			setState(109);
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
	public void paintHelp() {
		gfx.setColor(18176);
		gfx.fillRect(0, 0, 176, 220);
		drawTextLines(gfx, 88, 30, false, 1, 5000, 17);
		drawOverlay();
		gfx.setColor(16777215);
		gfx.setFont(uiFont);
		gfx.drawString("\u786e\u5b9a", 20, 220 - fontHeight, 0);
		gfx.drawString("\u8fd4\u56de", 131, 220 - fontHeight, 0);
	}

	public void paintMenu() {
		gfx.drawImage(backgroundImage, 0, 0, 0);
		gfx.setClip(0, 0, 176, 220);
		// Anchor 24 is TOP|RIGHT, so the frame ends at the centre line; the region drawn with
		// transform 2 (mirror) and TOP|LEFT then copies its 82x47 corner onto the right half.
		gfx.drawImage(titleFrameImage, 88, 0, 24);
		gfx.drawRegion(titleFrameImage, 0, 0, 82, 47, 2, 88, 0, 20);
		gfx.setColor(16711680);
		gfx.setFont(uiFont);
		gfx.drawString(title, 88, 3, 17);
		drawTip();
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the two soft-key icons to
		// the lower corners.
		gfx.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
		gfx.drawRegion(softKeyImage, 0, 45, 27, 15, 0, 176, 220, 40);
		// In mode 0 the cursor is pinned to the current chapter, and handleMenuKeys ignores the
		// movement keys.
		if (gameMode == 0) {
			selection = chapter;
		}
		drawCursor(selection);
	}

	public void drawCursor(int index) {
		gfx.drawImage(uiImages[7], cursorPositions[index][0], cursorPositions[index][1] + cursorBounce, 0);
		// Cycles 0, 1, 2, 3, 0, so the cursor bobs over four pixels.
		cursorBounce = ++cursorBounce > 3 ? 0 : cursorBounce;
	}

	// Slides the tip panel down, swaps the tip, then slides it back up.
	public void drawTip() {
		gfx.drawImage(uiImages[4], 88, 220 - tipOffset, 17);
		gfx.setColor(12254835);
		gfx.setFont(uiFont);
		gfx.drawString(tips[tipIndex], 88, 220 - tipOffset + 3, 17);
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
			tipOffset = (tipOffset += tipSpeed) > uiImages[4].getHeight() ? uiImages[4].getHeight() : tipOffset;
			tipSpeed = --tipSpeed < 2 ? 2 : tipSpeed;
		}
	}

	public void handleMenuKeys() {
		// In mode 1 the highlighted entry becomes the chapter before moving to state 106; in mode
		// 0 chapter is kept as it is.
		if (isKeyPressed(65536) || isKeyPressed(1048576)) {
			if (gameMode == 1) {
				chapter = selection;
			}
			setState(106);
		}
		if (isKeyPressed(131072)) {
			// Returning to a running game reloads level, sprites and resources before resuming the
			// loop in state 90; otherwise progress is reset and stage 0 is started before state
			// 104.
			if (returnToGame) {
				reloadLevel();
				reloadSprites();
				reloadResources();
				resumed = true;
				restartLoop();
				setState(90);
			} else {
				resetGame();
				startStage(0, -1);
				setState(104);
			}
		}
		if (gameMode != 0) {
			// Moves through the four entries with wrap-around and sets tipChanging, which makes
			// drawTip hide the panel before showing the new tip.
			if (isKeyPressed(2) || isKeyPressed(8)) {
				selection = --selection < 0 ? 3 : selection;
				tipChanging = true;
			}
			if (isKeyPressed(1) || isKeyPressed(4)) {
				selection = ++selection < 4 ? selection : 0;
				tipChanging = true;
			}
		}
	}

	public static void paintVictory() {
		gfx.setClip(0, 70, 176, 165);
		gfx.setColor(3355443);
		gfx.fillRect(0, 70, 176, 165);
		gfx.setColor(16777215);
		gfx.setFont(uiFont);
		gfx.drawString("\u6e38\u620f\u80dc\u5229", 88, 110, 17);
		victoryScroll = --victoryScroll < -250 ? -250 : victoryScroll;
	}

	public static void paintCredits() {
		gfx.setClip(0, 70, 176, 165);
		gfx.setColor(3355443);
		gfx.fillRect(0, 70, 176, 165);
		gfx.setFont(uiFont);
		gfx.setColor(0);
		gfx.drawString("\u606d\u559c\u901a\u5173\uff01", 88, 5 + creditScroll, 17);
		// Draws seven lines from creditStart, so creditLines must hold at least creditStart + 7
		// entries.
		for (int line = creditStart; line < creditStart + 7; line++) {
			gfx.drawString(creditLines[line], 88, 30 + (line - creditStart) * 20 + creditScroll, 17);
		}
		// Scrolls two pixels per frame and stops at -720, which is reached after 360 frames.
		creditScroll = (creditScroll -= 2) < -720 ? -720 : creditScroll;
	}

	/**
	 * Returns false when the store is new or empty, or when anything throws; otherwise fills
	 * saveData from the first record the enumeration returns.
	 */
	public static boolean loadSave() {
		try {
			RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
			DataInputStream input = new DataInputStream(stream);
			for (byte index = 0; index < saveData.length; index++) {
				// read() gives each byte as 0..255, or -1 once the record is shorter than
				// saveData.
				saveData[index] = input.read();
			}
			input.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void writeSave() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			for (byte index = 0; index < saveData.length; index++) {
				// DataOutputStream.write(int) keeps only the low eight bits of each value.
				output.write(saveData[index]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bytes = stream.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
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
		writeSave();
	}

	public static void load() {
		loadSave();
	}

	public static void saveGameData() {
		try {
			RecordStore store = RecordStore.openRecordStore("GameData", true);
			gameDataBuffer[0] = (byte) unlockedChapter;
			gameDataBuffer[1] = (byte) unlockedStage;
			gameDataBuffer[2] = (byte) upgradePoints;
			gameDataBuffer[3] = (byte) clearCount;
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
				unlockedChapter = gameDataBuffer[0];
				unlockedStage = gameDataBuffer[1];
				upgradePoints = gameDataBuffer[2];
				clearCount = gameDataBuffer[3];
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
		unlockedChapter = 0;
		unlockedStage = 0;
		upgradePoints = 0;
		clearCount = 0;
		saveGameData();
	}

	/**
	 * Draws the eight upgrade slots with their levels, the free-point count and slot descriptions,
	 * then either runs the new-slot popup or handles moving between slots, editing levels and
	 * leaving the screen.
	 */
	public void paintUpgrade() {
		drawDimmer(gfx, 0, 0, 176, 220, Integer.MIN_VALUE);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 220);
		// In story mode any slot flagged 0 whose slotSeen is still -1 raises the popup; it is
		// always suppressed on chapter 0, stage 0.
		if (gameMode == 0) {
			for (int slot = 0; slot < 8; slot++) {
				if (stageConfig[chapter][stage][4 + slot] == 0 && slotSeen[slot] == -1) {
					newSlotPopup = true;
				}
			}
		}
		if (chapter == 0 && stage == 0) {
			newSlotPopup = false;
		}
		// upgradeImages[2] is a strip of eight icon columns, one per slot; its upper half is used
		// in mode 1 and for available slots, and its lower half for slots flagged -1.
		for (int slot = 0; slot < slotPositions.length; slot++) {
			gfx.drawRegion(upgradeImages[5], 0, 0, upgradeImages[5].getWidth() / 2, upgradeImages[5].getHeight(), 0,
					slotPositions[slot][0], slotPositions[slot][1], 0);
			if (gameMode == 1) {
				gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else if (stageConfig[chapter][stage][4 + slot] == -1) {
				gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot,
						upgradeImages[2].getHeight() / 2, upgradeImages[2].getWidth() / 8,
						upgradeImages[2].getHeight() / 2, 0, slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else {
				gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			}
			gfx.drawImage(upgradeImages[6], slotPositions[slot][0] + 2,
					slotPositions[slot][1] + upgradeImages[5].getHeight(), 0);
		}
		// The right half of upgradeImages[5] drawn over the selected slot marks it, and
		// upgradeImages[10] is added on top while that slot is being edited.
		gfx.drawRegion(upgradeImages[5], upgradeImages[5].getWidth() / 2, 0, upgradeImages[5].getWidth() / 2,
				upgradeImages[5].getHeight(), 0, slotPositions[slotIndex][0], slotPositions[slotIndex][1], 0);
		if (slotEditing) {
			gfx.drawImage(upgradeImages[10], slotPositions[slotIndex][0], slotPositions[slotIndex][1], 0);
		}
		// Second pass: draws the arrow at +6, the mirrored arrow at +23 and the level number
		// between them, and redraws each icon so it stays above the selection frame.
		for (int slot = 0; slot < slotPositions.length; slot++) {
			gfx.drawRegion(upgradeImages[4], 0, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 0,
					slotPositions[slot][0] + 6, slotPositions[slot][1] + upgradeImages[5].getHeight() + 4, 0);
			if (gameMode == 1) {
				gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else if (stageConfig[chapter][stage][4 + slot] == -1) {
				gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot,
						upgradeImages[2].getHeight() / 2, upgradeImages[2].getWidth() / 8,
						upgradeImages[2].getHeight() / 2, 0, slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			} else {
				gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
						upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
						slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
			}
			gfx.drawRegion(upgradeImages[4], 0, 0, upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 2,
					slotPositions[slot][0] + 23, slotPositions[slot][1] + upgradeImages[5].getHeight() + 4, 0);
			drawNumber(upgradeImages[8], slotLevels[slot], slotPositions[slot][0] + 17,
					slotPositions[slot][1] + upgradeImages[5].getHeight() + 4, 7, 0, 2, gfx);
		}
		gfx.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
		gfx.drawImage(upgradeImages[1], 88, 3, 17);
		gfx.drawImage(uiImages[4], 88, 220 - uiImages[4].getHeight(), 17);
		if (blinkCounter == 5 || blinkCounter == 1 || blinkCounter == 3) {
			gfx.drawImage(upgradeImages[3], 75, 220 - upgradeImages[3].getHeight(), 17);
			drawNumber(upgradeImages[9], freePoints, 107, 220 - upgradeImages[9].getHeight() - 2, 10, 0, 2, gfx);
		}
		if (showWarning) {
			drawWarning(100);
		}
		if (!newSlotPopup) {
			if (gameMode == 1) {
				drawTextLines(gfx, 88, 140, false, 1, 5000, 17);
			} else if (stageConfig[chapter][stage][4 + slotIndex] == -1) {
				drawTextLines(gfx, 88, 140, false, 1, 5000, 17);
			} else {
				drawTextLines(gfx, 88, 140, false, 1, 5000, 17);
			}
			gfx.drawRegion(softKeyImage, 0, 31, 27, 14, 0, 149, 205, 20);
		}
		// While the popup shows, newly available slots are drawn in their normal frame when
		// blinkOn is set; any of the three keys marks them as seen so the popup does not return,
		// and the return skips the rest of the frame.
		if (newSlotPopup && gameMode == 0) {
			drawShade(gfx, 0, 0, 176, 220, Integer.MIN_VALUE);
			drawDialog(44, 110, dialogImage.getWidth(), dialogImage.getHeight());
			if (dialogVisible) {
				if (blinkOn) {
					for (int slot = 0; slot < 8; slot++) {
						if (stageConfig[chapter][stage][4 + slot] == 0 && slotSeen[slot] == -1) {
							gfx.drawRegion(upgradeImages[5], 0, 0, upgradeImages[5].getWidth() / 2,
									upgradeImages[5].getHeight(), 0, slotPositions[slot][0], slotPositions[slot][1],
									0);
							gfx.drawRegion(upgradeImages[2], upgradeImages[2].getWidth() / 8 * slot, 0,
									upgradeImages[2].getWidth() / 8, upgradeImages[2].getHeight() / 2, 0,
									slotPositions[slot][0] + 4, slotPositions[slot][1] + 4, 0);
						}
					}
				}
				drawPopup(100);
				drawTextLines(gfx, 88, 140, false, 1, 5000, 17);
			}
			gfx.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
			if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
				for (int slot = 0; slot < 8; slot++) {
					if (stageConfig[chapter][stage][4 + slot] == 0 && slotSeen[slot] == -1) {
						slotSeen[slot] = 0;
					}
				}
				showMessage(messages[75], 170);
				newSlotPopup = false;
				if (softKeyImage != null) {
					softKeyImage = null;
				}
				return;
			}
		} else {
			// Slots are laid out in two rows of four; up and down switch rows.
			if ((isKeyPressed(1) || isKeyPressed(64)) && !slotEditing) {
				if (slotIndex < 4) {
					slotIndex += 4;
				} else {
					slotIndex -= 4;
				}
				showMessage(messages[75 + slotIndex], 170);
			}
			if ((isKeyPressed(2) || isKeyPressed(4096)) && !slotEditing) {
				if (slotIndex < 4) {
					slotIndex += 4;
				} else {
					slotIndex -= 4;
				}
				showMessage(messages[75 + slotIndex], 170);
			}
			// While editing, keys 4 or 256 lower the slot by one and refund a point, keeping
			// slotLevels and the matching slotNLevel field in step; at level 0 they raise the
			// warning instead. When not editing, they move the selection back, wrapping to the
			// last slot.
			if (isKeyPressed(4) || isKeyPressed(256)) {
				if (slotEditing) {
					if (slotLevels[slotIndex] > 0) {
						freePoints++;
						slotLevels[slotIndex] = --slotLevels[slotIndex] < 0 ? 0 : slotLevels[slotIndex];
						switch (slotIndex) {
							case 0 :
								slot0Level = --slot0Level < 0 ? 0 : slot0Level;
								break;
							case 1 :
								slot1Level = --slot1Level < 0 ? 0 : slot1Level;
								break;
							case 2 :
								slot2Level = --slot2Level < 0 ? 0 : slot2Level;
								break;
							case 3 :
								slot3Level = --slot3Level < 0 ? 0 : slot3Level;
								break;
							case 4 :
								slot4Level = --slot4Level < 0 ? 0 : slot4Level;
								break;
							case 5 :
								slot5Level = --slot5Level < 0 ? 0 : slot5Level;
								break;
							case 6 :
								slot6Level = --slot6Level < 0 ? 0 : slot6Level;
								break;
							case 7 :
								slot7Level = --slot7Level < 0 ? 0 : slot7Level;
								break;
							default :
								break;
						}
					} else {
						showWarning = true;
						blinkCounter = 0;
					}
					// Draws the arrow from the other half of upgradeImages[4] for this frame only,
					// so it flashes while the key is pressed.
					gfx.drawRegion(upgradeImages[4], upgradeImages[4].getWidth() / 2, 0,
							upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 0,
							slotPositions[slotIndex][0] + 6,
							slotPositions[slotIndex][1] + upgradeImages[5].getHeight() + 4, 0);
				} else {
					slotIndex = --slotIndex < 0 ? slotPositions.length - 1 : slotIndex;
					showMessage(messages[75 + slotIndex], 170);
				}
			}
			// While editing, keys 8 or 1024 spend a point only if one is free and the level is
			// below 3; for example 2 free points at level 2 become 1 point at level 3, and the
			// next press raises the warning.
			if (isKeyPressed(8) || isKeyPressed(1024)) {
				if (slotEditing) {
					if (freePoints > 0 && slotLevels[slotIndex] < 3) {
						freePoints = --freePoints < 0 ? 0 : freePoints;
						slotLevels[slotIndex] = ++slotLevels[slotIndex] < 4 ? slotLevels[slotIndex] : 3;
						switch (slotIndex) {
							case 0 :
								slot0Level = ++slot0Level > 3 ? 3 : slot0Level;
								break;
							case 1 :
								slot1Level = ++slot1Level > 3 ? 3 : slot1Level;
								break;
							case 2 :
								slot2Level = ++slot2Level > 3 ? 3 : slot2Level;
								break;
							case 3 :
								slot3Level = ++slot3Level > 3 ? 3 : slot3Level;
								break;
							case 4 :
								slot4Level = ++slot4Level > 3 ? 3 : slot4Level;
								break;
							case 5 :
								slot5Level = ++slot5Level > 3 ? 3 : slot5Level;
								break;
							case 6 :
								slot6Level = ++slot6Level > 3 ? 3 : slot6Level;
								break;
							case 7 :
								slot7Level = ++slot7Level > 3 ? 3 : slot7Level;
								break;
							default :
								break;
						}
					} else {
						showWarning = true;
						blinkCounter = 0;
					}
					gfx.drawRegion(upgradeImages[4], upgradeImages[4].getWidth() / 2, 0,
							upgradeImages[4].getWidth() / 2, upgradeImages[4].getHeight(), 2,
							slotPositions[slotIndex][0] + 23,
							slotPositions[slotIndex][1] + upgradeImages[5].getHeight() + 4, 0);
				} else {
					slotIndex = ++slotIndex < slotPositions.length ? slotIndex : 0;
					showMessage(messages[75 + slotIndex], 170);
				}
			}
			// These keys switch editing on or off; in story mode a slot flagged -1 cannot be
			// entered.
			if (isKeyPressed(1048576) || isKeyPressed(512) || isKeyPressed(65536)) {
				if (gameMode == 1) {
					slotEditing = !slotEditing;
				} else if (stageConfig[chapter][stage][4 + slotIndex] != -1) {
					slotEditing = !slotEditing;
				}
			}
			// Leaving the screen calls saveUpgrades, releaseImages and applyUpgrades in that
			// order, then drops the background, the game objects and the figure resources before
			// moving to state 9; the loop indexes figures by the gameObjects length, so figures
			// must be at least as long.
			if (isKeyPressed(131072) && !newSlotPopup) {
				saveUpgrades();
				releaseImages();
				applyUpgrades();
				System.out.println("upGradePoints_rms=" + upgradePoints);
				if (backgroundImage != null) {
					backgroundImage = null;
				}
				if (gameObjects != null) {
					for (int index = 0; index < gameObjects.length; index++) {
						gameObjects[index] = null;
						figures[index].resource = null;
					}
				}
				if (figures[6].resource != null) {
					figures[6].resource = null;
				}
				setState(9);
			}
		}
	}
}
