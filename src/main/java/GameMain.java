/*
 * Runs a game on a 176×220 canvas as a state machine keyed on GS. drawFrame, keyPressed,
 * keyReleased and commandAction each branch on GS, and each can move it to another state. The
 * states cover splash screens, loading, the main menu, play, pause menus, results, high-score name
 * entry and a scripted sequence. All state is static and shared: actors are kept in seven groups
 * whose live counts sit in groupSize, and menus in MN. Resources are freed and loaded by loadNext,
 * one step per frame, while LOADSG counts up to the end marker 1024. Progress is written to the
 * "fd2sv" record and settings and high scores to "fd2cfg".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The GS values are 0 for splash, 1 for loading the shared sprites, 2 for the main menu and 3 for
 * play. 4 and 7 are the pause menus, 5 and 10 are loading, 6 is name entry, 8 and 9 are results,
 * 11 is the scripted sequence, and 12 draws one frame and then switches to the state held in
 * exhib.
 */
class GameMain extends SoundCanvas implements CommandListener
{
	/**
	 * Each group is updated by its own method in drawFrame: 0 by updateShot, 1 by updateParticle,
	 * 2 by updateSpawner, 3 by collectItem, 4 by updateVisibility, 5 by updateAi and 6 by
	 * updateMove. Each array can be longer than its live count in groupSize.
	 */
	static Creature currentActor, actors[][];
	static Sprite layers[];
	static boolean keepLives, canContinue, scrollLocked, keyHeld, RELOAD_WORLD, loadingMenu;
	static boolean musicOn, redrawPending, menuOpen, soundOn, vibrationOn, vulnerable;
	/**
	 * phase steps the GS 11 sequence. With viewMode 0 the camera follows currentActor, and with 1
	 * it follows player.
	 */
	static byte phase, shownSplash, viewMode, nextSplash, life;
	/**
	 * In the main menu there are six pages, indexed by the bit positions of exhib. During a level
	 * there are two: the pause menu and the name entry.
	 */
	static Disposable MN[];
	static DataInputStream pakin;
	static SpriteSheet sprdat[];
	/**
	 * All of these are milliseconds, compared with lastFrameTime.
	 */
	static long lastSaveTime, decorFrameTime, levelStartTime, level_time, timer;
	final static int HUD_SPRITE_ID = 800;
	/**
	 * Each entry counts how far its key sequence in code has been typed. A value of 6 means the
	 * sequence is complete and stays unlocked, and kf[1] is also saved in the config record.
	 */
	static int kf[] = new int[2];
	// key sequences that unlock the hidden options in the main menu
	int code[][] = {
		{
			KEY_NUM1, KEY_NUM3, KEY_NUM0, KEY_NUM1, KEY_NUM3, KEY_NUM0
		}
		,
		{
			KEY_NUM8, KEY_NUM6, KEY_NUM5, KEY_NUM8, KEY_NUM7, KEY_NUM6
		}
	};
	static int spriteCount, hiscore[];
	/**
	 * exhib is reused across states. It holds the bit mask of open main-menu pages, the score
	 * waiting for a name, the next GS for state 12, and the sheet index during loading. progress
	 * is the right end of the bar in pixels, up to 174. tScala and tScala2 are 16.16 fixed-point
	 * parallax ratios.
	 */
	static int lastProgress, bgColor, progress, LOADSG, exhib, tScala, tScala2, GS;
	static short decorCount;
	static int camx, camx1, camy, camy1;
	static Creature player;
	static String names[], hiname[], textCache[];
	/**
	 * triggers holds four shorts per rectangle, the two corners in the order rectsIntersect takes
	 * them.
	 */
	static short triggers[], groupSize[], sprlst[];
	static short lvl, lvlrecord;
	static Sprite decorations[];
	static Layer lPlayer, lFore, lGround, lfon;

	static
	{
		// RELOAD_WORLD starts true, so the first level load also loads sprite sheets, creature
		// templates and decorations.
		vulnerable = true;
		hiname = new String[4];
		hiscore = new int[4];
		groupSize = new short[7];
		actors = new Creature[7][];
		layers = new Sprite[4];
		RELOAD_WORLD = true;
	}

	GameMain() throws Exception
	{
		super(false);
		// Only the first string array of /mn.bin is read here. Entries 2 to 5 name the default
		// high-score holders when no config record exists.
		final DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
		final String[] defaults = Game.readStringArray(dis);
		dis.close();
		loadConf(defaults);
		// GS 0 starts the splash sequence in drawFrame.
		GS = 0;
		Creature.random.setSeed(System.currentTimeMillis());
	}

	// inserts a new entry into the sorted high score table
	static void addHiscore(final String name, final int score)
	{
		// The table is sorted in descending order. The first slot with a strictly lower score
		// takes the new entry, and the entries below move down one, dropping the last. Example:
		// 80, 68, 55, 32 and a new score of 60 gives i = 2, one element is copied, and the result
		// is 80, 68, 60, 55. A score equal to an entry goes below it, and a score not above any
		// entry is dropped.
		for (int i = 0; i < 4; i++)
		{
			if (score > hiscore[i])
			{
				System.arraycopy(hiscore, i, hiscore, i + 1, 3 - i);
				System.arraycopy(hiname, i, hiname, i + 1, 3 - i);
				hiname[i] = name;
				hiscore[i] = score;
				break;
			}
		}
	}

	/**
	 * Appends cr to group i and grows the array by four slots when it is full. Example: capacity
	 * 24 with 24 live entries gives a new array of 28. actors[i] must not be null. groupSize is
	 * incremented before the store, so j is the old count.
	 */
	static void addActor(final byte i, final Creature cr)
	{
		final Creature[] ca = actors[i];
		final short j = groupSize[i]++;
		Creature[] tmp = ca;
		if (j == ca.length)
		{
			tmp = new Creature[ j + 4 ];
			System.arraycopy(ca, 0, tmp, 0, j);
			actors[i] = tmp;
		}
		tmp[ j ] = cr;
	}

	static void checkSave()
	{
		canContinue = false;
		try
		{
			// The save record starts with the level short and then the life byte. canContinue is
			// therefore true only when a save exists with a positive life count. It decides
			// whether MN[0] shows its first entry, which resumes that save.
			final DataInputStream is = Game.readRecord("fd2sv");
			is.readShort();
			canContinue = is.readByte() > 0;

			is.close();
		}
		catch (Exception e)
		{
			// A missing record or a short read also leaves the continue entry hidden.
			canContinue = false;
		}
	}

