/*
 * One tbl_futures row: the user's own data for a main substance, in column order.
 */
package app.cache.db;

/**
 * Plain holder with public, mutable fields; nothing is validated, so null strings and any numbers
 * are kept as given.
 */
public class ConsistRecord {
    public int id;
    public String name;
    public double nak;
    public double kak;
    public long hd;
    public long cl;
    public long em;
    public long bu;
    public long cr;
    public long io;
    public String seller;
    public String link;
    public long price;
    public String comment;
    // ------------------------------------------------------------------
    public ConsistRecord(int id, String name, double nak, double kak, long hd, long cl, long em, long bu, long cr, long io,
            String seller, String link, long price, String comment) {
        this.id = id;
        this.name = name;
        this.nak = nak;
        this.kak = kak;
        this.hd = hd;
        this.cl = cl;
        this.em = em;
        this.bu = bu;
        this.cr = cr;
        this.io = io;
        this.seller = seller;
        this.link = link;
        this.price = price;
        this.comment = comment;
    }
}
