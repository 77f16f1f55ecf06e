/*
 * Adapter backing an Android list of icon-and-text rows built entirely in code. getView reuses a
 * recycled row when one is offered, otherwise builds one with createRowLayout. Either way fillItem
 * copies the item at that position into the row through a ViewHolder kept in the row's tag. Items
 * are only appended, and the list redraws only after refreshAdapter.
 */
package neon.core.synchronize;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import zallatia.controls.ImageView;
import zallatia.controls.Label;

import java.util.ArrayList;
import java.util.List;

public class SynchronizationListAdapter extends BaseAdapter 
{
	/**
	 * Also reused as the label text size in createRowLayout.
	 */
	private static final int RowPadding = 20;
	private static final int IconPadding = 15;
	
	private List<Item> _items = new ArrayList<Item>();
	private Context _context;
	
	public static class Item
	{
		public Drawable icon;
		public String text;
	}
	
	public static class ViewHolder
	{
		ImageView imageView;
		Label label;
	}
	
	public SynchronizationListAdapter(Context context)
	{
		_context = context;	
	}
	
	/**
	 * Does not notify the list; call refreshAdapter afterwards so the new row appears.
	 */
	public void addItem(Item item)
	{
		_items.add(item);
	}
	
	@Override
	public int getCount() 
	{
		return _items.size();
	}

	@Override
	public Object getItem(int index) 
	{
		return _items.get(index);
	}

	@Override
	public long getItemId(int id) 
	{
		// The row id is simply its position.
		return id;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) 
	{
		// Assumes any recycled view came from createRowLayout; both the cast and the tag read in
		// fillItem depend on that.
		LinearLayout rowLayout = (LinearLayout)view;
		if(rowLayout == null)
			rowLayout = createRowLayout();
						
		fillItem(rowLayout, index);
		
		return rowLayout;
	}
	
	public void refreshAdapter()
	{
		notifyDataSetChanged();
	}
	
	/**
	 * Metoda tworzy widok dla wiersza
	 * @return Gotowy widok
	 */
	private LinearLayout createRowLayout()
	{
		LinearLayout rowContent = new LinearLayout(_context);
		rowContent.setGravity(Gravity.CENTER_VERTICAL);
		rowContent.setPadding(0, RowPadding, 0, RowPadding);
		
		ImageView imageView = new ImageView(_context);
		imageView.setPadding(IconPadding, 0, IconPadding, 0);	
					
		Label label = new Label(_context);
		label.setTextColor(Color.BLACK);
		// Text size takes the row padding value, 20.
		label.setTextSize(RowPadding);
					
		rowContent.addView(imageView);
		rowContent.addView(label);
		
		ViewHolder holder = new ViewHolder();
		holder.imageView = imageView;
		holder.label = label;
		
		// Storing the holder in the tag lets fillItem reach the child views without searching the
		// layout.
		rowContent.setTag(holder);
		
		return rowContent;
	}
	
	/**
	 * Metoda zapisuje wartosci bindingu do odpowiednich elementow w widoku wiersza
	 * @param row widok wiersza
	 * @param index indeks wiersza
	 */
	private void fillItem(LinearLayout row, int index)
	{
		Item item = _items.get(index);

		ViewHolder holder = (ViewHolder)row.getTag();	
		holder.imageView.setImageDrawable(item.icon);
		holder.label.setText(item.text);
	}
}
