package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

  @Test
  public void startsThroughSplashAndLoaderToTheMainMenu() throws Exception {
    Game.start();
    // First start: no language is stored, so the language list comes before the main menu.
    assertEquals(5, AppTHQindi.getCurrentCount());
    Game.toMainMenu();
    // The carousel starts on Options, and RIGHT moves it to New game.
    assertEquals("Options", AppTHQindi.getItemText(AppTHQindi.getCurrentValue()));
    Game.press(Game.RIGHT);
    assertEquals("New game", AppTHQindi.getItemText(AppTHQindi.getCurrentValue()));
    assertEquals("Select", AppTHQindi.getLeftSoftKeyLabel());
    assertEquals("Exit", AppTHQindi.getRightSoftKeyLabel());
    // Exit saves the record (no story yet: its three setting bytes) and ends the MIDlet.
    Game.press(Game.SOFT_RIGHT);
    // State 0 once the MIDlet has ended.
    assertEquals(0, Game.state());
    // With no story yet, only the three setting bytes are written.
    assertEquals(3, Game.record("indigd", 1).length);
  }
}
