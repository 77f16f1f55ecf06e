/*
 * A bottom bar that shows a label, a bold message of up to two lines, and one action button, which
 * is either an image button or a text button. Both buttons start hidden. setImage or setButtonText
 * shows one and hides the other, and both buttons route clicks through one internal listener to
 * whatever was passed to setOnClickListener. It implements IControl for identifiers, values, sizes
 * and visibility, but reports itself disabled and ignores enabled requests, hard-enabled locks and
 * server rule checks.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.multirowlist.BottomBar;

import java.util.UUID;

public class InformationBar extends BottomBar implements IControl {
    /**
     * Content padding in pixels, computed once at class load through DisplayMeasure.
     */
    private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int VPadding = DisplayMeasure.getInstance().scalePixelLength(5);

    private final UUID _guid = UUID.randomUUID();
    /**
     * Created in the constructor before initialize, which styles them and adds them to the
     * content.
     */
    private final Label _label;
    private final Label _text;
    private final ImageButton _imageButton;
    private final Button _textButton;

    private View.OnClickListener _onButtonClick;
    private Object _value;
    private Unit _minWidth;
    private Unit _minHeight;
    private OnVisibleChanged _visibleChanged;
    private OnEnabledChanged _enabledChanged;
    /**
     * Lock set by setHardVisible; while it is non-null, setVisible does nothing.
     */
    private Boolean _hardVisible;

    public InformationBar(Context context) {
        super(context, DividerStyle.YellowWizardInactiveStepIndicator);

        _label = new Label(context);
        _text = new Label(context);
        _imageButton = new ImageButton(context);
        _textButton = new Button(context);

        initialize();
    }

    @Override
    public Unit getControlHeight() {
        // The measured pixel height passed through scaleDipLength, which is 0 before the first
        // measure pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = getParent();
        if (parent instanceof IControl){
            result = (IControl) parent;
        }
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public Object getValue() throws LibraryException {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean isEnabled() {
        // Always false, and setEnabled below ignores requests, so the bar never reports itself
        // enabled.
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Hidden means GONE, so the bar frees its layout space. The listener hears only changes
        // that were actually applied.
        if ((_hardVisible == null)) {
            try {
                int visibility;

                if (visible) {
                    visibility = View.VISIBLE;
                }else{
                    visibility = View.GONE;
                }

                setVisibility(visibility);

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }

            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }

    /**
     * Showing the text button hides the image button, so only the most recent of setButtonText and
     * setImage is visible.
     */
    public void setButtonText(CharSequence text){
        _textButton.setText(text);
        _textButton.setVisibility(VISIBLE);
        _imageButton.setVisibility(GONE);
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // setVisible acts only while no lock is recorded, so the value is applied before it is
        // stored as the lock.
        setVisible(visible);
        _hardVisible = visible;
    }

    public void setImage(Bitmap bitmap){
        _imageButton.setImageBitmap(bitmap);
        _imageButton.setVisibility(VISIBLE);
        _textButton.setVisibility(GONE);
    }

    public void setLabelText(CharSequence text){
        _label.setText(text);
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        // The value is only recorded for getMinHeightAsUnit; the view's minimum size is not
        // changed here.
        _minHeight = minHeight;
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is not registered on the bar itself. It is kept for the two buttons, which
        // forward their clicks here.
        _onButtonClick = l;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setText(CharSequence text){
        _text.setText(text);
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * initialize attaches it. A null _onButtonClick simply drops the click.
     */
    private final View.OnClickListener _clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_onButtonClick != null) {
                _onButtonClick.onClick(v);
            }
        }
    };

    private void initialize() {

        setBackgroundColor(-2082);

        // _content comes from BottomBar; its children are centred and padded.
        _content.setGravity(Gravity.CENTER);
        _content.setPadding(HPadding, VPadding, HPadding, VPadding);

        // Weight 1 lets the message take the width left over by the label and the visible button.
        _text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        _text.setTypeface(Typeface.BOLD);
        _text.setTextColor(Color.BLACK);
        _text.setMaxLines(2);

        _label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _label.setTextColor(Color.BLACK);

        _imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _imageButton.setButtonStyle(ButtonStyle.Transparent);
        _imageButton.setOnClickListener(_clickListener);
        _imageButton.setVisibility(GONE);

        _textButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _textButton.setButtonStyle(ButtonStyle.Blue);
        _textButton.setOnClickListener(_clickListener);
        _textButton.setVisibility(GONE);
        _textButton.setTextSize(14);

        // The order here is the order in the bar: label, message, then the two buttons, of which
        // at most one is visible.
        addContentView(_label);
        addContentView(_text);
        addContentView(_imageButton);
        addContentView(_textButton);
    }
}
