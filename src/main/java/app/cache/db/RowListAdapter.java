/*
 * List adapter that draws rows of string cells into the text views of one row layout, at most one
 * view per ViewColumn. Callers fill viewColumns, add Row objects whose cells point at those
 * columns, then call attach to install the adapter on a ListView set to single choice. getView
 * inflates the layout once per recycled view and caches the column views in its tag. On every call
 * it sets visibility, a white background and each cell's text, looked up by column name.
 */
package app.cache.db;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.text.StringUtil;

/**
*  Адаптер для отображения строк данных
*  через текстовые вью для табличной формы. 
*/

public class RowListAdapter extends ArrayAdapter
{
	public RowListAdapter(Context context, ListView list_view, int layout)
	{
		super(context, layout);
		this.context = context;
		listView = list_view;
		layoutId = layout;
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Errors while setting the adapter are logged under the DBX tag, not thrown.
	 */
	public void attach()
	{
		try {listView.setAdapter(this);}
		catch (Exception e) {StringUtil.logError(e, StringUtil.newBuilder("SET CREATE ERR: "), "DBX");}
	}
	
	public Context context = null;
	public ListView listView = null;
	public int layoutId = 0;
	
	/**
	 * Links a record field name to a view id in the row layout; a viewId of 0 means the column has
	 * no view and is skipped when drawing.
	 */
	public static class ViewColumn
	{
		public ViewColumn(String _fieldname, int _viewid, String _key, int _alignment, boolean _visible)
		{ 
			name = _fieldname;
			viewId = _viewid;
			key = _key;
			visible = _visible;
		}
		
		public String name = ""; // как идет в рекорде, ключ для обращения
		public String key = "";  // режим редактирования со значением не из рекорда
		public int viewId = 0;
		public boolean visible = false;
	}
	
	public ArrayList<ViewColumn> viewColumns = new ArrayList<ViewColumn>();
	
	public static class Cell
	{
		public Cell(ViewColumn _column) {column = _column; value="";} 
		public ViewColumn column = null;
		public String value = "";
	}
	
	public static class Row
	{
		public ArrayList<Cell> cells = new ArrayList<Cell>(); 
		
		public void setValue(String name, String value)
		{
			for (Cell cell: cells)
			{
				if (!cell.column.name.equals(name)) continue;
				if ((cell.column.key.length() >= 5) && cell.column.key.substring(0, 5).equals("edit#"))
				{
					// значение сохраняется и для колонок редактирования
				}
				cell.value = value;
				return;
			}
		}

		/**
		 * Cells whose column key starts with edit# always read as empty, even though setValue
		 * still stores their value; a name with no cell also gives an empty string.
		 */
		public String getValue(String name)
		{
			for (Cell cell: cells)	
			{
				if (!cell.column.name.equals(name)) continue;
				if ((cell.column.key.length() >= 5) && cell.column.key.substring(0, 5).equals("edit#"))
				{
					return "";
				}
				else return (cell.value);
			}
			return "";
		}
		
		/**
		 * Empty or non-numeric text gives 0, so a stored 0 cannot be told apart from a missing
		 * value.
		 */
		public long getLong(String name)
		{
			String value = getValue(name);
			if (value.length() == 0) return 0;
			try {return Long.parseLong(value);} catch (Exception e) {}
			return 0;
		}
	}
	
	public ArrayList<Row> rows = new ArrayList<Row>();
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		Row row = null;
		try
		{
			row = rows.get(position);
			
			if (view == null) // если вызов первый раз, то сначала надо создать View
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				view = inflater.inflate(layoutId, parent, false);
				// The tag array is indexed in step with viewColumns as it was at inflation, so
				// viewColumns must not be reordered or grown once views exist.
				View[] views = new View[viewColumns.size()];
				for (int i = 0; i<viewColumns.size(); i++)
					views[i] = (viewColumns.get(i).viewId == 0) ? null : view.findViewById(viewColumns.get(i).viewId);
				view.setTag(views);
			}
			
			View[] views = (View[]) view.getTag();
			int color = Color.parseColor("#FFFFFF");
			
			// определение видимости, цвета фона и заполнение значений
			for (int i=0; i<viewColumns.size(); i++) if (views[i]!=null)
			{
				((TextView)views[i]).setVisibility((viewColumns.get(i).visible) ? View.VISIBLE : View.GONE);
				((TextView)views[i]).setBackgroundColor(color);
				((TextView)views[i]).setText(row.getValue(viewColumns.get(i).name));
			}
		}
		catch (Exception e) {Log.d("DBX", StringUtil.newBuilder("Exception: ").append(e.getMessage()).append(" >>> pos").append(String.valueOf(position)).toString());}
		return view;
	}
}
