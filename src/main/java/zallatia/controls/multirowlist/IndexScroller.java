/*
 * Draws a section index bar along the right edge of a ListView, shows a centred preview of the
 * section under the finger, and scrolls the list to that section while the bar is dragged. The
 * host view must forward onSizeChanged, draw and onTouchEvent to it. onSizeChanged builds the bar
 * rectangle. setAdapter and updateSections supply the sections from a SectionIndexer. A small
 * state machine moves between hidden, shown and active through show, hide, activate and touch
 * events, and nothing is drawn while hidden. _currentSection holds the section being dragged, and
 * _currentIndex holds the section left highlighted after the last drag.
 */
package zallatia.controls.multirowlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

public class IndexScroller {
    /**
     * Paints the section letters in the bar; its colour is switched per letter in draw.
     */
    private final Paint _indexPaint;
    /**
     * Paints the bar background; the colour depends on whether a drag is in progress.
     */
    private final Paint _indexbarPaint;

    private final int _indexbarWidth;
    /**
     * Built only by onSizeChanged; onTouchEvent checks it for null before hit-testing.
     */
    private RectF _indexbarRect;

    private final int _previewPadding;
    private final Paint _previewTextPaint;

    private SectionIndexer _indexer;
    private Object[] _sections;
    /**
     * Section left highlighted after a drag ends, or -1 for none; the next ACTION_MOVE resets it.
     */
    private int _currentIndex;
    /**
     * Section under the finger during a drag, or -1 when not dragging; it drives the preview box.
     */
    private int _currentSection;
    /**
     * Starts at 0, which is STATE_HIDDEN, so nothing is drawn until show is called.
     */
    private int _state;
    private int _previewSize;
    /**
     * True from an ACTION_DOWN inside the bar until the next ACTION_UP.
     */
    private boolean _isIndexing;
    private ListView _listView;
    private int _listViewWidth;
    private int _listViewHeight;

    /**
     * Read only when onSizeChanged builds the bar rectangle, so setScrollerPaddingTop takes effect
     * at the next size change.
     */
    private int _topPadding;

    private int _sectionIndexColor;
    private final int _sectionIndexTrackingColor;

    private final int _sectionIndexBackgroundColor;
    private final int _sectionIndexTrackingBackgroundColor;

    private Drawable _drawable;

    public static final int STATE_HIDDEN = 0;
    public static final int STATE_SHOWN = 1;
    public static final int STATE_ACTIVE = 2;

