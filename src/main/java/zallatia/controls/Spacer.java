/*
 * Builds an empty LinearLayout whose layout params fix its width to the given pixel count and its
 * height to zero, for use as a horizontal gap.
 */
package zallatia.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Spacer {

    public static View getHSpacer(Context context, int spacerwidth) {
        LinearLayout result = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(spacerwidth, 0);
        result.setLayoutParams(layoutParams);
        return result;
    }

}
