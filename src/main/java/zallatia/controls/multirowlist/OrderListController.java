package zallatia.controls.multirowlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.list.IListView;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.controls.ordercontrol.OrderListView;

/**
 * Drives drag-and-drop reordering of a ListView's rows. A bitmap copy of the touched row floats in
 * its own window while the list rows are resized to open a gap, and the result is reported through
 * the drag, drop and remove listeners. The ListView must implement IListView, and each row must
 * carry a RowCreator.ViewHolder tag.
 */
public class OrderListController {

    /**
     * The ListView which is control the order for.
     */
    private ListView _listView;

    /**
     * Whether the controller is enabled.
     */
    private boolean _isEnabled;

    /**
     * The position of the item which is being dragged.
     */
    private int _dragPos;

    /**
     * The position where the drag started.
     */
    private int _firstDragPos;

    /**
     * The height of the item which is being dragged.
     */
    private int _itemHeightNormal = -1;

    /**
     * Listener that will be called when an item is dragged.
     */
    private OrderListView.DragListener _dragListener;

    /**
     * Listener that will be called when an item is dropped.
     */
    private OrderListView.DropListener _dropListener;

    /**
     * Listener that will be called when an item is removed.
     */
    private OrderListView.RemoveListener _removeListener;

    /**
     * The height in pixels of the touch area of the controller.
     */
    private int _height;

    /**
     * The mode for the remove controller.
     */
    private int _removeMode = -1;

    /**
     * The top limit for the touch area from which scrolling should begin.
     */
    private int _upperBound;

    /**
     * The bottom limit for the touch area from which scrolling should begin.
     */
    private int _lowerBound;

    /**
     * The ImageView that we are dragging around the screen.
     */
    private ImageView _dragView;
    /**
     * The GestureDetector used for "fling" handling.
     */
    private GestureDetector _gestureDetector;

    /**
     * The list view's context.
     */
    private Context _context;

    /**
     * A canned rectangle for use by the view.
     */
    private final Rect _tempRect = new Rect();

    /**
     * The offset in the screen coordinates from the top of the item that was selected.
     */
    private int _dragPoint;

    /**
     * The offset in the screen coordinates between the pointer raw Y and the view raw Y.
     */
    private int _coordOffset;

    /**
     * The actual bitmap to be dragged over the list items.
     */
    private Bitmap _dragBitmap;

    /**
     * The layout height given to the expanded item view.
     */
    private final int _itemHeightExpanded = -1;

    /**
     * The default distance in pixels before a drag starts.
     */
    private final int _touchSlop;

    /**
     * To manage the drag image.
     */
    private WindowManager.LayoutParams _windowParams;

    /**
     * The currently used WindowManager.
     */
    private WindowManager _windowManager;

    /**
     * Used to draw a grey line with a white line beneath it at both the top and the bottom edge of
     * the drag bitmap.
     */
    private final Paint _framePaintTop;
    private final Paint _framePaintBottom;

    private static final int DragndropBackgroundColor = Color.TRANSPARENT;

    public static final int GrabberDrawable = R.drawable.grabber;
    public static final int GrabberPressedDrawable = R.drawable.grabber_pressed;

    /**
     * Values for remove modes.
     */
    public static final int FLING = 0;
    public static final int SLIDE_RIGHT = 1;
    public static final int SLIDE_LEFT = 2;

    /**
     * Creates a new OrderListController.
     *
     * @param listView The ListView which is to be controlled.
     */
    public OrderListController(ListView listView) {
        _listView = listView;
        _context = _listView.getContext();

        // Widens the initial scroll bounds, so a drag that starts inside a scroll zone does not
        // scroll at once.
        _touchSlop = ViewConfiguration.get(_context).getScaledTouchSlop();

        _framePaintTop = new Paint();
        _framePaintTop.setColor(Color.rgb(183, 188, 198));
        _framePaintTop.setStyle(Paint.Style.STROKE);

        _framePaintBottom = new Paint();
        _framePaintBottom.setColor(Color.rgb(255, 255, 255));
        _framePaintBottom.setStyle(Paint.Style.STROKE);
    }

