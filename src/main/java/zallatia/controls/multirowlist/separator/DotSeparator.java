/*
 * Builds a column separator that shows a dot image, as wide as its content and as tall as its
 * parent. The bitmap is decoded once into a static field and then shared by every instance, so
 * later separators skip the decode. The server rule check hook does nothing.
 */
package zallatia.controls.multirowlist.separator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.ImageView;
import zallatia.controls.R;

class DotSeparator extends ImageView implements ISeparator{
    //region Fields

    private static Bitmap _image;

    //endregion

    //region Constructor

    public DotSeparator(Context context) {
        super(context);
        this.initialize();
    }

    //endregion

    //region Members

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

    }

    //endregion

    //region Methods

    private void initialize() {
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the first separator built decodes the resource. Later ones reuse the cached bitmap,
        // which is never released.
        if (_image == null) {
            Resources r = this.getContext().getResources();
            _image = BitmapFactory.decodeResource(r, R.drawable.separator_dot);
        }
        this.setImageBitmap(_image);
        this.setScaleType(ScaleType.FIT_CENTER);
    }

    //endregion
}
