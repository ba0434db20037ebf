/*
 * Models every game actor in one class and tells kinds apart by typeCode >> 5: kind 2 drives the
 * static player fields, kind 3 patrols and attacks, and kinds 4, 5, 6, 10 and 11 slide between
 * minPos and maxPos, alongside shots, bursts, pickups, spawners and toggles. loadAll fills the
 * static templates, frameSets and parameters tables, one slot per entry of typeIds. readCreature
 * then builds each actor from its slot and reads its level data. Each update method is throttled
 * by comparing SoundCanvas.lastFrameTime with lastMove, and static fields share input, power, keys
 * and the running special effect among actors. saveState and readState(DataInputStream) write and
 * read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Creature {
	/**
	 * selected is the platform the player is standing on (set in updatePlayer); target is the enemy
	 * chosen for special action 0.
	 */
	static Creature selected, target;
	/**
	 * Input and shield flags read by updatePlayer and transition. shielded is set by action 11 and
	 * cleared by 15, and while set, shots and enemy melee do no harm to the player.
	 */
	static boolean lookDown, fireHeld, goLeft, goRight, actionHeld, shielded;
	boolean facingLeft, onScreen = true;
	/**
	 * power is capped at 35. It refills by one every third player update, and each shot or special
	 * costs 11. slotIndex is the first live entry of slots for the mode 1 effect.
	 */
	static byte slotIndex, power;
	/**
	 * savedHp keeps hp while an enemy is stunned (state 5), because stun forces hp to 1 until
	 * updateAi restores it.
	 */
	byte hp, savedHp, typeId, dx, dy, animTick;
	Creature owner;
	byte[][] frames;
	/**
	 * lastMove is the throttle timestamp. stateTime is a state start time or, for kind 4, the
	 * milliseconds spent ridden.
	 */
	long lastMove, stateTime;
	int tick;
	/**
	 * mode -1 means no special effect is running, and 0 to 2 select a paintEffect branch. aiFlags
	 * bits from scanSurroundings: 1 tile overlap, 2 on an object of group 6, 4 side contact, 8
	 * deadly contact, 16 standing on its top, 32 head on a tile, 64 feet on a tile, 128 and 256
	 * wall on the left or right.
	 */
	static int mode, aiFlags, savedRow, targetCol, targetRow, actionIndex, prevY;
	/**
	 * axisPos is the coordinate that moves between minPos and maxPos. For shots it holds the
	 * spawnLimit value chosen at creation.
	 */
	short width, height, minPos, axisPos, maxPos, speed, range;
	int posX, y;
	byte state, prevState;
	Sprite sprite;
	short typeCode;

	static Random random = new Random();
	/**
	 * spawnLimit is set by callers just before createFromTemplate and put back to -32000
	 * afterwards.
	 */
	static short score, spawnLimit, defeated, kills, slowTick, dropX, dropY;
	static short collectedKeys;
	static long lastHit, lastSpawn;
	static byte[][] templates;
	static byte[][][] frameSets;
	static short[][] parameters;
	/**
	 * Frame numbers of the mode 1 wave segments. -1 marks a slot that has not started.
	 */
	static byte[] slots = new byte[16];
	static short[] typeIds;
	/**
	 * Pairs per kind: entry kind*2 is the template byte length and kind*2+1 is the count of shorts
	 * in parameters. For kind 3 that gives 10 bytes and 2 shorts, which readState reads as speed
	 * and range.
	 */
	static byte[] tableSizes = {0, 0, 7, 1, 8, 1, 10, 2, 6, 1, 6, 0, 6, 0, 4, 0, 7, 2, 3, 0, 5, 0, 6, 0, 3, 0};

	/**
	 * Size comes from the whole sprite sheet, not from one frame.
	 */
	Creature(SpriteSheet sheet) {
		width = (sprite = sheet.createSprite()).totalWidth;
		height = sprite.totalHeight;
	}

	/**
	 * Pickup logic. dy encodes the effect: 0 adds a life, a positive value refills player hp to
	 * 35, -8 refills power, and any other negative value sets bit -dy in collectedKeys (dy -2 sets
	 * value 2). A pickup whose effect is already full or owned returns early and stays in the
	 * world.
	 */
	void collectItem() {
		// Visibility is refreshed before the 100 ms throttle, so other code sees it every frame.
		onScreen = Game.rectsIntersect(GameMain.camx, GameMain.camy, GameMain.camx1, GameMain.camy1, posX, y, posX + width, y + height);
		if (SoundCanvas.lastFrameTime - lastMove < 100)
			return;
		lastMove = SoundCanvas.lastFrameTime;
		if (onScreen) {
			sprite.nextFrame();
			if (sprite.collidesWith(GameMain.player.sprite, false)) {
				if (dy == 0) {
					GameMain.life++;
					GameMain.keepLives = true;
				} else if (dy < 0) {
					int bit = -dy;
					if (bit == 8) {
						if (power >= 35)
							return;
						power = 35;
					} else {
						if ((collectedKeys & bit) != 0)
							return;
						collectedKeys |= bit;
					}
				} else {
					if (GameMain.player.hp >= 35)
						return;
					GameMain.player.hp = 35;
				}
				GameMain.redrawPending = true;
				score++;
				GameMain.removeActor((byte) 3, this);
				if (GameMain.soundOn)
					GameMain.playSound(3);
			}
		}
	}

	/**
	 * Phase 0 picks frame set 1 for leftward shots and widens the box by |dx| on the trailing
	 * side, so each step's collision covers the gap just crossed. With dx 6 the box runs from -6
	 * to width. Phase 1 marks impact and bursts the list in template byte 3, if any.
	 */
	void setPhase(int newPhase) {
		switch (newPhase) {
		case 0:
			sprite.setFrames(frames[dx < 0 ? 1 : 0]);
			if (dx >= 0)
				sprite.setBox(-dx, 0, width + dx, height);
			else
				sprite.setBox(0, 0, width - dx, height);
			state = 0;
			break;
		case 1:
			state = 1;
			byte childSlot;
			if ((childSlot = templates[typeId][3]) >= 0)
				spawnGroup(this, templates[childSlot], false, false);
			break;
		}
	}

	/**
	 * Drives a shot. It is removed as soon as it leaves the camera, moves every speed ms, and on
	 * its next update after impact (state 1) removes itself.
	 */
	void updateShot() {
		if (!Game.rectsIntersect(GameMain.camx, GameMain.camy, GameMain.camx1, GameMain.camy1, posX, y, posX + width, y + height)) {
			GameMain.removeActor((byte) 0, this);
			return;
		}
		if (SoundCanvas.lastFrameTime - lastMove < speed)
			return;
		lastMove = SoundCanvas.lastFrameTime;
		sprite.nextFrame();
		tick++;
		switch (state) {
		case 0:
			sprite.setPosition(posX += dx, y += dy);
			// Tiles are tested only at or below axisPos. Shots made with spawnLimit 32000 never
			// meet this test, while mode 2 shots only land at the firing player's foot level or
			// lower.
			if (y >= axisPos && sprite.collidesWithTiles(GameMain.lGround, false)) {
				setPhase(1);
				return;
			}
			attackBlock: {
				// facingLeft was set at creation only for shots of a kind 2 shooter, so here it
				// selects enemies (group 5) as victims instead of the player.
				if (facingLeft) {
					Creature[] group = GameMain.actors[5];
					int index = GameMain.groupSize[5];
					Creature enemy;
					do {
						if (--index < 0)
							break attackBlock;
					} while (!(enemy = group[index]).onScreen || !sprite.collidesWith(enemy.sprite, false));
					// Damage is template byte 6. A kill stops sound channel 0 and moves the enemy
					// to state 3, and a surviving enemy with typeCode 56 or more is stunned
					// through state 10.
					if ((enemy.hp -= templates[typeId][6]) <= 0) {
						SoundCanvas.stopSound(0);
						enemy.changeState(3);
					} else if (typeCode >= 56) {
						enemy.changeState(10);
					}
					setPhase(1);
					return;
				}
				if (sprite.collidesWith(GameMain.player.sprite, false)) {
					if (GameMain.vulnerable && !shielded) {
						if ((GameMain.player.hp -= templates[typeId][6]) <= 0)
							GameMain.player.transition(3);
						GameMain.redrawPending = true;
					}
					setPhase(1);
					return;
				}
			}
			// Only shots created while spawnLimit was -32000 take this branch. They gain one unit
			// of downward speed per step, and on touching a visible kind 10 object in group 6 they
			// are snapped against its near side and stop.
			if (axisPos == -32000) {
				int index = GameMain.groupSize[6];
				Creature enemy;
				do {
					if (--index < 0) {
						dy++;
						return;
					}
					enemy = GameMain.actors[6][index];
				} while (!enemy.onScreen || enemy.typeCode >> 5 != 10 || !sprite.collidesWith(enemy.sprite, false));
				// A leftward-flagged shot ends at the object's right edge, any other at its left
				// edge minus its own width.
				sprite.x = posX = enemy.posX + (facingLeft ? enemy.width : -width);
				setPhase(1);
				return;
			}
			break;
		case 1:
			GameMain.removeActor((byte) 0, this);
			break;
		}
	}

	/**
	 * Without an owner the particle falls with dy growing by one each 100 ms step. With an owner,
	 * each velocity is reduced by the offset from the owner's centre plus noise in -2..2, so it
	 * swings around that centre. Either way it is removed 3000 ms after stateTime.
	 */
	void updateParticle() {
		if (SoundCanvas.lastFrameTime - lastMove < 100)
			return;
		lastMove = SoundCanvas.lastFrameTime;
		sprite.nextFrame();
		if (owner == null)
			sprite.setPosition(posX += dx, y += ++dy);
		else
			sprite.setPosition(posX += dx -= posX - (owner.posX + (owner.width >> 1)) + random.nextInt() % 3,
					y += dy -= y - (owner.y + (owner.height >> 1)) + random.nextInt() % 3);
		if (SoundCanvas.lastFrameTime - stateTime > 3000) {
			owner = null;
			GameMain.removeActor((byte) 1, this);
		}
	}

	/**
	 * State machine for moving objects: 1 runs toward minPos, 2 toward maxPos, 0 stops and
	 * remembers the previous state, and 5 resumes it.
	 */
	void setState(byte newState) {
		switch (newState) {
		case 0:
			prevState = state;
			state = 0;
			break;
		case 1:
		case 2:
			state = newState;
			break;
		case 4:
			// At an end the direction flips first, so prevState already holds the return
			// direction. Kind 10 stops there for good until state 5, while others pause 30 updates
			// in state 4.
			state = state == 2 ? (byte) 1 : (byte) 2;
			if (typeCode >> 5 == 10) {
				setState((byte) 0);
				break;
			}
			prevState = state;
			state = 4;
			animTick = 0;
			break;
		case 5:
			state = prevState;
			break;
		case 6:
			// Collapse: the burst list from template byte 3 appears without motion, the object
			// drops to the map's bottom edge and hides, and the player no longer rides it.
			spawnGroup(this, templates[templates[typeId][3]], true, false);
			y = GameMain.lGround.height;
			state = 0;
			onScreen = false;
			selected = null;
			break;
		}
	}

	/**
	 * Moves objects of kinds 4, 5, 6, 10 and 11 along axisPos at dx per 100 ms and carries the
	 * player when they are the selected platform.
	 */
	void updateMove() {
		int category = typeCode >> 5;
		// With dy 1, kinds 10 and 11 count as visible from minPos down, matching the column paint
		// draws above them.
		onScreen = Game.rectsIntersect(GameMain.camx, GameMain.camy, GameMain.camx1, GameMain.camy1, posX, dy == 1 && category >= 10 ? minPos : y, posX + width,
				y + height);
		int elapsed;
		if ((elapsed = (int) (SoundCanvas.lastFrameTime - lastMove)) < 100)
			return;
		lastMove = SoundCanvas.lastFrameTime;
		// Kind 4 advances its animation only when its ridden time passes the next multiple of
		// speed. With range 1200 and 4 frames, speed is 300, so frames step at 300, 600 and 900 ms
		// ridden.
		if (category != 4 || stateTime > tick) {
			tick += speed;
			sprite.nextFrame();
		}
		// When facingLeft is set, kinds other than 11 move only while the player rides them.
		if (!facingLeft || selected == this || category == 11) {
			switch (state) {
			case 0:
				return;
			case 1:
				if ((axisPos -= dx) <= minPos) {
					axisPos = minPos;
					setState((byte) 4);
				}
				break;
			case 2:
				if ((axisPos += dx) >= maxPos) {
					axisPos = maxPos;
					setState((byte) 4);
				}
				break;
			case 4:
				if (++animTick >= 30)
					setState(prevState);
				return;
			}
			// Kinds 5, 10 and 11 travel vertically and the rest horizontally. The rider is shifted
			// by the same delta before the move, so it stays in place on top.
			switch (category) {
			case 5:
			case 10:
			case 11:
				if (selected == this) {
					GameMain.player.sprite.y = GameMain.player.y += axisPos - y;
					GameMain.player.dy = 0;
				}
				sprite.y = y = axisPos;
				return;
			default:
				if (selected == this) {
					GameMain.player.sprite.x = GameMain.player.posX += axisPos - posX;
					GameMain.player.dy = 0;
					// elapsed is in ms, so kind 4 collapses after the player has stood on it for
					// more than range ms in total.
					if (category == 4 && (stateTime += elapsed) > range)
						setState((byte) 6);
				}
				sprite.x = posX = axisPos;
				return;
			}
		}
	}

	/**
	 * Returns the horizontal distance from this actor's centre to the player's centre, measured in
	 * the facing direction, or -1 if this actor's vertical midpoint lies outside the player's
	 * height. Example: player at 100, width 33, and this at 60, width 41, facing right gives 40 +
	 * (-8 >> 1) = 36. Facing left gives -36, which callers treat as behind.
	 */
	int alignToPlayer() {
		int midY = y + (height >> 1);
		int offset;
		if (GameMain.player.y <= midY && midY <= GameMain.player.y + GameMain.player.height) {
			offset = GameMain.player.posX - posX + (GameMain.player.width - width >> 1);
			if (facingLeft)
				offset = -offset;
		} else
			offset = -1;
		return offset;
	}

	/**
	 * Enemy states. Frame sets 0 to 9 face right and 10 to 19 face left. 0 idles, 1 walks, 2
	 * turns, 3 dies, 4 attacks and remembers the previous state, and 6 to 10 stun with frame sets
	 * 3 to 7.
	 */
	void changeState(int newState) {
		switch (newState) {
		case 0:
			sprite.setFrames(frames[facingLeft ? 11 : 1]);
			state = 0;
			break;
		case 1:
			sprite.setFrames(frames[facingLeft ? 10 : 0]);
			state = 1;
			break;
		case 2:
			sprite.setFrames(frames[facingLeft ? 18 : 8]);
			state = 2;
			tick = 0;
			break;
		case 3:
			// Guarded so that death counts toward defeated and kills and spawns its burst only once.
			if (state != 3) {
				defeated++;
				kills++;
				state = 3;
				spawnGroup(this, templates[templates[typeId][4]], false, false);
				if (GameMain.soundOn)
					GameMain.playSound(2);
				GameMain.vibrate();
			}
			break;
		case 4:
			sprite.setFrames(frames[facingLeft ? 12 : 2]);
			prevState = state;
			state = 4;
			tick = 0;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			sprite.setFrames(frames[(facingLeft ? 13 : 3) + newState - 6]);
			prevState = state;
			savedHp = hp;
			state = 5;
			// hp stays at 1 for the 5000 ms stun, and updateAi then restores savedHp.
			hp = 1;
			stateTime = SoundCanvas.lastFrameTime;
			break;
		}
	}

	/**
	 * Runs an enemy every speed ms while visible and alive. It walks axisPos by dy toward the
	 * bound it faces, turns at bounds, attacks when the player is ahead on its level, and recovers
	 * from stun.
	 */
	void updateAi() {
		onScreen = Game.rectsIntersect(GameMain.camx, GameMain.camy, GameMain.camx1, GameMain.camy1, posX, y, posX + width, y + height) && state != 3;
		if (SoundCanvas.lastFrameTime - lastMove < speed)
			return;
		lastMove = SoundCanvas.lastFrameTime;
		if (onScreen) {
			sprite.nextFrame();
			tick++;
			switch (state) {
			case 1:
				axisPos += facingLeft ? -dy : dy;
				if (facingLeft & axisPos <= minPos | !facingLeft & axisPos >= maxPos) {
					axisPos = facingLeft ? minPos : maxPos;
					changeState(2);
				}
				break;
			case 2:
				// The turn plays its frames twice: facing flips after the first pass and walking
				// resumes after the second.
				if (tick == sprite.getFrameCount()) {
					facingLeft = !facingLeft;
					sprite.setFrames(frames[facingLeft ? 19 : 9]);
				}
				if (tick == sprite.getFrameCount() << 1)
					changeState(1);
				break;
			case 4:
				if (tick >= sprite.getFrameCount()) {
					int hitDist;
					// A distance of 0 to 20 counts as melee and costs the player 5 hp. Otherwise
					// an enemy with a shot template in byte 3 fires it, with spawnLimit 32000 so
					// the shot ignores ground tiles.
					if ((hitDist = alignToPlayer()) <= 20 && hitDist >= 0) {
						if (GameMain.vulnerable && !shielded && GameMain.player.state != 3)
							if ((GameMain.player.hp -= 5) <= 0)
								GameMain.player.transition(3);
						GameMain.redrawPending = true;
						if (GameMain.soundOn)
							GameMain.playSound(1);
					} else if (templates[typeId][3] >= 0) {
						spawnLimit = 32000;
						GameMain.addActor((byte) 0, spawnChild());
						spawnLimit = -32000;
						if (GameMain.soundOn)
							GameMain.playSound(1);
					}
					changeState(prevState);
					stateTime = SoundCanvas.lastFrameTime;
				}
				break;
			case 5:
				if (SoundCanvas.lastFrameTime - stateTime >= 5000L) {
					hp = savedHp;
					changeState(minPos == maxPos ? 0 : 1);
				}
				break;
			}
			// The enemy chosen as target by the player's mode 0 special does not start attacks. A
			// ranged enemy first starts its timer, then attacks when the player is ahead and
			// either range ms have passed or the player is within 20.
			if ((state == 1 || state == 0) && target != this) {
				int hasRanged = templates[typeId][3] >= 0 ? 1 : 0;
				if (stateTime == 0 && hasRanged != 0)
					stateTime = SoundCanvas.lastFrameTime;
				else {
					int dist = alignToPlayer();
					if (dist >= 0 && (SoundCanvas.lastFrameTime - stateTime >= range || dist <= 20))
						changeState(4);
				}
			}
			// The sign of dx chosen at load picks the axis: zero or positive moves posX, negative
			// moves y.
			if (dx >= 0)
				sprite.x = posX = axisPos;
			else
				sprite.y = y = axisPos;
		} else
			stateTime = 0L;
	}

	/**
	 * Player actions. A dead player ignores all but 3, and dx returns to the walking step 4 on
	 * every call. Frame sets 0 to 13 face right and 14 to 27 face left.
	 */
	void transition(int action) {
		if (hp <= 0 && action != 3) {
			return;
		}
		dx = 4;
		switch (action) {
		case 0:
			sprite.setFrames(frames[facingLeft ? 15 : 1]);
			state = 0;
			break;
		case 1:
			sprite.setFrames(frames[facingLeft ? 14 : 0]);
			state = 1;
			break;
		case 2:
			sprite.setFrames(frames[facingLeft ? 22 : 8]);
			state = 2;
			tick = 0;
			break;
		case 3:
			sprite.setFrames(frames[facingLeft ? 26 : 12]);
			state = 3;
			tick = 0;
			if (GameMain.soundOn) {
				GameMain.playSound(5);
			}
			GameMain.vibrate();
			break;
		case 4:
			// Body box: 13 pixels wide at x 10 and 42 tall at y 1, the same box scanSurroundings
			// uses.
			sprite.setBox(10, 1, 13, 42);
			Creature[] group = GameMain.actors[4];
			int idx = GameMain.groupSize[4];
			do {
				if (--idx < 0) {
					// An action needs 11 power and no special already in its wind-up. While an
					// effect runs (mode not -1), pick equals owned and only a plain shot is
					// possible.
					if (state != 9 && power >= 11) {
						int owned = 0;
						int bitIdx = 3;
						int pick;
						if (mode == -1) {
							while (--bitIdx >= 0)
								if ((collectedKeys & 1 << bitIdx) != 0)
									owned++;
							// pick is uniform over the owned actions plus one, and the extra value
							// owned means a plain shot. With keys 0b101, owned is 2 and pick is 0,
							// 1 or 2.
							pick = Math.abs(random.nextInt()) % (owned + 1);
						} else
							pick = owned;
						if (pick != owned) {
							int foundBit = 3;
							while (--foundBit >= 0) {
								// pick only decrements on set bits, so the loop stops at the
								// pick-th set bit counted from bit 2. With keys 0b101 and pick 1
								// it skips bit 2 and stops at bit 0.
								if ((collectedKeys & 1 << foundBit) != 0 && pick-- == 0)
									break;
							}
							target = null;
							// Action 0 needs a visible enemy ahead. The nearest one becomes
							// target, and if none exists the choice falls back to a plain shot.
							if (foundBit == 0) {
								int bestDist = Integer.MAX_VALUE;
								Creature[] enemies = GameMain.actors[5];
								Creature enemy;
								int dist;
								pick = GameMain.groupSize[5];
								while (--pick >= 0) {
									if ((enemy = enemies[pick]).onScreen && (dist = facingLeft ? posX - enemy.posX : enemy.posX - posX) > 0) {
										if (dist < bestDist) {
											bestDist = dist;
											target = enemy;
										}
									}
								}
							}
							if (target != null || foundBit != 0) {
								if (foundBit == 1) {
									// Action 1 records the ground point where the mode 1 wave
									// starts, level with the player's feet.
									dropY = (short) (y + height - GameMain.layers[7].totalHeight);
									dropX = (short) posX;
								}
								sprite.setFrames(frames[foundBit + (facingLeft ? 17 : 3)]);
								state = 9;
								actionIndex = foundBit;
								tick = 0;
								GameMain.redrawPending = true;
							} else
								pick = owned;
						}
						if (pick == owned) {
							sprite.setFrames(frames[facingLeft ? 16 : 2]);
							state = 4;
							tick = 0;
						}
					}
					return;
				}
			} while (!sprite.collidesWith(group[idx].sprite, false));
			// Touching any member of group 4 hands that actor to GameMain and sets its timer and
			// state fields instead of attacking.
			GameMain.currentActor = group[idx];
			GameMain.timer = SoundCanvas.lastFrameTime;
			GameMain.GS = 11;
			GameMain.phase = 0;
			return;
		case 5:
			if (goLeft)
				facingLeft = true;
			if (goRight)
				facingLeft = false;
			sprite.setFrames(frames[facingLeft ? 24 : 10]);
			state = 5;
			tick = 0;
			break;
		case 6:
			sprite.setFrames(frames[facingLeft ? 27 : 13]);
			GameMain.scrollLocked = true;
			savedRow = y;
			state = 6;
			break;
		case 7:
			sprite.setFrames(frames[facingLeft ? 25 : 11]);
			state = 7;
			tick = 0;
			GameMain.scrollLocked = false;
			break;
		case 8:
			if (state != 1)
				transition(1);
			state = 8;
			break;
		case 11:
			shielded = true;
			sprite.setFrames(frames[facingLeft ? 21 : 7]);
			state = 11;
			break;
		case 12:
			// Action 12 walks right, turning first if the player faces left. Action 13 is the
			// mirror.
			transition(facingLeft ? 2 : 1);
			break;
		case 13:
			transition(facingLeft ? 1 : 2);
			break;
		case 15:
			transition(0);
			shielded = false;
			break;
		}
	}

	// Sets aiFlags from collisions with the map and with platforms
	boolean scanSurroundings() {
		// A dead player only probes a 3-pixel strip under its feet while falling, and 65 (1 and
		// 64) lets updatePlayer land the body.
		aiFlags = 0;
		if (hp <= 0) {
			if (dy > 0) {
				sprite.setBox(12, 40, 9, 3);
				if (sprite.collidesWithTiles(GameMain.lGround, false)) {
					aiFlags |= 65;
					targetRow = sprite.tileY;
				}
			}
			return aiFlags != 0;
		}
		owner = null;
		// owner becomes the first visible member of group 6 that overlaps the body, scanning from
		// the end of the group.
		sprite.setBox(10, 1, 13, 42);
		Creature[] group = GameMain.actors[6];
		int idx = GameMain.groupSize[6];
		while (--idx >= 0)
			if (group[idx].onScreen && sprite.collidesWith(group[idx].sprite, false)) {
				owner = group[idx];
				aiFlags |= 2;
				break;
			}
		if (sprite.collidesWithTiles(GameMain.lGround, false))
			aiFlags |= 1;
		if (owner != null) {
			Sprite mSprite = owner.sprite;
			switch (owner.typeCode >> 5) {
			case 4:
			case 5:
			case 6:
				// The foot strip grows with fall speed, at least 4 pixels, so a fast fall cannot
				// pass through the top in one step.
				int abs = Math.abs(dy);
				if (abs < 4)
					abs = 4;
				sprite.setBox(12, 43 - abs, 9, abs);
				if (sprite.collidesWith(mSprite, false))
					aiFlags |= 16;
				break;
			case 10:
				aiFlags |= 4;
				break;
			case 11:
				if (owner.facingLeft) {
					sprite.setBox(12, 1, 9, 42);
					// Kind 11 is tested with a box inset 2 pixels on each side: overlap gives 8, a
					// side touch gives 4. The box is then put back to the shape readState set,
					// starting dy pixels down.
					mSprite.setBox(2, 0, owner.width - 4, owner.height);
					aiFlags |= sprite.collidesWith(mSprite, false) ? 8 : 4;
					mSprite.setBox(0, owner.dy, owner.width, owner.height - owner.dy);
				} else
					aiFlags |= 8;
				break;
			}
		}
		if ((aiFlags & 1) != 0) {
			// Wall probe: a 2-pixel strip on the leading edge of the body. A hit records the
			// wall's tile column.
			sprite.setBox(10 + (facingLeft ? 0 : 11), 4, 2, 36);
			if (sprite.collidesWithTiles(GameMain.lGround, false)) {
				aiFlags |= facingLeft ? 128 : 256;
				targetCol = sprite.tileX;
			}
			// A 3-pixel strip at the feet when falling or at the head otherwise records the tile
			// row.
			sprite.setBox(12, 1 + (dy > 0 ? 39 : 0), 9, 3);
			if (sprite.collidesWithTiles(GameMain.lGround, false)) {
				aiFlags |= dy > 0 ? 64 : 32;
				targetRow = sprite.tileY;
			}
		}
		return aiFlags != 0;
	}

	/**
	 * Runs the player every speed ms: refills power, advances the current action, applies gravity,
	 * then resolves tiles and platforms from scanSurroundings and clamps the position.
	 */
	void updatePlayer() throws Exception {
		if (SoundCanvas.lastFrameTime - lastMove < speed)
			return;
		lastMove = SoundCanvas.lastFrameTime;
		sprite.nextFrame();
		tick++;
		byte oldPower = power;
		int slowStep;
		// slowStep is 1 on every third update. It drives the power refill and the shield's drain.
		if ((slowStep = ++slowTick >= 3 ? 1 : 0) != 0) {
			slowTick = 0;
			if (++power > 35)
				power = 35;
		}
		switch (state) {
		case 1:
			moveHorizontal();
			break;
		case 2:
			if (tick == sprite.getFrameCount()) {
				facingLeft = !facingLeft;
				sprite.setFrames(frames[facingLeft ? 23 : 9]);
			}
			if (tick == sprite.getFrameCount() << 1)
				transition(facingLeft && goLeft || !facingLeft && goRight ? 1 : 0);
			break;
		case 3:
			// Death ends one frame before the last, then either restarts or opens the menu,
			// depending on GameMain.canContinue.
			if (tick == sprite.getFrameCount() - 1) {
				onScreen = false;
				GameMain.checkSave();
				if (GameMain.canContinue) {
					GameMain.resetGame();
				} else {
					GameMain.GS = 7;
					GameMain.showGameMenu();
				}
			}
			break;
		case 4:
			if (tick == sprite.getFrameCount()) {
				// The shot leaves on the last frame of the throw animation, and spawnLimit 32000
				// lets it fly through ground tiles.
				spawnLimit = 32000;
				GameMain.addActor((byte) 0, spawnChild());
				spawnLimit = -32000;
				power -= 11;
				GameMain.redrawPending = true;
				if (GameMain.soundOn)
					GameMain.playSound(1);
				transition(0);
			}
			break;
		case 5:
			if (tick == sprite.getFrameCount()) {
				transition(6);
				dx = 8;
				dy = -11;
			}
			break;
		case 6:
			if (goLeft || goRight)
				moveHorizontal();
			// Air frame from vertical speed: 0 while rising fast, 1 near the apex (|dy| at most
			// 2), and 2 while falling.
			sprite.setFrame(Math.abs(dy) <= 2 ? 1 : dy > 2 ? 2 : 0);
			break;
		case 7:
			if (tick == sprite.getFrameCount()) {
				if (actionHeld)
					transition(5);
				else if (goLeft)
					transition(13);
				else if (goRight)
					transition(12);
				else
					transition(posX % 8 <= 3 ? 0 : 8);
			}
			break;
		case 8:
			moveHorizontal();
			if (posX % 8 <= 3)
				transition(0);
			break;
		case 9:
			if (tick == sprite.getFrameCount()) {
				transition(0);
				// State 10 has no case here, so the player stays put until paintEffect ends the
				// effect with transition 0 or 15.
				state = 10;
				power -= 11;
				switch (mode = actionIndex) {
				case 0:
					actionIndex = 0;
					break;
				case 1:
					// Mode 1 starts with only slot 0 live at frame 0 and every later slot marked
					// -1.
					int length = slots.length;
					while (--length > 0)
						slots[length] = -1;
					slotIndex = 0;
					slots[0] = 0;
					actionIndex = 0;
					break;
				case 2:
					// Mode 2 rains the template with typeCode 55, and its slot is kept in
					// actionIndex.
					actionIndex = findTypeSlot(55);
					break;
				}
				lastHit = SoundCanvas.lastFrameTime;
				if (GameMain.soundOn)
					GameMain.playSound(4);
			}
			break;
		case 11:
			if (slowStep != 0 && (power -= 2) <= 0) {
				power = 0;
				transition(15);
			}
			break;
		}
		GameMain.redrawPending |= oldPower != power;
		// Gravity adds 3 per step, or 2 right after the feet touched ground, capped at 8. A jump
		// from -11 runs -8, -5, -2, 1, 4, 7, 8.
		if ((dy += (aiFlags & 64) != 0 ? 2 : 3) > 8)
			dy = 8;
		prevY = y;
		sprite.y = y += dy;
		int prevFlags = aiFlags;
		if (scanSurroundings()) {
			if ((aiFlags & 1) != 0) {
				int moveOn = 1;
				if ((aiFlags & 32) != 0) {
					dy = 0;
					// Head bump: the player is placed just below the tile row that was hit and
					// stops rising.
					y = (targetRow + 1) * GameMain.lGround.tileHeight;
					moveOn = 0;
				} else if ((aiFlags & 64) != 0) {
					// On a hard landing or the first contact, the held direction decides between
					// walking and idling.
					if (dy >= 3 || (prevFlags & 64) == 0) {
						if (goRight)
							transition(12);
						else if (goLeft)
							transition(13);
						else if (state != 3)
							transition(0);
					}
					dy = 0;
					// Feet are snapped to the top of the tile row, and a landing animation plays
					// only when the net move this step was downward and not on a platform top.
					y = targetRow * GameMain.lGround.tileHeight - height;
					if (hp > 0 && y > prevY && (aiFlags & 16) == 0)
						transition(7);
				}
				// Walls stop the player only while walking, idle or airborne, and not when
				// standing on an object of group 6 whose top matches the probed tile row.
				if (moveOn != 0 && (state == 1 || state == 8 || state == 0 || state == 6)
						&& !((aiFlags & 16) != 0 && owner.y + owner.dy == sprite.tileY * GameMain.lGround.tileHeight)) {
					if ((aiFlags & 128) != 0 && facingLeft) {
						// The body box starts at x 10, so this puts its left edge on the wall
						// tile's right edge. The -24 on the right side leaves its right edge one
						// pixel short of the wall.
						posX = (targetCol + 1) * GameMain.lGround.tileWidth - 10;
						if ((aiFlags & 64) != 0 && y < prevY && (aiFlags & 16) == 0)
							y += GameMain.lGround.tileHeight;
						transition(0);
					} else if ((aiFlags & 256) != 0 && !facingLeft) {
						posX = targetCol * GameMain.lGround.tileWidth - 24;
						if ((aiFlags & 64) != 0 && y < prevY && (aiFlags & 16) == 0)
							y += GameMain.lGround.tileHeight;
						transition(0);
					}
				}
			}
			if ((aiFlags & 2) != 0) {
				if ((aiFlags & 16) != 0 && (aiFlags & 64) == 0) {
					// The player rides the object: feet go to its box top, and selected makes
					// updateMove carry the player along.
					y = owner.y + owner.dy - height;
					if (selected != owner) {
						if (state != 1)
							transition(0);
						if (dy > 4)
							transition(7);
					}
					GameMain.scrollLocked = false;
					selected = owner;
					dy = 0;
				}
				if ((aiFlags & 4) != 0) {
					// With side contact, the player is pushed out to the object's side when moving
					// toward it past its centre.
					int offsetX = owner.posX - posX + (owner.width - 33 >> 1);
					if (facingLeft && offsetX < 0) {
						posX = owner.posX + owner.width - 10;
						transition(0);
					}
					if (!facingLeft && offsetX > 0) {
						posX = owner.posX - 24;
						transition(0);
					}
				}
				if ((aiFlags & 8) != 0 && state != 3 && GameMain.vulnerable && !shielded)
					transition(3);
			} else {
				owner = null;
				selected = null;
			}
		} else {
			selected = null;
			// Losing ground or a platform top (80 is 16 and 64) while falling switches to the
			// airborne state.
			if ((prevFlags & 80) != 0 && dy > 0 && hp > 0)
				transition(6);
		}
		// The scroll lock set at takeoff ends once the player falls back to the jump's start row
		// or rises above the camera top.
		if (GameMain.scrollLocked && (savedRow <= y || y + 1 < GameMain.camy))
			GameMain.scrollLocked = false;
		sprite.setPosition(posX, y);
		if (y > GameMain.lGround.height && state != 3)
			transition(3);
	}

	/**
	 * Moves by dx in the facing direction and stops at the map edges with dx zeroed.
	 */
	void moveHorizontal() {
		posX += facingLeft ? -dx : dx;
		if (facingLeft) {
			if (posX < 0) {
				posX = 0;
				dx = 0;
				transition(0);
			}
		} else if (posX > GameMain.lGround.width - width) {
			posX = GameMain.lGround.width - width;
			dx = 0;
			transition(0);
		}
		sprite.x = posX;
	}

	void updateSpawner() {
		// For kind 8, readState turned width and height into right and bottom edges, so they are
		// passed as the far corner.
		onScreen = Game.rectsIntersect(GameMain.camx, GameMain.camy, GameMain.camx1, GameMain.camy1, posX, y, width, height);
		if (SoundCanvas.lastFrameTime - lastMove < 100L) {
			return;
		}
		lastMove = SoundCanvas.lastFrameTime;
		sprite.nextFrame();
		if (onScreen) {
			switch (state) {
			case 0:
				// After range ms it builds a child that paint shows in place, and after a further
				// speed ms it releases the child as a live actor.
				if (SoundCanvas.lastFrameTime - stateTime >= range) {
					owner = spawnChild();
					owner.sprite.setPosition(owner.posX, owner.y);
					stateTime = SoundCanvas.lastFrameTime;
					state = 1;
				}
				break;
			case 1:
				if (SoundCanvas.lastFrameTime - stateTime >= speed) {
					GameMain.addActor((byte) 0, owner);
					stateTime = SoundCanvas.lastFrameTime;
					state = 0;
				}
				break;
			}
		}
	}

	void toggleState() {
		sprite.setFrame(state = (byte) (state == 0 ? 1 : 0));
	}

	void updateVisibility() {
		onScreen = Game.rectsIntersect(GameMain.camx, GameMain.camy, GameMain.camx1, GameMain.camy1, posX, y, width, height);
	}

	Creature spawnChild() {
		// The shot's facingLeft flag is true only for a kind 2 shooter, so updateShot knows whom
		// it may hit. Kind 8 shooters never mirror dx.
		Creature child = createFromTemplate(templates[typeId][3], typeCode >> 5 == 2, typeCode >> 5 != 8 && facingLeft);
		// The child starts one step behind the template offset (bytes 6 and 7 by facing, byte 5
		// for y). Its first move in updateShot lands it on the offset.
		child.posX = posX + templates[typeId][facingLeft ? 7 : 6] - child.dx;
		child.y = y + templates[typeId][5];
		return child;
	}

	/**
	 * Spawns one burst piece per sprite index in the list, around the parent's centre. Offsets and
	 * speeds fall in (-spread, spread) because nextInt() % spread can be negative, and dy is
	 * forced to zero or less so pieces start upward or level.
	 */
	static void spawnGroup(Creature parent, byte[] spawnIds, boolean still, boolean attached) {
		int cx = parent.posX + (parent.width >> 1);
		int cy = parent.y + (parent.height >> 1);
		int spread = attached ? 16 : 8;
		int idx = spawnIds.length;
		while (--idx >= 0) {
			SpriteSheet sheet = GameMain.sprdat[spawnIds[idx]];
			Creature child = new Creature(sheet);
			child.posX = cx + random.nextInt() % spread;
			child.y = cy + random.nextInt() % spread;
			child.dx = still ? 0 : (byte) (random.nextInt() % spread);
			int rnd = random.nextInt() % spread;
			child.dy = still ? 0 : (byte) (rnd > 0 ? -rnd : rnd);
			if (attached)
				child.owner = parent;
			// stateTime starts the 3000 ms lifetime that updateParticle enforces.
			child.stateTime = child.lastMove = SoundCanvas.lastFrameTime;
			GameMain.addActor((byte) 1, child);
		}
	}

	/**
	 * Kind 0 entries are just a length and sprite ids, used as burst lists. Other kinds read frame
	 * sets, then a template laid out as byte 0 sprite index, bytes 1 and 2 from shorts, a linked
	 * template slot in byte 3 (kind 3 also byte 4), and the rest raw. Kind 3's raw tail holds the
	 * shot offsets in bytes 5 to 7, dx in 8 and hp in 9.
	 */
	static void loadTemplate(short id, int slot, DataInputStream stream) throws Exception {
		int kind = id >> 5;
		if (kind == 0) {
			short len;
			byte[] tmpl;
			templates[slot] = tmpl = new byte[len = stream.readByte()];
			int pos = 0;
			while (pos < len) {
				tmpl[pos++] = GameMain.findSpriteIndex(stream.readShort());
			}
			return;
		}
		short frameSetCount;
		if ((frameSetCount = stream.readShort()) != 0) {
			frameSets[slot] = new byte[frameSetCount][];
			int fi = 0;
			while (fi < frameSetCount) {
				short frameLen;
				byte[] frame = new byte[frameLen = stream.readShort()];
				int k = 0;
				while (k < frameLen)
					frame[k++] = (byte) stream.readInt();
				frameSets[slot][fi++] = frame;
			}
		}
		byte[] tmpl;
		short spriteId;
		templates[slot] = tmpl = new byte[tableSizes[kind << 1]];
		int pos = 0;
		tmpl[pos++] = GameMain.findSpriteIndex(spriteId = stream.readShort());
		tmpl[pos++] = (byte) stream.readShort();
		tmpl[pos++] = (byte) stream.readShort();
		if (kind == 1 || kind == 3 || kind == 2 || kind == 8 || kind == 4) {
			tmpl[pos++] = findTypeSlot(stream.readShort());
			if (kind == 3)
				tmpl[pos++] = findTypeSlot(stream.readShort());
		}
		short speedCount;
		if ((speedCount = tableSizes[1 + (kind << 1)]) > 0) {
			short[] speeds = parameters[slot] = new short[speedCount];
			int si = 0;
			while (si < speedCount)
				speeds[si++] = stream.readShort();
		}
		if (pos < tmpl.length)
			Game.readBytes(stream, tmpl, pos, tmpl.length - pos);
		// Kind 1 with sprite id below 1024 uses frame set 0 for both directions, since setPhase
		// takes set 1 for leftward motion.
		if (kind == 1 && spriteId < 1024)
			frameSets[slot][1] = frameSets[slot][0];
	}

	/**
	 * Builds a moving actor from a template slot: speed from parameters[0], dx from byte 4
	 * (negated when mirrored), dy from byte 5, then phase 0 sets its frames and swept box.
	 */
	static Creature createFromTemplate(int templateId, boolean facingLeft, boolean mirrored) {
		short[] speeds = parameters[templateId];
		byte[] tmpl = templates[templateId];
		Creature created = new Creature(GameMain.sprdat[tmpl[0]]);
		created.typeId = (byte) templateId;
		created.frames = frameSets[templateId];
		created.speed = speeds[0];
		created.typeCode = typeIds[templateId];
		created.facingLeft = facingLeft;
		created.dy = tmpl[5];
		created.dx = tmpl[4];
		if (mirrored)
			created.dx = (byte) -created.dx;
		created.onScreen = true;
		// The caller sets spawnLimit beforehand to choose the map-hit threshold (see
		// updateShot).
		created.axisPos = spawnLimit;
		created.setPhase(0);
		return created;
	}

	/**
	 * Releases the sprite and any owner chain, then drops the references.
	 */
	void release() {
		if (sprite != null)
			sprite.release();
		if (owner != null)
			owner.release();
		owner = null;
		frames = null;
		sprite = null;
	}

	/**
	 * Empties every table so a later loadAll starts fresh.
	 */
	static void clearTemplates() {
		if (typeIds != null) {
			int length = typeIds.length;
			while (--length >= 0) {
				templates[length] = null;
				parameters[length] = null;
				byte[][] fs = frameSets[length];
				frameSets[length] = null;
				if (fs != null) {
					int length1 = fs.length;
					while (--length1 >= 0)
						fs[length1] = null;
				}
			}
		}
		typeIds = null;
		templates = null;
		parameters = null;
		frameSets = null;
	}

	/**
	 * Reads the typeCode, finds its template slot, and lets readState(stream, slot) read the
	 * kind's level data.
	 */
	static Creature readCreature(DataInputStream stream) throws Exception {
		short typeCode = stream.readShort();
		byte slot = findTypeSlot(typeCode);
		byte[] tmpl = templates[slot];
		Creature creature = new Creature(GameMain.sprdat[tmpl[0]]);
		creature.frames = frameSets[slot];
		creature.typeCode = typeCode;
		creature.readState(stream, slot);
		return creature;
	}

	/**
	 * Linear search from the end. Returns -1 when typeCode is not listed.
	 */
	static byte findTypeSlot(int typeCode) {
		byte idx = (byte) typeIds.length;
		do {
			idx--;
		} while (idx >= 0 && typeCode != typeIds[idx]);
		return idx;
	}

	/**
	 * Sets up an actor from level data for its kind and resets lastMove so its first update is
	 * throttled from now.
	 */
	void readState(DataInputStream stream, byte id) throws Exception {
		typeId = id;
		sprite.setPosition(posX = stream.readShort(), y = stream.readShort());
		sprite.setBox(0, 0, width, height);
		short[] speeds = parameters[id];
		byte[] tmpl = templates[id];
		int kind = typeCode >> 5;
		switch (kind) {
		case 2:
			facingLeft = stream.readBoolean();
			actionHeld = fireHeld = goRight = goLeft = shielded = false;
			hp = tmpl[4];
			speed = speeds[0];
			defeated = 0;
			mode = -1;
			power = 35;
			transition(0);
			break;
		case 3:
			minPos = stream.readShort();
			maxPos = stream.readShort();
			axisPos = stream.readShort();
			facingLeft = stream.readBoolean();
			dx = tmpl[8];
			// The enemy's walk step is |dx|, while the sign of dx picks its axis in updateAi.
			dy = (byte) Math.abs(dx);
			speed = speeds[0];
			range = speeds[1];
			hp = tmpl[9];
			stateTime = 0;
			changeState(minPos == maxPos ? 0 : 1);
			break;
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
			minPos = stream.readShort();
			maxPos = stream.readShort();
			axisPos = stream.readShort();
			if (kind != 11) {
				// Kind 10 starts toward minPos unless it already sits there. Other kinds need
				// axisPos to equal maxPos as well, and minPos equal to maxPos yields state 3,
				// which never moves.
				facingLeft = minPos - axisPos != 0;
				if (kind != 10)
					facingLeft &= maxPos - axisPos == 0;
			} else
				facingLeft = tmpl[5] != 0;
			state = minPos == maxPos ? (byte) 3 : facingLeft ? (byte) 1 : (byte) 2;
			int isFour = kind == 4 ? 1 : 0;
			dx = tmpl[isFour != 0 ? 4 : 3];
			dy = tmpl[isFour != 0 ? 5 : 4];
			if (kind != 10)
				facingLeft = tmpl[5] != 0;
			if (isFour != 0) {
				range = speeds[0];
				hp = tmpl[3];
				stateTime = 0L;
				// Kind 4 spreads its frames over range ms. See updateMove for the thresholds.
				speed = (short) (range / sprite.frameCount);
				tick = speed;
			}
			// The collision box starts dy pixels down, and the player's feet snap to that same
			// line.
			sprite.setBox(0, dy, width, height - dy);
			break;
		case 7:
			dy = tmpl[3];
			break;
		case 8:
			range = speeds[0];
			speed = speeds[1];
			state = 0;
			// Width and height become the right and bottom edges used by the visibility checks.
			width += posX;
			height += y;
			break;
		case 9:
			sprite.setFrame(state = stream.readByte());
			maxPos = stream.readShort();
			// maxPos indexes group 6, and state 0 here stops that object.
			if (state == 0)
				GameMain.actors[6][maxPos].setState((byte) 0);
			width += posX;
			height += y;
			break;
		default:
			break;
		}
		lastMove = SoundCanvas.lastFrameTime;
	}

	/**
	 * Restores a save made by saveState on an actor already set up by readState(stream, id). The
	 * leading typeCode is read and discarded.
	 */
	void readState(DataInputStream stream) throws Exception {
		stream.readShort();
		sprite.setPosition(posX = stream.readShort(), y = stream.readShort());
		switch (typeCode >> 5) {
		case 2:
			facingLeft = stream.readBoolean();
			collectedKeys = stream.readShort();
			defeated = stream.readShort();
			kills = stream.readShort();
			score = stream.readShort();
			break;
		case 3:
			facingLeft = stream.readBoolean();
			if (stream.readBoolean())
				state = 3;
			// A dead enemy stays hidden and skips its state reset.
			onScreen = state != 3;
			axisPos = stream.readShort();
			if (state != 3)
				changeState(minPos == maxPos ? 0 : 1);
			break;
		case 5:
		case 6:
		case 10:
		case 11:
			state = stream.readByte();
			prevState = stream.readByte();
			axisPos = stream.readShort();
			if (typeCode >> 5 == 10)
				facingLeft = y == maxPos;
			break;
		case 9:
			sprite.setFrame(state = stream.readByte());
			break;
		}
	}

	/**
	 * Draws kind extras under the sprite: the player's special effect, a line from minPos for
	 * enemies on the vertical axis, a spawner's pending child, and a column of layer 5 tiles from
	 * minPos down to kinds 10 and 11 when dy is 1.
	 */
	void paint(Graphics graphics) {
		int centerX, endY;
		switch (typeCode >> 5) {
		case 2:
			if (mode > -1)
				paintEffect(graphics);
			break;
		case 3:
			if (dx < 0) {
				graphics.setColor(1727848);
				centerX = posX + (width >> 1);
				endY = y + (height >> 1);
				graphics.drawLine(centerX, minPos, centerX, endY);
			}
			break;
		case 8:
			if (state == 1)
				owner.sprite.paint(graphics);
			break;
		case 10:
		case 11:
			if (dy == 1) {
				Sprite layer = GameMain.layers[5];
				layer.setPosition(posX + (width - layer.totalWidth >> 1), minPos);
				while (layer.y < y) {
					layer.paint(graphics);
					layer.y += layer.totalHeight;
				}
			}
			break;
		}
		sprite.paint(graphics);
	}

	void paintEffect(Graphics graphics) {
		switch (mode) {
		case 0: {
			Sprite fx = GameMain.layers[6];
			fx.setPosition(target.posX + (target.width - fx.totalWidth >> 1), GameMain.camy);
			// One more beam segment is drawn each frame. With the target three segments below the
			// camera top, the hit lands on the third frame, when three segments reach it.
			int count = ++actionIndex;
			do {
				if (--count < 0)
					return;
				fx.paint(graphics);
			} while ((fx.y += fx.totalHeight) < target.y);
			// The player returns to idle, and a shield ends through action 15.
			if (hp > 0)
				transition(state == 11 ? 15 : 0);
			if ((target.hp -= 20) <= 0)
				target.changeState(3);
			else
				target.changeState(6);
			target = null;
			mode = -1;
			break;
		}
		case 1: {
			Sprite fx = GameMain.layers[7];
			fx.setBox(0, 0, fx.totalWidth, fx.totalHeight);
			int step, offset;
			if (facingLeft) {
				// Segments sit 30 pixels apart. Facing right, the first one is 33 pixels past
				// dropX.
				offset = (step = -30) * (slotIndex + 1);
			} else
				offset = slotIndex * (step = 30) + 33;
			fx.x = dropX + offset;
			byte maxCount = (byte) fx.frameCount;
			// Every 150 ms each live segment advances one frame and one new segment starts. A
			// segment reaching the last frame retires by moving slotIndex on, and the effect ends
			// once the oldest live segment leaves the camera.
			if (SoundCanvas.lastFrameTime - lastHit > 150L) {
				lastHit = SoundCanvas.lastFrameTime;
				if (fx.x >= GameMain.camx1 || fx.x <= GameMain.camx) {
					if (!goLeft && !goRight && hp > 0)
						transition(state == 11 ? 15 : 0);
					mode = -1;
					return;
				}
				int slot = slotIndex;
				if (++slots[slot] >= maxCount)
					slotIndex++;
				while (slot < slots.length - 1) {
					slot++;
					if (slots[slot] == -1 && slots[slot + 1] == -1)
						break;
					slots[slot]++;
				}
				slots[slot]++;
			}
			fx.y = dropY;
			int slot = slotIndex;
			while ((fx.currentFrame = slots[slot]) >= 0) {
				fx.paint(graphics);
				slot++;
				fx.x += step;
			}
			// Only the last drawn segment, the front of the wave, damages enemies: 20 hp, or stun
			// through state 8.
			fx.x -= step;
			Creature[] group = GameMain.actors[5];
			int idx = GameMain.groupSize[5];
			while (--idx >= 0) {
				Creature enemy;
				if ((enemy = group[idx]).onScreen && fx.collidesWith(enemy.sprite, false)) {
					if ((enemy.hp -= 20) <= 0)
						enemy.changeState(3);
					else
						enemy.changeState(8);
				}
			}
			break;
		}
		case 2:
			// For 3000 ms a shot is spawned every 100 ms at the camera top within 87 pixels of its
			// centre. spawnLimit at the player's feet makes each shot land on ground only at that
			// level or lower.
			if (SoundCanvas.lastFrameTime - lastHit < 3000L) {
				if (SoundCanvas.lastFrameTime - lastSpawn > 100L) {
					spawnLimit = (short) (y + height);
					Creature spawned = createFromTemplate(actionIndex, true, false);
					spawnLimit = -32000;
					spawned.posX = (GameMain.camx + GameMain.camx1 >> 1) + random.nextInt() % 88;
					spawned.y = GameMain.camy;
					GameMain.addActor((byte) 0, spawned);
					lastSpawn = SoundCanvas.lastFrameTime;
				}
			} else {
				if (!goLeft && !goRight && hp > 0)
					transition(state == 11 ? 15 : 0);
				mode = -1;
			}
			break;
		}
	}

	// Reads every template listed in typeIds from the object pack
	static void loadAll() throws Exception {
		parameters = new short[typeIds.length][];
		templates = new byte[typeIds.length][];
		frameSets = new byte[typeIds.length][][];
		int slot = 0;
		Game.selectPak("/obj.pak");
		for (; slot < typeIds.length; slot++) {
			short id = typeIds[slot];
			// The loop only moves forward, so each id is found by stepping past the chunks before
			// it.
			while (id != Game.currentId)
				Game.advanceChunk();
			loadTemplate(id, slot, Game.nextChunk());
		}
		Game.closePak();
	}

	/**
	 * Writes typeCode and position, then the kind's mutable fields. Kinds without a case save only
	 * position.
	 */
	void saveState(DataOutputStream stream) throws Exception {
		stream.writeShort(typeCode);
		stream.writeShort(posX);
		stream.writeShort(y);
		switch (typeCode >> 5) {
		case 2:
			stream.writeBoolean(facingLeft);
			stream.writeShort(collectedKeys);
			stream.writeShort(defeated);
			stream.writeShort(kills);
			stream.writeShort(score);
			break;
		case 3:
			stream.writeBoolean(facingLeft);
			stream.writeBoolean(state == 3);
			stream.writeShort(axisPos);
			break;
		case 5:
		case 6:
		case 10:
		case 11:
			stream.writeByte(state);
			stream.writeByte(prevState);
			stream.writeShort(axisPos);
			break;
		case 9:
			stream.writeByte(state);
			break;
		}
	}
}
