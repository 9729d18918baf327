package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements GameInterface, PlayerListener, Runnable {
    public static MainCanvas canvas;
    public static byte[] buffer;
    public static AppTHQindi instance;
    public static boolean started;
    public static int gameState;
    private static Image logoImage;
    public static int screenWidth;
    public static int focusIndex;
    public static final int[] palette;
    private static final byte[] keyTable;
    private static boolean loopEnabled;
    private static boolean dirty4;
    private static boolean hasFocus;
    private static boolean idle;
    private static int flags;
    private static int frameDelay;
    public static int[] keyMap;
    public static final byte[] charWidths;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static byte[] saveData;
    private static byte[][] textData;
    private static Font[] fonts;
    public static int fontHeight;
    private static long startTime;
    private static long lastFrameTime;
    private static long frameTime;
    public static int[] tempValues;
    public static int[] scratch;
    public static int menuIndex;
    private static final char[] charMap;
    private static boolean[] keyStates;
    public static int[][] animFrames;
    private static byte[] levelBytes;
    public static int[] scores;
    private static int loadStep;
    private static final SpriteSheet[] spriteSheets;
    private static char lastChar;
    private static int menuCount;
    private static int menuOffset;
    private static Image[] images;
    private static int textScroll;
    public static int score;
    private static final GameTimer gameTimer;
    private static int randomSeed;
    private static int fadeLevel;
    private static boolean paused;
    private static boolean repaintNeeded;
    private static int menuSelection;
    private static int[] menuItems;
    public static final boolean[] dirtyTiles;
    public static final int minCameraY;
    public static StringBuffer textBuffer;
    public static int frameCounter;
    public static final int maxLives;
    public static int cameraX;
    public static int cameraY;
    public static int lives;
    public static int coins;
    public static final int baseWidth;
    public static final int baseHeight;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityData;
    public static byte[] entityType;
    public static byte[] entityState;
    public static int[] entityStateTime;
    public static boolean[] entityActive;
    public static int[] slotTimers;
    public static int[] slotValues;
    public static int entityCount;
    public static boolean levelComplete;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] mapInfo;
    public static int cacheColumn;
    public static int cacheRow;
    public static int[] tileLayers;
    public static byte[] tileFlags;
    public static byte[] collisionMap;
    public static boolean redrawAll;
    public static boolean tileAnimated;
    public static int skyColorTop;
    public static int skyColorBottom;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean bufferChanged;
    public boolean progressSaved;
    public int savedSetting;
    public boolean ready;
    public int saveLevel;
    public int saveScore;
    public int[] saveSlots;
    public int saveWorld;
    public int saveTime;
    public int saveBonus;
    public static boolean bonusUnlocked;
    public static boolean bonusEarned;
    public static boolean extraUnlocked;
    public int cursor;
    public int menuState;
    public byte regionCode;
    public int optionIndex;
    public int timerValue;
    public int selectedLevel;
    public int difficulty;
    private int tickCount;
    public static boolean switchActive;
    public static int cheatIndex;
    public static boolean demoMode;
    public static final int maxEntities;
    public static boolean inGame;
    public static boolean tutorialDone;
    public static int menuTimer;
    public static int highScore;
    public static boolean cheatsEnabled;
    public static String playerName;
    public static boolean loaded;
    public static String versionText;
    public int textOffset;
    public int requestFlags;

    public static final void resetEntities() {
        for (int i = 0; i < 200; i++) {
            freeSlot(i);
        }
        for (int i = 0; i < 15; i++) {
            itemTypes[i] = 0;
            cursorPositions[i] = 0;
        }
    }

    public static final int findFreeEntity() {
        // A slot is free when its type is -1. When all 200 are taken this returns -1, which
        // callers must handle.
        for (int i = 0; i < 200; i++) {
            if (entityType[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    public static final void setEntityState(int index, byte state) {
        // The timestamp moves only on a real change. Setting the same state every frame keeps the
        // time the state began.
        if (behavior[index] != state) {
            behavior[index] = state;
            animFrame4[index] = frameIndex3;
        }
    }

    public static final int getEntityWidth(int index) {
        switch (entityType[index]) {
            case 1:
            case 12:
            case 16:
            case 18:
            case 20:
                return cellSize >> 1;
            case 2:
                return cellSize >> 1;
            case 3:
                return cellSize >> 1;
            case 5:
                return cellSize << 1;
            case 6:
            case 19:
                return cellSize;
            case 7:
                return cellSize >> 3;
            case 8:
                return cellSize;
            case 9:
                return cellSize;
            case 11:
                return cellSize - (cellSize >> 3);
            case 17:
                return cellSize;
            default:
                return cellSize;
        }
    }

    public static final int getEntityHeight(int index) {
        switch (entityType[index]) {
            case 1:
            case 12:
            case 16:
            case 18:
            case 20:
                return columnCount >> 1;
            case 2:
                return (columnCount << 1) / 3;
            case 4:
                return columnCount * 3;
            case 5:
            case 6:
            case 19:
                return columnCount << 1;
            case 7:
                return columnCount >> 3;
            case 8:
                return columnCount;
            case 9:
            case 29:
                return columnCount << 1;
            case 11:
                return columnCount << 1;
            case 17:
                return columnCount >> 2;
            default:
                return columnCount;
        }
    }

    public static final boolean touchesPlayer(int index) {
        // Entities more than half a screen width from the player horizontally are rejected before
        // the box test.
        if (xPos[index] >= instance.playerX - toFixedPoint(screenWidth >> 1) && xPos[index] <= instance.playerX + toFixedPoint(screenWidth >> 1)) {
            int left = instance.getLeftEdge();
            int top = instance.getTopEdge();
            int width = instance.getPlayerWidth();
            int height = instance.getPlayerHeight();
            // A shrunk player loses toFixed(8) from the top of its hitbox.
            if (instance.inShop) {
                int shrink = toFixedPoint(8);
                top += shrink;
                height -= shrink;
            }
            int entityWidth = getEntityWidth(index);
            int entityHeight = getEntityHeight(index);
            // Entity positions are box centres, while the player hitbox is given by its left and
            // top.
            int entityLeft = xPos[index] - (entityWidth >> 1);
            int entityTop = yPos[index] - (entityHeight >> 1);
            // Strict comparisons: boxes that only share an edge do not touch.
            if (left + width > entityLeft && left < entityLeft + entityWidth && top + height > entityTop && top < entityTop + entityHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final boolean entitiesOverlap(int first, int second) {
        int firstWidth = getEntityWidth(first);
        int firstX = xPos[first];
        int secondWidth = getEntityWidth(second);
        int secondX = xPos[second];
        // Strict comparisons, so edges that only touch are no overlap. Heights are fetched only
        // once the horizontal test passes.
        if (firstX + firstWidth > secondX && firstX < secondX + secondWidth) {
            int firstHeight = getEntityHeight(first);
            int firstY = yPos[first];
            int secondHeight = getEntityHeight(second);
            int secondY = yPos[second];
            if (firstY + firstHeight > secondY && firstY < secondY + secondHeight) {
                return true;
            }
        }
        return false;
    }

    // With tileOffset the offsets are counted in tiles, otherwise in fixed-point units.
    public static final boolean hitsSolidTile(int index, int dx, int dy, boolean topRowOnly, boolean tileOffset) {
        // The box is centred on the entity position. With tileOffset set, dx and dy shift the tile
        // indices looked up, not the box.
        int width = getEntityWidth(index);
        int height = getEntityHeight(index);
        int left = xPos[index] - (width >> 1) + (tileOffset ? 0 : dx);
        int top = yPos[index] - (height >> 1) + (tileOffset ? 0 : dy);
        // The scan is clamped to the map, and tiles that dx or dy shift outside it never count as
        // solid.
        int firstColumn = clampValue(0, fromFixedPoint(left) / 16);
        int firstRow = clampValue(0, fromFixedPoint(top) / 16);
        int lastColumn = min(cursorX2 - 1, fromFixedPoint(left + width) / 16);
        int lastRow;
        // Only the row under the box's top edge is checked.
        if (topRowOnly) {
            lastRow = firstRow;
        } else {
            lastRow = min(bitStream - 1, fromFixedPoint(top + height) / 16);
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tileX = column + (tileOffset ? dx : 0);
                int tileY = row + (tileOffset ? dy : 0);
                if (isInMap(tileX, tileY) && isSet(getCollisionAt(tileIndex(tileX, tileY)))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int distanceTo(int x, int y, int index) {
        // The low 10 bits of each difference are dropped before squaring to keep the sum small.
        // The result is shifted back, so it moves in steps of 1024.
        int dx = x - xPos[index] >> 10;
        int dy = y - yPos[index] >> 10;
        return isqrt(dx * dx + dy * dy) << 10;
    }

    public static final boolean isNearCamera(int index) {
        int x = fromFixedPoint(xPos[index]);
        int viewX = fromFixedPoint(cameraX);
        int margin = 96;
        // 120 and 160 are half the view size. An entity counts as near while its position lies
        // within 96 pixels of the view.
        if (x + margin > viewX - 120 && x - margin < viewX + 120) {
            int y = fromFixedPoint(yPos[index]);
            int viewY = fromFixedPoint(cameraY3);
            if (y + margin > viewY - 160 && y - margin < viewY + 160) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isInsideMap(int index) {
        int x = fromFixedPoint(xPos[index]);
        // One tile (16 pixels) of slack is allowed beyond each map edge.
        if (x - 16 < cursorX2 * 16 && x + 16 > 0) {
            int y = fromFixedPoint(yPos[index]);
            if (y - 16 < bitStream * 16 && y + 16 > 0) {
                return true;
            }
        }
        return false;
    }

    public static final void preUpdateEntities() {}

    public static final void updateEnemies() {
        for (int i = 0; i < 200; i++) {
            if (entityType[i] != -1 && entityActive[i]) {
                switch (entityType[i]) {
                    case 1:
                        drawTwinkle(i);
                        break;
                    case 2:
                        drawPlayerShip(i);
                        break;
                    case 3:
                        drawStar(i);
                        break;
                    case 6:
                        drawUnitTypeB(i);
                        break;
                    case 7:
                        drawTargetCursor(i);
                        break;
                    case 10:
                        drawStars(i);
                        break;
                    case 11:
                        drawItemDot(i);
                        break;
                    case 12:
                        // Type 12 is drawn only while the story is active.
                        if (instance.isActive()) {
                            drawWarning(i);
                        }
                        break;
                    case 16:
                        drawPlanet(i);
                        break;
                    case 18:
                        drawCooldownRing(i);
                        break;
                    case 19:
                        drawBlock(i);
                        break;
                    case 26:
                        drawGlow(i);
                        break;
                    case 28:
                        drawPowerup(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void drawObjects() {
        for (int i = 0; i < 200; i++) {
            if (entityType[i] != -1 && entityActive[i]) {
                switch (entityType[i]) {
                    case 5:
                        drawUnitTypeA(i);
                        break;
                    case 13:
                        drawExplosion(i);
                        break;
                    case 14:
                        drawSparks(i);
                        break;
                    case 17:
                        drawStateFrame(i);
                        break;
                    case 20:
                        drawUnitHealth(i);
                        break;
                    case 21:
                        drawBurst(i);
                        break;
                    case 22:
                        drawDebris(i);
                        break;
                    case 23:
                        drawFlares(i);
                        break;
                    case 24:
                        drawSparkle(i);
                        break;
                    case 25:
                        checkSlot(i);
                        break;
                    case 30:
                        drawFlames(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void createBackBuffer() {
        int width = 256;
        int height = 336;
        // A buffer of the wrong size is dropped and rebuilt. One of the right size is reused.
        if (backBuffer != null && (backBuffer.getWidth() != width || backBuffer.getHeight() != height)) {
            backBuffer = null;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
        // Reused or new, its content no longer matches the view, so the next pass redraws every
        // tile.
        redrawAll = true;
    }

    public static final void releaseBackBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    public static final void invalidateBackground() {
        redrawAll = true;
        markBufferChanged();
    }

    public static final void markTileDirty(int column, int row) {
        // Tiles outside the cached window are drawn in full when they scroll in, so they need no
        // flag.
        if (isOutsideCache(column, row)) {
            return;
        }
        dirtyFlags2[row % 21 * 16 + column % 16] = true;
        markBufferChanged();
    }

    public static final void markBufferChanged() {
        bufferChanged = true;
    }

    public static final int getViewLeft() {
        // cameraX marks the view centre, and 120 is half the 240-pixel width.
        return fromFixedPoint(cameraX) - 120;
    }

    public static final int getViewTop() {
        // The view never starts above minCameraY, while cameraY itself is left unchanged.
        if (cameraY3 < maxLevels) {
            return fromFixedPoint(maxLevels) - 160;
        }
        return fromFixedPoint(cameraY3) - 160;
    }

    // The back buffer wraps around, so the view is drawn in up to four pieces.
    public static final void drawMapBackground(Graphics graphics) {
        // The 256x336 back buffer is one 16-pixel tile wider and taller than the 240x320 view, so
        // a window of 16 by 21 tiles covers any scroll position. offset is where the view starts
        // inside the buffer, and split is where the buffer's edge lands on screen. For left 300,
        // offsetX is 44 and splitX is 212: screen x 0..211 comes from buffer x 44..255, and
        // 212..239 from buffer x 0..27.
        int left = getViewLeft();
        int top = getViewTop();
        // The buffer must be brought up to date before it is copied.
        updateBackBuffer(left, top);
        int offsetX = abs(left) % 256;
        int offsetY = abs(top) % 336;
        int splitX = 256 - offsetX;
        int splitY = 336 - offsetY;
        saveClip(graphics);
        int clipWidth = 240 < splitX ? 240 : splitX;
        int clipHeight = 320 < splitY ? 320 : splitY;
        drawRect(graphics, 0, 0, clipWidth, clipHeight);
        clipRect(graphics, 0, 0, 240, 320);
        graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
        // The lower, right and lower-right pieces exist only when a buffer edge falls inside the
        // view.
        if (splitY < 320) {
            drawRect(graphics, 0, splitY, clipWidth, 320 - splitY);
            clipRect(graphics, 0, 0, 240, 320);
            graphics.drawImage(backBuffer, -offsetX, splitY, 20);
        }
        if (splitX < 240) {
            drawRect(graphics, splitX, 0, 240 - splitX, clipHeight);
            clipRect(graphics, 0, 0, 240, 320);
            graphics.drawImage(backBuffer, splitX, -offsetY, 20);
        }
        if (splitX < 240 && splitY < 320) {
            drawRect(graphics, splitX, splitY, 240 - splitX, 320 - splitY);
            clipRect(graphics, 0, 0, 240, 320);
            graphics.drawImage(backBuffer, splitX, splitY, 20);
        }
        drawHud(graphics);
    }

    public static final void updateBackBuffer(int left, int top) {
        int width = cursorX2;
        int height = AppTHQindi.bitStream;
        int column = left / 16;
        int row = top / 16;
        // It must run before cacheColumn and cacheRow move. redrawTiles compares each tile with
        // the previous window to find the ones that just scrolled in.
        redrawTiles(row, column, row + 21 - 1, column + 16 - 1);
        cacheColumn = column;
        cacheRow = row;
        // Cleared only after the pass, so every tile in it is drawn in full.
        redrawAll = false;
    }

    /**
     * Tiles map into the wrapping buffer and the dirty grid by column % 16 and row % 21. A column
     * and the one 16 further on share a buffer slot.
     */
    private static final void redrawTiles(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        Graphics graphics = AppTHQindi.backGraphics;
        int pixelY = firstRow * 16;
        int row = firstRow;
        while (row <= lastRow) {
            int bufferY = pixelY % 336;
            int dirtyRow = row % 21 * 16;
            int pixelX = firstColumn * 16;
            int column = firstColumn;
            while (column <= lastColumn) {
                tile: {
                    // Cells outside the map are always cleared to black, whatever their dirty
                    // flag.
                    if (!isInMap(column, row)) {
                        drawRect(graphics, pixelX % 256, bufferY, 16, 16);
                        graphics.setColor(0);
                        fillRectangle(graphics, pixelX % 256, bufferY, 16, 16);
                    } else {
                        boolean full;
                        // A tile that was already in the previous window and is not dirty is still
                        // correct and is skipped. Tiles that just scrolled in, or all tiles after
                        // redrawAll, are drawn with full set.
                        if (!redrawAll && !isOutsideCache(column, row)) {
                            if (!dirtyFlags2[dirtyRow + column % 16]) {
                                break tile;
                            }
                            full = false;
                        } else {
                            full = true;
                        }
                        int bufferX = pixelX % 256;
                        tileAnimated = false;
                        drawRect(graphics, bufferX, bufferY, 16, 16);
                        drawTile(graphics, column, row, pixelX, pixelY, bufferX, bufferY, full);
                        // A tile that raised tileAnimated while drawing stays dirty, so it is
                        // redrawn on the next pass too.
                        dirtyFlags2[dirtyRow + column % 16] = tileAnimated;
                        if (tileAnimated) {
                            markBufferChanged();
                        }
                    }
                }
                column++;
                pixelX += 16;
            }
            row++;
            pixelY += 16;
        }
    }

    // A tile holds three 7-bit layers; each non-zero layer value is its frame plus one.
    public static void drawTile(Graphics graphics, int column, int row, int pixelX, int pixelY, int x, int y, boolean full) {
        int layers = readTileBits(tileBitOffset(column, row));
        // The blend argument runs from 0 on the top row to just under 256 on the bottom row. Every
        // tile is first filled with its row's shade. mapHeight must not be zero.
        graphics.setColor(blendColor(colorBase, colorOffset, (row << 8) / bitStream));
        fillRectangle(graphics, x, y, 16, 16);
        if (layers == 0) {
            return;
        }
        int shift = 21;
        int start = 0;
        int count = 0;
        int layer = 4;
        // Layers are read from the highest bits down and drawn in that order, so the field in the
        // lowest bits paints over the others. Layer 0 is skipped by the check below and takes no
        // bits.
        while (--layer >= 0) {
            count++;
            if (layer < 1) {
                continue;
            }
            // Each nibble of the constant gives one layer's field width. shift walks down from bit
            // 21 by that width.
            int bits = 30576 >> (layer << 2) & 0xf;
            shift -= bits;
            int value = layers >> shift & (1 << bits) - 1;
            // A zero field means no image. Otherwise the frame is one less than the stored value.
            if (value-- > 0) {
                // A layer whose nibble in 4368 is 1 uses tile set 11; any other passes -1.
                drawTileLayer(graphics, x, y, column, row, (4368 >> (layer << 2) & 0xf) == 1 ? 11 : -1, value, full);
            }
        }
    }

    public static void drawTileLayer(Graphics graphics, int x, int y, int column, int row, int tileSet, int frame, boolean full) {
        if (tileSet == 11) {
            if (frame == 2) {
                // Frame 2 is drawn as an item centred in the tile, not as a tile image.
                drawSpinner(graphics, x + 8, y + 8, 1024);
                return;
            }
            if (frame == 64) {
                saveClip(graphics);
                // The clip height alternates between 8 and 9 pixels from frame to frame, so only
                // the top of image 63 shows.
                clipRect(graphics, x, y, 16, 8 + (frameIndex3 & 1));
                drawFrame(graphics, tileSet, x, y, 63);
                drawHud(graphics);
                for (int i = 0; i < 8; i++) {
                    // Eight pixels per frame at a hashed angle and radius. Upward offsets are
                    // scaled by 350/256.
                    int seed = scrambleSeed(i + (frameIndex3 << 4));
                    graphics.setColor(12320750);
                    int radius = (seed >> 2) % 5;
                    int angle = (seed >> 7) % 511;
                    int offsetY = sinFixed(angle) * radius >> 17;
                    if (offsetY < 0) {
                        offsetY = offsetY * 350 >> 8;
                    }
                    drawPoint(graphics, x + 8 + (cosFixed(angle) * radius >> 16), y + 8 + offsetY);
                }
                return;
            }
            if (frame == 63 || frame == 62 || frame == 59) {
                // The image is drawn twice, 16 pixels apart, so the scrolling copy fills the tile.
                // Even columns are shifted 8 pixels against odd ones.
                int scroll = frameIndex3 * 7 - (16 >> (column & 1)) + 16;
                if (frame == 63) {
                    graphics.setColor(490402);
                    fillRectangle(graphics, x + 6, y + (((scroll >> 1) + ((row & 1) == 0 ? 0 : 16)) % 32 - 16), 4, 16);
                }
                int offset = scroll % 16;
                drawFrame(graphics, tileSet, x, y + offset, frame);
                drawFrame(graphics, tileSet, x, y + offset - 16, frame);
                return;
            }
            if (frame == 61) {
                // The >>> 1 keeps the hash non-negative, so the offset is 0..15. A second copy
                // fills the gap it leaves.
                int offset = (scrambleSeed(frameIndex3) >>> 1) % 16;
                drawFrame(graphics, tileSet, x + offset, y, frame);
                drawFrame(graphics, tileSet, x + offset - 16, y, frame);
                return;
            }
            if (frame == 50) {
                // The group is in the high 16 bits and the index in the low 16. -1 means nothing
                // is drawn for this tile.
                int switchInfo = instance.findNearestMarker(column, row);
                if (switchInfo != -1) {
                    int group = switchInfo >> 16;
                    int switchIndex = switchInfo & 0xffff;
                    int extra = 0;
                    boolean enabled = true;
                    boolean visible;
                    if (switchIndex == 0) {
                        if (instance.inShop) {
                            visible = !attacking;
                        } else {
                            visible = !instance.areAllFlagsSet();
                        }
                    } else if (switchIndex == 1) {
                        if (instance.inShop) {
                            visible = !attacking;
                        } else {
                            visible = true;
                        }
                    } else {
                        visible = instance.isFlagSet(switchIndex - 1);
                        enabled = visible;
                    }
                    // A hidden switch tile shows frame 0 of tile set 9 instead.
                    if (visible) {
                        drawFrame(graphics, tileSet, x, y, frame);
                    } else {
                        drawFrame(graphics, 9, x, y, 0);
                    }
                }
                return;
            }
            if (frame == 65) {
                // Frame 65 draws image 63 with a wave offset, then falls through to draw its own
                // image too.
                drawFrame(graphics, tileSet, x, y + wave(8), 63);
            }
        }
        drawFrame(graphics, tileSet, x, y, frame);
    }

    private static final boolean isOutsideCache(int column, int row) {
        // The window is 16 columns by 21 rows from cacheColumn and cacheRow, the back buffer's
        // size in tiles.
        return row < cacheRow || column < cacheColumn || row >= cacheRow + 21 || column >= cacheColumn + 16;
    }

    public static final int tileIndex(int column, int row) {
        return row * cursorX2 + column;
    }

    public static final int getCollisionAt(int index) {
        return tileData[index] & 0xff;
    }

    public static final int getCollision(int column, int row) {
        return tileData[row * cursorX2 + column] & 0xff;
    }

    public static final void setCollision(int value, int column, int row) {
        tileData[row * cursorX2 + column] = (byte) value;
        markTileDirty(column, row);
    }

    public static final boolean isInMap(int column, int row) {
        return column >= 0 && column < cursorX2 && row >= 0 && row < bitStream;
    }

    public static final boolean isSet(int collision) {
        return collision == 1 || collision == 2;
    }

    public static final int tileBitOffset(int column, int row) {
        return (row * cursorX2 + column) * 21;
    }

    // Reads the 21 bits starting at bitOffset, which may span two words.
    public static final int readTileBits(int bitOffset) {
        // Each tile owns 21 bits at bitOffset, packed from the high bit down. The part in the
        // first word is left-aligned and shifted right by 11 (32 - 21). When shift exceeds 11 the
        // field runs on into the next word. For bitOffset 21, shift is 21, so 11 bits come from
        // word 0 and the last 10 are the top 10 bits of word 1 (>>> 22).
        int word = bitOffset >> 5;
        int shift = bitOffset & 0x1f;
        int value = pixelData[word] << shift >>> 11;
        if (shift > 11) {
            value |= pixelData[word + 1] >>> 32 - (21 - (32 - shift));
        }
        return value;
    }

    /**
     * Stores the low 21 bits of value in the field that readTileBits reads. Higher bits are
     * dropped by the << 11. -2048 has its top 21 bits set, so shifted right by shift it clears
     * exactly this tile's bits. A field that spans two words needs tileLayers to have a word after
     * it.
     */
    public static final void writeTileBits(int bitOffset, int value) {
        int word = bitOffset >> 5;
        int shift = bitOffset & 0x1f;
        pixelData[word] = pixelData[word] & ~(-2048 >>> shift) | value << 11 >>> shift;
        if (shift > 11) {
            // The next word keeps its low 32 - overflow bits and takes the last overflow bits of
            // value at its top, matching the read side.
            int overflow = 21 - (32 - shift);
            pixelData[word + 1] = pixelData[word + 1] << overflow >>> overflow | value << 32 - overflow;
        }
    }

    /**
     * Only one direction is reported, in the order up, down, left, right. The bits match
     * getDirectionMask: 1 up, 2 right, 4 down, 8 left.
     */
    public static int getDirection(boolean ignored) {
        if (isUpPressed(ignored)) {
            return 1;
        }
        if (isDownPressed(ignored)) {
            return 4;
        }
        if (isLeftPressed(ignored)) {
            return 8;
        }
        if (isRightPressed(ignored)) {
            return 2;
        }
        return 0;
    }

    public static int getDirectionMask(boolean ignored) {
        int mask = 0;
        if (isUpPressed(ignored)) {
            mask |= 1;
        }
        if (isDownPressed(ignored)) {
            mask |= 4;
        }
        if (isLeftPressed(ignored)) {
            mask |= 8;
        }
        if (isRightPressed(ignored)) {
            mask |= 2;
        }
        return mask;
    }

    public static boolean isDownPressed(boolean ignored) {
        // 6 and 56 are Canvas.DOWN and KEY_NUM8. The other checks likewise pair a game action with
        // keypad digit 2, 4, 6, or 5 for fire.
        return isKeyPressed(6) || isKeyHeld2(56);
    }

    public static boolean isUpPressed(boolean ignored) {
        return isKeyPressed(1) || isKeyHeld2(50);
    }

    public static boolean isLeftPressed(boolean ignored) {
        return isKeyPressed(2) || isKeyHeld2(52);
    }

    public static boolean isRightPressed(boolean ignored) {
        return isKeyPressed(5) || isKeyHeld2(54);
    }

    public static boolean isFirePressed() {
        return isKeyPressed(8) || isKeyHeld2(53);
    }

    public int getInputDirection() {
        return getDirection(false);
    }

    public boolean isFireKey(int keyCode) {
        return mapGameAction(keyCode) == 8 || keyCode == 53;
    }

    public final void vibrate() {
        display.vibrate(1000);
    }

    public final void playRequestedTones() {
        int requests = instance.heldKeyMask;
        // Tones play only while no media is active, and flag 2 wins over flag 4.
        if ((requests & 2) != 0 && instance.resource == null) {
            playFirstTone();
        } else if ((requests & 4) != 0 && instance.resource == null) {
            playSecondTone();
        }
    }

    public final void playFirstTone() {
        playSound(0, 100, 1000);
    }

    public final void playSecondTone() {
        playSound(1, 100, 1000);
    }

    public final void commitSettings() {
        storeSetting();
    }

    public final void storeSetting() {
        savedSetting = getVolume();
    }

    public final boolean settingChanged() {
        return savedSetting != getVolume();
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void activate() {
        setAudioEnabled(true);
    }

    public final void deactivate() {
        // With savedSetting cleared, settingChanged reports a change unless the current setting is
        // 0.
        savedSetting = 0;
        setAudioEnabled(false);
    }

    public final void toggleMode() {
        setMusicEnabled(!isMusicOn());
        refreshPlayback();
    }

    public final void handleMenu() {
        processMenuInput();
    }

    public final boolean isFirstSelection() {
        return getCurrentValue() == 1;
    }

    public void processMenuInput() {
        if (horizontalDir(getDirectionMask(false)) != 0) {
            setCurrentValue(getCurrentValue());
        }
    }

    public final boolean hasMultipleLanguages() {
        return instance.getHeightValue() > 1;
    }

    public int getLanguageCount() {
        return instance.getHeightValue();
    }

    public String getLanguageNameAt(int index) {
        return getLanguageNames()[index];
    }

    public void reloadTexts() {
        loadTexts();
        applyState();
    }

    public void storeLanguage() {
        setMode(getLanguageIndex());
    }

    public final int writeSettings(byte[] data, int offset) {
        // readSettings reads this record back in the same order: progressSaved, the setting byte,
        // then tutorialDone. With progress come score (int), level (byte), world (short), time
        // (int), bonus (int), two flags and 16 int slots. That is 81 more bytes, 84 in all if a
        // boolean takes one byte.
        int position = writeBoolean(data, writeByte(data, writeBoolean(data, offset, hasExtra2), getVolume()), cheatsEnabled);
        if (hasExtra2) {
            int next = writeInt(data, writeInt(data, writeShort(data, writeByte(data, writeInt(data, position, menuMask), livesLeft), shopState), elapsedTicks), bestTime);
            // Saving turns an earned bonus into an unlocked one.
            if (fadeActive) {
                chainMode = true;
            }
            position = writeBoolean(data, writeBoolean(data, next, chainMode), defaultFacing);
            for (int i = 0; i < 16; i++) {
                position = writeInt(data, position, menuFlags[i]);
            }
        }
        return position;
    }

    public final int readSettings(byte[] data, int offset) {
        // Offsets advance by hand here, so sizes must match the writer: one byte per boolean and
        // per byte, two per short, four per int.
        hasExtra2 = readBoolean(data, offset++);
        setVolume(readByte(data, offset++));
        cheatsEnabled = readBoolean(data, offset++);
        // The loaded setting becomes the stored baseline, so settingChanged is false right after a
        // load.
        instance.storeSetting();
        if (hasExtra2) {
            menuMask = readInt(data, offset);
            offset += 4;
            livesLeft = readByte(data, offset++);
            shopState = readShort(data, offset);
            offset += 2;
            elapsedTicks = readInt(data, offset);
            offset += 4;
            bestTime = readInt(data, offset);
            offset += 4;
            chainMode = readBoolean(data, offset++);
            defaultFacing = readBoolean(data, offset++);
            for (int i = 0; i < 16; i++) {
                menuFlags[i] = readInt(data, offset);
                offset += 4;
            }
        } else {
            // Without saved progress, the progress fields are reset instead of read.
            resetLevel(false, true);
        }
        return offset;
    }

    // Vertical bob in pixels for animated tiles, one cycle every 32 ticks.
    public static final int wave(int amplitude) {
        return sinFixed(frameIndex3 << 4) * amplitude >> 16;
    }
}
