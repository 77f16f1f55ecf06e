/*
 * Drives a decode loop between two threads. The main-thread handler asks the camera for one
 * preview frame, which arrives on a background HandlerThread and is decoded there. The outcome is
 * posted back to the main thread, where a failure requests the next frame and a success stops the
 * loop and goes to the activity. The volatile _running flag, checked on both threads, is what ends
 * the loop.
 */
package zallatia.controls.barcodescanner.decode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import zallatia.controls.barcodescanner.ICaptureActivity;
import zallatia.controls.barcodescanner.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan loop: preview frames are decoded with ZXing on a background thread until a code is
 * read, which goes to the capture activity on the main thread.
 */
public class CaptureActivityHandler extends Handler {
    /**
     * Decode is handled on the decode thread; the two result codes come back to this main-thread
     * handler.
     */
    private static final int Decode = 1;
    private static final int DecodeSucceeded = 2;
    private static final int DecodeFailed = 3;

    private final ICaptureActivity _activity;
    private final CameraManager _cameraManager;
    private final MultiFormatReader _reader = new MultiFormatReader();
    private final HandlerThread _decodeThread = new HandlerThread("BarcodeDecode");
    private final Handler _decodeHandler;
    private volatile boolean _running = true;

    public CaptureActivityHandler(ICaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        _activity = activity;
        _cameraManager = cameraManager;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Hints are set only when given; otherwise no format or character set hint is passed to
        // the reader.
        if (decodeFormats != null && !decodeFormats.isEmpty())
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null)
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        _reader.setHints(hints);

        _decodeThread.start();
        _decodeHandler = new Handler(_decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Frames that arrive after the loop has stopped are dropped undecoded.
                if (message.what == Decode && _running)
                    decode((byte[]) message.obj, message.arg1, message.arg2);
            }
        };

        // The loop begins at construction; no separate start call exists.
        requestFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (_running) {
            if (message.what == DecodeSucceeded) {
                // Cleared before handing over, so no later result or frame request follows a
                // success.
                _running = false;
                _activity.handleDecode((Result) message.obj, null);
            } else if (message.what == DecodeFailed) {
                requestFrame();
            }
        }
    }

    /**
     * Stops the loop and waits for the decode thread to end; no result is delivered afterwards.
     */
    public void quitSynchronously() {
        // Clearing the flag first makes both handlers ignore anything still queued, and stopping
        // the preview drops the pending one-shot callback.
        _running = false;
        _cameraManager.stopPreview();
        _decodeThread.quit();
        try {
            // Waits at most 500 ms; an interrupt is restored on the calling thread rather than
            // swallowed.
            _decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Removes results the decode thread posted before it ended.
        removeMessages(DecodeSucceeded);
        removeMessages(DecodeFailed);
    }

    private void requestFrame() {
        _cameraManager.requestPreviewFrame(_decodeHandler, Decode);
        _activity.drawViewfinder();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(_cameraManager.buildLuminanceSource(data, width, height)));
            result = _reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            // Reset after every frame, decoded or not, so state from one frame doesn't carry into
            // the next.
            _reader.reset();
        }

        if (result != null)
            obtainMessage(DecodeSucceeded, result).sendToTarget();
        else
            obtainMessage(DecodeFailed).sendToTarget();
    }
}
