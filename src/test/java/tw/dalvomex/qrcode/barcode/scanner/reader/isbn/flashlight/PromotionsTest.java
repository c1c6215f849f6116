/*
 * Robolectric tests of the scanner screen's help link and its promotion spots. One is an icon that
 * opens a promotion dialog and rotates through six apps. The other is a banner strip that shows
 * once the stored launch count is past 1. start seeds APPCOUNT in the APPDATA preferences and
 * grants the camera before building MainFragmentActivity, so the screen reads the count the test
 * chose. ICONS and NAMES are parallel lists indexed by app position.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    /**
     * Position i in ICONS matches position i in NAMES, and the icon is expected to step through
     * this order.
     */
    private static final List<Integer> ICONS = Arrays.asList(R.drawable.fa_flashlight_icon, R.drawable.fa_compass_icon,
            R.drawable.fa_musicplayer_icon, R.drawable.fa_microscope_icon, R.drawable.fa_microscopepro_icon,
            R.drawable.fa_qrfree_icon);
    private static final String[] NAMES = {"Flashlight", "Compass", "Music Player", "Microscope", "Microscope Pro",
            "QR Scanner"};

    @Test
    public void helpOpensTutorialAndPromotionIconCyclesThroughSixApps() {
        MainFragmentActivity activity = start(1);
        activity.findViewById(R.id.imageQuestionMark).performClick();
        assertEquals("https://www.youtube.com/watch?v=6Wyb5ACanOI", nextStarted(activity).getDataString());

        ImageView icon = activity.findViewById(R.id.imageAd);
        // The start is read from the icon rather than assumed, then wraps with % 6; for example,
        // starting at 4 the loop checks 4, 5, 0, 1, 2, 3.
        int app = ICONS.indexOf(iconOf(icon));
        for (int i = 0; i < 6; i++, app = (app + 1) % 6) {
            icon.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView name = dialog.findViewById(R.id.app_headline);
            assertEquals(NAMES[app], name.getText().toString());
            assertEquals((int) ICONS.get(app), iconOf(dialog.findViewById(R.id.app_icon)));
            dialog.findViewById(R.id.app_install).performClick();
            // Only app 0 links to a store details page by package id; the others search by name
            // with spaces written as %20, so Music Player becomes Music%20Player.
            assertEquals(app == 0 ? "market://details?id=tw.dalvomex.flashlight.torch"
                    : "market://search?q=" + NAMES[app].replace(" ", "%20"), nextStarted(activity).getDataString());

            View close = dialog.findViewById(R.id.closeBtn);
            // The close button starts invisible and only becomes visible later, so the test waits
            // rather than clicking at once.
            assertEquals(View.INVISIBLE, close.getVisibility());
            TestScanner.waitFor(() -> close.getVisibility() == View.VISIBLE);
            close.performClick();
            TestScanner.idle();
            assertFalse(dialog.isShowing());
            // Closing the dialog advances the icon to the next app, wrapping from the last back to
            // the first.
            assertEquals((int) ICONS.get((app + 1) % 6), iconOf(icon));
        }
    }

    @Test
    public void bannerStripFromSecondLaunchEndsInFlashlightBanner() {
        // At launch count 1 the banner strip stays hidden.
        assertEquals(View.GONE, start(1).findViewById(R.id.lLayout).getVisibility());

        MainFragmentActivity activity = start(2);
        // The fallback banner's views are inflated only once the ad attempts have failed, which
        // the log check below confirms.
        TestScanner.waitFor(() -> activity.findViewById(R.id.app_install) != null);
        // Joins every message under the QrReader tag so a failed assertion prints the whole log.
        String log = ShadowLog.getLogsForTag("QrReader").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("B1 Load Fail") && log.contains("B2 Load Fail")); // both ad units tried
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lLayout).getVisibility());
        assertEquals("Flashlight", ((TextView) activity.findViewById(R.id.app_headline)).getText().toString());
        activity.findViewById(R.id.app_install).performClick();
        assertEquals("market://details?id=tw.dalvomex.flashlight.torch", nextStarted(activity).getDataString());
    }

    private static MainFragmentActivity start(int appCount) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the count is in place before the activity reads it.
        app.getSharedPreferences("APPDATA", Context.MODE_PRIVATE).edit().putInt("APPCOUNT", appCount).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }

    private static Intent nextStarted(MainFragmentActivity activity) {
        // Consumes the next started intent and requires it to be ACTION_VIEW.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private static int iconOf(ImageView view) {
        // The resource id the drawable was created from, as the shadow recorded it.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
