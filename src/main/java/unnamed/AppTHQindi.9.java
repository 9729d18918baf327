package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet
 */
public class AppTHQindi extends MIDlet implements GameListener, PlayerListener, Runnable {
	public static MainCanvas canvas;
	public static byte[] buffer;
	public static AppTHQindi instance;
	public static int levelIndex;
	private static Image logoImage;
	public static int screenWidth;
	public static int levelWidth;
	private static final byte[] keyTable;
	private static int animTick;
	private static int flags;
	private static int clipHeight;
	public static int[] entityWidths;
	private static boolean cellChanged;
	private static boolean soundOn;
	private static byte[][] kerningData;
	public static int focusIndex;
	private static long startTime2;
	private static int adlerLow;
	private static int cameraY;
	private static int[] opSlots;
	private static int cameraY2;
	private static boolean gameOver;
	private static boolean busyFlag;
	private static boolean changingState;
	public static final boolean[] dirtyFlags;
	public static final int cameraSpan;
	public static int frameIndex3;
	public static int cameraX;
	public static int cameraY3;
	public static int lastJump;
	public static int cameraLimit;
	public static final int cameraTop;
	public static int[] xPos;
	public static int[] yPos;
	public static int[] health;
	public static int[] columnWidths;
	public static int[] colors;
	public static byte[] entityType;
	public static byte[] entityHealth2;
	public static byte[] behavior;
	public static int[] animFrame4;
	public static boolean[] entityActive;
	public static int objCount;
	public static int[] minHeight;
	public static int[] cursorPositions;
	public static boolean canAct;
	public static int pendingAction;
	public static boolean hasBonus;
	public static boolean hasExtra;
	public static int cursorX2;
	public static int[] activeSet;
	public static short[] colorTable;
	public static boolean hitTarget;
	public int livesLeft;
	public int[] menuFlags;
	public static boolean fadeActive;
	public static boolean defaultFacing;
	public int lastSlot;
	public static Image logoImage2;
	public int bonusPoints;
	public boolean inShop;
	public boolean facingRight;
	public boolean canJump;
	public boolean onGround;
	public byte jumpPhase;
	public byte playerState;
	public byte currentAnim;
	public int playerX;
	public int playerY;
	public int lives2;
	public int coins;
	public int bonusValue;
	public int currentValue;
	public int colLast;
	public int landingTile;
	public int jumpTimer;
	public int fallSpeed;
	public int hitTimer;
	public int bufferPos;
	public int offsetY;
	public int animFrame;
	private static boolean exitRequested;
	private boolean isFalling;
	public static final int playerWidth;
	public static final int screenWidth2;
	public static final int screenHeight;
	public static boolean atStart;
	public static boolean hasSound;
	public static int ammo;
	public static int coinCount;
	public static int currentScore;
	public static boolean hasWarning;
	public static int targetIndex;
	public static int targetX;
	public static int targetY;
	public static int cooldownTicks;
	public static int delay;
	public static boolean isSwinging;
	public static int[][] offsetTableA;
	public static int[][] gridValues;
	public int flashTimer3;
	public int fallbackTime;

