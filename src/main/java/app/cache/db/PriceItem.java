package app.cache.db;

public class PriceItem extends NamedItem
{
	public int quantity = 0;
	public boolean enabled = false;
	
	public PriceItem(int unused_id)
	{	
		super(2L);
		itemId = unused_id;
	}

	public PriceItem(int unused_id, int quantity2, boolean enabled, String name)
	{
		super(2L);
		itemId = unused_id;
		this.quantity = quantity2;
		this.enabled = enabled;
		this.name = name;
		if ((itemId==15) || (itemId==25)) packing=50;
	}
}
