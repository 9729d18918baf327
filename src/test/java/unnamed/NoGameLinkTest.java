/*
 * Starts the MIDlet from a JAD without its "Game" lines, in a class of its own since Game starts
 * it once per JVM.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NoGameLinkTest {

  @Test
  public void withoutTheAttributesTheLinkEntryIsAbsent() throws Exception {
    Game.start(GameLinkTest.jad("nolink.jad", ""));
    Game.toMainMenu();
    assertFalse(AppTHQindi.instance.hasGameLink());
    // One RIGHT per entry visits the whole carousel.
    for (int i = 0; i < AppTHQindi.getCurrentCount(); i++) {
      assertFalse("More games".equals(AppTHQindi.getItemText(AppTHQindi.getCurrentValue())));
      Game.press(Game.RIGHT);
    }
  }
}
