package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements GameListener, PlayerListener, Runnable {
  public static MainCanvas canvas;
  public static byte[] buffer;
  public static AppTHQindi instance;
  public static boolean running;
  private static Image image;
  public static int score;
  private static final byte[] keyTable;
  private static boolean loopEnabled;
  private boolean midletActive;
  private static int stateCode;
  private static int mapOffset;
  public static final int[] colorTable2;
  public static int[] counters;
  private static boolean repaintPending;
  private static boolean loopPending;
  private static byte[] decodeBuffer;
  private static int bitStream;
  private static byte[] byteTable;
  private static short[][] shortTable;
  public static int playTimer;
  private static long startTime;
  private static long pendingReleasedKeys;
  public static int currentSlot;
  private static int depth;
  public static int frameIndex;
  private static int pendingDepth;
  public static boolean fadeActive;
  private static byte[][] scripts;
  private static int[] levels;
  private static final ElapsedTimer gameTimer;
  private static int currentScreen;
  private static int[] opSlots;
  private static int[] opTable;
  private static int opCount;
  private static int delay2;
  private static int count;
  private static int cameraY;
  private static boolean running2;
  private static boolean gameOver;
  private static boolean pendingUpdate;
  private static TextPanel activeDialog;
  private static int retryFlag;
  private static int cursorIndex;
  private static boolean inTransition;
  private static boolean hasExtraFlag;
  private static boolean dirty5;
  private static boolean changingState;
  private static int turnCount;
  private static int[] inventory;
  public static int menuIndex;
  private static boolean imageReady;
  public static final int cameraSpan;
  public static final int maxLevels;
  public static StringBuffer logBuffer2;
  public static int frameIndex3;
  public static int cameraX;
  public static int cameraY3;
  public static int frameCounter;
  public static int levelIndex;
  public static int delay;
  public static int cursorX4;
  public static int itemCount;
  public static int screenTileY;
  public static boolean arraysReady;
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
  public static int[] itemTypes;
  public static int[] cursorPositions;
  public static boolean canAct;
  public static int animFrame3;
  public static int killCount;
  public static int levelTimer;
  public static int animDelay;
  public static int menuDirty;
  public static int frameTicks;
  public static int frameTimer;
  public static int[] frameValues;
  public static int[] recordValues;
  public int[] slotValues;
  public static boolean canAct2;
  public boolean valid;
  public boolean enabled;
  public int cursorX;
  public int cursorY;
  private int phase;
  private boolean dirty;
  public static final int maxTicks;
  public static int selection;
  public static boolean isSwinging;
  public static int windowX;
  public static int frameDelay;
  public int tickCount;
  public boolean ready;

  /**
   * A return of false means code 0 did nothing. -3 is accepted without any action. Codes 79 and up
   * are table-driven blocks, and all other non-negative codes are screen numbers.
   */
  private static final boolean dispatchCommand(int code) {
    if (code == 0) {
      return false;
    }
    if (code == -3) {
      return true;
    }
    if (code == -2) {
      runCurrentOp();
    } else if (code == -1) {
      exitApp();
    } else if (code == -4) {
      // Re-enters the screen stored in inventory for the current screen, passing true where plain
      // screen codes pass false.
      changeState(inventory[currentScreen], true);
    } else if (code >= 79) {
      executeBlock(code);
    } else {
      changeState(code, false);
    }

    return true;
  }

  private static final void exitApp() {
    // currentScreen is reset before shutdown so renderScene's switch matches no screen.
    currentScreen = 0;
    clearList();
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /**
   * Table 2 row (code - 79) gives the first row to try in table 3. Each table 3 row packs a
   * condition in bits 0-7, an op in bits 8-15 and a follow-up command in bits 16-31. The scan
   * stops at the first row whose condition holds. For example, 0x00220305 tests condition 5, runs
   * op 3, then dispatches command 34 (0x22).
   */
  private static final void executeBlock(int code) {
    int index = getTableValue(2, code - 79, 0);
    while (true) {
      int value = getTableValue(3, index, 0);
      if (evalCondition(value & 0xFF)) {
        dispatchOp(value >> 8 & 0xFF);
        // The shift is unsigned, so commands reached from here are 0..65535 and never the negative
        // codes -1 to -4.
        dispatchCommand(value >>> 16);
        return;
      } else {
        index++;
      }
    }
  }

  /**
   * Bits 0-6 pick the test and bit 7 inverts it. Codes 0 and above 22 leave result true, so 0
   * always holds and 128 never does. For example, 0x85 is the negation of test 5.
   */
  private static final boolean evalCondition(int op) {
    boolean result = true;
    switch (op & 0x7F) {
      case 1:
        result = instance.hasGameLink();
        break;
      case 2:
        result = instance.isStateDone();
        break;
      case 3:
        result = instance.isFirstSelection();
        break;
      case 4:
        result = instance.isDemoMode();
        break;
      case 5:
        result = instance.supportsSound();
        break;
      case 6:
        result = instance.isAllFound();
        break;
      case 7:
        result = instance.isIdle();
        break;
      case 8:
        result = instance.isSlotUnlocked();
        break;
      case 9:
        result = instance.initLanguage();
        break;
      case 10:
        result = instance.hasMultipleLanguages();
        break;
      case 11:
        result = instance.settingChanged();
        break;
      case 12:
        result = instance.isSplashIdle();
        break;
      case 13:
        result = instance.isFullVersion();
        break;
      case 14:
        result = instance.isAudioOn();
        break;
      case 15:
        result = instance.isNotDone();
        break;
      case 16:
        result = instance.isActive();
        break;
      case 17:
        result = instance.isFinishedState();
        break;
      case 18:
        result = instance.hasNext();
        break;
      case 19:
        result = instance.hasPrevious();
        break;
      case 20:
        result = instance.isVisibleOrActive();
        break;
      case 21:
        result = instance.isNotReady();
        break;
      case 22:
        result = instance.isAvailable();
        break;
    }
    return (op > 127) ? !result : result;
  }

  public static final void renderScene(Graphics graphics) {
    // The time is stored before the redraw check, so it advances even on calls that draw nothing.
    cameraY = currentTime2();
    if (!needsRedraw()) {
      return;
    }
    dirty = false;
    // pendingUpdate exposes the previous gameOver value only while this frame's screen draws, then
    // it is cleared.
    forceRedraw = fullRedraw;
    fullRedraw = false;

    instance.beginPaint(graphics);

    switch (currentScreen) {
      case 1 :
        instance.showLoadingMenu();
        break;
      case 2 :
        instance.showIdleScreen();
        break;
      case 3 :
        instance.showLoadingLevel();
        break;
      case 4 :
        instance.hideAll();
        break;
      case 5 :
        instance.showLoadProgress();
        break;
      case 6 :
        instance.openGameLink();
        break;
      case 7 :
        instance.showErrorNotice();
        break;
      case 8 :
        instance.showNoticePage();
        break;
      case 9 :
        instance.showErrorDialog();
        break;
      case 10 :
        instance.showRestartPanel();
        break;
      case 11 :
        instance.showPanelFrame();
        break;
      case 12 :
        instance.showBlankScreen();
        break;
      case 13 :
        instance.showLoadingResume();
        break;
      case 14 :
        instance.drawFadeOut();
        break;
      case 15 :
        instance.drawTick();
        break;
      case 16 :
        instance.redrawPage();
        break;
      case 17 :
        instance.drawFadeIn();
        break;
      case 18 :
        instance.drawFadeInAlt();
        break;
      case 19 :
        instance.showEpisodeTitle();
        break;
      case 20 :
        instance.showHintPanelAlt();
        break;
      case 21 :
        instance.showSaving();
        break;
      case 22 :
        instance.showLoadingScores();
        break;
      case 23 :
        instance.showEmptyPanel();
        break;
      case 24 :
        instance.hideAll();
        break;
      case 25 :
        instance.showSlotTitle();
        break;
      case 26 :
        instance.resetDialog();
        break;
      case 27 :
        instance.showGameOverTitle();
        break;
      case 28 :
        instance.showMainMenu();
        break;
      case 29 :
        instance.showEmptyText();
        break;
      case 30 :
        instance.showLoadingGame();
        break;
      case 31 :
        instance.showEmptyFrame();
        break;
      case 32 :
        instance.drawSplashScreen();
        break;
      case 33 :
        instance.showMenuList();
        break;
      case 34 :
        instance.drawSplash();
        break;
      case 35 :
        instance.showQuitPanel();
        break;
      case 36 :
        instance.showPromptEmpty();
        break;
      case 37 :
        instance.showPromptText();
        break;
      case 38 :
        instance.showPromptTitle();
        break;
      case 39 :
        instance.showExitPanel();
        break;
      case 40 :
        instance.showResetPanel();
        break;
      case 41 :
        instance.showLevelLoadProgress();
        break;
      case 42 :
        instance.paintLanguageMenu();
        break;
      case 43 :
        instance.resetDialog();
        break;
      case 44 :
        instance.showLoadingIntro();
        break;
      case 45 :
        instance.showLoadingEnding();
        break;
      case 46 :
        instance.showOptionsMenu();
        break;
      case 47 :
        instance.drawCreditsScreen();
        break;
      case 48 :
        instance.resetDialog();
        break;
      case 49 :
        instance.drawSplashOrTitle();
        break;
      case 50 :
        instance.requestSplashTick();
        break;
      case 51 :
        instance.onMenuClosed();
        break;
      case 52 :
        instance.showOptionToggle();
        break;
      case 53 :
        instance.hidePrompt();
        break;
      case 54 :
        instance.showErrorPrompt();
        break;
      case 55 :
        instance.showLoadingOptions();
        break;
      case 56 :
        instance.showSavePanel();
        break;
      case 57 :
        instance.showInfoText();
        break;
      case 58 :
        instance.showEmptyHelp();
        break;
      case 59 :
        instance.showPausedMenu();
        break;
      case 60 :
        instance.drawFadeOutAlt();
        break;
      case 61 :
        instance.drawTickAlt();
        break;
      case 62 :
        instance.redrawPageAgain();
        break;
      case 63 :
        instance.drawFadeInNext();
        break;
      case 64 :
        instance.drawFadeInLast();
        break;
      case 65 :
        instance.showHelpText();
        break;
      case 66 :
        instance.showResetMessage();
        break;
      case 67 :
        instance.showHelpHint();
        break;
      case 68 :
        instance.showMenuPanel();
        break;
      case 69 :
        instance.showPage();
        break;
      case 70 :
        instance.showResultHint();
        break;
      case 71 :
        instance.showBlankMenu();
        break;
      case 72 :
        instance.showBlankMenuAlt();
        break;
      case 73 :
        instance.showEndingTitle();
        break;
      case 74 :
        instance.showResultHintAlt();
        break;
      case 75 :
        instance.showHintPanel();
        break;
      case 76 :
        instance.showMessagePage();
        break;
      case 77 :
        instance.showMenuListAlt();
        break;
      case 78 :
        instance.showHelpPage();
        break;
    }

    instance.endPaint();
    forceRedraw = false;
    dirty5 = true;
  }

  public static final void tickGameTimer() {
    gameTimer.update();
  }

  public static final void update() {
    // count is the deadline set by updateTimer. cameraY holds the time of the last renderScene
    // call, so the deadline is checked against paint time.
    if (cameraY >= minDistance) {
      runOp(62);
    }

    // Column 0 of table 0 packs one op per byte for each screen. Bits 0-7 run every tick, bits
    // 8-15 on close, bits 16-23 on entry, and bits 24-31 once per visit.
    int value = getTableValue(0, currentScreen, 0);
    dispatchOp(value & 0xFF);

    // dirty5 is set only after renderScene finishes a frame. The once-per-visit ops therefore wait
    // for the first drawn frame of the screen.
    if (dirty5) {
      if (!inTransition) {
        inTransition = true;
        // inTransition makes this op run once per visit, either here or in closeSession, whichever
        // comes first.
        dispatchOp(value >>> 24);
      }
      if (!hasExtraFlag) {
        hasExtraFlag = true;
        value = getTableValue(0, currentScreen, 1);
        maybeStart((value >> 8) & 0xFF);
      }
    }

    if (activeDialog != null) {
      activeDialog.update();
      refreshState();
    }
  }

  private static void refreshState() {
    if (activeDialog != null) {
      int scrollValue = activeDialog.getScrollValue();
      // turnCount caches the last scroll value, so the entry list is only rebuilt when that value
      // changes. -128 means no value, the same marker that opSlots uses for an empty slot.
      if (turnCount != scrollValue) {
        // Slots 0 and 5 are emptied before the new entry goes in. The new entry's type then
        // decides which slot it refills.
        removeEntry(opSlots[0]);
        removeEntry(opSlots[5]);

        if (scrollValue != -128) {
          turnCount = scrollValue;
          addEntry(scrollValue);
        } else {
          turnCount = -128;
          applyState();
        }

        instance.onResume();
        markDirty(true);
      }
    }
  }

  public static final void applyState() {
    // Skipped while a state change is in progress. It also does nothing when the listed entries
    // already match the screen's conditions.
    if (!panelDirty && hasPendingChanges()) {
      clearList();
      processActive();
      instance.onResume();
      markDirty(true);
    }
  }

  private static final void resetLevel() {
    inTransition = false;
    dirty5 = false;
    hasExtraFlag = false;

    int value = getTableValue(0, currentScreen, 0);
    dispatchOp((value >> 16) & 0xFF);

    int mode = getTableValue(0, currentScreen, 2) & 0xFF;
    if (mode == 1) {
      showCurrentScreen();
    } else if (mode == 2) {
      retryFlag = getCurrentCount();
      cursorIndex = getCurrentValue();
      // Clamps the cursor to the last item. With a count of 0 this stores -1.
      if (cursorIndex >= retryFlag) {
        cursorIndex = retryFlag - 1;
        setCurrentValue(cursorIndex);
      }
    }

    processActive();
    updateTimer();
  }

  private static final void closeSession() {
    int value = getTableValue(0, currentScreen, 0);
    // The once-per-visit op must still run before the close op if the screen closed before its
    // first frame.
    if (!inTransition) {
      dispatchOp(value >>> 24);
      inTransition = true;
    }
    dispatchOp((value >> 8) & 0xFF);

    // The text is cleared before the reference is dropped, while the dialog can still be reached.
    if (activeDialog != null) activeDialog.clearText();
    activeDialog = null;
    retryFlag = 0;
    cursorIndex = 0;
    clearList();
    resetKeyTimes();
  }

  private static final int findSlot(int key) {
    // Table 4 keys hold the screen in bits 0-15 and the entry key above them. The screen number
    // must therefore fit in 16 bits.
    int searchKey = currentScreen | (key << 16);
    int rows = getTableRows(4);
    for (int i = 0; i < rows; i++) {
      if (getTableValue(4, i, 0) == searchKey) return i;
    }
    return -1;
  }

  // Get the stored flags for the given key in the current state
  private static final int getFlag2(int key) {
    int slot = findSlot(key);
    if (slot == -1) return 0;
    return getTableValue(4, slot, 1);
  }

  // Fills in the per-screen entry bit masks, then enters screen 34
  public static void initTables(MainCanvas parent) {
    clearList();
    // Bit j of byte i enables entry i*8+j for that screen. 80 is 0x50, which enables entries 4 and
    // 6.
    scripts[2][0] = 80;
    scripts[4][1] = 17;
    // Negative bytes set bit 7. -52 is 0xCC, which enables entries 26, 27, 30 and 31.
    scripts[4][3] = -52;
    scripts[4][4] = 98;
    scripts[4][5] = -112;
    scripts[7][0] = 1;
    scripts[7][1] = 4;
    scripts[8][0] = 2;
    scripts[9][0] = 48;
    scripts[11][1] = 4;
    scripts[13][0] = 2;
    scripts[15][2] = 2;
    scripts[16][0] = 2;
    scripts[19][0] = 2;
    scripts[20][0] = 48;
    scripts[22][0] = 2;
    scripts[23][1] = 4;
    scripts[24][1] = 5;
    scripts[25][1] = 4;
    scripts[25][2] = 1;
    scripts[26][1] = 5;
    scripts[28][1] = 4;
    scripts[33][0] = 2;
    scripts[35][1] = 5;
    scripts[35][4] = 4;
    scripts[35][5] = 1;
    scripts[36][1] = 5;
    scripts[36][5] = 12;
    scripts[38][1] = 4;
    scripts[38][2] = 80;
    scripts[40][1] = 4;
    scripts[40][2] = 80;
    scripts[42][7] = 48;
    scripts[43][1] = 5;
    scripts[46][1] = 1;
    scripts[46][2] = -96;
    scripts[46][4] = 37;
    scripts[46][6] = 1;
    scripts[47][0] = 48;
    scripts[48][1] = 5;
    scripts[49][1] = 4;
    scripts[52][1] = 4;
    scripts[52][2] = 32;
    scripts[54][1] = 84;
    scripts[54][3] = 2;
    scripts[56][1] = 5;
    scripts[56][3] = 48;
    scripts[57][0] = 48;
    scripts[58][0] = 2;
    scripts[58][1] = 4;
    scripts[61][2] = 2;
    scripts[62][0] = 2;
    scripts[65][0] = 2;
    scripts[67][0] = 2;
    scripts[68][3] = 1;
    scripts[69][3] = 1;
    scripts[70][0] = 48;
    scripts[71][0] = 2;
    scripts[73][1] = 64;
    scripts[75][0] = 48;
    scripts[77][0] = 2;

    // clearList runs first so that screen 34 starts with no entries left from before.
    changeState(34, false);
  }

  private static final void processActive() {
    // Each screen has 8 mask bytes; every set bit whose condition holds adds the entry with that bit's index
    byte flags;
    byte[] block = scripts[currentScreen];
    for (int i = 0; i < 8; i++) {
      flags = block[i];
      int state = (i << 3);
      for (int j = 0; j < 8; j++) {
        if ((flags & (1 << j)) != 0) {
          if (evalCondition((getFlag2(state) & 0xFF))) {
            addEntry(state);
          }
        }
        state++;
      }
    }

    // A stored level beyond the last listed op is pulled back to opCount - 1. That becomes -1 when
    // the list is empty.
    int level = levels[currentScreen];
    if (level > 0 && level > opCount - 1) {
      levels[currentScreen] = opCount - 1;
    }
    // Resetting to -128 makes refreshState treat any scroll value other than -128 as a change.
    turnCount = -128;

    refreshState();
  }

  public static final void addEntry(int id) {
    // Type 2 entries are appended to opTable, and the same id can be added twice. Any other type
    // owns the single slot opSlots[type] and replaces what was there.
    int type = getTableValue(1, id, 0);
    switch (type) {
      case 2:
        opTable[opCount++] = id;
        break;
      default:
        opSlots[type] = id;
        break;
    }
  }

  public static final void removeEntry(int id) {
    // -128 is the empty-slot marker, so there is nothing to remove.
    if (id == -128) return;
    int i;
    int type = getTableValue(1, id, 0);
    switch (type) {
      case 2:
        for (i = 0; i < opCount; i++) {
          if (opTable[i] == id) {
            // Shifts the tail left over the match. Only the first matching copy is removed.
            System.arraycopy(opTable, i + 1, opTable, i, opTable.length - (i + 1));
            opCount--;
            break;
          }
        }
        break;
      default:
        opSlots[type] = -128;
        break;
    }
  }

  // Checks whether the listed entries differ from those the current screen's conditions call for
  private static final boolean hasPendingChanges() {
    int i;
    byte val3;
    byte[] block = scripts[currentScreen];
    for (i = 0; i < 8; i++) {
      val3 = block[i];
      int state = (i << 3);
      for (int j = 0; j < 8; j++) {
        if ((val3 & (1 << j)) != 0) {
          if (evalCondition((getFlag2(state) & 0xFF))) {
            if (!isListed(state)) {
              return true;
            }
          } else if (isListed(state)) {
            return true;
          }

        }
        state++;
      }
    }

    return (false);
  }

  private static final boolean isListed(int id) {
    int result = 0;
    int type = getTableValue(1, id, 0);
    switch (type) {
      case 2:
        for (int i = 0; i < opCount; i++) {
          if (opTable[i] == id) {
            result = 1;
            break;
          }
        }

        if (result == 0) {
          return true;
        }
        break;
      default:
        if (opSlots[type] == id) return true;
        break;
    }

    return false;
  }

  private static final void updateTimer() {
    gameTimer.update();
    delay2 = currentTime2();
    // The deadline is only changed when entry 62's condition holds. Otherwise the previous
    // deadline stays.
    if (evalCondition((getFlag2(62) & 0xFF))) {
      // The upper 16 bits of column 1 are a timeout in currentTime2 units, and 0 means no
      // deadline. For example, now 1000 and timeout 3000 give a deadline of 4000.
      int i = getTableValue(0, currentScreen, 1) >>> 16;
      if (i > 0) {
        minDistance = (delay2 + i);
      } else {
        minDistance = Integer.MAX_VALUE;
      }
    }
  }

  private static final void clearList() {
    opCount = 0;
    for (int i = 0; i < opSlots.length; i++)
      opSlots[i] = -128;
  }

  public static final void clearInput() {
    pollInput(0, 0, 0);
  }

  public static final boolean isMode1() {
    return bestScore == 1;
  }

  public static final void pollInput(int baseX, int baseY, int mode) {

  }

  public static final void placeholderDraw(int x, int y, byte[] tileMap, int animFrame, byte[] animOffsets, int animOffsetsOffset, int animOffsetsStride, byte[] frameBuffer) {
  }

  public static final void drawLayer(int layer, Graphics graphics, int x, int y, int h, int w, int color) {

    // Layers outside 1..4 draw nothing.
    switch (layer) {
      case 1:
        instance.drawBarsDark(graphics, x, y, h, w, color);
        break;
      case 2:
        instance.drawBarsLight(graphics, x, y, h, w, color);
        break;
      case 3:
        instance.drawBarsWhite(graphics, x, y, h, w, color);
        break;
      case 4:
        instance.drawBarsWhiteAlt(graphics, x, y, h, w, color);
        break;
    }
  }

  /**
   * Scales by counters[1]/counters[0]. When counters[0] is 0, the value is used for both, leaving
   * it unchanged. State 44 halves the result. State 45 falls through after adding the denominator,
   * giving (num+den)/(2*den). For example, with 3/4 and 100, the results are 75 by default, 37 in
   * state 44 and 87 in state 45.
   */
  public int scaleByRatio(int absValue) {
    int scaleNum = pixels[1];
    int scaleDen = pixels[0];
    if (scaleDen == 0) {
      scaleDen = absValue;
      scaleNum = absValue;
    }
    switch (getState2()) {
      case 45:
        scaleNum += scaleDen;
      case 44:
        scaleDen <<= 1;
        break;
    }
    return (absValue * scaleNum) / scaleDen;
  }

  public static void restoreState() {
    createBackBuffer();
    prepareFrame();
  }

  public static final void setStatusText(String text) {
    logBuffer2.setLength(0);
    // null just empties the buffer.
    if (text != null) {
      logBuffer2.append(text);
    }
  }

  public static void prepareFrame() {

  }

  public static void clearTemp() {

  }

  public static final int toFixedPoint(int value) {
    // Multiplies by 3072, so 62 becomes 190464. The product overflows once |value| exceeds 43690.
    return value * 49152 / 16;
  }

  public static final int fromFixedPoint(int value) {
    // Truncates toward zero, so the round trip loses any remainder below 3072.
    return value * 16 / 49152;
  }

  public static final int sinFixed(int angle) {
    // A full turn is 512 units and a quarter turn is 128. colorTable2 holds one quarter wave,
    // indexed 0..128. For example, angle 640 wraps to 128 and reads colorTable2[128].
    int index = (angle & 0x1FF);
    switch (index >> 7) {
      case 0:
        return sineTable[index];
      case 1:
        return sineTable[256 - index];
      case 2:
        return -sineTable[index - 256];
      case 3:
      default:
        return -sineTable[512 - index];
    }
  }

  public static final int cosFixed(int angle) {
    // A quarter-turn shift turns the sine lookup into cosine.
    return sinFixed(angle + (1 << 7));
  }

  // Returns the value when it is positive, 0 otherwise
  public static final int negMask(int value) {
    // -value >> 31 is all ones only when -value is negative. Integer.MIN_VALUE negates to itself,
    // so it comes back unchanged.
    return value & (-value >> 31);
  }

  public static void updateCamera(int targetX, int targetY, int speedX, int speedY) {
    frameCounter = clamp(targetX, cameraSpan, cameraLimit);
    // The vertical target is offset by 62 units in fixed point before clamping.
    levelIndex = clamp(targetY - toFixedPoint(62), maxLevels, cursorX4);
    // Smooth camera
    cameraX -= ((cameraX - frameCounter) * speedX) >> 8;
    cameraY3 -= ((cameraY3 - levelIndex) * speedY) >> 8;
    viewWidth = getViewLeft() / 16;
    screenTileY = getViewTop() / 16;
  }

  public static final void beginTransition(int targetX, int targetY, int mode, int type, int flags) {
    // The first request wins. Later calls are ignored until canAct is cleared elsewhere.
    if (!canAct) {
      animFrame3 = targetX;
      killCount = targetY;
      playerSpeedX = mode;
      animDelay = type;
      frameTicks = flags;
      canAct = true;
      menuDirty = getRecordCount();
    }
  }

  public static final int scrambleSeed(int seed) {
    // + binds tighter than &, so the mask applies to the whole product. The result is therefore
    // never negative.
    return (seed ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
  }

  public static final void setRandomSeed(int value) {
    objCount = value;
  }

  /**
   * The same seed always yields the same sequence. bound must be positive, because 0 throws
   * ArithmeticException. The result is 0..bound-1.
   */
  public static final int nextRandom(int bound) {
    objCount++;
    return scrambleSeed(objCount) % bound;
  }

  public static final void fillBox(int x, int y, int type, int value) {
    int slot = allocEntity((byte) 13, x, y);
    // allocEntity returns -1 when no slot is free, and then nothing is stored.
    if (slot != -1) {
      entityHealth2[slot] = (byte) value;
      health[slot] = type;
      columnWidths[slot] = getRecordCount();
    }

  }

  public static final void drawEdge(int x, int y, int type, int value) {
    int slot = allocEntity((byte) 14, x, y);
    if (slot != -1) {
      entityHealth2[slot] = (byte) value;
      health[slot] = type;
      columnWidths[slot] = getRecordCount();
    }
  }

  public static final void setEntityValue(int x, int y, int value) {
    int slot = allocEntity((byte) 30, x, y);
    // Doubled before the slot check and then cut to a byte. 100 doubled is stored as -56.
    if (instance.active) value *= 2;
    if (slot != -1) {
      entityHealth2[slot] = (byte) value;
      columnWidths[slot] = getRecordCount();
    }
  }

  public static final void setEntityParams(int x, int y, int type, int subtype) {
    int slot = allocEntity((byte) 28, x, y);
    if (slot != -1) {
      entityHealth2[slot] = (byte) type;
      health[slot] = subtype;
      animFrame4[slot] = frameIndex3;
    }
    // This second entity is added even when the first allocation failed.
    setEntityValue(x, y, 6);
  }

  public static final void fillRow(int width, int height, int value) {
    int slot = allocEntity((byte) 22, width, height);
    if (slot != -1) {
      entityHealth2[slot] = (byte) 5;
      columnWidths[slot] = getRecordCount();
      colors[slot] = value;
    }
  }

  public static final void adjustCameraY(int width, int height) {
    int slot = allocEntity((byte) 21, width, height);
    if (slot != -1) {
      columnWidths[slot] = getRecordCount();
      // The camera is only shifted when the entity got a slot. The result stays within the same
      // clamp as updateCamera.
      cameraY3 = clamp(cameraY3 + (-100000 + randomBelow(200000)), maxLevels, cursorX4);
    }
  }

  public static final int getDelay(int i) {
    switch (entityType[i]) {
      case 13:
        return 1500;
      case 14:
        return 700;
      case 21:
        return 4000;
      case 22:
        return 1000;
      case 23:
        return 6000;
      case 24:
        return 2000;
      case 25:
        return 1000;
      // Types not listed here use 1000, like 22 and 25.
      default:
        return 1000;
    }
  }

  public static final boolean isSolid(int i) {
    switch (entityType[i]) {
      case 7:
      case 13:
      case 14:
      case 20:
      case 21:
      case 23:
      case 24:
      case 27:
        return true;
      default:
        return false;
    }
  }

  public static final void initArrays() {
    // The 200 entity slots and 15 item slots are allocated once. Later calls only clear them.
    if (!arraysReady) {
      xPos = new int[200];
      yPos = new int[200];
      health = new int[200];
      columnWidths = new int[200];
      colors = new int[200];
      entityType = new byte[200];
      entityHealth2 = new byte[200];
      behavior = new byte[200];
      animFrame4 = new int[200];
      entityActive = new boolean[200];

      itemTypes = new int[15];
      cursorPositions = new int[15];
      arraysReady = true;
    }
    resetEntities();
  }

  public static final int allocEntity(byte type, int x, int y) {
    int idx = findFreeEntity();
    if (idx != -1) {
      // Every field is reset so a reused slot carries nothing from its last entity.
      entityType[idx] = type;
      xPos[idx] = x;
      yPos[idx] = y;
      entityHealth2[idx] = 0;
      health[idx] = 0;
      columnWidths[idx] = 0;
      colors[idx] = 0;
      behavior[idx] = 0;
      animFrame4[idx] = frameIndex3;
      entityActive[idx] = true;
      return idx;
    }
    return -1;
  }

  public static final void freeSlot(int i) {
    // Freeing a type 8 entity also ends the swing state.
    if (entityType[i] == 8) isSwinging = false;
    // -1 marks the slot as free.
    entityType[i] = -1;
  }

}
