/*
 * Substance entry with a group, an enabled flag and a concentration of 100, or 50 for ids 15 and
 * 25 when the four-argument constructor is used.
 */
package app.cache.db;

public class ReactionSubstance extends NamedItem
{
	public int group = 0;
	public boolean enabled = false;
	public double concentration = 100;
	
	public ReactionSubstance(int substanceId)
	{	
		super(2L);
		id = substanceId;
	}

	public ReactionSubstance(int substanceId, int group, boolean enabled, String name)
	{
		super(2L);
		id = substanceId;
		this.group = group;
		this.enabled = enabled;
		this.name = name;
		if ((id==15) || (id==25)) concentration=50;
	}
}
