/*
 * Declares what capture-screen components need from their host: the viewfinder view, a message
 * handler and the camera manager, plus decode handling, result setting, finishing and starting
 * activities.
 */
package zallatia.controls.barcodescanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import zallatia.controls.barcodescanner.camera.CameraManager;
import zallatia.controls.barcodescanner.view.ViewfinderView;

import com.google.zxing.Result;

public interface ICaptureActivity {
    ViewfinderView getViewfinderView();

    Handler getHandler();

    CameraManager getCameraManager();

    void drawViewfinder();

    void handleDecode(Result rawResult, Bitmap barcode);

    void setResult(int resultOk, Intent intent);

    void finish();

    void startActivity(Intent intent);
}
