/*
 * A full-size, centered, clickable text label shown when a list has no items, colored from the
 * theme's list control style. Colors, padding, shadow and the translated default message are
 * applied once in initialize, which both constructors call.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import zallatia.common.CustomColor;
import zallatia.common.FontManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;

public class EmptyView extends Label {
    /**
     * Padding and shadow offset are scaled once at class load, so DisplayMeasure needs its density
     * before this class is first used.
     */
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final float ShadowD = DisplayMeasure.getInstance().scalePixelLength(0.67f);
    /**
     * As an instance field it is translated for each view and is already set when the constructor
     * body calls initialize.
     */
    private String DefaultEmptyInfoText = Dictionary.getInstance().translate("ed26d0f6-a135-44ce-9bb9-a445eae5c9ca", "Brak elementów do wyświetlenia",
            ContextType.UserMessage);

    public EmptyView(Context context) {
        super(context);
        initialize();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Does nothing for a null shape; otherwise the color is unboxed, so a null color then throws
     * NullPointerException.
     */
    public void setBackgroundShape(final ShapeDrawable shapeDrawable, Integer backgroundColor) {
        if (shapeDrawable != null) {
            shapeDrawable.getPaint().setColor(backgroundColor);
            setBackground(shapeDrawable);
        }
    }

    /**
     * Ignores the listener; no server rule check happens here.
     */
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
    }

    private void initialize() {
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(
                ControlType.List, 1);

        Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor,
                ControlState.Normal);

        Integer emptyMessageTextColor = (Integer) controlStyle.getProperty(
                PropertyType.EmptyMessageTextColor,
                ControlState.Normal);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(backgroundColor);
        setGravity(Gravity.CENTER);

        setText(DefaultEmptyInfoText);
        setTextSize(14.7f);
        setTextColor(emptyMessageTextColor);
        setTypeface(FontManager.getInstance().getFont(1));
        setPadding(Padding, Padding, Padding, Padding);

        setShadowLayer(1, ShadowD, ShadowD, CustomColor.VIEW_SHADOW_COLOR);

        // Being clickable makes this view consume taps instead of letting them reach whatever lies
        // beneath it.
        this.setClickable(true);
    }
}
