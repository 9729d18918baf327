package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElapsedTimerTest {

  @Test
  public void pausedTimeIsNotCountedAndChildrenFollowTheirParent() throws Exception {
    ElapsedTimer game = new ElapsedTimer(null);
    // A child of game: it counts only while its parent runs.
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
    // About 100 ms before the pause and 100 ms after it. The 300 ms pause is left out, so roughly
    // 200 ms is counted; the range allows for sleep slack.
    assertTrue("game clock " + game.getElapsed(), game.getElapsed() >= 180 && game.getElapsed() < 380);
    // The level timer paused with its parent, so both counted the same time.
    assertEquals(game.getElapsed(), level.getElapsed());
    level.reset();
    level.update();
    assertEquals(0, level.getElapsed());
  }

  @Test
  public void onlyARunningTimerPauses() throws Exception {
    ElapsedTimer timer = new ElapsedTimer(null);
    // A pause before the first start leaves the start at zero.
    timer.pause();
    timer.start();
    assertTrue("elapsed " + timer.getElapsed(), timer.getElapsed() < 100);
    Thread.sleep(100);
    timer.pause();
    int atPause = timer.getElapsed();
    Thread.sleep(200);
    // A second pause keeps the first one's mark, so the whole paused span is left out.
    timer.pause();
    timer.start();
    // Under 100 ms counted shows the 200 ms between the two pauses was left out.
    assertTrue("counted " + (timer.getElapsed() - atPause), timer.getElapsed() - atPause < 100);
  }
}
