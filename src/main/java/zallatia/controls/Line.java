/*
 * Shows a line drawable stretched to the view's size, with the height fixed to the drawable's
 * minimum height. Every layout params change, from setLayoutParams or setWidth, becomes
 * LinearLayout params that keep the requested width but force that height.
 */
package zallatia.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.component.OnServerRuleCheck;

public class Line extends ImageView {

    /**
     * Taken from the drawable's minimum height in initialize and used for every layout params set
     * afterwards.
     */
    private int _height;
    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public Line(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize(context);
    }

    public Line(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context);
    }

    public Line(Context context) {
        super(context);
        this.initialize(context);
    }
    // </editor-fold>

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params){
        // Only the width is kept; the requested height, margins and weight are replaced.
        int width = params.width;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width , _height);
        super.setLayoutParams(layoutParams);
    }

    // <editor-fold defaultstate="collapsed" desc="Overrides">
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }
    // </editor-fold>

    public void setWidth(int width){
        super.setLayoutParams(new LinearLayout.LayoutParams(width, _height));
    }

    // <editor-fold defaultstate="collapsed" desc="Methods">
    private void initialize(Context context) {
        Resources resources;
        resources = context.getResources();

        Drawable drawable = resources.getDrawable(R.drawable.rabat_minus_line);
        _height = drawable.getMinimumHeight();

        // FIT_XY stretches the drawable to the full width while the height stays at its minimum.
        setScaleType(ScaleType.FIT_XY);
        setImageDrawable(drawable);
        super.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, _height));
    }
    // </editor-fold>
}
