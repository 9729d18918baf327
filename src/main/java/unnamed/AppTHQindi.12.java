package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Drawing, menu and text helpers of the game MIDlet.
public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {
    public static MainCanvas canvas;
    public static byte[] buffer;
    public static AppTHQindi instance;
    public static boolean running;
    public static int seconds;
    private static Image logoImage;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight2;
    public static int lineHeight;
    public static int focusIndex;
    public static final int[] lookupTable;
    private static final byte[] keyTable;
    private static int flags;
    private static int touchState;
    private static int depth;
    private static boolean clearFlag;
    public static int[] counters;
    private static boolean imageReady;
    private static boolean active2;
    private static byte[][] imageMasks;
    private static byte[] decodeBuffer;
    private static int imageWidth;
    private static short[][] glyphRanges;
    private static short[][] glyphAdvanceRanges;
    public static String message;
    public static int cameraTop;
    private static long startTime2;
    private static long startTime3;
    private static int dialogState;
    private static int clipX2;
    private static int clipHeight;
    private static int adlerLow;
    public static int cursorX;
    public static int currentSlot;
    private static Thread[] threads;
    private static Image[] splashImages;
    private static int mapOffset;
    public static int tickCount;
    private static int[] levels;
    private static int[] opTable;
    private static int count;
    private static int cameraY;
    private static boolean gameOver;
    private static boolean changingState;
    private static int[] inventory;
    public static int touchX;
    public static int touchY;
    public static final int cameraSpan;
    public static final int maxLevels;
    public static StringBuffer logBuffer2;
    public static StringBuffer logBuffer;
    public static int frameIndex3;
    public static int cameraX;
    public static int cameraY3;
    public static int cursorX4;
    public static int[] xPos;
    public static int[] yPos;
    public static int[] health;
    public static int[] columnWidths;
    public static byte[] entityHealth2;
    public static byte[] behavior;
    public static int[] minHeight;
    public static boolean canAct;
    public static int animFrame3;
    public static int killCount;
    public static int levelTimer;
    public static int animDelay;
    public static int menuDirty;
    public static int frameTicks;
    public static int pendingAction;
    public static int bitStream;
    public static int[] bitPackedTiles;
    public static short[] shortBuffer;
    public int livesLeft;
    public int menuMask;
    public int bestTime;
    public static boolean canContinue;
    public Image background;
    public static Image logoImage2;
    public int endingCode;
    public boolean inShop;
    public boolean canJump;
    public byte jumpPhase;
    public int playerX;
    public int currentValue;
    public int bufferPos;
    private static boolean exitRequested;
    public static final int playerWidth;
    public static boolean attacking;
    public static int targetIndex;
    public static int targetY;
    public static int[][] offsetTableA;
    public static int[] polyY;
    private static int fontSize;
    private static String cachedText;
    private static int bonusPoints2;
    public static int score;
    public static int bgOffset;
    public static int bonusTimer;
    public static int pendingSteps;
    public static int nextSpawn;
    public static int flashTimer;
    public static int retryCount;
    public static boolean isMenuOpen;
    public static int menuSelection;
    public static int textScale;
    public static boolean isMuted;
    public static String gameLinkName;
    public String slotLabel;
    public int flashTimer3;

    public static final void drawPlanet(int index) {
        Graphics g = screenGraphics;
        // Scales the entity size by 5/3, so a width of 12 becomes 20.
        int w = fromFixedPoint(getEntityWidth(index)) * 5 / 3;
        int h = fromFixedPoint(getEntityHeight(index)) * 5 / 3;
        int cx = fromFixedPoint(xPos[index]);
        int cy = fromFixedPoint(yPos[index]);
        g.setColor(5398374);
        drawThickLine(g, cx, cy, fromFixedPoint(health[index]), fromFixedPoint(columnWidths[index]), 2);
        int angle = (sinFixed(frameIndex3 * 10) >> 10);
        int step = 42;
        g.setColor(1448991);
        for (int k = 0; k < 6; k++) {
            // Spoke half-length is 11 pixels. sinFixed is treated as fixed point with 65536 as
            // one.
            int dx = sinFixed(angle) * 11 >> 16;
            int dy = cosFixed(angle) * 11 >> 16;
            drawLineInClip(g, cx - dx, cy - dy, cx + dx, cy + dy);
            angle = angle + step;
        }
        g.setColor(1448991);
        fillCircle(g, cx - (w >> 1), cy - (h >> 1), w, h);
    }

    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
        int spanX = 0;
        int spanY = 0;
        int dirX;
        int dirY;
        // Copies are stacked across the dominant direction and shifted back by half the thickness.
        // Thickness 2 gives offsets 0 and +1.
        if (abs(x2 - x1) > abs(y1 - y2)) {
            dirX = 0;
            dirY = 1;
            y1 = y1 - (thickness >> 1);
            y2 = y2 - (thickness >> 1);
        } else {
            x1 = x1 - (thickness >> 1);
            x2 = x2 - (thickness >> 1);
            dirX = 1;
            dirY = 0;
        }
        for (int k = 1; k < thickness + 1; k++) {
            drawLineInClip(g, x1 + dirX * k, y1 + dirY * k, x2 + dirX * k, y2 + dirY * k);
        }
    }

    public static final void drawBlob(Graphics g, int x, int y, int radius) {
        // inset is about 0.7 of radius (radius 10 gives 7). Three rectangles form an octagon-like
        // blob. Radius 1..5 draws one radius-sized square, and radius 0 or less draws nothing.
        int inset = (radius * 180) >> 8;
        if (radius > 5) {
            fillRectangle(g, x - inset, y - radius, inset << 1, radius << 1);
            fillRectangle(g, x - radius, y - inset, radius - inset, inset << 1);
            fillRectangle(g, x + inset, y - inset, radius - inset, inset << 1);
        } else if (radius > 0) {
            fillRectangle(g, x - radius, y - radius, radius, radius);
        }
    }

    public static final void drawItemDot(int index) {
        drawBox(screenGraphics, 18, fromFixedPoint(xPos[index]), fromFixedPoint(yPos[index]));
    }

    public static final void drawStateFrame(int index) {
        drawFrame(screenGraphics, 20, fromFixedPoint(xPos[index]), fromFixedPoint(yPos[index]), entityHealth2[index] == 0 ? 0 : 1);
    }

    public static final void drawSparkle(int index) {
        Graphics g = screenGraphics;
        int size = 16;
        setRandomSeed(columnWidths[index]);
        // Lifetime progress scaled to 0..1024 of getDelay(index), which must not be zero. Past
        // 1023 the slot is freed instead of drawn.
        int ratio = ((getRecordCount() - columnWidths[index]) << 10) / getDelay(index);
        if (ratio > 1023) {
            freeSlot(index);
            return;
        }
        int dot = 1;
        int dirX;
        int offX;
        if (nextRandom(2) == 0) {
            dirX = 1;
            offX = -8;
        } else {
            dirX = -1;
            offX = 8;
        }
        // Travels 16 * ratio / 1024 pixels from a start 8 pixels the other way, so it crosses the
        // centre at ratio 512.
        int x = fromFixedPoint(xPos[index]) + ((dirX * size * ratio) >> 10) + offX;
        int y = (fromFixedPoint(yPos[index]) + (nextRandom(8) - 1));
        g.setColor(0);
        fillRectangle(g, x - dot, y, dot, dot);
        // The middle dot bobs up one pixel every 3 frames.
        fillRectangle(g, x, y - ((frameIndex3 / 3 & 1) == 0 ? dot : 0), dot, dot);
        fillRectangle(g, x + dot, y, dot, dot);
    }

    public static final void drawLabelBubble(int x, int y, int width) {
        Graphics g = screenGraphics;
        boolean done = false;
        int px = fromFixedPoint(x);
        int py = fromFixedPoint(y);
        int tileX = 0;
        int tileY = 0;
        int tries = 80;
        while (!done) {
            tileX = px / 16;
            tileY = py / 16;
            // Probes downward 8 pixels per step until a solid tile. Rows past bitStream - 1 abort
            // the search. tries falls 80, 75, ..., so the seventeenth probe sees -5 and returns.
            if (tileY > bitStream - 1 || tries < 0) {
                return;
            }
            done = isSet(getCollision(tileX, tileY));
            py = py + 8;
            width++;
            tries -= 5;
        }
        int by = tileY * 16;
        int bh = width >> 2;
        // Keeps the ellipse at least bh pixels below the start point when the found tile top is
        // higher than that.
        if (toFixedPoint(by) < (y + toFixedPoint(bh))) {
            by = fromFixedPoint(y) + bh;
        }
        saveClip(g);
        g.setColor(0);
        // When the neighbouring column is open at this row, or solid just above, the part of the
        // ellipse reaching past that tile edge (2 pixels inside it) is clipped off.
        if (isInMap(tileX + 1, tileY - 1) && (!isSet(getCollision(tileX + 1, tileY)) || isSet(getCollision(tileX + 1, tileY - 1)))) {
            int over = px - ((width >> 1)) + width - ((tileX + 1) * 16 - 2);
            if (over > 0) clipRect(g, px - (width >> 1), by - (bh >> 1), width - over, bh);
        } else if (isInMap(tileX - 1, tileY - 1) && (!isSet(getCollision(tileX - 1, tileY)) || isSet(getCollision(tileX - 1, tileY - 1)))) {
            int over = (tileX * 16 - 2) - (px - (width >> 1));
            if (over > 0) clipRect(g, px - (width >> 1) + over, by - (bh >> 1), width, bh);
        }
        // After n probes tries is 80 - 5n, so the ellipse is drawn only if a solid tile was found
        // within 15 probes.
        if (tries > 0) {
            g.setColor(8621931);
            fillCircle(g, px - (width >> 1), by - (bh >> 1), width, bh);
        }
        drawHud(g);
    }

    public static final void checkSlot(int index) {
        setRandomSeed(columnWidths[index]);
        // Same lifetime test as drawSparkle, without drawing.
        if (((getRecordCount() - columnWidths[index]) << 10) / getDelay(index) > 1023) {
            freeSlot(index);
            return;
        }
    }

    public static final void drawTopBar() {
        screenGraphics.translate(0, 0);
        drawFrame(screenGraphics, 19, 7, 18, !canAct && attacking ? 0 : 1);
        screenGraphics.translate(0, 0);
        if (canAct) drawTimer();
    }

    public static final void drawMenuButtons() {
        Graphics g = screenGraphics;
        int x = 8;
        int s;
        if (pendingAction == 5) {
            // With action 5 pending and canAct still set, the first button is drawn in state 1.
            s = canAct ? 1 : fadeActive ? 0 : 1;
        } else {
            s = fadeActive ? 0 : 1;
        }
        drawFrame(g, 23, x, 10, s);
        x += 15;
        for (int i2 = 1; i2 < 5; i2++) {
            int s2;
            if (i2 == pendingAction) {
                s2 = canAct ? 1 : instance.isFlagSet(i2) ? 0 : 1;
            } else {
                s2 = instance.isFlagSet(i2) ? 0 : 1;
            }
            drawFrame(g, 19, x, 10, s2);
            x += 11;
        }
        drawTimer();
    }

    public static final void drawTimer() {
        if (canAct) {
            Graphics g = screenGraphics;
            // t runs 0..1023 over 1500 time units after menuDirty. On expiry the action is
            // cancelled and the icon is drawn at its end point (levelTimer, animDelay).
            int t = ((getRecordCount() - menuDirty) << 10) / 1500;
            if (t > 1023) {
                canAct = false;
                pendingAction = 0;
                drawFrame(g, frameTicks, fromFixedPoint(playerSpeedX), fromFixedPoint(animDelay), 0);
                return;
            }
            // Moves from (animFrame3, killCount) toward the end point: at t = 512 it is halfway. w
            // adds a sideways bulge on x only.
            int w = sinFixed(512 * t >> 10);
            int dx = animFrame3 - playerSpeedX;
            int dy = killCount - animDelay;
            int m = (dx * t >> 10);
            int n = (dy * t >> 10);
            int px = fromFixedPoint(animFrame3 - m + w);
            int py = fromFixedPoint(killCount - n);
            fillRow((toFixedPoint(px) + cameraX) - toFixedPoint(120), (toFixedPoint(py) + cameraY3) - toFixedPoint(160), 8619427);
            drawFrame(g, frameTicks, px, py, 0);
        }
    }

    public static final void drawStars(int index) {
        // Drawn only for the locked target, or for the nearest one when no target is locked (-1).
        if (targetIndex != -1 && targetIndex != index) {
            return;
        }
        if (index != instance.findNearestTarget(false)) {
            return;
        }
        Graphics g = screenGraphics;
        g.setColor(16777215);
        int x = fromFixedPoint(xPos[index]);
        int y = fromFixedPoint(yPos[index]);
        // r pulses between 12 and 20. Each segment runs from r/8 to r/4 pixels out, mirrored
        // through the centre, and the second pair is offset by 128 in the angle argument.
        int r = (sinFixed(frameIndex3 << 5) * 16 >> 18) + 16;
        int c1 = (cosFixed(frameIndex3 << 3) * r >> 18);
        int s1 = (sinFixed(frameIndex3 << 3) * r >> 18);
        int c2 = (cosFixed(frameIndex3 << 3) * r >> 19);
        int s2 = (sinFixed(frameIndex3 << 3) * r >> 19);
        drawLineInClip(g, x + c1, y + s1, x + c2, y + s2);
        drawLineInClip(g, x - c1, y - s1, x - c2, y - s2);
        c1 = (cosFixed((frameIndex3 << 3) + 128) * r >> 18);
        s1 = (sinFixed((frameIndex3 << 3) + 128) * r >> 18);
        c2 = (cosFixed((frameIndex3 << 3) + 128) * r >> 19);
        s2 = (sinFixed((frameIndex3 << 3) + 128) * r >> 19);
        drawLineInClip(g, x + c1, y + s1, x + c2, y + s2);
        drawLineInClip(g, x - c1, y - s1, x - c2, y - s2);
    }

    public static final boolean canShow() {
        if ((currentTime2() - score) < bgOffset) return true;
        if (!isActive2()) return isActive2();
        return true;
    }

    public final void togglePause() {
        TextPanel s = getCurrentScreen();
        s.setPaused(!s.isPaused());
        applyState();
    }

    public final boolean isScreenPaused() {
        return getCurrentScreen().isPaused();
    }

    public static final void paintScreenDefault() {
        paintScreen(0, 0);
    }

    public static final void drawTextPanel(String m) {
        int i = ((screenHeight >> 1) - 195) >> 1;
        if (m != null) {
            pushClip(281818589691934L, 0, i);
            drawText(screenGraphics, 0, 0, screenWidth, screenHeight, m, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
            popClip();
        }
        paintScreen(0, i >> 1);
    }

    public static final void paintScreen(int i, int i2) {
        TextPanel s = getCurrentScreen();
        if (s == null) {
            return;
        }
        pushClip(2815265176944790L, i, i2);
        s.paint(screenGraphics);
        popClip();
        pushClip(32370803438387210L, i, i2);
        if (s.isAtEnd()) drawTopBorder();
        popClip();
        pushClip(32370094768783370L, i, i2);
        if (s.canScrollUp()) drawBottomBorder();
        popClip();
    }

    public static final void hideText() {
        TextPanel s = getCurrentScreen();
        if (s.isPaused()) {
            pushClip(2815265176944790L);
            s.paint(screenGraphics);
            popClip();
        } else paintScreenDefault();
    }

    public final int getPanelRows() {
        return 3;
    }

    public final String getOptionText(int i) {
        return getMessage(104 + i);
    }

    public final String getLabelA() {
        return getMessage(70 + cursorX);
    }

    public final String getLabelB() {
        return getMessage(70 + cursorX);
    }

    public final String getMessageText() {
        return TextResources.messageTexts[22];
    }

    public static final String getLabel() {
        // The label is rebuilt only when cursorX differs from fontSize. Otherwise the cached text
        // is returned.
        if (cursorX != lastLevel) {
            setStatusText("{h}");
            logBuffer2.append(getMessage(104 + cursorX));
            cachedText = logBuffer2.toString();
        }
        return cachedText;
    }

    public final String getAppTitle() {
        setStatusText(getMessage(93));
        replaceFormatArg(logBuffer2, 0, ((MIDlet) instance).getAppProperty("MIDlet-Name"));
        replaceFormatArg(logBuffer2, 1, ((MIDlet) instance).getAppProperty("MIDlet-Version"));
        return logBuffer2.toString();
    }

    public final String getRank() {
        // livesLeft 1 maps to message 87, so livesLeft must be at least 1 for a rank message.
        return getMessage(87 + livesLeft - 1);
    }

    public final String formatValue(int i) {
        logBuffer.setLength(0);
        logBuffer.append(getMessage(94));
        // For example, 58000 >> 4 is 3625, which formats as hour 1, minutes 00, seconds 25.
        // Minutes and seconds are zero-padded to two digits.
        i = i >> 4;
        int sec = i % 60;
        int minTotal = i / 60;
        int min = minTotal % 60;
        int hour = minTotal / 60;
        replaceFormatArg(logBuffer, 0, Integer.toString(hour));
        replaceFormatArg(logBuffer, 1, (min >= 10 ? "" : "0") + Integer.toString(min));
        replaceFormatArg(logBuffer, 2, (sec >= 10 ? "" : "0") + Integer.toString(sec));
        return logBuffer.toString();
    }

    public final String getHelpText1() {
        return getMessage(132);
    }

    public final String getHelpText2() {
        return getMessage(133);
    }

    public final String getMenuHint() {
        return getMessage(hasNext() && !inShop && !isDemoMode() ? 80 : 81);
    }

    public final int getRowHeight() {
        return 16;
    }

    public final String getNumbered(int i) {
        setStatusText(getMessage(109));
        replaceFormatArg(logBuffer2, 0, Integer.toString(i + 1));
        return logBuffer2.toString();
    }

    public final void refreshStats() {
        menuSelection = getCurrentValue();
        loadStartTime = getCurrentCount();
    }

    public final void clearAnimating() {
        isMenuOpen = false;
    }

    public final int getEntryFlags(int i) {
        // The tag 0x10000000 makes drawMenuEntry draw a two-state box, with getLevel2() in the low
        // bits.
        if (getValueAt(i) == 34) return 0x10000000 | getLevel2();
        return 0;
    }

    public static final void resetDialog() {
        pushClip(2815265176944790L);
        int current = getCurrentValue();
        int total = getCurrentCount();
        // Scrolls the 5-row window just enough to keep the selection visible. For example, current
        // 7 with offset 0 gives offset 3.
        if (current < bonusPoints2) bonusPoints2 = current;
        if (current >= (bonusPoints2 + 5)) bonusPoints2 = current - 5 + 1;
        if ((bonusPoints2 + 5) > total) bonusPoints2 = clampValue(0, total - 5);
        int visible = min(5, getCurrentCount());
        for (int row = 0; row < visible; row++)
            drawMenuEntry(row + bonusPoints2, row);

        popClip();
        // Scroll markers appear only while rows are hidden above or below the window.
        if (bonusPoints2 > 0) {
            pushClip(32370094768783370L);
            drawBottomBorder();
            popClip();
        }
        if (bonusPoints2 < getCurrentCount() - 5) {
            pushClip(32370803438387210L);
            drawTopBorder();
            popClip();
        }
    }

    private static final void drawMenuEntry(int index, int slot) {
        Graphics g = screenGraphics;
        pushClip(4222554161152030L, 0, slot * rectHeight(4222554161152030L) + 0);
        int selected = (index == getCurrentValue()) ? 1 : 0;
        int alignMode = selected != 0 ? 0 : 1;
        String text = getItemText(index);
        if (text.equals(getMessage(64))) text = gameLinkName;

        int textWidth = measureText(alignMode, text);
        int x = screenWidth / 2 - textWidth / 2;
        int flagsValue = getCount(index);
        // The top nibble tags the entry. 0x20000000 draws an icon whose frame is the low 12 bits.
        // 0x10000000 (see getEntryFlags) draws a two-state box from the low bit.
        if ((flagsValue & 0xf0000000) == 536870912) {
            int icon = selected != 0 ? 8 : 7;
            int top = x - ((getOutfitType(icon) / 2) + 2);
            int textY = top + (drawString(alignMode, text, top, screenHeight / 2, 6));
            textY = textY + (4);
            drawFrame(g, icon, textY, screenHeight / 2, flagsValue & 0xfff);
            int iconRight = textY + (getOutfitType(icon));
        } else if ((flagsValue & 0xf0000000) == 268435456) {
            int icon = selected != 0 ? 6 : 5;
            int top = x - ((getOutfitType(icon) / 2) + 2);
            drawFrame(g, icon, top, (screenHeight - getOutfitVariant(icon)) / 2 + 1, flagsValue & 1);
            drawString(alignMode, text, (top + (getOutfitType(icon) + 4)), screenHeight / 2, 6);
        } else drawString(alignMode, text, x, screenHeight / 2, 6);

        popClip();
    }

    public final void advanceSelection() {
        int steps = getTileIndex(getGameTicks());
        if (steps != 0) {
            int total = getCurrentCount();
            // Adding total keeps the result non-negative for steps >= -total. For example, total
            // 4, current 0 and steps -1 give 3.
            setCurrentValue((total + getCurrentValue() + steps) % total);
            clearPressedKeys();
            clearHeldKeys();
            markDirty(true);
        } else {
            processMenuInput();
        }
    }

    public final void advanceByKey() {
        int direction = horizontalDir(getGameTicks());
        applyMoveStep(direction);
    }

    public final void pause() {
        TextPanel s = getCurrentScreen();
        if (s.isPaused() && !s.isAtEnd()) {
            setPendingOp(66);
        }
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    public final void applyMoveStep(int delta) {
        int now = currentTime2();
        if (delta != 0) {
            pendingSteps = delta;
            nextSpawn = delta;
            finishMove();
            // A step arriving within bgOffset of the previous one returns here, so it skips
            // markDirty and the slide update below.
            if ((now - score) <= bgOffset) {
                int rowWidth = measureRow();
                // The slide lasts 5 time units per pixel of label distance, so rowWidth 60 gives
                // bgOffset 300. The start offset is opposite the move direction.
                bgOffset = 500 * rowWidth / 100;
                retryCount = (-rowWidth * delta);
                score = now;
                clearHeldKeys();
                clearPressedKeys();
                return;
            } else {
                int rowWidth = measureRow();
                bgOffset = 500 * rowWidth / 100;
                retryCount = (-rowWidth * delta);
                score = now;
                clearHeldKeys();
                clearPressedKeys();
                markDirty(true);
            }
        }
        if (retryCount != 0) {
            int elapsed = now - score;
            if (elapsed >= bgOffset) {
                finishMove();
            } else {
                // Eases the slide offset from retryCount to 0 as elapsed goes 0..bgOffset, since
                // the sine argument runs 0..128. With sinFixed(0) = 0, the offset starts at
                // retryCount.
                flashTimer = (65536 - sinFixed(128 * elapsed / bgOffset)) * retryCount >> 16;
            }
            markDirty(true);
        }
    }

    public final void resetMoveState() {
        // -1 keeps now - score large, so the next step is never taken as a repeat within bgOffset.
        score = -1;
        finishMove();
        clearHeldKeys();
        clearPressedKeys();
    }

    private void finishMove() {
        int total = getCurrentCount();
        bonusTimer = getCurrentValue();
        // Commits the queued steps with wraparound and keeps the old index in bonusTimer, which
        // measureRow uses as the label being left.
        setCurrentValue((total + getCurrentValue() + pendingSteps) % total);
        pendingSteps = 0;
        flashTimer = 0;
        retryCount = 0;
    }

    private static final int measureRow() {
        String s = getEntryText(bonusTimer);
        String s2 = getEntryText(getCurrentValue());
        // The distance between the two label centres: half of each width plus the 8-pixel gap
        // drawn between labels.
        return measureText(0, s) / 2 + measureText(0, s2) / 2 + 8;
    }

    public static final void hideAll() {
        drawMenuList(getCurrentValue(), getCurrentCount());
    }

    public static final void closeOverlay() {
    }

    public static final void openOverlay() {
        Graphics g = screenGraphics;
        fillScreen(0);
        g.setColor(4469521);
        drawHorizontalLine(g, 0, 0, screenWidth);
        drawHorizontalLine(g, 0, screenHeight - 1, screenWidth);
    }

    public static final void drawMenuList(int index, int count) {
        pushClip(1030807879720L);
        openOverlay();
        // Slides the list in from 1.5 screen widths to the right over the first 500 time units of
        // elapsedTime().
        int centerX = (isMenuOpen ? (screenWidth * 3 / 2 - (sinFixed(128 * min(500, elapsedTime()) / 500) * (screenWidth * 3 / 2) >> 16)) : 0) + (screenWidth >> 1);
        String s = getEntryText(index);
        int width = measureText(0, s);
        int x0 = -(width >> 1) - flashTimer;
        drawString(0, s, x0 + centerX, (screenHeight >> 1) + 0, 6);
        int x = x0 + width + 8;
        int index2 = index + 1;
        int dir = 1;
        while (true) {
            // Adding count << 8 keeps the modulo non-negative while index2 walks left, for index2
            // down to -256 * count.
            String other = getEntryText((index2 + (count << 8)) % count);
            // Labels are laid out rightward from the centred one until past the right edge, then
            // leftward from x0, and the loop ends only once x drops below -screenWidth >> 1
            // (parsed as (-screenWidth) >> 1). The +8 gap in w2 guarantees progress even for empty
            // labels.
            if (x > screenWidth && dir == 1) {
                index2 = index - 1;
                x = x0;
                dir = -1;
            } else if (x < -screenWidth >> 1) {
                // A touch inside the centred label's column issues the select command.
                if (isTouched() && isInsideRect(scoreValue, touchY, (screenWidth >> 1) - (width >> 1), 0, width, screenHeight))
                    setPendingOp(getIntA());
                popClip();
                closeOverlay();
                return;
            } else {
                int w2 = measureText(1, other) + 8;
                if (dir == -1) {
                    x -= w2;
                    w2 = 0;
                }
                drawString(1, other, x + centerX, (screenHeight >> 1) - 1, 6);
                x += w2;
                index2 += dir;
            }
        }
    }

    public static final boolean isInsideRect(int x, int y, int left, int top, int w, int h) {
        // Edges are inclusive, so the hit area is w + 1 by h + 1 pixels.
        return x >= left && y >= top && x <= left + w && y <= top + h;
    }

    private static String getEntryText(int index) {
        String s = getItemText(index);
        if (s.equals(getMessage(64))) s = gameLinkName;
        return s;
    }

    public static final void clearOverlay() {
        clearLabel();
    }

    public static final void clearLabel() {
        fillScreen(0);
    }

    public static final void clearBuffer() {
        pushClip(15728740L, 0, 0);
        screenGraphics.drawImage(logoImage2, screenWidth / 2, 4, 17);
        popClip();
    }

    public final void setLabel(String text) {
        // Slides the text up from 40 pixels below to its place over 500 time units.
        int offset = isMenuOpen ? (40 - (sinFixed(128 * min(500, elapsedTime()) / 500) * 40 >> 16)) : 0;
        if (getState2() == 24) {
            int mode = 0;
            int slot = getCurrentValue();
            // menuMask has one bit per slot. An unset bit shows message 102 with a frame in state
            // 0.
            if ((0x1 << slot & menuMask) == 0) {
                setStatusText(getMessage(102));
                mode = 1;
            } else {
                int won = getBestScore(slot);
                int lost = getSlotScore(slot);
                setStatusText(getMessage(96));
                replaceFormatArg(logBuffer2, 0, Integer.toString(won));
                replaceFormatArg(logBuffer2, 1, Integer.toString(lost));
                // A frame in state 1 marks a slot whose two scores are equal and non-zero.
                if (won == lost && lost != 0) mode = 2;
            }
            if (mode != 0) {
                int textW = measureText(0, logBuffer2.toString());
                int gap = (10);
                gap += ((0));
                drawFrame(screenGraphics, 10, ((screenWidth >> 1) - (textW >> 1)) - 10 - 5, (200 + offset) + gap, mode - 1);
            }
            drawText(screenGraphics, 0, 200 + offset, screenWidth, screenHeight, logBuffer2.toString(), 0, 0, Graphics.TOP | Graphics.HCENTER);
            // Moves later lines: with offset 0 they are drawn at y 160 instead of 200.
            offset = (offset << 1) - 40;
        }
        if (bestTime != 0 && getState2() == 4 && getMessage(50).equals(getItemText(getCurrentValue()))) {
            drawText(screenGraphics, 0, 200 + offset, screenWidth, screenHeight, formatValue(bestTime), 0, 0, Graphics.TOP | Graphics.HCENTER);
            text = getMessage(103);
            offset = (offset << 1) - 40;
        }
        if (text != null) drawText(screenGraphics, 0, 200 + offset, screenWidth, screenHeight, text, 0, 0, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void showTextCentered(String m) {
        pushClip(281818589691934L, 0, ((screenHeight >> 1) - 195) >> 1);
        drawText(screenGraphics, 0, 0, screenWidth, screenHeight, m, 0, 0, Graphics.TOP | Graphics.HCENTER);
        popClip();
    }

    public static final void flushFrame() {
    }

    public static final void setTitle(String s) {
        pushClip(4222597110825140L);
        drawText(screenGraphics, 0, 0, screenWidth, screenHeight, s, 0, 1, Graphics.TOP | Graphics.HCENTER);
        popClip();
    }

    public static final void endPanel() {
        setMenuIndex(0);
    }

    public static final void setMenuIndex(int index) {
        pushClip(1245556244510L);
        pushClip(1127145462562846L);
        if (getScreenMode() == 17) {
            int buttonW = 8;
            int buttonH = 5;
            pushClip(screenWidth - buttonW, (screenHeight >> 1) + 5, buttonW, buttonH);
            drawTopBorder();
            popClip();
            pushClip(0, (screenHeight >> 1) - 2, 40, buttonH);
            if (!exitRequested) drawAlignedText(0, TextResources.messageTexts[11], 6);
            else drawAlignedText(0, new StringBuffer().append(rewardAmount / 10).append("").toString(), 6);
            popClip();
        } else {
            String s = getStringA();
            String s1 = getStringB();
            drawAlignedText(0, s, 6);
            drawAlignedText(0, s1, 10);
        }
        popClip();
        popClip();
    }

    // State of the checkbox entry 34 (sound): 1 while music plays.
    public final int getLevel2() {
        return isMusicOn() ? 1 : 0;
    }

    // MainCanvas takes no pointer input, so nothing is ever touched.
    public static final boolean isTouched() {
        return false;
    }

    // The screen kind of the current state: the low byte of /db table 0, column 2.
    public static final int getScreenMode() {
        return getTableValue(0, getState2(), 2) & 255;
    }
}
