/*
 * Draws a fast-scroll track and thumb at the right edge of a ListView and, while dragging, a
 * bubble with the current section name beside the thumb, and scrolls the list to match the thumb.
 * It keeps no listener of its own: the list's drawing, scrolling, sizing and touch events reach it
 * as calls to draw, onScroll, onSizeChanged and onTouchEvent. The state moves from NONE to VISIBLE
 * on a real scroll or show, to DRAGGING on a press in the track, and to EXIT when the ScrollFade
 * runnable fires after a timeout; it returns to NONE once the fade alpha reaches zero. The thumb's
 * top, _thumbY, is shared by every path. Touch turns it into a fraction of the track, and scrollTo
 * maps that fraction through the SectionIndexer given to setAdapter to a list row and to the
 * bubble text.
 */
package zallatia.controls.multirowlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import zallatia.controls.R;

/**
 * Helper class for the ListView widget which adds the capability
 * to scroll through the ListView via a draggable thumb and to display
 * section names.
 */
public class FastScroller {
    /**
     * Bubble placement. OVERLAY_FLOATING is positioned once in onSizeChanged. OVERLAY_AT_THUMB,
     * which initialize selects, is re-placed beside the thumb on every draw while dragging.
     */
    private static final int OVERLAY_FLOATING = 0;
    private static final int OVERLAY_AT_THUMB = 1;
    /**
     * Holds one of the STATE_ constants. It is assigned only by setState and by initialize, which
     * starts it at STATE_NONE.
     */
    private int mState;
    private static final int STATE_NONE = 0;
    private static final int STATE_VISIBLE = 2;
    private static final int STATE_DRAGGING = 3;
    private static final int STATE_EXIT = 4;
    /**
     * State sets that refreshDrawableState gives to stateful thumb and track drawables: the
     * pressed set while dragging, the empty set otherwise.
     */
    private static final int[] PRESSED_STATES = new int[]{android.R.attr.state_pressed};
    private static final int[] DEFAULT_STATES = new int[]{};
    /**
     * Idle time in milliseconds after a scroll before ScrollFade starts the exit fade. Releasing a
     * drag uses a shorter 1000 ms delay instead.
     */
    private static final int FADE_TIMEOUT = 1500;
    /**
     * Time in milliseconds that a press in the track waits before mDeferStartDrag turns it into a
     * drag, unless movement or release turns it into one sooner.
     */
    private static final int PENDING_DRAG_DELAY = 180;
    /**
     * A list counts as long, and shows the scroller, when total items divided by visible items is
     * at least this. For example, 100 items with 20 visible gives 5, which qualifies.
     */
    private static int MIN_PAGES = 4;
    private final Handler mHandler = new Handler();
    private final Rect mTmpRect = new Rect();
    private ListView _list;
    private boolean _longList;
    private boolean _isAlwaysShow;
    private boolean _isChangedBounds;
    private BaseAdapter _listAdapter;
    private SectionIndexer _sectionIndexer;
    private String _sectionText;
    private Object[] _sections;
    private boolean _isDrawOverlay;
    private RectF _overlayPos;
    private int _overlayW;
    private int _overlayH;
    private Drawable _thumbDrawable;
    /**
     * Top of the thumb in list coordinates. It ranges from 0 to _trackH - _thumbH, and draw shifts
     * the canvas by this amount.
     */
    int _thumbY;
    int _thumbH;
    int _thumbW;
    private Drawable _trackDrawable;
    private Paint _paint;
    private int _trackW;
    private int _trackH;
    private int _overlayPosition;
    private int _textW;
    /**
     * Last total seen by onScroll. Starting at -1 makes the first call that has visible items work
     * out _longList.
     */
    private int _ItemCount = -1;
    /**
     * Added to every computed row before it is selected. It is never assigned in this class, so it
     * stays 0.
     */
    private int _listOffset;
    private Drawable _overlayDrawable;
    private ScrollFade _scrollFade;
    boolean _isPendingDrag;
    boolean _isScrollCompleted;
    private Context _context;
    /**
     * First visible item at the previous onScroll. An unchanged value means the list did not move,
     * so the scroller is not shown again.
     */
    private int _VisibleItem;
    float _initialTouchY;
    /**
     * Index in the sections array of the name shown in the bubble, or -1 when scrollTo had no
     * usable sections, which turns the bubble off.
     */
    private int _currentIndex = -1;
    private int _scaledTouchSlop;

