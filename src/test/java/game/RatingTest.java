/*
 * Checks the text Rating.total() builds from the summed tenths of the entries in its vector.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RatingTest {

  @Test
  public void totalIsEmptyWholeOrHalf() {
    Rating rating = new Rating();
    assertEquals("", rating.total());
    add(rating, 12);
    add(rating, 8);
    // 12 + 8 = 20 tenths, a whole 2 points with no remainder.
    assertEquals("2", rating.total());
    // Any remainder of tenths shows as a half point.
    add(rating, 3);
    assertEquals("2.5", rating.total());
  }

  private static void add(Rating rating, int tenths) {
    RatingEntry entry = new RatingEntry();
    entry.tenths = tenths;
    rating.entries.addElement(entry);
  }
}
