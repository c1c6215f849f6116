/*
 * Runs the scanner with TestScanner feeding frames and checks what follows: a result screen and
 * one saved history row per scan, recovery when the screen pauses while the camera opens, a new
 * frame request after an empty frame, the one-time rating prompt, the QR and barcode framing
 * rectangles with their saved mode, and the torch and zoom controls. The pause test depends on
 * CameraManager's synchronized methods locking the manager itself.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {

    @Test
    public void qrCodeShownToCameraOpensResult() {
        assertScanOpensResultAndSavesOneRow(true, "hello scanner", BarcodeFormat.QR_CODE);
    }

    @Test
    public void ean13InBarcodeModeOpensResult() {
        assertScanOpensResultAndSavesOneRow(false, "5901234123457", BarcodeFormat.EAN_13);
    }

    @Test
    public void pauseWhileTheCameraOpensReleasesItAndResumeOpensItAgain() {
        ActivityController<MainFragmentActivity> controller = TestScanner.scanner(true).setup();
        MainFragmentActivity activity = controller.get();
        TestScanner.idle();
        DecoderFragment decoder = (DecoderFragment) TestScanner.current(activity);
        // the screen pauses before the camera's own thread gets to open it
        synchronized (decoder.cameraManager) {
            // Holding the manager's monitor blocks its synchronized methods, so the camera thread
            // cannot open the camera until pause has run.
            TestScanner.createSurface(activity);
            controller.pause();
        }
        // Once opening ends, the late open must leave neither a camera nor a decode handler.
        TestScanner.waitFor(() -> !decoder.cameraOpening);
        assertNull(decoder.cameraManager.getCamera());
        assertNull(decoder.decodeHandler);

        controller.resume();
        // Resume must open the camera and restart the preview, after which a scan succeeds.
        TestScanner.waitFor(() -> decoder.decodeHandler != null && decoder.cameraManager.getCamera() != null
                && shadowOf(decoder.cameraManager.getCamera()).isPreviewing());
        DecoderResultFragment result = TestScanner.scan(activity, "after pause", BarcodeFormat.QR_CODE);
        TextView contents = result.getView().findViewById(R.id.contents_text_view);
        assertEquals("after pause", contents.getText().toString());
    }

    @Test
    public void emptyFrameLeadsToAnotherFrameRequest() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        DecoderFragment decoder = (DecoderFragment) TestScanner.current(activity);
        byte[] empty = TestScanner.frame(decoder, null, null);
        TestScanner.waitFor(() -> TestScanner.deliver(decoder, empty));
        // the next frame is only seen if the decoder asked for it
        DecoderResultFragment result = TestScanner.scan(activity, "second frame", BarcodeFormat.QR_CODE);
        TextView contents = result.getView().findViewById(R.id.contents_text_view);
        assertEquals("second frame", contents.getText().toString());
    }

    @Test
    public void ratingPromptShowsOnceAfterFirstScan() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestScanner.scan(activity, "first", BarcodeFormat.QR_CODE);
        // The first back press after the first scan shows the rating prompt with r_desc.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestScanner.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.r_desc), shadowOf(prompt).getMessage().toString());
        // Answered with the negative button; the record is cleared so any later dialog would show
        // up as latest.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();

        TestScanner.surfaceCreated(activity);
        TestScanner.scan(activity, "second", BarcodeFormat.QR_CODE);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestScanner.idle();
        assertTrue(TestScanner.current(activity) instanceof DecoderFragment);
        // After a second scan, back returns to the scanner with no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void modeToggleChangesFramingRectAndSavedMode() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        DecoderFragment decoder = (DecoderFragment) TestScanner.current(activity);
        // For a 480 × 800 preview, the short side 480 gives a width of 360, so the QR rect is 360
        // × 360 at left 60, top 220.
        Rect qr = decoder.cameraManager.getFramingRect();
        assertEquals(qr.width(), qr.height());

        activity.findViewById(R.id.imageScanMode).performClick();
        // Barcode mode takes two fifths of the width as height: 360 × 144 at top 328 for that
        // preview; a landscape preview widens it to three quarters of the preview width.
        Rect bar = decoder.cameraManager.getFramingRect();
        assertTrue(bar.width() > bar.height());
        // The mode is saved as QRSCAN_MODE in SCANMODEDATA.
        assertFalse(activity.getSharedPreferences("SCANMODEDATA", Context.MODE_PRIVATE)
                .getBoolean("QRSCAN_MODE", true));

        activity.findViewById(R.id.imageScanMode).performClick();
        // Toggling back restores exactly the first rect.
        assertEquals(qr, decoder.cameraManager.getFramingRect());
        assertTrue(activity.getSharedPreferences("SCANMODEDATA", Context.MODE_PRIVATE)
                .getBoolean("QRSCAN_MODE", false));
    }

    @Test
    public void torchToggleAndZoomBarSetTheCamera() {
        // the back camera of a phone with a torch and a 30-step zoom
        Camera phone = Camera.open(0);
        Camera.Parameters parameters = phone.getParameters();
        phone.release();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        parameters.setFlashMode("off");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        // Zoom ratios 100, 110, … 400: one for each step from 0 to 30.
        StringBuilder ratios = new StringBuilder("100");
        for (int i = 1; i <= 30; i++) {
            ratios.append(',').append(100 + 10 * i);
        }
        parameters.set("zoom-ratios", ratios.toString());

        MainFragmentActivity activity = TestScanner.startScanner(true);
        Camera camera = ((DecoderFragment) TestScanner.current(activity)).cameraManager.getCamera();
        View torch = activity.findViewById(R.id.imageFlashlight);
        // The torch button shows because the camera lists the torch flash mode.
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        torch.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());

        // the bar starts at a tenth of the camera's zoom and reaches its top
        SeekBar zoomBar = activity.findViewById(R.id.zoomBar);
        // The zoom starts at 3, a tenth of 30; the bar's 0 to 27 spans zoom 3 to 30, so progress
        // 27 gives 30.
        TestScanner.waitFor(() -> camera.getParameters().getZoom() == 3);
        assertEquals(27, zoomBar.getMax());
        zoomBar.setProgress(27);
        TestScanner.waitFor(() -> camera.getParameters().getZoom() == 30);
    }

    private static void assertScanOpensResultAndSavesOneRow(boolean qrMode, String text, BarcodeFormat format) {
        HistoryCache history = history();
        MainFragmentActivity activity = TestScanner.startScanner(qrMode);
        DecoderResultFragment result = TestScanner.scan(activity, text, format);
        TextView contents = result.getView().findViewById(R.id.contents_text_view);
        assertEquals(text, contents.getText().toString());
        // Waits for the save, then the table must hold exactly this one row.
        TestScanner.waitFor(() -> history.contains(text));
        assertEquals(1, history.loadAll(false).size());
    }

    /** The history, its database made as the app left it on an earlier run. */
    private static HistoryCache history() {
        Context app = RuntimeEnvironment.getApplication();
        // Opening and closing the helper's database first creates it, so HistoryCache starts on an
        // existing table.
        new HistoryDbHelper(app).getWritableDatabase().close();
        return new HistoryCache(app);
    }
}
