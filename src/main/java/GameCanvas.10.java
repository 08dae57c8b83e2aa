/*
 * Static helpers share one Graphics object, g, and the board in SpriteTile.board, whose cells are
 * skipped when they hold -1 or -2 and otherwise index actorShells. findMatches tests fixed cell
 * patterns around each board position. For each hit, animateGem decides whether drawGemFrame draws
 * a hint frame over that tile. The timeout checks compare the current time with a stored start,
 * then clear a flag and restart the clock once the delay has passed. drawTransition slides an
 * image toward a fixed point one call at a time, then acts on menuSelection and calls
 * resetTransition.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board match search, gem highlight and transition drawing, timers, stream and image helpers,
// and the routine that clears tiles of one family.
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Shared drawing target for every static helper here, including the error logger; it must be
	 * assigned before any of them runs, since none of them checks it.
	 */
	public static Graphics g;

	public final int densityScale;
	public static int cameraY2;
	public static int boardBottom;
	public int moveCount;
	public static int worldIndex;
	public static int level;
	public static int boardRows;

	/**
	 * Selects which third of helpHintImage drawGemFrame copies; drawGemFrame advances it through
	 * 0, 1, 2 and back to 0 after each draw.
	 */
	public static byte difficulty;
	/**
	 * Start time in milliseconds for checkHintTimeout; restarted when the hint delay expires and
	 * when a transition ends with menuSelection 1.
	 */
	public static long hintTime;
	/**
	 * Set by drawTransition when menuSelection is 1 and cleared by checkHintTimeout once its delay
	 * has elapsed.
	 */
	public static boolean fallingActive;
	/**
	 * Indexed by values read from SpriteTile.board, so only cells holding a valid array index can
	 * be looked up.
	 */
	public static SpriteTile[] actorShells;
	/**
	 * Holds three frames of equal width side by side; drawGemFrame copies the frame picked by
	 * difficulty.
	 */
	public static Image helpHintImage;

	public static int maxLives;
	public static int actionTimer;
	public static int cursor;
	/**
	 * Step in pixels that drawTransition adds to both transition coordinates on each call;
	 * resetTransition sets it to 40.
	 */
	public static int delayTicks;
	public static boolean levelStarted;
	/**
	 * Running count of tiles cleared by collectMatches; it is kept between calls and set to zero
	 * when a call reaches its limit.
	 */
	public static int bonusCount3;
	/**
	 * Frames for drawTransition, indexed by transitionFrame, which cycles 0 to 2, so at least
	 * three entries are needed.
	 */
	public static Image[] numberImages;
	public static int delayCounter;
	/**
	 * Together with boardRows, this is also the point where drawTransition centres its image; the
	 * two stop at 150 and 146.
	 */
	public static int boardCols;
	public static int transitionFrame;
	/**
	 * Chooses what drawTransition does when the slide ends: 1 starts the hint timer, 2 fills the
	 * screen and sets SpriteTile.boardFull; resetTransition sets it back to 0.
	 */
	public static byte menuSelection;
	/**
	 * Start time in milliseconds for checkEffectTimeout.
	 */
	public static long effectStartTime;

	/**
	 * Per-world, per-level table; collectMatches reads entry [worldIndex][level][1] as the cap for
	 * SpriteTile.mergeCount.
	 */
	public static final short[][][] levelData;

	/**
	 * Restores a clip covering the full 176 by 220 area, the same area drawTransition fills,
	 * undoing any narrower clip left by earlier drawing.
	 */
	public static void resetClip() {
		g.setClip(0, 0, 176, 220);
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
	 * Reports the error on screen, in red near the top left of g, and on standard output with a
	 * stack trace; g is left with its colour set to red.
	 */
	public static void logException(String s, Exception e)
	{
		g.setColor(0xff0000);
		g.drawString(s, 10, 10, Graphics.TOP | Graphics.LEFT);
		g.drawString(e.toString(), 0, 50, Graphics.TOP | Graphics.LEFT);
		System.out.println("Catch Exception in: " + s);
		e.printStackTrace();
	}	
	/**
	 * Wraps Graphics.drawRegion and discards any exception, such as a source region outside the
	 * image, so a bad call draws nothing instead of failing; x_dest1 is passed as the destination
	 * y.
	 */
	public static void drawImageRegion(Image image,int x_src,int y_src,int width,int height,int transform,int x_dest,int x_dest1,int anchor)
	{
		try
		{
			g.drawRegion(image,x_src,y_src,width,height,transform,x_dest,x_dest1,anchor);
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
		int i = 0;
		// Assembles four bytes big-endian; masking with 0xff stops negative bytes from
		// sign-extending. Bytes 0x00 0x00 0x01 0x02 give 258.
		return ((inStream.readByte() & 0xff) << 24) | ((inStream.readByte() & 0xff) << 16) | ((inStream.readByte() & 0xff) << 8) | (inStream.readByte() & 0xff);		
	}

	/**
	 * Copies the third of helpHintImage chosen by difficulty onto the tile at board cell (i, j).
	 * Tile positions are fixed point with 8 fractional bits: posX 0x1A00 gives x = ((6656 + 8) >>
	 * 8) + 15 = 41, and posY is shifted the same way. With a 90-pixel-wide image and difficulty 2,
	 * the source x is 60 and the width 30.
	 */
	public static void drawGemFrame(int i, int j, int frame)
	{
		g.drawRegion(helpHintImage, (0 + ((helpHintImage.getWidth() / 3) * difficulty)), 0, (helpHintImage.getWidth() / 3), helpHintImage.getHeight(), 0, (actorShells[SpriteTile.board[i][j]].posX + 8 >> 8) + 15, actorShells[SpriteTile.board[i][j]].posY >> 8, 0);
		// Moves to the next frame on every draw, so successive calls across the board show frames
		// 0, 1, 2, 0 in turn.
		difficulty = (byte)(difficulty + 1 > 2 ? 0 : difficulty + 1);
	}

	/**
	 * Draws the hint frame for cell (i, j) when its actor's animId equals family * 32 or family *
	 * 32 + 15; for family 2 those values are 64 and 79.
	 */
	public static void animateGem(int i, int j)
	{
		if (actorShells[SpriteTile.board[i][j]] != null && SpriteTile.board[i][j] != -1
				&& SpriteTile.board[i][j] != -2 && actorShells[SpriteTile.board[i][j]].animId == (actorShells[SpriteTile.board[i][j]].family * 32 + 0)
				|| actorShells[SpriteTile.board[i][j]].animId == (actorShells[SpriteTile.board[i][j]].family * 32 + 15))
		{
			drawGemFrame(i, j, 0);
		}
	}

	/**
	 * Clears fallingActive once (hint + 1) * 5000 ms have passed since hintTime and restarts the
	 * clock, so hint 0 waits 5 seconds and hint 2 waits 15; until then each call does nothing.
	 */
	public static void checkHintTimeout(int hint){

		long check = (hint+1)*5000;
		if ((System.currentTimeMillis() - GameCanvas.hintTime) >= check) 
		{
			GameCanvas.fallingActive= false;
			GameCanvas.hintTime = System.currentTimeMillis();

		}	

	}
	/**
	 * Same pattern with the delay given directly in milliseconds: once time ms have passed since
	 * effectStartTime, it clears levelStarted and restarts the clock.
	 */
	public static void checkEffectTimeout(long time){
		long check = time;
		if ((System.currentTimeMillis() - GameCanvas.effectStartTime) >= check) 
		{
			levelStarted = false;
			effectStartTime = System.currentTimeMillis();

		}	
	}
	/**
	 * Puts the transition back to its first frame with a 40-pixel step and no pending menu action;
	 * boardCols and boardRows are not reset here.
	 */
	public static void resetTransition()
	{
		transitionFrame = 0;
		levelStarted = false;
		menuSelection = 0;
		delayTicks = 40;
	}

	/**
	 * Advances the slide by one step per call: it draws the current frame, moves boardCols and
	 * boardRows by delayTicks and clamps them, then updates the step and the frame.
	 */
	public static void drawTransition()
	{
		g.drawImage(numberImages[transitionFrame], boardCols, boardRows, Graphics.HCENTER|Graphics.VCENTER);
		boardCols += delayTicks;
		boardCols = (boardCols < 150)? boardCols : 150;
		boardRows += delayTicks;
		boardRows = (boardRows < 146)? boardRows : 146;
		// Grows the step by 4 and wraps it to 4 once it reaches 30. From the reset value of 40,
		// the moves are 40, then 4, 8, 12 up to 28, then 4 again.
		delayTicks = ((delayTicks += 4) < 30)? delayTicks : 4;
		// Both coordinates must reach their clamp; each is clamped on its own, so the one that
		// arrives first waits at its limit.
		if(GameCanvas.boardCols == 150 && GameCanvas.boardRows == 146){

			SpriteTile.spawnEffect(3, 3);
			if(menuSelection == 1){
				fallingActive = true;
				hintTime = System.currentTimeMillis();
			}
			else if(menuSelection == 2){
				fillTranslucentRect(g, 0, 0, 176, 220, -1711276033);
				SpriteTile.boardFull =true;
			}
			levelStarted= false; 
			// Also sets menuSelection to 0, so the action above runs only once per transition.
			resetTransition();
		} 
		// Runs after any reset, so a finished transition leaves transitionFrame at 1, not 0;
		// otherwise it cycles 0, 1, 2.
		transitionFrame = ((transitionFrame += 1) < 3)? transitionFrame : 0;
	}

	/**
	 * Scans the board and calls animateGem on the anchor cell of each pattern hit. Each block
	 * tests one shape of two partner cells relative to (i, j): the anchor must not be -1 or -2,
	 * the partners must not be -1, and the anchor's family must equal both partners' families.
	 * Loop bounds keep every offset inside rows 0 to 8 and columns 0 to 6.
	 */
	public static void findMatches() {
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
						|| (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j + 2]].family)))
				{

					animateGem(i, j);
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
						|| (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j + 2]].family)))
				{

					animateGem(i, j);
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
						|| (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 1][j - 2]].family)))
				{

					animateGem(i, j);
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
						|| (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 1]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 1][j - 2]].family)))
				{

					animateGem(i, j);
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
						|| (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 2][j]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i + 3][j]].family)))
				{

					animateGem(i, j);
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
						|| (actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 2][j]].family 
						&& actorShells[SpriteTile.board[i][j]].family == actorShells[SpriteTile.board[i - 3][j]].family)))
				{

					animateGem(i, j);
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

					animateGem(i, j);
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

					animateGem(i, j);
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

					animateGem(i, j);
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

					animateGem(i, j);
				}
			}
		}
	}

	// Clears tiles of one randomly chosen family; the argument sets how many are cleared
	// before the shared counter resets and the search stops.
	public static void collectMatches(int color){
		// The family to clear for the whole call; every case compares tile families against this
		// one value.
		int clearType = RandomUtil.nextInt(0, 4);
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0 ; j < 7; j++)
			{
				// Cells holding -1 or -2 never reach an actorShells lookup; the checks inside the
				// cases repeat this.
				if (SpriteTile.board[i][j] != -1 && SpriteTile.board[i][j] != -2)
				{
					// color sets the limit. bonusCount3 rises by one per cleared tile until it
					// reaches 2, 4, 6 or 8 for color 0 to 3, and the next clear then resets it and
					// ends the call. Starting from 0, color 0 clears three tiles and color 3
					// clears nine; if the scan ends first, the count carries into the next call.
					switch(color){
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
									if(bonusCount3 < 2){bonusCount3++;}else{bonusCount3 = 0; return;}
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
									if(bonusCount3 < 4){bonusCount3++;}else{bonusCount3 = 0; return;}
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
									if(bonusCount3 < 6){bonusCount3++;}else{bonusCount3 = 0; return;}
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
									if(bonusCount3 < 8){bonusCount3++;}else{bonusCount3 = 0; return;}
									break;
								}
							}
						}
						break;
					// Any other color clears nothing and leaves bonusCount3 unchanged.
					default:
						break;
					}
				}
			}


		}

	}

}
