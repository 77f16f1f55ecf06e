package mobile.touch.host;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

/**
 * The host's part: on a device a bitmap decoded from a resource carries the density of the resource's folder
 * (160 for drawable/). Robolectric's legacy graphics leave it at 0, which the app's density scaling divides by.
 * Native graphics (the launcher) keep Robolectric's own decoder.
 */
@Implements(value = BitmapFactory.class, shadowPicker = ShadowResourceBitmapFactory.Picker.class, isInAndroidSdk = false)
public class ShadowResourceBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeResource(Resources resources, int id, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeResource(resources, id, options);
        if (bitmap != null && bitmap.getDensity() == Bitmap.DENSITY_NONE) {
            TypedValue value = new TypedValue();
            resources.getValue(id, value, true);
            if (value.density != TypedValue.DENSITY_NONE) {
                bitmap.setDensity(value.density == TypedValue.DENSITY_DEFAULT ? DisplayMetrics.DENSITY_DEFAULT : value.density);
            }
        }
        return bitmap;
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowResourceBitmapFactory.class, ShadowNativeBitmapFactory.class);
        }
    }
}