	public final void updateWalker2(int index) {
		int toPlayerX = xPos[index] - playerX;
		if (abs(toPlayerX) < 600000 && entityHealth2[index] == 0 && behavior[index] != 4) {
			// health holds the walk direction here, 1 for +x and 0 for -x. The walker turns when a
			// wall is a quarter width ahead or there is no ground one unit ahead.
			boolean blocked3 = hitsSolidTile(index, (health[index] == 1) ? (getEntityWidth(index) >> 2) : (-(getEntityWidth(index) >> 2)), 0, false, false);
			boolean groundAhead = hitsSolidTile(index, (health[index] == 1) ? 1 : -1, 3, true, true);
			if (blocked3 || !groundAhead) {
				health[index] = 1 - health[index];
				setEntityState(index, (byte) 0);
			} else if (behavior[index] == 0 || behavior[index] == 1) {
				setEntityState(index, (byte) 2);
			}
			int oldDirection = health[index];
			int spd = 2;
			int toPlayerY = yPos[index] - playerY;
			if (abs(toPlayerX) < 300000 && abs(toPlayerY) < 150000) {
				if (toPlayerX < 0) {
					health[index] = 1;
				} else {
					health[index] = 0;
				}
				spd = 3;
			} else {
				int zone = colors[index];
				if (zone != -1) {
					int current = clampValue(0, fromFixedPoint(xPos[index]) / 16);
					if (current < itemTypes[zone]) {
						health[index] = 1;
					}
					if (current > cursorPositions[zone]) {
						health[index] = 0;
					}
				}
			}
			// A tick in which the direction changed does not move the walker, so each turn costs
			// one frame.
			if (oldDirection == health[index]) {
				xPos[index] += ((health[index] == 1) ? 1 : -1) * 2000 * spd;
			}
			if (touchesPlayer(index)) {
				setEntityState(index, (byte) 1);
				entityHealth2[index] = 15;
			}
		}
		// The attack counter starts at 15. At 11 a type-27 shell is spawned facing the same way,
		// and the counter then skips to 10. If no slot is free it stays at 11 and retries every
		// tick.
		if (entityHealth2[index] > 0) {
			if (entityHealth2[index] == 11) {
				int n3 = allocEntity((byte) 27, xPos[index], yPos[index]);
				if (n3 != -1) {
					health[n3] = health[index];
					entityHealth2[index] = 10;
				}
			} else if (entityHealth2[index] > 0) {
				--entityHealth2[index];
			}
		}
		if (touchesPlayer(index) && !inShop && playerState == 1) {
			setEntityParams(xPos[index], yPos[index], 5, entityHealth2[index]);
			freeSlot(index);
			drawEdge(xPos[index], yPos[index], 256, 5);
		}
	}

	public final void advanceShell(int i) {
		int i2 = health[i] == 0 ? -1 : 1;
		// columnWidths remembers the start x on the first tick, with 0 meaning not yet recorded.
		// At 10000 per tick the shell passes the 50000 limit and is freed on its 6th tick.
		if (columnWidths[i] == 0) {
			columnWidths[i] = xPos[i];
		}
		xPos[i] += i2 * 10000;
		if (touchesPlayer(i)) {
			freeSlot(i);
			loseLife();
		}
		if (abs(columnWidths[i] - xPos[i]) > 50000) {
			freeSlot(i);
			return;
		}
	}

	public final void updateShooter2(int index) {
		int direction = 0;
		int dX = xPos[index] - playerX;
		int dY = yPos[index] - playerY;
		if (dX > 0) {
			direction = 0;
			entityHealth2[index] = 0;
		} else {
			direction = 1;
			entityHealth2[index] = 1;
		}
		// entityHealth2 mirrors the facing: 0 when the player is to the left, 1 when to the right.
		if (abs(dX) < 330000 && abs(dY) < 200000 && behavior[index] != 4) {
			if (health[index] < 1) {
				// The projectile spawns 50000 ahead and a third of the height up, with ±25000
				// horizontal speed and -2800 vertical speed. updateDropper then adds 375 to the
				// vertical speed every tick.
				int slot = allocEntity((byte) 7, xPos[index] + ((direction != 0) ? 50000 : -50000), yPos[index] - getEntityHeight(index) / 3);
				if (slot != -1) {
					health[slot] = ((direction != 0) ? 25000 : -25000);
					columnWidths[slot] = -2800;
				}
				setEntityState(index, (byte) 2);
				// This reloads 55 ticks after each shot; below 13 the shooter shows state 1 as a
				// warning.
				health[index] = 55;
				playEffect(18, 100);
			} else if (health[index] < 13) {
				setEntityState(index, (byte) 1);
			}
			if (health[index] > 0) {
				--health[index];
			}
			if (touchesPlayer(index)) {
				if (!inShop && playerState == 1) {
					setEntityParams(xPos[index], yPos[index], 6, entityHealth2[index]);
					freeSlot(index);
					drawEdge(xPos[index], yPos[index], 256, 5);
				} else {
					loseLife();
				}
			}
		}
	}

