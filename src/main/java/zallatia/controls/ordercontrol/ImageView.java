/*
 * Grabber icon for list rows that switches between a normal and a pressed drawable. It starts in
 * the normal state and ignores server rule check listeners.
 */
package zallatia.controls.ordercontrol;

import android.content.Context;
import android.util.AttributeSet;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.R;

public class ImageView extends zallatia.controls.ImageView {

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDragged(false);
    }

    /**
     * true selects the pressed drawable and false the normal one. The image resource is replaced
     * on every call.
     */
    public void setDragged(boolean dragged) {
        int resource;
        if(dragged)
            resource = R.drawable.grabber_pressed;
        else
            resource = R.drawable.grabber;

        setImageResource(resource);
    }

    /**
     * The listener is dropped and nothing is registered.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck listener) {

    }
}