	public void commandAction(final Command cmd, final Displayable s)
	{
		try
		{
			switch (GS)
			{
				case 0:
					// Sets timer 1501 ms into the past, so the next frame's check of more than
					// 1500 passes and the next splash loads at once.
					timer = lastFrameTime - 1500L - 1L;
					return;
				case 2:
					// Bit 0 is the top-level page MN[0]. When the menu is closed, the first
					// command only opens it.
					if ((exhib & 1) != 0)
					{
						if (!menuOpen)
						{
							menuOpen = true;
							return;
						}
						if (cmd.getCommandType() == Command.BACK)
						{
							menuOpen = false;
							return;
						}
						if (cmd.getCommandType() == Command.OK)
						{
							// When canContinue is false, MN[0] is built without its first entry, so
							// the index is shifted by one to keep the actions aligned.
							final int j = MN[0].selIndx + (canContinue ? 0 : 1);
							switch (j)
							{
								case 0:
									GS = 5;
									// Only the level is taken here. The rest of the save is
									// restored by loadSave in loading step 110, because GS is 5.
									lvl = Game.readRecord("fd2sv").readShort();
									RELOAD_WORLD = true;
									stopSound(0);
									Game.startLoading(false);
									return;
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									// Replaces the mask with a single page: j = 1 opens the level
									// list MN[1], j = 2 the options MN[2], and 3 to 5 the pages
									// that any command closes.
									exhib = 1 << j;
									return;
								case 6:
									Game.quit();
									return;
								default:
									return;
							}
						}
						return;
					}
					if ((exhib & 2) != 0)
					{
						if (cmd.getCommandType() == Command.BACK)
						{
							exhib = 1;
							return;
						}
						if (cmd.getCommandType() == Command.OK)
						{
							final int j = MN[1].selIndx;
							// Entries before the last start a new game at that level. The last
							// entry cuts the list to two entries, with the chosen one copied into
							// slot 1 and selected.
							if (j < MN[1].keys - 1)
							{
								lvl = (short) MN[1].selIndx;
								life = 3;
								Creature.kills = 0;
								Creature.score = 0;
								Creature.collectedKeys = 0;
								stopSound(0);
								GS = 10;
								RELOAD_WORLD = true;
								Game.startLoading(false);
								return;
							}
							MN[1].strings[1] = MN[1].strings[j];
							MN[1].keys = 2;
							MN[1].selIndx = 1;
							MN[1].firstIndex = 0;
							return;
						}
					}
					if ((exhib & 0x38) != 0)
					{
						exhib = 1;
						return;
					}
					if ((exhib & 4) != 0)
					{
						if (cmd.getCommandType() == Command.BACK)
						{
							// Leaving the options page commits the menu's check flags to the
							// settings. The vibration flag exists only when the page has a third
							// entry.
							musicOn = MN[2].flags[ 0 ];
							soundOn = MN[2].flags[ 1 ];
							if (MN[2].flags.length > 2)
							{
								vibrationOn = MN[2].flags[ 2 ];
							}
							exhib = 1;
							updateSound();
							return;
						}
						// keyHeld is set while a key is held (see keyPressed and keyReleased), so OK is
						// ignored then.
						if (cmd.getCommandType() == Command.OK && !keyHeld)
						{
							keyHeld = true;
							MN[2].keyPressed(1);
							keyHeld = false;
							return;
						}
					}
					return;
				case 3:
					showGameMenu();
					// GS 4 is the pause menu, drawn over the frozen scene.
					GS = 4;
					return;
				case 4:
					if (cmd.getCommandType() == Command.BACK)
					{
						GS = 3;
					}
					// For GS 4 and 7, control falls through to the OK check below, which runs
					// mnu_actions.
					break;
				case 6:
					if (cmd.getCommandType() == Command.BACK)
					{
						MN[1].keyPressed(2);
					}
					if (cmd.getCommandType() == Command.OK)
					{
						// exhib still holds the final score here. The name is the text typed into
						// MN[1]'s first entry. Then GS 12 with exhib 10 draws one frame and moves
						// to GS 10 loading.
						addHiscore(MN[1].strings[0], exhib);
						GS = 12;
						exhib = 10;
						Game.startLoading(true);
					}
					return;
				case 7:
					break;
				default:
					return;
			}
			if (cmd.getCommandType() == Command.OK)
			{
				mnu_actions();
			}
			return;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing save in case 0, drops the command.
			return;
		}
	}

	static void showResult(final boolean isCompleted)
	{
		// Reuses MN[0] as a four-line text panel centered lower on screen.
		final Disposable me = MN[0];
		me.reset(4);
		me.keys = 0;
		me.name = "";
		me.align = 2;
		me.topY = 90;
		if (isCompleted)
		{
			// The time shows without zero padding. Example: 3725 s gives 3725 / 3600 = 1, h = 125,
			// then 2 and 5, so textCache[3] followed by "1:2:5".
			final int sec = (int) (level_time / 1000L);
			String time = textCache[ 3 ] + (sec / 3600) + ":";
			final int h = sec % 3600;
			time += (h / 60) + ":";
			time += h % 60;
			me.addItem(textCache[ 0 ]);
			me.addItem(textCache[ 1 ]);
			// The count of defeated creatures over the size of group 5.
			me.addItem(textCache[ 2 ] + Creature.defeated + "/" + groupSize[5]);
			me.addItem(time);
		}
		else
		{
			me.addItem(textCache[ 5 ]);
			me.addItem(textCache[ 6 ]);
			me.addItem(textCache[ 7 ]);
			me.addItem(textCache[ 8 ]);
		}
		me.layout();
	}

	static void showGameMenu()
	{
		checkSave();
		final Disposable mn = MN[0];
		// Clears the items and selects the second one by default. In mnu_actions, entry 0 quits, 1
		// restarts the level and 2 resumes. GS 7 gets no resume entry.
		mn.keys = 0;
		mn.selIndx = 1;
		mn.addItem(names[2]);
		mn.addItem(names[4]);
		if (GS != 7)
		{
			mn.addItem(names[3]);
		}
		mn.layout();
		// The menu is cut to the screen height of 220.
		if (mn.height > 220)
		{
			mn.height = 220;
		}
	}

