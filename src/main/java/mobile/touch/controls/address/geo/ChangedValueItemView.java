/*
 * Shows one changed field as a horizontal pair of labels: a bold field name on one side and, on
 * the other, the new value followed by the old value struck through. The labels are built once in
 * the constructor; setElementName and updateDisplayValue only replace their text, so one view can
 * be reused for different items.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.settings.ListColumnTypeSettings;

public class ChangedValueItemView
    extends LinearLayout
{
    private static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(3);
    private Label _elementNameLabel;
    private Label _valueLabel;

    public ChangedValueItemView(Context context)
    {
        super(context);

        initialize(context);
    }

    public void setElementName(String name)
    {
        _elementNameLabel.setText(name);
    }

    /**
     * Builds styled text span by span: the new value in the value-column color plus a trailing
     * space, then the old value in the default text color with a strikethrough. For new "12" and
     * old "10" the label reads "12 10" with only "10" struck; a null new value leaves just the
     * struck old value.
     */
    public void updateDisplayValue(@Nullable String newValue, @NonNull String oldValue)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (newValue != null)
        {
            builder.append(newValue);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ListColumnTypeSettings.ValueColumnTextColor);
            builder.setSpan(foregroundColorSpan, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append((char)32);
        }

        // The old value's spans start after the new value and its space, so the two styles never
        // overlap.
        int oldValueStartIdx = builder.length();
        builder.append(oldValue);
        builder.setSpan(new ForegroundColorSpan(CustomColor.DEFAULT_TEXT_COLOR), oldValueStartIdx, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StrikethroughSpan(), oldValueStartIdx, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        _valueLabel.setText(builder);
    }

    private void initialize(Context context)
    {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The weights given to the two labels below add up to this sum of 1.
        setWeightSum(1f);

        _elementNameLabel = new Label(context);
        _elementNameLabel.setGravity(Gravity.END);
        _elementNameLabel.setPadding(PADDING, PADDING, PADDING, PADDING);
        _elementNameLabel.setTextColor(ListColumnTypeSettings.NameColumnTextColor);
        _elementNameLabel.setTextSize(14.7f);
        _elementNameLabel.setTypeface(Typeface.BOLD);

        _valueLabel = new Label(context);
        _valueLabel.setPadding(PADDING, PADDING, PADDING, PADDING);
        _valueLabel.setTextSize(14.7f);
        _valueLabel.setTypeface(Typeface.NORMAL);
        // Long values wrap to at most two lines.
        _valueLabel.setMaxLines(2);

        addView(_elementNameLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.69f));
        addView(_valueLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.31f));
    }
}
