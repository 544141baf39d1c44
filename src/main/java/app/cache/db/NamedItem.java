/*
 * Base record with an id, a type code, text and a rating that starts at 100.
 */
package app.cache.db;

public class NamedItem {
    public long id;
    public int type;
    public String name;
    public double rating;
    // ------------------------------------------------------------------
    public NamedItem(long type) {
        id = 0;
        this.type = (int) type;
        name = "";
        rating = 100d;
    }
}
