/*
 * Hosts one list row as a FrameLayout that holds a content view, with an optional menu placed
 * off-screen on each side, and slides them sideways as the finger drags. Touches reach onSwipe
 * through the listener set in init. Moves call swipe, which lays out every child again, shifted by
 * the drag distance. On release the menu is animated open or closed by two ScrollerCompat
 * instances, which computeScroll advances frame by frame. Every step shares _swipeDirection and
 * _menuState: a positive distance (finger moved left) reveals the right menu and a negative one
 * the left menu, and a menu with one visible item runs that item when swiped far enough.
 */
package zallatia.controls.multirowlist.swipemenu;

import android.support.v4.widget.ScrollerCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class SwipeMenuLayout extends FrameLayout
{
    /**
     * View ids set in init; the content view keeps its own id when it already has one of at least
     * 1.
     */
    private static final int CONTENT_VIEW_ID = 1;
    private static final int RIGHT_MENU_VIEW_ID = 3;
    private static final int LEFT_MENU_VIEW_ID = 2;

    private static final int STATE_CLOSE = 0;
    private static final int STATE_OPEN = 1;

    /**
     * Sign convention shared with swipe distances: DIRECTION_LEFT (1) goes with a positive
     * distance that pushes the content left and shows the right menu, DIRECTION_RIGHT (-1) with a
     * negative one that shows the left menu, and DIRECTION_NONE (0) means no menu is being swiped.
     */
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_RIGHT = -1;

    /**
     * Duration in ms of open and close scrolls, and the pause before a single-item menu runs its
     * action and closes.
     */
    private static final int ANIMATION_TIME = 350;
    private static final int DELAY_TIME = 200;

    private int _position;

    /**
     * Side being swiped; swipe resets it to DIRECTION_NONE whenever a distance's sign disagrees
     * with it, and the animations read it to choose a menu.
     */
    private int _swipeDirection;

    private View _contentView;

    /**
     * Set only in the constructor when a menu is passed; these decide which children are added,
     * measured and laid out.
     */
    private boolean _existsLeftMenu;
    private boolean _existsRightMenu;

    /**
     * Whether each menu has any visible item; cached at construction and updated only by
     * refreshSwipeMenu, it limits which direction a drag may take.
     */
    private boolean _leftMenuVisible;
    private boolean _rightMenuVisible;

    private SwipeMenuView _rightMenuView;
    private SwipeMenuView _leftMenuView;

    private View.OnLongClickListener _rowLongClick;
    /**
     * X of the last ACTION_DOWN, the origin of every drag distance.
     */
    private int _downX;

    private int _menuState;
    private ScrollerCompat _openScroller;
    private ScrollerCompat _closeScroller;

    /**
     * Offset the close animation counts down from: computeScroll shows _baseX minus the close
     * scroller's X.
     */
    private int _baseX;

    private Interpolator _closeInterpolator;
    private Interpolator _openInterpolator;

    private boolean _swipeEnable;

    public SwipeMenuLayout(View contentView, SwipeMenuView leftMenuView, SwipeMenuView rightMenuView)
    {
        this(contentView, leftMenuView, rightMenuView, null, null);
    }

    /**
     * Both menus get a back reference so that their item clicks can close this layout, but only
     * the left menu gets the long-click forwarder.
     */
    public SwipeMenuLayout(View contentView, SwipeMenuView leftMenuView, SwipeMenuView rightMenuView, Interpolator closeInterpolator, Interpolator openInterpolator)
    {
        super(contentView.getContext());
        _menuState = STATE_CLOSE;

        _swipeEnable = true;

        _closeInterpolator = closeInterpolator;
        _openInterpolator = openInterpolator;
        _contentView = contentView;
        if (rightMenuView != null)
        {
            _existsRightMenu = true;
            _rightMenuVisible = rightMenuView.getVisibleItemsCount() > 0;
            _rightMenuView = rightMenuView;
            _rightMenuView.setSwipeMenuLayout(this);
        }
        if (leftMenuView != null)
        {
            _existsLeftMenu = true;

            _leftMenuVisible = leftMenuView.getVisibleItemsCount() > 0;

            _leftMenuView = leftMenuView;
            _leftMenuView.setSwipeMenuLayout(this);
            _leftMenuView.setRowLongClick(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    return handleRowLongClick(v);
                }
            });
        }

        init();
    }

    /**
     * Snaps closed without animation: aborting a running close scroll keeps computeScroll from
     * moving the row again, and swipe(0) clears the direction and lays every child out at offset
     * 0.
     */
    public void closeMenu()
    {
        if (_closeScroller.computeScrollOffset())
            _closeScroller.abortAnimation();

        _menuState = STATE_CLOSE;
        swipe(DIRECTION_NONE);
    }

    @Override
    public void computeScroll()
    {
        if (_menuState == STATE_OPEN)
        {
            if (_openScroller.computeScrollOffset())
            {
                swipe(_openScroller.getCurrX() * _swipeDirection);
                postInvalidate();
            }
        }
        else
        {
            if (_closeScroller.computeScrollOffset())
            {
                swipe((_baseX - _closeScroller.getCurrX()) * _swipeDirection);
                postInvalidate();
            }
        }
    }

    public View getContentView()
    {
        return _contentView;
    }

    /**
     * Returns the menu on the side now being swiped, or null when no direction is set or that side
     * has no visible items.
     */
    public SwipeMenuView getMenuView()
    {
        SwipeMenuView swipeMenuView = null;

        if (_swipeDirection == DIRECTION_LEFT && _rightMenuVisible)
            swipeMenuView = _rightMenuView;
        else if (_swipeDirection == DIRECTION_RIGHT && _leftMenuVisible)
            swipeMenuView = _leftMenuView;

        return swipeMenuView;
    }

    public int getPosition()
    {
        return _position;
    }

    /**
     * Passes the row index only to menus that currently have visible items.
     */
    public void setPosition(int position)
    {
        _position = position;

        if (_rightMenuVisible)
            _rightMenuView.setPosition(position);

        if (_leftMenuVisible)
            _leftMenuView.setPosition(position);
    }

    public boolean getSwipeEnable()
    {
        return _swipeEnable;
    }

    /**
     * True only when swiping is enabled and at least one side has a visible item.
     */
    public boolean hasAnyMenu()
    {
        return _swipeEnable && (_leftMenuVisible || _rightMenuVisible);
    }

    public void setSwipeEnable(boolean swipeEnable)
    {
        _swipeEnable = swipeEnable;
    }

    public boolean isOpen()
    {
        return _menuState == STATE_OPEN;
    }

    /**
     * Returns whether the event is consumed: true for down, move and other actions, and on release
     * only when a menu starts opening.
     */
    public boolean onSwipe(MotionEvent event)
    {
        boolean swipeAllowed = true;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag distance, positive when the finger moved left. When a menu is already open,
                // its width is added for the right menu or subtracted for the left, so the drag
                // goes on from the open position: with a 150 px right menu open, moving 20 px
                // right gives -20 + 150 = 130.
                int dis = (int) (_downX - event.getX());
                if (_menuState == STATE_OPEN)
                {
                    if (_swipeDirection == DIRECTION_LEFT && _rightMenuVisible)
                        dis += _rightMenuView.getWidth();
                    else if (_swipeDirection == DIRECTION_RIGHT && _leftMenuVisible)
                        dis -= _leftMenuView.getWidth();
                }
                // A direction is only taken for a side whose menu has visible items; otherwise it
                // keeps its old value, and if the sign disagrees swipe resets it and lays the row
                // out at 0.
                if (dis > 0 && _rightMenuVisible)
                    _swipeDirection = DIRECTION_LEFT;
                else if (dis < 0 && _leftMenuVisible)
                    _swipeDirection = DIRECTION_RIGHT;
                swipe(dis);
                break;
            case MotionEvent.ACTION_UP:
                if (_swipeDirection != DIRECTION_NONE)
                {
                    // Opening needs the raw drag (without the open-state adjustment) in the menu's
                    // direction and past the threshold. Otherwise smoothCloseMenu gets isOpen(),
                    // which canOpenMenu has set for a single-item menu that passed its threshold.
                    if (canOpenMenu(_downX - event.getX()))
                        smoothOpenMenu();
                    else
                    {
                        smoothCloseMenu(isOpen());
                        swipeAllowed = false;
                    }
                }
                else
                    swipeAllowed = false;

                break;
        }

        return swipeAllowed;
    }

    /**
     * The visible flags are otherwise fixed at construction, so they are read again after each
     * menu refreshes its items.
     */
    public void refreshSwipeMenu()
    {
        if (_existsRightMenu)
        {
            _rightMenuView.refresh();
            _rightMenuVisible = _rightMenuView.getVisibleItemsCount() > 0;
        }

        if (_existsLeftMenu)
        {
            _leftMenuView.refresh();
            _leftMenuVisible = _leftMenuView.getVisibleItemsCount() > 0;
        }
    }

    public void setRowLongClick(OnLongClickListener rowLongClick)
    {
        _rowLongClick = rowLongClick;
    }

    /**
     * With actionDone the menu first animates fully open; after DELAY_TIME a runnable closes it
     * from the offset read now and runs the first visible item. Without it, the close scroll
     * starts from the current offset. With no direction set it only invalidates.
     */
    public void smoothCloseMenu(boolean actionDone)
    {
        if (_swipeDirection == DIRECTION_LEFT)
        {
            if (actionDone)
            {
                smoothOpenMenu();
                // The negated content left is the right menu's current offset, e.g. content at
                // -150 gives 150.
                smoothCloseMenuDelayed(_rightMenuView, -_contentView.getLeft());
            }
            else
            {
                _menuState = STATE_CLOSE;
                _baseX = -_contentView.getLeft();
                _closeScroller.startScroll(0, 0, _rightMenuView.getWidth(), 0, ANIMATION_TIME);
            }
        }
        else if (_swipeDirection == DIRECTION_RIGHT)
        {
            if (actionDone)
            {
                smoothOpenMenu();
                // The left menu's right edge equals the content's left edge, which is the current
                // offset to the right.
                final int leftVisibleMenuAfterDelay = _leftMenuView.getRight();
                smoothCloseMenuDelayed(_leftMenuView, leftVisibleMenuAfterDelay);
            }
            else
            {
                _menuState = STATE_CLOSE;
                _baseX = _leftMenuView.getRight();
                _closeScroller.startScroll(0, 0, _leftMenuView.getWidth(), 0, ANIMATION_TIME);
            }
        }

        postInvalidate();
    }

    /**
     * Scrolls from the current offset by one full menu width, so a partly open menu overshoots.
     * swipe clamps the result: the right side to the row width, and the left side to the row width
     * for one item or to the menu width otherwise.
     */
    public void smoothOpenMenu()
    {
        if (_swipeEnable)
        {
            _menuState = STATE_OPEN;
            if (_swipeDirection == DIRECTION_LEFT)
            {
                _openScroller
                        .startScroll(-_contentView.getLeft(), 0, _rightMenuView.getWidth(), 0, ANIMATION_TIME);
            }
            else if (_swipeDirection == DIRECTION_RIGHT)
                _openScroller.startScroll(_contentView.getLeft(), 0, _leftMenuView.getWidth(), 0, ANIMATION_TIME);
            postInvalidate();
        }
    }

    /**
     * Rest layout: the content fills the row width, the right menu sits just past its right edge
     * and the left menu just before x = 0, all as tall as the content; swipe then shifts all three
     * by the same distance.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        _contentView.layout(0, 0, getMeasuredWidth(), _contentView.getMeasuredHeight());
        if (_existsRightMenu)
        {
            _rightMenuView.layout(getMeasuredWidth(), 0, getMeasuredWidth() + _rightMenuView.getMeasuredWidth(),
                    _contentView.getMeasuredHeight());
        }

        if (_existsLeftMenu)
        {
            _leftMenuView
                    .layout(-_leftMenuView.getMeasuredWidth(), 0, 0, _contentView.getMeasuredHeight());
        }
    }

    /**
     * The right menu, and a left menu with one visible item, are forced to the row's full width,
     * so a single-item swipe can cover the whole row; a left menu with several items takes its
     * natural width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (_existsRightMenu)
            _rightMenuView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));

        if (_existsLeftMenu)
        {
            if (_leftMenuView.getVisibleItemsCount() == 1)
            {
                _leftMenuView.measure(
                        MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            else
            {
                _leftMenuView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Needs the release distance to have the swipe's sign and reach getMinWidthToAutoSwipe. For a
     * menu with exactly one visible item it returns false but marks the state open, so the caller
     * runs the item's action instead of leaving the menu open.
     */
    private boolean canOpenMenu(float div)
    {
        SwipeMenuView menuView = null;

        switch (_swipeDirection)
        {
            case DIRECTION_RIGHT:
                menuView = _leftMenuView;
                break;
            case DIRECTION_LEFT:
                menuView = _rightMenuView;
                break;
        }

        boolean canOpen = menuView != null
                && Math.signum(div) == _swipeDirection
                && Math.abs(div) >= getMinWidthToAutoSwipe(menuView);

        if (canOpen)
        {
            canOpen = !menuView.canInvokeOnItemClick();
            if (!canOpen) _menuState = STATE_OPEN;
        }

        return canOpen;
    }

    /**
     * Threshold: one scaled item width, or half the row when one item is visible, e.g. 540 on a
     * 1080 px row.
     */
    private int getMinWidthToAutoSwipe(SwipeMenuView menuView)
    {
        int result = SwipeMenuView.MENU_ITEM_WIDTH;

        if (menuView.getVisibleItemsCount() == 1)
            result = getWidth() / 2;

        return result;
    }

    /**
     * Forwards the long click with the content view rather than the pressed item, and reports it
     * handled even with no listener set.
     */
    private boolean handleRowLongClick(View v)
    {
        if (_rowLongClick != null)
            _rowLongClick.onLongClick(_contentView);

        return true;
    }

    /**
     * Uses _contentView, the menus and the interpolators, so it must run after the constructor has
     * set them. The AbsListView params let the row span its list's width. Children are added left
     * menu, content, right menu, and that order is their drawing order.
     */
    private void init()
    {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return onSwipe(event);
            }
        });

        if (_closeInterpolator != null)
            _closeScroller = ScrollerCompat.create(getContext(), _closeInterpolator);
        else
            _closeScroller = ScrollerCompat.create(getContext());

        if (_openInterpolator != null)
            _openScroller = ScrollerCompat.create(getContext(), _openInterpolator);
        else
            _openScroller = ScrollerCompat.create(getContext());

        FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _contentView.setLayoutParams(contentParam);

        // Ids below 1, including View.NO_ID, get the default; any other id is kept.
        if (_contentView.getId() < 1)
            _contentView.setId(CONTENT_VIEW_ID);

        if (_existsRightMenu)
        {
            _rightMenuView.setId(RIGHT_MENU_VIEW_ID);
            _rightMenuView.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }

        if (_existsLeftMenu)
        {
            _leftMenuView.setId(LEFT_MENU_VIEW_ID);
            _leftMenuView.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }

        if (_existsLeftMenu)
            addView(_leftMenuView);

        addView(_contentView);

        if (_existsRightMenu)
            addView(_rightMenuView);
    }

    /**
     * The menu and start offset are fixed when this is called. After DELAY_TIME the close scroll
     * starts and the menu's first visible item runs.
     */
    private void smoothCloseMenuDelayed(final SwipeMenuView swipeMenuView, final int baseX)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                _menuState = STATE_CLOSE;
                _baseX = baseX;
                _closeScroller.startScroll(0, 0, swipeMenuView.getWidth(), 0, ANIMATION_TIME);
                swipeMenuView.invokeOnItemClick();
                postInvalidate();
            }
        };
        postDelayed(runnable, DELAY_TIME);
    }

    /**
     * Lays out the content and both menus shifted left by dis. A nonzero direction that disagrees
     * with dis's sign (0 included) snaps dis to 0 and clears the direction, which is also how rows
     * close. While swiping is disabled nothing moves.
     */
    private void swipe(int dis)
    {
        if (_swipeEnable)
        {
            int direction = (int) Math.signum(dis);
            if (direction != _swipeDirection)
            {
                dis = 0;
                _swipeDirection = DIRECTION_NONE;
            }
            else
            {
                switch (direction)
                {
                    case DIRECTION_RIGHT:
                        // Over-dragging right is capped: with one visible item the content may
                        // slide the full row width, otherwise it stops at the menu width.
                        if (dis < -_leftMenuView.getWidth())
                        {
                            if (_leftMenuView.getVisibleItemsCount() == 1)
                                dis = -getWidth();
                            else
                                dis = -_leftMenuView.getWidth();
                        }
                        break;
                    case DIRECTION_LEFT:
                        // Over-dragging left jumps to the row width, which onMeasure makes the
                        // right menu's width.
                        if (dis > _rightMenuView.getWidth())
                            dis = getWidth();
                        break;
                }
            }

            // The content keeps its top, and its bottom is set to this row's measured height.
            _contentView.layout(-dis, _contentView.getTop(), _contentView.getWidth() - dis, getMeasuredHeight());

            if (_existsRightMenu)
                _rightMenuView.layout(_contentView.getWidth() - dis, _rightMenuView.getTop(), _contentView.getWidth()
                        + _rightMenuView.getWidth() - dis, _rightMenuView.getBottom());

            if (_existsLeftMenu)
            {
                int width = _leftMenuView.getWidth();
                _leftMenuView.layout(-width - dis, _leftMenuView.getTop(), -dis, _leftMenuView.getBottom());
            }
        }
    }
}