    /**
     * Gets the enabled status for the controller.
     *
     * @return "True" if it is enabled, "false" if not.
     */
    public boolean isEnabled() {
        return _isEnabled;
    }

    /**
     * Changes the enabled status of the controller.
     * If it was "True" and is set to "false",
     * it will stop any ongoing dragging.
     *
     * @param value "True" if enabled, "false" if disabled.
     */
    public void setEnabled(boolean value) {
        // Only a change from enabled to disabled removes the floating image; disabling twice or
        // enabling does nothing extra.
        if (_isEnabled && !value) {
            stopDragging();
        }

        _isEnabled = value;
    }

    /**
     * Sets the listener which will be fired
     * when an item is being dragged.
     *
     * @param value The drag listener.
     */
    public void setDragListener(OrderListView.DragListener value) {
        _dragListener = value;
    }

    /**
     * Sets the listener which will be fired
     * when an item is being dropped.
     *
     * @param value The drop listener.
     */
    public void setDropListener(OrderListView.DropListener value) {
        _dropListener = value;
    }

    /**
     * Sets the listener which will be fired
     * when an item is being removed.
     *
     * @param value The remove listener.
     */
    public void setRemoveListener(OrderListView.RemoveListener value) {
        _removeListener = value;
    }

    /**
     * Rows for which this returns false can never start a drag and are never resized or hidden.
     * The default accepts every row.
     */
    protected boolean isDraggableRow(View view) {
        return true;
    }

    /**
     * Adjusts the scroll bounds.
     *
     * @param rawY The y coordinate of the touch event.
     */
    private void adjustScrollBounds(int rawY) {
        // A bound widened at drag start snaps back to the normal third once the pointer passes
        // that line. Example: height 900, start y 200, slop 16 gives upper 184; after y reaches
        // 300 it becomes 300.
        if (rawY >= (_height / 3)) {
            _upperBound = _height / 3;
        }

        if (rawY <= ((_height << 1) / 3)) {
            _lowerBound = (_height << 1) / 3;
        }
    }

    /**
     * Does the expansion and shrinking of the list items.
     */
    private void doExpansion() {
        // This is the child index of the row that opens the gap. When the gap is below the origin,
        // the collapsed original row still takes a child slot, so the index moves one further.
        int childnum = _dragPos - _listView.getFirstVisiblePosition();
        if (_dragPos > _firstDragPos) {
            childnum++;
        }

        View first = _listView.getChildAt(_firstDragPos - _listView.getFirstVisiblePosition());

        for (int i = 0; ; i++) {
            View vv = _listView.getChildAt(i);
            if (vv == null)
                break;

            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int visibility = View.VISIBLE;

            if (vv.equals(first)) {
                // processing the first dragged item
                if (_dragPos == _firstDragPos) {
                    visibility = View.INVISIBLE;
                } else {
                    height = 1;
                }
            } else if (i == childnum) {
                // The last item in the adapter is never expanded.
                if (_dragPos < _listView.getCount() - 1) {
                    height = _itemHeightExpanded;
                }
            }

            if (isDraggableRow(vv)) {
                ViewGroup.LayoutParams params = vv.getLayoutParams();
                params.height = height;
                vv.setLayoutParams(params);
                vv.setVisibility(visibility);
            }
        }

        IListView list = (IListView) _listView;
        list.layoutListChildren();
    }

    /**
     * Drag the view at a specified position.
     *
     * @param x The x coordinate of the touch event.
     * @param y The y coordinate of the touch event.
     */
    private void dragView(int x, int y) {
        int width = _dragView.getWidth();

        // The image fades as it moves toward the remove side. Example: width 400, SLIDE_RIGHT, x
        // 300 gives alpha 100/200 = 0.5; at x 400 it is 0.
        if (_removeMode == SLIDE_RIGHT) {
            if (x > width / 2) {
                float alphaValue = ((float) (width - x)) / (width / 2);
                _windowParams.alpha = alphaValue;
            } else {
                _windowParams.alpha = 1.0f;
            }
        } else if (_removeMode == SLIDE_LEFT) {
            if (x < width / 2) {
                float alphaValue = ((float) x) / (width / 2);
                _windowParams.alpha = alphaValue;
            } else {
                _windowParams.alpha = 1.0f;
            }
        }

        // Touch y in the list, minus the grab offset within the row, plus the list's screen offset
        // keeps the image under the finger at the same relative point.
        _windowParams.y = y - _dragPoint + _coordOffset;
        _windowManager.updateViewLayout(_dragView, _windowParams);
    }

