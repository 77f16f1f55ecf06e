/*
 * Holds shared pixel sizes for small controls and builds the clear button used by date and time
 * fields. Each size is a density-independent length scaled once by DisplayMeasure.scalePixelLength
 * when the class first loads, so DisplayMeasure must have its density set before then; later
 * density or print-mode changes never reach these values.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.buttons.ImageButton;

public class ControlsConstant {

	public final static int DateTimeClearButtonHeight = DisplayMeasure.getInstance()
			.scalePixelLength(36);

	public final static int DateTimeClearButtonWidth = DisplayMeasure.getInstance()
			.scalePixelLength(36);

	public final static int MinimumMiniControlHeight = DisplayMeasure.getInstance()
			.scalePixelLength(32);

	public final static int NumberPickerButtonControlMinHeight = DisplayMeasure.getInstance()
			.scalePixelLength(28);

	public final static int MinimumNormalControlHeight = DisplayMeasure.getInstance()
			.scalePixelLength(43);

	/**
	 * Returns an image button with a fixed scaled 36 by 36 size, whose icon is a state drawable
	 * built from the active and inactive clear icons, drawn centered at its own size.
	 */
	public static ImageButton createDateTimeClearButton(Context context) {
		ImageButton result;
		result = new ImageButton(context);
		result.setButtonStyle(ButtonStyle.Silver);
		result.setScaleType(ScaleType.CENTER);
		result.setLayoutParams(new LinearLayout.LayoutParams(
				DateTimeClearButtonWidth,
				DateTimeClearButtonHeight));

		Drawable enabledClearButton = BitmapManager.getInstance()
				.getResourceDrawable(R.drawable.ico_filter_item_clear_active);

		Drawable disabledClearButton = BitmapManager.getInstance()
				.getResourceDrawable(R.drawable.ico_filter_item_clear_inactive);

		Drawable imageDrawable = BackgroundFactory.createStateDrawable(enabledClearButton, disabledClearButton);

		result.setImageDrawable(imageDrawable);
		return result;
	}
}