    public IndexScroller(Context context, ListView lv) {
        _indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _indexbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _listView = lv;
        // Bar width, preview padding and preview size are scaled through DisplayMeasure so they
        // keep the same physical size across screen densities.
        _indexbarWidth = DisplayMeasure.getInstance().scalePixelLength(15);
        _previewPadding = DisplayMeasure.getInstance().scalePixelLength(5);
        _previewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // -1 means no section, so draw shows neither a preview nor a highlight.
        _currentIndex = -1;
        _currentSection = -1;
        _previewSize = DisplayMeasure.getInstance().scalePixelLength(88);

        // Colours come from the theme style for lists; each property is cast to Integer.
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
        _sectionIndexColor = (Integer) controlStyle.getProperty(PropertyType.SectionIndexColor);
        _sectionIndexTrackingColor = (Integer) controlStyle.getProperty(PropertyType.SectionIndexTrackingColor);
        _sectionIndexBackgroundColor = (Integer) controlStyle.getProperty(PropertyType.SectionIndexBackgroundColor);
        _sectionIndexTrackingBackgroundColor = (Integer) controlStyle.getProperty(PropertyType.SectionIndexTrackingBackgroundColor);

        _previewTextPaint.setColor(_sectionIndexColor);
        _previewTextPaint.setFakeBoldText(true);
        _previewTextPaint.setTextSize(DisplayMeasure.getInstance().scaleFontSize(61.0F));
        _previewTextPaint.setShadowLayer(3, 2, 2, Color.argb(179, 0, 0, 0));

        _indexPaint.setTextSize(DisplayMeasure.getInstance().scaleFontSize(9.0F));
        _indexPaint.setFakeBoldText(true);
        _indexPaint.setShadowLayer(1, 1, 1, Color.argb(192, 0, 0, 0));
        _drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.akcelerator_bg);
    }

    private boolean contains(float x, float y) {
        // Only the left edge is tested horizontally, because the bar reaches the view's right edge
        // and any x at or beyond its left counts as inside.
        return (x >= _indexbarRect.left && y >= _indexbarRect.top && y <= _indexbarRect.top + _indexbarRect.height());
    }

    public void activate() {
        // Only a shown scroller becomes active; a hidden one stays hidden.
        if (_state == STATE_SHOWN)
            setState(STATE_ACTIVE);
    }

    public void draw(Canvas canvas) {
        if (_state == STATE_HIDDEN)
            return;
        if (_sections != null && _sections.length > 0) {
            // The preview box and tracking background appear only while a section is being
            // dragged.
            if (_currentSection >= 0) {
                String previewText = _sections[_currentSection].toString();
                float previewTextWidth = _previewTextPaint.measureText(previewText);

                // Centred square of _previewSize. Example: a 480×800 view with size 88 gives left
                // 196, top 356, right 284, bottom 444.
                Rect bounds = new Rect(
                        (_listViewWidth - _previewSize) / 2,
                        (_listViewHeight - _previewSize) / 2,
                        ((_listViewWidth - _previewSize) / 2) + _previewSize,
                        ((_listViewHeight - _previewSize) / 2) + _previewSize
                );

                _drawable.setBounds(bounds);
                _drawable.draw(canvas);
                // Text is centred horizontally. Because ascent is negative, subtracting it puts
                // the glyph tops _previewPadding below the box top; the ±1 nudges shift the text
                // by one pixel.
                canvas.drawText(
                        previewText,
                        bounds.left + (_previewSize - previewTextWidth) / 2 - 1,
                        bounds.top + _previewPadding - _previewTextPaint.ascent() + 1,
                        _previewTextPaint
                );
                _indexbarPaint.setColor(_sectionIndexTrackingBackgroundColor);
            } else
                _indexbarPaint.setColor(_sectionIndexBackgroundColor);
            canvas.drawRect(_indexbarRect, _indexbarPaint);

            // Each section gets an equal slice of the bar. Example: a bar 780 high with 26
            // sections gives 30 per slice.
            float sectionHeight = _indexbarRect.height() / _sections.length;
            // Centres the text height (descent − ascent) vertically within its slice.
            float paddingTop = (sectionHeight - (_indexPaint.descent() - _indexPaint.ascent())) / 2;
            for (int i = 0; i < _sections.length; i++) {
                // The section from the last finished drag is drawn in the tracking colour.
                if (_currentIndex == i)
                    _indexPaint.setColor(_sectionIndexTrackingColor);
                else
                    _indexPaint.setColor(_sectionIndexColor);
                String value = _sections[i].toString();
                // Centres each label horizontally in the bar width.
                float paddingLeft = (_indexbarWidth - _indexPaint.measureText(value)) / 2;
                canvas.drawText(value, _indexbarRect.left + paddingLeft,
                        _indexbarRect.top + (i * sectionHeight) + paddingTop - _indexPaint.ascent(), _indexPaint);
            }
        }
    }

    public int getState() {
        return _state;
    }

    private void setState(int state) {
        _state = state;
    }

    public int getWidth() {
        return _indexbarWidth;
    }

    public void hide() {
        // Only a shown scroller hides; an active one stays visible.
        if (_state == STATE_SHOWN)
            setState(STATE_HIDDEN);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is a strip _indexbarWidth wide at the right edge, running from the top padding
        // to the bottom of the view.
        _indexbarRect = new RectF(w - _indexbarWidth, _topPadding, w, h);
        _listViewWidth = w;
        _listViewHeight = h;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press inside a visible bar starts a drag and consumes the event. It needs an
                // indexer set by setAdapter and sections loaded by updateSections.
                if (_state != STATE_HIDDEN && _indexbarRect != null && contains(event.getX(), event.getY())) {
                    setState(STATE_ACTIVE);
                    _isIndexing = true;
                    _currentSection = getSectionByPoint(event.getY());
                    _listView.setSelection(_indexer.getPositionForSection(_currentSection));
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move clears the highlight left by the previous drag.
                _currentIndex = -1;
                if (_isIndexing) {
                    if (_indexbarRect != null && contains(event.getX(), event.getY())) {
                        _currentSection = getSectionByPoint(event.getY());
                        _listView.setSelection(_indexer.getPositionForSection(_currentSection));
                    }
                    // Moves are consumed for the whole drag; outside the bar the section and list
                    // position stay as they were.
                    return true;
                } else {
                    if (_state == STATE_SHOWN) {
                        // A move that is not a drag makes a shown scroller active.
                        setState(STATE_ACTIVE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (_state != STATE_HIDDEN) {
                    // Releasing returns an active scroller to shown, so hide can later take
                    // effect.
                    setState(STATE_SHOWN);
                }

                if (_isIndexing) {
                    _isIndexing = false;
                    // The dragged section stays highlighted after release, and the preview
                    // disappears.
                    _currentIndex = _currentSection;
                    _currentSection = -1;
                }
                break;
        }
        // Events that were not consumed are reported as unhandled so the list can process them.
        return false;
    }

    public void setAdapter(Adapter adapter) {
        // An adapter that is not a SectionIndexer leaves the previous indexer in place.
        if (adapter instanceof SectionIndexer) {
            _indexer = (SectionIndexer) adapter;
        }
    }

    public void setScrollerPaddingTop(int topPadding) {
        this._topPadding = topPadding;
    }

    public void show() {
        if (_state == STATE_HIDDEN)
            setState(STATE_SHOWN);
    }

    public void updateSections() {
        // Requires an indexer from setAdapter; the sections are cached until this is called again.
        _sections = _indexer.getSections();
    }

    private int getSectionByPoint(float y) {
        // Clamps to the first or last section outside the bar. Example: top 0, height 780, 26
        // sections, y = 95 gives 95 / 30 = 3.16, so section 3.
        if (_sections == null || _sections.length == 0)
            return 0;
        if (y < _indexbarRect.top)
            return 0;
        if (y >= _indexbarRect.top + _indexbarRect.height())
            return _sections.length - 1;
        return (int) ((y - _indexbarRect.top) / (_indexbarRect.height() / _sections.length));
    }
}
