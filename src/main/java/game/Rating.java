package game;

import java.util.Vector;

/**
 * Holds the score entries whose tenths total() adds up.
 */
public final class Rating {

  public Rating() {
    entries = new Vector();
  }

  // Sums the entries' tenths; any remainder is shown as a half point.
  public final String total() {
    int sum = 0;
	int i;
	RatingEntry ent;

    for (i = 0;i<entries.size();i++){
    	ent = (RatingEntry) entries.elementAt(i);
    	sum += ent.tenths;
    }

    String result=null;
    // A zero sum prints an empty string; 23 tenths prints "2.5" and 20 prints "2".
    if (sum==0){
    	result="";
    } else if(sum%10!=0){
    	result=String.valueOf(sum/10)+".5";
    } else {
    	result=String.valueOf(sum/10);
    }
    return result;
  }

  public int count;

  public Vector entries;
}
