/*
 * Item record that extends NamedItem with NaOH and KOH values, iodine, eight fatty-acid shares and
 * sums derived from them; its id is the substance id and its type 1. One constructor zeroes
 * everything, one computes the derived fields from raw values, and one copies already derived
 * values from a ConsistRecord.
 */
package app.cache.db;

public class Component extends NamedItem {
    public double nak;
    public double kak;
    public long io;
    public long lauric;
    public long myristic;
    public long palmitic;
    public long stearic;
    public long ricinoleic;
    public long oleic;
    public long linoleic;
    public long linolenic;
    public long hd;
    public long cl;
    public long em;
    public long bu;
    public long cr;
    public boolean changed;
    public boolean enabled;
    // ------------------------------------------------------------------
    public Component(int substanceId) {
        super(1L);
        nak = 0.0;
        kak = 0.0;
        id = substanceId;
        lauric = 0;
        myristic = 0;
        palmitic = 0;
        stearic = 0;
        ricinoleic = 0;
        oleic = 0;
        linoleic = 0;
        linolenic = 0;
        hd = 0;
        cl = 0;
        em = 0;
        bu = 0;
        cr = 0;
        io = 0;
        changed = false;
        enabled = false;
    }
    // ------------------------------------------------------------------
    public Component(int substanceId, String name, double nak, long io, long ins,
            long lauric, long myristic, long palmitic, long stearic,
            long ricinoleic, long oleic, long linoleic, long linolenic) {
        super(1L);

        id = substanceId;
        this.name = name;
        this.nak = nak;

        this.lauric = lauric;
        this.myristic = myristic;
        this.palmitic = palmitic;
        this.stearic = stearic;
        this.ricinoleic = ricinoleic;
        this.oleic = oleic;
        this.linoleic = linoleic;
        this.linolenic = linolenic;

        this.io = io;

        // kak is nak divided by a fixed number: 7.13012478 gives about 10.0, and 0 gives
        // 0.
        kak = nak / 0.713012478;
        // With the eight acids set to 1,2,3,4,5,6,7,8 the results are hd 10, cl 3,
        // em 26, bu 8 and cr 12; ricinoleic counts in both groups.
        hd = lauric + myristic + palmitic + stearic;
        cl = lauric + myristic;
        em = ricinoleic + oleic + linoleic + linolenic;
        bu = lauric + myristic + ricinoleic;
        cr = palmitic + stearic + ricinoleic;

        changed = false;
        enabled = false;
    }
    // ------------------------------------------------------------------
    public Component(ConsistRecord record) {
        // The derived sums are copied rather than recomputed and the eight acid shares stay at 0,
        // so only the sums carry the record's values; enabled keeps its default false.
        super(1L);
        id = record.id;
        name = record.name;
        nak = record.nak;
        kak = record.kak;
        hd = record.hd;
        cl = record.cl;
        em = record.em;
        bu = record.bu;
        cr = record.cr;
        io = record.io;
        changed = false;
    }
    // ------------------------------------------------------------------
    @Override
    public String toString() {
        // Changed items are marked by appending " [MOD]" to the text.
        return name + (changed ? " [MOD]" : "");
    }
}
