/*
 * Builds a bottom toolbar for a multi-row list that hosts filter, sort and quick-search buttons,
 * an optional quick search view and an optional quick filter view. It also holds a close-search
 * button, a stretching spacer, a clear-filters button and optional extra content at the right.
 * Each add or remove call rebuilds the child order through addViews and then recomputes visibility
 * through updateVisibility, which hides the whole bar when none of its parts is showing. When a
 * quick filter view or extra content is present, the quick search view is folded behind the search
 * button, and the search and close-search buttons swap it in and out. Filter views report changes
 * through one shared listener, which refreshes the filter icon and the clear button's enabled
 * state.
 */
package zallatia.controls.multirowlist.filter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.multirowlist.BottomBar;
import zallatia.controls.multirowlist.SlidingDrawerStyle;

public class FilterBottomBar extends BottomBar
{
	private ImageButton _filterButton;
	private ImageButton _sortButton;
	private ImageButton _quickSearchButton;
	private View _additionalRightContent;
	private LinearLayout _spacer;
	private ImageButton _closeQuickSearchButton;
	private FilterView _filterView;
	private QuickFilterView _quickFilterView;
	private QuickSearchView _quickSearchView;
	private ImageButton _filterClearButton;
	/**
	 * When true, the close-search button shows along with search, and closing search does not
	 * bring back the search button or the quick filter view.
	 */
	private boolean _closeQuickSearchAlwaysVisible;
	/**
	 * The caller's choice for the clear button; updateVisibility still hides it when there is no
	 * filter, sort or quick filter to clear.
	 */
	private boolean _filterClearButtonVisible = true;
	
	public FilterBottomBar(Context context)
	{
		super(context, DividerStyle.TurquoiseBlue);
		setBackgroundColor(CustomColor.FilterBottomBarBackground);
		
		_filterButton = new ImageButton(context);
		_sortButton = new ImageButton(context);
		_quickSearchButton = new ImageButton(context);
		
		_spacer = new LinearLayout(context);
		_closeQuickSearchButton = new ImageButton(context);
		_filterClearButton = new ImageButton(context);
		
		// The buttons must exist before initialize styles them and adds them through addViews.
		initialize();
	}
	
