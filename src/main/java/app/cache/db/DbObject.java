/*
 * In-memory record of a typed row: a TableSchema plus one string-valued Attribute per schema
 * column, built by parse from a semicolon-separated token stream. Typed getters find the first
 * attribute with the given column name and convert its text, falling back to 0 or an empty string,
 * while setters only overwrite existing attributes, so the column set stays as parse built it.
 */
package app.cache.db;

import java.util.ArrayList;

public class DbObject
{
	public TableSchema schema = null;
	public long dv = 0;
	public long id = 0;
	public long status = 0;
	public ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	
	public static class Attribute
	{
		public TableSchema.Column column;
		public String value;
		
		public Attribute(TableSchema.Column column, String value) {this.column = column; this.value = value;}
	}
	
	/**
	 * An absent column, a null value or text that does not parse as a double each give 0.
	 */
	public double getDouble(String column_name)
	{
		for (Attribute attr: attributes)
			if (attr.column.name.equals(column_name))
			{
				try {return Double.parseDouble(attr.value);}
				catch (Exception e) {}
				return 0;
			}
		return 0;
	}
	
	public long getLong(String column_name)
	{
		for (Attribute attr: attributes)
			if (attr.column.name.equals(column_name))
			{
				try {return Long.parseLong(attr.value);}
				catch (Exception e) {}
				return 0;
			}
		return 0;
	}
	
	public String getString(String column_name)
	{
		for (Attribute attr: attributes)
			if (attr.column.name.equals(column_name)) return attr.value;
		return "";
	}
	
	/**
	 * A name matching no column is ignored; no new attribute is added.
	 */
	public void setLong(String column_name, long value)
	{
		for (Attribute attr: attributes)
			if (attr.column.name.equals(column_name))
			{
				attr.value = String.valueOf(value);
				return;				
			}
	}
	
	public void setString(String column_name, String value)
	{
		for (Attribute attr: attributes)
			if (attr.column.name.equals(column_name))
			{
				attr.value = value;
				return;				
			}
	}

	/**
	 * Outside an object only an OBJECT token counts: it builds the schema from TYPE and one empty
	 * attribute per column. Inside, ATTR writes VALUE into column NAME and END leaves the object.
	 * With no OBJECT token the result has a null schema and no attributes.
	 */
	public static DbObject parse(long dv, long id, String data)
	{
		DbObject object = new DbObject();
		String[] tokens = data.split("\\;");
		String flag = "";
		for (String token: tokens)
		{
			ArrayList<RecipeDatabase.KeyValue> key_values = RecipeDatabase.parseKeyValues(token);
			String operator = RecipeDatabase.getValue(key_values, ""); 
			if (flag.equals(""))
			{
				if (operator.equals("OBJECT"))
				{
					object.schema = new TableSchema(RecipeDatabase.getValue(key_values, "TYPE"));
					object.dv = dv;
					object.id = id;
					for (TableSchema.Column col: object.schema.columns)
						object.attributes.add(new Attribute(col, ""));
					flag = "OBJECT";
				}
				
			}
			else if (flag.equals("OBJECT"))
			{
				if (operator.equals("ATTR"))
				{
					object.setString(
							RecipeDatabase.getValue(key_values, "NAME"),
							RecipeDatabase.getValue(key_values, "VALUE"));
				}
				else if (operator.equals("END")) flag = "";
			}
		}
		return object;
	}
}
