package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElapsedTimerTest {

  @Test
  public void pausedTimeIsNotCountedAndChildrenFollowTheirParent() throws Exception {
    ElapsedTimer game = new ElapsedTimer(null);
    ElapsedTimer level = new ElapsedTimer(game);
    game.start();
    level.start();
    Thread.sleep(100);
    game.pause();
    level.update();
    int atPause = level.getElapsed();
    Thread.sleep(300);
    game.update();
    level.update();
    // Nothing moves while the parent is paused.
    assertEquals(atPause, level.getElapsed());
    game.start();
    Thread.sleep(100);
    game.update();
    level.update();
    assertTrue("game clock " + game.getElapsed(), game.getElapsed() >= 180 && game.getElapsed() < 380);
    assertEquals(game.getElapsed(), level.getElapsed());
    level.reset();
    level.update();
    assertEquals(0, level.getElapsed());
  }
}
