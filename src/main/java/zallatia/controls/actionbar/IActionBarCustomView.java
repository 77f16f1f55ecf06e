/*
 * Operations an action bar view offers for its title, subtitle, icon, back button, right-hand
 * section and menu items, and for splitting the width between its left and right panels.
 */
package zallatia.controls.actionbar;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

public interface IActionBarCustomView {

	void setHomeBackButtonHardVisible(Boolean visible);

	boolean isIncludeSeparatorLine();

	void setMenuItemsVisible(boolean visible);

	void setRightSectionView(View rightSectioView);

	void setLeftAndRightPanelWeight(float leftSectionWeight, float rightSectionWeight);

	void setHomeBackButtonVisible(boolean visible);

	void setIcoImage(Drawable image);

	void setTitle(CharSequence title);

	void setSubTitle(CharSequence subtitle);

	void setTitleFontSize(int size);

	void addMenuItemViews(List<View> menuItemViews);
}
