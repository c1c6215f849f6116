package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

import tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight.camera.CameraManager;

/**
 * The screen that hosts a live scan. DecodeHandler and DecodeThread reach the viewfinder, the
 * camera and the host's handler through it, and hand each decoded result back to it.
 */
public interface CaptureHost {

    ViewfinderView getViewfinderView();

    void handleDecode(Result rawResult, Bitmap barcode);

    CameraManager getCameraManager();

    Handler getHandler();
}