    private ViewGroup getDragger(View item) {
        RowCreator.ViewHolder holder = getViewHolder(item);
        ViewGroup dragger = holder.getActionLayout();

        return dragger;
    }

    private ImageView getDraggerImage(View item) {
        RowCreator.ViewHolder holder = getViewHolder(item);
        ImageView image = holder.getActionImageView();

        return image;
    }

    private int getItemForPosition(int y) {

        // Probes half a row above the top edge of the floating image. Example: row height 100,
        // grab offset 30, y 430 gives top 400 and probe 350. Positions at or above the origin move
        // one slot down. A miss above the list gives 0; any other miss returns -1, and the caller
        // ignores it.
        int adjustedy1 = y - _dragPoint - _itemHeightNormal / 2;
        int pos = myPointToPosition(0, adjustedy1);
        if (pos >= 0) {
            if (pos <= _firstDragPos) {
                pos += 1;
            }
        } else if (adjustedy1 < 0) {
            pos = 0;
        }

        return pos;
    }

    private RowCreator.ViewHolder getViewHolder(View item) {
        RowCreator.ViewHolder holder = null;

        // Rows wrapped in a SwipeMenuLayout keep their holder on the content view.
        if (item instanceof SwipeMenuLayout) {
            holder = (RowCreator.ViewHolder) ((SwipeMenuLayout) item).getContentView().getTag();
        } else {
            holder = (RowCreator.ViewHolder) item.getTag();
        }

        return holder;
    }

