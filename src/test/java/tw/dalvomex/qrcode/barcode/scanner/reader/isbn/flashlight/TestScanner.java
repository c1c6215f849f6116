package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part in a scan: grants the camera, brings up the preview surface and shows
 * the camera frames holding a code, as a phone held upright would deliver them.
 */
final class TestScanner {

    private TestScanner() {
    }

    /** The scanner with the camera granted, in the scan mode last saved. */
    static MainFragmentActivity startScanner(boolean qrMode) {
        MainFragmentActivity activity = scanner(qrMode).setup().get();
        surfaceCreated(activity);
        return activity;
    }

    /** The scanner, not yet created, with the camera granted and the scan mode saved. */
    static ActivityController<MainFragmentActivity> scanner(boolean qrMode) {
        forgetFileProviderRoots();
        RuntimeEnvironment.getApplication().getSharedPreferences("SCANMODEDATA", Context.MODE_PRIVATE)
                .edit().putBoolean("QRSCAN_MODE", qrMode).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return Robolectric.buildActivity(MainFragmentActivity.class);
    }

    /**
     * FileProvider keeps the roots it found first for the whole process, while each test has its
     * own external cache dir.
     */
    private static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The surface comes up and the camera opens on it. */
    static DecoderFragment surfaceCreated(MainFragmentActivity activity) {
        DecoderFragment decoder = createSurface(activity);
        waitFor(() -> decoder.decodeHandler != null && decoder.cameraManager.getCamera() != null
                && shadowOf(decoder.cameraManager.getCamera()).isPreviewing());
        return decoder;
    }

    /** The surface comes up, which Robolectric never reports itself; the camera isn't open yet. */
    static DecoderFragment createSurface(MainFragmentActivity activity) {
        idle();
        DecoderFragment decoder = (DecoderFragment) current(activity);
        SurfaceView view = activity.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return decoder;
    }

    static Fragment current(MainFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT");
    }

    /** Shows the code until the result screen opens, a frame only when the decoder asks for one. */
    static DecoderResultFragment scan(MainFragmentActivity activity, String text, BarcodeFormat format) {
        DecoderFragment decoder = (DecoderFragment) current(activity);
        byte[] frame = frame(decoder, text, format);
        waitFor(() -> {
            deliver(decoder, frame);
            return current(activity) instanceof DecoderResultFragment;
        });
        idle();
        return (DecoderResultFragment) current(activity);
    }

    /**
     * Hands the frame to the one-shot preview callback, if one is set, and clears it, as a phone
     * does (the shadow camera keeps it). True when a frame was asked for.
     */
    static boolean deliver(DecoderFragment decoder, byte[] frame) {
        Camera camera;
        Camera.PreviewCallback request;
        synchronized (decoder.cameraManager) {
            camera = decoder.cameraManager.getCamera();
            if (camera == null) {
                return false;
            }
            request = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
            camera.setOneShotPreviewCallback(null);
        }
        if (request != null) {
            request.onPreviewFrame(frame, camera);
        }
        return request != null;
    }

    /**
     * An NV21 frame of the camera's size holding the code upright on a portrait screen, which the
     * camera sees turned a quarter anticlockwise, filling the box the scanner draws. A null text
     * gives an empty frame.
     */
    static byte[] frame(DecoderFragment decoder, String text, BarcodeFormat format) {
        Point size = decoder.cameraManager.getConfigManager().getCameraResolution();
        int width = size.x;
        int height = size.y;
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 200);
        if (text == null) {
            return frame;
        }
        // the box where the scanner draws it, in the preview view's coordinates
        View preview = decoder.getView().findViewById(R.id.preview_view);
        Rect box = decoder.cameraManager.getFramingRect();
        box.offset(decoder.viewfinderView.getLeft() - preview.getLeft(), decoder.viewfinderView.getTop() - preview.getTop());
        boolean square = format == BarcodeFormat.QR_CODE;
        int codeWidth = box.width() * height / preview.getWidth();
        int codeHeight = square ? codeWidth : codeWidth / 3;
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, format, codeWidth, codeHeight);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // upright picture: height wide, width tall, as the preview view shows it
        int left = box.centerX() * height / preview.getWidth() - matrix.getWidth() / 2;
        int top = box.centerY() * width / preview.getHeight() - matrix.getHeight() / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ux = height - 1 - y - left;
                int uy = x - top;
                if (ux >= 0 && uy >= 0 && ux < matrix.getWidth() && uy < matrix.getHeight() && matrix.get(ux, uy)) {
                    frame[x + y * width] = 20;
                }
            }
        }
        return frame;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
