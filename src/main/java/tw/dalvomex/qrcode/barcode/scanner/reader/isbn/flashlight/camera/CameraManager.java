package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, runs its preview, hands single frames and focus passes to handlers, and
 * knows the framing rectangle the viewfinder draws and the decoder reads.
 */
public final class CameraManager {

    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private final CameraConfigurationManager configManager;
    private Camera camera;
    private boolean previewing;
    private boolean qrMode;
    private int previewWidth;
    private int previewHeight;

    public CameraManager(Context context) {
        configManager = new CameraConfigurationManager(context);
        qrMode = context.getSharedPreferences("SCANMODEDATA", Context.MODE_PRIVATE)
                .getBoolean("QRSCAN_MODE", false);
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized void initPreview(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            throw new IOException("camera not open");
        }
        configManager.initFromCameraParameters(camera);
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the frame's width in arg1,
     * its height in arg2 and its bytes in obj.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null || !previewing) {
            return;
        }
        final Point resolution = configManager.getCameraResolution();
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (handler != null) {
                    handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
                }
            }
        });
    }

    /**
     * After a focus pass, message what reaches the handler, 1.5 s later.
     */
    public synchronized void requestAutoFocus(final Handler handler, final int what) {
        if (camera == null || !previewing) {
            return;
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (handler != null) {
                        handler.sendMessageDelayed(handler.obtainMessage(what), AUTO_FOCUS_INTERVAL_MS);
                    }
                }
            });
        } catch (RuntimeException re) {
            // the camera can't focus now; the next frame is decoded as it is
        }
    }

    /**
     * The area to scan, centred in the preview view: a square in QR mode, a wide and low box in
     * barcode mode. The viewfinder draws it in its own coordinates, which are the preview's, as
     * both views start at the same top left corner. Null until the preview size is known.
     */
    public synchronized Rect getFramingRect() {
        if (previewWidth <= 0 || previewHeight <= 0) {
            return null;
        }
        int shortSide = Math.min(previewWidth, previewHeight);
        int width = shortSide * 3 / 4;
        int height = qrMode ? width : width * 2 / 5;
        if (!qrMode && previewWidth > previewHeight) {
            width = previewWidth * 3 / 4;
        }
        int left = (previewWidth - width) / 2;
        int top = (previewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * The part of a frame under the framing rectangle. On a portrait screen the landscape frame
     * is first turned a quarter clockwise, as it is shown.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRect();
        Point screen = configManager.getScreenResolution();
        if (rect == null || screen == null || data == null) {
            return null;
        }
        if (screen.x < screen.y) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        int left = rect.left * width / previewWidth;
        int right = rect.right * width / previewWidth;
        int top = rect.top * height / previewHeight;
        int bottom = rect.bottom * height / previewHeight;
        return new PlanarYUVLuminanceSource(data, width, height, left, top,
                right - left, bottom - top, false);
    }

    public synchronized void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public synchronized void setQrMode(boolean qrMode) {
        this.qrMode = qrMode;
    }

    public CameraConfigurationManager getConfigManager() {
        return configManager;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /**
     * Whether the camera offers the torch flash mode.
     */
    public synchronized boolean isFlashSupported() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
