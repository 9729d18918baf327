package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host inside the test JVM (one start
 * per JVM; surefire forks a JVM per test class) and presses keys through its canvas.
 */
final class Game {

  /**
   * Raw key codes handed straight to the canvas's keyPressed and keyReleased.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private static boolean started;

  private Game() {
  }

  /** Starts the MIDlet through startApp and waits for the first state after loading. */
  static void start() throws Exception {
    start("target/appthqindi.jad");
  }

  /** Starts the MIDlet with the attributes of the given JAD. */
  static synchronized void start(String jad) throws Exception {
    // One start per JVM. A later call, even with another JAD, reuses the MIDlet already running.
    if (started) {
      return;
    }
    started = true;
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad,
        "unnamed.AppTHQindi"});
    // State 43 is the language list, reached once loading is done; 30 s covers the load.
    waitFor(43, 30000);
  }

  /** Starts the game and chooses the first language, which leads to the main menu. */
  static void toMainMenu() throws Exception {
    start();
    // A stored language skips the list, so the key is pressed only when the list shows.
    if (AppTHQindi.getScreenId() == 43) {
      press(SOFT_LEFT);
    }
    waitFor(4, 10000);
  }

  static int state() {
    return AppTHQindi.getScreenId();
  }

  static void waitFor(int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (AppTHQindi.getScreenId() != state && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals("state", state, AppTHQindi.getScreenId());
  }

  static void press(int key) throws Exception {
    // The hold and the pause after it let the game see the key go down and come up before the next
    // press.
    hold(key, 120);
    Thread.sleep(150);
  }

  static void hold(int key, long millis) throws Exception {
    AppTHQindi.canvas.keyPressed(key);
    Thread.sleep(millis);
    AppTHQindi.canvas.keyReleased(key);
  }

  /** Moves the main menu carousel to the entry with the given label and chooses it. */
  static void choose(String label) throws Exception {
    // At most 12 steps right; a label missing from the carousel then fails the assert below.
    for (int i = 0; i < 12 && !label.equals(AppTHQindi.getItemText(AppTHQindi.getCurrentValue())); i++) {
      press(RIGHT);
    }
    assertEquals(label, AppTHQindi.getItemText(AppTHQindi.getCurrentValue()));
    press(SOFT_LEFT);
  }

  /** New game from the main menu: past the welcome message into the first main level. */
  static void startStory() throws Exception {
    toMainMenu();
    choose("New game");
    waitFor(16, 15000);
    press(FIRE);
    press(FIRE);
    waitFor(15, 5000);
  }

  /** Walks the player on the main level until he stands in the given tile column. */
  static void walkTo(int column) throws Exception {
    for (int i = 0; i < 400; i++) {
      // Example: playerX = 344064 gives 344064 / 3072 = 112, and 112 / 16 = column 7.
      int at = AppTHQindi.instance.playerX / 3072 / 16;
      if (at == column) {
        return;
      }
      // Short 40 ms steps keep overshoot small; after 400 tries the walk fails.
      hold(at < column ? RIGHT : LEFT, 40);
      Thread.sleep(30);
    }
    fail("the player did not reach column " + column);
  }

  /** Walks from the start to the first door and goes up into its running level. */
  static void enterFirstDoor() throws Exception {
    walkTo(7);
    press(UP);
    waitFor(61, 10000);
  }

  /** Waits until the running level's hint offer is open. */
  static void waitForMenu() throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!AppTHQindi.menu.isActive() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals("purchase menu open", true, AppTHQindi.menu.isActive());
  }

  /** Reads a record of a record store. */
  static byte[] record(String store, int id) throws Exception {
    // With false, a store that does not exist makes openRecordStore throw instead of creating it.
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      return rs.getRecord(id);
    } finally {
      // Closed even when getRecord throws, so no open handle is left behind.
      rs.closeRecordStore();
    }
  }
}