	void drawFrame(final Graphics g)
	{
		try
		{
			// The screen is 176×220. The play view is the top 204 rows, and the HUD sits below it.
			g.setClip(0, 0, 176, 220);
			switch (GS)
			{
				case 0:
					// On the first frame the timer is only started. After that, a new splash
					// /spN.bin loads every 1500 ms.
					if (timer == 0L)
					{
						timer = lastFrameTime;
						return;
					}
					if (lastFrameTime - timer > 1500L)
					{
						try
						{
							final DataInputStream din = new DataInputStream("L".getClass().getResourceAsStream("/sp" + nextSplash + ".bin"));
							final SpriteSheet SD = SpriteSheet.readSprite((short) 0, din);
							din.close();
							layers[0] = new Sprite(SD, SD.totalWidth, SD.totalHeight);
							layers[0].setPosition(176 - SD.totalWidth >> 1, 220 - SD.totalHeight >> 1);
							shownSplash = nextSplash;
							nextSplash++;
							g.setColor(0);
							g.fillRect(0, 0, 176, 220);
							paintProgressBar(g);
							timer = System.currentTimeMillis();
							return;
						}
						catch (Exception e)
						{
							// no more splash screens: start reading the sprite index
							pakin = new DataInputStream("L".getClass().getResourceAsStream("/gr.pak"));
							// The index starts with an int count, then 12 bytes per sprite: an int
							// id followed by 8 skipped bytes. These count sheets are the shared
							// ones that stay loaded across levels.
							sprlst = new short[spriteCount = pakin.readInt()];
							sprdat = new SpriteSheet[spriteCount];
							LOADSG = 0;
							while (LOADSG < spriteCount)
							{
								sprlst[LOADSG] = (short) pakin.readInt();
								pakin.skip(8L);
								LOADSG++;
							}
							GS = 1;
							LOADSG = 0;
							return;
						}
					}
					return;
				case 1:
					if (LOADSG < spriteCount)
					{
						// One sheet per frame, so the bar updates between reads. The bar reaches
						// 87, half of 174, when done. Example: 20 of 40 gives 43.
						sprdat[LOADSG] = SpriteSheet.readSprite(sprlst[LOADSG], pakin);
						LOADSG++;
						progress = (LOADSG * 87) / spriteCount;
						paintProgressBar(g);
						return;
					}
					pakin.close();
					pakin = null;
					GS = 10;
					Game.startLoading(true);
					LOADSG = 101;
					return;
				case 2:
				{
					g.setColor(0);
					g.fillRect(0, 0, 176, 220);
					layers[0].paint(g);
					if (menuOpen)
					{
						// only the highest open menu is drawn
						int i = 6;
						while (--i >= 0 && (exhib & (1 << i)) == 0)
						{
						}
						if (i >= 0)
						{
							MN[i].paint(g);
						}
					}

					// Bit 0x40 is set by the first hidden key sequence and shows layers[1] over
					// the menu.
					if ((exhib & 0x40) != 0)
					{
						layers[1].paint(g);
					}
					return;
				}
				case 3:
					break;
				case 4:
				case 7:
				case 8:
				case 9:
					drawScenario(g);
					MN[0].paint(g);
					// The results panel that ends the game adds a prompt line at the bottom in the
					// menu's color.
					if (GS == 9)
					{
						g.setColor(MN[0].bg);
						g.setClip(0, 0, 176, 220);
						g.drawString(textCache[ 9 ], 88, 220 - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
					return;
				case 5:
				case 10:
					// loadNext does one step per frame, and paintProgressBar then redraws the bar
					// at its new length.
					loadNext(g);
					paintProgressBar(g);
					return;
				case 6:
					MN[1].paint(g);
					return;
				case 11:
					// Odd phase values wait 1000 ms and then advance. Even values act once and
					// step to the next odd value.
					if (lastFrameTime - timer > 1000L && (phase & 1) == 1)
					{
						phase++;
					}
					switch (phase)
					{
						case 0:
							currentActor.toggleState();
							phase++;
							timer = lastFrameTime;
							break;
						case 2:
							// Switches the camera subject, with viewMode 0, to the hero at index
							// currentActor.maxPos in group 6.
							currentActor = actors[6][currentActor.maxPos];
							viewMode = 0;
							phase++;
							timer = lastFrameTime;
							break;
						case 4:
							// Toggles the actor between states 0 and 5.
							currentActor.setState(currentActor.state == 0 ? (byte) 5
								: (byte) 0);
							phase++;
							timer = lastFrameTime;
							break;
						case 5:
							if (currentActor.typeCode >> 5 == 10 && currentActor.state != 0)
							{
								// Re-arming the timer to 333 ms ago on every frame holds the
								// sequence here until currentActor.state becomes 0. The step then ends
								// about 667 ms later.
								timer = lastFrameTime - 333L;
							}
							break;
						case 6:
							// Ends the sequence. Play resumes with the camera snapped back to the
							// player.
							GS = 3;
							currentActor = null;
							viewMode = 1;
							camx = cameraX();
							break;
						default:
							break;
					}
					break;
				case 12:
					drawScenario(g);
					// State 12 shows one more frame of the scene before moving to the state stored
					// in exhib.
					GS = exhib;
					return;
				default:
					return;
			}

			// This is the play update. Each group is walked from its last entry down, so if an
			// update removes its own entry through removeActor, only entries already visited
			// shift.
			final Creature[] heroes = actors[6];
			int i = groupSize[6];
			while (--i >= 0)
			{
				heroes[i].updateMove();
			}

			player.updatePlayer();
			switch (viewMode)
			{
				case 0:
				{
					// Centers the camera on currentActor, clamped to the level width.
					final int ret = currentActor.posX - 88;
					// Example: currentActor.posX 50 gives -38, which is clamped to 0. The second
					// clamp keeps the right edge inside lGround.
					camx = ret > 0 ? ret : 0;
					camx = camx + 176 > lGround.width ? lGround.width - 176 : camx;
					camy = cameraY(currentActor.y);
					break;
				}
				case 1:
				{
					final int px = camx;
					camx = cameraX();
					if (Math.abs(camx - px) > 16)
					{
						// The camera moves at most 16 px per frame toward its target. Example: at
						// 100 with a target of 140 it moves to 116.
						camx = px + (px < camx ? 16 : -16);
					}
					// While scrollLocked is set, only horizontal scrolling follows the player.
					if (!scrollLocked)
					{
						final int py = camy;
						camy = cameraY(player.y);
						if (Math.abs(camy - py) > 16)
						{
							camy = py + (py < camy ? 16 : -16);
						}
					}
					break;
				}
				default:
					break;
			}
			// The far edges of the 176×204 view, used for culling decorations.
			camx1 = camx + 176;
			camy1 = camy + 204;
			// The same 10, 1, 13, 42 box is used for the trigger test below.
			player.sprite.setBox(10, 1, 13, 42);

			int size;
			Creature[] m;

			m = actors[5];
			size = groupSize[5];
			while (--size >= 0)
			{
				m[size].updateAi();
			}

			m = actors[2];
			size = groupSize[2];
			while (--size >= 0)
			{
				m[size].updateSpawner();
			}

			m = actors[0];
			size = groupSize[0];
			while (--size >= 0)
			{
				m[size].updateShot();
			}

			m = actors[3];
			size = groupSize[3];
			while (--size >= 0)
			{
				m[size].collectItem();
			}

			m = actors[4];
			size = groupSize[4];
			while (--size >= 0)
			{
				m[size].updateVisibility();
			}

			m = actors[1];
			size = groupSize[1];
			while (--size >= 0)
			{
				m[size].updateParticle();
			}

			final int x1 = player.posX + 10, y1 = player.y + 1;
			final int x2 = x1 + 13, y2 = y1 + 42;

			// the last trigger rectangle ends the level, the others are checkpoints
			int r = 0;
			while (r < triggers.length)
			{
				// Java evaluates arguments left to right, so the four reads take one rectangle in
				// order and leave r pointing past it.
				if (Game.rectsIntersect(x1, y1, x2, y2, triggers[r++], triggers[r++], triggers[r++], triggers[r++]))
				{
					// When r equals the array length, the rectangle just tested was the last one.
					if (r == triggers.length)
					{
						level_time += lastFrameTime - levelStartTime;
						showResult(true);
						GS = 8;
						if (soundOn)
						{
							stopSound(0);
							playSound(7);
						}
					}
					else
					{
						// The rectangle's 1-based number: after the second one, r = 8 gives 2. A
						// save happens on reaching a different checkpoint, or the same one 60 s
						// after the last save.
						final int checkpoint = r >> 2;
						if (lastProgress != checkpoint || lastFrameTime - lastSaveTime > 60 * 1000L)
						{
							lastProgress = checkpoint;
							lastSaveTime = lastFrameTime;
							saveGame();
						}
					}
					// Only the first overlapping rectangle is handled each frame.
					break;
				}
			}
			drawScenario(g);
			return;
		}
		catch (Throwable t)
		{}
	}

	static void drawScenario(final Graphics g)
	{
		// The HUD strip below the view is repainted only when redrawPending is set. The play area
		// is repainted every call.
		if (redrawPending)
		{
			redrawPending = false;
			layers[0].paint(g);
			final Sprite lifeIcon = layers[1];
			// The icon frame is life + 1. The three key icons show bits 0 to 2 of collectedKeys.
			lifeIcon.currentFrame = life + 1;
			lifeIcon.paint(g);
			for (int i = 3; --i >= 0;)
			{
				if ((Creature.collectedKeys & 1 << i) != 0)
				{
					layers[2 + i].paint(g);
				}
			}

			// Green bar of width player.hp at y 207, then a blue bar of width Creature.power at y
			// 214.
			g.setColor(255 << 8);
			g.fillRect(63, 207, player.hp, 3);
			g.setColor(255);
			g.fillRect(63, 214, Creature.power, 3);
		}
		// White acts as "no fill"; any other color clears the view first.
		if (bgColor != 0xFFFFFF)
		{
			g.setColor(bgColor);
			g.fillRect(0, 0, 176, 204);
		}
		// background layer scrolls with parallax
		int x, y;
		// The background moves at a fraction of the camera's speed. Example: a ground 1176 px wide
		// and a background 676 px wide give tScala = (500 << 16) / 1000 = 32768. With camx 1000, x
		// is 500, the background's right edge.
		g.translate(-(x = camx * tScala >> 16), -(y = camy * tScala2 >> 16));
		g.clipRect(x, y, 176, 204);
		lfon.paint(g);
		// Undoes the parallax offset, then moves to world coordinates for the other layers.
		g.translate(x, y);
		g.translate(-camx, -camy);
		g.clipRect(camx, camy, 176, 204);
		lPlayer.paint(g);
		// Draw order sets overlap: lPlayer, actor groups 6 down to 0, lGround, decorations,
		// player, lFore.
		for (int i = 7; --i >= 0;)
		{
			final Creature[] tmp = actors[i];
			for (int j = groupSize[i]; --j >= 0;)
			{
				final Creature c = tmp[j];
				if (c.onScreen)
				{
					c.paint(g);
				}
			}
		}
		lGround.paint(g);
		int n = decorCount;
		// Visible decorations advance a frame at most once per 50 ms. Off-screen ones neither
		// animate nor paint.
		final boolean animate = (lastFrameTime - decorFrameTime > 50L);
		if (animate)
		{
			decorFrameTime = lastFrameTime;
		}
		Sprite decoration;
		while (--n >= 0)
		{
			decoration = decorations[n];
			if (Game.rectsIntersect(camx, camy, camx1, camy1,
				decoration.x, decoration.y, decoration.x + decoration.totalWidth,
				decoration.y + decoration.totalHeight))
			{
				if (animate)
				{
					decoration.nextFrame();
				}
				decoration.paint(g);
			}
		}
		if (player.onScreen)
		{
			player.paint(g);
		}

		lFore.paint(g);
		// Restores the translation so the HUD and menus draw in screen coordinates.
		g.translate(camx, camy);
	}

	static void paintProgressBar(final Graphics g)
	{
		if (layers != null && layers[0] != null)
		{
			layers[0].paint(g);
		}
		g.setColor(0);
		// A 3-pixel black strip at the bottom, then a red line from x 1 to progress.
		g.fillRect(0, 217, 176, 3);
		g.setColor(255 << 16);
		g.drawLine(1, 218, progress, 218);
	}

	static byte findSpriteIndex(final int id)
	{
		byte r;
		// Searches from the end and returns -1 when id is absent, because the loop exits with r at
		// -1.
		for (r = (byte) sprlst.length; --r >= 0;)
		{
			if (id == sprlst[r])
			{
				break;
			}
		}
		return r;
	}

	/**
	 * Horizontal camera target. In every branch posX + l1 = 176, so both clamps agree on where the
	 * hero sits on screen. With lookDown off and facingLeft false, player.posX 300 gives camx 293.
	 */
	static int cameraX()
	{
		final int posX;
		final int l1;
		if (Creature.lookDown)
		{
			if (player.facingLeft)
			{
				posX = 143;
				l1 = 33;
			}
			else
			{
				posX = 0;
				l1 = 176;
			}
		}
		else if (player.facingLeft)
		{
			posX = 136;
			l1 = 40;
		}
		else
		{
			posX = 7;
			l1 = 169;
		}

		if (player.posX <= posX)
		{
			return 0;
		}
		if (player.posX >= lGround.width - l1)
		{
			return lGround.width - 176;
		}
		return player.posX - posX;
	}

	/**
	 * Vertical camera target: the hero is kept 102 px below the top of the 204 px view, clamped to
	 * the level. With height 600, y 300 gives 198 and y 520 gives 396 (600 - 204). With lookDown
	 * the target moves down 102 px.
	 */
	static int cameraY(int y)
	{
		if (Creature.lookDown && y > 0)
		{
			y += 102;
		}
		return lGround.height - 102 <= y ? lGround.height - 204 : -(y <= 102 ? 0 : y > 0 ? -(y - 102) : 0);
	}

	protected void keyPressed(final int keyCode)
	{
		try
		{
			// mapKeyCode turns the raw code into the value compared in the cases below. These
			// include the KEY_NUM constants and small numbers.
			final int key = mapKeyCode(keyCode);
			switch (GS)
			{
				case 0:
					timer = lastFrameTime - 1500L - 1L;
					return;
				case 2:
					// While keyHeld is set, commandAction ignores OK on the options page.
					keyHeld = true;
					if (!menuOpen)
					{
						menuOpen = true;
						return;
					}
					else if (menuOpen)
					{
						int f = 0;
						// A sequence counter advances on its next key and resets to 0 on any
						// other. Counters already at 6 are skipped, so an unlocked sequence stays
						// unlocked.
						for (int acc = 2; --acc >= 0;)
						{
							if (kf[acc] < 6)
							{
								if (code[acc][kf[acc]] == key)
								{
									kf[acc]++;
								}
								else
								{
									kf[acc] = 0;
								}
								// Finishing the first sequence shows the 0x40 overlay. Finishing
								// the second plays sound 6 and allows level index 11 in the GS 8
								// handler.
								if (kf[acc] == code[acc].length)
								{
									if (acc == 0)
									{
										exhib |= 0x40;
										return;
									}
									stopSound(0);
									playSound(6);
									return;
								}
								f += kf[acc];
							}
						}
						// While either sequence is partly typed, the key is not passed to the
						// menu. Example: pressing KEY_NUM1 sets kf[0] to 1 and the key is
						// consumed.
						if (f != 0)
						{
							return;
						}
						// When the overlay is up, any other key only hides it.
						if ((exhib & 0x40) != 0)
						{
							exhib &= ~0x40;
							return;
						}
						int j = 6;
						while (--j >= 0 && (exhib & (1 << j)) == 0)
						{
						}
						if (j >= 0)
						{
							MN[j].keyPressed(key);
						}
						return;
					}
					return;
				case 3:
					// Input is ignored when the hero has no hp or is in state 8.
					if (player.hp > 0 && player.state != 8 && GS != 11)
					{
						switch (key)
						{
							case 1:
								showGameMenu();
								GS = 4;
								break;
							case 4:
							case KEY_NUM8:
								Creature.lookDown = true;
								break;
							case KEY_POUND:
								// The hidden toggles work only after the first sequence is
								// complete.
								if (kf[0] == 6)
								{
									vulnerable = !vulnerable;
								}
								break;
							case KEY_STAR:
								if (kf[0] == 6)
								{
									level_time += lastFrameTime - levelStartTime;
									showResult(true);
									GS = 8;
								}
								break;
							default:
								break;
						}
						// In states 6 and 3 the movement keys are ignored, but lookDown and the
						// menu key above still work.
						if (player.state != 6 && player.state != 3)
						{
							switch (key)
							{
								case 3:
								case KEY_NUM2:
									Creature.actionHeld = true;
									player.transition(5);
									return;
								case 5:
								case KEY_NUM4:
									Creature.goLeft = true;
									player.transition(13);
									return;
								case 6:
								case KEY_NUM6:
									Creature.goRight = true;
									player.transition(12);
									return;
								case 7:
								case KEY_NUM5:
									Creature.fireHeld = true;
									player.transition(4);
									return;
								case KEY_NUM1:
									Creature.goLeft = true;
									Creature.actionHeld = true;
									player.transition(5);
									return;
								case KEY_NUM3:
									Creature.goRight = true;
									Creature.actionHeld = true;
									player.transition(5);
									return;
								case KEY_NUM7:
									if (player.state != 11)
									{
										player.transition(11);
									}
									return;
								default:
									return;
							}
						}
						return;
					}
					break;
				case 4:
				case 7:
					MN[0].keyPressed(key);
					return;
				case 6:
					MN[1].keyPressed(key);
					return;
				case 8:
					lvl++;
					// The game ends after level index 10, or after 11 once kf[1] is 6. Example:
					// with lvl going from 10 to 11 and kf[1] at 6, level 11 loads. With lvl going
					// from 11 to 12, the final panel always shows.
					if (lvl >= 11 && (kf[1] != 6 || lvl >= 12))
					{
						showResult(false);
						GS = 9;
						return;
					}
					GS = 10;
					RELOAD_WORLD = true;
					layers[1].setPosition(0, 220);
					Game.startLoading(false);
					return;
				case 9:
					RELOAD_WORLD = true;
					// Final score: score 10 and kills 5 give 85. That beats the default lowest
					// entry of 32, so name entry (GS 6) follows.
					exhib = 7 * Creature.score + 3 * Creature.kills;
					if (exhib > hiscore[3])
					{
						GS = 6;
						return;
					}
					GS = 10;
					Game.startLoading(true);
					return;
				default:
					return;
			}
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	protected void keyReleased(final int keyCode)
	{
		try
		{
			final int key = mapKeyCode(keyCode);
			switch (GS)
			{
				case 2:
					keyHeld = false;
					return;
				case 3:
					if (player.hp > 0 && player.state != 8 && GS != 11)
					{
						switch (key)
						{
							case KEY_NUM7:
								// Releasing KEY_NUM7 leaves state 11 with transition 15.
								if (player.state == 11)
								{
									player.transition(15);
								}
								return;
							default:
								// Any other release clears every held direction and action, not
								// just the released key. If the hero was moving in state 1,
								// transition 8 runs first.
								if ((Creature.goLeft || Creature.goRight) && player.state == 1)
								{
									player.transition(8);
								}
								Creature.goRight = false;
								Creature.goLeft = false;
								Creature.lookDown = false;
								Creature.actionHeld = false;
								Creature.fireHeld = false;
								return;
						}
					}
					break;
				default:
					return;
			}
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	static void loadConf(final String[] defaults)
	{
		try
		{
			final DataInputStream is = Game.readRecord("fd2cfg");
			lvlrecord = is.readShort();
			soundOn = is.readBoolean();
			vibrationOn = is.readBoolean();
			musicOn = is.readBoolean();
			// Scores are read from slot 3 down to 0, the same order saveConf writes them.
			int i = 4;
			while (--i >= 0)
			{
				hiname[i] = is.readUTF();
				hiscore[i] = is.readInt();
			}
			kf[1] = is.readInt();
			return;
		}
		catch (Exception ex)
		{
			// A missing or unreadable record resets all of these, including fields already read,
			// to the defaults.
			lvlrecord = 0;
			soundOn = true;
			vibrationOn = true;
			musicOn = true;
			kf[1] = 0;
			hiname[0] = defaults[2];
			hiname[1] = defaults[3];
			hiname[2] = defaults[4];
			hiname[3] = defaults[5];
			hiscore[0] = 80;
			hiscore[1] = 68;
			hiscore[2] = 55;
			hiscore[3] = 32;
		}
	}

	static void loadSave()
	throws Exception
	{
		// Reads the layout written by saveGame. The level short is skipped because lvl has already
		// been set from it.
		final DataInputStream is = Game.readRecord("fd2sv");
		is.readShort();
		final byte savedLife = is.readByte();
		// keepLives keeps the current life count instead of the saved one. Either way,
		// restoring costs one life.
		life = keepLives ? life : savedLife;
		life--;
		// Groups 6, 5 and 4 restore state into the creatures just loaded from the level, so each
		// group must already hold at least the saved count.
		int CT = 6;
		while (CT > 3)
		{
			final Creature[] gk = actors[CT];
			short fill = is.readShort();
			while (--fill >= 0)
			{
				gk[fill].readState(is);
			}
			CT--;
		}
		// Group 3 is rebuilt from the stream. The old items are released first, and the array is
		// reused if it is large enough.
		Game.releaseArray(actors[3], 2);
		final short count = is.readShort();
		groupSize[3] = count;
		if (count > actors[3].length)
		{
			actors[3] = new Creature[count];
		}
		final Creature[] objs = actors[3];
		short fill = count;
		while (--fill >= 0)
		{
			objs[fill] = Creature.readCreature(is);
		}
		player.readState(is);
		level_time = is.readLong();
		// level_time keeps the time already played. Counting restarts from now.
		levelStartTime = lastFrameTime;
		camy = cameraY(player.y);
		is.close();
	}

	// releases and loads resources one step per call
	static void loadNext(final Graphics g)
	throws Exception
	{
		// Steps 0 to 8 free resources. Steps from 100 either build the menus (loadingMenu) or load
		// level lvl, and 1024 marks the end. Each call does one step, then collects garbage and
		// sleeps 20 ms, so the bar is redrawn between steps.
		switch (LOADSG)
		{
			case 0:
				paintProgressBar(g);
				SpriteSheet.resetBuffers();
				triggers = null;
				Game.releaseArray(MN, 3);
				MN = null;
				Game.releaseArray(layers, 1);
				layers = null;
				progress = 1;
				LOADSG++;
				break;
			case 1:
				Game.releaseArray(textCache, 0);
				textCache = null;
				Game.releaseArray(names, 0);
				names = null;
				progress = 3;
				LOADSG++;
				break;
			case 2:
				// On the first load no level exists, so the level frees are skipped and control
				// jumps to step 6.
				if (player == null)
				{
					progress = 10;
					LOADSG = 6;
					return;
				}
				player.frames = null;
				player.release();
				player = null;
				lGround.freeSprites();
				lPlayer.freeSprites();
				lfon.freeSprites();
				if (lFore != null)
				{
					lFore.freeSprites();
				}
				lFore = null;
				lfon = null;
				lPlayer = null;
				lGround = null;
				progress = 5;
				LOADSG++;
				break;
			case 3:
			{
				int i = 7;
				while (--i >= 0)
				{
					Game.releaseArray(actors[i], 2);
					actors[i] = null;
				}
				progress = 6;
				LOADSG++;
				break;
			}
			case 4:
				if (RELOAD_WORLD)
				{
					Game.releaseArray(decorations, 1);
					decorations = null;
				}
				progress = 8;
				LOADSG++;
				break;
			case 5:
				Creature.selected = null;
				Creature.target = null;
				progress = 10;
				LOADSG++;
				break;
			case 6:
				if (RELOAD_WORLD)
				{
					Creature.clearTemplates();
				}
				progress = 13;
				LOADSG++;
				break;
			case 7:
				if (RELOAD_WORLD && sprdat != null)
				{
					// When the world reloads, step 8 frees the level-specific sheets, one per
					// call, from index spriteCount up.
					exhib = spriteCount;
					LOADSG++;
					break;
				}
				progress = 34;
				LOADSG = 100;
				break;
			case 8:
				// free the level sprites, keeping the shared ones
				if (exhib < sprlst.length)
				{
					if (sprdat[exhib] != null)
					{
						sprdat[exhib].release();
					}
					sprdat[exhib] = null;
					exhib++;
					// The bar runs from 13 to 34. Example: with all level sheets freed, 8 + 12 =
					// 20 and 174 × 20 / 100 = 34. This branch runs only when sprlst holds more
					// than spriteCount ids, so the divisor is positive.
					progress = 174 * (8 + 12 * (exhib - spriteCount) / (sprlst.length - spriteCount)) / 100;
				}
				else
				{
					progress = 34;
					LOADSG = 100;
				}
				// This case returns without collecting garbage or sleeping.
				return;
			default:
				break;
		}

		if (loadingMenu)
		{
			switch (LOADSG)
			{
				case 100:
				{
					menuOpen = false;
					final DataInputStream din = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp" + shownSplash + ".bin"));
					layers = new Sprite[3];
					final SpriteSheet SD = SpriteSheet.readSprite((short) 0, din);
					layers[0] = SD.createSprite();
					layers[0].setPosition(176 - SD.totalWidth >> 1, 220 - SD.totalHeight >> 1);
					din.close();
					progress = 87;
					LOADSG++;
					break;
				}
				case 101:
				{
					final DataInputStream din = Game.openChunk("/menu.pak", 0);
					final SpriteSheet SD = SpriteSheet.readSprite((short) 0, din);
					layers[1] = SD.createSprite();
					layers[1].setPosition(176 - SD.totalWidth >> 1, 220 - SD.totalHeight >> 1);
					// The second sheet in the menu chunk becomes the MN[0] cursor.
					layers[2] = SpriteSheet.readSprite((short) 1024, din).createSprite();
					din.close();
					progress = 109;
					LOADSG++;
					break;
				}
				case 102:
				{
					checkSave();
					final DataInputStream din = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
					// Skips the default name strings read in the constructor, then reads the
					// shared font and layout values.
					Game.releaseArray(Game.readStringArray(din), 0);
					final int fontH = din.readInt();
					final int key = din.readInt();
					final int ay = din.readInt();
					final int spacing = din.readInt();
					final Font f = Font.getFont(din.readInt(), din.readInt(), din.readInt());
					MN = new Disposable[6];
					for (int i = 0; i < 6; i++)
					{
						final String[] s = Game.readStringArray(din);
						// Each page's title is MN[0]'s entry with the same index. When continue is
						// hidden, MN[0] lacks its first entry, so index i - 1 is used.
						MN[i] = new Disposable(din.readInt(), s.length, (i == 0 ? ""
								: MN[0].strings[canContinue ? i : i - 1]), din.readInt(), f, fontH, spacing, key, ay);
						if (i == 1)
						{
							// only the levels reached so far, plus the last entry
							int j = 0;
							// Example: lvlrecord 2 lists levels 0, 1 and 2, then the final entry.
							while (j < s.length & j <= lvlrecord)
							{
								MN[i].addItem(s[j++]);
							}
							MN[i].addItem(s[s.length - 1]);
						}
						else
						{
							int j = i == 0 && !canContinue ? 1 : 0;
							while (j < s.length)
							{
								MN[i].addItem(s[j++]);
							}
						}
						if (i == 0)
						{
							MN[0].cx = 4;
							MN[0].cy = 190;
							MN[0].cursor = layers[2];
						}
						MN[i].layout();
						MN[i].cr = Game.canvas;
						if (MN[i].height > 220)
						{
							MN[i].height = 220;
						}
					}
					din.close();
					MN[3].width = 176;
					MN[1].width = 176;
					MN[2].flags[ 0 ] = musicOn;
					MN[2].flags[ 1 ] = soundOn;
					if (MN[2].flags.length > 2)
					{
						MN[2].flags[ 2 ] = vibrationOn;
					}
					progress = 130;
					LOADSG++;
					break;
				}
				case 103:
				{
					final DataInputStream din = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
					// Skips the seven ints of font and layout values, 28 bytes, and the names
					// array, which are needed only in a level.
					din.skip(28L);
					Game.readStringArray(din);
					textCache = Game.readStringArray(din);
					din.close();
					final Disposable me = MN[4];
					me.reset(4);
					for (int i = 0; i < 4; i++)
					{
						me.addItem(hiname[i] + " - " + hiscore[i]);
					}
					me.layout();
					progress = 153;
					LOADSG++;
					break;
				}
				case 104:
					exhib = 1;
					menuOpen = true;
					// GS stays 0 while the splash sequence is still running.
					if (GS != 0)
					{
						GS = 2;
					}
					LOADSG = 1024;
					progress = 174;
					break;
				default:
					break;
			}
		}
		else
		{
			switch (LOADSG)
			{
				case 100:
				{
					// lvlrecord limits the level list in the main menu, and saveConf writes it
					// out.
					if (lvl > lvlrecord)
					{
						lvlrecord = lvl;
					}
					final DataInputStream din = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
					final int fontH = din.readInt();
					final int key = din.readInt();
					final int ay = din.readInt();
					final int spacing = din.readInt();
					final Font f = Font.getFont(din.readInt(), din.readInt(), din.readInt());
					names = Game.readStringArray(din);
					textCache = Game.readStringArray(din);
					din.close();
					MN = new Disposable[2];
					MN[0] = new Disposable(0, names.length - 2, names[0], 90, f, fontH, spacing, key, ay);
					MN[0].cr = Game.canvas;
					final Disposable ms = MN[1] = new Disposable(3, 1, names[1], 410, f, fontH, spacing, key, ay);
					ms.addItem(names[1]);
					// Entry n lists the characters for digit key n, used to type a name.
					ms.keyboard = new String[]
						{
							" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
						};
					ms.layout();
					// The layout is done with names[1] as the item, then the text is cleared to an
					// empty name.
					ms.strings[0] = "";
					ms.width = 168;
					ms.cr = Game.canvas;
					progress = 41;
					LOADSG++;
					break;
				}
				case 101:
				{
					// Reads the whole level chunk into memory, then parses it from a byte array.
					final byte data[] = new byte[Game.getChunkSize("/lev.pak", lvl)];
					Game.readBytes(pakin = Game.openChunk("/lev.pak", lvl), data, 0, data.length);
					pakin.close();
					pakin = new DataInputStream(new ByteArrayInputStream(data));
					LOADSG++;
					break;
				}
				case 102:
				{
					if (RELOAD_WORLD)
					{
						// append the level's sprite ids after the shared ones
						final int total = spriteCount + pakin.readShort();
						final short[] ids = new short[total];
						final SpriteSheet[] sheets = new SpriteSheet[total];
						int fp = spriteCount;
						while (--fp >= 0)
						{
							ids[fp] = sprlst[fp];
							sheets[fp] = sprdat[fp];
							sprdat[fp] = null;
						}
						fp = spriteCount;
						while (fp < ids.length)
						{
							ids[fp++] = pakin.readShort();
						}
						sprlst = ids;
						sprdat = sheets;
						Game.selectPak("/gr0.pak");
						exhib = spriteCount;
						progress = 43;
						LOADSG++;
					}
					else
					{
						// Without a world reload, the id list (2 bytes each) is skipped and
						// control jumps to step 105, keeping the loaded sheets.
						pakin.skip(pakin.readShort() << 1);
						progress = 128;
						LOADSG = 105;
					}
					if (RELOAD_WORLD)
					{
						Creature.typeIds = new short[pakin.readShort()];
						int sk = 0;
						while (sk < Creature.typeIds.length)
						{
							Creature.typeIds[sk++] = pakin.readShort();
						}
						break;
					}
					pakin.skip(pakin.readShort() << 1);
					break;
				}
				case 103:
					if (exhib < sprlst.length)
					{
						final short id = sprlst[exhib];
						// Skips chunks until the current id matches, so the level's ids must
						// appear in the same order as the chunks in the pak.
						while (id != Game.currentId)
						{
							Game.advanceChunk();
						}
						sprdat[exhib] = SpriteSheet.readSprite(id, Game.nextChunk());
						exhib++;
						// The bar runs from 43 to 127: 174 × 25 / 100 and 174 × 73 / 100.
						progress = 174 * (25 + 48 * (exhib - spriteCount) / (sprlst.length - spriteCount)) / 100;
						break;
					}
					LOADSG++;
					break;
				case 104:
					Game.closePak();
					SpriteSheet.resetBuffers();
					progress = 128;
					LOADSG++;
					break;
				case 105:
				{
					exhib = 8;
					layers = new Sprite[8];
					while (--exhib >= 0)
					{
						final byte i;
						// HUD sprite ids run from 800 to 807. An id that is not found leaves its
						// slot null.
						if ((i = findSpriteIndex(HUD_SPRITE_ID + exhib)) >= 0)
						{
							layers[exhib] = sprdat[i].createSprite();
						}
					}
					layers[0].setPosition(0, 204);
					layers[1].setPosition(20, 206);
					int sk = 3;
					int tx = 173;
					while (--sk >= 0)
					{
						// Key icons are placed 15 px apart: layers[4] at 158, layers[3] at 143 and
						// layers[2] at 128.
						layers[2 + sk].setPosition(tx -= 15, 204);
					}
					progress = 132;
					LOADSG++;
					break;
				}
				case 106:
					if (RELOAD_WORLD)
					{
						Creature.loadAll();
					}
					progress = 135;
					LOADSG++;
					break;
				case 107:
				{
					final byte sk = pakin.readByte();
					for (int i = 0; i < sk; i++)
					{
						final Layer layer = new Layer(pakin.readShort(), pakin.readShort(), sprdat[findSpriteIndex(pakin
								.readShort())], pakin.readByte(), pakin.readByte());
						// After the header, each layer record holds its tile bytes and then a
						// two-short origin. The first four records become background, lPlayer,
						// ground and foreground.
						Game.readBytes(pakin, layer.tiles, 0, layer.tiles.length);
						layer.originX = pakin.readShort();
						layer.originY = pakin.readShort();
						switch (i)
						{
							case 0:
								lfon = layer;
								break;
							case 1:
								lPlayer = layer;
								break;
							case 2:
								lGround = layer;
								break;
							case 3:
								lFore = layer;
								break;
							default:
								break;
						}
					}
					int i;
					// A ground exactly 176 px wide gives tScala 0, and the background then stays
					// still.
					tScala = (i = (lGround.width - 176)) != 0 ? ((lfon.width - 176) << 16)
							/ i : 0;
					tScala2 = (i = (lGround.height - 204)) != 0 ? ((lfon.height - 204) << 16)
							/ i : 0;
					progress = 147;
					LOADSG++;
					break;
				}
				case 108:
				{
					player = Creature.readCreature(pakin);
					final int act[] =
					{
						2, 3, 4, 6, 5
					};
					// act is walked from the end, so the file holds the player and then groups 5,
					// 6, 4, 3 and 2, each as a count followed by that many creatures.
					int ic = act.length;
					while (--ic >= 0)
					{
						final Creature[] group = actors[act[ic]] = new Creature[groupSize[act[ic]] = pakin.readShort()];
						for (int i = 0; i < group.length; i++)
						{
							group[i] = Creature.readCreature(pakin);
						}
					}
					// Groups 0 and 1 start empty with room for 24. addActor grows them.
					groupSize[1] = 0;
					groupSize[0] = 0;
					actors[0] = new Creature[24];
					actors[1] = new Creature[24];
					progress = 153;
					LOADSG++;
					break;
				}
				case 109:
					if (RELOAD_WORLD)
					{
						decorCount = pakin.readShort();
						decorations = new Sprite[decorCount];
						for (int i = 0; i < decorCount; i++)
						{
							final byte[] ct = Creature.templates[Creature.findTypeSlot(pakin.readShort())];
							decorations[i] = sprdat[ct[0]].createSprite();
							decorations[i].setPosition(pakin.readShort(), pakin.readShort());
						}
					}
					else
					{
						// Each decoration record is three shorts (type, x and y), 6 bytes, which
						// is skipped when decorations are kept.
						pakin.skip(pakin.readShort() * 6);
					}
					progress = 158;
					LOADSG++;
					break;
				case 110:
				{
					final int sk;
					// The count is shifted by 2 because each rectangle has four shorts.
					triggers = new short[ sk = (pakin.readShort() << 2) ];
					int z = 0;
					while (z < sk)
					{
						triggers[ z++ ] = pakin.readShort();
					}
					bgColor = pakin.readInt();
					pakin.close();
					pakin = null;
					level_time = 0L;
					if (GS == 5)
					{
						loadSave();
					}
					lastProgress = -1;
					levelStartTime = lastFrameTime;
					scrollLocked = false;
					redrawPending = true;
					// Saving at once makes the record match the level start, or the state just
					// restored, so checkSave offers continue.
					saveGame();
					keepLives = false;
					viewMode = 1;
					camx = cameraX();
					camx1 = camx + 176;
					camy1 = camy + 204;
					Creature.spawnLimit = -32000;
					GS = 3;
					LOADSG = 1024;
					progress = 174;
					if (soundOn)
					{
						stopSound(0);
						playSound(6);
					}
					break;
				}
				default:
					break;
			}
		}
		System.gc();
		Thread.sleep(20L);
	}

	static void resetGame()
	throws Exception
	{
		// State 12 with exhib 5 shows one frame and then loads through GS 5, which restores the
		// save. The world is reloaded only when the saved level differs from the current one.
		GS = 12;
		exhib = 5;
		final short i = Game.readRecord("fd2sv").readShort();
		RELOAD_WORLD = i != lvl;
		lvl = i;
		Game.startLoading(false);
	}

	void mnu_actions()
	throws Exception
	{
		final int opt = MN[0].selIndx;
		// Quit: a score above the lowest entry goes to name entry. Otherwise the menu reloads
		// after one frame.
		if (opt == 0)
		{
			exhib = 7 * Creature.score + 3 * Creature.kills;
			if (exhib > hiscore[3])
			{
				GS = 6;
			}
			else
			{
				GS = 12;
				exhib = 10;
				RELOAD_WORLD = true;
				Game.startLoading(true);
			}
			return;
		}
		if (opt == 1)
		{
			GS = 12;
			exhib = 10;
			// Restarting the same level keeps sprites and templates. GS 10 skips loadSave, so the
			// level starts fresh with three lives.
			RELOAD_WORLD = false;
			life = 3;
			Creature.kills = 0;
			Creature.score = 0;
			Creature.collectedKeys = 0;
			Game.startLoading(false);
			return;
		}
		if (GS != 7)
		{
			GS = 3;
		}
	}

	static void removeActor(final byte group, final Creature c)
	{
		final Creature[] list = actors[group];
		final short count = groupSize[group];
		int i = count;
		// Searches from the end and removes only the first match, releasing it, shifting later
		// entries down and clearing the freed slot. If c is not found, nothing changes.
		while (--i >= 0)
		{
			if (list[ i ] != c)
			{
				continue;
			}
			list[ i ].release();
			System.arraycopy(list, i + 1, list, i, count - i - 1);
			list[ --groupSize[group] ] = null;
			break;
		}
	}

	static void saveConf()
	throws Exception
	{
		final ByteArrayOutputStream bi = new ByteArrayOutputStream();
		final DataOutputStream o = new DataOutputStream(bi);
		o.writeShort(lvlrecord);
		o.writeBoolean(soundOn);
		o.writeBoolean(vibrationOn);
		o.writeBoolean(musicOn);
		// Writes in the order loadConf reads.
		int i = 4;
		while (--i >= 0)
		{
			o.writeUTF(hiname[i]);
			o.writeInt(hiscore[i]);
		}
		o.writeInt(kf[1]);
		Game.writeRecord("fd2cfg", bi);
	}

	static void saveGame()
	throws Exception
	{
		final ByteArrayOutputStream bi = new ByteArrayOutputStream();
		final DataOutputStream o = new DataOutputStream(bi);
		o.writeShort(lvl);
		o.writeByte(life);
		// Groups 6, 5, 4 and 3 are each written as a count followed by their states. loadSave
		// reads them back in the same order.
		int CT = 6;
		while (CT >= 3)
		{
			final short gsize = groupSize[CT];
			final Creature[] gk = actors[CT];
			o.writeShort(gsize);
			short fill = gsize;
			while (--fill >= 0)
			{
				gk[fill].saveState(o);
			}
			CT--;
		}
		player.saveState(o);
		// Stores the total time played: the earlier time plus the time since levelStartTime.
		o.writeLong(level_time + lastFrameTime - levelStartTime);
		Game.writeRecord("fd2sv", bi);
	}
}
