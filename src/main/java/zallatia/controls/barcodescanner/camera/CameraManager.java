package zallatia.controls.barcodescanner.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera on a preview surface and hands single preview frames to a handler. The
 * framing rectangle is the centre part of the screen where codes are read.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private static final float FramingPart = 0.6f;

    private final Context _context;
    private Camera _camera;
    private boolean _previewing;
    private Point _previewSize;
    private Rect _framingRect;

    public CameraManager(Application application) {
        _context = application;
    }

    public void openDriver(Context context, SurfaceHolder holder) throws IOException {
        if (_camera == null) {
            _camera = Camera.open();
            if (_camera == null)
                throw new IOException("No camera available");
        }

        _camera.setPreviewDisplay(holder);

        Camera.Parameters parameters = _camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            _camera.setParameters(parameters);
        }

        Camera.Size size = _camera.getParameters().getPreviewSize();
        _previewSize = new Point(size.width, size.height);

        if (!_previewing) {
            _camera.startPreview();
            _previewing = true;
        }
    }

    public void closeDriver() {
        if (_camera != null) {
            stopPreview();
            _camera.release();
            _camera = null;
            _framingRect = null;
        }
    }

    public void stopPreview() {
        if (_camera != null && _previewing) {
            _camera.setOneShotPreviewCallback(null);
            _camera.stopPreview();
            _previewing = false;
        }
    }

    /**
     * The next preview frame is sent to the handler as message what, with width and height as
     * arguments and the YUV bytes as the object.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (_camera != null && _previewing) {
            _camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (handler != null && _previewSize != null)
                        handler.obtainMessage(what, _previewSize.x, _previewSize.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * The reading area on the screen, in screen pixels.
     */
    public Rect getFramingRect() {
        if (_framingRect == null) {
            DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
            _framingRect = centre(metrics.widthPixels, metrics.heightPixels);
        }
        return _framingRect;
    }

    /**
     * The centre part of a preview frame, matching the framing rectangle.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = centre(width, height);
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    private static Rect centre(int width, int height) {
        int frameWidth = (int) (width * FramingPart);
        int frameHeight = (int) (height * FramingPart);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }
}
