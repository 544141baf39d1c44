/*
 * Item record that extends NamedItem with a price, eight part counts and sums derived from them;
 * its id is the substance id and its type 1. One constructor zeroes everything, one computes the derived fields
 * from raw values, and one copies already derived values from a ConsistRecord.
 */
package app.cache.db;

public class Component extends NamedItem {
    public double nak;
    public double kak;
    public long io;
    public long firstPart;
    public long secondPart;
    public long thirdPart;
    public long fourthPart;
    public long fifthPart;
    public long sixthPart;
    public long seventhPart;
    public long eighthPart;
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
        firstPart = 0;
        secondPart = 0;
        thirdPart = 0;
        fourthPart = 0;
        fifthPart = 0;
        sixthPart = 0;
        seventhPart = 0;
        eighthPart = 0;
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
            long first, long second, long third, long fourth,
            long fifth, long sixth, long seventh, long eighth) {
        super(1L);

        id = substanceId;
        this.name = name;
        this.nak = nak;

        firstPart = first;
        secondPart = second;
        thirdPart = third;
        fourthPart = fourth;
        fifthPart = fifth;
        sixthPart = sixth;
        seventhPart = seventh;
        eighthPart = eighth;

        this.io = io;

        // kak is nak divided by a fixed number: 7.13012478 gives about 10.0, and 0 gives
        // 0.
        kak = nak / 0.713012478;
        // With parts 1 to 8 set to 1,2,3,4,5,6,7,8 the results are hd 10, cl 3,
        // em 26, bu 8 and cr 12; fifthPart counts in both groups.
        hd = firstPart + secondPart + thirdPart + fourthPart;
        cl = firstPart + secondPart;
        em = fifthPart + sixthPart + seventhPart + eighthPart;
        bu = firstPart + secondPart + fifthPart;
        cr = thirdPart + fourthPart + fifthPart;

        changed = false;
        enabled = false;
    }
    // ------------------------------------------------------------------
    public Component(ConsistRecord record) {
        // The derived sums are copied rather than recomputed and the eight single parts stay at 0,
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
