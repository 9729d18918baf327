package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import org.junit.Test;

public class GameLinkTest {

  /** Writes the built JAD without its game link attributes, plus the given lines. */
  static String jad(String name, String lines) throws Exception {
    StringBuilder out = new StringBuilder(lines);
    for (String line : Files.readAllLines(Paths.get("target/appthqindi.jad"))) {
      // Every line starting with Game is dropped, so only the given lines define the link.
      if (!line.startsWith("Game")) {
        out.append(line).append('\n');
      }
    }
    // Written as UTF-8 under target, beside the built JAD, and passed on by path.
    Files.write(Paths.get("target", name), out.toString().getBytes("UTF-8"));
    return "target/" + name;
  }

  @Test
  public void theLinkEntryOpensItsUrlWhileTheGamePauses() throws Exception {
    final Vector requests = new Vector();
    // The emulator reports the opened URL as a message; the test collects each message text.
    org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
      public void showMessage(int level, String title, String text, Throwable thrown) {
        requests.addElement(text);
      }
    });
    Game.start(jad("link.jad", "GameLinkEnabled: TRUE\nGameUrl-en: http://localhost:8080/test\n"
        + "GameLinkName-en: Test games\\uFF01\n"));
    // Read at start, before any language is chosen: a stored language skips the list.
    assertTrue(AppTHQindi.instance.hasGameLink());
    Game.toMainMenu();
    // A unicode escape in the name is decoded, also one above 7FFF.
    assertEquals("Test games\uFF01", AppTHQindi.gameLinkName);
    Game.choose("More games");
    Game.waitFor(47, 2000);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(6, 2000);
    assertTrue(AppTHQindi.isPaused());
    // Gives the request time to arrive before the requests are counted.
    Thread.sleep(300);
    // Exactly one request: the link opens once for one choice.
    assertEquals(1, requests.size());
    assertTrue(requests.toString(), requests.elementAt(0).toString().endsWith(" http://localhost:8080/test"));
    // The left soft key resumes the game, which goes back to the main menu.
    Game.press(Game.SOFT_LEFT);
    assertFalse(AppTHQindi.isPaused());
    Game.waitFor(4, 3000);
  }
}
