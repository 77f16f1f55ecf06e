package mobile.touch.host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: Robolectric's camera, remembering the one the app opened, so that the host can show its preview
 * a frame (Host "scan").
 */
@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {
    private static Camera _opened;

    public static Camera opened() {
        return _opened;
    }

    @Implementation
    protected static Camera open() {
        _opened = ShadowCamera.open();
        return _opened;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        _opened = ShadowCamera.open(cameraId);
        return _opened;
    }
}
