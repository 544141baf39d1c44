/*
 * Keeps a local SQLite store for recipes, substance data, sellers, countries, prices, order
 * documents, photo references, logs and named properties, and converts these records to and from
 * text. Recipes and documents are flattened into ';'-separated records of ','-separated NAME<value
 * fields. A value that starts with '#' is literal, and any other value is Base64; parseKeyValues
 * and the getValue/getLong helpers read them back. The constructor has to run first. It builds or
 * upgrades the schema through an inner SQLiteOpenHelper, loads the three substance catalogues that
 * recipe parsing looks up by id, and creates an RSA key property on first start. Most data methods
 * take their own handle from dbHelper and close it before they return.
 */
package app.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalronix.soaphandmade.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class RecipeDatabase
{
	/**
	 * Holds the PROP_THIS_KEY text property. The constructor loads it, or, when the property is
	 * empty, builds it as a PRIVATEKEY record with hex MODULUS, PUBLICEXP and PRIVATEEXP fields
	 * and stores it.
	 */
	public String key = "";
	
	// ================================================================
	public static class KeyValue
	{
		/**
		 * The record tag gets an empty key from parseKeyValues, so getValue(pairs,"") returns the
		 * record type, such as RECIPE or COMP. The version-9 migration also uses this class to
		 * carry a recipe id and its content.
		 */
		public String key,value; 
		public KeyValue(String _key,String _value) { key=_key; value=_value; }
	}
	
	// ================================================================
	public static class Photo
	{
		/**
		 * Holds the photo number that was passed to loadPhoto or loadThumbnail, not the tbl_photos
		 * row id that names the file.
		 */
		public long id;
		/**
		 * JPEG bytes re-encoded at quality 100 from the decoded bitmap, so they do not match the
		 * file on disk byte for byte.
		 */
		public byte[] data;
		public Photo(long _id,byte[] _data) { id=_id; data=_data; }
	}
	
	// ================================================================
	public static class Option
	{
		public long id=0L;
		public String name="";
		public Option(long _id,String _name) { id=_id; name=_name; }
	}
	
	// ================================================================
	public static class Country
	{
		public long id=0L;
		public String name="";
		public Country(long _id,String _name) { id=_id; name=_name; }
	}
	
	// ================================================================
	public static class Seller
	{
		/**
		 * Field values come from getSeller, which reads trustLevel and insurance from INTEGER
		 * columns and everything else as text except id and countryId.
		 */
		public long id,countryId,trustLevel,insurance;
		public String name,officialName,inn,city,phone,deliveryTypes,postcode,addr,deliveryText,paymentText;
		
		/**
		 * The argument order follows the projection order in getSeller, so a column added there
		 * must go in at the same position here.
		 */
		public Seller(long _id,String _name,String _officialName,String _inn,long _countryId,String _city,String _phone,String _deliveryTypes,String _postcode,String _addr,String _deliveryText,String _paymentText,long _trustLevel,long _insurance)
		{
			id=_id; name=_name; officialName=_officialName; inn=_inn; countryId=_countryId; city=_city; phone=_phone; deliveryTypes=_deliveryTypes; postcode=_postcode; addr=_addr; deliveryText=_deliveryText; paymentText=_paymentText; trustLevel=_trustLevel; insurance=_insurance;
		}
	}
	
	// ================================================================
	public static class Recipe
	{
		/**
		 * Catalogue that parseContent uses to resolve component ids. The version-9 migration
		 * passes null here and never calls parseContent on such a recipe.
		 */
		public RecipeDatabase database=null;
		/**
		 * Set from the VER field only when parseContent runs with full content. buildContent
		 * always writes VER 1.
		 */
		public long version = 0;
		public long id = 0;
		public String name = "";
		/**
		 * Default date used until a stored or parsed date replaces it.
		 */
		public String date = "0001-01-01 00:00:00";
		public long quality = 0;
		public String comment = "";
		public long calcType = 0L;
		/**
		 * The version-9 migration maps the old FAT codes 0–4 to 0, 1, 3, 5 and 7 before storing
		 * them here. For example, old code 2 becomes 3.
		 */
		public long fat = 0L;
		/**
		 * The version-9 migration maps the old WATER codes 0–3 to 25, 30, 33 and 38. Any other old
		 * code leaves 0.
		 */
		public long water = 0L;
		public ArrayList<MainComponent> mainComponents = new ArrayList<>();
		public ArrayList<ReactComponent> reactComponents = new ArrayList<>();
		public ArrayList<AddComponent> additiveComponents = new ArrayList<>();
		
		/**
		 * Storage form for tbl_recipe.fld_content. Without the new-format flag the RECIPE line has
		 * no ID, NAME, DATE or QUALITY, because those live in their own table columns. Additives
		 * and the comment are included.
		 */
		public String serialize()
		{
			return buildContent(false,true,true,true);
		}
		
		public Recipe(RecipeDatabase _db)
		{
			database = _db;
		}
		
		public Recipe(RecipeDatabase _db,long _id,String _name,String _date,long _quality)
		{
			database = _db;
			id = _id; name = _name; date = _date; quality = _quality;
		}
		
		/**
		 * Linear search on the reaction substance's group. It returns the first match, or null
		 * when no component has that group.
		 */
		public ReactComponent findReactComponent(int group)
		{
			for (ReactComponent comp:reactComponents) if (comp.substance.group==group) return comp;
			return null;
		}
		
		/**
		 * Linear search on the additive's substance id. It returns the first match, or null.
		 */
		public AddComponent findAdditive(long substanceId)
		{
			for (AddComponent comp:additiveComponents) if (comp.substance.id==substanceId) return comp;
			return null;
		}
		
		// ------------------------------------------------------------
		// Формат рецепта: строки, разделённые ";"
		// "RECIPE,VER<#1[,ID<#<id>,NAME<<name>,DATE<#<date>,QUALITY<#<quality>];"
		// "CALCTYPE,VALUE<#..;", "FAT,VALUE<#..;", "WATER,VALUE<#..;", "TOTALMASS,VALUE<#0;", "COMMENT,VALUE<..;"
		// "COMP,TYPE<#<type>,ID<#<id>,QUANTITYFACT<#<quantity_fact>[,UNUSF<#<unused_flag>];"
		// "END;"
		public String buildContent(boolean flNewFormat,boolean send_full,boolean include_additives,boolean includeComment)
		{
			// The string is built record by record. The new-format flag adds ID, NAME, DATE and
			// QUALITY to the RECIPE line. With send_full false, the name is written as the empty
			// literal "#". For example, id 5 with name "A" gives ID<#5,NAME<QQ== in the header.
			String ret = "";
			
			Log.d("DBX","SEND NAME: "+(send_full?"YES":"NO"));
			
			ret = ret + "RECIPE,VER<#1";
			// The name is Base64 so that commas, semicolons or '<' inside it cannot split the
			// record during parsing.
			if (flNewFormat) ret = ret + ",ID<#"+String.valueOf(id)+",NAME<"+(send_full?Base64.encodeToString(name.getBytes(),Base64.NO_WRAP):"#")+",DATE<#"+date+",QUALITY<#"+String.valueOf(quality);
			ret = ret + ";";
			
			ret = ret + "CALCTYPE,VALUE<#"+String.valueOf(calcType)+";";
			ret = ret + "FAT,VALUE<#"+String.valueOf(fat)+";";
			ret = ret + "WATER,VALUE<#"+String.valueOf(water)+";";
			// TOTALMASS is always written as 0. parseContent reads the field and does not keep it.
			ret = ret + "TOTALMASS,VALUE<#"+String.valueOf(0)+";";
			// The comment is Base64 for the same reason as the name. A lone "#" stands for an
			// empty literal, which parseKeyValues turns back into "".
			ret = ret + "COMMENT,VALUE<"+(includeComment?Base64.encodeToString(comment.getBytes(),Base64.NO_WRAP):"#")+";";
			
			// Only main components carry UNUSF: 0 when used, 1 when not. parseContent sets
			// used=true for 0, and a missing UNUSF also reads as 0.
			for (MainComponent comp:mainComponents) ret = ret+"COMP,TYPE<#"+comp.type+",ID<#"+String.valueOf(comp.substance.id)+",QUANTITYFACT<#"+String.valueOf(comp.quantity)+",UNUSF<#"+(comp.used?"0":"1")+";";
			// Reaction and additive records hold only the fact quantity. After a round trip
			// through parseContent their recommendedQuantity reads as 0, because
			// QUANTITYRECOMMENDED is absent.
			for (ReactComponent comp:reactComponents) ret = ret+"COMP,TYPE<#"+comp.type+",ID<#"+String.valueOf(comp.substance.id)+",QUANTITYFACT<#"+String.valueOf(comp.quantity)+";";
			// When include_additives is false, additive records are left out completely, not
			// written with zero quantities.
			if (include_additives) for (AddComponent comp:additiveComponents) ret = ret+"COMP,TYPE<#"+comp.type+",ID<#"+String.valueOf(comp.substance.id)+",QUANTITYFACT<#"+String.valueOf(comp.quantity)+";";
			
			// END moves parseContent's section back to its empty state, so any records after it
			// are skipped until another RECIPE line appears.
			ret = ret + "END;";
			return ret;
		}
		
		// ====================================================================================
		// Описание рецепта в HTML
		public String buildDescription(String titleRecipe,String titleMainComponents,String titleReactComponents,String titleAdditiveComponents,String titleNone,String titleMeasureMass,String titleComment,String titleRecommended)
		{
			// Builds text marked up with <b> and <br> from titles the caller supplies, so all
			// labels come from outside. There are three component sections, each followed by the
			// comment when it is present.
			String ret = "";
			boolean fl_found = false;
			
			// The recipe header and divider appear only when the name is non-empty.
			if (name.length()>0) ret = "<b>"+titleRecipe+":</b><br>"+"  "+name+"<br>"+"-------------------<br>";
			
			// Основные компоненты
			ret = ret + "<b>"+titleMainComponents+":</b><br>";
			fl_found = false;
			for (MainComponent comp: mainComponents)
			{
				// Components with quantity 0 are left out. If every component in a section is 0,
				// or the list is empty, the section shows "* titleNone *" instead.
				if (comp.quantity==0L) continue;
				fl_found = true;
				// The recommended suffix is appended only for main components flagged used.
				ret = ret + comp.getName() + ": "+String.valueOf(comp.quantity)+" "+titleMeasureMass+(comp.used?" ("+titleRecommended+")":"")+"<br>";
			}
			if (!fl_found) ret = ret + "* "+titleNone+" *<br>";
			
			// Реакционные компоненты
			ret = ret +  "<b>"+titleReactComponents+":</b><br>";
			fl_found = false;
			for (ReactComponent comp: reactComponents)
			{
				if (comp.quantity==0L) continue;
				fl_found = true;
				ret = ret + comp.getName() + ": "+String.valueOf(comp.quantity)+" "+titleMeasureMass+"<br>";
			}
			if (!fl_found) ret = ret + "* "+titleNone+" *<br>";
			
			// Дополнительные компоненты
			ret = ret + "<b>"+titleAdditiveComponents+":</b><br>";
			fl_found = false;
			for (AddComponent comp: additiveComponents)
			{
				if (comp.quantity==0L) continue;
				fl_found = true;
				ret = ret + comp.getName() + ": "+String.valueOf(comp.quantity)+" "+titleMeasureMass+"<br>";
			}
			if (!fl_found) ret = ret + "* "+titleNone+" *<br>";
			
			// Комментарий
			if (comment.length()>0) ret = ret + "<b>"+titleComment+":</b><br>"+comment+"<br>";
			
			return ret;
		}
		
		// ------------------------------------------------------------
		// Загрузка рецепта из записи БД в класс рецепта
		public void parseContent(String cont,boolean flIsFullContent)
		{
			// Clears the component lists and the comment first so a reused Recipe keeps no old
			// entries. id, name, date, quality and version change only when flIsFullContent is
			// true.
			mainComponents.clear();
			reactComponents.clear();
			additiveComponents.clear();
			comment = "";
			
			// Each ';'-separated piece is one record. section is "" until a RECIPE line is seen,
			// then "RECIPE" until END, so records outside that range are ignored.
			String[] lines = cont.split("\\;");
			String section = "";
			for (String line:lines)
			{
				ArrayList<KeyValue> pairs = parseKeyValues(line);
				// The empty key gives the record tag, because parseKeyValues stores the first
				// field without '<' under "".
				String key = getValue(pairs,"");
				if (section.equals(""))
				{
					if (key.equals("RECIPE"))
					{
						// Storage content has no ID, NAME, DATE or QUALITY, so readers of
						// tbl_recipe pass false and keep the values they took from the table
						// columns. With true, any of these fields that are missing become 0 or "".
						if (flIsFullContent)
						{
							version = getLong(pairs,"VER");
							id = getLong(pairs,"ID");
							name = getValue(pairs,"NAME");
							date = getValue(pairs,"DATE");
							quality = getLong(pairs,"QUALITY");
						}
						section = "RECIPE";
					}
				}
				else if (section.equals("RECIPE"))
				{
					// Read for format compatibility only. The value is not stored anywhere.
					if (key.equals("TOTALMASS"))
					{
						getLong(pairs,"VALUE");
					}
					else if (key.equals("CALCTYPE")) calcType = getInt(pairs,"VALUE");
					else if (key.equals("FAT")) fat = getInt(pairs,"VALUE");
					else if (key.equals("WATER")) water = getInt(pairs,"VALUE");
					else if (key.equals("COMMENT")) comment = getValue(pairs,"VALUE");
					else if (key.equals("COMP"))
					{
						String typ = getValue(pairs,"TYPE");
						if (typ.equals("MAIN"))
						{
							// getInt narrows the id to int. If no main substance has that id,
							// findMainSubstance returns null and the record is dropped without
							// error.
							Component substance = database.findMainSubstance(getInt(pairs,"ID"));
							if (substance!=null)
							{
								MainComponent comp = new MainComponent(substance,getLong(pairs,"QUANTITYFACT"));
								// UNUSF 0, or an absent UNUSF, means the component is used. Any
								// other number marks it unused.
								comp.used = getLong(pairs,"UNUSF")==0L;
								mainComponents.add(comp);
							}
						}
						else if (typ.equals("REACT"))
						{
							ReactionSubstance substance = database.findReactionSubstance(getInt(pairs,"ID"));
							if (substance!=null)
							{
								// QUANTITYRECOMMENDED is taken when present and is 0 otherwise.
								// Unknown reaction ids are dropped as for main components.
								ReactComponent comp = new ReactComponent(substance,getLong(pairs,"QUANTITYRECOMMENDED"),getLong(pairs,"QUANTITYFACT"));
								reactComponents.add(comp);
							}
						}
						else if (typ.equals("ADD"))
						{
							AdditiveSubstance substance = database.findAdditiveSubstance(getInt(pairs,"ID"));
							if (substance!=null)
							{
								// Additives are rebuilt the same way, looked up in the additive
								// catalogue. An unknown id leaves the additive out.
								AddComponent comp = new AddComponent(substance,getLong(pairs,"QUANTITYRECOMMENDED"),getLong(pairs,"QUANTITYFACT"));
								additiveComponents.add(comp);
							}
						}
					}
					else if (key.equals("END")) section = "";
				}
			}
		}
		
		// ================================================================
		public static class RecipeComponent
		{
			/**
			 * Fact quantity in the mass unit that buildDescription labels. getQuantityText shows
			 * an empty string for 0.
			 */
			public long quantity;
			/**
			 * Set to MAIN, REACT or ADD by the subclass constructors. The getters below dispatch
			 * on this string and cast this to the matching subclass, so the string and the runtime
			 * class must agree or the cast throws.
			 */
			public String type = "";
			public double percent = 0.0;
			public boolean selected = false;
			/**
			 * Serialized for main components as UNUSF, where true writes 0 and false writes 1.
			 */
			public boolean used = true;
			public boolean flagged = false;
			public double factor = 0.0;
			
			public String getName() { if (type.equals("MAIN")) return ((MainComponent)this).substance.name; else if (type.equals("REACT")) return ((ReactComponent)this).substance.name; else if (type.equals("ADD")) return ((AddComponent)this).substance.name; return ""; }
			/**
			 * The same rule applies to all three types. 0.0 gives "", values below 1 give "< 1 %",
			 * and others are truncated, so 12.7 shows "12 %". A type outside the three gives "".
			 */
			public String getPercentText() { if (type.equals("MAIN")) return (percent==0.0?"":(percent<1.0?"< 1 %":String.valueOf((int)percent)+" %")); else if (type.equals("REACT")) return (percent==0.0?"":(percent<1.0?"< 1 %":String.valueOf((int)percent)+" %")); else if (type.equals("ADD")) return (percent==0.0?"":(percent<1.0?"< 1 %":String.valueOf((int)percent)+" %")); return ""; }
			/**
			 * A zero quantity shows as blank rather than "0".
			 */
			public String getQuantityText() { if (type.equals("MAIN")) return (quantity==0?"":String.valueOf(quantity)); else if (type.equals("REACT")) return (quantity==0?"":String.valueOf(quantity)); else if (type.equals("ADD")) return (quantity==0?"":String.valueOf(quantity)); return ""; }
			/**
			 * Main components have no recommendation and show "-". Reaction components show their
			 * number even when it is 0. Additives show blank for 0.
			 */
			public String getRecommendedText() { if (type.equals("MAIN")) return "-"; else if (type.equals("REACT")) return String.valueOf(((ReactComponent)this).recommendedQuantity); else if (type.equals("ADD")) return (((AddComponent)this).recommendedQuantity==0?"":String.valueOf(((AddComponent)this).recommendedQuantity)); return ""; }
		}
		
		// ================================================================
		public static class MainComponent extends RecipeComponent
		{
			public Component substance;
			public MainComponent(Component comp,long qty_fact)
			{
				type="MAIN";
				substance=comp; quantity=qty_fact;
			}
		}

		// ================================================================
		public static class ReactComponent extends RecipeComponent
		{
			public ReactionSubstance substance;
			/**
			 * Filled from QUANTITYRECOMMENDED when parsed, or from the constructor. It is not
			 * written by buildContent.
			 */
			public long recommendedQuantity = 0L;
			public ReactComponent(ReactionSubstance comp,long qty_recommended,long qty_fact)
			{
				type="REACT";
				substance=comp; recommendedQuantity=qty_recommended; quantity=qty_fact;
			}
		}

		// ================================================================
		public static class AddComponent extends RecipeComponent
		{
			public AdditiveSubstance substance;
			/**
			 * The version-9 migration sets this equal to the fact quantity taken from the old
			 * record.
			 */
			public long recommendedQuantity = 0L;
			public AddComponent(AdditiveSubstance comp,long qty_recommended,long qty_fact)
			{
				type="ADD";
				substance=comp; recommendedQuantity=qty_recommended; quantity=qty_fact;
			}
		}
	}
	
	// ================================================================
	public static class DeliveryType
	{
		public long id;
		public long type;
		public String text;
		/**
		 * Keeps the raw DELIVERYTYPE record the object was parsed from, or "" for the fallback
		 * object.
		 */
		public String content = "";
		public DeliveryType(long _id,long _countryfrom,long _typ,String _txt,String _oldformatcontent)
		{
			// The country argument is not stored. parseDeliveryTypes uses it only for filtering
			// before construction.
			id = _id; type = _typ; text = _txt; content = _oldformatcontent;
		}
	}
	
	// ================================================================
	public static class DocumentQuery
	{
		public RecipeDatabase database = null;
		/**
		 * The constructor fills this only for "document.order", mapping it to tbl_document_orders.
		 * Any other name leaves it "".
		 */
		public String tableName = "";

		// ---------------------------------------------------------------
		public static class DocumentHeader
		{
			public DocumentQuery query = null;
			/**
			 * dv and id together identify a document row. Every query and update here filters on
			 * both.
			 */
			public long dv = 0L;
			public long id = 0L;
			/**
			 * queryDocuments with activeOnly treats a status as active when it is greater than 0
			 * and has bit 128 clear.
			 */
			public long status = 0L;
			public String publicId = "";
			public String date = "2020-01-01 00:00:00";
			public double summa = 0.0;
			public long sellerId = 0L;
			
			/**
			 * Example: numberId 3, id 17 and the default date give "№ 3:17 / 2020-01-01 00:00:00".
			 */
			public String describe(long numberId)
			{
				return "№ "+String.valueOf(numberId)+":"+String.valueOf(id)+" / "+date;
			}
			
			public DocumentHeader(DocumentQuery _query)
			{
				query = _query;
			}
			
			/**
			 * The content argument is not stored. A header has no attributes or table parts, and
			 * load() must be called to get them.
			 */
			public DocumentHeader(DocumentQuery _query,long _dv,long _id,long _status,String _publicId,String _date,double _summa,long _sellerId,String _content)
			{
				query = _query;
				dv = _dv;
				id = _id;
				status = _status;
				publicId = _publicId;
				date = _date;
				summa = _summa;
				sellerId = _sellerId;
			}
			
			/**
			 * Reads the row again by dv and id through the owning query and returns a new
			 * Document. It does not fill this header.
			 */
			public Document load()
			{
				return query.loadDocument(dv,id);
			}
		}
		
		// ================================================================
		public static class Document extends DocumentHeader
		{
			/**
			 * Named attributes in insertion order. serialize writes them in this order.
			 */
			public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
			public ArrayList<TablePart> tableParts = new ArrayList<>();
 			
			public Document(DocumentQuery _query)
			{
				super(_query);
			}
			
			public void save()
			{
				// Saves with the current status unchanged.
				saveWithStatus(status);
			}
			
			/**
			 * Decides between insert and update, then writes the header columns and the serialized
			 * body. When status changes, the new value is assigned before serializing, so it is
			 * the one stored.
			 */
			public void saveWithStatus(long newStatus)
			{
				boolean isEditing = false;
				status = newStatus;
				
				// An id of 0 marks an unsaved document. The new id is the largest id among rows
				// with dv 0, plus 1, so a top id of 7 gives 8.
				if (id==0L)
				{
					id = 0L;
					SQLiteDatabase db = query.database.dbHelper.getReadableDatabase();
					Cursor cur = db.query(query.tableName,new String[] { "MAX(id) AS maxid" },"dv=0",null,null,null,null,null);
					if (cur!=null)
					{
						if (cur.moveToFirst()) id = cur.getLong(0);
						cur.close();
					}
					db.close();
					
					id = id + 1L;
					isEditing = false;
				}
				else
				{
					// A non-zero id is looked up under its own dv. If no row exists, the document
					// is inserted with that id instead of being renumbered.
					SQLiteDatabase db = query.database.dbHelper.getReadableDatabase();
					Cursor cur = db.query(query.tableName,new String[] { "id" },"dv=? AND id=?",new String[] { String.valueOf(dv),String.valueOf(id) },null,null,null,"1");
					if (cur!=null)
					{
						isEditing = cur.moveToFirst();
						cur.close();
					}
					db.close();
				}
				
				// Every save rewrites status, publicid, summa, sellerid and the body. dv, id and
				// fld_date are set only on insert, so an update keeps the original creation date.
				SQLiteDatabase db = query.database.dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("fld_status",status);
				values.put("publicid",publicId);
				values.put("fld_summa",summa);
				values.put("sellerid",sellerId);
				values.put("fld_content",serialize());
				
				if (isEditing)
				{
					long count = db.update(query.tableName,values,"dv=? AND id=?",new String[] { String.valueOf(dv),String.valueOf(id) });
					Log.d("DBX","UPDsts: "+count+", dv: "+dv+", id: "+id);
				}
				else
				{
					values.put("dv",dv);
					values.put("id",id);
					// Local time in yyyy-MM-dd HH:mm:ss. In this form, text order matches time
					// order, which the fld_date sort in queryDocuments relies on.
					values.put("fld_date",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					db.insert(query.tableName,null,values);
				}
				db.close();
			}
			
			/**
			 * Upsert by name. The first attribute with the name is overwritten, type included;
			 * otherwise a new attribute is appended at the end.
			 */
			public void setStringAttribute(String name,String value)
			{
				for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
				{
					attr.type="STRING";
					attr.value=value;
					return;
				}
				attributes.add(new DocumentAttribute(name,"STRING",value));
			}
			
			public void setLongAttribute(String name,long value)
			{
				for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
				{
					attr.type="LONG";
					attr.value=String.valueOf(value);
					return;
				}
				attributes.add(new DocumentAttribute(name,"LONG",String.valueOf(value)));
			}
			
			public void setDoubleAttribute(String name,double value)
			{
				for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
				{
					attr.type="DOUBLE";
					attr.value=String.valueOf(value);
					return;
				}
				attributes.add(new DocumentAttribute(name,"DOUBLE",String.valueOf(value)));
			}
			
			/**
			 * Only the first attribute with the name counts. A value that does not parse and a
			 * missing attribute both give 0.0.
			 */
			public double getDoubleAttribute(String name)
			{
				for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
				{
					try { return Double.parseDouble(attr.value); }
					catch(Exception err) { return 0.0; }
				}
				return 0.0;
			}
			
			public long getLongAttribute(String name)
			{
				for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
				{
					// Long.parseLong rejects "2.5", so a value stored with setDoubleAttribute
					// reads back here as 0.
					try { return Long.parseLong(attr.value); }
					catch(Exception err) { return 0L; }
				}
				return 0L;
			}
			
			/**
			 * Returns the raw stored text, or "" when no attribute has that name.
			 */
			public String getStringAttribute(String name)
			{
				for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
				{
					return attr.value;
				}
				return "";
			}
		
			/**
			 * When loaded content contains TABLEPART sections with the same name more than once,
			 * their rows are merged into one part.
			 */
			public TablePart getOrCreateTablePart(String name)
			{
				for (TablePart part:tableParts)
				{
					if (part.name.equals(name)) return part;
				}
				
				TablePart part = new TablePart(name);
				tableParts.add(part);
				return part;
			}
			
			// ---------------------------------------------------------------
			public static class DocumentAttribute
			{
				public String name ="";
				/**
				 * One of STRING, LONG or DOUBLE, set by the setters. The value itself is always
				 * kept as text.
				 */
				public String type ="";
				public String value ="";
				
				public DocumentAttribute(String _name,String _type,String _value)
				{
					name = _name; type = _type; value = _value;
				}
			}
			
			// ---------------------------------------------------------------
			public static class TablePart
			{
				public String name = "";
				public ArrayList<TableRow> rows = new ArrayList<>();
				
				/**
				 * The new number is one above the largest existing rowNumber, not size()+1. After
				 * rows 1, 2 and 5 the next row is 6, and an empty part starts at 1.
				 */
				public TableRow addRow()
				{
					long newRowNumber = 0L;
					for (TableRow row:rows) if (row.rowNumber>newRowNumber) newRowNumber=row.rowNumber;
					
					TableRow newRow = new TableRow();
					newRow.rowNumber = newRowNumber+1L;
					rows.add(newRow);
					
					return newRow;
				}
				
				public TablePart(String _name)
				{
					name = _name;
				}
				
				public static class TableRow
				{
					public long rowNumber = 0L;
					public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
					
					/**
					 * Upsert by name within this row only. The type becomes DOUBLE even when the
					 * attribute was LONG before.
					 */
					public void setDoubleValue(String name,double value)
					{
						for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
						{
							attr.type="DOUBLE";
							attr.value=String.valueOf(value);
							return;
						}
						attributes.add(new DocumentAttribute(name,"DOUBLE",String.valueOf(value)));
					}
					
					public void setLongValue(String name,long value)
					{
						for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
						{
							attr.type="LONG";
							attr.value=String.valueOf(value);
							return;
						}
						attributes.add(new DocumentAttribute(name,"LONG",String.valueOf(value)));
					}
					
					public double getDoubleValue(String name)
					{
						for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
						{
							try { return Double.parseDouble(attr.value); }
							catch(Exception err) { return 0.0; }
						}
						return 0.0;
					}
					
					/**
					 * Like getLongAttribute: a value written by setDoubleValue, such as "3.0",
					 * fails Long.parseLong and reads as 0.
					 */
					public long getLongValue(String name)
					{
						for (DocumentAttribute attr:attributes) if (attr.name.equals(name))
						{
							try { return Long.parseLong(attr.value); }
							catch(Exception err) { return 0L; }
						}
						return 0L;
					}
				}
			}
			
			// ---------------------------------------------------------------
			public String serialize()
			{
				// Writes OBJECT; then one ATTR record per attribute with a Base64 value. Each part
				// follows as TABLEPART,NAME<#name; with ROW; … END; for every row and an END;
				// closing the part, and a final END; closes the object. Names and types are
				// literal, so they must not contain ',', ';' or '<'.
				String ret = "OBJECT;";
				for (DocumentAttribute attr:attributes)
				{
					ret = ret + "ATTR,NAME<#"+attr.name+",TYPE<#"+attr.type+",VALUE<"+Base64.encodeToString(attr.value.getBytes(),Base64.NO_WRAP)+";";
				}
				for (TablePart tablePart:tableParts)
				{
					ret = ret + "TABLEPART,NAME<#"+tablePart.name+";";
					for (TablePart.TableRow row:tablePart.rows)
					{
						ret = ret + "ROW;";
						for (DocumentAttribute attr:row.attributes)
						{
							ret = ret + "ATTR,NAME<#"+attr.name+",TYPE<#"+attr.type+",VALUE<"+Base64.encodeToString(attr.value.getBytes(),Base64.NO_WRAP)+";";
						}
						ret = ret + "END;";
					}
					ret = ret + "END;";
				}
				ret = ret + "END;";
				return ret;
			}
		}
		
		// ================================================================
		public ArrayList<DocumentHeader> listDocuments(boolean flAscending)
		{
			// Lists every document regardless of status.
			return queryDocuments(false,flAscending);
		}
		
		/**
		 * With activeOnly, only rows whose status is positive with bit 128 clear are kept. Status
		 * 3 passes, while 131 and 0 do not. Rows are sorted by the fld_date text, ascending or
		 * newest first.
		 */
		public ArrayList<DocumentHeader> queryDocuments(boolean activeOnly,boolean flAscending)
		{
			// Загрузка списка документов
			ArrayList<DocumentHeader> ret = new ArrayList<>();
			SQLiteDatabase db = database.dbHelper.getReadableDatabase();
			Cursor cur = 
				activeOnly?
				db.query(tableName,new String[] { "dv","id","fld_status","publicid","fld_date","fld_summa","sellerid","fld_content" },"fld_status > 0 AND (fld_status & 128)=0",null,null,null,"fld_date"+(flAscending?"":" DESC"),null):
				db.query(tableName,new String[] { "dv","id","fld_status","publicid","fld_date","fld_summa","sellerid","fld_content" },null,null,null,null,"fld_date"+(flAscending?"":" DESC"),null);
			
			if (cur!=null)
			{
				if (cur.moveToFirst()) do
				{
					// The fld_content column is selected, but the header built here does not keep
					// it.
					ret.add(new DocumentHeader(this,cur.getLong(0),cur.getLong(1),cur.getLong(2),cur.getString(3),cur.getString(4),cur.getDouble(5),cur.getLong(6),cur.getString(7)));
				}
				while(cur.moveToNext());
				cur.close();
			}
			db.close();
			return ret;
		}
		
		/**
		 * Always returns a Document. When no row matches, only dv and id are set and every other
		 * field keeps its default.
		 */
		public Document loadDocument(long _dv,long _id)
		{
			// Загрузка документа
			Document document = new Document(this);
			document.dv = _dv;
			document.id = _id;
			SQLiteDatabase db = database.dbHelper.getReadableDatabase();
			Cursor cur = db.query(tableName,new String[] { "fld_status","publicid","fld_date","fld_summa","sellerid","fld_content" },"dv=? AND id=?",new String[] { String.valueOf(document.dv),String.valueOf(document.id) },null,null,null,"1");
			if (cur!=null)
			{
				if (cur.moveToFirst())
				{
					document.status = cur.getLong(0);
					document.publicId = cur.getString(1);
					document.date = cur.getString(2);
					document.summa = cur.getDouble(3);
					document.sellerId = cur.getLong(4);
					
					// Парсинг кода документа
					String content = cur.getString(5);
					// An empty body leaves the document without attributes or table parts.
					if (content.length()!=0)
					{
						String section = "";
						String[] lines = content.split("\\;");
						Document.TablePart curTablePart = null;
						Document.TablePart.TableRow curTableRow = null;
						for (String line:lines)
						{
							ArrayList<CryptoUtil.TagEntry> fields = CryptoUtil.parseParams(line);
							String key = CryptoUtil.getParam(fields,"");
							
							// section is a small state machine. "" waits for OBJECT. OBJECT
							// accepts ATTR, TABLEPART or END. TABLEPART accepts ROW, or END to
							// return to OBJECT. ROW accepts ATTR, or END to return to TABLEPART.
							if (section.length()==0)
							{
								if (key.equals("OBJECT"))
								{
									section = "OBJECT";
									// continue keeps the OBJECT line itself from also being
									// handled by the OBJECT branch below.
									continue;
								}
							}
							
							// OBJECT
							if (section.equals("OBJECT"))
							{
								if (key.equals("ATTR"))
								{
									// A failure while building an attribute is swallowed, so one
									// bad record does not stop the rest of the document from
									// loading.
									try { document.attributes.add(new Document.DocumentAttribute(CryptoUtil.getParam(fields,"NAME"),CryptoUtil.getParam(fields,"TYPE"),CryptoUtil.getParam(fields,"VALUE"))); }
									catch(Exception err) {}
								}
								else if (key.equals("END"))
								{
									section = "";
								}
								else if (key.equals("TABLEPART"))
								{
									String curTablePartName = CryptoUtil.getParam(fields,"NAME");
									curTablePart = document.getOrCreateTablePart(curTablePartName);
									section = "TABLEPART";
								}
							}
							// TABLEPART CONTENT
							else if (section.equals("TABLEPART"))
							{
								if (key.equals("ROW"))
								{
									// ROW is accepted only in the TABLEPART state, and entering
									// that state always sets curTablePart first.
									curTableRow = curTablePart.addRow();
									section = "ROW";
								}
								else if (key.equals("END"))
								{
									section = "OBJECT";
								}
							}
							// ROW ITEM
							else if (section.equals("ROW"))
							{
								if (key.equals("ATTR"))
								{
									try { curTableRow.attributes.add(new Document.DocumentAttribute(CryptoUtil.getParam(fields,"NAME"),CryptoUtil.getParam(fields,"TYPE"),CryptoUtil.getParam(fields,"VALUE"))); }
									catch(Exception err) {}
								}
								else if (key.equals("END"))
								{
									section = "TABLEPART";
								}
							}
						}
					}
				}
				cur.close();
			}
			db.close();
			return document;
		}
		
		public DocumentQuery(RecipeDatabase _database,String _tableName)
		{
			database = _database;
			if (_tableName.equals("document.order")) tableName="tbl_document_orders";
		}
	}

	// ================================================================
	public Context context=null;
	/**
	 * Created in the constructor. Each method asks it for a fresh readable or writable handle and
	 * closes it after use.
	 */
	public SQLiteOpenHelper dbHelper=null;
	
	/**
	 * The three catalogue lists are filled by loadSubstanceData and searched linearly by the find
	 * methods. Recipe.parseContent drops components whose ids are not present here.
	 */
	public ArrayList<Component> mainSubstances = new ArrayList<Component>();
	public ArrayList<ReactionSubstance> reactionSubstances = new ArrayList<ReactionSubstance>();
	public ArrayList<AdditiveSubstance> additiveSubstances = new ArrayList<AdditiveSubstance>();

	// ================================================================
	
	public static void setLocale(Context cntx,String lang)
	{
		// Applies the language to this context's resources twice: once through setLocale and once
		// through the locale field. lang is lower-cased first, so "RU" and "ru" behave the same.
		Resources resources = cntx.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configType = resources.getConfiguration();
		configType.setLocale(new Locale(lang.toLowerCase()));
		resources.updateConfiguration(configType,displayMetrics);

		Locale locale = new Locale(lang.toLowerCase());
		configType.locale = locale;
		resources.updateConfiguration(configType,displayMetrics);
	}
	
	// ================================================================
	public static ArrayList<KeyValue> parseKeyValues(String s)
	{
		// Splits a record on ',' and each field on '<'. The first field that has no '<' becomes
		// the tag under the empty key. Any later field without exactly one '<' is dropped. A value
		// starting with '#' is kept without the '#', an empty value stays empty, and anything else
		// is Base64-decoded, giving "" if decoding fails. Example: "COMP,TYPE<#MAIN,ID<#12" gives
		// ("","COMP"), ("TYPE","MAIN") and ("ID","12").
		ArrayList<KeyValue> ret = new ArrayList<KeyValue>(); 
		String[] fields = s.split(",");
		boolean f_first = true;
		for (String i: fields)
		{
			String[] items = i.split("\\<");
			if (f_first&&items.length==1)
			{
				ret.add(new KeyValue("",items[0]));
				f_first = false;
			}
			else if (items.length==2)
			{
				if (items[1].length()==0)
					ret.add(new KeyValue(items[0],""));
				else if (items[1].substring(0,1).equals("#"))
					ret.add(new KeyValue(items[0],items[1].substring(1)));
				else
				{
					try
					{
						ret.add(new KeyValue(items[0],new String(Base64.decode(items[1],Base64.NO_WRAP))));
					}
					catch(Exception err)
					{
						ret.add(new KeyValue(items[0],""));
					}
				}
			}
		}
		return ret;
	}
	
	public static String getValue(ArrayList<KeyValue> fields,String key)
	{
		// Linear search that returns the first pair with the key. A missing key gives "", which
		// the numeric helpers below treat as 0.
		for (KeyValue i:fields) if (i.key.equals(key))
		{
			return i.value;
		}
		return "";
	}
	
	/**
	 * An empty or unparsable value gives 0.0, so "abc" and a missing field cannot be told apart.
	 */
	public static double getDouble(ArrayList<KeyValue> fields,String key)
	{
		String value = getValue(fields,key);
		if (value.length()==0) return 0.0;
		
		try
		{
			return Double.parseDouble(value);
		}
		catch(Exception err)
		{
			return 0.0;
		}
	}
	
	/**
	 * Returns 0 for empty or invalid text. A value outside int range, such as 3000000000, also
	 * fails Integer.parseInt and returns 0.
	 */
	public static int getInt(ArrayList<KeyValue> fields,String key)
	{
		String value = getValue(fields,key);
		if (value.length()==0) return 0;
		
		try
		{
			return Integer.parseInt(value);
		}
		catch(Exception err)
		{
			return 0;
		}
	}
	
	/**
	 * Same rule with long range. "1.5" fails Long.parseLong and gives 0.
	 */
	public static long getLong(ArrayList<KeyValue> fields,String key)
	{
		String value = getValue(fields,key);
		if (value.length()==0) return 0L;
		
		try
		{
			return Long.parseLong(value);
		}
		catch(Exception err)
		{
			return 0L;
		}
	}
	
	/**
	 * Always two decimals, with '.' forced as the decimal separator. The grouping symbol comes
	 * from the default locale's symbols, so 1234.5 gives "1,234.50" wherever that symbol is a
	 * comma.
	 */
	public static String formatPrice(double price)
	{
		try
		{
			DecimalFormat formatter = new DecimalFormat("##,##0.00");
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			formatter.setDecimalFormatSymbols(symbols);
			return formatter.format(price);
		}
		catch (Exception err)
		{
			return String.valueOf(price);
		} 
	}
	
	// ================================================================
	
	public RecipeDatabase(Context inContext,boolean flUseStoredSubstances)
	{
		context = inContext;
		
		class DBHelper extends SQLiteOpenHelper
		{
			/**
			 * Version 13 is the schema version. Opening an older database runs onUpgrade from the
			 * stored version, and a fresh install runs onCreate.
			 */
			public DBHelper(Context helperContext) { super(helperContext,"soap",null,13); }

			public void onCreate(SQLiteDatabase db)
			{
				// onCreate builds the current schema in one go. The upgrade steps below must reach
				// the same tables, so a table change has to be made in both places.
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_properties_integer"+"("+"fld_name TEXT NOT NULL"+","+"fld_value INTEGER NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_properties_text"+"("+"fld_name TEXT NOT NULL"+","+"fld_value TEXT NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_recipe"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT"+","+"fld_name TEXT NOT NULL"+","+"fld_date TEXT NOT NULL DEFAULT '2020-01-01 00:00:00'"+","+"fld_comment TEXT NOT NULL DEFAULT ''"+","+"fld_quality INTEGER NOT NULL DEFAULT 0"+","+"fld_content TEXT NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_futures"+"("+"id INTEGER NOT NULL"+","+"fld_newname TEXT NOT NULL"+","+"fld_nak INTEGER NOT NULL"+","+"fld_kak INTEGER NOT NULL"+","+"fld_hd INTEGER NOT NULL"+","+"fld_cl INTEGER NOT NULL"+","+"fld_em INTEGER NOT NULL"+","+"fld_bu INTEGER NOT NULL"+","+"fld_cr INTEGER NOT NULL"+","+"fld_io INTEGER NOT NULL"+","+"fld_seller TEXT NOT NULL"+","+"fld_link TEXT NOT NULL"+","+"fld_price INTEGER NOT NULL"+","+"fld_comment TEXT NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_photos"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT"+","+"recipeid INTEGER NOT NULL"+","+"photoid INTEGER NOT NULL"+","+"updateid INTEGER NOT NULL"+","+"updateidchecked INTEGER NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_profiles"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"+","+"fld_status INTEGER NOT NULL"+", content TEXT NOT NULL"+","+"publickey TEXT NOT NULL"+","+"updateid INTEGER NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_countries"+"("+"id INTEGER NOT NULL"+","+"name TEXT NOT NULL"+","+"alpha2 TEXT NOT NULL"+","+"alpha3 TEXT NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_countries_sellers"+"("+"id INTEGER NOT NULL"+","+"countryid INTEGER NOT NULL"+","+"sellerid INTEGER NOT NULL"+","+"deliverytext TEXT NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_prices"+"("+"dv INTEGER NOT NULL"+","+"id INTEGER NOT NULL"+","+"substype INTEGER NOT NULL"+","+"subsid INTEGER NOT NULL"+","+"sellerid INTEGER NOT NULL"+","+"content TEXT NOT NULL"+","+"fld_status INTEGER NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_sellers"+"("+"id INTEGER NOT NULL"+","+"profileid INTEGER NOT NULL"+","+"countryid INTEGER NOT NULL"+","+"inn TEXT NOT NULL"+","+"city TEXT NOT NULL"+","+"name TEXT NOT NULL"+","+"officialname TEXT NOT NULL"+","+"postcode TEXT NOT NULL"+","+"addr TEXT NOT NULL"+","+"phone TEXT NOT NULL"+","+"site TEXT NOT NULL"+","+"deliverytypes TEXT NOT NULL"+","+"deliverytext TEXT NOT NULL"+","+"paymenttext TEXT NOT NULL"+","+"trustlevel INTEGER NOT NULL"+","+"status INTEGER NOT NULL"+","+"insurance INTEGER NOT NULL"+","+"summadiscount1 INTEGER NOT NULL"+","+"summadiscount2 INTEGER NOT NULL"+","+"discount1 INTEGER NOT NULL"+","+"discount2 INTEGER NOT NULL"+");");
				db.execSQL("CREATE TABLE IF NOT EXISTS tbl_document_orders"+"("+"dv INTEGER NOT NULL"+","+"id INTEGER NOT NULL"+","+"publicid TEXT NOT NULL"+","+"fld_status TEXT NOT NULL"+","+"fld_date TEXT NOT NULL DEFAULT '2020-01-01 00:00:00'"+","+"fld_summa REAL NOT NULL DEFAULT 0"+","+"sellerid INTEGER NOT NULL DEFAULT 0"+","+"fld_content TEXT NOT NULL"+");");
				db.execSQL(  "CREATE TABLE IF NOT EXISTS tbl_logs"
						+"("
							+"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
							+",datelog TEXT NOT NULL"
							+",tag TEXT NOT NULL"
							+",info TEXT NOT NULL"
							+");");
			}
			
			/**
			 * An empty override stops SQLiteOpenHelper's default behavior of throwing on a
			 * downgrade, so existing tables are kept as they are.
			 */
			public void onDowngrade(SQLiteDatabase db,int oldVer,int newVer)
			{
			}
			
			/**
			 * Each step is guarded by oldVer < N and newVer >= N, so it runs only when the upgrade
			 * crosses version N, in ascending order, inside the helper's upgrade transaction.
			 */
			public void onUpgrade(SQLiteDatabase db,int oldVer,int newVer)
			{
				Log.d("DBX","Updaing...old: "+oldVer+", new: "+newVer);
				
				if (oldVer<3&&newVer>=3)
				{
					// Version 3 adds fld_date, fld_comment and fld_quality to tbl_recipe. It
					// copies id, name and content to a temporary table, recreates tbl_recipe, and
					// copies the rows back. Ids are preserved and the new columns take their
					// defaults.
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_recipe_tmp"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT"+","+"fld_name TEXT NOT NULL"+","+"fld_content TEXT NOT NULL"+");");
					
					Cursor cur = db.query("tbl_recipe",new String[] { "id","fld_name","fld_content" },null,null,null,null,"fld_name",null);
					
					if (cur!=null)
					{
						if (cur.moveToFirst()) do
						{
							ContentValues values = new ContentValues();
							values.put("id",cur.getLong(0));
							values.put("fld_name",cur.getString(1));
							values.put("fld_content",cur.getString(2));
							db.insert("tbl_recipe_tmp",null,values);
						}
						while(cur.moveToNext());
						cur.close();
					}
					
					// --------------------------
					db.execSQL("DROP TABLE IF EXISTS tbl_recipe");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_recipe"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT"+","+"fld_name TEXT NOT NULL"+","+"fld_date TEXT NOT NULL DEFAULT '2020-01-01 00:00:00'"+","+"fld_comment TEXT NOT NULL DEFAULT ''"+","+"fld_quality INTEGER NOT NULL DEFAULT 0"+","+"fld_content TEXT NOT NULL"+");");
					
					// The rows are copied back with their original ids, so references from other
					// tables stay valid.
					cur = db.query("tbl_recipe_tmp",new String[] { "id","fld_name","fld_content" },null,null,null,null,"fld_name",null);
					
					if (cur!=null)
					{
						if (cur.moveToFirst()) do
						{
							ContentValues values = new ContentValues();
							values.put("id",cur.getLong(0));
							values.put("fld_name",cur.getString(1));
							values.put("fld_content",cur.getString(2));
							db.insert("tbl_recipe",null,values);
						}
						while(cur.moveToNext());
						cur.close();
					}
				}
				else if (oldVer<4&&newVer>=4)
				{
					// Version 4 only drops the tbl_components table.
					db.execSQL("DROP TABLE IF EXISTS tbl_components");
				}
				
				if (oldVer<5&&newVer>=5) // tbl_futures
				{
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_futures"+"("+"id INTEGER NOT NULL"+","+"fld_newname TEXT NOT NULL"+","+"fld_nak INTEGER NOT NULL"+","+"fld_kak INTEGER NOT NULL"+","+"fld_hd INTEGER NOT NULL"+","+"fld_cl INTEGER NOT NULL"+","+"fld_em INTEGER NOT NULL"+","+"fld_bu INTEGER NOT NULL"+","+"fld_cr INTEGER NOT NULL"+","+"fld_io INTEGER NOT NULL"+","+"fld_seller TEXT NOT NULL"+","+"fld_link TEXT NOT NULL"+","+"fld_price INTEGER NOT NULL"+","+"fld_comment TEXT NOT NULL"+");");
				}
				
				if (oldVer<7&&newVer>=7) // tbl_photos
				{
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_photos"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT"+","+"recipeid INTEGER NOT NULL"+","+"photoid INTEGER NOT NULL"+","+"updateid INTEGER NOT NULL"+","+"updateidchecked INTEGER NOT NULL"+");");
				}
				
				// Version 9 rewrites every recipe body from the old record layout into the layout
				// that serialize produces. Rows are collected first, so the cursor is closed
				// before any updates run.
				if (oldVer<9&&newVer>=9)
				{
					Log.d("DBX","Start reconfigurating...");
	
					String newContent;
					
					Cursor cur = db.query("tbl_recipe",new String[] { "id","fld_content" },null,null,null,null,null,null);
					ArrayList<KeyValue> tmpRecipesList = new ArrayList<KeyValue>();
					
					if (cur!=null)
					{
						if (cur.moveToFirst()) do
						{
							tmpRecipesList.add(new KeyValue(String.valueOf(cur.getLong(0)),cur.getString(1))); // id,content
						}
						while(cur.moveToNext());
						cur.close();
					}
					
					// Перевод содержимого рецептов из старого формата в новый
					for (KeyValue tpmContentRecord:tmpRecipesList)
					{
						// Recipe(null) is enough here because the old body is parsed by hand
						// below, not through parseContent, which needs the catalogue.
						Recipe tmpRecipe = new Recipe(null);
						
						// Each migrated recipe starts with one reaction component built from fixed
						// arguments with zero quantities. An old SOAPTYPE record adds a second
						// one.
						tmpRecipe.reactComponents.add(new Recipe.ReactComponent(new ReactionSubstance(1,1,true,""),0L,0L));
						tmpRecipe.id = Long.parseLong(tpmContentRecord.key);
						Log.d("DBX","OLD_CONTENT("+tmpRecipe.id+"): "+tpmContentRecord.value);
						
						String tmpRecipeSection = "";
						String[] lines = tpmContentRecord.value.split("\\;");
						for (String line:lines)
						{
							ArrayList<KeyValue> data = parseKeyValues(line);  

							String typ = getValue(data,"");
							if (tmpRecipeSection.equals(""))
							{
								if (typ.equals("RECIPE")) tmpRecipeSection = "RECIPE";
							}
							else if (tmpRecipeSection.equals("RECIPE"))
							{
								     if (typ.equals("TOTALMASS")) getLong(data,"VALUE");
								else if (typ.equals("CALCTYPE")) tmpRecipe.calcType = getInt(data,"VALUE");
								else if (typ.equals("SOAPTYPE"))
								{
									int soapType = getInt(data,"VALUE");
									// SOAPTYPE 0 selects reaction substance 10. Any other value
									// selects 20.
									tmpRecipe.reactComponents.add(new Recipe.ReactComponent(new ReactionSubstance(soapType==0?10:20),0L,0L));
								}
								else if (typ.equals("FAT"))
								{
									 int v=getInt(data,"VALUE");
									 // Codes outside 0–4 leave fat at its default of 0.
									 if (v==0) tmpRecipe.fat=0L; else if (v==1) tmpRecipe.fat=1L; else if (v==2) tmpRecipe.fat=3L; else if (v==3) tmpRecipe.fat=5L; else if (v==4) tmpRecipe.fat=7L;
								}
								else if (typ.equals("WATER"))
								{
									 int v=getInt(data,"VALUE");
									 // Codes outside 0–3 leave water at its default of 0.
									 if (v==0) tmpRecipe.water=25L; else if (v==1) tmpRecipe.water=30L; else if (v==2) tmpRecipe.water=33L; else if (v==3) tmpRecipe.water=38L;
								}
								else if (typ.equals("COMMENT")) tmpRecipe.comment = getValue(data,"VALUE");
								else if (typ.equals("COMP"))
								{
									int compId = getInt(data,"ID");
									// Old COMP records store the quantity under NUM, not
									// QUANTITYFACT. A Component built from the id alone is enough,
									// because serialize writes only the substance id.
									long compCount = getLong(data,"NUM");
									
									tmpRecipe.mainComponents.add(new Recipe.MainComponent(new Component(compId),compCount));
								}
								else if (typ.equals("GLICEROL")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(1),v,v)); }
								else if (typ.equals("PROPILENGLICOL")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(2),v,v)); }
								else if (typ.equals("SORBITOL")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(3),v,v)); }
								else if (typ.equals("NALRI")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(4),v,v)); }
								else if (typ.equals("NALRE")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(5),v,v)); }
								else if (typ.equals("SUGAR")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(6),v,v)); }
								else if (typ.equals("EDUK")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(7),v,v)); }
								else if (typ.equals("ETHANOL")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(8),v,v)); }
								else if (typ.equals("ISOPROPANOL")) { int v = getInt(data,"VALUE"); if (v>0) tmpRecipe.additiveComponents.add(new Recipe.AddComponent(new AdditiveSubstance(9),v,v)); }
								else if (typ.equals("END")) tmpRecipeSection = "";
							}
						}
						
						// The named additive records above become AddComponents with ids 1 to 9 in
						// the order of the branches, using the value as both recommended and fact
						// quantity. Values of 0 or less are dropped. The recipe is then serialized
						// in storage form.
						newContent = tmpRecipe.serialize();
						
						ContentValues values = new ContentValues();
						values.put("fld_content",newContent);
						// The update targets the original id, so only fld_content changes and the
						// name, date and other columns stay as they were.
						long count = db.update("tbl_recipe",values,"id=?",new String[] { String.valueOf(tmpRecipe.id) });
						Log.d("DBX","NEW_CONTENT("+tmpRecipe.id+","+count+"): "+newContent);
					}
				}
			
				if (oldVer<10&&newVer>=10) // 10
				{
					// Version 10 drops tbl_nodes and creates the profile, country, seller, price
					// and order tables if they do not exist yet.
					db.execSQL("DROP TABLE IF EXISTS tbl_nodes");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_profiles"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"+","+"fld_status INTEGER NOT NULL"+", content TEXT NOT NULL"+","+"publickey TEXT NOT NULL"+","+"updateid INTEGER NOT NULL"+");");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_countries"+"("+"id INTEGER NOT NULL"+","+"name TEXT NOT NULL"+","+"alpha2 TEXT NOT NULL"+","+"alpha3 TEXT NOT NULL"+");");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_countries_sellers"+"("+"id INTEGER NOT NULL"+","+"countryid INTEGER NOT NULL"+","+"sellerid INTEGER NOT NULL"+","+"deliverytext TEXT NOT NULL"+");");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_prices"+"("+"id INTEGER NOT NULL"+","+"sellerid INTEGER NOT NULL"+","+"substype INTEGER NOT NULL"+","+"subsid INTEGER NOT NULL"+","+"subsname TEXT NOT NULL"+","+"subsdesc TEXT NOT NULL"+","+"unit INTEGER NOT NULL"+","+"packing TEXT NOT NULL"+","+"price REAL NOT NULL"+");");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_sellers"+"("+"id INTEGER NOT NULL"+","+"profileid INTEGER NOT NULL"+","+"countryid INTEGER NOT NULL"+","+"inn TEXT NOT NULL"+","+"city TEXT NOT NULL"+","+"name TEXT NOT NULL"+","+"officialname TEXT NOT NULL"+","+"postcode TEXT NOT NULL"+","+"addr TEXT NOT NULL"+","+"phone TEXT NOT NULL"+","+"site TEXT NOT NULL"+","+"deliverytypes TEXT NOT NULL"+","+"deliverytext TEXT NOT NULL"+","+"paymenttext TEXT NOT NULL"+","+"trustlevel INTEGER NOT NULL"+","+"status INTEGER NOT NULL"+","+"insurance INTEGER NOT NULL"+","+"summadiscount1 INTEGER NOT NULL"+","+"summadiscount2 INTEGER NOT NULL"+","+"discount1 INTEGER NOT NULL"+","+"discount2 INTEGER NOT NULL"+");");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_document_orders"+"("+"dv INTEGER NOT NULL"+","+"id INTEGER NOT NULL"+","+"publicid TEXT NOT NULL"+","+"fld_status TEXT NOT NULL"+","+"fld_date TEXT NOT NULL DEFAULT '2020-01-01 00:00:00'"+","+"fld_summa REAL NOT NULL DEFAULT 0"+","+"sellerid INTEGER NOT NULL DEFAULT 0"+","+"fld_content TEXT NOT NULL"+");");
				}
				
				if (oldVer<13&&newVer>=13) // 13
				{
					// Version 13 recreates tbl_prices in the dv/id/content layout that savePrice
					// uses, which discards any stored prices. It then sets PROP_PING_OK to -1 and
					// PROP_CURRENT_UPDATEID_PRICES to 0, but these updates only affect rows that
					// already exist.
					db.execSQL("DROP TABLE IF EXISTS tbl_prices");
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_prices"+"("+"dv INTEGER NOT NULL"+","+"id INTEGER NOT NULL"+","+"substype INTEGER NOT NULL"+","+"subsid INTEGER NOT NULL"+","+"sellerid INTEGER NOT NULL"+","+"content TEXT NOT NULL"+","+"fld_status INTEGER NOT NULL"+");");
					
					ContentValues values = new ContentValues();
					values.put("fld_value",-1);
					db.update("tbl_properties_integer",values,"fld_name=?",new String[] { "PROP_PING_OK" });
					
					values = new ContentValues();
					values.put("fld_value",0);
					db.update("tbl_properties_integer",values,"fld_name=?",new String[] { "PROP_CURRENT_UPDATEID_PRICES" });

					// Adds the log table used by writeLog, exportLogs and deleteLogsUpTo.
					db.execSQL("CREATE TABLE IF NOT EXISTS tbl_logs"+"("+"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"+","+"datelog TEXT NOT NULL"+","+"tag TEXT NOT NULL"+","+"info TEXT NOT NULL"+");");
				}
			}
		}

		// Opening a writable database once makes onCreate or onUpgrade run here, before any
		// property is read below.
		dbHelper = new DBHelper(context);
		dbHelper.getWritableDatabase().close();

		getLongProperty("PROP_DEVICE_ID");
		
		// Загрузка списков компонентов из ресурсов
		loadSubstanceData(flUseStoredSubstances);
		
		// На первый раз создаём ключи
		key = getTextProperty("PROP_THIS_KEY");
		// On first start the stored key is empty. A 2048-bit RSA pair is generated, and its
		// modulus and exponents are turned into hex text with BigInteger.toString(16). Both
		// exponents are then passed through CryptoUtil.padLeft with "0", using lengths 6 and
		// 256*2.
		if (key.length()==0)
		{
			CryptoUtil.RsaKeyPair key = new CryptoUtil.RsaKeyPair();
			try
			{
		        KeyPairGenerator keyGen=KeyPairGenerator.getInstance("RSA");
		        keyGen.initialize(2048);
		        java.security.KeyPair pair=keyGen.generateKeyPair();
		        pair.getPrivate().toString();

				RSAPrivateKey privkey=(RSAPrivateKey) pair.getPrivate();
				RSAPublicKey pubkey=(RSAPublicKey) pair.getPublic();
				key.keySize = 256;
				key.modulus = privkey.getModulus().toString(16);
				key.publicExponent = CryptoUtil.padLeft(pubkey.getPublicExponent().toString(16),"0",6);
				key.privateExponent = CryptoUtil.padLeft(privkey.getPrivateExponent().toString(16),"0",256*2);
			}
			catch(Exception err)
			{
			}
			
			// The property is written after the try block whether generation succeeded or not. The
			// same string is assigned to this.key in the same expression.
			setTextProperty("PROP_THIS_KEY",this.key = "PRIVATEKEY"+","+"MODULUS"+"<#"+key.modulus+","+"PUBLICEXP"+"<#"+key.publicExponent+","+"PRIVATEEXP"+"<#"+key.privateExponent);
		}
	}
	
	public long getLongProperty(String name)
	{
		// Returns 0 when no row has the name, so a stored 0 and a missing property look the same.
		// If several rows share the name, the first row found wins.
		long ret = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_properties_integer",new String[] { "fld_value" },"fld_name=?",new String[] { name },null,null,null,null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) ret = cur.getLong(0);
			cur.close();
		}
		db.close();
		return ret;
	}

	public String getTextProperty(String name)
	{
		String ret = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_properties_text",new String[] { "fld_value" },"fld_name=?",new String[] { name },null,null,null,null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) ret = cur.getString(0);
			cur.close();
		}
		db.close();
		return ret;
	}
	
	/**
	 * Works in two steps. A read checks whether the name exists, then the write either updates
	 * every row with that name or inserts a new name/value row.
	 */
	public void setIntProperty(String propertyCode,long value)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_properties_integer",new String[] { "fld_value" },"fld_name=?",new String[] { propertyCode },null,null,null,null);
		boolean flExists = cur!=null&&cur.moveToFirst();
		if (cur!=null) cur.close();
		db.close();

		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fld_value",value);
		if (flExists) db.update("tbl_properties_integer",values,"fld_name=?",new String[] { propertyCode });
		else
		{
			values.put("fld_name",propertyCode);
			db.insert("tbl_properties_integer",null,values);
		}
		db.close();
	}
	
	/**
	 * The same update-or-insert pattern as setIntProperty, applied to the text property table.
	 */
	public void setTextProperty(String propertyCode,String propertyString)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_properties_text",new String[] { "fld_name" },"fld_name=?",new String[] { propertyCode },null,null,null,null);
		boolean flExists = cur!=null&&cur.moveToFirst();
		if (cur!=null) cur.close();
		db.close();
		
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fld_value",propertyString);
		if (flExists) db.update("tbl_properties_text",values,"fld_name=?",new String[] { propertyCode });
		else
		{
			values.put("fld_name",propertyCode);
			db.insert("tbl_properties_text",null,values);
		}
		db.close();
	}
	
	/**
	 * Stores a DbObject in the table named by its schema and forces its status to 1. Only columns
	 * flagged as keys get their own lower-cased table column. LONG and DOUBLE values are parsed
	 * and fall back to 0, and STRING values are stored as given.
	 */
	public long savePrice(DbObject obj)
	{
		// Поищем запись
		boolean flExists = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query(obj.schema.tableName,new String[] { "id" },"dv=? AND id=?",new String[] { String.valueOf(obj.dv),String.valueOf(obj.id) },null,null,null,"1");
		if (cur!=null)
		{
			flExists = cur.moveToFirst();
			cur.close();
		}
		db.close();
		
		obj.status = 1;
		
		// Подготовим данные для сохранения записи
		ContentValues values = new ContentValues();
		values.put("fld_status",obj.status);				
		
		for (DbObject.Attribute row: obj.attributes)
		{
			if (!row.column.key) continue;
			
			if (row.column.type.equals("LONG"))
			{
				long v = 0L;
				try { v = Long.parseLong(row.value); }
				catch(Exception err) { }
				values.put(row.column.name.toLowerCase(),v);
			}
			else if (row.column.type.equals("DOUBLE"))
			{
				double v = 0.0;
				try { v = Double.parseDouble(row.value); }
				catch(Exception err) { }
				values.put(row.column.name.toLowerCase(),v);
			}
			else values.put(row.column.name.toLowerCase(),row.value);
		}
		
		// Content
		String cont = "OBJECT"+","+"TYPE"+"<#"+obj.schema.name+","+"DV"+"<#"+obj.dv+","+"ID"+"<#"+String.valueOf(obj.id)+";";
		
		// Each attribute becomes an ATTR record. STRING values are Base64 and other types are
		// literal with '#', matching parseKeyValues. For example, a LONG SUBSID of 12 gives
		// ATTR,NAME<#SUBSID,VALUE<#12;.
		for (DbObject.Attribute attr: obj.attributes)
		{
			cont = cont+"ATTR,NAME<#"+attr.column.name+",VALUE"+(attr.column.type.equals("STRING")?"<"+Base64.encodeToString(attr.value.getBytes(),Base64.NO_WRAP):"<#"+attr.value)+";";
		}
		
		cont = cont+"END;";
		
		values.put("content",cont);
		
		// An existing row is updated in place, keeping its dv and id, and the method returns
		// obj.id.
		if (flExists)
		{
			db = dbHelper.getWritableDatabase();
			db.update(obj.schema.tableName,values,"dv=? AND id=?",new String[] { String.valueOf(obj.dv),String.valueOf(obj.id) });
			db.close();
		}
		else
		{
			// Получаем MAX(id)
			long maxID = 0;
			// New objects always go under dv 0, with id set to MAX(id)+1 among rows with dv 0. The
			// method returns whatever insert reports, which is the SQLite rowid or -1.
			db = dbHelper.getReadableDatabase();
			cur = db.query(obj.schema.tableName,new String[] { "MAX(id) AS maxid" },"dv=0",null,null,null,null,null);
			if (cur!=null)
			{
				if (cur.moveToFirst()) maxID = cur.getLong(0);
				cur.close();
			}
			db.close();

			values.put("dv",0);
			values.put("id",maxID+1);
			db = dbHelper.getWritableDatabase();
			long id = db.insert(obj.schema.tableName,null,values);
			db.close();
			return id;
		}
		return obj.id;
	}
	
	public DbObject getPrice(String typeName,long dv,long id)
	{
		ArrayList<TableSchema.Column> columns = new ArrayList<>();
		// The table name comes from the type name: "PRICE" gives tbl_prices.
		String tableName = "tbl_"+(typeName+"s").toLowerCase();
		if (typeName.equals("PRICE"))
		{
			columns.add(new TableSchema.Column("SELLERID","LONG",true));
			columns.add(new TableSchema.Column("SUBSTYPE","LONG",true));
			columns.add(new TableSchema.Column("SUBSID","LONG",true));
			columns.add(new TableSchema.Column("NAME","STRING",false));
			columns.add(new TableSchema.Column("DESC","STRING",false));
			columns.add(new TableSchema.Column("UNIT","LONG",false));
			columns.add(new TableSchema.Column("PACKING","STRING",false));
			columns.add(new TableSchema.Column("PRICE","DOUBLE",false));
			columns.add(new TableSchema.Column("RECIPEID","LONG",false));
		}
		
		DbObject ret = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query(tableName,new String[] { "dv","id","content" },"dv=? AND id=?",new String[] { String.valueOf(dv),String.valueOf(id) },null,null,null,"1");
		if (cur!=null)
		{
			// Returns null when no row matches dv and id. Otherwise the object is rebuilt by
			// DbObject.parse from dv, id and the stored content.
			if (cur.moveToFirst()) ret = DbObject.parse(cur.getLong(0),cur.getLong(1),cur.getString(2));
			cur.close();
		}
		db.close();
		return ret;
	}
	
	public ArrayList<DbObject> loadObjects(String typeName)
	{
		ArrayList<TableSchema.Column> columns = new ArrayList<>();
		String tableName = "tbl_"+(typeName+"s").toLowerCase();
		if (typeName.equals("PRICE"))
		{
			columns.add(new TableSchema.Column("SELLERID","LONG",true));
			columns.add(new TableSchema.Column("SUBSTYPE","LONG",true));
			columns.add(new TableSchema.Column("SUBSID","LONG",true));
			columns.add(new TableSchema.Column("NAME","STRING",false));
			columns.add(new TableSchema.Column("DESC","STRING",false));
			columns.add(new TableSchema.Column("UNIT","LONG",false));
			columns.add(new TableSchema.Column("PACKING","STRING",false));
			columns.add(new TableSchema.Column("PRICE","DOUBLE",false));
			columns.add(new TableSchema.Column("RECIPEID","LONG",false));
		}
		
		ArrayList<DbObject> ret = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns only rows with a non-zero seller, ordered by substance type, then substance id,
		// then seller.
		Cursor cur = db.query(tableName,new String[] { "dv","id","content" },"sellerid<>0",null,null,null,"substype, subsid, sellerid",null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) do
			{
				ret.add(DbObject.parse(cur.getLong(0),cur.getLong(1),cur.getString(2)));
			}
			while(cur.moveToNext());
			cur.close();
		}
		db.close();
		return ret;
	}
	
	public String collectPricesForModeration(String typeName)
	{
		ArrayList<TableSchema.Column> columns = new ArrayList<>();
		String tableName = "tbl_"+(typeName+"s").toLowerCase();
		if (typeName.equals("PRICE"))
		{
			columns.add(new TableSchema.Column("SELLERID","LONG",true));
			columns.add(new TableSchema.Column("SUBSTYPE","LONG",true));
			columns.add(new TableSchema.Column("SUBSID","LONG",true));
			columns.add(new TableSchema.Column("NAME","STRING",false));
			columns.add(new TableSchema.Column("DESC","STRING",false));
			columns.add(new TableSchema.Column("UNIT","LONG",false));
			columns.add(new TableSchema.Column("PACKING","STRING",false));
			columns.add(new TableSchema.Column("PRICE","DOUBLE",false));
			columns.add(new TableSchema.Column("RECIPEID","LONG",false));
		}
		
		String ret = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Selects rows with seller 0 and status bit 128 clear. Each becomes a TOMODERATEPRICE
		// record carrying dv, id and the Base64 of the stored content, and the records are
		// concatenated into one string.
		Cursor cur = db.query(tableName,new String[] { "dv","id","content" },"sellerid=0 AND (fld_status & 128) = 0",null,null,null,"substype, subsid, sellerid",null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) do
			{
				DbObject.parse(cur.getLong(0),cur.getLong(1),cur.getString(2));
				ret = ret + "TOMODERATEPRICE,DV<#"+cur.getLong(0)+",ID<#"+cur.getLong(1)+",CONTENT<"+Base64.encodeToString(cur.getString(2).getBytes(),Base64.NO_WRAP)+";";
			}
			while(cur.moveToNext());
			cur.close();
		}
		db.close();
		return ret;
	}
	
	public long saveSeller(long sellerId,String publicKey,long countryid,String inn,String name, String officialname,String postcode,String city,String addr,String phone,String site,long status,String deliverytypes,String deliverytext,String paymenttext,long trustlevel,long insurance,double summadiscount1,double summadiscount2,double discount1,double discount2)
	{
		long profileid = 0L;

		// Получаем профиль
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// profileid is the id of the first profile row whose publickey matches, or 0 when none
		// does. The seller row stores it as its link to that profile.
		Cursor cur = db.query("tbl_profiles",new String[] { "id","content","updateid" },"publickey=?",new String[] { publicKey },null,null,null,"1");
		if (cur!=null)
		{
			if (cur.moveToFirst())
			{
				profileid = cur.getLong(0);
			}
			cur.close();
		}
		db.close();

		// ......................
		// Сохраняем продавца

		boolean isEditing = false;
		db = dbHelper.getReadableDatabase();
		cur = db.query("tbl_sellers",new String[] { "id" },"id=?",new String[] { String.valueOf(sellerId) },null,null,null,"1");
		if (cur!=null)
		{
			isEditing = cur.moveToFirst();
			cur.close();
		}
		db.close();
		
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("countryid",countryid);
		values.put("profileid",profileid);
		values.put("inn",inn);
		values.put("name",name);
		values.put("officialname",officialname);
		values.put("postcode",postcode);
		values.put("city",city);
		values.put("addr",addr);
		values.put("phone",phone);
		values.put("site",site);
		values.put("status",status);
		values.put("deliverytypes",deliverytypes);
		values.put("deliverytext",deliverytext);
		values.put("paymenttext",paymenttext);
		values.put("trustlevel",trustlevel);
		values.put("insurance",insurance);
		values.put("summadiscount1",summadiscount1);
		values.put("summadiscount2",summadiscount2);
		values.put("discount1",discount1);
		values.put("discount2",discount2);

		// The seller is updated by id when that id exists. Otherwise it is inserted with the given
		// id, and the method returns what insert reports.
		if (isEditing)
		{
			db.update("tbl_sellers",values,"id=?",new String[] { String.valueOf(sellerId) });
		}
		else
		{
			values.put("id",sellerId);
			sellerId = db.insert("tbl_sellers",null,values);
		}
		db.close();
		
		return sellerId;
	}
	
	public long saveCountry(long id,String name,String alpha2,String alpha3)
	{
		// The same update-or-insert by id as saveSeller. Name and ISO codes are overwritten on
		// update.
		boolean isEditing = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_countries",new String[] { "id" },"id=?",new String[] { String.valueOf(id) },null,null,null,"1");
		if (cur!=null)
		{
			isEditing = cur.moveToFirst();
			cur.close();
		}
		db.close();
		
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("name",name);
		values.put("alpha2",alpha2);
		values.put("alpha3",alpha3);

		if (isEditing)
		{
			db.update("tbl_countries",values,"id=?",new String[] { String.valueOf(id) });
		}
		else
		{
			values.put("id",id);
			id = db.insert("tbl_countries",null,values);
		}
		db.close();
		
		return id;
	}
	
	public long saveCountrySeller(long id,long countryid,long sellerid,String deliverytext)
	{
		// Update-or-insert by link id. On update, the country, seller and delivery text of that
		// link are replaced.
		boolean isEditing = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_countries_sellers",new String[] { "id" },"id=?",new String[] { String.valueOf(id) },null,null,null,"1");
		if (cur!=null)
		{
			isEditing = cur.moveToFirst();
			cur.close();
		}
		db.close();
		
		db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("countryid",countryid);
		values.put("sellerid",sellerid);
		values.put("deliverytext",deliverytext);

		if (isEditing)
		{
			db.update("tbl_countries_sellers",values,"id=?",new String[] { String.valueOf(id) });
		}
		else
		{
			values.put("id",id);
			id = db.insert("tbl_countries_sellers",null,values);
		}
		db.close();
		
		return id;
	}
	
	public void deleteCountrySellers(long sellerid)
	{
		// Removes every country link of one seller in a single delete.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("tbl_countries_sellers","sellerid=?",new String[] { String.valueOf(sellerid) });
		db.close();
	}
	
	public long upsertRecipe(long id,String name,String comment,String content,long quality)
	{
		boolean flExists = false;
		// id 0 skips the lookup and always inserts. A non-zero id that is not found also inserts,
		// and the new id then comes from AUTOINCREMENT, not from the requested value.
		if (id!=0)
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cur = db.query("tbl_recipe",new String[] { "id" },"id=?",new String[] { String.valueOf(id) },null,null,null,"1");
			if (cur!=null)
			{
				flExists = cur.moveToFirst();
				cur.close();
			}
			db.close();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fld_name",name);
		values.put("fld_comment",comment);
		values.put("fld_content",content);
		values.put("fld_quality",quality);
		if (flExists)
		{
			db.update("tbl_recipe",values,"id=?",new String[] { String.valueOf(id) });
		}
		else
		{
			// The creation date is written only on insert, so updates keep it.
			values.put("fld_date",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
			id = db.insert("tbl_recipe",null,values);
		}
		db.close();
		return id;
	}
	
	public void deleteLogsUpTo(long maxLogId)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every log row with an id up to and including maxLogId. exportLogs lists rows in
		// id order with their ids.
		db.delete("tbl_logs","id<=?",new String[] { String.valueOf(maxLogId) });
		db.close();
	}
	
	public long saveRecipe(Recipe rcp)
	{
		boolean flExists = false;
		// Only a positive id is looked up. 0 or a missing id leads to an insert, whose
		// AUTOINCREMENT id is returned.
		if (rcp.id>0)
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cur = db.query("tbl_recipe",new String[] { "id" },"id=?",new String[] { String.valueOf(rcp.id) },null,null,null,"1");
			if (cur!=null)
			{
				flExists = cur.moveToFirst();
				cur.close();
			}
			db.close();
		}
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fld_name",rcp.name);
		values.put("fld_quality",rcp.quality);
		// fld_comment is not written here. The comment is stored inside the serialized content.
		values.put("fld_content",rcp.serialize()); // построение кода рецепта
		long ret;
		if (flExists)
		{
			db.update("tbl_recipe",values,"id=?",new String[] { String.valueOf(rcp.id) });
			ret = rcp.id;
		}
		else
		{
			values.put("fld_date",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
			ret = db.insert("tbl_recipe",null,values);
		}
		db.close();
		return ret;
	}
	
	public void fillRecipeTable(RowListAdapter tableDef)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Adds one row per recipe, sorted by name. Each view column first gets a cell and an empty
		// value, then the six known fields are set by column name.
		Cursor cur = db.query("tbl_recipe",new String[] { "id","fld_name","fld_date","fld_comment","fld_quality","fld_content" },null,null,null,null,"fld_name",null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) do
			{
				RowListAdapter.Row row = new RowListAdapter.Row();
				for (RowListAdapter.ViewColumn cd:tableDef.viewColumns) row.cells.add(new RowListAdapter.Cell(cd));
			
				for (RowListAdapter.ViewColumn col: tableDef.viewColumns)
				{
					row.setValue(col.name,"");
				}
				tableDef.rows.add(row); tableDef.add(row);
				
				row.setValue("id",String.valueOf(cur.getLong(0)));
				row.setValue("name",cur.getString(1));
				row.setValue("date",cur.getString(2));
				row.setValue("comment",cur.getString(3));
				row.setValue("quality",String.valueOf(cur.getLong(4)));
				row.setValue("content",cur.getString(5));
			}
			while(cur.moveToNext());
			cur.close();
		}
		db.close();
	}
	
	public void writeLog(String tag,String info)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The timestamp uses the default locale and local time, in the same text form as the other
		// date columns.
		String dateLog =(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault())).format(new Date());
		ContentValues values = new ContentValues();
		values.put("datelog",dateLog);
		values.put("tag",tag);
		values.put("info",info);
		db.insert("tbl_logs",null,values);
		db.close();
	}
	
	public String exportLogs()
	{
		String ret = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_logs",new String[] { "id","datelog","tag","info" },null,null,null,null,"id",null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) do
			{
				// Each log becomes a LOG record with a literal id and date, plus Base64 tag and
				// info. For example, id 4 starts with LOG,ID<#4.
				ret = ret + "LOG"+",ID<#"+cur.getLong(0)+",DATE<#"+cur.getString(1)+",TAG"+"<"+Base64.encodeToString(cur.getString(2).getBytes(),Base64.NO_WRAP)+","+"INFO"+"<"+Base64.encodeToString(cur.getString(3).getBytes(),Base64.NO_WRAP)+";";
			}
			while(cur.moveToNext());
			cur.close();
		}
		db.close();
		return ret;
	}
	
	public String buildOrdersUpload()
	{
		String ret = "";
		// Covers active orders only, meaning status above 0 with bit 128 clear, newest first. Each
		// one is fully loaded, because the headers carry no attributes.
		for (DocumentQuery.DocumentHeader header: new DocumentQuery(this,"document.order").queryDocuments(true,false))
		{
			DocumentQuery.Document doc = header.load();
			// paid and countryid come from attributes and default to 0. The token and the whole
			// serialized document are Base64 so they fit in one record.
			ret = ret + "UPLOADORDER,ID<#"+doc.id+",DATE<#"+doc.date+",SUMMA<#"+doc.summa+",PAID<#"+doc.getDoubleAttribute("paid")+",STATUS<#"+doc.status+",SELLERID<#"+doc.sellerId+",TOKEN<"+Base64.encodeToString(doc.getStringAttribute("token").getBytes(),Base64.NO_WRAP)+",COUNTRYID<#"+doc.getLongAttribute("countryid")+",CONTENT<"+Base64.encodeToString(doc.serialize().getBytes(),Base64.NO_WRAP)+";";
			Log.d("DBX","CONT: "+doc.serialize());
		}
		return ret;
	}
	
	public ArrayList<Double> parseDoubleList(String s)
	{
		ArrayList<Double> ret = new ArrayList<>();
		// Empty input gives an empty list. Items that do not parse are skipped, so "1,x,2.5" gives
		// [1.0, 2.5].
		if (s.length()==0) return ret;
		for (String item: s.split("\\,"))
		{
			try { ret.add(Double.parseDouble(item)); }
			catch(Exception err) { }
		}
		return ret;
	}
	
	public String formatQuantities(String s,long unitCode)
	{
		String ret = "";
		for (Double value: parseDoubleList(s))
		{
			double doubleValue = value;
			long longValue = (long)doubleValue;
			// Whole values print without a fraction, so "1,2.5" gives the texts "1" and "2.5".
			// Each is followed by a space and getUnitName(unitCode), and the results are joined
			// with ", ".
			String text = doubleValue==longValue?String.valueOf(longValue):String.valueOf(doubleValue);
			ret = ret + (ret.length()==0?"":", ") + text + " " + getUnitName(unitCode);
		}
		return ret;
	}
	
	public String buildRecipesHtml()
	{
		// Builds one HTML page. Each recipe gets a row of its header fields and a row holding a
		// nested table of its components. All recipes are also written in full record form, joined
		// with '|', inside an HTML comment at the end.
		String ret = "";
		String js;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_recipe",new String[] { "id","fld_name","fld_date","fld_quality","fld_content" },null,null,null,null,"fld_name",null);
		
		js = "";
		
		if (cur!=null)
		{
			if (cur.moveToFirst()) do
			{
				Recipe rcp = new Recipe(this,cur.getLong(0),cur.getString(1),cur.getString(2),cur.getLong(3));
				// The false flag keeps the id, name, date and quality taken from the table
				// columns. The stored content does not contain them.
				rcp.parseContent(cur.getString(4),false);
				// The new-format flag adds ID, NAME, DATE and QUALITY, so each exported record
				// stands on its own without the table.
				js = js + (js.length()==0?"":"|") + rcp.buildContent(true,true,true,true);
				
				try
				{
					ret = ret + "<TR>";
					ret = ret + "<TD id=\"id\">"+String.valueOf(rcp.id)+"</TD>";
					// Text fields are HTML-escaped with TextUtils.htmlEncode. Numeric fields are
					// written directly.
					ret = ret + "<TD id=\"name\">"+android.text.TextUtils.htmlEncode(rcp.name)+"</TD>";
					ret = ret + "<TD id=\"date\">"+android.text.TextUtils.htmlEncode(rcp.date)+"</TD>";
					ret = ret + "<TD id=\"comment\">"+android.text.TextUtils.htmlEncode(rcp.comment)+"</TD>";
					ret = ret + "<TD id=\"quality\">"+String.valueOf(rcp.quality)+"</TD>";
					ret = ret + "</TR>";
				}
				catch(Exception err)
				{
					
				}
					
				// Таблица основных компонентов
				ret = ret + "<TR>";
				ret = ret + "<TD>Компоннеты рецепта:<TABLE>";
				ret = ret + "<TR>";
				ret = ret + "<TH>id</TH>";
				ret = ret + "<TH>Наименование основного компонента</TH>";
				ret = ret + "<TH>Количество (факт)</TH>";
				ret = ret + "</TR>";
				for (Recipe.MainComponent comp: rcp.mainComponents)
				{
					try {
						ret = ret + "<TR>";
						ret = ret + "<TD id=\"id\">"+String.valueOf(comp.substance.id)+"</TD>";
						ret = ret + "<TD id=\"name\">"+android.text.TextUtils.htmlEncode(comp.substance.name)+"</TD>";
						ret = ret + "<TD id=\"quantity\">"+String.valueOf(comp.quantity)+"</TD>";
						ret = ret + "</TR>"; }
					catch (Exception err) { }
				}

				// Таблица реакционных компонентов
				ret = ret + "<TR>";
				ret = ret + "<TH>id</TH>";
				ret = ret + "<TH>Наименование реакционного компонента</TH>";
				ret = ret + "<TH>Количество (факт)</TH>";
				ret = ret + "</TR>";
				for (Recipe.ReactComponent comp: rcp.reactComponents) {
					try {
						ret = ret + "<TR>";
						ret = ret + "<TD id=\"id\">"+String.valueOf(comp.substance.id)+"</TD>";
						ret = ret + "<TD id=\"name\">"+android.text.TextUtils.htmlEncode(comp.substance.name)+"</TD>";
						ret = ret + "<TD id=\"quantity\">"+String.valueOf(comp.quantity)+"</TD>";
						ret = ret + "</TR>"; }
					catch (Exception err) { }
				}
				
				// Таблица дополнительных компонентов
				ret = ret + "<TR>";
				ret = ret + "<TH>id</TH>";
				ret = ret + "<TH>Наименование дополнительного компонента</TH>";
				ret = ret + "<TH>Количество (факт)</TH>";
				ret = ret + "</TR>";
				for (Recipe.AddComponent comp: rcp.additiveComponents) {
					try {
						{
							ret = ret + "<TR>";
							ret = ret + "<TD id=\"id\">"+String.valueOf(comp.substance.id)+"</TD>";
							ret = ret + "<TD id=\"name\">"+android.text.TextUtils.htmlEncode(comp.substance.name)+"</TD>";
							ret = ret + "<TD id=\"quantity\">"+String.valueOf(comp.quantity)+"</TD>";
						} }
					catch (Exception err) { continue; }
					try {
						ret = ret + "</TR>"; }
					catch (Exception err) { }
				}
				
				ret = ret + "</TABLE></TD></TR>";
			}
			while(cur.moveToNext());
			cur.close();
		}
		db.close();
		
		// Wraps the rows in a UTF-8 page with a title and table, then appends the joined recipe
		// records as a comment block.
		ret = "<HTML><HEAD><META charset=\"UTF-8\"></HEAD><BODY><H1>Мои рецепты</H1><TABLE>"+ret+"</TABLE><VINTO><!--"+js+"--></VINTO>"+"</BODY></HTML>";
		return ret;
	}
	
	public DeliveryType parseDeliveryType(DocumentQuery.Document doc)
	{
		DeliveryType ret = null;
		
		// The deliverytype attribute is expected to hold one DELIVERYTYPE record. Anything else,
		// including a missing attribute, gives a zero DeliveryType with empty text instead of
		// null.
		String s = doc.getStringAttribute("deliverytype");
		ArrayList<KeyValue> data = parseKeyValues(s);
		if (getValue(data,"").equals("DELIVERYTYPE"))
		{
			ret = new DeliveryType(getLong(data,"ID"),getLong(data,"COUNTRYFROM"),getLong(data,"TYPE"),getValue(data,"TEXT"),s);
		}
	
		return ret!=null?ret:new DeliveryType(0L,0L,0L,"","");
	}
	
	public ArrayList<DeliveryType> parseDeliveryTypes(String s,long countryfrom)
	{
		ArrayList<DeliveryType> ret = new ArrayList<RecipeDatabase.DeliveryType>();
		// A countryfrom of 0 keeps every DELIVERYTYPE record. Otherwise only records with a
		// matching COUNTRYFROM are kept, and each keeps its raw record as content.
		String[] lines = s.split("\\;");
		for (String line:lines)
		{
			ArrayList<KeyValue> data = parseKeyValues(line);
			if (getValue(data,"").equals("DELIVERYTYPE"))
			{
				long countryFromId = getLong(data,"COUNTRYFROM");
				if (countryfrom==0L||countryfrom==countryFromId) ret.add(new DeliveryType(getLong(data,"ID"),countryFromId,getLong(data,"TYPE"),getValue(data,"TEXT"),line));
			}
		}
		return ret;
	}
	
	public ConsistRecord getSubstanceInfo(int subsID)
	{
		ConsistRecord ret = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Returns null when tbl_futures has no row for the id. Values are read by position in the
		// projection, and the first two numbers are read as doubles, so the projection and the
		// constructor arguments must stay in step.
		Cursor cur = db.query("tbl_futures",new String[] { "fld_newname","fld_nak","fld_kak","fld_hd","fld_cl","fld_em","fld_bu","fld_cr","fld_io","fld_seller","fld_link","fld_price","fld_comment" },"id=?",new String[] { String.valueOf(subsID) },null,null,null,"1");
		if (cur!=null)
		{
			if (cur.moveToFirst())
			{
				int x = 0;
				ret = new ConsistRecord(subsID,cur.getString(x),cur.getDouble(x+1),cur.getDouble(x+2),cur.getLong(x+3),cur.getLong(x+4),cur.getLong(x+5),cur.getLong(x+6),cur.getLong(x+7),cur.getLong(x+8),cur.getString(x+9),cur.getString(x+10),cur.getLong(x+11),cur.getString(x+12));
			}
			cur.close();
		}
		db.close();
		return ret;
	}
	
	public String getUnitName(long unitCode)
	{
		// Maps three numeric unit codes to string resources. Any other code gives "".
		if (unitCode==166L) return context.getString(R.string.kgramm);
		else if (unitCode==796L) return context.getString(R.string.piece);
		else if (unitCode==112L) return context.getString(R.string.litr);
		return "";
	}
	
	public boolean isFeatureAvailable(String name)
	{
		int featureLevel = getFeatureLevel(name);
		// Levels 0 and 1 count as available, and level 2 does not.
		return featureLevel==0||featureLevel==1;
	}
	
	public int getFeatureLevel(String func)
	{
		// Checks run in this order. OPEN_FUNC_gall opens everything at level 1, and
		// OPEN_FUNC_gsoap opens g1 and g2. Otherwise ge1 and g4 are level 0, g1, g2, g3 and g9 are
		// 1 when their own property is non-zero, ge2 is 0, and everything else is 2. With no
		// properties set, g1 gives 2 and ge2 gives 0. Each property check is a separate database
		// query.
		if (getLongProperty("OPEN_FUNC_gall")!=0L) return 1;
		if (getLongProperty("OPEN_FUNC_gsoap")!=0L&&(func.equals("OPEN_FUNC_g1")||func.equals("OPEN_FUNC_g2"))) return 1;
		if (func.equals("OPEN_FUNC_ge1")||func.equals("OPEN_FUNC_g4")) return 0;
		if (func.equals("OPEN_FUNC_g1")&&getLongProperty("OPEN_FUNC_g1")!=0L) return 1;
		if (func.equals("OPEN_FUNC_g2")&&getLongProperty("OPEN_FUNC_g2")!=0L) return 1;
		if (func.equals("OPEN_FUNC_g3")&&getLongProperty("OPEN_FUNC_g3")!=0L) return 1;
		if (func.equals("OPEN_FUNC_g9")&&getLongProperty("OPEN_FUNC_g9")!=0L) return 1;
		if (func.equals("OPEN_FUNC_ge2")) return 0;
		return 2;
	}
	
	public ReactionSubstance findReactionSubstance(long id)
	{
		// Linear search of the reaction catalogue by id. Returns null when the id is absent.
		for (ReactionSubstance s:reactionSubstances) if (s.id==id) return s;
		return null;
	}
	
	public Component findMainSubstance(long id)
	{
		for (Component s:mainSubstances) if (s.id==id) return s;
		return null;
	}
	
	public AdditiveSubstance findAdditiveSubstance(long id)
	{
		for (AdditiveSubstance s:additiveSubstances) if (s.id==id) return s;
		return null;
	}
	
	public NamedItem findComponent(long type,long componentID)
	{
		// Type 1, 2 or 3 selects the main, reaction or additive catalogue, with the id narrowed to
		// int. Any other type returns a new NamedItem built from the type, not null.
		return type==1?findMainSubstance((int)componentID):(type==2?findReactionSubstance((int)componentID):(type==3?findAdditiveSubstance((int)componentID):new NamedItem(type)));
	}
	
	// Если flUseStoredSubstances и для компонента есть запись в tbl_futures, используется она
	public void loadSubstanceData(boolean flUseStoredSubstances)
	{
		// Основные компоненты
		String mainComponetsDataString = context.getResources().getString(R.string.mainSubstanceData);
		// Each resource string holds ';'-separated records of '|'-separated fields, with field 0
		// the name and field 1 the numeric id. Main records need at least 13 fields, reaction
		// records 4 and additive records 2; shorter records are skipped.
		String[] mainComponetsData = mainComponetsDataString.split(";");
		mainSubstances.clear();
		for (String a: mainComponetsData)
		{
			a = a.trim();
			if (a.length()==0) continue;
			String[] attrs = a.split("\\|");
			if (attrs.length>=13)
			{
				// Удалим пробелы и незаданные поля
				for (int i=0;i<attrs.length; i++) attrs[i] = attrs[i].length()==0?"0":attrs[i].trim();
				
				// Empty fields were replaced with "0" just above, so the numeric parses here get a
				// number for an omitted field. The tbl_futures row is looked up for the same id.
				ConsistRecord rec = getSubstanceInfo(Integer.parseInt(attrs[1]));
				Component newSubstance = new Component(Integer.parseInt(attrs[1]),attrs[0],Float.parseFloat(attrs[2]),Long.parseLong(attrs[3]),Long.parseLong(attrs[4]),Long.parseLong(attrs[5]),Long.parseLong(attrs[6]),Long.parseLong(attrs[7]),Long.parseLong(attrs[8]),Long.parseLong(attrs[9]),Long.parseLong(attrs[10]),Long.parseLong(attrs[11]),Long.parseLong(attrs[12]));
				// When stored data is enabled and a tbl_futures row exists, the stored version
				// replaces the resource version. changed becomes true when the name or any
				// compared property differs from the resource values.
				if (rec!=null&&flUseStoredSubstances)
				{
					Component oldSubstance = new Component(rec);
					oldSubstance.changed = !(
						newSubstance.kak==oldSubstance.kak&&
						newSubstance.nak==oldSubstance.nak&&newSubstance.nak==oldSubstance.nak&&
						newSubstance.name.equals(oldSubstance.name)&&
						newSubstance.em==oldSubstance.em&&
						newSubstance.bu==oldSubstance.bu&&
						newSubstance.cr==oldSubstance.cr&&
						newSubstance.io==oldSubstance.io&&
						newSubstance.hd==oldSubstance.hd&&
						newSubstance.cl==oldSubstance.cl
					);
					mainSubstances.add(oldSubstance);
				}
				else
				{
					mainSubstances.add(newSubstance);
				}
			}
		}
		
		// Exchange sort by name using String.compareTo, which is case-sensitive. For each position
		// i, the inner loop swaps in any later name that sorts lower, so position i ends up
		// holding the smallest remaining name.
		for (int i=0;i<mainSubstances.size()-1; i++) for (int j=i+1;j<mainSubstances.size(); j++)
		{
			if (mainSubstances.get(i).name.compareTo(mainSubstances.get(j).name)>0)
				Collections.swap(mainSubstances,i,j);
		}
		
		// Компоненты реакции
		String reactComponentsDataString = context.getResources().getString(R.string.reactionSubstanceData);
		String[] reactComponetsData = reactComponentsDataString.split(";");
		reactionSubstances.clear();
		for (String a: reactComponetsData)
		{
			a = a.trim();
			if (a.length()==0) continue;
			String[] attrs = a.split("\\|");
			if (attrs.length>=4)
			{
				// Удалим пробелы и незаданные поля
				for (int i=0;i<attrs.length; i++) attrs[i] = attrs[i].length()==0?"0":attrs[i].trim();
				// The id is field 1, field 2 is read as an int, and field 3 becomes a flag that is
				// true only when it equals 1. The name comes from field 0.
				reactionSubstances.add(new ReactionSubstance(Integer.parseInt(attrs[1]),Integer.parseInt(attrs[2]),Integer.parseInt(attrs[3])==1,attrs[0]));
			}
		}
		
		// Компоненты добавок
		String additiveDataString = context.getResources().getString(R.string.addSubstanceData);
		String[] additiveComponetsData = additiveDataString.split(";");
		additiveSubstances.clear();
		for (String a: additiveComponetsData)
		{
			a = a.trim();
			if (a.length()==0) continue;
			String[] attrs = a.split("\\|");
			if (attrs.length>=2)
			{
				// Удалим пробелы и незаданные поля
				for (int i=0;i<attrs.length; i++) attrs[i] = attrs[i].length()==0?"0":attrs[i].trim();
				
				// Additives need only a name and an id, taken from fields 0 and 1.
				additiveSubstances.add(new AdditiveSubstance(Integer.parseInt(attrs[1]),attrs[0]));
			}
		}
	}
	
	public ArrayList<Country> getCountries()
	{
		ArrayList<Country> ret = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_countries",new String[] { "id","name" },null,null,null,null,"name",null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) do
			{
				long iso3166id = cur.getLong(0);
				String name;
				// Five ids take their names from string resources, and all others take the stored
				// name.
				if (iso3166id==643L) name = context.getString(R.string.country643);
				else if (iso3166id==804L) name = context.getString(R.string.country804);
				else if (iso3166id==112L) name = context.getString(R.string.country112);
				else if (iso3166id==860L) name = context.getString(R.string.country860);
				else if (iso3166id==398L) name = context.getString(R.string.country398);
				else name = cur.getString(1);
				ret.add(new Country(cur.getLong(0),name));
			}
			while(cur.moveToNext());
			cur.close();
		}
		db.close();
		
		// The SQL order used stored names, but some names were replaced from resources, so the
		// list is sorted again in Java with the same exchange sort as the catalogue.
		for (int i=0;i<ret.size()-1; i++) for (int j=i+1;j<ret.size(); j++)
		{
			if (ret.get(i).name.compareTo(ret.get(j).name)>0)
				Collections.swap(ret,i,j);
		}
		
		return ret;
	}
	
	public String getCountryName(long iso3166id)
	{
		// The same five ids are mapped to resources as in getCountries. Other ids are looked up in
		// the table and give "" when absent.
		if (iso3166id==643L) return context.getString(R.string.country643);
		else if (iso3166id==804L) return context.getString(R.string.country804);
		else if (iso3166id==112L) return context.getString(R.string.country112);
		else if (iso3166id==860L) return context.getString(R.string.country860);
		else if (iso3166id==398L) return context.getString(R.string.country398);
		else
		{
			String ret = "";
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cur = db.query("tbl_countries",new String[] { "name" },"id=?",new String[] { String.valueOf(iso3166id) },null,null,null,"1");
			if (cur!=null)
			{
				if (cur.moveToFirst()) ret = cur.getString(0);
				cur.close();
			}
			db.close();
			return ret;
		}
	}
	
	public String getLanguageCode()
	{
		Configuration conf = context.getResources().getConfiguration();
		// Above API level 23, the first entry of the configuration's locale list is used.
		// Otherwise the single locale field is used.
		Locale locale =	Build.VERSION.SDK_INT>23?conf.getLocales().get(0):conf.locale;
		return locale.getLanguage();
	}
	
	public Photo loadPhoto(long recipeId,long photoNumber)
	{
		long id = 0;
		
		Photo ret = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The tbl_photos row id found for the recipe and photo number names the file
		// photo-<id>.jpg in the app files directory. Without a row the method returns null.
		Cursor cur = db.query("tbl_photos",new String[] { "id" },"recipeid=? AND photoid=?",new String[]{ String.valueOf(recipeId),String.valueOf(photoNumber) },null,null,null,"1");
		if (cur!=null)
		{
			if (cur.moveToFirst()) id = cur.getLong(0);
			cur.close();
		}
		db.close();
		
		Log.d("DBX","FOUND: "+id);

		if (id==0) return null;
		
		try
		{
			String filename = "photo-"+String.valueOf(id)+".jpg";
			File file = new File(context.getFilesDir(),filename);
			
			if (!file.exists()) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight. Those same dimensions are then
			// passed as the requested size, so calculateSampleSize returns 1 and the second pass
			// decodes at full size.
			options.inJustDecodeBounds = true;
			Bitmap bm = BitmapFactory.decodeFile(file.getPath(),options);
			
			options.inSampleSize = calculateSampleSize(options,options.outWidth,options.outHeight);
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(file.getPath(),options);
			
			Log.d("DBX","BM: "+bm.getWidth());

			ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
			// Re-encoding at quality 100 produces new JPEG bytes. Any failure along the way is
			// logged and gives null.
			bm.compress(Bitmap.CompressFormat.JPEG,100,stream);
			ret = new Photo(photoNumber,stream.toByteArray());
			
			bm.recycle();
			
		}
		catch (Exception err) { Log.d("DBX","ERR_LOAD: "+err.toString()); }
		
		return ret;
	}
	
	public Photo loadThumbnail(long recipeId,long photoNumber)
	{
		long id = 0;
		
		Photo ret = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The thumbnail is cached in photo-<id>t.jpg. When that file is missing, it is created
		// from the full photo and written there for later calls.
		Cursor cur = db.query("tbl_photos",new String[] { "id" },"recipeid=? AND photoid=?",new String[]{ String.valueOf(recipeId),String.valueOf(photoNumber) },null,null,null,"1");
		if (cur!=null)
		{
			if (cur.moveToFirst()) id = cur.getLong(0);
			cur.close();
		}
		db.close();
		
		if (id==0) return null;
		
		// Миниатюра хранится в файле photo-<id>t.jpg, при отсутствии создаётся из фото
		try
		{
			Bitmap bm;
			
			String filename = "photo-"+String.valueOf(id)+"t.jpg";
			File file = new File(context.getFilesDir(),filename);
			if (file.exists())
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				bm = BitmapFactory.decodeFile(file.getPath(),options);
				Log.d("DBX","Thumbnail width: "+bm.getWidth());
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
				bm.compress(Bitmap.CompressFormat.JPEG,100,stream);
				ret = new Photo(photoNumber,stream.toByteArray());
			}
			else
			{
				ret = loadPhoto(recipeId,photoNumber);
				// When there is no full photo, there is no thumbnail either, and nothing is
				// written to disk.
				if (ret==null) return null;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeByteArray(ret.data,0,ret.data.length,options);

				filename = "photo-"+String.valueOf(id)+"t.jpg";
				file = new File(context.getFilesDir(),filename);
				// The width is fixed at 60 and the height keeps the aspect ratio in integer math.
				// For example, 1200x900 gives 60*900/1200 = 45, so the thumbnail is 60x45.
				bm = Bitmap.createScaledBitmap(bitmap,60,60*bitmap.getHeight()/bitmap.getWidth(),false);
				bitmap.recycle();
				FileOutputStream fos=new FileOutputStream(file);
				// The cached file uses JPEG quality 50. The bytes returned below are encoded again
				// at quality 100 from the same scaled bitmap.
				bm.compress(Bitmap.CompressFormat.JPEG,50,fos);
				fos.flush();
				fos.close();
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
				bm.compress(Bitmap.CompressFormat.JPEG,100,stream);
				ret = new Photo(photoNumber,stream.toByteArray());
			}
			
			// The bitmap is released after both branches have finished using it.
			bm.recycle();
		}
		catch (Exception err) { Log.d("DBX","ERR_LOAD: "+err.toString()); }
		
		return ret;
	}
	
	public static int calculateSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight)
	{
		// Finds the largest power of two that keeps both halved dimensions at or above the
		// request. For 4000x3000 against 1000x750, the halves are 2000x1500: a factor of 2 still
		// gives 1000x750 and passes, but 4 would give 500x375 and fails, so the result is 4.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	
	public String getRecipeName(long id)
	{
		// Returns "" when no recipe has that id.
		String ret = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_recipe",new String[] { "fld_name" },"id=?",new String[] { String.valueOf(id) },null,null,null,"1");
		if (cur!=null)
		{
			if (cur.moveToFirst()) ret = cur.getString(0);
			cur.close();
		}
		db.close();
		return ret;
	}
	
	public Photo getMainPhoto(long recipeId)
	{
		long photoId = -1L;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The lowest photo number for the recipe is treated as the main photo, and its thumbnail
		// is returned.
		Cursor cur = db.query("tbl_photos",new String[] { "MIN(photoid) AS minphotoid" },"recipeid=?",new String[]{ String.valueOf(recipeId) },null,null,null,null);
		if (cur!=null)
		{
			if (cur.moveToFirst()) photoId = cur.getLong(0);
			cur.close();
		}
		db.close();

		return photoId==-1?null:loadThumbnail(recipeId,photoId);
	}
	
	public Seller getSeller(long sellerId)
	{
		Seller ret = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("tbl_sellers",new String[] { "id","name","officialname","inn","countryid","city","phone","deliverytypes","postcode","addr","deliverytext","paymenttext","trustlevel","insurance" },"id=?",new String[] { String.valueOf(sellerId) },null,null,null,"1");
		if (cur!=null)
		{
			if (cur.moveToFirst())
			{
				// x starts at 1, so getLong(x-1) reads the id and x+n reads projection column n+1.
				// The constructor arguments follow the projection order, and the method returns
				// null when no seller has that id.
				int x = 1;
				ret = new Seller(cur.getLong(x-1),cur.getString(x),cur.getString(x+1),cur.getString(x+2),cur.getLong(x+3),cur.getString(x+4),cur.getString(x+5),cur.getString(x+6),cur.getString(x+7),cur.getString(x+8),cur.getString(x+9),cur.getString(x+10),cur.getLong(x+11),cur.getLong(x+12));
			}
			cur.close();
		}
		db.close();
		return ret;
	}
}
