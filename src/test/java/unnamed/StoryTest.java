package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

  private static int storedLives() throws Exception {
    byte[] r = Game.record("indi_sms", 8);
    // The first four bytes of record 8, read as a big-endian int.
    return r[0] << 24 | (r[1] & 255) << 16 | (r[2] & 255) << 8 | r[3] & 255;
  }

  @Test
  public void playsAStoryLevelLosesALifeAndFinishesARunningLevel() throws Exception {
    Game.startStory();
    AppTHQindi game = AppTHQindi.instance;
    assertEquals(0, game.currentEpisode);
    assertEquals(3, AppTHQindi.lifeCount);

    // Walking left runs into the spikes: a life is lost and stored, then the level restarts.
    Game.hold(Game.LEFT, 2000);
    Game.waitFor(70, 5000);
    assertEquals(2, AppTHQindi.lifeCount);
    assertEquals(2, storedLives());
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(16, 5000);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.waitFor(15, 5000);

    // The first door leads to its running level; the hint offer there is declined.
    Game.enterFirstDoor();
    assertEquals(1, game.getLevel());
    // Bit 0 is set: the first running level's slot is now open.
    assertEquals(1, game.unlockedSlotMask);
    Game.waitForMenu();
    Game.press(Game.SOFT_RIGHT);
    assertFalse(AppTHQindi.menu.isActive());

    // The player runs on his own, takes the key and comes back to the door: the level ends and
    // the main level comes back with the first door done.
    Game.waitFor(15, 40000);
    assertTrue(game.keyCollected);
    // Flag 1 marks the first door done; the other doors are still open.
    assertTrue(game.isFlagSet(1));
    assertFalse(game.isFlagSet(2));
    // The progress is saved: the story is active and the first door is done.
    byte[] save = Game.record("indigd", 1);
    assertEquals(1, save[0]);
    assertEquals(1, save[6]);
    // Bytes 8 and 9 read as one 16-bit value: 1 << 4 | 1 = 17.
    assertEquals(1 << 4 | 1, (save[8] & 255) << 8 | save[9] & 255);

    // The exit stays closed until all four doors are done, then it ends the episode.
    Game.walkTo(20);
    Game.press(Game.UP);
    Game.waitFor(16, 2000);
    // With doors still open, the exit shows hint text 92 instead of opening.
    assertEquals(92, game.hintTextId);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.waitFor(15, 2000);
    for (int flag = 2; flag <= 4; flag++) {
      // Marks the other three doors done directly, without playing them.
      game.setFlag(flag);
    }
    Game.press(Game.UP);
    Game.waitFor(54, 3000);
    assertEquals(1, game.currentEpisode);
    Game.press(Game.FIRE);
    Game.waitFor(15, 15000);
    assertEquals(0, game.getLevel());

    // Two hooks behind the player, the nearer found last: up whips to the nearer one and the
    // player turns to face it.
    synchronized (AppTHQindi.lock) {
      boolean right = game.facingRight;
      // One unit step behind the player, opposite the way he faces, in the units of playerX.
      int back = right ? -3072 : 3072;
      int far = AppTHQindi.allocEntity((byte) 10, game.playerX + 30 * back, game.playerY - 60 * 3072);
      // Allocated after the far hook, so the nearer hook is the one found last.
      int near = AppTHQindi.allocEntity((byte) 10, game.playerX + 10 * back, game.playerY - 60 * 3072);
      assertEquals(near, game.findNearestTarget(true));
      assertEquals(!right, game.facingRight);
      AppTHQindi.freeSlot(far);
      AppTHQindi.freeSlot(near);
      // Restores the facing that findNearestTarget turned.
      game.facingRight = right;
    }
  }
}