    public FastScroller(Context context, ListView listView) {
        // The list has to be stored before initialize runs, because initialize reads its size.
        _list = listView;
        initialize(context);
    }

    /**
     * Draw elements
     */
    public void draw(Canvas canvas) {
        // Nothing is painted in STATE_NONE; the fade, the overlay and repainting depend on the
        // other states.
        if (mState == STATE_NONE)
            return;
        int y = _thumbY;
        int viewWidth = _list.getWidth();
        ScrollFade scrollFade = _scrollFade;
        int alpha = -1;
        // Track bounds come from onSizeChanged. The thumb's bounds start at top 0, so the canvas
        // is shifted down by _thumbY to draw it and then shifted back so later drawing is
        // unaffected.
        if (_trackDrawable != null) {
            _trackDrawable.draw(canvas);
        }
        if (_thumbDrawable != null) {
            canvas.translate(0, y);
            _thumbDrawable.draw(canvas);
            canvas.translate(0, -y);
        }
        if (mState == STATE_NONE)
            return;
        // During the exit fade the thumb alpha changes only once the fade alpha drops below half
        // of ALPHA_MAX, and then it falls at twice that rate: a fade alpha of 80 gives a thumb
        // alpha of 160.
        if (mState == STATE_EXIT) {
            alpha = scrollFade.getAlpha();
            if (alpha < ScrollFade.ALPHA_MAX / 2) {
                _thumbDrawable.setAlpha(alpha * 2);
            }
            // Centres the thumb on the middle of the track: with view width 480, track 20 and
            // thumb 12, left = 480 - 10 - 6 - 1 = 463. The flag makes the next onScroll call
            // resetThumbPos, which restores full alpha.
            int left = viewWidth - getWidth() / 2 - _thumbW / 2 - 1;
            _thumbDrawable.setBounds(left, 0, left + _thumbW, _thumbH);
            _isChangedBounds = true;
        }
        if ((mState == STATE_DRAGGING) && _isDrawOverlay) {
            if (_overlayPosition == OVERLAY_AT_THUMB) {
                // The bubble sits one thumb width to the left of the thumb, clamped to x of at
                // least 0. It is centred vertically on the thumb but kept within the list height.
                int left = Math.max(0, _thumbDrawable.getBounds().left - _thumbW - _overlayW);
                int top = Math.max(0, Math.min((_thumbH - _overlayH) / 2 + y, _list.getHeight() - _overlayH));
                RectF pos = _overlayPos;
                pos.left = left;
                pos.right = pos.left + _overlayW;
                pos.top = top;
                pos.bottom = pos.top + _overlayH;
                if (_overlayDrawable != null) {
                    _overlayDrawable.setBounds((int) pos.left, (int) pos.top,
                            (int) pos.right, (int) pos.bottom);
                }
            }
            _overlayDrawable.draw(canvas);
            // Draw text
            int textW = (int) ((_paint.descent() + _paint.ascent()) / 2);
            RectF rectF = _overlayPos;
            Rect tmpRect = mTmpRect;
            _overlayDrawable.getPadding(tmpRect);
            // Half the difference between right and left padding (and between bottom and top
            // padding) moves the text to the centre of the drawable's padded content area rather
            // than the centre of its full bounds.
            int hOff = (tmpRect.right - tmpRect.left) / 2;
            int vOff = (tmpRect.bottom - tmpRect.top) / 2;
            float textY = (rectF.bottom + rectF.top) / 2.0f - textW;
            canvas.drawText(_sectionText, (int) (rectF.left + rectF.right) / 2 - hOff, (int) textY - vOff, _paint);
        }
        // While fading, each frame asks for the thumb column to be redrawn: the full height when a
        // track exists, otherwise only the thumb. This keeps the fade advancing until alpha
        // reaches 0, when the state returns to NONE.
        if (mState == STATE_EXIT) {
            if (alpha == 0) { // Done with exit
                setState(STATE_NONE);
            } else if (_trackDrawable != null) {
                _list.invalidate(viewWidth - _thumbW, 0, viewWidth, _list.getHeight());
            } else {
                _list.invalidate(viewWidth - _thumbW, y, viewWidth, y + _thumbH);
            }
        }
    }

