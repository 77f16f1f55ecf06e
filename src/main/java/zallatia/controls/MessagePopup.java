/*
 * Shows a Label as the content of a popup window, with separate backgrounds for when the popup
 * sits above or below its anchor. setPopupSize makes the popup as wide as the anchor and as tall
 * as the label's text wrapped to that width plus padding, so it needs an anchor from the first
 * constructor or a previous showAsDropDown. Each show method schedules an optional auto-dismiss on
 * a Handler, and setAutoClose cancels any pending one.
 */
package zallatia.controls;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.widget.PopupWindow;

import zallatia.common.exception.ExceptionHandler;

/**
 * The Handler is created with the constructing thread's Looper, so the popup must be built on a
 * thread that has one, such as the UI thread, and the dismiss then runs there.
 */
public class MessagePopup extends PopupWindow {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    protected Label _textView;
    /**
     * Backgrounds applied by fixDirection; set them before calling it.
     */
    protected Drawable _messageDrawable;
    protected Drawable _messageAboveDrawable;
    /**
     * Milliseconds before auto-dismiss; 0 or less turns it off.
     */
    private long _autoCloseTime;
    protected boolean _above;
    /**
     * Anchor used by setPopupSize; replaced on each showAsDropDown call.
     */
    View _anchorControl;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public MessagePopup(View anchorControl, Label textView, int width, int height) {
        super(textView, width, height);
        _anchorControl = anchorControl;
        initialize(textView);
    }

    public MessagePopup(Label textView) {
        super(textView);
        this.initialize(textView);
    }

    public MessagePopup(Label textView, int width, int height) {
        super(textView, width, height);
        this.initialize(textView);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="final Handler _handler = new Handler();">
    private final Handler _handler = new Handler();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="final runnable _runnable = new Runnable() {">
    private final Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            try {
                dismiss();
            } catch (Exception ex) {
                // On failure, any further queued run of this runnable is removed before the error
                // is reported.
                _handler.removeCallbacks(_runnable);
                ExceptionHandler.handleException(ex);
            }
        }
    };

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Methods">
    public void fixDirection(boolean above) {
        _above = above;

        if (above) {
            // A drawable not set yet is null, which clears the label's background.
            _textView.setBackground(_messageAboveDrawable);
        } else {
            _textView.setBackground(_messageDrawable);
        }
    }

    public Label getTextView() {
        return _textView;
    }

    public void setAboveMessageDrawable(Drawable aboveMessageDrawable) {
        _messageAboveDrawable = aboveMessageDrawable;
    }

    public void setAutoClose(long time) {
        // A pending dismiss is cancelled; the new time is used from the next show call.
        _autoCloseTime = time;
        _handler.removeCallbacks(_runnable);
    }

    public void setMessageDrawable(Drawable messageDrawable) {
        _messageDrawable = messageDrawable;
    }

    public void setPopupSize() {
        if (_anchorControl != null) {
            Label tv = getTextView();
            CharSequence text = tv.getTextValue();
            int textViewVerticalPadding = tv.getPaddingTop() + tv.getPaddingBottom();
            int maxWidth = _anchorControl.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
            // Text is wrapped at the anchor's width less the label's horizontal padding. For example, 40 px of text with 8 px top and
            // bottom padding gives a 56 px popup.
            Layout l = new StaticLayout(text, tv.getPaint(), maxWidth, Layout.Alignment.ALIGN_CENTER, 1.f, 0.f, true);
            tv.setHeight(l.getHeight() + textViewVerticalPadding);
            // Width matches the anchor, while the text wraps at that width less the horizontal
            // padding.
            setWidth(_anchorControl.getWidth());
            setHeight(l.getHeight() + textViewVerticalPadding);
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        // Stored after showing, so a later setPopupSize sizes to this anchor.
        _anchorControl = anchor;
        setupCloseRunnable();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        setupCloseRunnable();
    }

    private void initialize(Label textView) {
        // Lets the popup extend past the screen edges instead of being kept inside them.
        setClippingEnabled(false);

        _textView = textView;
    }

    private void setupCloseRunnable() {
        // Any earlier pending dismiss is dropped, so the delay restarts on every show.
        if (_autoCloseTime > 0) {
            _handler.removeCallbacks(_runnable);
            _handler.postDelayed(_runnable, _autoCloseTime);
        }
    }
    // </editor-fold>
}
