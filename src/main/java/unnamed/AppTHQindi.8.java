package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {
	public static MainCanvas canvas;
	public static byte[] buffer;
	public static AppTHQindi instance;
	public static ChoiceMenu menu;
	public static boolean paused;
	public static int frameIndex;
	public static int keyState;
	public static int frameCounter;
	private static Image logoImage;
	public static boolean soundOn;
	public static int lastJump;
	public static int randomSeed;
	public static final int[] palette;
	private static final byte[] keyTable;
	private static int animTick;
	private static int cameraY;
	public static final byte[] resourceData;
	public static int[] activeSet;
	private static boolean muted;
	private static boolean running;
	public static int gravity;
	private static long lastFrameTime;
	private static long startTime;
	private static int bufferedKey;
	private static final int[] dashPattern;
	private static boolean[] dirtyCells;
	public static int[][] spriteFrames;
	private static byte[] scratchBuffer;
	private static int clipHeight;
	private static int clipWidth;
	public static int currentSlot;
	public static boolean levelLoaded;
	private static final ElapsedTimer gameTimer;
	private static int soundVolume;
	private static boolean inTransition;
	private static boolean busy;
	public static final boolean[] dirtyFlags;
	public static int tick;
	public static final int scale;
	public static int maxScrollX;
	public static int maxScrollY;
	public static int[] xPos;
	public static int[] yPos;
	public static int[] health;
	public static int[] columnWidths;
	public static int[] entityWidths;
	public static byte[] entityHealth2;
	public static int objCount;
	public static int[] railStart;
	public static int[] railEnd;
	public static boolean isMenuOpen;
	public static int delay;
	public static int pendingAction;
	public static boolean hasBonus;
	public static boolean hasExtra;
	public static final int[] levelColors;
	public static int cursorX2;
	public static int bitStream;
	public static int[] columns;
	public static int[] bitPackedTiles;
	public static byte[] hitboxData;
	public static short[] colorTable;
	public static byte[] mapData;
	public static boolean flip;
	public static int colorBase;
	public static int colorOffset;
	public static boolean debugOverlay;
	public boolean levelActive;
	public int itemIndex;
	public int menuMask;
	public int[] menuFlags;
	public int animFrame2;
	public int elapsedTicks;
	public int bestTime;
	public static boolean chainMode;
	public static boolean fadeActive;
	public static boolean defaultFacing;
	public static int readOffset;
	public int lastSlot;
	public int endingCode;
	public int endingReason;
	public int bonusPoints;
	public boolean inShop;
	public boolean facingRight;
	public boolean onGround;
	public byte jumpPhase;
	public byte playerState;
	public byte currentAnim;
	public int playerX;
	public int playerY;
	public int bonusValue;
	public int currentValue;
	public int colLast;
	public int landingTile;
	public int jumpTimer;
	public int fallSpeed;
	public int bufferPos;
	public int animFrame;
	private static boolean exitRequested;
	private int hitCount;
	private boolean isFalling;
	private boolean loaded;
	public static final int shopWidth;
	public static final int shopHeight;
	public static final int shopAltHeight;
	public static boolean atStart;
	public static boolean attacking;
	public static int ammo;
	public static int coinCount;
	public static int currentScore;
	public static final int normalWidth;
	public static final int normalHeight;
	public static final int normalAltHeight;
	public static int hintTimer;
	public static int[] levelCounters;
	public static boolean pauseFlag;
	public int animCount;
	private static int focusIndex;
	public static boolean soundLoaded;
	public static boolean inventoryOpen;
	public int orbCount;
	public int invulnerableTime;

	public final void resetLevel(final boolean execute_code, final boolean no_bonus) {

		if (execute_code) {
			hasExtra2 = false;
			cheatsEnabled = false;
			storeSetting();
		}

		livesLeft = 0;
		shopState = 0;
		elapsedTicks = 0;
		chainMode = false;
		fadeActive = false;
		defaultFacing = true;

		instance.facingRight = true;

		if (no_bonus) {
			bestTime = 0;
			menuMask = 0;
			// menuFlags must hold at least 16 entries.
			for (int i = 0; i < 4 * 4; i++) {
				menuFlags[i] = 0;
			}
		}

	}

	public static int loadLevelTile(final int index) {

		readResourceLength("/nexus" + index);
		return readShortAt(fontData, 0);

	}

	public static int loadNexusQuad(final int index) {

		readResourceLength("/nexus" + (index >> 2));
		return readShortAt(fontData, (index & 3) + 1);

	}

	/**
	 * Walks length-prefixed blocks starting at readOffset, which is not reset here (loadLevel
	 * zeroes it first). Each pass first skips the body of the block whose length was read last,
	 * then reads the next 2-byte length. For count = 3 it reads four lengths, returns the fourth,
	 * and leaves readOffset at the start of that block's body.
	 */
	public static int readShortAt(final byte[] data, int count) {
		short tmp = 0;
		do {
			readOffset += tmp; //skip the block whose length was read last
			tmp = readShort(data, readOffset);
			readOffset += 2; //read the 2 bytes for this short
		} while (--count >= 0);
		return tmp;
	}

	//load the current level and update everything that depends on it
	public void loadLevel() {
		
		/*
		 * load level
		 */
		readOffset = 0;
		if (instance.inShop) {
			lastSlot = currentSlot;
			if (instance.hasNext()) {
				// For example, itemIndex 1 at level 3 gives slot 6. loadNexusQuad then opens
				// "/nexus1" and takes block (6 & 3) + 1 = 3.
				lastSlot = (livesLeft << 2) + (instance.getLevel() - 1);
			}
			menuMask |= 1 << lastSlot;
			loadNexusQuad(lastSlot);

		} else {
			loadLevelTile(livesLeft);
		}

		/*
		 * read the map size, then four run-length encoded layers
		 */
		if (pixelData != null) {
			// Layers 1 to 3 are ORed into these bits, so leftovers from the previous level must be
			// cleared first. Layer 0 overwrites mapData and needs no clearing.
			for (int i = pixelData.length; --i >= 0;) {
				pixelData[i] = 0;
			}
		}
		int i = readOffset, length;
		byte[] array = fontData;
		// The first two bytes are the width and height in tiles, each 0 to 255. The runs of every
		// layer must add up to exactly width * height cells.
		cursorX2 = (array[i++] & 0xFF);
		bitStream = (array[i++] & 0xFF);
		length = cursorX2 * bitStream;
		int bitShift = 0;
		for (int b = 0; b < 4; b++) {
			for (int k = 0, j2 = 0; k < length; ) {
				// Each run is one value byte, then a length in 7-bit groups, most significant
				// first, with bit 7 meaning another group follows. For example, bytes 0x81 0x05
				// give a length of (1 << 7) | 5 = 133 cells.
				int v = (array[i++] & 255) << bitShift;
				int l = 0, i3;
				do {
					i3 = array[i++] & 255;
					l = (l << 7) | (i3 & 127);
				} while ((i3 & 128) != 0);
				for (int i4 = 0; i4 < l; i4++) {
					if (b == 0) {
						tileData[k] = (byte) v;
					} else {
						writeTileBits(j2, readTileBits(j2) | v);
						j2 += 21;
					}
					k++;
				}

			}
			// The added shift is 0 after layer 0, then 7, then 7, so layers 1, 2 and 3 are shifted
			// by 0, 7 and 14. Together they fill the 21 bits that j2 steps over per cell.
			bitShift += (30576 >> (b << 2)) & 15;
		}
		// For a 20-column map this is 320 - 121 = 199 pixels before conversion.
		cameraLimit = toFixedPoint(cursorX2 * 16 - 120 - 1);
		cursorX4 = toFixedPoint(bitStream * 16 - 160 - 1);

		// Two entries are used per colour set: twice the number of set bits in the low four bits
		// of animFrame2. For 0b0101 that is index 4, so levelColors[4] and [5]. levelColors needs
		// at least 10 entries.
		int idx = bitCount(shopState & 15) << 1;
		if (instance.hasPrevious()) {
			idx = 2;
		}
		colorBase = scaleColor(colorTable[idx], 0xFF);
		colorOffset = scaleColor(colorTable[idx + 1], 0xFF);
		invalidateBackground();

		//reset data
		frameIndex3 = 0;
		// initPlayer zeroes playerX and playerY, and the start tiles in buildLevelObjects then set
		// them, so this order must stay. The camera origin comes last because it depends on that
		// position.
		instance.initPlayer();
		instance.prepareFrame2();

		//lastly fix the view point
		updateBackBuffer(getViewLeft(), getViewTop());

	}

	public static void clearPending() {
	}

	public void updateTick() {

		frameIndex3++;

		if (isFirePressed()) {}

		/*
		 * first tick of the first level
		 */
		if (!inShop && frameIndex3 == 1 && instance.getLevel() == 0 && livesLeft == 0) {

			endingReason = -1;
			endingCode = 82;
			setPendingOp(69);
			return;

		}

		/*
		 * first tick in one of the first four slots
		 */
		if (instance.hasNext() && frameIndex3 == 1 && inShop && lastSlot < 4) {

			endingReason = -1;
			endingCode = 83 + lastSlot;
			setPendingOp(69);
			return;

		}

		updateCamera();
		updateWorld();

	}

	public void prepareFrame2() {

		/*
		 * reset moving stuff related to the world
		 */
		initArrays();

		/*
		 * create all the level elements
		 */
		buildLevelObjects();

		if (inShop) {
			instance.saveScore();
		} else {
			instance.drawEffects();
		}

		hasExtra = false;

	}

	//reset the player state
	public void initPlayer() {

		jumpPhase = 0x1;
		playerState = 0;
		facingRight = true;
		playerX = playerY = 0;
		bufferPos = playerX;
		jumpTimer = 0;
		fallSpeed = 0;
		onGround = false;
		setAnimation((byte) 0);
		if (inShop) {
			instance.resetState();
		} else {
			instance.resetFlags();
		}

		/*
		 * sync with the tick counter
		 */
		animFrame = frameIndex3;
		// Assigned directly because setAnimation ignores every request while animation 4 is
		// current. Without this, a player who died would keep the death animation after
		// respawning.
		currentAnim = 0;

	}

	public void setAnimation(final byte animation) {

		//animation 4 can't be replaced
		if (currentAnim == animation || currentAnim == 4) {
			return;
		}

		currentAnim = animation;
		animFrame = frameIndex3;

	}

	public void updateCamera() {

		if (inShop) {
			if (ammo == 0) {
				instance.updatePlayer();
			}
		} else {
			instance.updatePlayer2();
		}

		/*
		 * fell below the map
		 */
		if (playerY - toFixedPoint(160) > cursorX4) {
			loseLife();
		}
		if (fallSpeed > (tileSize >> 8) * 220) {
			fallSpeed = (tileSize >> 8) * 220;
		}

	}

	public void updateWorld() {

		if (!inShop) {
			instance.updateObjects();
		} else {
			instance.updateCamera2();
		}

	}

	public final boolean hitsCeiling() {
		// These fields are kept for later use by checkSpikes, not just as locals.
		this.bonusValue = clampValue(0, fromFixedPoint(getLeftEdge()) / 16);
		this.currentValue = fromFixedPoint(getTopEdge()) / 16;
		if (this.currentValue < 0) {
			return true;
		}
		this.colLast = min(cursorX2 - 1, fromFixedPoint(getLeftEdge() + getPlayerWidth()) / 16);
		int row = clampValue(0, this.currentValue - 1);
		int idx = tileIndex(this.bonusValue, row);
		for (int c = this.bonusValue; c <= this.colLast; ++c) {
			if (idx < (cursorX2 - 1) * (bitStream - 1) && isSet(getCollisionAt(idx))) {
				return true;
			}
			++idx;
		}
		return false;
	}

	/**
	 * Despite the name, this checks one row: the top row when upward, otherwise the row under the
	 * feet. Going up, a solid tile blocks only if the tile below it is not solid. It also stores
	 * the tile bounds that checkSpikes reads.
	 */
	public final boolean isBlockedHorizontally(final boolean upward) {
		this.bonusValue = clampValue(0, fromFixedPoint(getLeftEdge()) / 16);
		this.currentValue = fromFixedPoint(getTopEdge()) / 16;
		if (this.currentValue < 0) {
			return true;
		}
		this.colLast = min(cursorX2 - 1, fromFixedPoint(getLeftEdge() + getPlayerWidth()) / 16);

		this.landingTile = fromFixedPoint(getTopEdge() + getPlayerHeight()) / 16;

		// Feet below the last row count as a death.
		if (this.landingTile > bitStream - 1 && !upward) {

			loseLife();
			return true;

		}

		int row = upward ? this.currentValue : this.landingTile;
		int idx = tileIndex(this.bonusValue, row);
		for (int xTile = this.bonusValue; xTile <= this.colLast; ++xTile) {
			if (isSet(getCollisionAt(idx))) {
				if (!upward || !isSet(getCollisionAt(idx + cursorX2))) {
					return true;
				}
			}
			++idx;
		}
		return false;
	}

	/**
	 * Scans a single column, the left or right edge, from the top row down to the row above
	 * landingTile.
	 */
	public final boolean isBlockedVertically(final boolean leftSide) {
		this.bonusValue = clampValue(0, fromFixedPoint(getLeftEdge()) / 16);
		this.currentValue = clampValue(0, fromFixedPoint(getTopEdge()) / 16);
		this.colLast = min(cursorX2 - 1, fromFixedPoint(getLeftEdge() + getPlayerWidth()) / 16);
		this.landingTile = min(bitStream - 1, fromFixedPoint(getTopEdge() + getPlayerHeight()) / 16);
		int col = leftSide ? this.bonusValue : this.colLast;
		int idx = tileIndex(col, this.currentValue);
		for (int yTile = this.currentValue; yTile < this.landingTile; ++yTile) {
			if (isSet(getCollisionAt(idx))) {
				return true;
			}
			idx += cursorX2;
		}
		return false;
	}

	/**
	 * playerX and playerY are centre points, so the edges are offset by half the size.
	 */
	public int getLeftEdge() {
		return playerX - (getPlayerWidth() >> 1);
	}

	public int getTopEdge() {
		return playerY - (getPlayerHeight() >> 1);
	}

	public int getPlayerWidth() {
		return (inShop ? itemCount : padding);
	}

	public int getPlayerHeight() {
		if (!inShop) {
			return (jumpPhase == 2 ? buttonHeight : buttonWidth);
		}
		return (jumpPhase == 2 ? buttonSize : barHeight);
	}

	public void paintPlayer2(final Graphics g) {
		
		//blink: skip every fourth frame
		if ((rewardAmount % 4) == 3) {

			return;

		}

		if (!inShop) {
			instance.paintTetheredPlayer(g);
		} else {
			instance.paintPlayer(g);
		}
	}

	/*
	 * turn the marker tiles of the map into entities
	 */
	public final void buildLevelObjects() {

		int id;
		int spawnX, spawnY;
		int sblockCount = 0;
		boolean inMinecart = false;
		int playerLevel = instance.getLevel();
		int h = bitStream, w = cursorX2;
		for (int r = 0; r < h; ++r) {
			for (int c = 0; c < w; ++c) {
				int item = getCollision(c, r);
				int startOffset = 0;
				int itemOffset = 0;
				switch (item) {
					case 2: {
						id = allocEntity((byte) 11, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 8));
						if (id != -1) {
							health[id] = c;
							columnWidths[id] = r;
							// Counts down while shaking. updateFallingBlock clears the tile at
							// (health, columnWidths) when it reaches 0.
							entityHealth2[id] = 8;
						}
						break;
					}

					case 4: {
						allocEntity((byte) 10, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 16));
						break;
					}

					case 6: {
						allocEntity((byte) 2, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 + 8 + 4));
						setCollision(0, c, r);
						break;
					}

					case 7: {
						id = allocEntity((byte) 3, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16));
						if (id != -1) {
							health[id] = randomBelow(9999);
							setCollision(0, c, r);
						}
						break;
					}

					/*
					 * player start while in the shop
					 */
					case 8: {
						spawnX = toFixedPoint(16 * c + 8);
						spawnY = toFixedPoint(16 * r + 8);
						id = allocEntity((byte) 4, spawnX, spawnY);
						if (id != -1) {
							yPos[id] -= getEntityHeight(id) >> 1;
						}
						if (inShop) {
							playerX = spawnX;
							playerY = spawnY - (getPlayerHeight() >> 1) + toFixedPoint(8);
							if (isLoaded) {
								isLoaded = false;
								restoreMode();
							}
							updateCamera(playerX, playerY, 255, 255);
						}
						setCollision(0, c, r);
						break;
					}

					/*
					 * player start of level 0
					 */
					case 9: {
						spawnX = toFixedPoint(16 * c + 8);
						spawnY = toFixedPoint(16 * r + 8);
						id = allocEntity((byte) 29, spawnX, spawnY);
						if (id != -1) {
							yPos[id] -= getEntityHeight(id) >> 1;
						}
						if (!inShop && playerLevel == 0) {
							playerX = spawnX;
							playerY = spawnY - (getPlayerHeight() >> 1) + toFixedPoint(8);
							if (isLoaded) {
								isLoaded = false;
								restoreMode();
							}
							updateCamera(playerX, playerY, 255, 255);
						}
						setCollision(0, c, r);
						break;
					}

					/*
					 * player starts of levels 1 - 4 (tile 10 is level 1, tile 13 is level 4)
					 */
					case 10:
						startOffset++;
					case 11:
						startOffset++;
					case 12:
						startOffset++;
					case 13: {
						startOffset++;
						int startLevel = 5 - startOffset;
						spawnX = toFixedPoint(16 * c + 8);
						spawnY = toFixedPoint(16 * r + 8);
						id = allocEntity((byte) 9, spawnX, spawnY);
						if (id != -1) {
							entityHealth2[id] = (byte) startLevel;
							yPos[id] -= getEntityHeight(id) >> 1;
						}
						if (playerLevel == startLevel && !inShop) {
							playerX = spawnX;
							playerY = spawnY - (getPlayerHeight() >> 1) + toFixedPoint(8);
							if (isLoaded) {
								isLoaded = false;
								restoreMode();
							}
							updateCamera(playerX, playerY, 255, 255);
						}
						setCollision(0, c, r);
						break;
					}

					case 14: {
						//a marker standing on a rail is handled by the rail
						if (getCollision(c, r + 1) != 22) {
							id = allocEntity((byte) 5, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 - 8));
							setCollision(0, c, r);
							if (id != -1) {
								colors[id] = -1;
								health[id] = 1;
								columnWidths[id] = 2;
								setEntityState(id, (byte) 0);
							}
						}
						break;
					}

					case 15: {
						id = allocEntity((byte) 6, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 - 8));
						setCollision(0, c, r);
						if (id != -1) {
							health[id] = 8;
							columnWidths[id] = 1;
							setEntityState(id, (byte) 0);
						}
						break;
					}

					/*
					 * coins
					 */
					case 16: {
						if (!instance.hasNext()) {
							id = allocEntity((byte) 1, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 + 16));
							if (id != -1) {

								health[id] = randomBelow(9999);

							}
						}
						// Counted even when no coin entity is spawned.
						coinCount++;
						setCollision(0, c, r);
						break;
					}

					/*
					 * items 0 - 4 (tile 17 is item 4, tile 21 is item 0)
					 */
					case 17:
						itemOffset++;
					case 18:
						itemOffset++;
					case 19:
						itemOffset++;
					case 20:
						itemOffset++;
					// Tile 17 falls through four increments, so itemId is 4 - 4 = 0. Tile 21 gives
					// 4.
					case 21: {
						int itemId = 4 - itemOffset;
						id = allocEntity((byte) 12, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 8));
						if (id != -1) {
							entityHealth2[id] = (byte) itemId;
							setCollision(0, c, r);
						}
						break;
					}

					/*
					 * rails: remember where each run starts and ends
					 */
					case 22: {
						// Runs are collected left to right within a row. A run ends where the next
						// tile to the right is not a rail, and sblockCount indexes railStart and
						// railEnd.
						if (!inMinecart) {
							itemTypes[sblockCount] = c;
							inMinecart = true;
						}
						if (inMinecart) {
							/*
							 * spawning things on top of the rail
							 */
							if (getCollision(c, r - 1) == 14) {
								id = allocEntity((byte) 5, toFixedPoint(c * 16 + 8), toFixedPoint((r - 1) * 16 - 8));
								if (id != -1) {
									health[id] = 1;
									colors[id] = sblockCount;
									setEntityState(id, (byte) 0);
									columnWidths[id] = 2;
								}
								setCollision(0, c, r - 1);

							}
							if (getCollision(c, r - 1) == 24) {
								id = allocEntity((byte) 17, toFixedPoint(c * 16 + 8), toFixedPoint((r - 1) * 16 + 8 + 4));
								setCollision(0, c, r - 1);
								if (id != -1) {
									entityHealth2[id] = 1;
									colors[id] = sblockCount;
								}
							}
							if (getCollision(c + 1, r) != 22) {
								cursorPositions[sblockCount] = c;
								inMinecart = false;
								++sblockCount;
							}
						}
						// The rail tile stays in the map as tile value 1.
						setCollision(1, c, r);

						break;
					}

					/*
					 * entity circling around this tile, three tiles above the next solid tile below
					 */
					case 23: {
						int new_r;
						// The column must have a solid tile below the marker; this loop has no
						// other stop.
						for (new_r = r + 1; !isSet(getCollision(c, new_r)); ++new_r) {}
						new_r -= 3;
						spawnX = toFixedPoint(c * 16 + 8);
						spawnY = toFixedPoint(new_r * 16 + 8);
						id = allocEntity((byte) 16, spawnX, spawnY);
						if (id != -1) {
							// health and columnWidths hold the circle centre, which is the marker
							// tile. entityWidths holds the radius, which is the vertical distance
							// to the spawn point. updateOrbiter reads these.
							health[id] = spawnX;
							columnWidths[id] = toFixedPoint(r * 16 + 8);
							colors[id] = abs(columnWidths[id] - spawnY);
						}
						setCollision(0, c, r);
						break;
					}

					case 24:
						// Kept when standing on a rail, because the rail case spawns it from the
						// tile above and then clears it.
						if (getCollision(c, r + 1) != 22) {
							setCollision(0, c, r);
						}
						break;

					case 25: {
						id = allocEntity((byte) 18, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 16));
						if (id != -1) {
							health[id] = c;
						}
						setCollision(0, c, r);
						break;
					}

					case 26: {
						id = allocEntity((byte) 19, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 - 8));
						setCollision(0, c, r);
						if (id != -1) {
							columnWidths[id] = 1;
							setEntityState(id, (byte) 0);
						}
						break;
					}

					case 27: {
						if (!fadeActive) {

						}
						setCollision(0, c, r);
						break;
					}

					default:
						break;
				}
			}
		}

	}

	public final void loseLife() {
		
		if (exitRequested) {

			return; 

		}

		if (inShop) {
			instance.pressFire();
		} else {
			instance.resetPlayerMotion();
		}
		// Guards against repeated hits during one death: the effect and the life count change only
		// once. The pressFire or startGame calls above still run on every hit.
		if (currentAnim == 4) {
			return;
		}
		setAnimation((byte) 4);

		playEffect(10, 100);

		if (instance.entryMode == 1) {

			--frameIndex;
			menu.saveCount(7, frameIndex);
			if (frameIndex < 1) {
				frameIndex = 0;
				// Saves inShop so that the next player-start tile restores it through restoreMode.
				stashMode();
			}

		}

	}

	private void stashMode() {
		// isFalling holds the saved inShop value here, not a falling state.
		inactive = inShop;
		isLoaded = true;
	}

	private void restoreMode() {
		inShop = inactive;
	}

	public final void checkSpikes() {

		for (int xTile = this.bonusValue; xTile <= this.colLast; ++xTile) {
			// Uses the bounds left by the last collision check, and tests the lowest row the
			// player covers.
			int yTile = clampValue(0, this.landingTile - 1);

			int tileType = getCollisionAt(tileIndex(xTile, yTile));
			if (tileType == 3) {
				/*
				 * death
				 */
				loseLife();
			}
		}
	}

	public final void updateWalker(final int i) {
		// Parsed as (health + tick) << 5, so the phase advances 32 of 512 steps per tick, a full
		// cycle every 16 ticks. The random health from the spawn keeps items out of step.
		yPos[i] += cosFixed((health[i] + frameIndex3 << 5) & 0x1ff) >> 6;
		xPos[i] += sinFixed((health[i] + frameIndex3 << 5) & 0x1ff) >> 6;

		/*
		 * check collision
		 */
		if (touchesPlayer(i)) {

			fillRow(xPos[i], yPos[i], 16768512);
			freeSlot(i);

			++currentScore;
			playEffect(12, 100);

		}
	}

	public final void updateShooter(final int i) {
		yPos[i] += cosFixed((health[i] + frameIndex3 << 5) & 0x1ff) >> 6;
		xPos[i] += sinFixed((health[i] + frameIndex3 << 5) & 0x1ff) >> 6;

		/*
		 * check collision
		 */
		if (touchesPlayer(i)) {

			freeSlot(i);

			attacking = true;
			// While ammo is non-zero, updateCamera skips updatePlayer.
			ammo = 25;
			beginTransition((xPos[i] - toFixedPoint(getViewLeft())), (yPos[i] - toFixedPoint(getViewTop())), toFixedPoint(7), toFixedPoint(18), 19);
			playEffect(11, 100);

		}
	}

	public final void updateBomber(final int i) {
		yPos[i] += cosFixed((health[i] + frameIndex3 << 5) & 0x1ff) >> 6;
		xPos[i] += sinFixed((health[i] + frameIndex3 << 5) & 0x1ff) >> 6;

		/*
		 * check collision
		 */
		if (touchesPlayer(i)) {

			beginTransition((xPos[i] - toFixedPoint(getViewLeft())), (yPos[i] - toFixedPoint(getViewTop())), toFixedPoint(8), toFixedPoint(10), 23);

			freeSlot(i);

			fadeActive = true;
			playEffect(11, 100);
			pendingAction = 5;

		}
	}

	public final void handleExit(final int i) {

		if (attacking) {

			if (touchesPlayer(i)) {

				setPendingOp(66);
				hasBonus = currentScore > instance.getBestScore(currentSlot);
				instance.setLower(lastSlot, currentScore);

				hasExtra = true;

				if (instance.hasNext()) {

					instance.setFlag(instance.getLevel());

					pendingAction = instance.getLevel();

				}
			}
		} else if (inShop && atStart) {
			loseLife();
		}

	}

	public final void updateFallingBlock(final int i) {
		if (entityHealth2[i] > 0) {
			/*
			 * shaking
			 */
			if ((((playerY - yPos[i]) < 0) || (fallSpeed > 0)) &&
					(touchesPlayer(i) ||
							entityHealth2[i] < 8)) { //already activated
				entityHealth2[i]--;
				if (entityHealth2[i] == 0) {
					setCollision(0, health[i], columnWidths[i]);
					// From here on, health holds the tick when the fall began, so the fall speed
					// grows with elapsed ticks. Three ticks later it moves 9000 per tick.
					health[i] = frameIndex3;
					playEffect(16, 100);
				}
			}
		} else {

			/*
			 * check if hit ground
			 */
			if (hitsSolidTile(i, 0, 0, false, true)) {
				drawEdge(xPos[i], yPos[i] + (getEntityHeight(i) >> 1), 256, 7);
				freeSlot(i);

				playEffect(17, 100);

			}
			yPos[i] += 3000 * (frameIndex3 - health[i]);
		}

	}

	public final void tryBuyItem(final int e) {
		if (touchesPlayer(e)) {

			int z = toFixedPoint(getTileIndex(getDirectionMask(false) | bonusPoints));
			instance.setState(entityHealth2[e]);
			if (z < 0) {

				if (!instance.isFlagSet(entityHealth2[e])) {

					setPendingOp(65);
				} else {

					endingCode = 75 + 16;
					endingReason = 18;
					setPendingOp(69);
				}
			}
		}
	}

	public final void tryUseKey(final int e) {
		if (touchesPlayer(e) && toFixedPoint(getTileIndex(getDirectionMask(false) | bonusPoints)) < 0) {

			if (instance.areAllFlagsSet()) {

				setPendingOp(66);
			} else {
				endingCode = 75 + 17;
				endingReason = 18;
				setPendingOp(69);
			}
		}
	}

	public final void setCursor(final int e) {
		// Integer.MIN_VALUE marks an entity that is always active. Any other health value staggers
		// the 40-tick cycle by 3 ticks per unit.
		if (health[e] != Integer.MIN_VALUE) {
			/*
			 * state -> entityHealth2
			 */
			if (((frameIndex3 - (health[e] * 3)) % 40) == 0) { //activates every 40 ticks
				// After a trigger, entityHealth2 stays 1 and collisions are checked on that tick
				// and the next four. On the fifth tick columnWidths drops from 3 to 2 and clears
				// it.
				columnWidths[e] = (7);
				entityHealth2[e] = 0x1;

				playEffect(15, 100);

			}
		} else {
			entityHealth2[e] = 0x1;
		}
		if (entityHealth2[e] == 0x1) {
			if (touchesPlayer(e)) {
				loseLife();
			}
		}

		if (columnWidths[e] > 0) {
			--columnWidths[e];
		}
		if (columnWidths[e] < 3) {
			entityHealth2[e] = 0;
		}
	}

	public final void updatePatrol(final int e) {
		xPos[e] += (entityHealth2[e] == 0x1 ? 1 : -1) * 3000;
		//check borders
		int num = colors[e];
		// -1 means no rail: the entity never turns. Otherwise it reverses only after passing the
		// pixel centre of the first or last rail tile.
		if (num != -1) {
			int limit1 = itemTypes[num] * 16 + 8;
			int limit2 = cursorPositions[num] * 16 + 8;

			int left = fromFixedPoint(xPos[e]);
			if (left < limit1) {
				entityHealth2[e] = 0x1;
			}
			if (left > limit2) {
				entityHealth2[e] = 0;
			}
		}
		if (touchesPlayer(e)) {
			loseLife();
		}
	}

	public final void updateOrbiter(final int e) {
		int tpi = sinFixed((frameIndex3 * 10)) >> 10;
		int xCenter = health[e];
		int yCenter = columnWidths[e];
		int radius = colors[e];

		xPos[e] = xCenter + fixedMul(radius, sinFixed(tpi) >> 4);
		yPos[e] = yCenter + fixedMul(radius, cosFixed(tpi) >> 4);
		if (touchesPlayer(e)) {
			loseLife();
		}
	}

}
