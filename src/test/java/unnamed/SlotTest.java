package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlotTest {

  @Test
  public void replaysAReachedRunningLevelAndKeepsItsBestScore() throws Exception {
    // The story reaches the first running level, which opens its slot.
    Game.startStory();
    Game.enterFirstDoor();
    Game.waitForMenu();
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(15, 40000);
    // Pause, resume, and quit to the main menu.
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(2, 2000);
    Thread.sleep(300);
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(4, 5000);

    AppTHQindi game = AppTHQindi.instance;
    Game.choose("Levels");
    Game.waitFor(24, 2000);
    // One list entry for each of the 16 slots.
    assertEquals(16, AppTHQindi.getCurrentCount());
    assertEquals("Level 1", AppTHQindi.getItemText(0));
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(25, 2000);
    assertEquals("Play", AppTHQindi.getLeftSoftKeyLabel());
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(61, 10000);
    // entryMode 2 marks a level entered from the slot list rather than from the story.
    assertEquals(2, game.entryMode);

    // The slot rules: the player runs, collects the five coins and the key, and ends at the door.
    Game.waitFor(8, 40000);
    assertEquals(5, game.getSlotScore(0));
    assertEquals(5, game.getBestScore(0));
    // The result page pages on with FIRE and its last page continues to the slot list.
    for (int i = 0; i < 5 && Game.state() == 8; i++) {
      Game.press(Game.FIRE);
    }
    Game.waitFor(24, 2000);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(4, 2000);
    // Saving stores the slot scores as the last 16 ints of the "indigd" record.
    Game.choose("Options");
    Game.waitFor(35, 2000);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(4, 5000);
    byte[] save = Game.record("indigd", 1);
    // Bytes 20 to 23 read as a big-endian int hold the slot score and the best score, 5 and 5, one
    // in each 16-bit half: 0x00050005.
    assertEquals(0x00050005, (save[20] << 24) | (save[21] & 255) << 16 | (save[22] & 255) << 8 | save[23] & 255);

    // Only a better score replaces the best one.
    game.setLower(0, 3);
    assertEquals(5, game.getBestScore(0));
    // 6 beats 5 and becomes the best score; the slot score stays 5.
    game.setLower(0, 6);
    assertEquals(6, game.getBestScore(0));
    assertEquals(5, game.getSlotScore(0));
  }
}