	public void addAdditionalRightContent(View view)
	{
		_additionalRightContent = view;
		
		// Extra content competes with the quick search view for space, so the view is collapsed
		// and reached through the search button; weight 1.0 lets it fill the row once opened.
		if (_quickSearchView != null)
		{
			_quickSearchButton.setVisibility(VISIBLE);
			_quickSearchView.setVisibility(GONE);
			_quickSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		
		addViews();
		updateVisibility();
	}
	
	/**
	 * A null argument stores null and changes nothing else, so removeQuickFilterView is the way to
	 * drop a view.
	 */
	public void addQuickFilterView(QuickFilterView quickFilterView)
	{
		_quickFilterView = quickFilterView;
		
		if (_quickFilterView != null)
		{
			// Uses the same listener as the full filter view, so changes in either one update the
			// filter icon and clear button.
			_quickFilterView.setOnFilterChanged(_filterChanged);
			
			if (_quickSearchView != null)
			{
				_quickSearchButton.setVisibility(VISIBLE);
				_quickSearchView.setVisibility(GONE);
				_quickSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			}
			
			addViews();
			updateVisibility();
		}
	}
	
	public void addQuickSearchView(QuickSearchView quickSearchView)
	{
		_quickSearchView = quickSearchView;
		
		if (_quickSearchView != null)
		{
			// With no quick filter or extra content, the quick search view is shown inline and the
			// search button is not needed.
			_quickSearchButton.setVisibility(GONE);
			_quickSearchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			_quickSearchView.setVisibility(VISIBLE);
			_quickSearchView.setBackgroundStyle(SlidingDrawerStyle.Black);
			
			addViews();
			updateVisibility();
		}
	}
	
	public boolean isQuickSearchViewVisible()
	{
		return _quickSearchView != null && _quickSearchView.isVisible();
	}
	
	public void removeQuickFilterView()
	{
		if (_quickFilterView != null)
		{
			// The old view is detached by addViews, which clears all children and re-adds only the
			// stored views; the quick search view returns inline.
			_quickFilterView = null;
			
			if (_quickSearchView != null)
			{
				_quickSearchButton.setVisibility(GONE);
				_quickSearchView.setVisibility(VISIBLE);
			}
			
			addViews();
			updateVisibility();
		}
	}
	
	public void setClearFilterButtonVisible(boolean visible)
	{
		_filterClearButtonVisible = visible;
		
		_filterClearButton.setVisibility(_filterClearButtonVisible ? VISIBLE : GONE);
		updateVisibility();
	}
	
	public void setCloseSearchButtonAlwaysVisible(boolean alwaysVisible)
	{
		_closeQuickSearchAlwaysVisible = alwaysVisible;
		
		addViews();
		updateVisibility();
	}
	
	public void setFilterView(FilterView filterView)
	{
		_filterView = filterView;
		// Dereferenced here, so the argument must not be null. It must also be set before
		// updateFilterBottomBar runs, because that method reads it without a check.
		_filterView.setOnFilterChanged(_filterChanged);
	}
	
	public void setFilterVisible(boolean visible)
	{
		_filterButton.setVisibility(visible ? VISIBLE : GONE);
		updateVisibility();
	}
	
	public void setQuickSearchFilterEnabled(boolean enable)
	{
		if (_quickFilterView != null)
		{
			_quickFilterView.setEnabled(enable);
		}
		
		if (_quickSearchView != null)
		{
			_quickSearchView.setEnabled(enable);
		}
		
		_quickSearchButton.setEnabled(enable);
		// Disabled buttons are dimmed to half opacity.
		_quickSearchButton.setAlpha(enable ? 1.0f : 0.5f);
		
		_closeQuickSearchButton.setEnabled(enable);
		_closeQuickSearchButton.setAlpha(enable ? 1.0f : 0.5f);
	}
	
	public void setSearchVisible(boolean visible)
	{
		// The inline search view may only show when neither the quick filter view nor the extra
		// content is visible; otherwise the search button stands in for it.
		boolean quicOrAdditionalVisible = (_quickFilterView != null && _quickFilterView.isVisible())
				|| (_additionalRightContent != null && _additionalRightContent.getVisibility() == VISIBLE);
		
		if (_quickSearchView != null)
		{
			_quickSearchView.setVisibility((visible && !quicOrAdditionalVisible) ? VISIBLE : GONE);
			
			_quickSearchButton.setVisibility((visible && !_quickSearchView.isVisible()) ? VISIBLE : GONE);
		}
		
		// The close control only accompanies search when it is configured as always visible.
		_closeQuickSearchButton.setVisibility(visible && _closeQuickSearchAlwaysVisible ? VISIBLE : GONE);
		
		updateVisibility();
	}
	
	public void setSortEnable(boolean visible)
	{
		// Only the sort button's enabled state changes; its visibility is left as it is.
		_sortButton.setEnabled(visible);
	}
	
	public void setSortFilterVisible(boolean visible)
	{
		_filterButton.setVisibility(visible ? VISIBLE : GONE);
		_sortButton.setVisibility(visible ? VISIBLE : GONE);
		
		updateVisibility();
	}
	
	public void updateFilterBottomBar()
	{
		int activeFiltersCount = _filterView.getActiveFilterCount();
		boolean enableClearFilters = _quickFilterView != null && _quickFilterView.enableClearAllFiltersButton();
		
		// Enabled when the full filter view is visible with at least one active, clearable filter,
		// or when the quick filter view asks for it. For example, two active filters on a hidden
		// filter view with no quick filter leave it disabled.
		boolean clearButtonEnabled = (_filterView.existsActriveFilterClearEnabled() && _filterView.getVisibility() == VISIBLE && activeFiltersCount > 0) || enableClearFilters;
		
		int icoFilterButton = activeFiltersCount > 0 ? R.drawable.ico_filter_active : R.drawable.ico_filter;
		// Any active filter switches the filter button to its filtered state and active icon.
		_filterButton.setFiltered(activeFiltersCount > 0);
		_filterButton.setImageResource(icoFilterButton);
		_filterClearButton.setEnabled(clearButtonEnabled);
	}
	
	protected void handleFilterChanged()
	{
		updateFilterBottomBar();
	}
	
	private OnFilterChanged _filterChanged = new OnFilterChanged()
	{
		@Override
		public void changed() throws Exception
		{
			handleFilterChanged();
		}
	};
	
	private void addViews()
	{
		// Removing all children first keeps the order fixed: filter, sort, search button, search
		// view, quick filter, close-search, spacer, clear, then extra content at the right edge.
		_content.removeAllViews();
		
		_content.addView(_filterButton);
		_content.addView(_sortButton);
		_content.addView(_quickSearchButton);
		
		if (_quickSearchView != null)
		{
			_content.addView(_quickSearchView);
		}
		
		if (_quickFilterView != null)
		{
			_content.addView(_quickFilterView);
		}
		
		_content.addView(_closeQuickSearchButton);
		_content.addView(_spacer);
		
		_content.addView(_filterClearButton);
		
		if (_additionalRightContent != null)
		{
			_content.addView(_additionalRightContent);
		}
	}
	
	private void initialize()
	{
		_filterButton.setButtonStyle(ButtonStyle.BlackMini);
		_filterButton.setScaleType(ImageView.ScaleType.CENTER);
		_filterButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT));
		_filterButton.setImageResource(R.drawable.ico_filter);
		_filterButton.setOnClickListener(_onFilterButtonClickListener);
		_filterButton.setFilteredStateAvailable(true);
		
