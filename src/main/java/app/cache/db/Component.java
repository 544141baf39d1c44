/*
 * Item record that extends NamedItem with a price, eight part counts and sums derived from them,
 * and every instance gets id 1. One constructor zeroes everything, one computes the derived fields
 * from raw values, and one copies already derived values from a ConsistRecord.
 */
package app.cache.db;

public class Component extends NamedItem {
    public double rawPrice;
    public double weight;
    public long time;
    public long firstPart;
    public long secondPart;
    public long thirdPart;
    public long fourthPart;
    public long fifthPart;
    public long sixthPart;
    public long seventhPart;
    public long eighthPart;
    public long total;
    public long firstHalf;
    public long secondHalf;
    public long firstGroup;
    public long secondGroup;
    public boolean modified;
    public boolean flagged;
    // ------------------------------------------------------------------
    public Component(int itemType) {
        super(1L);
        rawPrice = 0.0;
        weight = 0.0;
        type = itemType;
        firstPart = 0;
        secondPart = 0;
        thirdPart = 0;
        fourthPart = 0;
        fifthPart = 0;
        sixthPart = 0;
        seventhPart = 0;
        eighthPart = 0;
        total = 0;
        firstHalf = 0;
        secondHalf = 0;
        firstGroup = 0;
        secondGroup = 0;
        time = 0;
        modified = false;
        flagged = false;
    }
    // ------------------------------------------------------------------
    public Component(int itemType, String text, double sum, long millis, long turnCount,
            long first, long second, long third, long fourth,
            long fifth, long sixth, long seventh, long eighth) {
        super(1L);

        type = itemType;
        this.text = text;
        rawPrice = sum;

        firstPart = first;
        secondPart = second;
        thirdPart = third;
        fourthPart = fourth;
        fifthPart = fifth;
        sixthPart = sixth;
        seventhPart = seventh;
        eighthPart = eighth;

        time = millis;

        // weight is rawPrice divided by a fixed number: 7.13012478 gives about 10.0, and 0 gives
        // 0.
        weight = rawPrice / 0.713012478;
        // With parts 1 to 8 set to 1,2,3,4,5,6,7,8 the results are total 10, firstHalf 3,
        // secondHalf 26, firstGroup 8 and secondGroup 12; fifthPart counts in both groups.
        total = firstPart + secondPart + thirdPart + fourthPart;
        firstHalf = firstPart + secondPart;
        secondHalf = fifthPart + sixthPart + seventhPart + eighthPart;
        firstGroup = firstPart + secondPart + fifthPart;
        secondGroup = thirdPart + fourthPart + fifthPart;

        modified = false;
        flagged = false;
    }
    // ------------------------------------------------------------------
    public Component(ConsistRecord record) {
        // The derived sums are copied rather than recomputed and the eight single parts stay at 0,
        // so only the sums carry the record's values; flagged keeps its default false.
        super(1L);
        type = record.type;
        text = record.text;
        rawPrice = record.rawPrice;
        weight = record.weight;
        total = record.total;
        firstHalf = record.firstHalf;
        secondHalf = record.secondHalf;
        firstGroup = record.firstGroup;
        secondGroup = record.secondGroup;
        time = record.time;
        modified = false;
    }
    // ------------------------------------------------------------------
    @Override
    public String toString() {
        // Changed items are marked by appending " [MOD]" to the text.
        return text + (modified ? " [MOD]" : "");
    }
}
