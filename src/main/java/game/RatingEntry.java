/*
 * Data holder for one entry; Rating.total sums its tenths field.
 */
package game;

public final class RatingEntry {

	public RatingEntry() {
	}

	public int id;
	public int tenths;
	public String label;
	public String detail;
}
