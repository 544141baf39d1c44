/*
 * Creates a NamedItem built with the fixed value 3L, then sets id and, optionally, name.
 */
package app.cache.db;

public class AdditiveSubstance extends NamedItem {

    public AdditiveSubstance(int i) {
        super(3L);
        this.id = i;
    }

    public AdditiveSubstance(int i, String str) {
        super(3L);
        this.id = i;
        this.name = str;
    }
}