    /**
     * @return The current state of the scroller.
     */
    public int getState() {
        return mState;
    }

    /**
     * Removes callbacks from the handler and sets the thumb's state.
     *
     * @param state New state: {@link #STATE_NONE}, {@link #STATE_VISIBLE}, {@link #STATE_DRAGGING} or {@link #STATE_EXIT}.
     */
    public void setState(int state) {
        // NONE, VISIBLE and DRAGGING each cancel a queued ScrollFade. Only a change into VISIBLE
        // from another state re-centres the thumb and restores its alpha. EXIT only invalidates
        // the thumb area.
        switch (state) {
            case STATE_NONE:
                mHandler.removeCallbacks(_scrollFade);
                _list.invalidate();
                break;
            case STATE_DRAGGING:
            case STATE_VISIBLE:
                if (state == STATE_VISIBLE) {
                    if (mState != STATE_VISIBLE) {
                        resetThumbPos();
                    }
                }
                mHandler.removeCallbacks(_scrollFade);
                break;
            case STATE_EXIT:
                int viewWidth = _list.getWidth();
                _list.invalidate(viewWidth - _thumbW, _thumbY, viewWidth, _thumbY + _thumbH);
                break;
        }
        // The drawable state is refreshed after mState is stored, so the thumb looks pressed
        // exactly while dragging.
        mState = state;
        refreshDrawableState();
    }

    /**
     * Get height text of one string
     *
     * @param strin Text for measuring
     * @param paint Font for measuring text
     * @return Height of the text bounds
     */
    public int getTextHeight(String strin, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(strin, 0, strin.length(), bounds);
        // Returns the bottom plus the height of the text bounds, not the height alone: bounds with
        // top -20 and bottom 5 give 5 + 25 = 30.
        int height = bounds.bottom + bounds.height();
        return height;
    }

    /**
     * @return The width of the scroll thumbs track
     */
    public int getWidth() {
        return _trackW;
    }

    public void hide() {
        // Only an idle, visible scroller is hidden; a drag or an exit fade in progress is left as
        // it is.
        if (mState == STATE_VISIBLE) {
            setState(STATE_NONE);
        }
    }

    public boolean isAlwaysShowEnabled() {
        return _isAlwaysShow;
    }

    /**
     * Called when one of the list items is either added or removed.
     *
     */
    public void onItemCountChanged(int oldCount, int newCount) {
        // The counts are not used; the method only forces long-list mode when always-show is on.
        if (_isAlwaysShow) {
            _longList = true;
        }
    }

