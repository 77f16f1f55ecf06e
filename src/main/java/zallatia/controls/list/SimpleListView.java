/*
 * Lays out every row of a ListAdapter at once as children of a vertical LinearLayout, with no
 * scrolling and no recycling beyond reusing its own existing rows. The panel stacks header views,
 * the row layout, an empty view and footer views; invalidateViews rebuilds that stack, while
 * createContent only refreshes the rows. A DataSetObserver registered on the current adapter calls
 * createContent on every change, reusing existing children by position as convert views. Dividers
 * are painted by hand in onDraw, and most scrolling, selection and ordering features of IListView
 * are accepted as no-ops.
 */
package zallatia.controls.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.Panel;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.multirowlist.OrderListController;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.controls.ordercontrol.OrderListView;

import java.util.ArrayList;
import java.util.List;

public class SimpleListView extends Panel implements IListView
{
    private static final int EmptyViewPadding = DisplayMeasure.getInstance().scalePixelLength(15);

    protected ListAdapter _adapter;
    private int _dividerHeight;
    private Drawable _divider;
    private LinearLayout _contentLayout;
    private EmptyView _emptyView;
    /**
     * Reused by positionFromRowAtPoint so each hit test does not allocate a new Rect.
     */
    private Rect _touchFrame;
    private List<View> _footerView;
    private List<View> _headerView;
    /**
     * When true, onDraw paints no dividers; set from a ChoiceListCollectionAdapter's custom sort
     * mode or by setPreventDrawingDividers.
     */
    private boolean _preventDrawingDividers;

