/*
 * Describes a record type by name, with an entity name built by StringUtil.concatTwo from the name
 * and "s", and a table name of tbl_ plus the lower-cased entity name. Only PRICE gets columns, its
 * three LONG key columns first; any other name leaves columns empty.
 */
package app.cache.db;

import java.util.ArrayList;

import app.text.StringUtil;

public class TableSchema
{
	public static class Column
	{
		public String name;
		public String type;
		public boolean key;
		
		public Column(String name, String type, boolean key)
		{
			this.name = name;
			this.type = type;
			this.key = key;
		}
	}
	
	public String name;
	public String tableName;
	public String entityName;
	
	public TableSchema(String name)
	{
		this.name = name;
		this.entityName = StringUtil.concatTwo(name, "s");
		tableName = StringUtil.newBuilder("tbl_").append(entityName.toLowerCase()).toString();
		if (name.equals("PRICE"))
		{
			columns.add(new Column("SELLERID", "LONG", true));
			columns.add(new Column("SUBSTYPE", "LONG", true));
			columns.add(new Column("SUBSID", "LONG", true));
			columns.add(new Column("NAME", "STRING", false));
			columns.add(new Column("DESC", "STRING", false));
			columns.add(new Column("UNIT", "LONG", false));
			columns.add(new Column("PACKING", "STRING", false));
			columns.add(new Column("PRICE", "DOUBLE", false));
			columns.add(new Column("RECIPEID", "LONG", false));
		}	
	}
	
	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * PRICE branch adds to it.
	 */
	public ArrayList<Column> columns = new ArrayList<Column>();
}
