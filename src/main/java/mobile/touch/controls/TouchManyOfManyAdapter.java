/*
 * Adapts a list of ChoiceListRow items for an adapter-backed list view, drawing each row as a
 * horizontal panel with the row's display text, a spacer and a clickable remove icon. getView
 * reuses a recycled panel when one is passed in, otherwise builds one with createView, and then
 * fillViewWithData writes the text and rebinds the icon's click handler for the current position.
 * A click on the icon is forwarded to the listener given to setOnItemClickListener, with a null
 * parent, the position and the row id. The adapter keeps its own copy of the rows, which
 * setDataSource replaces.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

import neon.core.R;

public class TouchManyOfManyAdapter extends BaseAdapter
{
  /**
   * Pixel padding passed straight to setPadding; the label uses it on its left edge only, and the
   * remove icon uses it on both sides.
   */
  private final static int HorizontalPadding = 9;
  private final static int VerticalPadding = 16;
  private final static int ListTextColor = CustomColor.LIST_TEXT_COLOR;
  /**
   * Child positions inside a row panel, fixed by the add order in createView (label 0, spacer 1,
   * icon 2); reordering the children there means changing these indices too.
   */
  private final static int SelectableRowTextIndex = 0;
  private final static int SelectableRowIconIndex = 2;
  
  private final Context _context;
  private final List<ChoiceListRow> _dataSource;
  private AdapterView.OnItemClickListener _onItemClickListener;

  /**
   * Konstruktor.
   *
   * @param context - kontekst aplikacji.
   * @param dataSource - kolekcja źródłowa.
   */
  public TouchManyOfManyAdapter(Context context, List<ChoiceListRow> dataSource)
  {
    // The rows are copied into a private list, so later edits to the caller's list are not seen
    // until setDataSource is called; a null argument makes addAll throw a NullPointerException.
    this._dataSource = new ArrayList<ChoiceListRow>();
    
    this._context = context;

    this._dataSource.addAll(dataSource);
  }

  @Override
  public int getCount()
  {
    return this._dataSource.size();
  }

  @Override
  public Object getItem(int position)
  {
    ChoiceListRow row = this._dataSource.get(position);

    return row;
  }

  @Override
  public long getItemId(int position)
  {
    // The list item id is the row's own id rather than its position, so the same row keeps its id
    // after the list is reordered.
    ChoiceListRow row = (ChoiceListRow) this.getItem(position);

    long result = row.getId();

    return result;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View result;
    
    // A non-null convertView is assumed to be a panel built by createView, because
    // fillViewWithData casts it to Panel and reads its children by index.
    if (convertView == null)
    {
      result = this.createView();
    }
    else
    {
      result = convertView;
    }
    
    this.fillViewWithData(result, position);

    return result;
  }
  
  /**
   * Ustawienie danych.
   * @param dataSource Dane.
   */
  public void setDataSource(List<ChoiceListRow> dataSource)
  {
    // A null list is ignored and the current rows are kept; only the row list is replaced here,
    // and redrawing the attached list is left to the caller.
    if (dataSource != null)
    {
      this._dataSource.clear();
      this._dataSource.addAll(dataSource);
    }
  }
  
  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
  {
    this._onItemClickListener = onItemClickListener;
  }
  
  /**
   * Tworzenie widoku dla danego wiersza.
   *
   * @return View.
   */
  private View createView()
  {
    Panel result = new Panel(this._context);
    
    result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    result.setGravity(Gravity.CENTER_VERTICAL);
    
    Label textView = new Label(this._context);
    
    textView.setTypeface(Typeface.NORMAL);
    // A weight of 1 lets the label take all the width the other children leave, which pushes the
    // remove icon to the right end of the row.
    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    textView.setPadding(HorizontalPadding, VerticalPadding, 0, VerticalPadding);
    textView.setTextSize(14.7f);
    textView.setTextColor(ListTextColor);

    result.addView(textView);
    
    HorizontalSpacer separator = new HorizontalSpacer(this._context);
    
    result.addView(separator);
    
    ImageView removeImage = new ImageView(this._context);
    
    removeImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    removeImage.setPadding(HorizontalPadding, 9, HorizontalPadding, 9);
    removeImage.setClickable(true);
    
    Drawable image = this._context.getResources().getDrawable(R.drawable.del_act);
    
    removeImage.setImageDrawable(image);
    
    result.addView(removeImage);
    
    return result;
  }
  
  private void fillViewWithData(Panel view, final ChoiceListRow row, final int position)
  {
    TextView textView  = (TextView)view.getChildAt(SelectableRowTextIndex);
    ImageView removeImage = (ImageView) view.getChildAt(SelectableRowIconIndex);
    
    String displayValue = row.getDisplayValue();
    
    textView.setText(displayValue);
    
    // A new listener is installed on every fill, so a recycled panel's icon reports the position
    // and id of the row it currently shows, not of the row it was first built for.
    removeImage.setOnClickListener(new OnSingleClickListener()
    {
      @Override
      public void onSingleClick(View view)
      {
        if (_onItemClickListener != null)
        {
          _onItemClickListener.onItemClick(null, view, position, row.getId());
        }
      }
    });
  }
  
  /**
   * Wypełnianie widoku.
   *
   * @param view - widok.
   * @param position - pozycja elementu w liście.
   */
  private void fillViewWithData(View view, int position)
  {
    // The position is resolved to its row here, and the overload then binds text and click
    // handling from that row.
    ChoiceListRow row = (ChoiceListRow) this.getItem(position);
    
    Panel contentView = (Panel) view;

    this.fillViewWithData(contentView, row, position);
  }
}
