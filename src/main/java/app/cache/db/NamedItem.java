/*
 * Base record with an id, a type code, text and a rating that starts at 100.
 */
package app.cache.db;

public class NamedItem {
    public long id;
    public int type;
    public String text;
    public double rating;
    // ------------------------------------------------------------------
    public NamedItem(long id) {
        this.id = id;
        type = 0;
        text = "";
        rating = 100d;
    }
}