	public final void updateBoss(int index) {
		int direction = 0;
		int dX = xPos[index] - playerX;
		int dY = yPos[index] - playerY;
		if (dX > 0) {
			direction = 0;
			entityHealth2[index] = 0;
		} else {
			direction = 1;
			entityHealth2[index] = 1;
		}
		// n4 is the launch speed, growing with horizontal distance (200000 away gives 10000), and
		// n3 is the minimum firing range. With the player to the right and currentAnim 1, facing
		// away multiplies speed by 2.5 (to 25000), and facing toward divides it by 2.5 (to 4000)
		// while raising the minimum range to 300000.
		int n3 = 120000;
		int n4 = abs(xPos[index] - playerX) / 20;
		if (direction != 0 && currentAnim == 1) {
			if (facingRight) {
				n4 = n4 * 5 / 2;
			} else {
				n4 = n4 / 5 * 2;
				n3 = n3 * 5 / 2;
			}
		}
		if (abs(dX) < 400000 && abs(dX) > n3 && abs(dY) < 300000) {
			if (health[index] < 25 && behavior[index] == 0) {
				setEntityState(index, (byte) 2);
			}
			if (health[index] < 1) {
				int n5 = allocEntity((byte) 20, xPos[index], yPos[index] - (getEntityHeight(index) >> 1));
				if (n5 != -1) {
					health[n5] = ((direction != 0) ? (sinFixed(180) >> 4) : (-sinFixed(180) >> 4));
					columnWidths[n5] = cosFixed(180) >> 4;
					health[n5] = fixedMul(n4, health[n5]);
					// Fuse for the flyer: updateFlyer checks it before decrementing, so the
					// projectile explodes on its 42nd update.
					colors[n5] = 40;
					animFrame4[n5] = 262144;
					entityHealth2[n5] = ((direction != 0) ? (byte) -128 : (byte) 127);
				}
				health[index] = 50;
				setEntityState(index, (byte) 1);
			}
			if (health[index] > 0) {
				--health[index];
			}
		} else if (health[index] > 8) {
			--health[index];
		}
		if (touchesPlayer(index)) {
			if (!inShop && playerState == 1) {
				setEntityParams(xPos[index], yPos[index], 19, entityHealth2[index]);
				freeSlot(index);
				drawEdge(xPos[index], yPos[index], 256, 5);
			} else {
				loseLife();
			}
		}
	}

	public final void updateDropper(int index) {
		if (hitsSolidTile(index, 0, 0, false, true)) {
			if (entityHealth2[index] == 0) {
				drawEdge(xPos[index], yPos[index], 256, 5);
			}
			// Once on solid ground, entityHealth2 counts ticks since landing. The edge effect is
			// drawn only on the first of these ticks, and the slot is freed after 31 of them.
			++entityHealth2[index];
		} else if (entityHealth2[index] == 0) {
			xPos[index] += health[index];
			yPos[index] += columnWidths[index];
			columnWidths[index] += 375;
			if (touchesPlayer(index)) {
				freeSlot(index);
				loseLife();
			}
		}
		if (entityHealth2[index] > 30) {
			freeSlot(index);
		}
	}