		_sortButton.setButtonStyle(ButtonStyle.BlackMini);
		_sortButton.setScaleType(ImageView.ScaleType.CENTER);
		_sortButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT));
		_sortButton.setImageResource(R.drawable.ico_sort);
		_sortButton.setOnClickListener(_onSortButtonClickListener);
		
		_quickSearchButton.setButtonStyle(ButtonStyle.BlackMini);
		_quickSearchButton.setScaleType(ImageView.ScaleType.CENTER);
		_quickSearchButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT));
		_quickSearchButton.setImageResource(R.drawable.ico_search);
		_quickSearchButton.setOnClickListener(_onQuickSearchButtonClickListener);
		
		_closeQuickSearchButton.setButtonStyle(ButtonStyle.BlackMini);
		_closeQuickSearchButton.setVisibility(GONE);
		_closeQuickSearchButton.setScaleType(ImageView.ScaleType.CENTER);
		_closeQuickSearchButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT));
		_closeQuickSearchButton.setImageResource(R.drawable.ico_search_close);
		_closeQuickSearchButton.setOnClickListener(_onCloseQuickSearchButtonClickListener);
		
		_spacer.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 1.0 lets the spacer take the free width, pushing the clear button and extra
		// content to the right.
		_spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		_spacer.setVisibility(VISIBLE);
		
		_filterClearButton.setButtonStyle(ButtonStyle.BlackMini);
		_filterClearButton.setVisibility(VISIBLE);
		_filterClearButton.setEnabled(true);
		_filterClearButton.setScaleType(ImageView.ScaleType.CENTER);
		_filterClearButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT));
		_filterClearButton.setImageResource(R.drawable.ico_erase);
		_filterClearButton.setOnClickListener(_onFilterClearButtonClickListener);
		
		addViews();
	}
	
	private View.OnClickListener _onFilterButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (_filterView != null)
			{
				_filterView.openCloseFilter();
			}
		}
	};
	
	private View.OnClickListener _onSortButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (_filterView != null)
			{
				_filterView.openCloseSort();
			}
		}
	};
	
	private View.OnClickListener _onFilterClearButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both filter views are cleared, and an exception from either goes to ExceptionHandler
			// instead of escaping the click.
			try
			{
				if (_filterView != null)
				{
					_filterView.handleClearFilters();
				}
				if (_quickFilterView != null)
				{
					_quickFilterView.handleClearAllFilter();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	private View.OnClickListener _onQuickSearchButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opening search hides the quick filter view and the extra content so the search view
			// can take their space, and shows the close-search button.
			_quickSearchButton.setVisibility(GONE);
			if (_quickFilterView != null)
			{
				_quickFilterView.setVisibility(GONE);
			}
			
			if (_additionalRightContent != null)
			{
				_additionalRightContent.setVisibility(GONE);
			}
			
			_closeQuickSearchButton.setVisibility(VISIBLE);
			
			if (_quickSearchView != null)
			{
				_quickSearchView.setVisibility(VISIBLE);
				_quickSearchView.requestFocus();
			}
			
			if (_quickFilterView != null)
			{
				_quickFilterView.requestFocus();
			}
			
			updateVisibility();
		}
	};
	
	private View.OnClickListener _onCloseQuickSearchButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Reverses opening search: the extra content returns and the search text is cleared
			// before the view is hidden. A failure to clear is handled, so the view still closes.
			_closeQuickSearchButton.setVisibility(GONE);
			
			if (_additionalRightContent != null)
			{
				_additionalRightContent.setVisibility(VISIBLE);
			}
			
			if (_quickSearchView != null)
			{
				try
				{
					_quickSearchView.clearSearchText();
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
				
				_quickSearchView.setVisibility(GONE);
			}
			
			// With the always-visible flag set, the search button and the quick filter view stay
			// hidden here.
			if (_closeQuickSearchAlwaysVisible)
			{
				_quickSearchButton.setVisibility(GONE);
			}
			else
			{
				_quickSearchButton.setVisibility(VISIBLE);
				
				if (_quickFilterView != null)
				{
					_quickFilterView.setVisibility(VISIBLE);
				}
			}
			
			updateVisibility();
		}
	};
	
	private void updateVisibility()
	{
		// The bar counts as visible if any button or quick view is showing; the clear button and
		// extra content are added below.
		boolean visible = _filterButton.isVisible() || _sortButton.isVisible() || _quickSearchButton.isVisible() || _closeQuickSearchButton.isVisible();
		boolean spacerVisible = true;
		// The clear button is only offered when there is something to clear: the filter or sort
		// button is showing, or a quick filter view is attached.
		boolean clearButtonVisible = _filterButton.isVisible() || _sortButton.isVisible() || _quickFilterView != null;
		
		if (_quickSearchView != null)
		{
			visible = visible || _quickSearchView.isVisible();
			// A visible quick search or quick filter view takes the spare width, so the spacer is
			// dropped.
			spacerVisible = spacerVisible && !_quickSearchView.isVisible();
		}
		
		if (_quickFilterView != null)
		{
			visible = visible || _quickFilterView.isVisible();
			spacerVisible = spacerVisible && !_quickFilterView.isVisible();
		}
		
		_spacer.setVisibility(spacerVisible ? VISIBLE : GONE);
		
		_filterClearButton.setVisible(_filterClearButtonVisible && clearButtonVisible);
		
		visible = visible || (_filterClearButtonVisible && clearButtonVisible)
				|| (_additionalRightContent != null && _additionalRightContent.getVisibility() == VISIBLE);
		
		// Worked: with filter, sort and search buttons hidden, no quick views and no extra
		// content, every term is false and the bar becomes GONE.
		setVisibility(visible ? VISIBLE : GONE);
	}
}
