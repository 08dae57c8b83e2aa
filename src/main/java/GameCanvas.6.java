/*
 * Draws and drives the front-end screens of a MIDP game on a 176 by 220 canvas: a main menu with
 * an exit dialog, a mode menu, and the help, about, settings, confirmation and records pages. Each
 * paint method is written to run once per frame. It draws its screen, advances its own animation
 * counters (slides, blinks, bounces, count-ups), then polls isKeyPressed to move a selection or
 * call setState, so input read in one frame shows in the next. The screens share static state such
 * as menuIndex, the soft key strip, menuImages and the digit strips, and most back actions lead to
 * state 7.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static boolean confirmRequested;
    public static Image lastLogoImage;
    /**
     * Reset to zero together with challengeCounter and challengeStep when the third mode is chosen
     * in paintModeMenu.
     */
    public static int challengeProgress;
    public static final short[][][] animationTable;
    public static Image extraImage;
    public static boolean vibrationOn;
    /**
     * Final values shown on the records page; statValues counts up toward these one statSteps
     * increment per frame.
     */
    public static int[] statTargets;
    public static int subState;
    public static boolean statusFlag;
    // Soft key labels drawn in the bottom corners
    public static Image softKeyImage;
    public final int configValue;
    public static Image bannerImage;
    public static Image settingsImage;
    public static Image exitPromptImage;
    public static Image arrowImage;
    public static Image recordHeaderImage;
    public static Image modeTitleImage;
    public static boolean redrawFlag;
    public int[] intBuffer;
    /**
     * Highlighted row of whichever menu is on screen; it wraps over 0..5 in the main menu and 0..2
     * in the mode menu.
     */
    public static byte menuIndex;
    /**
     * Vertical shift of the mode title while titleFixed is false; when titleFixed is true the
     * title sits at y 5.
     */
    public static short titleOffset;
    public static boolean titleFixed;
    public boolean exitDialogShown;
    /**
     * 0 or 1; picks which of the two exit dialog answers carries the arrows, set by key bits 4 and
     * 8.
     */
    public byte exitChoice;
    /**
     * Frames left before blinkPhase flips; reloaded to 2 after each flip.
     */
    public byte blinkTimer;
    public boolean blinkPhase;
    public static Image highlightImage;
    public static Image[] menuImages;
    public static Image modeImage;
    /**
     * First line of aboutLines shown on the about page, kept within 0..58 there; it is also passed
     * as a vertical offset to drawHelpText.
     */
    public int textScroll;
    /**
     * Pixels the page title and records rows are still shifted up; lowered by 100 each frame down
     * to 0.
     */
    public short slideOffset;
    public static String[] helpLines;
    /**
     * First help line drawn, kept within 0..26; drawHelpText reads eight lines from here, so
     * helpLines needs at least 34 entries.
     */
    public static int helpTopLine;
    /**
     * Upward shift of the settings widgets, lowered by 100 per frame to 0; the left soft key
     * appears only once it is 0.
     */
    public static short settingsSlide;
    /**
     * Cycles 8 down to 0 to alternate the two drawings of the vibration icons.
     */
    public byte blinkCounter;
    public boolean jitterPhase;
    /**
     * Active settings row: 0 is volume, 1 shows both arrows and sets optionToggled, and 2 is
     * vibration.
     */
    public byte settingsRow;
    public byte vibrationChoice;
    public static int[] statValues;
    public int[] statSteps;
    public static int selectionIndex;
    public static int gameState;
    public static Graphics screenGraphics;
    public static int campaignStage;
    public static Image scrollArrowImage;
    public static String[] aboutLines;
    public static int gameMode;
    public static int updateCount;
    public static int animationFrame;
    public static int lineCount;
    public static int counter;
    public static Image dialogImage;
    public static final Font textFont;
    public static final Font titleFont;
    public static boolean soundOn;
    public static boolean optionToggled;
    public static int challengeStep;
    public static int challengeCounter;
    public static Image[] digitImages;
    public int arrowBounce;
    /**
     * 0..4; the volume cursor x is 42 + 21 * level, so level 4 puts it at x 126.
     */
    public static int volumeLevel;

    /**
     * Runs one frame of the main menu and its exit dialog. While the dialog is open, menu
     * navigation is skipped and only the dialog keys are read.
     */
    public void paintMainMenu(Graphics graphics) {
        if (highlightImage == null) {
            try {
                highlightImage = Image.createImage("/gameNew.png");
            } catch (IOException ignored) {}
        }
        for (int i = 0; i < 6; i++) {
            try {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
            } catch (IOException ignored) {}
        }
        // Covers the whole 176x220 screen before the layered background, decoration and header are
        // drawn.
        fillTranslucentRect(screenGraphics, 0, 0, 176, 220, -2133921793);
        drawBackground(graphics);
        drawDecoration(graphics);
        // Rows are 25 pixels apart starting at y 48, so row 2 is at y 98. The selected row gets an
        // arrow at x 29 and a mirrored copy (transform 2) at x 129, plus the highlight centred on
        // x 88 (anchor 17).
        for (int i = 0; i < 6; i++) {
            if (menuIndex == i) {
                graphics.drawImage(arrowImage, 29, 48 + 25 * i, 20);
                graphics.drawRegion(arrowImage, 0, 0, 17, 16, 2, 129, 48 + 25 * i, 20);
                graphics.drawImage(highlightImage, 88, 48 + 25 * i, 17);
                graphics.drawImage(menuImages[i], 88, 50 + 25 * i, 17);
            } else {
                graphics.drawImage(menuImages[i], 88, 50 + 25 * i, 17);
            }
        }
        drawHeader(graphics, (byte) 5);
        // Left soft key label is taken from strip row 15 and anchored bottom-left (36). The right
        // label comes from row 0 and is anchored bottom-right (40) at x 176.
        screenGraphics.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
        graphics.drawRegion(softKeyImage, 0, 0, 27, 15, 0, 176, 220, 40);
        drawForeground(graphics);
        if (exitDialogShown) {
            fillTranslucentRect(screenGraphics, 0, 0, 176, 220, -2130706433);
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
                graphics.drawImage(arrowImage, 38 - (blinkPhase ? 1 : 0), 94, 20);
                graphics.drawRegion(arrowImage, 0, 0, 17, 16, 2, 75 + (blinkPhase ? 1 : 0), 94, 20);
            } else {
                graphics.drawImage(exitPromptImage, 4, 60, 20);
                graphics.drawImage(arrowImage, 84 - (blinkPhase ? 1 : 0), 94, 20);
                graphics.drawRegion(arrowImage, 0, 0, 17, 16, 2, 123 + (blinkPhase ? 1 : 0), 94, 20);
            }
            screenGraphics.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
            // Row 45 of the strip replaces the row 0 right label while the dialog is open, as on
            // the mode and sub pages.
            graphics.drawRegion(softKeyImage, 0, 45, 27, 15, 0, 176, 220, 40);
        }
        if (!exitDialogShown) {
            // Key bits 2 or 4096 move the highlight down and bits 1 or 64 move it up; down is
            // tested first, so it wins if both are held. For example, up from row 0 wraps to 5.
            if (!isKeyPressed(2) && !isKeyPressed(4096)) {
                if (isKeyPressed(1) || isKeyPressed(64)) {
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
            selectItem(menuIndex);
            // Key bits 65536 or 1048576 confirm. Rows 0 and 3 also reset selectionIndex before
            // their state change.
            if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                switch (menuIndex) {
                    case 0:
                        selectionIndex = 0;
                        prepareStateChange();
                        setState(104);
                        break;
                    case 1:
                        // Open the portal page on a separate thread so the canvas is not blocked
                        new Thread() {
                            public void run() {
                                try {
                                    ((MIDlet) Main.instance)
                                            .platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                                } catch (Exception ignored) {}
                            }
                        }.start();
                        // The platform request runs on its own thread, so exitGame is called at
                        // once without waiting for it.
                        exitGame();
                        break;
                    case 2:
                        prepareStateChange();
                        setState(103);
                        break;
                    case 3:
                        selectionIndex = 0;
                        prepareStateChange();
                        setState(22);
                        break;
                    case 4:
                        prepareStateChange();
                        setState(6);
                        break;
                    case 5:
                        prepareStateChange();
                        setState(97);
                        break;
                    default:
                        break;
                }
            }
            // Key bit 131072 opens the exit dialog, loading its image on first use.
            if (isKeyPressed(131072)) {
                if (exitPromptImage == null) {
                    exitPromptImage = loadImage("/jiashuyouxi.png");
                }
                exitDialogShown = true;
            }
        } else {
            if (isKeyPressed(4)) {
                exitChoice = 0;
            }
            if (isKeyPressed(8)) {
                exitChoice = 1;
            }
            if (isKeyPressed(131072)) {
                exitDialogShown = false;
            }
            // Confirming the first answer loads the last logo if needed and moves to state 60; the
            // second answer only closes the dialog.
            if (isKeyPressed(1048576) || isKeyPressed(65536)) {
                if (exitChoice == 0) {
                    if (lastLogoImage == null) {
                        lastLogoImage = loadImage("/logo/last.png");
                    }
                    setState(60);
                } else {
                    exitDialogShown = false;
                }
            }
        }
    }

    /**
     * Runs one frame of the three-row mode menu. Rows use the same 25-pixel spacing as the main
     * menu, and each label is a 56x16 slice of modeImage at y 16 * i.
     */
    public void paintModeMenu(Graphics graphics) {
        fillTranslucentRect(screenGraphics, 0, 0, 176, 220, -2133921793);
        if (highlightImage == null) {
            try {
                highlightImage = Image.createImage("/gameNew.png");
            } catch (IOException ignored) {}
        }
        if (modeImage == null) {
            try {
                modeImage = Image.createImage("/moshi.png");
            } catch (IOException ignored) {}
        }
        drawBackground(graphics);
        drawDecoration(graphics);
        drawHeader(graphics, (byte) 4);
        for (int i = 0; i < 3; i++) {
            if (menuIndex == i) {
                graphics.drawImage(arrowImage, 29, 48 + 25 * i, 20);
                graphics.drawRegion(arrowImage, 0, 0, 17, 16, 2, 129, 48 + 25 * i, 20);
                graphics.drawImage(highlightImage, 88, 48 + 25 * i, 17);
                graphics.drawRegion(modeImage, 0, 16 * i, 56, 16, 0, 62, 49 + 25 * i, 20);
            } else {
                graphics.drawRegion(modeImage, 0, 16 * i, 56, 16, 0, 62, 49 + 25 * i, 20);
            }
        }
        screenGraphics.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
        graphics.drawRegion(softKeyImage, 0, 45, 27, 15, 0, 176, 220, 40);
        drawForeground(graphics);
        if (titleFixed) {
            // The banner is drawn twice about x 88: once anchored top-right (24) and once mirrored
            // and anchored top-left, joining two 82-pixel halves into one. Only the lower half of
            // modeTitleImage is drawn over it.
            graphics.drawImage(bannerImage, 88, 0, 24);
            graphics.drawRegion(bannerImage, 0, 0, 82, 47, 2, 88, 0, 20);
            graphics.drawRegion(modeTitleImage, 0, modeTitleImage.getHeight() / 2, modeTitleImage.getWidth(),
                    modeTitleImage.getHeight() / 2, 0, 88, 5, 17);
        } else {
            graphics.drawImage(bannerImage, 88, 0, 24);
            graphics.drawRegion(bannerImage, 0, 0, 82, 47, 2, 88, 0, 20);
            graphics.drawRegion(modeTitleImage, 0, modeTitleImage.getHeight() / 2, modeTitleImage.getWidth(),
                    modeTitleImage.getHeight() / 2, 0, 88, 5 + titleOffset, 17);
        }
        if (!isKeyPressed(2) && !isKeyPressed(4096)) {
            if (isKeyPressed(1) || isKeyPressed(64)) {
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
        selectItem(menuIndex);
        // Choosing mode 0 resets campaignStage and mode 2 resets the three challenge counters
        // before the state change; mode 1 changes state with no reset.
        if (isKeyPressed(65536) || isKeyPressed(1048576)) {
            switch (menuIndex) {
                case 0:
                    gameMode = 0;
                    campaignStage = 0;
                    setState(110);
                    break;
                case 1:
                    gameMode = 1;
                    setState(105);
                    break;
                case 2:
                    gameMode = 2;
                    challengeCounter = 0;
                    challengeProgress = 0;
                    challengeStep = 0;
                    setState(9);
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(131072)) {
            prepareStateChange();
            setState(7);
        }
    }

    /**
     * Runs one frame of the help page: eight lines from helpTopLine, plus a bouncing arrow while
     * more lines remain below.
     */
    public void paintHelp(Graphics graphics) {
        fillTranslucentRect(screenGraphics, 0, 0, 176, 220, -2133921793);
        drawBackground(graphics);
        drawPanel(graphics);
        paintExtra(graphics);
        paintPageTitle(graphics);
        drawHelpText(graphics, helpLines[0], textScroll);
        if (helpTopLine < 26) {
            graphics.drawImage(scrollArrowImage, 160, 180 + arrowBounce, 0);
            // arrowBounce steps 1, 2, 3, 0 and repeats, moving the arrow between y 180 and 183.
            arrowBounce = ++arrowBounce < 4 ? arrowBounce : 0;
        }
        if (isKeyPressed(1048576) || isKeyPressed(2)) {
            // Each down press scrolls one line, capped at 26, which keeps the last drawn index at
            // 33.
            helpTopLine = ++helpTopLine < 26 ? helpTopLine : 26;
            System.out.println("drawHelpIndex==" + helpTopLine);
        }
        if (isKeyPressed(1)) {
            helpTopLine = --helpTopLine < 0 ? 0 : helpTopLine;
        }
        // Leaving clears the scroll arrow image and textScroll so the next visit starts from the
        // top.
        if (isKeyPressed(131072)) {
            if (scrollArrowImage != null) {
                scrollArrowImage = null;
            }
            textScroll = 0;
            prepareStateChange();
            setState(7);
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
        if (gameState == 11) {
            slideOffset = 0;
        }
        if (gameState != 11) {
            graphics.drawRegion(softKeyImage, 0, 45, 27, 15, 0, 176, 220, 40);
        }
        // States 6 and 22 reuse the labels of main menu rows 4 and 3, which lead to those states.
        if (gameState == 6) {
            graphics.drawImage(menuImages[4], 88, 10 - slideOffset, 17);
        }
        if (gameState == 22) {
            graphics.drawImage(menuImages[3], 88, 10 - slideOffset, 17);
        }
    }

    /**
     * The text argument is not read; lines come from helpLines starting at helpTopLine, 20 pixels
     * apart from y 30, shifted up by slideOffset and down by offsetY.
     */
    public void drawHelpText(Graphics graphics, String text, int offsetY) {
        graphics.setFont(textFont);
        graphics.setColor(0);
        for (int line = helpTopLine; line < helpTopLine + 8; line++) {
            graphics.drawString(helpLines[line], 88, 30 - slideOffset + offsetY + (line - helpTopLine) * 20, 17);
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
                if (isKeyPressed(4)) {
                    // Reaching 0 mutes (soundOn false). Any other level replays a sound as
                    // feedback: sound 1 in state 11, sound 0 elsewhere, and none in state 11 with
                    // mode 1.
                    volumeLevel--;
                    if (volumeLevel <= 0) {
                        volumeLevel = 0;
                        applyVolume();
                        soundOn = false;
                    } else {
                        soundOn = true;
                        applyVolume();
                        if (gameState != 11 || gameMode != 1) {
                            if (gameState == 11) {
                                playSound(1, -1);
                            } else {
                                playSound(0, -1);
                            }
                        }
                    }
                }
                if (isKeyPressed(8)) {
                    // Raising past 4 clamps to 4 and breaks before applyVolume, so a press at the
                    // top changes nothing further; otherwise the same feedback rule as lowering
                    // applies.
                    soundOn = true;
                    volumeLevel++;
                    if (volumeLevel > 4) {
                        volumeLevel = 4;
                        break;
                    }
                    applyVolume();
                    if (gameState == 11 && gameMode == 1) {
                        break;
                    }
                    if (gameState == 11) {
                        playSound(1, -1);
                        break;
                    }
                    playSound(0, -1);
                }
                break;
            case 1:
                {
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 0, 133, 75 - settingsSlide, 20);
                    graphics.drawRegion(settingsImage, 11, 4, 7, 13, 2, 36, 75 - settingsSlide, 20);
                    isKeyPressed(4);
                    if (isKeyPressed(8)) {
                        optionToggled = true;
                    }
                    break;
                }
            case 2:
                if (isKeyPressed(4)) {
                    vibrationChoice = 0;
                }
                if (isKeyPressed(8)) {
                    vibrationChoice = 1;
                }
                // Key bit 1048576 commits the choice. Choice 1 turns vibration on and gives a 500
                // ms vibrate as confirmation; choice 0 turns it off.
                if (isKeyPressed(1048576)) {
                    System.out.println("shakelr==" + vibrationChoice);
                    if (vibrationChoice == 1) {
                        vibrationOn = true;
                        vibrate(500);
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
        fillTranslucentRect(screenGraphics, 0, 0, 176, 220, -2133921793);
        drawBackground(graphics);
        paintExtra(graphics);
        paintSettings(graphics);
        if (settingsSlide == 0) {
            screenGraphics.drawRegion(softKeyImage, 0, 15, 27, 15, 0, 0, 220, 36);
        }
        if (isKeyPressed(65536)) {
            setState(7);
        }
        if (isKeyPressed(1)) {
            settingsRow = 0;
        }
        if (isKeyPressed(2)) {
            settingsRow = 2;
        }
    }

    /**
     * Draws seven wrapped lines from textScroll at 20-pixel spacing, so aboutLines needs
     * textScroll + 7 entries. With textScroll capped at 58, that means 65 entries.
     */
    public void paintAbout(Graphics graphics) {
        drawBackground(graphics);
        drawPanel(graphics);
        paintExtra(graphics);
        paintPageTitle(graphics);
        graphics.setColor(0);
        for (int i = 0; i < 7; i++) {
            drawWrappedText(graphics, aboutLines[textScroll + i], 140, 88, 25 + i * 20, 20, 17);
        }
        // The scroll arrow shows while textScroll is below aboutLines.length - 8.
        if (textScroll < aboutLines.length - 8) {
            graphics.drawImage(scrollArrowImage, 160, 180 + arrowBounce, 0);
            arrowBounce = ++arrowBounce < 4 ? arrowBounce : 0;
        }
        if (!isKeyPressed(1048576) && !isKeyPressed(2)) {
            if (isKeyPressed(1)) {
                textScroll = --textScroll < 0 ? 0 : textScroll;
            }
        } else {
            textScroll = ++textScroll > 58 ? 58 : textScroll;
        }
        if (isKeyPressed(131072)) {
            textScroll = 0;
            setState(7);
        }
    }

    /**
     * Confirming only raises confirmRequested for other code to act on; the back key bit 131072
     * returns to state 7.
     */
    public void paintConfirmScreen(Graphics graphics) {
        drawDialog(graphics, 0);
        if (isKeyPressed(65536)) {
            confirmRequested = true;
        }
        if (isKeyPressed(131072)) {
            prepareStateChange();
            setState(7);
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
        fillTranslucentRect(screenGraphics, 0, 0, 176, 220, -2133921793);
        drawBackground(graphics);
        paintExtra(graphics);
        graphics.drawRegion(recordHeaderImage, 0, 0, 28, 15, 0, 45, 43 - slideOffset, 20);
        graphics.drawRegion(recordHeaderImage, 28, 0, 28, 15, 0, 106, 43 - slideOffset, 20);
        graphics.drawImage(menuImages[5], 88, 10 - slideOffset, 17);
        graphics.drawRegion(softKeyImage, 0, 45, 27, 15, 0, 176, 220, 40);
        for (int i = 1; i < 6; i++) {
            // digitImages[0] is treated as 11 equal glyphs side by side. Row i uses glyph i, and
            // rows are spaced by the glyph height plus 5 pixels.
            screenGraphics.drawRegion(digitImages[0], 0 + i * digitImages[0].getWidth() / 11, 0,
                    digitImages[0].getWidth() / 11, digitImages[0].getHeight(), 0, 53,
                    61 + i * (digitImages[0].getHeight() + 5) - slideOffset, 0);
        }
        for (int i = 0; i < 5; i++) {
            Image image = digitImages[1];
            int value;
            // Count each value up towards its target
            if (statValues[i] < statTargets[i]) {
                // Each frame adds statSteps[i] while the value is below its target; once it
                // reaches the target, the target itself is shown.
                value = statValues[i] = statValues[i] + statSteps[i];
            } else {
                value = statTargets[i];
            }
            drawNumber(image, value, 126, 53 + i * (digitImages[0].getHeight() + 5) + 25 - slideOffset,
                    digitImages[0].getWidth() / 11, 0, 1, screenGraphics);
        }
        if (isKeyPressed(131072)) {
            setState(7);
        }
    }
}