	public final void updateFlyer(int index) {
		xPos[index] += health[index];
		if (health[index] < 0) {
			int tile = getCollision(fromFixedPoint(xPos[index]) / 16, fromFixedPoint(yPos[index]) / 16);
			if (isSet(tile)) {
				// On a side hit the flyer reverses, steps back by the new velocity to leave the
				// tile, and halves its speed.
				health[index] = -health[index];
				xPos[index] += health[index];
				health[index] >>= 1;
				entityHealth2[index] = (byte) ElapsedTimer.nextRandom();
			}
		} else if (health[index] > 0) {
			int tile2 = getCollision(fromFixedPoint(xPos[index]) / 16, fromFixedPoint(yPos[index]) / 16);
			if (isSet(tile2)) {
				health[index] = -health[index];
				xPos[index] += health[index];
				health[index] >>= 1;
				entityHealth2[index] = (byte) ElapsedTimer.nextRandom();
			}
		}
		yPos[index] += columnWidths[index];
		if (columnWidths[index] > 0) {
			int tileX = fromFixedPoint(xPos[index]) / 16;
			int tileY = fromFixedPoint(yPos[index]) / 16;
			if (isSet(getCollision(tileX, tileY))) {
				columnWidths[index] = -columnWidths[index];
				if (abs(columnWidths[index]) < 5000) {
					columnWidths[index] = 0;
				}
				// On landing the flyer is snapped to the top of the tile row. It bounces with a
				// quarter of the reversed speed, or stops once that speed is under 5000, and loses
				// a quarter of its horizontal speed.
				yPos[index] = toFixedPoint(tileY * 16) + (columnWidths[index] >> 1);
				columnWidths[index] >>= 2;
				health[index] -= health[index] >> 2;
				entityHealth2[index] = (byte) ElapsedTimer.nextRandom();
			}
		}
		columnWidths[index] += 1500;
		// fuse ran out: blast the player and nearby enemies
		if (colors[index] < 0) {
			if (distanceTo(playerX, playerY, index) < 80000) {
				loseLife();
			}
			for (int i = 0; i < 200; ++i) {
				if (entityType[i] != -1) {
					switch (entityType[i]) {
						case 17: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								freeSlot(i);
								break;
							}
							break;
						}
						case 19: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								setEntityParams(xPos[i], yPos[i], 19, entityHealth2[i]);
								freeSlot(i);
								break;
							}
							break;
						}
						case 5: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								setEntityParams(xPos[i], yPos[i], 5, health[i]);
								freeSlot(i);
								break;
							}
							break;
						}
						case 6: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								setEntityParams(xPos[i], yPos[i], 6, entityHealth2[i]);
								freeSlot(i);
								break;
							}
							break;
						}
					}
				}
			}
			adjustCameraY(xPos[index], yPos[index]);
			playEffect(9, 100);
			freeSlot(index);
		}
		--colors[index];
	}

	public final void updateChaser(int i) {
		int n2 = xPos[i] - playerX;
		// columnWidths acts as hit points. At 3 or fewer the chaser stops moving and only counts
		// down until it is freed.
		if (abs(n2) <= 210000 && columnWidths[i] >= 4) {
			// The sound delay scales linearly with distance over 0..1024; a chaser 105000 away
			// gives 512.
			cooldownTicks = (abs(n2) << 10) / 210000;
			if (isSet(getCollision(fromFixedPoint(xPos[i]) / 16, fromFixedPoint(yPos[i]) / 16))) {
				--columnWidths[i];
				drawEdge(xPos[i], yPos[i], 256, 5);
				playEffect(8, 100);
			} else {
				xPos[i] += health[i];
			}
			// entityHealth2 limits the chaser to one enemy hit. It returns after that hit, so
			// later slots are not checked this tick.
			if (entityHealth2[i] == 0) {
				for (int j = 0; j < 200; ++j) {
					switch (entityType[j]) {
						case 5: {
							if (entitiesOverlap(i, j)) {
								setEntityState(j, (byte) 4);
								--columnWidths[j];
								if (columnWidths[j] < 1) {
									setEntityParams(xPos[j], yPos[j], 5, health[j]);
									freeSlot(j);
									playEffect(8, 100);
								} else {
									playEffect(8, 100);
								}
								entityHealth2[i] = 1;
								drawEdge(xPos[j], yPos[j], 256, 5);
								colors[i] = 100;
								return;
							}
							break;
						}
						case 6: {
							if (entitiesOverlap(i, j)) {
								setEntityState(j, (byte) 4);
								--columnWidths[j];
								if (columnWidths[j] < 1) {
									setEntityParams(xPos[j], yPos[j], 6, entityHealth2[j]);
									freeSlot(j);
									playEffect(8, 100);
								} else {
									playEffect(8, 100);
								}
								entityHealth2[i] = 1;
								drawEdge(xPos[j], yPos[j], 256, 5);
								colors[i] = 100;
								return;
							}
							break;
						}
						case 19: {
							if (entitiesOverlap(i, j)) {
								--columnWidths[j];
								if (columnWidths[j] < 1) {
									freeSlot(j);
									setEntityParams(xPos[j], yPos[j], 19, entityHealth2[j]);
									playEffect(8, 100);
								} else {
									playEffect(8, 100);
								}
								entityHealth2[i] = 1;
								drawEdge(xPos[j], yPos[j], 256, 5);
								colors[i] = 100;
								return;
							}
							break;
						}
					}
				}
			}
		} else {
			--columnWidths[i];
			if (columnWidths[i] < 1) {
				freeSlot(i);
			}
			if (columnWidths[i] == 3 && colors[i] != 100) {
				playEffect(8, 100);
			}
		}
	}

	public final void updateLauncher(int index) {
		// Distance is measured from the scroll anchor bufferPos, not from playerX. The launcher
		// arms at 200000 and triggers at 100000, but only while it is above the player.
		int abde = abs(xPos[index] - bufferPos);
		int dY = yPos[index] - playerY;
		if (dY < 0 && abs(dY) < 300000) {
			if (abde < 200000 && entityHealth2[index] == 0) {
				entityHealth2[index] = 1;
			}
			if (abde < 100000 && entityHealth2[index] == 1) {
				entityHealth2[index] = 2;
				health[index] = frameIndex3;
			}
		}
		if (entityHealth2[index] == 2) {
			// The fall speed grows with the frames elapsed since triggering, so the launcher
			// accelerates each tick.
			yPos[index] += 3000 * (frameIndex3 - health[index]);
			if (hitsSolidTile(index, 0, 0, false, true)) {
				drawEdge(xPos[index], yPos[index] + (getEntityHeight(index) >> 1), 256, 5);
				freeSlot(index);
				return;
			}
		}
		if (touchesPlayer(index)) {
			loseLife();
		}
	}

	public final void updateObjects() {
		int count2 = 0;
		int n3 = 0;
		for (int i = 0; i < 200; ++i) {
			if (entityType[i] != -1) {
				++n3;
				entityActive[i] = false;
				boolean b = false;
				// Entities outside the map are always freed. Those more than 256 pixels from the
				// camera are skipped for this tick, and freed only when isSolid is true.
				if (!isInsideMap(i)) {
					freeSlot(i);
					b = true;
				} else if (xPos[i] < cameraX - toFixedPoint(256) || xPos[i] > cameraX + toFixedPoint(256)) {
					if (isSolid(i)) {
						freeSlot(i);
					}
					b = true;
				} else if (yPos[i] < cameraY3 - toFixedPoint(256) || yPos[i] > cameraY3 + toFixedPoint(256)) {
					if (isSolid(i)) {
						freeSlot(i);
					}
					b = true;
				}
				if (!b) {
					++count2;
					// This choice picks which of two handler sets runs for types 1, 3, 4, 9 and
					// 26; the shared switch below runs in both cases.
					if (!inShop) {
						switch (entityType[i]) {
							case 4: {
								tryUseKey(i);
								break;
							}
							case 9: {
								tryBuyItem(i);
								break;
							}
							case 26: {
								updateBomber(i);
								break;
							}
						}
					} else {
						switch (entityType[i]) {
							case 1: {
								updateWalker(i);
								break;
							}
							case 3: {
								updateShooter(i);
								break;
							}
							case 4: {
								handleExit(i);
								break;
							}
						}
					}
					switch (entityType[i]) {
						case 2: {
							updateLauncher(i);
							break;
						}
						case 5: {
							updateWalker2(i);
							break;
						}
						case 6: {
							updateShooter2(i);
							break;
						}
						case 7: {
							updateDropper(i);
							break;
						}
						case 8: {
							updateChaser(i);
							break;
						}
						case 11: {
							updateFallingBlock(i);
							break;
						}
						case 16: {
							updateOrbiter(i);
							break;
						}
						case 17: {
							updatePatrol(i);
							break;
						}
						case 18: {
							setCursor(i);
							break;
						}
						case 19: {
							updateBoss(i);
							break;
						}
						case 20: {
							updateFlyer(i);
							break;
						}
						case 27: {
							advanceShell(i);
							break;
						}
					}
					// entityActive was cleared above, so it is true only for entities updated this
					// tick.
					entityActive[i] = isNearCamera(i);
				}
			}
		}
	}

	public final void resetState() {
		attacking = false;
		atStart = false;
		coinCount = 0;
		currentScore = 0;
		ammo = 0;
		canAct = false;
	}

	public final void saveScore() {
		setUpper(lastSlot, coinCount);
	}

	public final void updatePlayer() {
		boolean jumping = false;
		// While currentAnim is 4 all input is ignored.
		int mask = getDirectionMask(false) | bonusPoints;
		if (currentAnim == 4) {
			mask = 0;
		}
		int direction = horizontalDir(mask) * 2000;
		int vert = (getTileIndex(mask) * 2000 >> 1);
		onGround = hitsCeiling();
		// These hold the position from before this tick's movement.
		lives2 = playerX;
		coins = playerY;
		if (vert == 0) {
			canJump = true;
		}
		int dirSign = facingRight ? 1 : -1;
		if (playerState == 2) {
			if (currentAnim != 4) {
				if (jumpPhase == 1) {
					jumpTimer = dirSign * 2000 * 5;
				}
				if (jumpPhase == 2) {
					jumpTimer = dirSign * 2000 * 7;
				}
			}
			if (vert < 0 && !onGround) {
				playerState = 1;
				if (jumpPhase == 2) {
					// Input of -1 gives vert -1000, so the jump starts at -22000, or -33000 from
					// jumpPhase 2. Gravity of 3000 per tick brings it to zero after about 8 ticks.
					fallSpeed = vert * 33;
				} else {
					fallSpeed = vert * 22;
				}
				jumpPhase = 1;
				jumpTimer = 2000 * dirSign * 7;
				setAnimation((byte) 3);
				playEffect(13, 100);
			} else if (jumpPhase == 1) {
				if (direction > 0) {
					int ledgeRight = bufferPos + toFixedPoint(screenWidth >> 1);
					if (facingRight || (!facingRight && playerX < ledgeRight)) {
						jumpTimer += direction * 3;
						if (!facingRight) {
							jumpTimer = 0;
							jumping = true;
						}
					}
				} else if (direction < 0) {
					int ledgeLeft = bufferPos - toFixedPoint(screenWidth >> 1);
					if (!facingRight || (facingRight && playerX > ledgeLeft)) {
						jumpTimer += direction * 3;
						if (facingRight) {
							jumpTimer = 0;
							jumping = true;
						}
					}
				}
			}
		} else {
			offsetY += 64000;
		}
		if (vert > 0 && canJump) {
			if (playerState == 2) {
				// Operator precedence makes this (screenWidth2 - screenHeight) >> 1. jumpPhase 1
				// measures the body with screenWidth2 and jumpPhase 2 with screenHeight, so
				// shifting by half the difference keeps the bottom edge in place when the phase
				// changes on the ground.
				playerY += barHeight - buttonSize >> 1;
			}
			hitTimer = 12;
			jumpPhase = 2;
			playerState = 1;
			canJump = false;
			setAnimation((byte) 2);
		}
		if (hitTimer > 0)
			--hitTimer;
		if (hitTimer == 0 && jumpPhase == 2 && playerState == 2 && !onGround) {
			jumpPhase = 1;
			// This undoes the shift applied when jumpPhase became 2, so it must stay equal and
			// opposite to that one.
			playerY -= barHeight - buttonSize >> 1;
			setAnimation((byte) 1);
		}
		playerY += fallSpeed;
		boolean blockedX = false;
		if (fallSpeed < 0) {
			blockedX = isBlockedHorizontally(true);
		}
		if (blockedX && playerState == 1) {
			if (fallSpeed < 0) {
				fallSpeed = -fallSpeed >> 1;
			}
			// After a head bump the player is placed just below row currentValue, offset by half
			// of the current body height.
			playerY = (currentValue + 1) * toFixedPoint(16) + (jumpPhase == 1 ? barHeight >> 1 : buttonSize >> 1);
		}
		fallSpeed += 3000;
		playerX += jumpTimer;
		if (!hitWall() && currentAnim == 0 && !jumping) {
			setAnimation((byte) 1);
		}
		if (currentAnim == 1 && jumping) {
			setAnimation((byte) 0);
		}
		if (fallSpeed > 0) {
			if (isBlockedHorizontally(false)) {
				if (playerState != 2 && jumpPhase != 2) {
					playEffect(14, 100);
				}
				if (playerState != 2 && (jumpPhase != 2 || (frameIndex3 - animFrame & 1) == 0)) {
					int x = playerX;
					int y = playerY + (barHeight >> 1) - (barHeight >> 4) - ((jumpPhase == 2) ? (barHeight >> 2) : 0);
					fillBox(x, y, 192 + randomBelow(64), 3);
				}
				playerState = 2;
				fallSpeed = 0;
				jumpTimer = 0;
				// On landing the feet are snapped to the top of row landingTile.
				playerY = landingTile * toFixedPoint(16) - (jumpPhase == 1 ? barHeight >> 1 : buttonSize >> 1);
				if (currentAnim == 3) {
					setAnimation((byte) 1);
				}
			} else {
				if (playerState == 2 && jumpPhase != 2) {
					setAnimation((byte) 3);
				}
				playerState = 1;
			}
		}
		checkSpikes();
		offsetY -= fixedMul(offsetY, 2048);
		updateCamera(bufferPos, playerY + offsetY, 64, 64);
	}

	public final boolean hitWall() {
		boolean blocked1 = isBlockedVertically(true);
		boolean blocked2 = isBlockedVertically(false);
		if (blocked1 && jumpTimer < 0) {
			// The player is pushed one unit clear of the wall column, and only when moving toward
			// that wall.
			playerX = colLast * toFixedPoint(16) + (itemCount >> 1) + 1;
			if (currentAnim == 1) {
				setAnimation((byte) 0);
			}
		}
		if (blocked2 && jumpTimer > 0) {
			playerX = colLast * toFixedPoint(16) - (itemCount >> 1) - 1;
			if (currentAnim == 1) {
				setAnimation((byte) 0);
			}
		}
		return blocked1 || blocked2;
	}

	public final void pressFire() {
		setPendingOp(67);
	}

	public final void updateCamera2() {
		// Entities update against the anchor from the previous tick, before it moves below.
		updateObjects();
		int dirSign = facingRight ? 1 : -1;
		if (playerState != 0 && ammo == 0 && (playerState != 1 || jumpTimer != 0)) {
			// The anchor scrolls 10000 per tick in the facing direction, paused while ammo counts
			// down, and is clamped to [cameraSpan, cameraLimit].
			bufferPos += 10000 * dirSign;
			bufferPos = clamp(bufferPos, cameraSpan, cameraLimit);
		}
		int ledge = toFixedPoint(32);
		if (ammo > 0) {
			--ammo;
		}
		if (!atStart) {
			if (playerX > bufferPos - ledge) {
				bufferPos = playerX + ledge;
			}
			if ((attacking && ammo == 0) || bonusValue >= cursorX2 - 2) {
				facingRight = false;
				if (jumpTimer > 0) {
					jumpTimer = 0;
				}
			}
		} else if (playerX < bufferPos + ledge) {
			bufferPos = playerX - ledge;
		}
		if (!facingRight && playerX < cameraX + ledge) {
			// Once the player gets back near the left camera edge, atStart is latched and never
			// cleared here; it reverses which side the anchor trails on.
			atStart = true;
		}
		if (exitRequested) {
			if (atStart) {
				bufferPos = playerX - cameraSpan;
			} else {
				bufferPos = playerX + cameraSpan;
			}
		}
		// If the player falls more than half a screen plus two body widths behind the anchor, a
		// life is lost.
		if (abs(playerX - bufferPos) > toFixedPoint(screenWidth >> 1) + (itemCount << 1)) {
			loseLife();
		}
	}

	// each slot packs two 16-bit scores: upper half and lower (best) half
	public void setUpper(int slot, int score) {
		// Only the upper half is replaced; the best score in the lower 16 bits is carried over.
		// For example, slot 0x00050003 with score 9 becomes 0x00090003.
		menuFlags[slot] = (score << 16 | getBestScore(slot));
	}

	/**
	 * The stored best only ever rises: an equal or lower score returns early with hasWarning
	 * cleared. hasWarning is set only when the new best equals the slot's upper-half score.
	 */
	public void setLower(int slot, int score) {
		hasWarning = false;
		if (getBestScore(slot) >= score) {
			return;
		}
		if (getSlotScore(slot) == score) {
			hasWarning = true;
		}
		menuFlags[slot] = ((menuFlags[slot] & 0xFFFF0000) | score);
	}

	public int getSlotScore(int slot) {
		// This is a signed shift, so an upper half of 0x8000 or more reads back as negative.
		return menuFlags[slot] >> 16;
	}

	public int getBestScore(int i) {
		return menuFlags[i] & 0xFFFF;
	}

	public final void drawEffects() {
		if (offsetTableA == null) {
			// These tables are built once on first use and kept for later calls.
			offsetTableA = new int[][]{{-8, -47, -76, -63}, {14, -23, -60, -95}, {59, 55, 0, -51}, {32, 70, 76, 18}, {25, 89, 136, 207}, {12, 70, 127, 179}};
			gridValues = new int[][]{{-34, -40, -8, 26}, {-27, -47, -28, -3}, {-14, -42, -41, -31}, {-3, -21, -53, -49}, {-14, -14, -10, -12}, {-29, -31, 0, 5}};
		}
		int n = pendingAction;
		if (n > 0) {
			// The effect width is 8 + 15 + 11·(n-1) pixels: 23 for n = 1 and 45 for n = 3.
			beginTransition(playerX - toFixedPoint(getViewLeft()), playerY - toFixedPoint(getViewTop()), toFixedPoint(8 + (15 + 11 * (n - 1))), toFixedPoint(10), 19);
		} else {
			canAct = false;
		}
		if (instance.livesLeft > 0) {
			fadeActive = true;
		}
	}

	public final void resetFlags() {
		targetIndex = -1;
		isSwinging = false;
		facingRight = defaultFacing;
	}

	public final void updateTargets() {
		int n = facingRight ? 2000 : -2000;
		targetX = playerX + n;
		// The target point is 2000 ahead in the facing direction and 45000 above the player.
		targetY = playerY - (45000);
	}

	// Plays a sound effect; startSound leaves it silent while effects are off.
	public static final void playEffect(int soundId, int priority) {
		playSound(soundId, 1, priority);
	}
}