    /**
     * Updates the thumb position and visibility after the list has scrolled.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Length is judged again only when the total changes and at least one item is visible,
        // which keeps the divisor non-zero. For example, 30 items with 10 visible gives 3, which
        // is below MIN_PAGES.
        if (_ItemCount != totalItemCount && visibleItemCount > 0) {    // Item count changed. Reexamine
            _ItemCount = totalItemCount;
            _longList = _ItemCount / visibleItemCount >= MIN_PAGES;
        }

        if (_isAlwaysShow) {
            _longList = true;
        }
        // A short list hides the scroller at once and skips the thumb update.
        if (!_longList) {
            if (mState != STATE_NONE) {
                setState(STATE_NONE);
            }
            return;
        }
        // When not dragging, the thumb follows the middle visible row. With a 600 px track, a 60
        // px thumb and rows 40 to 49 of 200, the middle is 44 by integer division, and 540 * 44 /
        // 200 = 118.8, so _thumbY becomes 118.
        if ((totalItemCount - visibleItemCount) > 0 && mState != STATE_DRAGGING) {
            int height = _trackH - _thumbH;
            int firstVisiblePosition = _list.getFirstVisiblePosition();
            int lastVisiblePosition = _list.getLastVisiblePosition();
            double scrollPos = (double) height * ((double) ((firstVisiblePosition + lastVisiblePosition) / 2) / (double) _list.getCount());
            _thumbY = (int) scrollPos;
            // After the thumb's bounds change (a new drawable or an exit fade), the thumb is
            // re-centred and its full alpha restored once.
            if (_isChangedBounds) {
                resetThumbPos();
                _isChangedBounds = false;
            }
        }
        _isScrollCompleted = true;
        // A repeated call with the same first item only updates the thumb position. Only a real
        // scroll shows the scroller and schedules the fade.
        if (firstVisibleItem == _VisibleItem)
            return;

        _VisibleItem = firstVisibleItem;
        if (mState != STATE_DRAGGING) {
            setState(STATE_VISIBLE);
            if (!_isAlwaysShow) {
                // Only hide automatically if thumb is not always visible
                mHandler.postDelayed(_scrollFade, FADE_TIMEOUT);
            }
        }
    }

    public void onSectionsChanged() {
        // With the adapter field null, beginDrag, getSections and the move handler reload sections
        // from the indexer the next time they run.
        _listAdapter = null;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int x = w;
        int y = 0;
        // The track fills the new height at the right edge and is _trackW wide. _trackH limits
        // every thumb position computed elsewhere.
        _trackH = h;
        _trackDrawable.setBounds(x - _trackW, y, x, h);
        if (_thumbDrawable != null) {
            int left = x - getWidth() / 2 - _thumbW / 2 - 1;
            _thumbDrawable.setBounds(left, 0, left + _thumbW, _thumbH);
        }
        // Used only for the floating bubble, which is centred horizontally a tenth of the height
        // from the top. initialize selects OVERLAY_AT_THUMB and nothing changes it afterwards.
        if (_overlayPosition == OVERLAY_FLOATING) {
            RectF pos = _overlayPos;
            pos.left = (w - _overlayW) / 2;
            pos.right = pos.left + _overlayW;
            pos.top = h / 10; // 10% from top
            pos.bottom = pos.top + _overlayH;
            if (_overlayDrawable != null) {
                _overlayDrawable
                        .setBounds((int) pos.left, (int) pos.top, (int) pos.right, (int) pos.bottom);
            }
        }
    }

    /**
     * Intercepts a touch event.
     *
     * @param me
     * @return true if the event was intercepted
     */
    public boolean onTouchEvent(MotionEvent me) {
        // No touch is handled while hidden, so touches at the edge go to the list.
        if (mState == STATE_NONE) {
            return false;
        }
        int action = me.getAction();
        boolean handled = false;
        if (action == MotionEvent.ACTION_DOWN) {
            // If an ancestor delays its children's pressed state, the drag starts at once.
            // Otherwise a pending drag is started, and the delay, movement past the slop, or
            // release turns it into a real drag.
            if (isPointInside(me.getX(), me.getY())) {
                if (isInScrollingContainer(_list)) {
                    beginDrag();
                    handled = true;
                } else {
                    _initialTouchY = me.getY();
                    startPendingDrag();
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Releasing before the delay still jumps the list. The thumb is placed so its bottom
            // sits 10 px below the finger, clamped to the track: touch y 300 with a 60 px thumb
            // gives 250. The list then scrolls to the matching fraction.
            if (_isPendingDrag) {
                beginDrag();
                int viewHeight = _trackH;
                int newThumbY = (int) me.getY() - _thumbH + 10;
                if (newThumbY < 0) {
                    newThumbY = 0;
                } else if (newThumbY + _thumbH > viewHeight) {
                    newThumbY = viewHeight - _thumbH;
                }
                _thumbY = newThumbY;
                scrollTo((float) _thumbY / (viewHeight - _thumbH));
                cancelPendingDrag();
            }
            // Ending a drag lets ancestors intercept touches again and returns the scroller to
            // visible. The fade is rescheduled after 1000 ms unless the scroller is always shown.
            if (mState == STATE_DRAGGING) {
                if (_list != null) {
                    _list.requestDisallowInterceptTouchEvent(false);

                }
                setState(STATE_VISIBLE);
                mHandler.removeCallbacks(_scrollFade);
                if (!_isAlwaysShow) {
                    mHandler.postDelayed(_scrollFade, 1000);
                }
                _list.invalidate();
                handled = true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A pending drag becomes a real one once the vertical movement exceeds the touch slop.
            // The list first jumps to the start of the section under the finger, and then the
            // proportional scroll runs.
            if (_isPendingDrag) {
                float y = me.getY();
                float dy = Math.abs(y - _initialTouchY);
                if (dy > _scaledTouchSlop) {
                    setState(STATE_DRAGGING);
                    if (_listAdapter == null && _list != null) {
                        updateSections();
                    }
                    if (_list != null) {
                        _list.requestDisallowInterceptTouchEvent(true);

                        int currentSection = getSectionByPoint(me.getY());
                        _list.setSelection(_sectionIndexer.getPositionForSection(currentSection));

                        int viewHeight = _trackH;
                        int newThumbY = (int) me.getY() - _thumbH + 10;
                        if (newThumbY < 0) {
                            newThumbY = 0;
                        } else if (newThumbY + _thumbH > viewHeight) {
                            newThumbY = viewHeight - _thumbH;
                        }
                        _thumbY = newThumbY;
                        scrollTo((float) _thumbY / (viewHeight - _thumbH));
                    }
                    cancelFling();
                    cancelPendingDrag();
                }
            }
            // A move of less than 2 px leaves the thumb in place, so small jitter does not run
            // scrollTo again.
            if (mState == STATE_DRAGGING) {
                int viewHeight = _trackH;
                int newThumbY = (int) me.getY() - _thumbH + 10;
                if (newThumbY < 0) {
                    newThumbY = 0;
                } else if (newThumbY + _thumbH > viewHeight) {
                    newThumbY = viewHeight - _thumbH;
                }

                // If user is already dragging, update thumb's position as well

                if (Math.abs(_thumbY - newThumbY) < 2) {
                    // Nothing's changed
                } else {
                    _thumbY = newThumbY;
                    scrollTo((float) _thumbY / (viewHeight - _thumbH));
                }

                handled = true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancelling drops a pending drag but leaves an active drag in STATE_DRAGGING.
            cancelPendingDrag();
        }

        return handled;
    }

    public void setAdapter(Adapter adapter) {
        // An adapter that does not implement SectionIndexer leaves the previous indexer in place.
        if (adapter instanceof SectionIndexer) {
            _sectionIndexer = (SectionIndexer) adapter;
        }
    }

    public void setAlwaysShow(boolean alwaysShow) {
        _isAlwaysShow = alwaysShow;
        // Turning the option on shows the scroller and cancels the fade. Turning it off while
        // visible schedules the usual fade.
        if (alwaysShow) {
            mHandler.removeCallbacks(_scrollFade);
            setState(STATE_VISIBLE);
        } else if (mState == STATE_VISIBLE) {
            mHandler.postDelayed(_scrollFade, FADE_TIMEOUT);
        }
    }

    public void show() {
        if (mState == STATE_NONE) {
            setState(STATE_VISIBLE);
        }
    }

    public void updateSections() {
        // Without an indexer, _sections keeps its previous value.
        if (_sectionIndexer != null) {
            _sections = _sectionIndexer.getSections();
        }
    }

    void beginDrag() {
        // The state is set first so the thumb looks pressed. Then sections are refreshed,
        // ancestors are stopped from taking the gesture, and any fling the list is running is
        // stopped.
        setState(STATE_DRAGGING);
        if (_listAdapter == null && _list != null) {
            updateSections();
        }
        if (_list != null) {
            _list.requestDisallowInterceptTouchEvent(true);
        }
        cancelFling();
    }

    void cancelPendingDrag() {
        _list.removeCallbacks(mDeferStartDrag);
        _isPendingDrag = false;
    }

    SectionIndexer getSectionIndexer() {
        return _sectionIndexer;
    }

    Object[] getSections() {
        if (_listAdapter == null && _list != null) {
            updateSections();
        }
        return _sections;
    }

    boolean isPointInside(float x, float y) {
        // x must fall within the track's width at the right edge. When a track drawable exists any
        // y counts; otherwise y must be on the thumb.
        boolean isBackgroundVisible = x > _list.getWidth() - _trackW;
        return isBackgroundVisible && ((_trackDrawable != null) || (y >= _thumbY && y <= _thumbY + _thumbH));
    }

    boolean isVisible() {
        return mState != STATE_NONE;
    }

    void scrollTo(float position) {
        // position is the thumb's fraction of the track, from 0 at the top to 1 at the bottom.
        int count = _list.getCount();
        _isScrollCompleted = false;
        Object[] sections = _sections;
        int sectionIndex;
        // When fewer than two sections are cached, the indexer is asked again. A single section is
        // handled the same as none.
        if (sections == null || sections.length < 2) {
            // Get sections
            sections = _sectionIndexer.getSections();
        }
        if ((sections != null) && (sections.length > 1)) {
            int nSections = sections.length;
            // 200 items at position 0.5 gives row 100. The indexer's section for that row is
            // clamped to the last section.
            int index = (int) (count * position);
            int section = _sectionIndexer.getSectionForPosition(index);
            if (section >= nSections) {
                section = nSections - 1;
            }
            _currentIndex = section;
            int indexSection = _sectionIndexer.getPositionForSection(section);
            int nextIndex = count;
            sectionIndex = section + 1;
            if (section < nSections - 1) {
                nextIndex = _sectionIndexer.getPositionForSection(section + 1);
            }

            // When this section and the next start at the same row, the loop steps back to the
            // nearest earlier section whose start row differs and names that one, or section 0 if
            // it reaches the start.
            if (nextIndex == indexSection) { // Same
                while (section > 0) {
                    section--;
                    int prevIndex = _sectionIndexer.getPositionForSection(section);
                    if (prevIndex != indexSection) {
                        _currentIndex = section;
                        break;
                    }
                    if (section == 0) {
                        _currentIndex = 0;
                        break;
                    }
                } // while
            }

            // Moves sectionIndex past each following section whose start row equals nextIndex.
            int nextNextSection = sectionIndex + 1;
            boolean nextNextExists = nextNextSection < nSections;

            // Find next distinct
            while (nextNextExists
                    && _sectionIndexer.getPositionForSection(nextNextSection) == nextIndex) {
                nextNextSection++;
                sectionIndex++;
                nextNextExists = nextNextSection < nSections;
            }

            // Position 1.0 gives index == count, which is clamped to the last row.
            if (index > count - 1) {
                index = count - 1;
            }

            // An expandable list treats the index as a group number and converts it to a flat
            // position. A plain list puts that row at its top edge.
            if (_list instanceof ExpandableListView) {
                ExpandableListView el = (ExpandableListView) _list;

                el.setSelectionFromTop(el.getFlatListPosition(ExpandableListView
                        .getPackedPositionForGroup(index + _listOffset)), 0);
            } else if (_list instanceof ListView) {
                // Setting offset of ListView
                _list.setSelectionFromTop(index + _listOffset, 0);
            } else {
                _list.setSelection(index + _listOffset);
            }

        } else {
            int index = (int) (count * position);
            if (index > count - 1) {
                index = count - 1;
            }

            if (_list instanceof ExpandableListView) {
                ExpandableListView el = (ExpandableListView) _list;
                el.setSelectionFromTop(el.getFlatListPosition(ExpandableListView
                        .getPackedPositionForGroup(index + _listOffset)), 0);
            } else if (_list instanceof ListView) {
                // Setting offset of ListView

                _list.setSelectionFromTop(index + _listOffset, 0);
            } else {
                _list.setSelection(index + _listOffset);
            }
            // Without sections there is no bubble text.
            _currentIndex = -1;
        }
        if (_currentIndex >= 0) {
            // The bubble shows the section's toString. If it does not fit, characters are removed
            // from the end until the text plus "..." fits, and then the ellipsis is appended.
            String text = sections[_currentIndex].toString();
            _sectionText = text;
            _textW = Float.valueOf(_paint.measureText(_sectionText)).intValue();
            if (!setOverlayWidth(_textW)) {
                String postfix = "...";
                int postfixLen = Float.valueOf(_paint.measureText(postfix)).intValue();
                while (!setOverlayWidth(_textW + postfixLen)) {
                    _sectionText = _sectionText.substring(0, _sectionText.length() - 1);
                    _textW = Float.valueOf(_paint.measureText(_sectionText)).intValue();
                }
                _sectionText += postfix;
            }
            // An empty section name hides the bubble.
            _isDrawOverlay = !text.isEmpty() && (_currentIndex < sections.length);
        } else {
            _isDrawOverlay = false;
        }
    }

    void startPendingDrag() {
        _isPendingDrag = true;
        // The runnable is posted on the list, so cancelPendingDrag removes it from the list as
        // well.
        _list.postDelayed(mDeferStartDrag, PENDING_DRAG_DELAY);
    }

    void stop() {
        setState(STATE_NONE);
    }

    public class ScrollFade implements Runnable {
        /**
         * ALPHA_MAX is the thumb's full alpha; FADE_DURATION is in milliseconds.
         */
        static final int ALPHA_MAX = 208;
        static final long FADE_DURATION = 200;
        long mFadeDuration;
        long mStartTime;

        @Override
        public void run() {
            // The first run after a timeout starts the exit fade. Later frames come from draw
            // invalidating the list, and a run during EXIT only redraws or finishes.
            if (getState() != STATE_EXIT) {
                startFade();
                return;
            }

            int alpha = getAlpha();
            if (alpha > 0) {
                _list.invalidate();
            } else {
                setState(STATE_NONE);
            }
        }

        /**
         * Outside EXIT the alpha is full. During EXIT it falls in a straight line from ALPHA_MAX
         * to 0 over mFadeDuration: 100 ms into a 200 ms fade gives 208 - 100 * 208 / 200 = 104.
         */
        int getAlpha() {
            if (getState() != STATE_EXIT) {
                return ALPHA_MAX;
            }
            int alpha;
            long now = SystemClock.uptimeMillis();
            if (now > mStartTime + mFadeDuration) {
                alpha = 0;
            } else {
                alpha = (int) (ALPHA_MAX - ((now - mStartTime) * ALPHA_MAX) / mFadeDuration);
            }
            return alpha;
        }

        void startFade() {
            mFadeDuration = FADE_DURATION;
            // The start time is recorded before the state changes, so the first getAlpha call
            // during EXIT returns nearly full alpha.
            mStartTime = SystemClock.uptimeMillis();
            setState(STATE_EXIT);
        }
    }

    /**
     * Starts dragging after the press delay has passed.
     */
    private final Runnable mDeferStartDrag = new Runnable() {
        @Override
        public void run() {
            // Runs PENDING_DRAG_DELAY ms after a press that was neither moved nor released. It
            // starts the drag at the press position stored in _initialTouchY, placing the thumb
            // the same way as on release.
            beginDrag();

            int viewHeight = _trackH;
            int newThumbY = (int) _initialTouchY - _thumbH + 10;
            if (newThumbY < 0) {
                newThumbY = 0;
            } else if (newThumbY + _thumbH > viewHeight) {
                newThumbY = viewHeight - _thumbH;
            }
            _thumbY = newThumbY;
            scrollTo((float) _thumbY / (viewHeight - _thumbH));
            _isPendingDrag = false;
        }
    };

    private void cancelFling() {
        // Cancel the list fling
        MotionEvent cancelFling = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // A synthetic ACTION_CANCEL passed to the list's own touch handling stops its current
        // fling. The event is recycled right after.
        _list.onTouchEvent(cancelFling);
        cancelFling.recycle();
    }

    private int getSectionByPoint(float y) {
        Rect r = _trackDrawable.getBounds();
        if ((_sections == null) || (_sections.length == 0)) {
            return 0;
        }
        // A y above the track gives the first section; a y at or below its bottom gives the last.
        if (y < r.top) {
            return 0;
        } else if (y >= r.top + r.height()) {
            return _sections.length - 1;
        }
        // Equal bands per section; track 500 with 26 sections gives bands of about 19.2, so y 100
        // maps to section 5.
        return (int) ((y - r.top) * _sections.length / r.height());
    }

    private void initialize(Context context) {
        _context = context;
        // Get both the scrollbar states drawables
        final Resources res = context.getResources();
        // The track width has to be known before useThumbDrawable, which sizes the thumb from it,
        // and before setOverlayWidth.
        _trackDrawable = res.getDrawable(R.drawable.fast_scroller_track);
        _trackW = _trackDrawable.getIntrinsicWidth();


        useThumbDrawable(res.getDrawable(R.drawable.fast_scroller_thumb));
        _overlayDrawable = res.getDrawable(R.drawable.arrow_fast_scroller);
        _overlayPosition = OVERLAY_AT_THUMB;
        _isScrollCompleted = true;
        updateSections();

        // _overlayH sets the paint's text size below and the bubble's height in draw.
        _overlayH = _overlayDrawable.getIntrinsicHeight();

        // A text width of 0 gives the smallest bubble: the arrow drawable's width plus 40.
        setOverlayWidth(0);

        _overlayPos = new RectF();

        _scrollFade = new ScrollFade();


        // Set up paint for section indicator
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setTextAlign(Paint.Align.CENTER);

        // Text size based on overlay height
        _paint.setTextSize(_overlayH / 3);
        ColorStateList textColor = ColorStateList.valueOf(0xFFFFFFFF);
        int textColorNormal = textColor.getDefaultColor();
        _paint.setColor(textColorNormal);

        // If the list is already laid out, the size-dependent bounds are set now instead of on the
        // first onSizeChanged.
        int listWidth = _list.getWidth();
        int listHeight = _list.getHeight();
        if (listWidth > 0 && listHeight > 0) {
            onSizeChanged(listWidth, listHeight, 0, 0);
        }
        mState = STATE_NONE;
        refreshDrawableState();

        _scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private boolean isInScrollingContainer(ListView listView) {
        ViewParent p = listView.getParent();
        // Walks the ancestors up to the first one that is not a ViewGroup; any ancestor that
        // delays its children's pressed state counts.
        while (p != null && (p instanceof ViewGroup)) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    private void refreshDrawableState() {
        int[] state = mState == STATE_DRAGGING ? PRESSED_STATES : DEFAULT_STATES;
        if (_thumbDrawable != null && _thumbDrawable.isStateful()) {
            _thumbDrawable.setState(state);
        }
        if (_trackDrawable != null && _trackDrawable.isStateful()) {
            _trackDrawable.setState(state);
        }
    }

    private void resetThumbPos() {
        int viewWidth = _list.getWidth();
        // Places the thumb in the horizontal centre of the track at top 0 with full alpha. Its
        // vertical position comes from _thumbY when drawn.
        int left = viewWidth - getWidth() / 2 - _thumbW / 2 - 1;
        _thumbDrawable.setBounds(left, 0, left + _thumbW, _thumbH);
        _thumbDrawable.setAlpha(ScrollFade.ALPHA_MAX);
    }

    private boolean setOverlayWidth(int textW) {
        WindowManager display = (WindowManager) _context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = display.getDefaultDisplay().getWidth();

        int preferedWidth, preferedMaxWidth;
        // The track width plus 80 px of margin is reserved from the display width. With display
        // 1080 and track 20 the maximum is 980, so text 300 plus arrow 50 = 350 fits and gives
        // _overlayW 390. Otherwise the width is capped at the maximum and false is returned, which
        // drives the truncation in scrollTo.
        preferedWidth = _trackDrawable.getIntrinsicWidth() + 40 + 40;
        preferedMaxWidth = width - preferedWidth;
        Resources res = _context.getResources();
        Drawable test = res.getDrawable(R.drawable.arrow_fast_scroller);
        int arrowImgWidth = test.getIntrinsicWidth();
        int realWidth = textW + arrowImgWidth;
        if (realWidth > preferedMaxWidth) {
            _overlayW = preferedMaxWidth;
            return false;
        } else {
            _overlayW = realWidth + 40;
            return true;
        }
    }

    private void useThumbDrawable(Drawable drawable) {
        _thumbDrawable = drawable;
        // The thumb is at least half the track width plus one wide and twice the track width tall,
        // or larger if the drawable is. The flag makes onScroll re-centre it.
        _thumbW = Math.max(_trackW / 2 + 1, _thumbDrawable.getIntrinsicWidth());
        _thumbH = Math.max(_trackW * 2, _thumbDrawable.getIntrinsicHeight());
        _isChangedBounds = true;
    }
}
