package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

  @Test
  public void pausingFreezesTheLevelClock() throws Exception {
    Game.startStory();
    AppTHQindi game = AppTHQindi.instance;
    Thread.sleep(500);

    // The MIDlet's own pause and resume.
    game.pauseApp();
    assertTrue(AppTHQindi.isPaused());
    int before = AppTHQindi.getLevelTime();
    Thread.sleep(1500);
    game.startApp();
    assertFalse(AppTHQindi.isPaused());
    Thread.sleep(300);
    int after = AppTHQindi.getLevelTime();
    // The clock was frozen for the 1500 ms pause. Under 800 ms moved means only the time since
    // resuming counted, plus slack.
    assertTrue("level clock moved " + (after - before), after - before < 800);

    // The game's own pause entry: the pause bar over the frozen level, then back to play.
    Game.press(Game.SOFT_RIGHT);
    // State 2 is the pause bar over the frozen level.
    Game.waitFor(2, 2000);
    Thread.sleep(300);
    assertTrue(AppTHQindi.isPaused());
    before = AppTHQindi.getLevelTime();
    Thread.sleep(1000);
    Game.press(Game.SOFT_LEFT);
    assertFalse(AppTHQindi.isPaused());
    // The first press resumes; this second one leaves the bar for the level, state 15.
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(15, 2000);
    Thread.sleep(300);
    after = AppTHQindi.getLevelTime();
    // Under 1000 ms moved shows the time under the bar was not counted.
    assertTrue("level clock moved " + (after - before), after - before < 1000);
    // Pausing stays possible after the game's own pause was resumed.
    game.pauseApp();
    assertTrue(AppTHQindi.isPaused());
    game.startApp();
    // startApp returns to the level, state 15, not to a pause screen.
    assertEquals(15, Game.state());
  }
}