    /**
     * Only y decides the hit, because x is replaced by the child's own left edge. Children are
     * scanned from last to first, and -1 means no child covers y.
     */
    private int myPointToPosition(int x, int y) {
        Rect frame = _tempRect;

        final int count = _listView.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = _listView.getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(frame.left, y)) {
                return _listView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private void startDragging(Bitmap bm, int x, int y) {
        // Any earlier floating image is removed first, so at most one exists.
        stopDragging();

        _windowParams = new WindowManager.LayoutParams();
        _windowParams.gravity = Gravity.TOP | Gravity.START;
        _windowParams.x = x;
        _windowParams.y = y - _dragPoint + _coordOffset;

        _windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        _windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching the list. Laid out in screen
        // coordinates so that y matches the raw offsets.
        _windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        _windowParams.format = PixelFormat.TRANSLUCENT;
        _windowParams.windowAnimations = 0;

        ImageView v = new ImageView(_context);
        v.setBackgroundColor(DragndropBackgroundColor);
        v.setImageBitmap(bm);
        v.setImageAlpha(0xE0);
        // The controller now owns the bitmap and recycles it in stopDragging.
        _dragBitmap = bm;

        _windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        _windowManager.addView(v, _windowParams);
        _dragView = v;
    }

    /**
     * Calling this again after a drag has ended does nothing, since both fields are cleared.
     */
    private void stopDragging() {
        if (_dragView != null) {
            WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(_dragView);
            _dragView.setImageDrawable(null);
            _dragView = null;
        }
        if (_dragBitmap != null) {
            _dragBitmap.recycle();
            _dragBitmap = null;
        }
    }

    /**
     * Restores every row to wrap content and visible. When children run out, the list is laid out
     * again and the loop goes on if more children appear. With deletion set, the adapter is reset
     * to rebind the rows while keeping the scroll position, which needs at least one visible
     * child.
     */
    private void unExpandViews(boolean deletion) {
        for (int i = 0; ; i++) {
            View v = _listView.getChildAt(i);
            if (v == null) {
                if (deletion) {
                    // reset the adapter and restore the scroll position
                    int position = _listView.getFirstVisiblePosition();
                    int y = _listView.getChildAt(0).getTop();
                    _listView.setAdapter(((IListView) _listView).getCustomAdapter());
                    _listView.setSelectionFromTop(position, y);
                }
                IListView list = (IListView) _listView;
                list.layoutListChildren();
                v = _listView.getChildAt(i);
                if (v == null) {
                    break;
                }
            }

            if (isDraggableRow(v)) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(params);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getDragPos() {
        return _dragPos;
    }

    public void setDragPos(int dragPos) {
        this._dragPos = dragPos;
    }

    public ImageView getDragView() {
        return _dragView;
    }

    public int getFirstDragPos() {
        return _firstDragPos;
    }

    public void setFirstDragPos(int firstDragPos) {
        this._firstDragPos = firstDragPos;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        this._height = height;
    }

    public int getRemoveMode() {
        return _removeMode;
    }

    public int getUpperBound() {
        return _upperBound;
    }

    public void setUpperBound(int upperBound) {
        this._upperBound = upperBound;
    }

    /**
     * Returns false when a drag starts and null otherwise.
     */
    public Boolean handleInterceptTouchEvent(MotionEvent e) {
        Boolean res = null;

        // The fling detector is built once, and only when a remove listener exists and the mode is
        // FLING.
        if (_removeListener != null && _gestureDetector == null) {
            if (_removeMode == FLING) {
                _gestureDetector = new GestureDetector(_context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (_dragView != null) {
                            // Removes the row only for a rightward fling above 1000 pixels per
                            // second released past two thirds of the image width.
                            if (velocityX > 1000) {
                                Rect r = _tempRect;
                                _dragView.getDrawingRect(r);
                                if ((e2.getX() > r.right * 2 / 3)) {
                                    // fast fling right with release near the right
                                    // edge of the screen
                                    stopDragging();
                                    _removeListener.remove(_firstDragPos);
                                    unExpandViews(true);
                                }
                            }
                            // flinging while dragging should have no effect
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // Drag handling is active only while a drag or drop listener is set.
        if (_dragListener != null || _dropListener != null) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    int itemnum = _listView.pointToPosition(x, y);
                    if (itemnum == AdapterView.INVALID_POSITION) {
                        break;
                    }
                    View item = _listView.getChildAt(itemnum - _listView.getFirstVisiblePosition());

                    if (isDraggableRow(item)) {
                        _itemHeightNormal = item.getHeight();
                        // The grab offset within the row, and the list's top on screen (raw y
                        // minus local y).
                        _dragPoint = y - item.getTop();
                        _coordOffset = ((int) e.getRawY()) - y;
                        ViewGroup dragger = getDragger(item);
                        ImageView draggerImage = getDraggerImage(item);
                        Rect r = _tempRect;
                        r.left = dragger.getLeft();
                        r.right = dragger.getRight();
                        r.top = dragger.getTop();
                        r.bottom = dragger.getBottom();
                        // A drag starts only when x falls within the dragger's horizontal span; y
                        // is not checked against it.
                        if (r.left < x && x < r.right) {
                            Drawable drawable = draggerImage.getDrawable();
                            // The pressed grabber is shown only while the snapshot is taken, then
                            // the original drawable is put back.
                            draggerImage.setImageResource(GrabberPressedDrawable);
                            item.setDrawingCacheEnabled(true);
                            // Create a copy of the drawing cache so that it does not get recycled
                            // by the framework when the list tries to clean up memory
                            Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                            item.setDrawingCacheEnabled(false);
                            draggerImage.setImageDrawable(drawable);

                            Canvas can = new Canvas(bitmap);

                            // The last pixel index is one less than the size, so lines go at rows
                            // 0 and 1 and at h-1 and h.
                            int w = bitmap.getWidth() - 1;
                            int h = bitmap.getHeight() - 1;

                            can.drawLine(0, 0, w, 0, _framePaintTop);
                            can.drawLine(0, 0 + 1, w, 0 + 1, _framePaintBottom);

                            can.drawLine(0, h - 1, w, h - 1, _framePaintTop);
                            can.drawLine(0, h, w, h, _framePaintBottom);

                            int listLeft = 0;

                            Rect listRect = new Rect();

                            _listView.getGlobalVisibleRect(listRect, null);

                            listLeft = listRect.left;

                            startDragging(bitmap, listLeft, y);
                            _dragPos = itemnum;
                            _firstDragPos = _dragPos;
                            _height = _listView.getHeight();
                            int touchSlop = _touchSlop;
                            // Example: height 900, y 200, slop 16 gives upper min(184, 300) = 184
                            // and lower max(216, 600) = 600.
                            _upperBound = Math.min(y - touchSlop, _height / 3);
                            _lowerBound = Math.max(y + touchSlop, _height * 2 / 3);
                            return false;
                        }
                        // Without a drag view, handleTouchEvent ignores the rest of this gesture.
                        _dragView = null;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (_dragView != null) {
                        stopDragging();
                    }
                    break;
            }
        }

        return res;
    }

    /**
     * Returns true, consuming the event, only while a drag image exists.
     */
    public boolean handleTouchEvent(MotionEvent e) {
        boolean res = false;

        if (_gestureDetector != null) {
            _gestureDetector.onTouchEvent(e);
        }

        if ((_dragListener != null || _dropListener != null) && _dragView != null) {
            res = true;
            int action = e.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = _tempRect;
                    // The rect is read before stopDragging discards the image view.
                    _dragView.getDrawingRect(r);
                    stopDragging();

                    // SLIDE_RIGHT removes the row on release past three quarters of the image
                    // width, and SLIDE_LEFT before one quarter; both remove the original position.
                    if (_removeMode == SLIDE_RIGHT && e.getX() > r.left + (r.width() * 3 / 4)) {
                        if (_removeListener != null) {
                            _removeListener.remove(_firstDragPos);
                        }
                        unExpandViews(true);
                    } else if (_removeMode == SLIDE_LEFT && e.getX() < r.left + (r.width() / 4)) {
                        if (_removeListener != null) {
                            _removeListener.remove(_firstDragPos);
                        }
                        unExpandViews(true);
                    } else {
                        // The drop is reported only when the final position lies within the
                        // adapter's count.
                        if (_dropListener != null && _dragPos >= 0 && _dragPos < _listView.getCount()) {
                            _dropListener.drop(_firstDragPos, _dragPos);
                        }
                        unExpandViews(false);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    // The event is still consumed, but neither the image nor the target moves.
                    if (y > _listView.getHeight() || y < 0) {
                        // dragged off the screen
                        res = true;
                        break;
                    }
                    dragView(x, y);
                    int itemnum = getItemForPosition(y);
                    if (itemnum >= 0) {
                        // ACTION_DOWN always reports so that the first expansion runs; later moves
                        // report only when the target changes.
                        if (action == MotionEvent.ACTION_DOWN || itemnum != _dragPos) {
                            if (_dragListener != null) {
                                _dragListener.drag(_dragPos, itemnum);
                            }
                            _dragPos = itemnum;
                            doExpansion();
                        }
                        int speed = 0;

                        adjustScrollBounds(y);

                        // Scroll step in pixels per event: 16 in the outer half of a zone, 4
                        // nearer its edge. Example: height 900, lower 600: y above 750 gives 16, y
                        // from 601 to 750 gives 4.
                        if (y > _lowerBound) {
                            // scroll the list up a bit
                            speed = y > (_height + _lowerBound) / 2 ? 16 : 4;
                        } else if (y < _upperBound) {
                            // scroll the list down a bit
                            speed = y < _upperBound / 2 ? -16 : -4;
                        }
                        if (speed != 0) {
                            // Shifting the middle row's top by speed scrolls the list; a positive
                            // speed moves the content up.
                            int ref = _listView.pointToPosition(0, _height / 2);
                            if (ref == AdapterView.INVALID_POSITION) {
                                //we hit a divider or an invisible view, check somewhere else
                                ref = _listView.pointToPosition(0, _height / 2 + _listView.getDividerHeight() + 64);
                            }
                            View v = _listView.getChildAt(ref - _listView.getFirstVisiblePosition());
                            if (v != null) {
                                int pos = v.getTop();
                                _listView.setSelectionFromTop(ref, pos - speed);
                            }
                        }
                    }
                    break;
            }
        }

        return res;
    }
}
