package zallatia.controls.combobox;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Supplies, for an item position, the description text and the left-side drawable used to fill a
 * list item.
 */
public interface OnFillComboBoxListItem {

    public CharSequence getDescriptionText(Integer itemPosition);

    public Drawable getLeftDrawable(Resources resources, Integer itemPosition);

}
