/*
 * Runs the game's actor simulation and drawing on an MIDP canvas. Actors live in a fixed pool of
 * shells, chained by shellNext and shellPrev into an active list and a free list. actorSlotMap
 * links a persistent actor id to its shell, and temporary actors use negative ids that are checked
 * against tempActorIds. Each frame, updateGame ticks or scripts every active shell, advances the
 * level script timer and wakes parked actors, while paintActors orders the shells by layer and
 * draws them. run re-queues itself through callSerially and repaints at most every 80 ms, and all
 * shared state is static.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	static final int STATE_LOADING = 11;
	static final int STATE_PRE_LOAD = 90;

	static final int SCREEN_WIDTH = 176;
	static final int SCREEN_HEIGHT = 220;

	public static boolean levelRunning;
	public static final String[] resourcePaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
			"/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
	public static GameData gameData;
	public static short[] actorPosData;
	/**
	 * Pool of shells indexed by shell id; shellNext and shellPrev hold the neighbours in whichever
	 * list (active or free) a shell is on, with -1 ending a chain.
	 */
	public static SpriteTile[] actorShells;
	public static short[] shellNext;
	public static short[] shellPrev;
	/**
	 * Head of the active list and of the free list; -1 means that list is empty.
	 */
	public static int activeHead;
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
	public static int currentLevel;
	/**
	 * Per shell, the current negative id for a temporary actor; activateShell lowers it by 64 on
	 * release so earlier ids stop matching.
	 */
	public static int[] tempActorIds;
	public static int activeCount;
	public static boolean reloadRequested;
	public static short[] auxShortData;
	public static byte[] levelActorCounts;
	public static short[][] animData;
	public static byte[][][] byteTable3d;
	public static int currentLevel2;
	public static int levelTimer;
	public static int levelFrame;
	public static int focusActorIdx;
	public static SpriteTile cursor2;
	public static boolean levelPlaying;
	public static int cameraFollowId;
	public static int cameraLockId;
	public static int cameraX;
	public static int cameraY;
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static int effectTimer;
	public static int effectValue;
	public static short[] inputState;
	public static boolean effectActive;
	public static int levelActorCap;
	public static int[] actorFlags;
	/**
	 * Maps a persistent actor id to its shell index, or -1 when the actor has no shell; resetGame
	 * clears the first levelActorCap entries.
	 */
	public static short[] actorSlotMap;
	public static int frameCounter;
	public static int focusedItem;
	public static boolean cameraLocked;
	public static boolean exitRequested2;
	public static boolean initialized;
	public static long nowMillis;
	/**
	 * Time of the last repaint; run compares it with nowMillis to hold repaints to one per 80 ms.
	 */
	public static long lastRepaintMillis;
	public String message = "";
	public static final short[][][] animationTables;
	public static Image hudImage;
	public static Image fontSheet;
	public static Image bgImage2;
	public static Image backImage;
	public static int loadingStep;
	public static int[] scoreTable;
	public static String[] labels;
	public static boolean paused;
	public static Image buttonImage;
	public static Image cursorImage2;
	public final int densityScale = 3;
	public static Image paiImage;
	public static Image bgImgB;
	public static Image bgImage3;
	public static Image cursorImage;
	public static Image mcdfImage;
	public static Image bgImgF;
	private boolean facingRight = false;
	private int jumpHeight = 45;
	private int jumpSpeed = 10;
	private int jumpTimer = 0;
	private boolean jumpFlag = true;

	public int[] bounceOffsets = {
			-250, -230, -210, -180, -150,
	};

	public byte g_scrollDirection = 0;

	public static SpriteTile heroActor;
	public static SpriteTile dialogB;
	public static SpriteTile bossActor;
	public static SpriteTile ballActor;
	public static SpriteTile dialogG;
	public static SpriteTile coinActor;
	public static SpriteTile exitActor;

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
	public Random random = new Random(8L);
	public int menuCursor2 = 0;
	public boolean soundOn = false;
	public boolean helpOpen = false;
	public byte difficulty3 = 0;
	public byte blinkTimer = 3;
	public boolean muteAudio = false;
	public static Image[] digitImages;
	public static Image bannerImage2;
	public int stepCount = 0;
	public short cameraAngle = 270;
	public static short group;
	public byte atkTimer = 8;
	public boolean btnFade = false;
	public byte timeFadeInOut = 0;
	public byte fadeSubStep = 1;
	public byte fadeAlpha = 50;
	public short shadowDx = 0;
	public short shadowDy = 0;
	public int tipTimer = 0;
	public int tipDuration = 20;
	public static int[] levelScores;
	public int[] levelIntervals = {
			30, 25, 20, 15, 10
	};
	public static int combo;
	public static int gameMode;
	public static Graphics graphics;
	public int lastKey = -99;
	public boolean keyLocked = false;
	public String[] menuItems = {
			"\u65b0\u7684\u65c5\u9014", "\u65e7\u7684\u56de\u5fc6"
	};
	public static Image splashImage;
	public static int selectedLevel;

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

	public final int[][] iconPositions =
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

	public int pageX = 0;
	public int pageY = 0;
	public final int gridLeft = 8;
	public final int cellGap = 28;
	public final int rowHeight = 42;
	public final int colHeight = 52;

	public final int[][] buttonPositions =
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

	public static int selectedIndex;
	public static int cursor;
	public static Image tipImage;
	public static String lastNotify;
	public final int infiniteTicks = 268435455;
	public static byte lastSound;
	public static boolean hasStarted;
	public static boolean trainingActive;
	public static int score;
	public static Image[] backgroundTiles;
	public static int worldIndex;
	public static int loadProgress;
	public static int bonusStep;
	public static byte pauseSelection;

	/**
	 * Takes the shell out of the active list and returns it to the free list.
	 */
	public static SpriteTile activateShell(int shellId)
	{
		try
		{
			if (!actorShells[shellId].isActive())
			{
				return null;
			}

			int actorId = actorShells[shellId].bankIndex;

			if (actorId >= 0)
			{
				actorSlotMap[actorId] = -1;
			} else
			{
				// Subtracting 64 keeps the low six bits of the negated id unchanged, so the shell
				// index still decodes, but the full id no longer equals any handle given out
				// before. Example: shell 5 with id -69 becomes -133, and a lookup for -69 then
				// fails.
				tempActorIds[shellId] -= 64;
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
			activeCount--;

			Log.trace(new StringBuffer(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId)
					.append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
					.append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
					.append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(")
					.append(actorShells[shellId].classId).append(")").toString());

			return actorShells[shellId];
		} catch (Exception e)
		{
			int ignored = 0;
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

		// Example: id -69 gives 69 & 63 = 5, and shell 5 is returned only while tempActorIds[5] is
		// still -69.
		int shell = -actorId & 0x3f;

		if (actorId == tempActorIds[shell])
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
			SpriteTile _ins = actorShells[shell];

			_ins.scriptIndex = -1;
		}

		levelTimer = 0;
		levelFrame = 0;

		// animData[currentLevel2] lists the actor ids for this level script; each is found or
		// activated, bound to its index, and its statusFlags are saved into pad before being
		// zeroed.
		for (int i = 0; i < levelActorCounts[currentLevel2]; i++)
		{
			final short classID = animData[currentLevel2][i];

			SpriteTile _ins = findActor(classID);// find or active one

			_ins.scriptIndex = i;
			_ins.scriptPos = 0;
			_ins.pad = _ins.statusFlags;
			_ins.statusFlags = 0;

			_ins.followScript();
		}

		// The timer starts at 1 here, and updateGame then advances levelFrame by 3 and levelTimer
		// by 1 per frame.
		levelTimer = 1;
		levelFrame = 3;

		if ((cursor2.getCost(8) & 0x0008) == 0)
		{
			levelPlaying = true;
		}

		levelPlaying = true;
	}

	public static void resetLevel()
	{
		currentLevel2 = -1;
		levelTimer = -1;

		// focusActorIdx must be a valid actor id at this point, since it indexes actorSlotMap
		// before being reset to -1.
		short shell = actorSlotMap[focusActorIdx];

		if (shell >= 0)
		{
			// Marks the focus actor with 0x40 before its shell is released back to the free list.
			actorFlags[focusActorIdx] |= 0x40;
			activateShell(actorShells[shell].slotIndex);
		}

		focusActorIdx = -1;
		cursor2 = null;

		levelPlaying = false;
		levelRunning = false;
		focusedItem = -1;
	}

	public static void loadLevelActors()
	{
		// Moves every actor in the current level script straight to the state in its final 8-byte
		// record, then ends the level through resetLevel.
		for (int i = 0; i < levelActorCounts[currentLevel2]; i++)
		{
			SpriteTile _ins = findActor(animData[currentLevel2][i]);// should be not null;

			byte[] _curScriptDat = byteTable3d[currentLevel2][i];

			// last 8-byte record of the script
			int off = (_curScriptDat.length / 8 - 1) * 8;

			byte mirror = _curScriptDat[off + 7];

			// Bit 4 of the record's last byte takes the actor off screen: its shell is released
			// and flag 0x400 stops updateGame from reactivating it.
			if ((mirror & 4) != 0)
			{
				activateShell(_ins.slotIndex);

				actorFlags[_ins.bankIndex] |= 0x0400;

				continue;
			}

			int _type = _curScriptDat[off + 1] & 0xFF;

			_ins.flipped = (mirror & 1) == 1;

			_ins.startAction(_type);

			// Bytes 3-4 and 5-6 hold the coordinates, shifted left 8 into the same fixed-point
			// form as posX and posY.
			_ins.posX = (bytesToShort(_curScriptDat[off + 3], _curScriptDat[off + 3 + 1]) << 8);
			_ins.posY = (bytesToShort(_curScriptDat[off + 5], _curScriptDat[off + 5 + 1]) << 8);
		}

		clearPending(true);
		resetLevel();
	}

	public static void resetState2()
	{
		cameraMinX = 0;
		// Integer.MAX_VALUE as an upper bound leaves the camera unbounded until a level sets real
		// limits.
		cameraMaxX = Integer.MAX_VALUE;
		cameraMinY = 0;
		cameraMaxY = Integer.MAX_VALUE;
		cameraX = 0;
		cameraY = 0;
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
		reloadRequested = true;
		clearLevelState();
		frameCounter = 0;

		// Every actor then counts as having no shell, so the activation pass in updateGame can
		// bring actors back as they qualify.
		for (int i = 0; i < levelActorCap; i++)
		{
			actorSlotMap[i] = -1;
		}

		currentLevel2 = -1;
		levelTimer = -1;
		focusActorIdx = -1;
		cursor2 = null;
		levelPlaying = false;

		SpriteTile.doNothing();
		resetState2();
		cameraLocked = false;

		// inputState is also the range that updateGame tests actor positions against, so zeroing
		// it resets that test.
		final short[] k = inputState;

		k[0] = 0x0000;
		k[1] = 0x0000;
		k[2] = 0x0000;
		k[3] = 0x0000;
		System.gc();
	}

	public static void updateGame()
	{
		Object pending = null;

		if (levelRunning && levelPlaying)
		{
			// While a scripted level is playing, key 0x10000 runs loadLevelActors, which snaps all
			// script actors to their final records and ends the level.
			if (isKeyDown(0x10000))
			{
				loadLevelActors();
			}
			resetKeyState();
		}

		int shell = activeHead;
		if (trainingActive)
		{
			checkTrainingStep();
		}
		while (shell >= 0)
		{
			// The next shell is saved before ticking because a tick may release this shell, and
			// the release rewrites shellNext to point into the free list.
			currentLevel = shellNext[shell];
			SpriteTile _ins = actorShells[shell];

			if ((levelRunning) && (_ins.scriptIndex >= 0) && (levelPlaying))
			{
				boolean _sciptActive = false;

				// Scans the level list for this actor's id; a shell whose scriptIndex is set but
				// whose id is not listed ticks normally, and an id listed twice follows its script
				// twice.
				for (int i = 0; i < levelActorCounts[currentLevel2]; i++)
				{
					if (animData[currentLevel2][i] == _ins.bankIndex)
					{
						_ins.followScript();
						_sciptActive = true;
					}
				}

				if (!_sciptActive)
				{
					_ins.tick();
				}
			} else
			{
				_ins.tick();
			}

			shell = currentLevel;
		}

		// Update animation frame for current level
		if (currentLevel2 >= 0)
		{
			// A negative levelTimer means a level was chosen but not started; once running, the
			// level ends when levelTimer reaches auxShortData for that level, and resetLevel sets
			// currentLevel2 back to -1.
			if (levelTimer < 0)
			{
				initLevelActors();
			} else
			{
				levelFrame += 3;
				levelTimer++;

				if (levelTimer >= auxShortData[currentLevel2])
				{
					resetLevel();
				}
			}
		}

		for (int i = 0; i < levelActorCap; i++)
		{
			final int flags = actorFlags[i];

			// Since && binds tighter than ||, a parked actor wakes if it has 0x0010 set or
			// RandomUtil.inRange accepts its four position values against inputState, as long as
			// neither 0x0004 nor 0x0400 is set. The focused item also wakes whenever it lacks
			// 0x0400.
			if ((actorSlotMap[i] < 0)
					&& ((((flags & 0x0010) != 0) || RandomUtil.inRange(inputState, getActorPosition(i, SpriteTile.poseScratch)))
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
		for (int s_ = activeHead; s_ >= 0; s_ = shellNext[s_])
		{
			final SpriteTile _ins = actorShells[s_];

			if (_ins.layer < 0)
			{
				continue;
			}

			final int _layer = _ins.layer;
			next = head;
			prev = -1;

			while ((next >= 0) && (actorShells[next].layer < _layer))
			{
				prev = next;
				next = drawNext[next];
			}

			if (prev < 0)
			{
				head = s_;
			} else
			{
				drawNext[prev] = (short) s_;
			}

			drawNext[s_] = (short) next;
		}

		currentLevel = head;

		final int ACTOR_CLASS_NAMES_length = 0;

		while (currentLevel >= 0)
		{
			final SpriteTile _ins = actorShells[currentLevel];

			_ins.draw(g);
			currentLevel = drawNext[currentLevel];
		}

		resetState();
	}

	public static short[] getActorPosition(int i, short[] outcome)
	{
		Log.logIf(i >= 0, "actorID must not be less than 0");

		// actorPosData holds four shorts per actor; for example, actor 3 reads indices 12 to 15
		// into outcome, which is returned so that callers can pass a scratch array.
		outcome[0] = actorPosData[i * 4];
		outcome[1] = actorPosData[i * 4 + 1];
		outcome[2] = actorPosData[i * 4 + 2];
		outcome[3] = actorPosData[i * 4 + 3];

		return outcome;
	}

	public static boolean isHit(int x, int y) {return false;}

	public GameCanvas()
	{
		initShells();
		initMenu();
		initTables();
		initResources();
		menuTick = 0;
		// Full-screen mode is requested only after the shell pool, menu, tables and resources are
		// set up.
		setFullScreenMode(true);
	}

	public void startGame() {
		Log.debug(" create shell list ");
		Log.debug(" create map ");
		Log.debug(" run game ... ");

		combo = 0;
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

			// One-time setup: bonusStep and hasStarted follow SplashCanvas.musicOn, and then this
			// canvas is made current.
			if (!initialized)
			{
				if (SplashCanvas.musicOn)
				{
					bonusStep = 4;
					hasStarted = true;
					enterState(STATE_PRE_LOAD);
				} else
				{
					bonusStep = 0;
					hasStarted = false;
					enterState(STATE_PRE_LOAD);
				}

				initialized = true;

				Display.getDisplay(Main.instance).setCurrent(this);

				enterState(STATE_PRE_LOAD);
			}
		}
		nowMillis = System.currentTimeMillis();

		if (!GameCanvas.exitRequested2)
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
			// exitRequested2 is set.
			Display.getDisplay(Main.instance).callSerially(this);
		} else
		{
			exitApp();
		}
	}

	public void hideNotify()
	{
		message = "hideNotify";
		// In mode 10, losing visibility also switches to STATE_LOADING; every mode stops the
		// music.
		if (GameCanvas.gameMode == 10)
		{
			stopMusic();

			enterState(STATE_LOADING);

		} else
		{
			stopMusic();
		}
	}

	public void showNotify()
	{
		lastNotify = "showNotify";
		// Music restarts on return only in these modes; STATE_LOADING keeps it stopped.
		if ((GameCanvas.gameMode == 7) || (GameCanvas.gameMode == 104) || (GameCanvas.gameMode == 6) || (GameCanvas.gameMode == 103) || (GameCanvas.gameMode == 22) || (GameCanvas.gameMode == 97))
		{
			playMusic(0, -1);
		} else if (GameCanvas.gameMode == STATE_LOADING)
		{
			stopMusic();
		}
	}

	public static void loadWindowImages()
	{
		// Each image loads only while its field is null, so calling this again reloads only what
		// releaseImages4 has cleared.
		if (hudImage == null)
		{
			hudImage = loadImage("/win_markStr.png");
		}
		if (fontSheet == null)
		{
			fontSheet = loadImage("/win_str.png");
		}

		if (bgImage2 == null)
		{
			bgImage2 = loadImage("/win_num.png");
		}
		if (buttonImage == null)
		{
			buttonImage = loadImage("/anniu.png");
		}
	}

	public static void loadPauseImages()
	{

		if (cursorImage2 == null)
		{
			cursorImage2 = loadImage("/messageBox_1.png");
		}

		if (buttonImage == null)
		{
			buttonImage = loadImage("/anniu.png");
		}

		if (backImage == null)
		{
			backImage = loadImage("/pause_selectBox.png");
		}

	}

	public static void releaseImages4()
	{
		if (heroActor != null)
		{
			// Each handle is released through activateShell and then nulled, so the shell returns
			// to the free list and the reference is dropped.
			heroActor = activateShell(heroActor.slotIndex);
			heroActor = null;
		}

		if (dialogB != null)
		{
			dialogB = activateShell(dialogB.slotIndex);
			dialogB = null;
		}

		if (bossActor != null)
		{
			bossActor = activateShell(bossActor.slotIndex);
			bossActor = null;
		}

		if (ballActor != null)
		{
			ballActor = activateShell(ballActor.slotIndex);
			ballActor = null;
		}

		if (dialogG != null)
		{
			dialogG = activateShell(dialogG.slotIndex);
			dialogG = null;
		}

		if (coinActor != null)
		{
			coinActor = activateShell(coinActor.slotIndex);
			coinActor = null;
		}

		if (exitActor != null)
		{
			exitActor = activateShell(exitActor.slotIndex);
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

		if (bgImgB != null)
		{
			bgImgB = null;
		}

		if (cursorImage != null)
		{
			cursorImage = null;
		}

		if (mcdfImage != null)
		{
			mcdfImage = null;
		}

		if (bgImgF != null)
		{
			bgImgF = null;
		}

		if (bannerImage2 != null)
		{
			bannerImage2 = null;
		}

		// digitImages itself must already be allocated, since its length is read without a null
		// check.
		for (int i = 0; i < digitImages.length; i++)
		{
			if (digitImages[i] != null)
			{
				digitImages[i] = null;
			}
		}

		if (bgImage3 != null)
		{
			bgImage3 = null;
		}

	}

}
