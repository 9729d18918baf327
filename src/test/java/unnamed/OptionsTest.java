package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class OptionsTest {

  @Test
  public void soundAndLanguageChangeAtOnceAndAreStored() throws Exception {
    Game.toMainMenu();
    Game.choose("Options");
    Game.waitFor(35, 2000);
    assertEquals("Music", AppTHQindi.getItemText(0));
    assertEquals("Sound", AppTHQindi.getItemText(1));
    assertTrue(AppTHQindi.isMusicOn());

    // Music off, then all sound off and on again: the level comes back, music with it.
    Game.press(Game.FIRE);
    assertFalse(AppTHQindi.isMusicOn());
    assertTrue(AppTHQindi.isEffectsOn());
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    assertFalse(AppTHQindi.isAudioOn());
    assertFalse(AppTHQindi.isEffectsOn());
    // Switching all sound back on restores music as well.
    Game.press(Game.FIRE);
    assertTrue(AppTHQindi.isAudioOn());
    assertTrue(AppTHQindi.isMusicOn());
    // Music off again; leaving the options saves the setting byte of the "indigd" record.
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(4, 5000);
    // Byte 1 of record 1 holds the music setting; 0 means off.
    assertEquals(0, Game.record("indigd", 1)[1]);

    // The second language is chosen from the list and kept in the "indila" record.
    Game.choose("Language");
    Game.waitFor(43, 2000);
    // Five languages are offered, and the second one is Deutsch.
    assertEquals(5, AppTHQindi.getCurrentCount());
    Game.press(Game.DOWN);
    assertEquals("Deutsch", AppTHQindi.getItemText(AppTHQindi.getCurrentValue()));
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(4, 5000);
    assertEquals(1, AppTHQindi.instance.getLanguageIndex());
    // Byte 0 of record 1 in indila holds the chosen language index.
    assertEquals(1, Game.record("indila", 1)[0]);
    // /fnt holds one override block per offered language, read the same way at every load.
    assertEquals(5, AppTHQindi.countLanguages());

    // Its texts are loaded at once: the menu, the soft keys, the messages and a purchase menu.
    assertEquals("Sprache", AppTHQindi.getItemText(AppTHQindi.getCurrentValue()));
    assertEquals("W\u00e4hlen", AppTHQindi.getLeftSoftKeyLabel());
    assertEquals("{h}Zeit|{0}", AppTHQindi.getMessage(97));
    Game.choose("Neues Spiel");
    Game.waitFor(16, 15000);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.waitFor(15, 5000);
    Game.press(Game.SOFT_LEFT);
    // title is private in ChoiceMenu, so it is read through reflection.
    Field title = ChoiceMenu.class.getDeclaredField("title");
    title.setAccessible(true);
    assertEquals("Schild", title.get(AppTHQindi.menu));
  }

  @Test
  public void aListFieldIsFoundUpToTheLastOne() throws Exception {
    Game.start();
    // Indexes count from 0; the last field has no separator after it.
    assertEquals("c", AppTHQindi.getField("a,b,c", 2, ','));
    assertEquals("a", AppTHQindi.getField("a", 0, ','));
    // An index past the last field gives null, not an empty string.
    assertNull(AppTHQindi.getField("a,b", 2, ','));
  }
}
