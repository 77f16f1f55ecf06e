/*
 * A vertical panel that shows a bold white header label above an inner panel with a background,
 * where the signature editors are placed. Children passed to addControl go to the inner panel, not
 * to the outer one, so they always sit below the header. The paddings are scaled once for the
 * display when the class loads. Most of the IControl members are no-ops or return fixed values.
 * The header text is set by the caller through setLabelText.
 */
package mobile.touch.controls.signaturebag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;

import java.util.UUID;

public class SignatureCollectionControl
        extends Panel
{
    //region Properties

    private static final int BottomPadding;
    private static final int HeaderBottomPadding;
    private static final int TopPadding;

    /**
     * Runs once when the class loads; DisplayMeasure scales the base lengths 10, 5 and 10, and
     * every instance shares the results.
     */
    static
    {
        BottomPadding           = DisplayMeasure.getInstance().scalePixelLength(10);
        HeaderBottomPadding     = DisplayMeasure.getInstance().scalePixelLength(5);
        TopPadding              = DisplayMeasure.getInstance().scalePixelLength(10);
    }

    //endregion

    //region Fields

    private final UUID _objectId;

    private Unit _minHeight;
    private Unit _minWidth;

    private Label _headerLabel;

    private Panel _signaturesPanel;

    //endregion

    //region Constructor

    public SignatureCollectionControl(Context context)
    {
        super(context);

        // A new random id is created for each instance and returned unchanged by getObjectId.
        _objectId = UUID.randomUUID();

        _minHeight = null;
        _minWidth = null;

        this.initialize(context);
    }

    //endregion

    //region IControl Implementation

    @Override
    public Object getValue()
    {
        return null;
    }

    @Override
    public void setValue(Object value)
    {

    }

    @Override
    public UUID getObjectId()
    {
        return _objectId;
    }

    @Override
    public Unit getControlHeight()
    {
        // Takes the measured height in pixels and converts it with scaleDipLength, so the result
        // is only meaningful after a measure pass; before that it comes from a zero measurement.
        int width = this.getMeasuredHeight();
        width = DisplayMeasure.getInstance().scaleDipLength(width);

        return new Unit(width);
    }

    @Override
    public Unit getControlWidth()
    {
        int height = this.getMeasuredWidth();
        height = DisplayMeasure.getInstance().scaleDipLength(height);

        return new Unit(height);
    }

    /**
     * Returns the Android parent only when it also implements IControl; otherwise it returns null,
     * even though the view may be attached.
     */
    @Override
    public IControl getControlParent()
    {
        IControl controlParent = null;

        ViewParent viewParent = this.getParent();

        if (viewParent instanceof IControl)
        {
            controlParent = (IControl)viewParent;
        }

        return controlParent;
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled)
    {

    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public void setVisible(boolean visible)
    {

    }

    @Override
    public void setHardVisible(Boolean visible)
    {

    }

    @Override
    public void setHardEnabled(Boolean enabled)
    {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged)
    {

    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged)
    {

    }

    @Override
    public void setMinHeight(Unit minHeight)
    {

    }

    @Override
    public void setMinWidth(Unit minWidth)
    {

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

    //endregion

    //region IParent Implementation

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo)
        throws LibraryException
    {
        // Delegating to the inner panel places every added editor inside the background area,
        // under the header label.
        _signaturesPanel.addControl(control, controlLayoutInfo);
    }

    //endregion

    //region IComponent Implementation

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {

    }

    //endregion

    //region Public Methods

    public void setLabelText(CharSequence text)
    {
        _headerLabel.setText(text);
    }

    //endregion

    //region Private Methods

    private void initialize(Context context)
    {
        this.setOrientation(LinearLayout.VERTICAL);
        // TopPadding is applied to all four sides of the outer panel, while BottomPadding is used
        // only as the inner panel's bottom padding.
        this.setPadding(SignatureCollectionControl.TopPadding, SignatureCollectionControl.TopPadding, SignatureCollectionControl.TopPadding, SignatureCollectionControl.TopPadding);

        _headerLabel = new Label(context);
        _headerLabel.setTextColor(Color.WHITE);
        _headerLabel.setTypeface(Typeface.BOLD);
        // HeaderBottomPadding separates the header text from the panel below it.
        _headerLabel.setPadding(0,0,0, SignatureCollectionControl.HeaderBottomPadding);

        // The header is added before the signatures panel, so in this vertical layout it is drawn
        // above it.
        this.addView(_headerLabel);

        _signaturesPanel = new Panel(context);
        _signaturesPanel.setOrientation(LinearLayout.VERTICAL);
        _signaturesPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _signaturesPanel.setPadding(0, 0, 0, SignatureCollectionControl.BottomPadding);

        Drawable drawable = BackgroundFactory.createBackgroundDrawable(
                context, BackgroundStyle.Address, -2);
        _signaturesPanel.setBackground(drawable);

        this.addView(_signaturesPanel);
    }

    //endregion
}
