package mobile.touch.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part: a device's MediaStore decodes the image that the content resolver holds for the URI (a photo the
 * camera wrote, a picture picked in the gallery). Robolectric's stand-in returns a blank bitmap instead, which would
 * drop what the host gave the app.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            return BitmapFactory.decodeStream(stream);
        }
    }
}
