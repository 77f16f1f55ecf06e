/*
 * Lays out child controls as fixed-size tiles across pages, each page being a GridView child of
 * this ViewAnimator that shows one slice of a shared tile list through a TileScrollViewAdapter.
 * onMeasure works out how many columns and rows of tiles fit. When the per-page count or the
 * column count changes, it posts reorganize, which adds or removes GridViews to match the page
 * count and re-points each adapter at its slice. A horizontal swipe longer than the touch slop
 * moves to the next or previous page, and the horizontal scrollbar reflects the page index times
 * the view width.
 */
package zallatia.controls.tilescrollview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ViewAnimator;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.R;
import zallatia.controls.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TileScrollView extends ViewAnimator implements IControl, IControlContainer, IMenuSupport
{
	/**
	 * Random per instance and returned by getObjectId.
	 */
	private final UUID _guid;
	
	private final Context _context;
	
	/**
	 * This static field is shared by all instances, and each instance overwrites it in
	 * initialize.
	 */
	static
	{
		_touchSlop = 0;
	}
	
	private final List<MenuItem> _menuItems;
	
	/**
	 * The only layout position id that addInnerControl accepts; any other id throws.
	 */
	private static final int MenuControl = 1;
	
	private Unit _minHeight;
	private Unit _minWidth;
	
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	
	/**
	 * Tile views in display order, passed by reference to every page adapter, so adds and removes
	 * reach each page once its adapter is notified.
	 */
	private List<View> _elements;
	/**
	 * Only its emptiness is read: when non-empty, reorganize counts one extra page and keeps it at
	 * child 0.
	 */
	private List<View> _otherElements;
	
	/**
	 * Set at ACTION_DOWN and truncated to whole pixels by the int cast.
	 */
	private float _slideStartPosition;
	
	private static int _touchSlop;
	/**
	 * Tiles per page from the last onMeasure; while it is 0, reorganize does nothing.
	 */
	private int _elementsInGrid;
	private int _columnsAmount;
	
	private int _elementWidth;
	private int _elementHeight;
	
	/**
	 * Scaled once at class load; setElementWidth and setElementHeight override them per instance.
	 */
	private static final int DefaultElementHeight = DisplayMeasure.getInstance().scalePixelLength(130);
	private static final int DefaultElementWidth = DisplayMeasure.getInstance().scalePixelLength(77);
	
	/**
	 * _canBeEnabled gates the real state, while _enabled keeps the last requested value so
	 * setCanBeEnabled(true) can restore it.
	 */
	private boolean _canBeEnabled;
	private boolean _enabled;
	/**
	 * A non-null value locks the matching plain setter.
	 */
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	
	private Object _value;
	
	/**
	 * Pixel gaps between tiles, used in the fit calculation in onMeasure and handed to each
	 * GridView at the next reorganize.
	 */
	private int _columnSpacing;
	private int _rowSpacing;
	
	public TileScrollView(Context context)
	{
		super(context);
		_guid = UUID.randomUUID();
		_canBeEnabled = true;
		_context = context;
		_menuItems = new ArrayList<MenuItem>();
		_columnSpacing = DisplayMeasure.getInstance().scalePixelLength(24);
		_rowSpacing = DisplayMeasure.getInstance().scalePixelLength(17);
		_enabled = true;
		// initialize must run after _context is set, because it reads the context for the
		// scrollbar and the touch slop.
		initialize();
	}

	public TileScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_guid = UUID.randomUUID();
		_canBeEnabled = true;
		_context = context;
		_menuItems = new ArrayList<MenuItem>();
		_columnSpacing = DisplayMeasure.getInstance().scalePixelLength(24);
		_rowSpacing = DisplayMeasure.getInstance().scalePixelLength(17);
		_enabled = true;
		initialize();
	}
	
	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException
	{
		// The control must be a View, or the cast throws ClassCastException.
		View element = (View) control;
		ViewGroup.LayoutParams layoutParams = element.getLayoutParams();

		if (layoutParams != null)
		{
			element.setLayoutParams(new AbsListView.LayoutParams(_elementWidth, _elementHeight));
		}
		
		// A non-null position id marks an inner control such as a menu item, which is not added as
		// a tile.
		Integer layoutPositionId = controlLayoutInfo.getLayoutPositionId();
		
		if (layoutPositionId != null)
		{
			addInnerControl(layoutPositionId, control);
		}
		else
		{
			// The extended wrapper, not the control itself, is stored, which is why removeControl
			// falls back to the parent.
			element = ControlExtension.createExtendedView(getContext(), element);
					
			_elements.add(element);
		}
		
		// Posted so the page rebuild runs on the UI thread after the current work; each add queues
		// its own reorganize.
		post(new Runnable() 
        {
            public void run() 
            {
            	reorganize();
            }
        }); 
	}

	@Override
	public void clear()
	{
		// With no tiles the page count becomes 0, so reorganize removes every GridView; menu items
		// are kept.
		_elements.clear();
		reorganize();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent)
	{
		int action = motionEvent.getAction();
		
		switch(action)
		{
			case MotionEvent.ACTION_DOWN:

				_slideStartPosition = (int) motionEvent.getX();
				
				break;
				
			case MotionEvent.ACTION_UP:

				// Example: down at x=300 and up at x=200 gives move=-100; past the slop, a
				// leftward swipe shows the next page and a rightward one shows the previous page.
				float move = motionEvent.getX() - _slideStartPosition;
				
				if (Math.abs(move) > _touchSlop)
				{
					if (move < 0)
					{
						showNext();
					} 
					else
					{
						showPrevious();
					}
				}
				
				break;
				
			case MotionEvent.ACTION_CANCEL:
				
				break;
		}

		// The event is always passed on, so tiles still receive the touch even when the page
		// changes.
		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	public Unit getControlHeight()
	{
		// Measured pixels are converted to a dip length for the Unit.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}
	
	@Override
	public String getControlIdentifier()
	{
		return (String) getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String id)
	{
		setTag(R.id.controlIdentifier, id);
	}

	@Override
	public IControl getControlParent()
	{
		ViewParent parent = this.getParent();
		IControl result = null;
		
		if (parent instanceof IControl)
		{
			result = (IControl) parent;
		}
		
		return result;
	}
	
	@Override
	public Unit getControlWidth()
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	@Override
	public List<MenuItem> getMenuItems()
	{
		return _menuItems;
	}

	@Override
	public Unit getMinHeightAsUnit()
	{
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit()
	{
		return _minWidth;
	}
	
	@Override
	public UUID getObjectId()
	{
		return _guid;
	}
	@Override
	public OnActivityStateChanged getOnActivityStateChanged()
	{
		return null;
	}

	@Override
	public Object getValue()
	{
		return _value;
	}
	
	@Override
	public void setValue(Object value)
	{
		_value = value;
	}
	
	@Override
	public boolean isVisible()
	{
		// Only VISIBLE counts, so INVISIBLE and GONE both give false.
		return getVisibility() == VISIBLE ? true : false;
	}

	@Override
	public void setVisible(boolean value)
	{
		// Ignored while a hard-visible lock is set; hiding uses GONE so the view takes no space,
		// and listener exceptions are reported, not thrown.
		if (_hardVisible == null)
		{
			try
			{
				if (value)
				{
					setVisibility(TileScrollView.VISIBLE);
				}
				else
				{
					setVisibility(TileScrollView.GONE);
				}
				if (_visibleChanged != null)
				{
					_visibleChanged.visibleChanged(value);
				}
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}

	public void removeControl(IControl iControl)
	{
		View element = (View) iControl;
		// A wrapped tile is held as its wrapper, which is the control's parent.
		_elements.remove(_elements.contains(element) ? element : element.getParent());
		reorganize();
	}

	@Override
	public void setCanBeEnabled(boolean value)
	{
		_canBeEnabled = value;
		// When allowed again, the last requested state is restored rather than forcing enabled.
		if (_canBeEnabled)
		{
			enable(_enabled);
		}
		else
		{
			enable(false);
		}
	}

	public void setColumnSpacing(Integer value)
	{
		// Takes effect at the next reorganize; a null Integer throws NullPointerException when
		// unboxed.
		_columnSpacing = value;
	}
	
	public void setElementHeight(int height)
	{
		// Read by the next onMeasure and by later addControl calls; existing tiles keep their
		// layout params.
		_elementHeight = height;
	}

	public void setElementWidth(int width)
	{
		_elementWidth = width;
	}

	@Override
	public void setEnabled(boolean value)
	{
		// While locked, nothing changes; otherwise the request is remembered and applied only if
		// the control may be enabled.
		if (_hardEnabled == null)
		{
			_enabled = value;
			if (_canBeEnabled)
			{
				enable(value);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean value)
	{
		// The old lock is cleared, then the value is applied and locked.
		_hardEnabled = null;
		setEnabled(value);
		_hardEnabled = value;
	}

	@Override
	public void setHardVisible(Boolean value)
	{
		// setVisible runs before the lock is stored, so the value is applied unless an earlier
		// lock is still set.
		setVisible(value);
		_hardVisible = value;
	}

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		// minHeight must be non-null; its length is scaled to pixels for the view minimum.
		setMinimumHeight(DisplayMeasure.getInstance().scalePixelLength(_minHeight.getLength()));
	}
	
	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scalePixelLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged value)
	{
		_enabledChanged = value;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck external)
	{
		// do nothing not available for this control.
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged value)
	{
		_visibleChanged = value;
	}

	public void setRowSpacing(Integer value)
	{
		_rowSpacing = value;
	}
	
	@Override
	public void showNext()
	{
		int currentViewIdx = getDisplayedChild();
		
		// The guard stops the last page from wrapping round to the first, as plain ViewAnimator
		// would.
		if (currentViewIdx < getChildCount() - 1)
		{
			super.showNext();
		}
	}

	public void showPrevious()
	{
		int currentViewIdx = getDisplayedChild();
		
		if (currentViewIdx > 0)
		{
			super.showPrevious();
		}
	}

	@Override
	protected int computeHorizontalScrollOffset() 
	{
		int width = getWidth();
		int current = getDisplayedChild();
		
		// Example: width 480 on page 2 gives offset 960; with 3 pages the range is 1440, so the
		// thumb sits in the last third.
		int result = current * width;
 		
		return result;
	}

	@Override
	protected int computeHorizontalScrollRange() 
	{
		int width = getWidth();
		int gridCount = getChildCount();
		
		int result = width * gridCount;
		
		return result;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
		// Example: measured width 600 with tile 77 and spacing 24 gives 600/101 = 5 columns.
		int columnsAmount = getMeasuredWidth() / (_elementWidth + _columnSpacing);
		int i = getMeasuredHeight();
		
		// Example: height 400 and tile 130 start at 3 rows; 3*147-17=424 exceeds 400, so it drops
		// to 2 rows (277 fits), giving 10 tiles per page.
		int rowsAmount = i / _elementHeight;
		
		while (i < ((rowsAmount * (_elementHeight + _rowSpacing)) - _rowSpacing))
		{
			rowsAmount--;
		}
		
		int elementsInGrid = columnsAmount * rowsAmount;
		
		// Posting only on a change avoids rebuilding the pages on every measure pass.
		if (elementsInGrid != _elementsInGrid ||
			columnsAmount != _columnsAmount)
		{
			_elementsInGrid = elementsInGrid;
			_columnsAmount = columnsAmount;
			
			post(new Runnable() 
	        {
	            public void run() 
	            {
	            	reorganize();
	            }
	        }); 
		}
	}

	private void addInnerControl(int startPositionId, IControl control) throws LibraryException
	{
		switch(startPositionId)
		{
			case MenuControl:
				
				MenuItem menuItem = (MenuItem)control;
				_menuItems.add(menuItem);
				menuItem.setParent(this);
				
				break;
				
			default:			
				// Unknown ids throw with a translated error message.
				throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
		}
	}

	private void enable(boolean value)
	{
		// Calls the superclass directly, skipping this class's lock and gate checks; listener
		// exceptions are reported.
		super.setEnabled(value);
		try
		{
			if (_enabledChanged != null)
			{
				_enabledChanged.enabledChanged(value);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	private void initialize()
	{
		_elements = new ArrayList<View>();
		_otherElements = new ArrayList<View>();
		// Measures every page, not only the shown one, so the animator sizes to the largest page.
		setMeasureAllChildren(true);
		initializeScrollbar(_context);
		_elementWidth = DefaultElementWidth;
		_elementHeight = DefaultElementHeight;
		
		ViewConfiguration configuration = ViewConfiguration.get(_context);
        _touchSlop = configuration.getScaledTouchSlop();
	}
	
	private void initializeScrollbar(Context context)
	{
		// The styled attributes set up scrollbar drawing for this view and are recycled only after
		// initializeScrollbars has used them.
		TypedArray a = context.obtainStyledAttributes(null, R.styleable.OrigView);
        
        initializeScrollbars(a);
        
        a.recycle();
        setHorizontalScrollBarEnabled(true);
        setScrollbarFadingEnabled(false);
        // ViewGroups skip drawing by default, and the scrollbar needs the draw pass.
        setWillNotDraw(false);
	}
	
	private void reorganize()
	{
		// Until a measure fits at least one tile, no pages are built, which also avoids dividing
		// by zero below.
		if (_elementsInGrid == 0)
		{
			return;
		}
		
		// Ceiling division, with rows counting pages and columns the existing GridView children:
		// 23 tiles at 10 per page give (23+9)/10 = 3 pages.
		int rows = (_elements.size() + _elementsInGrid - 1) / _elementsInGrid;
		int columns = this.getChildCount();
		
		if (!_otherElements.isEmpty())
		{
			rows++;
		}
		
		if (rows < columns)
		{
			// Surplus pages are removed from the end, so the earlier pages keep their adapters.
			removeViews(rows, columns - rows);
		}
		else
		{
			for(int i = columns; i < rows; i++)
			{
				GridView gridView = new GridView(_context);
				
				gridView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				this.addView(gridView);
				
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(_columnsAmount);
		    	gridView.setHorizontalSpacing(_columnSpacing);
		    	gridView.setVerticalSpacing(_rowSpacing);
		    	// Each new page's adapter shares _elements and starts at its own page offset.
		    	gridView.setAdapter(new TileScrollViewAdapter(_elements, i * _elementsInGrid, _elementsInGrid));
			}
		}

		
		
		// When the extra page is reserved, tile pages start at child 1.
		int startIndex = _otherElements.isEmpty() ? 0 : 1;
		
		if (!_otherElements.isEmpty())
		{		
			GridView gridView = (GridView) this.getChildAt(0);
			TileScrollViewAdapter adapter = (TileScrollViewAdapter) gridView.getAdapter();
			
			gridView.setGravity(Gravity.CENTER);
			gridView.setNumColumns(_columnsAmount);
			gridView.setHorizontalSpacing(_columnSpacing);
			gridView.setVerticalSpacing(_rowSpacing);
			// Page 0's adapter is set to the first slice of tiles.
			adapter.setStartAndAmount(0, _elementsInGrid);
		}
		
		for(int i = startIndex; i < rows; i++)
		{
			GridView gridView = (GridView) this.getChildAt(i);
			TileScrollViewAdapter adapter = (TileScrollViewAdapter) gridView.getAdapter();
	    	
			gridView.setGravity(Gravity.CENTER);
			gridView.setNumColumns(_columnsAmount);
	    	gridView.setHorizontalSpacing(_columnSpacing);
	    	gridView.setVerticalSpacing(_rowSpacing);
	    	// Example: at 10 per page with startIndex 0, page 2 shows tiles 20 to 29; settings are
	    	// reapplied so a changed column count reaches the existing pages.
	    	adapter.setStartAndAmount((i - startIndex) * _elementsInGrid, _elementsInGrid);
		}
	}
}
