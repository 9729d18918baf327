package unnamed;
import game.Launcher;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {
	public static int frameDelay;
	public static MainCanvas canvas;
	public static Display display;
	public static byte[] dataBuffer;
	public static AppTHQindi instance;
	public static ChoiceMenu menu;
	public static boolean atStart;
	public static final Object lock;
	private static Image cachedImage;
	private static int fontSize;
	public static boolean muted;
	public static Graphics screenGraphics;
	public static int lives;
	private static final byte[] keyTable;
	private static int clipMinY;
	private static String caption;
	private static boolean running;
	private static byte[][] byteTableB;
	private static byte[] byteTable;
	private static int clipMaxX;
	private static byte[] charWidths;
	private static short[][] fontGlyphs;
	private static byte[][] byteTableC;
	private static byte[][] byteTableWidths;
	private static short[][] kerningRanges;
	private static long startTime;
	private static int clipX;
	public static int targetY;
	public static int[] friends;
	private static String baseResourcePath;
	private static int clipY;
	private static char alignMode;
	// lookup table for crc32, built on first use
	public static int[] crcTable;
	private static int adlerLow;
	private static int adlerSum1;
	private static int adlerSum2;
	public static int cursorX;
	public static int currentSlot;
	public static int cursorY2;
	private static Thread[] threads;
	private static Image[] splashImages;
	private static int splashIndex;
	private static int splashStartTime;
	public static int tickCount;
	// 0 = not started, 1 = running, 2 = paused
	public static volatile int appState;
	private static boolean pauseLocked;
	private static int[] stateSelections;
	private static final ElapsedTimer gameTimer;
	private static int currentScreen;
	private static int pendingOp;
	private static int[] opSlots;
	private static int[] opTable;
	private static int opCount;
	private static int timeOrigin;
	private static int timeLimit;
	private static boolean dirty;
	private static boolean fullRedraw;
	private static boolean forceRedraw;
	private static TextPanel activeDialog;
	private static boolean active2;
	private static boolean changingState;
	private static int[] parentStates;
	public static boolean grounded;
	private static Image backgroundImage;
	public static int frameIndex;
	public static StringBuffer logBuffer;
	public static int frameIndex2;
	public static final int tileSize;
	public static int momentumX;
	public static int frameIndex3;
	public static byte[] mapData;
	public static byte[] glyphWidths;
	public static int[] cursorPositions;
	public static int[] animFrames;
	public static int[] offsetTable;
	public static boolean jumping;
	public static int menuIndex;
	public static final int[] dashPattern;
	public static int scoreDelta;
	public static int bitIndex;
	public static byte[] behavior;
	public static int colorBase;
	public static Image logoImage2;
	public boolean finished;
	public int score;
	public static boolean fadeActive;
	public Image background;
	public static Image logoImage;
	public boolean hasExtra;
	public boolean collided;
	public byte jumpPhase;
	public int health;
	public int coins;
	public int bufferSize;
	private int lastOp;
	private boolean loaded;
	public static final int tileCount;
	public static boolean blinkState;
	public static int itemCount;
	public static int bonusTime;
	public static boolean canAct;
	public static boolean isMoving;
	public int attackTimer;
	private static int guiHeight;
	public static int retryCount;
	public boolean aliveFlag;
	public static int startCount = 0;

	public static final boolean hasSoftHyphen( String text) {
		// U+00AD is the soft hyphen. drawWrappedText shows it only at a line end.
		return (text.indexOf('\u00AD') >= 0);
	}

	private static final void drawWrappedText(Graphics g, int font, String text, int offset, int len, int maxlen, int x, int y, int flags, boolean draw, int maxWidth) {
		int measureLen = len;
		if (maxlen >= 0) {
			len = maxlen;
		}
		// Trailing spaces, tabs and '|' are never drawn or measured. If the text is all of these,
		// len ends at 0.
		while (len > 0) {
			char c = text.charAt(offset + len - 1);
			if (((c != ' ') && (c != '\t')) && (c != '|') ) {
				break;
			}
			len--;
		}
		if( draw )
		{
			StringBuffer buf = new StringBuffer();
			for( int i = 0; i < len; i++ )
			{
				char c =  text.charAt(offset + i);
				// A soft hyphen is dropped unless it is the last drawn character, where it becomes
				// a visible '-'.
				if (c == '\u00AD')
				{
					if( i == len - 1 )
						buf.append('-');
				}
				else
					buf.append(c);
			}
			text = buf.toString();
			offset = 0;
			len = text.length();
			// After the rebuild, measuring uses the rebuilt text. Otherwise measureLen keeps the
			// caller's len even when maxlen shortened the drawn part.
			measureLen = len;
		}
		int end = offset + len;
		// an {r} marker ends the line; the rest is drawn by the recursive call below
		int pos = indexOfMarker(text, 'r', offset, end);
		if (pos >= offset) {
			// The marker's three characters "{r}" stay in this line, and the rest starts right
			// after them.
			end = pos + 3;
		}
		if (alignMode != 0) {
			if (alignMode == 'c') {
				// Flags are MIDP anchor bits. 'c' sets HCENTER and clears LEFT and RIGHT (-13 is
				// ~12). Every other mode sets LEFT and clears HCENTER and RIGHT (-9 less one, i.e.
				// ~9).
				flags = (flags | 1) & -13;
			} else {
				flags = (flags | 4) & -10;
				if (alignMode == 'i') {
					pos = text.indexOf("{i}", offset);
					// The indent is skipped only when an {i} marker lies strictly inside this line
					// and is not right after another tag.
					boolean markerInLine = (offset < pos) && (pos < (offset + len)) && (text.charAt(pos - 1) != '}');
					if (!markerInLine) {
						x += 24;
					}
				}
			}
		}
		if ((flags & 1) != 0) {
			// Centering is done by moving x, so the pieces are then drawn left-anchored. Example:
			// maxWidth 200 and text width 120 give x += 40.
			x += ((maxWidth - textWidthRange(font, text, offset, measureLen)) >> 1);
			flags = (flags & -2) | 4;
		} else if ((flags & 8) != 0) {
			// A RIGHT anchor takes x as the right edge of the line box.
			x += maxWidth;
		}
		int i = offset;
		int brace = text.indexOf('{', i);
		while (brace >= 0 && brace < end) {
			x += drawText(font, g, text, i, brace - i, x, y, flags);
			i = text.indexOf('}', i);
			if (i < 0 || i >= end) {
				i = end;
				break;
			}
			char tag = text.charAt(i - 1);
			// {t} moves to the next 24-pixel tab stop
			if (tag == 't') {
				// This always moves forward, even when x is already on a stop. Both x = 50 and x =
				// 48 become 72.
				x = ((x / 24) + 1) * 24;
			}
			i++;
			brace = text.indexOf('{', i);
		}
		drawText(font, g, text, i, end - i, x, y, flags);
		if (end < offset + len) {
			// The rest of the line is drawn at x = 0 with flags 24 (RIGHT | TOP), so the next call
			// adds maxWidth to anchor it at the right edge.
			drawWrappedText(g, font, text, end, len + offset - end, maxlen, 0, y, 24, draw, maxWidth);
		}
	}

	/**
	 * Scans backwards from 'from'. A '|' found before any {l}, {c} or {i} tag resets the mode to
	 * 0. The index must be within the text.
	 */
	private static final void findAlignTag(String text, int from) {
		int pos = from;
		while (pos >= 0) {
			char letter = text.charAt(pos);
			if (letter == '|') {
				alignMode = 0;
				return;
			}
			if ((letter == '}') && (pos > 1) && (text.charAt(pos - 2) == '{')) {
				letter = text.charAt(pos - 1);
				if ((letter == 'l') || (letter == 'c') || (letter == 'i')) {
					alignMode = letter;
					return;
				}
			}
			pos--;
		}
		alignMode = 0;
	}

	public final TextPanel createDialogPlain() {
		return new TextPanel(0);
	}

	public final TextPanel createDialogFlagged() {
		TextPanel d = new TextPanel(1);
		// This panel starts paused, with centred text that scrolls in from the bottom (credits style).
		d.setPaused(true);
		d.flagA = true;
		d.flagB = true;
		return d;
	}
	
	public final TextPanel createDialogMenu() {
		return new TextPanel(2);
	}

	public static long crc32(byte[] b, int i, int n) {
		// Standard CRC-32 with the reflected polynomial 0xEDB88320. The result is the unsigned
		// 32-bit value held in a long. n bytes are read from b starting at i.
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n2 = 0; n2 < 256; ++n2) {
				int c = n2;
				for (int k = 7; k >= 0; --k) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}
				crcTable[n2] = c;
			}
		}

		while (--n >= 0) {
			crc = crcTable[(crc ^ b[i++]) & 255] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffl;
	}
	
	public static long adler32(boolean init, byte[] b, int i, int n) {
		// Init starts the checksum at 1 (sum1 = 1, sum2 = 0). Without it the stored sums continue,
		// so data can be fed in pieces.
		if (init) {
			adlerLow = 1;
			adlerSum1 = adlerLow & 0xffff;
			adlerSum2 = adlerLow >>> 16;
		}
		while (n > 0) {
			// sums are reduced modulo 65521 after each block of at most 5552 bytes
			int n2 = (n < 5552) ? n : 5552;
			n -= n2;
			while (--n2 >= 0) {
				adlerSum1 += (b[i++] & 255);
				adlerSum2 += adlerSum1;
			}
			adlerSum1 %= 65521;
			adlerSum2 %= 65521;
		}
		// sum2 goes in the high 16 bits and sum1 in the low 16 bits, as an unsigned value.
		return ((adlerSum2 << 16) | adlerSum1) & 0xffffffffl;
	}
	
	public static long adler32Default(byte[] b, int i, int n) {
		return adler32(true, b, i, n);
	}

	public final void initPanels() {
		setScreen(instance.createDialogPlain(), 0, 2815265176944790L, 1, 0, 15);
		setScreen(instance.createDialogMenu(), 1, 4222597110825140L, 1, 0, 15);
		setScreen(instance.createDialogFlagged(), 2, 2815265176944790L, 1, 0, -128);
	}

	public final String getStateName() {
		switch (getState2()) {
			case 6:
				return getLabelA();
			case 7:
				return getLabelB();
			case 8:
				return getScoreText();
			case 11:
				return getLabel();
			case 16:
				return getLabelText();
			case 19:
				return getTimeText();
			case 20:
				return getStoreLabel();
			case 25:
				return getUnlockLabel();
			case 28:
				return getAppTitle();
			case 47:
				return getGameLinkLabel();
			case 49:
				return getMenuHint();
			case 54:
				return getRank();
			case 62:
				return getHelpText1();
			case 65:
				return getHelpText2();
			case 69:
				return getLabelCopy();
			case 70:
				return getEndingText();
			case 73:
				return getAboutText();
			case 75:
				return getMessageText();
			default:
				return null;
		}
	}

	public static final int getCurrentValue() {
		switch (getState2()) {
			case 24:
				return AppTHQindi.currentSlot;
			case 26:
				return AppTHQindi.cursorX;
			case 43:
				return AppTHQindi.cursorY2;
			// States 26 and 48 share cursorX.
			case 48:
				return AppTHQindi.cursorX;
			default:
				return getSlotValue();
		}
	}

	public static final void setCurrentValue(int value) {
		int i = getCurrentValue();
		switch (getState2()) {
			case 24:
				AppTHQindi.currentSlot = value;
				break;
			case 26:
				AppTHQindi.cursorX = value;
				break;
			case 43:
				AppTHQindi.cursorY2 = value;
				break;
			case 48:
				AppTHQindi.cursorX = value;
				break;
			default:
				setSlotValue(value);
		}
		// applyState runs only when the value actually changes.
		if (value != i) {
			applyState();
		}
	}

	public static final int getCurrentCount() {
		switch (getState2()) {
			case 24:
				return instance.getRowHeight();
			case 26:
				return instance.getPanelRows();
			case 43:
				return instance.getLanguageCount();
			case 48:
				return instance.getPanelRows();
			default:
				return getCounter();
		}
	}
        
	public static final int getCount(int index) {
		// The state is read but does not change the result.
		getState2();
		return instance.getEntryFlags(index);
	}

	public static final String getItemText(int index) {
		switch (getState2()) {
			case 24:
				return instance.getNumbered(index);
			case 26:
				return instance.getOptionText(index);
			case 43:
				return instance.getLanguageNameAt(index);
			case 48:
				return instance.getOptionText(index);
			default:
				return getStringAt(index);
		}
	}

	public final void runTask(int task) {
		switch (task) {
		case 0:
			runLoop();
			break;
		case 1:
			onHook();
			break;
		case 2:
			onBackground();
			break;
		case 3:
			loadStartup();
			break;
		}
	}

	/**
	 * Each worker finds its task by the slot that holds its own Thread. A thread with no slot
	 * returns at once.
	 */
	public final void run() {
		int i;
		synchronized (threads) {
			i = findThreadIndex();
			if (i == -1) {
				return;
			}
		}

		try {
			runTask(i);
		} catch (Exception e) {}
		synchronized (threads) {
			// The slot is cleared only if it still holds this thread. A newer thread started for
			// the same task keeps its slot.
			if (!isThreadStale(i)) {
				clearThread(i);
			}
		}
	}

	public static final boolean isThreadStale(int index) {
		synchronized (threads) {
			return threads[index] != Thread.currentThread();
		}
	}

	public static final void clearThread(int index) {
		synchronized (threads) {
			threads[index] = null;
		}
	}

	public static final void startThread(int task) {
		startThreadWithPriority(task, 1);
	}

	public static final void startThreadWithPriority(int task, int priority) {
		Thread t = new Thread(instance);
		// Priority 1 is Thread.MIN_PRIORITY.
		t.setPriority(priority);
		// The slot is filled before start(), so run() can always find its own index. task must be
		// 0..3, the range findThreadIndex scans.
		synchronized (threads) {
			threads[task] = t;
		}
		t.start();
	}

	private static final int findThreadIndex() {
		Thread current = Thread.currentThread();
		for (int i = 0; i < 4; i++) {
			if (threads[i] == current) {
				return i;
			}
		}
		return -1;
	}

	public void destroyApp(boolean unconditional) {
		exitApp(unconditional);
	}

	public void startApp() {
		// Only the first start runs the launcher. Later starts, after a pause, restart the loop.
		if (startCount == 0) {
			new Launcher(this, 0).launch();
			startCount++;
		} else {
			resume();
		}
	}

	public final void requestSplashTick() {
		updateSplash();
	}

	public final void loadStartup() {
		try {
			// The sleep is interrupted quietly, and loading continues either way.
			Thread.sleep(500);
		} catch (Exception e) {
		}
		loadFonts();
		loadOutfits();
		initPanels();
		tick();
		readRecordStore("indigd");
		// keep the splash up for at least 8 seconds
		int delay = 8000 - elapsedTime();
		while (delay >= 100) {
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
			delay = 8000 - elapsedTime();
		}
		synchronized (lock) {
			runOp(70);
		}
	}

	public final void clearSplashImages() {
		splashImages = null;
	}
	
	public static final void loadSplashImages() {
		splashImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			splashImages[i] = loadImage("/splash" + i + ".png");
		}
		logoImage2 = loadImage("/splash4.png");
		initTables(canvas);
	}

	private static final void updateSplash() {
		int i = AppTHQindi.splashIndex;
		int j = elapsedTime();
		int k = i;
		// Images move forward one at a time every 2000 ms and stop at index 3.
		if (j - AppTHQindi.splashStartTime > 2000 && k < 3) {
			k++;
		}
		// The frame is redrawn only when forced, paused, or the image changed.
		if (isActive2() || k != i) {
			drawSplashBackground(k);
			// Anchor 3 (HCENTER | VCENTER) centers the image on the 240x320 screen.
			AppTHQindi.screenGraphics.drawImage(splashImages[k], 240 / 2, 320 / 2, 3);
			if (AppTHQindi.splashIndex != k) {
				AppTHQindi.splashIndex = k;
				AppTHQindi.splashStartTime = j;
				if (AppTHQindi.splashIndex > 0) {
					// The previous image is released once it is no longer shown.
					splashImages[(AppTHQindi.splashIndex - 1)] = null;
				}
			}
		}
	}

	private static final void drawSplashBackground(int varA) {
		int j;
		if (varA == 1) {
			j = 0x00FFFFFF;
		} else if (varA == 2){
			j = 0x00FFFFFF;
		} else if ( varA == 3){
			j = 0x00000000;
		} else {
			j = 0x00FFFFFF;
		}
		drawRect(screenGraphics, 0, 0, 240, 320);
		screenGraphics.setColor(j);
		fillRectangle(screenGraphics, 0, 0, 240, 320);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseGame();
		}
	}

	public void onHook() {
	}

	public static final void advanceFrame() {
		synchronized (lock) {
			tickCount++;
			instance.onPause();
			idleHook();
		}
	}

	public static final void requestRepaint() {
		synchronized (lock) {
			if (threadSignal == 2) {
			}
			canvas.refresh();
		}
	}

	public static final void resume() {
		resumeGame(false);
	}

	public static final void paintGame(Graphics g, int w, int h) {
		g.setFont(getCurrentFont());
		synchronized (lock) {
			instance.drawAt(g, w, h);
			menu.paint(g);
			if (isPaused()) {
				drawBackground(g);
			}
			drawCenter(g, w, h);
			drawCaption(g, w, h);
		}
	}

	private static final void drawBackground(Graphics g) {
		int backgroundHeight = clampValue(44, 106);
		g.setColor(0x000000);
		fillRectangle(g, 0, 320 - backgroundHeight, 240, backgroundHeight);
		g.setColor(0x00CCCCCC);
		drawLineInClip(g, 1, 320 - backgroundHeight + 2, 238, 320 - backgroundHeight + 2);
		g.setFont(createDefaultFont());
		// Anchors are TOP | HCENTER here, and BOTTOM | LEFT for the line below.
		g.drawString(TextResources.gameTexts[0], 120, 320 - backgroundHeight + 6, 0x0010 | 0x0001);
		g.drawString(TextResources.gameTexts[30], 2, 320 - 2, 0x0020 | 0x0004);
	}

	public static final boolean isPaused() {
		return threadSignal == 2;
	}

	public static final void resumeGame(boolean s) {
		clearPressedKeys();
		clearHeldKeys();
		markSkip();
		// Only a paused game resumes, and the argument is not used. Keys are cleared either way.
		if (threadSignal == 2) {
			AppTHQindi.threadSignal = 1;
			resumeTimer();
			instance.onLeftSoftKey();
			restoreCurrent();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void setPauseLocked(boolean s) {
		AppTHQindi.pauseLocked = s;
	}

	public static final void pauseGame() {
		// While pause is locked, pause requests are ignored. Only a running game (state 1) pauses.
		if (AppTHQindi.pauseLocked) {
			return;
		}
		if (AppTHQindi.threadSignal == 1) {
			AppTHQindi.threadSignal = 2;
			clearPressedKeys();
			clearHeldKeys();
			releaseCurrent();
			markDirty(true);
			pauseTimer();
			instance.onRightSoftKey();
			instance.onResume();
		}
	}
	
	public final void drawSplash() {
		screenGraphics.setColor(0x00FFFFFF);
		screenGraphics.fillRect(0, 0, 240, 320);
		screenGraphics.drawImage(splashImages[0], 120, 160, 3);
	}

	public void exitApp(boolean unconditional) {
		synchronized (lock) {
			stopTimer();
			onSelect();
			// In state 50 the last op is not saved.
			if (getState2() == 50) {
				return;
			}
			writeRecordStore("indigd");
		}
	}

	public void initApp() {
		synchronized (lock) {
			// appState is set to paused before resumeGame, which acts only on state 2. That way
			// the resume steps run and the state becomes 1.
			if (threadSignal == 0) {
				AppTHQindi.threadSignal = 2;
				resetAll();
				start(this);
				hideNotify();
				loadTables();
				showNotify();
				AppTHQindi.resumeGame(true);
				display.setCurrent(canvas);
				loadSplashImages();
			}
		}
	}

	public static final int currentTime2() {
		return AppTHQindi.gameTimer.getElapsed();
	}

	public static final int elapsedTime() {
		// Capped at timeLimit - timeOrigin, so the time stops growing past the limit.
		return min(currentTime2() - AppTHQindi.delay2, AppTHQindi.minDistance - AppTHQindi.delay2);
	}

	public static final int gameTime() {
		return AppTHQindi.minDistance - AppTHQindi.delay2;
	}

	public static final int getState2() {
		return AppTHQindi.currentScreen;
	}
	
	public static final ElapsedTimer getTimer() {
		return AppTHQindi.gameTimer;
	}

	public static final String getStringA() {
		// -128 marks an empty slot. Slot 0 falls back to slot 5, and slot 1 falls back to slot 3.
		int i = AppTHQindi.opSlots[0];
		if (i == -128) {
			i = AppTHQindi.opSlots[5];
		}
		if (i == -128) {
			return null;
		}
		return getLabel(i);
	}

	public static final String getStringB() {
		int i = AppTHQindi.opSlots[1];
		if (i == -128) {
			i = AppTHQindi.opSlots[3];
		}
		if (i == -128) {
			return null;
		}
		return getLabel(i);
	}

	public static final int getIntA() {
		int i = AppTHQindi.opSlots[0];
		if (i == -128) {
			i = AppTHQindi.opSlots[5];
		}
		return i;
	}

	public static final int getIntB() {
		int i = AppTHQindi.opSlots[1];
		if (i == -128) {
			i = AppTHQindi.opSlots[3];
		}
		return i;
	}

	public static final boolean tryOp(int varA) {
		int i = AppTHQindi.opSlots[varA];
		if (i == -128) {
			return false;
		}
		runOp(i);
		return true;
	}

	public static final int getCounter() {
		return AppTHQindi.opCount;
	}

	public static final int getSlotValue() {
		return levels[currentScreen];
	}

	public static final void setSlotValue(int level) {
		levels[AppTHQindi.currentScreen] = level;
		markDirty(false);
	}

	public static final String getStringAt(int index) {
		return getLabel(opTable[index]);
	}

	public static final int getValueAt(int index) {
		// Indexes at or past opCount give the empty marker -128.
		if (opCount <= index) {
			return -128;
		}
		return opTable[index];
	}

	public static final void markDirty(boolean forceUpdate) {
		AppTHQindi.dirty = true;
		// Once a full redraw is requested it stays set. A later call with false does not clear it.
		AppTHQindi.fullRedraw |= forceUpdate;
	}

	private static final boolean needsRedraw() {
		boolean b2 = (getTableValue(0, AppTHQindi.currentScreen, 1) & 0xFF) != 0;
		return (AppTHQindi.dirty) || (b2) || (isPaused());
	}

	public static final boolean isActive2() {
		return (AppTHQindi.forceRedraw) || isPaused();
	}

	public static final void resumeTimer() {
		AppTHQindi.gameTimer.start();
	}

	public static final void pauseTimer() {
		AppTHQindi.gameTimer.pause();
	}

	public static final void stopTimer() {
		AppTHQindi.gameTimer.pause();
	}

	public static final void setDialog(TextPanel dialog) {
		AppTHQindi.activeDialog = dialog;
	}
	
	private static final void changeState(int idx, boolean shouldClean) {
		if (idx == 42) {
			idx = 50;
		}
		System.out.println("newState : " + idx + " , back" + shouldClean);
		// State 69 opens only if item 101 has 1 or item 102 has 2. Otherwise, if the priced menu
		// opens, the change is dropped.
		if (idx == 69
		        && !AppTHQindi.menu.hasEnough(101, 1)
		        && !AppTHQindi.menu.hasEnough(102, 2)
		        && AppTHQindi.menu.openPriced(TextResources.messageTexts[12], 
						new String[]{TextResources.messageTexts[13], TextResources.messageTexts[14]}, 
						new int[]{101, 102}, 
						new int[]{1, 2}, 
						AppTHQindi.screenActive)) {
			return;
		}

		int i = AppTHQindi.currentScreen;
		if (!shouldClean) {
			// A non-zero parent means idx is already on the back chain. Going there unwinds the
			// chain; otherwise the current state is recorded as its parent.
			if (AppTHQindi.inventory[idx] != 0) {
				// unwind the back chain up to the target state
				int cur = AppTHQindi.currentScreen;
				int next;
				while ((cur != idx) && (cur != 0)) {
					next = AppTHQindi.inventory[cur];
					AppTHQindi.inventory[cur] = 0;
					cur = next;
				}
			} else {
				AppTHQindi.inventory[idx] = i;
			}
		} else {
			// With shouldClean the current state leaves the chain, so back navigation will not
			// return to it.
			AppTHQindi.inventory[i] = 0;
		}
		// This flag is true only while the old state closes and the new one resets.
		AppTHQindi.panelDirty = true;
		closeSession();
		AppTHQindi.currentScreen = idx;
		resetLevel();
		AppTHQindi.panelDirty = false;
		instance.onResume();
		// A full redraw is forced only when the state really changed.
		markDirty((i != idx));
	}
	
	private static final boolean tryTransition(int direction) {
		if (AppTHQindi.opSlots[direction] != -128) {
			tryOp(direction);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	public static final boolean handleKey2(int keyCode) {
		if ((keyCode == 8) && (tryTransition(5))) {
			return true;
		}
		if ((keyCode == 0) && (tryTransition(4))) {
			return true;
		}
		// Key ops are stored as negated key codes. Codes 8 and 0 first try slots 5 and 4.
		if (AppTHQindi.runOp(-keyCode)) {
			return true;
		}
		return false;
	}

	public static final void setPendingOp(int op) {
		AppTHQindi.pageIndex = op;
	}

	public static final boolean runPending() {
		if (AppTHQindi.pageIndex != -1) {
			return AppTHQindi.runOp(AppTHQindi.pageIndex);
		}
		return false;
	}

	public static final boolean runOp(int op) {
		// The pending op is cleared first, so an op can queue a new pending op while it runs.
		AppTHQindi.pageIndex = -1;
		// A dialog waiting for this op consumes it, and the op table is not consulted.
		if ((AppTHQindi.activeDialog != null)
		        && (AppTHQindi.activeDialog.getScrollValue() == op)) {
			AppTHQindi.activeDialog.advance();
			refreshState();
			return true;
		}
		int startState = AppTHQindi.currentScreen;
		// low byte: condition, second byte: operation, upper bits: follow-up command
		int flags = getFlag2(op);
		if (!evalCondition(flags & 0xFF)) {
			return false;
		}
		dispatchOp((flags >> 8) & 0xFF);
		// If the op changed the screen, the follow-up command is skipped and false is returned.
		return (startState == AppTHQindi.currentScreen) && (dispatchCommand(flags >> 16));
	}

	private static final void dispatchOp(int op) {
		System.out.println("op:   " + op);
		// While the menu is active every op is ignored. Unknown codes do nothing.
		if (menu.isActive()) {
			return;
		}
		switch (op) {
		case 1:
			AppTHQindi.instance.keyLeft();
			break;
		case 2:
			AppTHQindi.instance.keyRight();
			break;
		case 3:
			AppTHQindi.instance.activate();
			break;
		case 4:
			AppTHQindi.instance.deactivate();
			break;
		case 5:
			AppTHQindi.instance.commitSettings();
			break;
		case 6:
			AppTHQindi.instance.processMenuInput();
			break;
		case 7:
			AppTHQindi.instance.startSplashTimer();
			break;
		case 8:
			AppTHQindi.instance.openGameUrl();
			break;
		case 9:
			AppTHQindi.instance.finishSplash();
			break;
		case 10:
			AppTHQindi.instance.initPrompt();
			break;
		case 11:
			AppTHQindi.instance.showDefeatScreen();
			break;
		case 12:
			AppTHQindi.instance.setStateIdle();
			break;
		case 13:
			AppTHQindi.instance.setStateDone();
			break;
		case 14:
			AppTHQindi.instance.finishSession();
			break;
		case 15:
			AppTHQindi.instance.suspendForLink();
			break;
		case 16:
			AppTHQindi.instance.resumeFromLink();
			break;
		case 17:
			AppTHQindi.instance.handleMenu();
			break;
		case 18:
			AppTHQindi.instance.setStateWaiting();
			break;
		case 19:
			AppTHQindi.instance.stopSession();
			break;
		case 20:
			AppTHQindi.instance.startSession();
			break;
		case 21:
			AppTHQindi.instance.endSession();
			break;
		case 22:
			AppTHQindi.instance.keyResume();
			break;
		case 23:
			AppTHQindi.instance.keyDown();
			break;
		case 24:
			AppTHQindi.instance.startRecording();
			break;
		case 25:
			AppTHQindi.instance.keyJump();
			break;
		case 26:
			AppTHQindi.instance.checkScreenReady();
			break;
		case 27:
			AppTHQindi.instance.keyJump();
			break;
		case 28:
			AppTHQindi.instance.keySelect();
			break;
		case 29:
			AppTHQindi.instance.applyLanguage();
			break;
		case 30:
			AppTHQindi.instance.selectNextLanguage();
			break;
		case 31:
			AppTHQindi.instance.keyStart();
			break;
		case 32:
			AppTHQindi.instance.setStateActive();
			break;
		case 33:
			AppTHQindi.instance.keyJump();
			break;
		case 34:
			AppTHQindi.instance.keyForward();
			break;
		case 35:
			AppTHQindi.instance.restore();
			break;
		case 36:
			AppTHQindi.instance.keyAction();
			break;
		case 37:
			AppTHQindi.instance.advanceSelection();
			break;
		case 38:
			AppTHQindi.instance.clearAnimating();
			break;
		case 39:
			AppTHQindi.instance.suspend();
			break;
		case 40:
			AppTHQindi.instance.releaseSplash();
			break;
		case 41:
			AppTHQindi.instance.toggleMode();
			break;
		case 42:
			AppTHQindi.instance.suspendAndSave();
			break;
		case 43:
			AppTHQindi.instance.restoreAndExit();
			break;
		case 44:
			AppTHQindi.instance.keyPause();
			break;
		case 45:
			AppTHQindi.instance.keyAction();
			break;
		case 46:
			AppTHQindi.instance.clearSplashImages();
			break;
		case 47:
			AppTHQindi.instance.incrementPress();
			break;
		case 48:
			AppTHQindi.instance.keyBack();
			break;
		case 49:
			AppTHQindi.instance.keyBack();
			break;
		case 50:
			AppTHQindi.instance.keyBack();
			break;
		case 51:
			AppTHQindi.instance.keyConfirm();
			break;
		case 52:
			AppTHQindi.instance.advanceByKey();
			break;
		case 53:
			AppTHQindi.instance.resetMoveState();
			break;
		case 54:
			AppTHQindi.instance.keyCollect();
			break;
		case 55:
			AppTHQindi.instance.togglePause();
			break;
		case 56:
			AppTHQindi.instance.pause();
			break;
		case 57:
			AppTHQindi.instance.storeLanguage();
			break;
		case 58:
			AppTHQindi.instance.keyUp();
			break;
		case 59:
			AppTHQindi.instance.keyDown();
			break;
		case 60:
			AppTHQindi.instance.refreshStats();
			break;
		}
	}

	private static final void maybeStart(int task) {
		// 255 means no task to start.
		if (task == 255) {
			return;
		}
		startThread(task);
	}

	private static final void runCurrentOp() {
		// Runs the op at the index the current state has selected.
		int level = AppTHQindi.levels[AppTHQindi.currentScreen];
		runOp(AppTHQindi.opTable[level]);
	}

}
