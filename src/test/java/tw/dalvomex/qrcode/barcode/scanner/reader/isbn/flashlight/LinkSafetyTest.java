/*
 * Checks how scanned http links are handled against the link-check service LinkCheckServer runs on
 * port 8089, which reads flagged links from a temporary file. One test holds the check until after
 * a pause and resume, then expects a warning before the link opens; the other expects a link the
 * file does not list to stop ads.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import linkcheck.LinkCheckServer;

/** Scanned links against the link-check stand-in that url_check_service points at. */
@RunWith(RobolectricTestRunner.class)
public class LinkSafetyTest {

    /**
     * Loopback link on the service's port, and the only line of the flagged file.
     */
    private static final String FLAGGED = "http://127.0.0.1:8089/flagged";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void startService() throws Exception {
        Path flagged = folder.newFile("flagged.txt").toPath();
        Files.writeString(flagged, FLAGGED + "\n");
        // Started before and stopped after each test, so each test gets its own server on the same
        // port.
        server = LinkCheckServer.start(8089, flagged);
    }

    @After
    public void stopService() {
        server.stop(0);
    }

    @Test
    public void flaggedLinkWarnsBeforeItOpens() {
        // the check waits until the screen has paused and resumed
        CountDownLatch resumed = new CountDownLatch(1);
        // Each AsyncTask runs on its own thread, held on the latch, so the check can only run
        // after the pause and resume below.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                resumed.await();
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        }).start());
        ActivityController<MainFragmentActivity> controller = TestScanner.scanner(true).setup();
        MainFragmentActivity activity = controller.get();
        TestScanner.surfaceCreated(activity);
        View view = TestScanner.scan(activity, FLAGGED, BarcodeFormat.QR_CODE).getView();
        controller.pause().resume();
        resumed.countDown();
        TextView linkLabel = view.findViewById(R.id.textAction3);
        // The check's verdict appears as the link label's hint.
        TestScanner.waitFor(() -> "malware".contentEquals(linkLabel.getHint()));

        // The first tap opens no activity, only the not-safe warning.
        view.findViewById(R.id.btnAction3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_url_not_safe), shadowOf(warning).getMessage());

        // The negative button still opens the flagged link.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestScanner.idle();
        assertEquals(FLAGGED, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deadLinkBlocksAds() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        // A link under a path the flagged file does not list; ads must then be turned off.
        TestScanner.scan(activity, "http://127.0.0.1:8089/missing", BarcodeFormat.QR_CODE);
        QRApplication app = (QRApplication) activity.getApplication();
        TestScanner.waitFor(() -> !app.canShowAds());
    }
}
