package app.cache.db;

public class PriceItem extends NamedItem
{
	public int quantity = 0;
	public boolean enabled = false;
	public double concentration = 100;
	
	public PriceItem(int unused_id)
	{	
		super(2L);
		id = unused_id;
	}

	public PriceItem(int unused_id, int quantity2, boolean enabled, String name)
	{
		super(2L);
		id = unused_id;
		this.quantity = quantity2;
		this.enabled = enabled;
		this.name = name;
		if ((id==15) || (id==25)) concentration=50;
	}
}
