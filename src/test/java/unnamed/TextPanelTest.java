/*
 * Opens the second Help entry and pages its text with FIRE while the left soft key reads "More",
 * each press raising pageIndex.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPanelTest {

  @Test
  public void helpTextPagesOnUntilItsLastPage() throws Exception {
    Game.toMainMenu();
    Game.choose("Help");
    Game.waitFor(26, 2000);
    Game.press(Game.DOWN);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(7, 2000);
    assertEquals(0, TextPanel.pageIndex);
    assertEquals("More", AppTHQindi.getLeftSoftKeyLabel());
    int pages = 1;
    int last = 0;
    // The cap of 20 keeps the loop finite should "More" never go away.
    while ("More".equals(AppTHQindi.getLeftSoftKeyLabel()) && pages < 20) {
      Game.press(Game.FIRE);
      assertTrue("pages move forward", TextPanel.pageIndex > last);
      last = TextPanel.pageIndex;
      pages++;
    }
    // pages starts at 1, so above 2 means FIRE paged on at least twice.
    assertTrue("a text longer than a page", pages > 2);
    // The last page gives the screen's next step: back to the list.
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(26, 2000);
  }
}