    /**
     * Any change reported by the current adapter rebuilds the rows through handleOnChanged, which
     * subclasses may override.
     */
    private final DataSetObserver _observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            SimpleListView.this.handleOnChanged();
        }
    };

    public SimpleListView(Context context)
    {
        this(context, null);
    }

    public SimpleListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this._footerView = new ArrayList<View>();
        this._headerView = new ArrayList<View>();
        // Assigned before initialize, which reads its intrinsic height as the default divider
        // height.
        this._divider = new DividerDrawable();
        this.initialize(context);
    }

    @Override
    public void addFooterView(View item)
    {
        // Only recorded; the view is placed into the panel at the next invalidateViews.
        this._footerView.add(item);
    }

    @Override
    public void addHeaderView(View item)
    {
        this._headerView.add(item);
    }

    @Override
    public Adapter getAdapter()
    {
        return this._adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Detaching the observer first stops the previous adapter from triggering rebuilds after
        // it is replaced.
        if (this._adapter != null)
        {
            this._adapter.unregisterDataSetObserver(_observer);
        }

        this._adapter = adapter;

        // Only a ChoiceListCollectionAdapter updates the divider flag; for any other adapter the
        // earlier value is kept.
        if(this._adapter instanceof ChoiceListCollectionAdapter)
        {
            this._preventDrawingDividers = ((ChoiceListCollectionAdapter)this._adapter).customSortViewEnabled();
        }

        if (this._adapter != null)
        {
            this._adapter.registerDataSetObserver(_observer);
        }

        // Rebuilds the whole stack so the new adapter's rows replace the old ones.
        this.invalidateViews();
    }

    @Override
    public View getChildAtPosition(int positionIndex)
    {
        return this._contentLayout.getChildAt(positionIndex);
    }

    @Override
    public ListAdapter getCustomAdapter()
    {
        return this._adapter;
    }

    @Override
    public int getFooterViewsCount()
    {
        return this._footerView.size();
    }

    @Override
    public int getHeaderViewsCount()
    {
        return this._headerView.size();
    }

    @Override
    public OrderListController getOrderListController()
    {
        return null;
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    @Override
    public void invalidateViews()
    {
        // Children of the content layout survive this, so existing rows can still be reused as
        // convert views by createContent.
        this.removeAllViews();

        for (View result : _headerView)
        {
            this.addView(result);
        }
        this.addView(this._contentLayout);
        this.addView(this._emptyView);

        for (View result : _footerView)
        {
            this.addView(result);
        }

        this.createContent();
    }

    @Override
    public boolean isFastScrollEnabled()
    {
        return false;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled)
    {

    }

    @Override
    public boolean isOrderingEnabled()
    {
        return false;
    }

    @Override
    public void setOrderingEnabled(boolean isOrdering)
    {

    }

    @Override
    public void layoutListChildren()
    {

    }

    @Override
    public int positionFromRowAtPoint(int xPosition, int yPosition)
    {
        Rect frame = _touchFrame;

        if (frame == null)
        {
            _touchFrame = new Rect();
            frame = _touchFrame;
        }

        int count = _contentLayout.getChildCount();

        // Scans from the last row backwards and skips rows that are not visible; getHitRect gives
        // bounds relative to the content layout, so the point must be in that layout's
        // coordinates.
        for (int i = count - 1; i >= 0; i--)
        {
            View child = _contentLayout.getChildAt(i);

            if (child.getVisibility() != View.VISIBLE)
            {
                continue;
            }

            child.getHitRect(frame);

            if (frame.contains(xPosition, yPosition))
            {
                if (child instanceof SwipeMenuLayout)
                {
                    // Swipe menu rows report the adapter position they hold rather than their
                    // child index.
                    return ((SwipeMenuLayout) child).getPosition();
                }

                return i;
            }
        }

        return -1;
    }

    public void refreshAdapter()
    {
        this.createContent();
    }

    @Override
    public boolean removeFooterView(View item)
    {
        boolean result = this._footerView.remove(item);
        // createContent refreshes only the rows; the removed view leaves the panel at the next
        // invalidateViews.
        this.createContent();

        return result;
    }

    @Override
    public boolean removeHeaderView(View item)
    {
        boolean result = this._headerView.remove(item);
        this.createContent();

        return result;
    }

    @Override
    public void setBottomPadding(int padding)
    {
        this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), padding);
    }

    @Override
    public void setCacheColorHint(int backgroundcolor)
    {

    }

    @Override
    public void setChoiceMode(int choiceMode)
    {

    }

    @Override
    public void setDivider(Drawable drawable)
    {
        this._divider = drawable;
    }

    @Override
    public void setDividerHeight(int dividerHeight)
    {
        this._dividerHeight = dividerHeight;
    }

    @Override
    public void setDropListener(OrderListView.DropListener dropListener)
    {

    }

    public void setEmptyViewBackgroundShape(ShapeDrawable shapeDrawable)
    {
        if (shapeDrawable != null)
        {
            // The panel gets a copy of the shape painted in the theme's list background colour,
            // while the empty view receives the original shape and the same colour; a null shape
            // leaves both unchanged.
            ShapeDrawable listBackgroundShapeDrawable = new ShapeDrawable(shapeDrawable.getShape());

            ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
            Integer listBackgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);
            listBackgroundShapeDrawable.getPaint().setColor(listBackgroundColor);

            this.setBackground(listBackgroundShapeDrawable);

            this._emptyView.setBackgroundShape(shapeDrawable, listBackgroundColor);
        }
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {

    }

    public void setPreventDrawingDividers(boolean preventDrawingDividers)
    {
        this._preventDrawingDividers = preventDrawingDividers;
    }

    @Override
    public void setScrollerPaddingTop(int paddingY)
    {

    }

    @Override
    public void setSelection(int position)
    {

    }

    @Override
    public void setSelector(Drawable selector)
    {

    }

    @Override
    public void showFastScroller(boolean show)
    {

    }

    @Override
    public void showIndexScroller(boolean show)
    {

    }

    @Override
    public void updateSections()
    {

    }


    protected void handleOnChanged()
    {
        this.createContent();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Each divider sits within the last pixels of its row's bounds rather than in space added
        // between rows.
        if(!this._preventDrawingDividers)
        {
            int width = this.getMeasuredWidth();

            if (_divider != null)
            {
                int top = 0;
                int count = _contentLayout.getChildCount();

                for (int i = 0; i < count; i++)
                {
                    View child = _contentLayout.getChildAt(i);
                    // Child bottoms are relative to the content layout, so its top is added; with
                    // content top 40, a row bottom of 100 and divider height 2, the divider covers
                    // y 138 to 140.
                    top = _contentLayout.getTop() + child.getBottom() - _dividerHeight;
                    _divider.setBounds(0, top, width, top + _dividerHeight);
                    _divider.draw(canvas);
                }

                // Draws once more at the last computed position; with no rows top is still 0, so
                // this divider lands at the top of the panel.
                _divider.setBounds(0, top, width, top + _dividerHeight);
                _divider.draw(canvas);
            }
        }
    }

    private void createContent()
    {
        int adapterCount;

        if (this._adapter == null)
        {
            adapterCount = 0;
        }
        else
        {
            adapterCount = this._adapter.getCount();
        }

        // The empty view shows exactly when there is no adapter or it has no rows.
        int emptyVie = adapterCount == 0 ? VISIBLE : GONE;
        this._emptyView.setVisibility(emptyVie);

        // With several view types a child at a position may be of the wrong type, so all rows are
        // dropped and built fresh instead of reused.
        if(_adapter != null && _adapter.getViewTypeCount() > 1)
        {
            this._contentLayout.removeAllViews();
        }
        else
        {
            int layoutCount = this._contentLayout.getChildCount();
            // Surplus children are removed from the front, highest index first so the remaining
            // indexes do not shift mid-loop; with 5 children and 3 rows, children 1 and 0 go and
            // the old children 2 to 4 become rows 0 to 2.
            int countToRemove = layoutCount - adapterCount;

            if (countToRemove > 0)
            {
                for (int i = countToRemove; i > 0; i--)
                {
                    this._contentLayout.removeViewAt(i - 1);
                }
            }
        }
        for (int i = 0; i < adapterCount; i++)
        {
            // Because rows are processed in order after the surplus is gone, a null convert view
            // means position i is past the last child, so a plain addView lands at index i.
            View convertView = this.getConvertView(i);
            View view = this._adapter.getView(i, convertView, this);

            // New views are added. When the adapter returns a view other than the convert view,
            // it replaces the row at that position.
            if (convertView == null)
            {
                this._contentLayout.addView(view);
            }
            else if (view != convertView)
            {
                this._contentLayout.removeViewAt(i);
                this._contentLayout.addView(view, i);
            }
        }
    }

    private View getConvertView(int position)
    {
        View convertView;
        int count = this._contentLayout.getChildCount();

        // Returns the existing child at the same position, or null when the layout has fewer
        // children than that.
        if (count > position)
        {
            convertView = this._contentLayout.getChildAt(position);
        }
        else
        {
            convertView = null;
        }

        return convertView;
    }

    private void initialize(Context context)
    {
        // Wraps its content height, so every row adds to the panel's height instead of scrolling.
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.setOrientation(VERTICAL);

        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
        Integer backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);
        this.setBackgroundColor(backgroundColor);
        // ViewGroups skip onDraw unless this flag is cleared; clearing it lets the hand-drawn
        // dividers appear.
        this.setWillNotDraw(false);

        this._contentLayout = new LinearLayout(context);
        this._contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        this._contentLayout.setOrientation(LinearLayout.VERTICAL);

        this._emptyView = new EmptyView(context);
        this._emptyView.setPadding(0, EmptyViewPadding, 0, EmptyViewPadding);
        this._emptyView.setVisibility(GONE);

        if (_divider != null)
        {
            // Seeds the divider height from the default divider; setDividerHeight can replace it
            // later.
            this.setDividerHeight(_divider.getIntrinsicHeight());
        }

        if(this._adapter instanceof ChoiceListCollectionAdapter)
        {
            this._preventDrawingDividers = ((ChoiceListCollectionAdapter)this._adapter).customSortViewEnabled();
        }
    }

}
