/*
 * Builds a tab control on top of an Android TabHost whose pages are TabPage views, and switches
 * among them. addPage registers each page with the shared TabFactory content source and gives it
 * an indicator view from TabPageFactory. It keeps _pagesList, _indicators and the TabHost tabs in
 * the same order, so a page's index equals its position. Page changes can come from indicator
 * taps, drop-down menu items, swipes on the frame or setCurrentTab, and they run through the
 * TabHost change listener into tabPageChanged and setupPageAfterSwitch. Those two update selection
 * listeners, the window title, the action bar icon and the keyboard. The tabs style chosen by
 * setTabsStyle decides how later pages are built and where the indicator strip sits.
 */
package zallatia.controls.tab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.Debug;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.ScrollPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.DropdownMenu;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.settings.TabSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tab extends LinearLayout implements IControl, IControlContainer, IMenuSupport, IMargin {

    /**
     * Layout position id that addControl routes to addInnerControl; that method turns any other
     * non-null id into a LibraryException.
     */
    private final static int MenuControl = 1;
    /**
     * Radio group shared by all drop-down page items, so checking one unchecks the others.
     */
    private final static int MenuSelectViewRadioGroupId = 1;

    /**
     * Both strip heights are 45 scaled by DisplayMeasure; the setup...Background methods add the
     * divider drawable's height to them.
     */
    private final static int ActionBarTabsHeight = DisplayMeasure.getInstance().scalePixelLength(45);
    private final static int BottomTabsHeight = DisplayMeasure.getInstance().scalePixelLength(45);
    /**
     * setupPageAfterSwitch clears the window title when a page indicator contains this translated
     * text.
     */
    private final static String DashboardText = Dictionary.getInstance().translate("fd735ab2-a650-404f-8a1d-d992bc08cef9", "Dashboard", ContextType.UserMessage);
    /**
     * In ToggleButtons style this padding goes both above and below the tab widget.
     */
    private final static int ToggleButtonsPadding = DisplayMeasure.getInstance().scalePixelLength(6);

    private final UUID _guid = UUID.randomUUID();
    private final List<MenuItem> _menuItems = new ArrayList<>();
    /**
     * _canBeEnabled gates the enabled state, while _enabled keeps the last requested value so
     * setCanBeEnabled(true) can restore it.
     */
    private boolean _canBeEnabled = true;
    /**
     * Holds the tag of the selected page, set by tabPageChanged and read by isTabSelected; it
     * stays empty until the first change.
     */
    private String _currentSelectedPosition = "";
    private boolean _enabled = true;
    /**
     * When non-null, setEnabled ignores ordinary calls; setHardEnabled sets it.
     */
    private Boolean _hardEnabled;
    /**
     * When non-null, setVisible ignores ordinary calls; setHardVisible sets it.
     */
    private Boolean _hardVisible;
    /**
     * Created only by setTabsStyle in DropDownListOnActionBar style, and placed first in
     * _menuItems.
     */
    private DropdownMenu _selectViewMenuItem;
    private Bitmap _dropDownListIcon;
    private String _tabHostTitle;
    /**
     * Applies only in ActionBarTabs and ToggleButtons styles, where the strip is hidden while
     * exactly one page indicator is visible.
     */
    private boolean _hideTabIndicatorIfOnlyOne;
    private HorizontalScrollView _horizontalScrollView;
    private TabFrameLayout _frameLayout;
    private TabWidget _tabWidget;
    private LinearLayout _tabsLayout;
    private LinearLayout _tabHostLayout;
    private TabHost _tabHost;
    private TabPageFactory _tabPageFactory;
    private ControlStyle _controlStyle;
    /**
     * Set only for the BottomTabs style; reorganizeTabs then places the strip below the page
     * frame.
     */
    private boolean _bottomTabs;
    /**
     * Indicator views in page order, so position i holds the indicator of _pagesList.get(i), which
     * onDraw relies on.
     */
    private List<View> _indicators = new ArrayList<>();
    private TabFactory _factory;
    private List<TabHost.OnTabChangeListener> _tabChangeListeners;
    private List<OnSelectedChanged> _selectedChangedCollection;
    /**
     * Tag of the previous selection, so selection listeners fire only when the tag actually
     * changes.
     */
    private String _lastSelectedPosition = "";
    private OffsetValue _margin;
    private Unit _minHeight;
    private Unit _minWidth;
    private IControl.OnEnabledChanged _enabledChanged;
    private List<TabPage> _pagesList = new ArrayList<>();
    private TabsStyle _tabsStyle = TabsStyle.Normal;
    private boolean _pagesUpdateWindowTitle;
    /**
     * Null means setLayoutParams passes the given parameters through without adding a weight.
     */
    private Float _weight;
    private OnVisibleChanged _visibleChanged;
    private OnWindowVisibilityChanged _windowVisibilityChanged;
    protected InputMethodManager _inputMethodManager;
    private boolean _childrenUpdateActionBarInfo;

    private final Context _context;
    private Object _value;

    /**
     * Registered on the TabHost in initialize. Internal handling runs before the external
     * listeners. The scroll panel reset is posted, so it runs on a later turn of the UI thread's
     * message queue instead of inside the tab change.
     */
    private final TabHost.OnTabChangeListener _itemClick = new TabHost.OnTabChangeListener() {
        public void onTabChanged(final String tabIndicator) {
            try {
                tabPageChanged(tabIndicator);

                if (_tabChangeListeners != null) {
                    for (TabHost.OnTabChangeListener onTabChangeListener : _tabChangeListeners) {
                        onTabChangeListener.onTabChanged(tabIndicator);
                    }
                }

                final View view = _tabHost.getCurrentView();
                final ScrollPanel scrollPanel = findScrollPanel(view);

                if (scrollPanel != null) {
                    post(new Runnable() {
                        public void run() {
                            scrollPanel.scrollTo(0, 0);
                        }
                    });
                }
            } catch (Exception ex) {
                // Exceptions go to the shared handler, so a failing listener does not propagate
                // into TabHost.
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Both constructors build the whole view hierarchy through initialize, with the style left at
     * Normal.
     */
    public Tab(Context context) {
        super(context);
        _context = context;

        initialize();
    }

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        initialize();
    }

    /**
     * A non-null layout position id marks an inner control such as a menu item. Otherwise the
     * control must be a TabPage, or the cast throws ClassCastException.
     */
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws Exception {
        Integer position = controlLayoutInfo.getLayoutPositionId();

        if (position != null) {
            addInnerControl(position, control);
        } else {
            TabPage page = (TabPage) control;
            addPage(page.getIndicator(), page);
        }
    }

    /**
     * Null is ignored and the list is created on first use. There is no duplicate check, so a
     * listener added twice is called twice.
     */
    public void addOnSelectedChanged(OnSelectedChanged selectedChanged) {
        if (selectedChanged != null) {
            if (_selectedChangedCollection == null) {
                _selectedChangedCollection = new ArrayList<>();
            }

            _selectedChangedCollection.add(selectedChanged);
        }
    }

    /**
     * The page name doubles as the TabHost tag and the factory key, and it defaults to "Page N"
     * with N = current count + 1. For example, with two pages already added, an unnamed page
     * becomes "Page 3" at index 2. The indicator and menu item are built from the current
     * _tabsStyle, so setTabsStyle must come before pages are added. Returns the new indicator's
     * position in the widget.
     */
    public int addPage(String name, final TabPage page) throws Exception {
        final int currentTabIndex = _factory.count();
        final StringBuilder tabNameBuilder = new StringBuilder();

        if (name == null || name.isEmpty()) {
            tabNameBuilder.append("Page ");
            tabNameBuilder.append(currentTabIndex + 1);
        } else {
            tabNameBuilder.append(name);
        }

        final String tabName = tabNameBuilder.toString();

        // The name is stored on the page before registration so the factory key, the page
        // indicator and the TabSpec tag all agree.
        page.setIndicator(tabName);
        _factory.addPage(tabName, page);
        page.setIndex(currentTabIndex);

        TabHost.TabSpec tabSpec = _tabHost.newTabSpec(tabName);
        // The same factory serves as the content source for every tab.
        tabSpec.setContent(_factory);

        page.setTabHost(_tabHost);

        // The indicator view is kept in three places: on the page, in _indicators at the page's
        // position, and in the TabSpec.
        View view = _tabPageFactory.getPageView(_tabsStyle, page);
        page.setView(view);
        _indicators.add(view);
        tabSpec.setIndicator(view);

        _tabHost.addTab(tabSpec);
        _pagesList.add(page);

        // In drop-down style each page also gets a radio menu item; only the first page's item
        // starts checked. A click selects the tab by tag and also calls tabPageChanged directly.
        if (_tabsStyle == TabsStyle.DropDownListOnActionBar && _selectViewMenuItem != null) {
            final MenuItem menuItem = new MenuItem(_context);
            menuItem.setName(tabName);
            menuItem.setImage(page.getImage());
            menuItem.setRadioGroupId(MenuSelectViewRadioGroupId);
            menuItem.setIsRadioButton(true);
            menuItem.setChecked(currentTabIndex == 0);
            menuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        _tabHost.setCurrentTabByTag(tabName);
                        tabPageChanged(tabName);
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
            });
            // Showing or hiding a page's menu item adds it to or removes it from the drop-down,
            // then re-evaluates whether the drop-down itself is shown.
            menuItem.setOnVisibleChanged(new IControl.OnVisibleChanged() {
                @Override
                public void visibleChanged(boolean value) throws Exception {
                    if (value) {
                        _selectViewMenuItem.addMenuItem(menuItem);
                    } else {
                        _selectViewMenuItem.removeMenuItem(menuItem);
                    }
                    hideSelectViewMenu();
                }
            });
            page.setDropDownIndicatorMenuItem(menuItem);
            _selectViewMenuItem.addMenuItem(menuItem);

            // Once this page's item has been added, the drop-down is shown only if it holds more
            // than one item.
            hideSelectViewMenu();
        } else if ((_tabsStyle == TabsStyle.ActionBarTabs || _tabsStyle == TabsStyle.ToggleButtons) && _hideTabIndicatorIfOnlyOne) {
            int visiblePages = 0;
            int firstVisiblePageIndex = -1;

            for (TabPage tabPage : _pagesList) {
                if (tabPage.getView().getVisibility() == View.VISIBLE) {
                    visiblePages++;
                    if (firstVisiblePageIndex == -1) {
                        firstVisiblePageIndex = tabPage.getIndex();
                    }
                }
            }
            if (firstVisiblePageIndex > -1) {
                if (_tabHost.getCurrentTab() != firstVisiblePageIndex) {
                    setCurrentTab(firstVisiblePageIndex);
                }
            }

            int i = visiblePages == 1 ? GONE : VISIBLE;
            _tabsLayout.setVisibility(i);
        }

        // The new tab's indicator is the last widget child, so this equals its index.
        return _tabWidget.getChildCount() - 1;
    }

    /**
     * Only the factory's pages are cleared; _pagesList, _indicators and the TabHost tabs are left
     * as they are.
     */
    public void clear() {
        _factory.clear();
    }

    public boolean getChildrenUpdateActionBarInfo() {
        return _childrenUpdateActionBarInfo;
    }

    public void setChildrenUpdateActionBarInfo(boolean updateInfo) {
        _childrenUpdateActionBarInfo = updateInfo;
    }

    @SuppressWarnings("deprecation")
    public Unit getControlHeight() {
        // Converts the measured pixel height through scaleDipLength, so the value is 0 before the
        // first measure pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    public String getControlIdentifier() {
        // The identifier is kept as a view tag under R.id.controlIdentifier.
        return (String) getTag(R.id.controlIdentifier);
    }

    public void setControlIdentifier(String id) {
        setTag(R.id.controlIdentifier, id);
    }

    /**
     * Returns null when the direct parent is not an IControl.
     */
    public IControl getControlParent() {
        IControl result = null;

        ViewParent parent = getParent();

        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    /**
     * Returns null while the TabHost has no current view; otherwise the current view is cast to
     * TabPage.
     */
    public TabPage getCurrentPage() {
        TabPage currentPage = null;
        View view = _tabHost.getCurrentView();

        if (view != null) {
            currentPage = (TabPage) view;
        }

        return currentPage;
    }

    public boolean getHideTabIndicatorIfOnlyOne() {
        return _hideTabIndicatorIfOnlyOne;
    }

    public void setHideTabIndicatorIfOnlyOne(boolean hide) {
        _hideTabIndicatorIfOnlyOne = hide;
    }

    /**
     * The internal list itself is returned, so changes made by callers affect this control.
     */
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    public UUID getObjectId() {
        return _guid;
    }

    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public List<TabPage> getPagesList() {
        return _pagesList;
    }

    public boolean getPagesUpdateWindowTitle() {
        return _pagesUpdateWindowTitle;
    }

    public void setPagesUpdateWindowTitle(boolean updateWindowTitle) {
        _pagesUpdateWindowTitle = updateWindowTitle;
    }

    public List<View> getPagesViews() {
        List<View> pages = _factory.getPagesViews();

        return pages;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    /**
     * Counts pages by their own isIndicatorViewVisible flag, not by the indicator views in the
     * widget.
     */
    public int getVisiblePageIndicatorsCount() {
        int visiblePagesCount = 0;

        for (TabPage tabPage : _pagesList) {
            if (tabPage.isIndicatorViewVisible()) {
                visiblePagesCount++;
            }
        }

        return visiblePagesCount;
    }

    public boolean isTabSelected(String tabIndicator) {
        boolean result = _currentSelectedPosition.equals(tabIndicator);

        return result;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Ignored entirely while a hard visibility is set; the visibility listener is notified only
     * when the change is applied.
     */
    public void setVisible(boolean visible) {
        Boolean b = _hardVisible;

        try {
            if (b == null) {
                if (visible) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Pages that show an amount are refreshed with their old context data. Pages flagged for
     * visibility reload are refreshed, and their visibility is compared before and after. Only if
     * some visibility changed is the strip re-evaluated, and here the first visible page is
     * selected only when it is the sole visible one.
     */
    public void refreshTabPages() throws Exception {
        boolean visiblilityChanged = false;

        for (TabPage page : _pagesList) {
            if (page.showAmount()) {
                page.refreshWithOldContextData();
            }
            if (page.isNeedReloadVisibility()) {
                int visibility = page.getVisibility();
                page.refresh();
                if (visibility != page.getVisibility()) {
                    visiblilityChanged = true;
                }
            }

        }

        if (visiblilityChanged) {
            if ((_tabsStyle == TabsStyle.ActionBarTabs || _tabsStyle == TabsStyle.ToggleButtons) && _hideTabIndicatorIfOnlyOne) {
                int visiblePages = 0;
                int firstVisiblePageIndex = -1;

                for (TabPage tabPage : _pagesList) {
                    if (tabPage.getView().getVisibility() == View.VISIBLE) {
                        visiblePages++;
                        if (firstVisiblePageIndex == -1) {
                            firstVisiblePageIndex = tabPage.getIndex();
                        }
                    }
                }
                if (visiblePages == 1 && firstVisiblePageIndex > -1) {
                    if (_tabHost.getCurrentTab() != firstVisiblePageIndex) {
                        setCurrentTab(firstVisiblePageIndex);
                    }
                }

                int i = visiblePages == 1 ? GONE : VISIBLE;
                _tabsLayout.setVisibility(i);
            }
        }
    }

    /**
     * The control must be a TabPage. The current tab and the removed position are read before any
     * list changes so the selection can be adjusted afterwards.
     */
    public void removeControl(IControl control) {
        TabPage page = (TabPage) control;
        int currentTab = _tabHost.getCurrentTab();
        int removedIndex = _pagesList.indexOf(page);

        _factory.removePage(page.getIndicator());
        _pagesList.remove(page);
        _indicators.remove(page.getView());

        if (_selectViewMenuItem != null && page.getDropDownIndicatorMenuItem() != null) {
            _selectViewMenuItem.removeMenuItem(page.getDropDownIndicatorMenuItem());
            hideSelectViewMenu();
        }

        // TabHost cannot remove a single tab, so its tabs are cleared and the remaining pages
        // added again, each with its position as index.
        _tabHost.clearAllTabs();
        for (int i = 0; i < _pagesList.size(); i++) {
            TabPage tabPage = _pagesList.get(i);
            tabPage.setIndex(i);
            TabHost.TabSpec tabSpec = _tabHost.newTabSpec(tabPage.getIndicator());
            tabSpec.setContent(_factory);
            tabSpec.setIndicator(tabPage.getView());
            _tabHost.addTab(tabSpec);
        }

        // Keeps the same page selected when an earlier page goes away. For example, with tabs 0 to
        // 3, current 2 and tab 0 removed, current becomes 1. The value is then clamped to the last
        // index; only indices above 0 are set explicitly.
        if (removedIndex > -1 && removedIndex < currentTab) {
            currentTab--;
        }
        currentTab = Math.min(currentTab, _pagesList.size() - 1);
        if (currentTab > 0) {
            setCurrentTab(currentTab);
        }
    }

    /**
     * False forces the control disabled without losing _enabled; true re-applies the last
     * requested state.
     */
    public void setCanBeEnabled(final boolean value) {
        _canBeEnabled = value;
        if (_canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }
    }

    /**
     * setupPageAfterSwitch runs right after the switch. When the index really changes, TabHost
     * also calls the change listener, whose tabPageChanged runs setupPageAfterSwitch again.
     */
    public void setCurrentTab(int currentTab) {
        _tabHost.setCurrentTab(currentTab);
        setupPageAfterSwitch();
    }

    /**
     * With a null bitmap nothing changes. Otherwise the icon is stored for a drop-down created
     * later by setTabsStyle, and applied to one that already exists.
     */
    public void setDropDownListIcon(Bitmap bitmap) {
        _dropDownListIcon = bitmap;

        if (_dropDownListIcon != null) {
            if (_selectViewMenuItem != null) {
                _selectViewMenuItem.setImage(_dropDownListIcon);
            }
        }
    }

    /**
     * Ignored while a hard value is set. The request is always stored but applied only if
     * _canBeEnabled allows it.
     */
    public void setEnabled(final boolean enabled) {
        if (_hardEnabled == null) {
            _enabled = enabled;
            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    /**
     * The lock is cleared first so setEnabled applies the new value, then the lock is stored so
     * later ordinary calls are ignored.
     */
    public void setHardEnabled(final Boolean enabled) {
        _hardEnabled = null;

        setEnabled(enabled);

        _hardEnabled = enabled;
    }

    /**
     * setVisible runs before the new value is stored, so it applies only if no hard value was
     * already in force; the new value is stored either way.
     */
    public void setHardVisible(final Boolean visible) {
        setVisible(visible);

        _hardVisible = visible;
    }

    /**
     * Hiding removes the page frame background; showing restores the theme's page view background
     * color.
     */
    public void setHideBackground(boolean hide) {
        if (hide) {
            _frameLayout.setBackground(null);
        } else {
            _frameLayout.setBackgroundColor((Integer) _controlStyle.getProperty(PropertyType.PageViewBackgroundColor));
        }
    }

    /**
     * A weight replaces the parameters with new LinearLayout ones. A stored margin is then written
     * onto them when they support margins.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams params1 = setupLayoutParams(params);

        if (_margin != null) {
            if (params1 instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params1;
                marginParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
            }
        }

        super.setLayoutParams(params1);
    }

    public void setMargin(OffsetValue margin) {
        _margin = margin;
    }

    /**
     * The unit is kept for getMinHeightAsUnit and applied as a minimum height in pixels scaled by
     * scaleDipLength.
     */
    @SuppressWarnings("deprecation")
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @SuppressWarnings("deprecation")
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    /**
     * A listener is added only once; these run after the control's own tab change handling.
     */
    public void setOnTabChangeListener(TabHost.OnTabChangeListener tabChangeListener) {
        if (_tabChangeListeners == null) {
            _tabChangeListeners = new ArrayList<>();
        }

        if (!_tabChangeListeners.contains(tabChangeListener)) {
            _tabChangeListeners.add(tabChangeListener);
        }
    }

    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged) {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    /**
     * Read only when setTabsStyle first creates the drop-down, so it must be set before switching
     * to DropDownListOnActionBar.
     */
    public void setTabHostTitle(String text) {
        _tabHostTitle = text;
    }

    public void setTabPageHeight(int height) {
        _tabPageFactory.setTabPageHeight(height);
    }

    public void setTabPageWidth(int width) {
        _tabPageFactory.setTabPageWidth(width);
    }

    /**
     * Reloads the theme style for the new tabs style and resets bottom placement, widget padding
     * and strip gravity. For example, ToggleButtons gives 6 scaled pixels above and below the
     * widget and centres the strip horizontally. Indicator views that already exist are not
     * rebuilt.
     */
    public void setTabsStyle(TabsStyle style) {
        _tabsStyle = style;
        _controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Tab, _tabsStyle.getValue());
        _bottomTabs = false;
        int topPadding = 0;
        int bottomPadding = 0;
        int gravity = Gravity.START;

        switch (_tabsStyle) {
            case Normal:
                topPadding = TabSettings.TabPagesTopPadding;
                break;
            case ToggleButtons:
                bottomPadding = ToggleButtonsPadding;
                topPadding = ToggleButtonsPadding;
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case BottomTabs:
                _bottomTabs = true;
                topPadding = 3;
                gravity = Gravity.CENTER;
                setupBottomTabsBackground();
                break;
            case ActionBarTabs:
                setupActionBarTabsBackground();
                // For ActionBarTabs, this control's own padding is cleared as well as the
                // widget's.
                setPadding(0, 0, 0, 0);
                break;
            // The drop-down is created at most once and inserted at index 0, ahead of menu items
            // added through addControl.
            case DropDownListOnActionBar: {
                if (_selectViewMenuItem == null) {
                    _selectViewMenuItem = new DropdownMenu(_context);
                    if (_dropDownListIcon != null) {
                        _selectViewMenuItem.setImage(_dropDownListIcon);
                    }
                    _selectViewMenuItem.setName(_tabHostTitle);
                    _menuItems.add(0, _selectViewMenuItem);
                }
                break;
            }
        }

        _tabWidget.setPadding(0, topPadding, 0, bottomPadding);
        // All children are removed so reorganizeTabs can re-add the strip and frame in the order
        // the new style needs.
        _tabHostLayout.removeAllViews();

        reorganizeTabs();
        _tabsLayout.setGravity(gravity);
    }

    /**
     * The weight is applied at once only if layout parameters already exist; otherwise it waits
     * for the next setLayoutParams.
     */
    public void setWeight(float weight) {
        _weight = weight;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            setLayoutParams(params);
        }
    }

    /**
     * Centres the current indicator in the horizontal scroll view when it lies past the middle of
     * this control.
     */
    protected void ensureTabIsVisible() {
        View view = _tabHost.getCurrentTabView();
        int tabRight = view.getRight();
        int tabLeft = view.getLeft();
        int tabTop = view.getTop();
        int viewWidth = view.getWidth();
        int width = getWidth();
        int center = width / 2;
        int viewCenter = viewWidth / 2;
        int left;

        // Scroll so that a tab lying past the middle ends up centred.
        if (tabLeft < 0) {
            left = 0;
        } else if (tabLeft > center) {
            // Example: width 800 gives center 400; a tab from 500 to 700 has viewCenter 100, so
            // left = 700 - 400 - 100 = 200, and the tab then shows from 300 to 500, centred on
            // 400.
            left = tabRight - center - viewCenter;
        } else {
            left = 0;
        }

        _horizontalScrollView.smoothScrollTo(left, tabTop);
    }

    /**
     * In ToggleButtons style, when exactly one of several pages is visible, that page's indicator
     * gets the round toggle background. Indicators here are expected to be TextViews.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (_tabsStyle == TabsStyle.ToggleButtons) {
            int visiblePages = 0;
            int i = 0;
            int visibleIndex = -1;

            for (TabPage tapPage : _pagesList) {
                if (tapPage.getView().getVisibility() == View.VISIBLE) {
                    visiblePages++;
                    visibleIndex = i;
                }
                i++;
            }

            if (visiblePages == 1) {
                if (_pagesList.size() > 1) {
                    TextView tabIndicator = (TextView) _indicators.get(visibleIndex);
                    tabIndicator.setBackground(_tabPageFactory.createToggleButtonRoundBackgroundDrawable());
                }
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Forwards the window visibility to the listener as true only for VISIBLE.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (_windowVisibilityChanged != null) {
                boolean z = visibility == VISIBLE;

                _windowVisibilityChanged.windowVisibilityChanged(z);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Every widget child is treated as a Label. The current tab gets the ActiveNormal text color
     * and all others get Normal.
     */
    protected void setButtonTextColorForToggleButtonsStyle() {
        int currentTab = _tabHost.getCurrentTab();
        int count = _tabWidget.getChildCount();

        for (int i = 0; i < count; i++) {
            Label label = (Label) _tabWidget.getChildAt(i);
            int color = (Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal);

            if (i == currentTab) {
                color = (Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.ActiveNormal);
            }

            label.setTextColor(color);
        }
    }

    /**
     * Has effect only with _pagesUpdateWindowTitle set, and it requires the context to be an
     * Activity.
     */
    protected void setWindowTitle(String title) {
        if (_pagesUpdateWindowTitle) {
            ((Activity) getContext()).setTitle(title);
        }
    }

    /**
     * Moves to the next visible tab, wrapping around, and scrolls the strip to its indicator.
     * Nothing happens when no other tab is visible.
     */
    protected void switchToNextTab() {
        int currentTab = _tabHost.getCurrentTab();
        int nextTab = getNextTab(currentTab);
        if (currentTab != nextTab) {
            setCurrentTab(nextTab);
            scrollToTab(nextTab);
        }
    }

    /**
     * Mirror of switchToNextTab, going backwards with wrap-around.
     */
    protected void switchToPreviousTab() {
        int currentTab = _tabHost.getCurrentTab();
        int nextTab = getPrevTab(currentTab);
        if (nextTab != currentTab) {
            setCurrentTab(nextTab);
            scrollToTab(nextTab);
        }
    }

    /**
     * Only MenuControl is accepted: the item joins _menuItems and gets this tab as its parent.
     */
    private void addInnerControl(int index, IControl control) throws LibraryException {
        switch (index) {
            case MenuControl:
                MenuItem menuItem = (MenuItem) control;

                _menuItems.add(menuItem);
                menuItem.setParent(this);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("cfea9752-8b02-406d-b93a-86502e5cfc8b", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * Walks the view tree depth-first. An IActionBarUpdate view is updated and its children are
     * not visited, and a MultiRowList is never descended into.
     */
    private void childrenUpdateActionbarInfo(View view) {
        if (view instanceof IActionBarUpdate) {
            ((IActionBarUpdate) view).updateActionBarInfo();
        } else if (view instanceof ViewGroup) {
            if (!(view instanceof MultiRowList)) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();

                for (int i = 0; i < childCount; i++) {
                    childrenUpdateActionbarInfo(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Shared by setEnabled and setCanBeEnabled; it applies the state to the view and then notifies
     * the listener.
     */
    private void enable(final boolean enabled) {
        super.setEnabled(enabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Searches only the ancestors of v, not v itself, and returns the nearest ScrollPanel or null.
     */
    private ScrollPanel findScrollPanel(View v) {
        ScrollPanel scrollPanel = null;
        ViewParent parent = v.getParent();

        while (parent != null) {
            if (parent instanceof ScrollPanel) {
                scrollPanel = (ScrollPanel) parent;
                break;
            }

            parent = parent.getParent();
        }

        return scrollPanel;
    }

    /**
     * Steps forward with wrap-around past hidden widget children. For example, with 4 tabs,
     * current 3 and tab 0 hidden, it tries 0, then returns 1. If no other tab is visible, the loop
     * stops back at currentTab, which it returns.
     */
    private int getNextTab(int currentTab) {
        int tabCount = _tabWidget.getTabCount();
        int nextTab = currentTab;
        if (nextTab < tabCount - 1) {
            nextTab++;
        } else {
            nextTab = 0;
        }
        boolean tabFound = false;
        while (!tabFound && nextTab != currentTab) {
            View view = _tabWidget.getChildAt(nextTab);
            if (view.getVisibility() == View.VISIBLE) {
                tabFound = true;
            } else {
                tabFound = false;
            }
            if (!tabFound) {
                if (nextTab < tabCount - 1) {
                    nextTab++;
                } else {
                    nextTab = 0;
                }
            }
        }
        return nextTab;
    }

    /**
     * Same search as getNextTab, stepping backwards. For example, with 4 tabs, current 0 and tab 3
     * hidden, it tries 3, then returns 2.
     */
    private int getPrevTab(int currentTab) {
        int tabCount = _tabWidget.getTabCount();
        int nextTab = currentTab;
        if (nextTab > 0) {
            nextTab--;
        } else {
            nextTab = tabCount - 1;
        }
        boolean tabFound = false;
        while (!tabFound && nextTab != currentTab) {
            View view = _tabWidget.getChildAt(nextTab);
            if (view.getVisibility() == View.VISIBLE) {
                tabFound = true;
            } else {
                tabFound = false;
            }
            if (!tabFound) {
                if (nextTab > 0) {
                    nextTab--;
                } else {
                    nextTab = tabCount - 1;
                }
            }
        }
        return nextTab;
    }

    private void hideKeyboard() {
        // Uses this view's window token, so it hides the soft keyboard for the window the control
        // is in.
        _inputMethodManager.hideSoftInputFromWindow(Tab.this.getWindowToken(), 0);
    }

    private void hideSelectViewMenu() {
        if (_selectViewMenuItem != null) {
            // A drop-down with a single page would offer no choice, so it is shown only when it
            // holds more than one item.
            _selectViewMenuItem.setVisible(_selectViewMenuItem.getItemCount() > 1);
        }
    }

    /**
     * The widget goes inside this scroll view, so a strip wider than the control scrolls
     * horizontally; the scroll bar is hidden.
     */
    private void initCardScrollView(Context context) {
        _horizontalScrollView = new HorizontalScrollView(context);
        _horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _horizontalScrollView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * The tabcontent id is what TabHost.setup looks for as the content frame. A swipe left moves
     * to the next tab and a swipe right to the previous one.
     */
    private void initFrameLayout(Context context) {
        _frameLayout = new TabFrameLayout(context);
        _frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        _frameLayout.setId(android.R.id.tabcontent);
        _frameLayout.setBackgroundColor((Integer) _controlStyle.getProperty(PropertyType.PageViewBackgroundColor));
        _frameLayout.setOnHorizontalMovement(new OnHorizontalMovement() {
            @Override
            public void onMovementLeft() {
                switchToNextTab();
            }

            @Override
            public void onMovementRight() {
                switchToPreviousTab();
            }
        });
    }

    private void initTabHost(Context context) {
        _tabHost = new TabHost(context);
        _tabHost.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void initTabHostLayout(Context context) {
        _tabHostLayout = new LinearLayout(context);
        _tabHostLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _tabHostLayout.setOrientation(LinearLayout.VERTICAL);
    }

    private void initTabWidget(Context context) {
        _tabWidget = new TabWidget(context);
        // TabHost.setup also requires a TabWidget with the tabs id among its descendants.
        _tabWidget.setId(android.R.id.tabs);
        _tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _tabWidget.setPadding(0, TabSettings.TabPagesTopPadding, 0, 0);
        _tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        _tabWidget.setMeasureWithLargestChildEnabled(false);
    }

    private void initTabsLayout(Context context) {
        _tabsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        _tabsLayout.setLayoutParams(layoutParams);
    }

    /**
     * The control style must be loaded first because initFrameLayout reads its background color.
     * reorganizeTabs places the strip and frame under the TabHost before setup, since setup looks
     * up the tabs and tabcontent ids. The change listener is attached last.
     */
    private void initialize() {
        _controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Tab, _tabsStyle.getValue());

        Context context = getContext();

        initTabHost(context);
        initTabHostLayout(context);
        initTabsLayout(context);
        initCardScrollView(context);
        initTabWidget(context);
        initFrameLayout(context);

        _factory = new TabFactory();
        _tabPageFactory = new TabPageFactory(context, _tabWidget, this);
        _horizontalScrollView.addView(_tabWidget);
        _tabsLayout.addView(_horizontalScrollView);
        _inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        reorganizeTabs();

        _tabHost.addView(_tabHostLayout);
        _tabHost.setup();
        addView(_tabHost);
        _tabHost.setOnTabChangedListener(_itemClick);
    }

    /**
     * Both views are removed first, so each call leaves exactly one arrangement. Bottom tabs put
     * the strip under the frame, drop-down style shows the frame alone, and every other style puts
     * the strip above the frame.
     */
    private void reorganizeTabs() {
        _tabHostLayout.removeView(_frameLayout);
        _tabHostLayout.removeView(_tabsLayout);

        if (_bottomTabs) {
            _tabHostLayout.addView(_frameLayout);
            _tabHostLayout.addView(_tabsLayout);
        } else {
            if (_tabsStyle == TabsStyle.DropDownListOnActionBar) {
                _tabHostLayout.addView(_frameLayout);
            } else {
                _tabHostLayout.addView(_tabsLayout);
                _tabHostLayout.addView(_frameLayout);
            }
        }
    }

    /**
     * Scrolls so the indicator's left edge sits at the start of the scroll view.
     */
    private void scrollToTab(int tab) {
        View tabView = _tabWidget.getChildTabViewAt(tab);
        int left = tabView.getLeft();
        int top = tabView.getTop();

        _horizontalScrollView.smoothScrollTo(left, top);
    }

    /**
     * The strip height is the scaled 45 plus the divider height, with the divider drawn along the
     * bottom edge. fillViewport stretches the widget across the full width.
     */
    private void setupActionBarTabsBackground() {
        DividerDrawable dividerDrawable = new DividerDrawable(_context, DividerStyle.TurquoiseBlue, Gravity.BOTTOM);
        int backH = dividerDrawable.getHeight();
        int height = ActionBarTabsHeight + backH;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        _tabsLayout.setLayoutParams(params);

        int color = (Integer) _controlStyle.getProperty(PropertyType.BackgroundColor);
        _tabsLayout.setBackgroundColor(color);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        _horizontalScrollView.setLayoutParams(params);
        _horizontalScrollView.setFillViewport(true);
        _horizontalScrollView.setBackground(dividerDrawable);
    }

    /**
     * Same layout as setupActionBarTabsBackground, but with the divider drawn along the top edge.
     */
    private void setupBottomTabsBackground() {
        DividerDrawable dividerDrawable = new DividerDrawable(_context, DividerStyle.TurquoiseBlue, Gravity.TOP);
        int backH = dividerDrawable.getHeight();
        int height = BottomTabsHeight + backH;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        _tabsLayout.setLayoutParams(params);
        int backgroundColor = (Integer) _controlStyle.getProperty(PropertyType.BackgroundColor);
        _tabsLayout.setBackgroundColor(backgroundColor);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        _horizontalScrollView.setLayoutParams(params);
        _horizontalScrollView.setFillViewport(true);
        _horizontalScrollView.setBackground(dividerDrawable);
    }

    private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams result = params;

        if (_weight != null && params != null) {
            // The replacement keeps only width and height. Margins are written back afterwards by
            // setLayoutParams when _margin is set.
            result = new LinearLayout.LayoutParams(params.width, params.height, _weight);
        }

        return result;
    }

    /**
     * A dashboard page clears the window title and a page with a non-empty title sets it;
     * otherwise the title stays as it was.
     */
    private void setupPageAfterSwitch() {
        View view = _tabHost.getCurrentView();

        if (view != null) {
            TabPage tabPage = (TabPage) view;
            String title = tabPage.getTitle();

            if (tabPage.getIndicator().contains(DashboardText)) {
                setWindowTitle("");
            } else if (title != null && title.compareTo("") != 0) {
                setWindowTitle(title);
            }

            // Focus in touch mode and the scroll reset are applied only when the page is not
            // inside an enclosing ScrollPanel.
            View child = tabPage.getChildAt(0);
            ScrollPanel scrollPanel = findScrollPanel(view);

            if (child != null && scrollPanel == null) {
                child.setFocusableInTouchMode(true);

                if (child instanceof ScrollPanel) {
                    child.scrollTo(0, 0);
                }
            }

            // The context must be an Activity. Only an ActionBarCustomView custom view gets its
            // subtitle cleared and the page's action bar icon.
            Activity activity = (Activity) getContext();
            ActionBar actionBar = activity.getActionBar();

            if (actionBar != null) {
                View customView = actionBar.getCustomView();

                if (customView instanceof ActionBarCustomView) {
                    ((ActionBarCustomView) customView).setSubTitle(null);

                    BitmapDrawable icon = new BitmapDrawable(tabPage.getActionBarIcon());

                    // The icon's target density is set to the device density only outside debug
                    // mode.
                    if (!Debug.isDebug()) {
                        icon.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
                    }

                    ((ActionBarCustomView) customView).setIcoImage(icon);
                }
            }

            if (_childrenUpdateActionBarInfo) {
                childrenUpdateActionbarInfo(tabPage);
            }

            // Rebuilds the options menu so it matches the newly shown page.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Order matters. The indicator is scrolled into view and toggle colors are updated before the
     * selection is recorded. Listeners are notified only when the tag differs from the previous
     * one, the drop-down radio is synced to the current index, and the page is set up and the
     * keyboard hidden. _lastSelectedPosition is updated last, so the comparison uses the previous
     * tag.
     */
    private void tabPageChanged(String tabIndicator) throws Exception {
        ensureTabIsVisible();

        if (_tabsStyle == TabsStyle.ToggleButtons) {
            setButtonTextColorForToggleButtonsStyle();
        }

        _currentSelectedPosition = tabIndicator;

        if ((_selectedChangedCollection != null) && !tabIndicator.equals(_lastSelectedPosition)) {
            for (OnSelectedChanged onSelectedChanged : _selectedChangedCollection) {
                onSelectedChanged.selectedChanged();
            }
        }

        if (_tabsStyle == TabsStyle.DropDownListOnActionBar && _selectViewMenuItem != null) {
            int currentTabIndex = _tabHost.getCurrentTab();

            _selectViewMenuItem.setRadioChildChecked(currentTabIndex);
        }

        setupPageAfterSwitch();
        hideKeyboard();

        _lastSelectedPosition = tabIndicator;
    }
}
