/*
 * A BottomBar drawn with the action-bar divider style on a white background, used as the container
 * for quick-filter tiles.
 */
package zallatia.controls.planner.filter;

import android.content.Context;
import android.graphics.Color;

import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.multirowlist.BottomBar;

public class QuickFilterPanel extends BottomBar {

    public QuickFilterPanel(Context context) {
        super(context, DividerStyle.ActionBarBackground);
        setBackgroundColor(Color.WHITE);
    }
}
