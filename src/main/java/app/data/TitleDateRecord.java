/*
 * Holds a title and date pair; only the title has a getter.
 */
package app.data;

public class TitleDateRecord {
	String title;
	String date;
	
	public TitleDateRecord(String title, String date) {
		this.title = title;
		this.date = date;
	}
	
	public String getTitle() {
		return title;
	}
}
