/*
 * Robolectric tests of the launcher activity's onboarding flow. They check which activity the
 * launcher intent targets, paging with the chevrons, and the handoff to MainFragmentActivity. Each
 * test builds MainActivity through its full lifecycle and idles the main looper so posted work
 * runs. It then checks view state and the next started activity that the shadow recorded. The
 * launch counter under APPCOUNT in the APPDATA preferences is read back to count how many resumes
 * happened. Native graphics mode lets the first test render the window to a real PNG.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingTest {

    @Test
    public void launcherOpensOnboardingFirstPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent through the package manager checks the manifest wiring,
        // not just the class name; with no launcher activity declared the call yields null and the
        // next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Drains work posted during setup, so the pager has laid out its first page before its
        // child is checked.
        ShadowLooper.idleMainLooper();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(pager.getChildAt(0));
        // Start stays hidden on the first page; the next test shows it appearing only on the last
        // page.
        assertEquals(View.GONE, activity.findViewById(R.id.btnStart).getVisibility());

        // The screenshot is opt-in: running the test JVM with -Dscreenshot=<path> writes the
        // rendered window to that file, and without the property the test only asserts.
        String png = System.getProperty("screenshot");
        if (png != null) {
            View root = activity.getWindow().getDecorView();
            // Size comes from the laid-out decor view; createBitmap rejects a zero width or
            // height, so this depends on setup having measured the window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void chevronsWalkThePagesAndStartOpensScanner() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper(); // the ad load answers no fill
        View left = activity.findViewById(R.id.imageViewChevronLeft);
        View right = activity.findViewById(R.id.imageViewChevronRight);
        // Pages are 0-based: on page 0 of three the left chevron is hidden, two right clicks reach
        // page 2 where the right chevron hides, and the left chevron shows from page 1 on.
        assertEquals(View.GONE, left.getVisibility());

        right.performClick();
        assertPage(activity, 1, R.id.imageViewDot2);
        assertEquals(View.VISIBLE, left.getVisibility());
        right.performClick();
        assertPage(activity, 2, R.id.imageViewDot3);
        assertEquals(View.GONE, right.getVisibility());
        left.performClick();
        assertPage(activity, 1, R.id.imageViewDot2);
        // Back on the last page, where the Start button appears.
        right.performClick();

        View start = activity.findViewById(R.id.btnStart);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // Start must go straight to the scanner with no dialog in between.
        assertNull(ShadowDialog.getLatestDialog());
        assertScannerOpened(activity);

        // Setup resumed once (count 1) and this pause/resume adds a second, so APPCOUNT reads 2
        // starting from 0.
        controller.pause().resume(); // every resume counts
        assertEquals(2, appCount());
    }

    @Test
    public void grantedCameraOpensScannerAtOnceAndCloseExtraFinishes() {
        // With CAMERA already granted, setup alone starts the scanner and finishes MainActivity,
        // and the single resume leaves APPCOUNT at 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertScannerOpened(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(1, appCount());

        // An ACTIONCOMMAND extra of CLOSE makes MainActivity finish without starting anything, and
        // APPCOUNT staying at 1 shows this launch was not counted.
        Intent close = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ACTIONCOMMAND", "CLOSE");
        MainActivity closed = Robolectric.buildActivity(MainActivity.class, close).setup().get();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());
        assertEquals(1, appCount());
    }

    /**
     * Checks the pager page and that only the dot for that page uses the dark drawable while the
     * other two use the gray one; for example, page 1 pairs with imageViewDot2.
     */
    private static void assertPage(MainActivity activity, int page, int darkDot) {
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        for (int dot : new int[] {R.id.imageViewDot1, R.id.imageViewDot2, R.id.imageViewDot3}) {
            ImageView view = activity.findViewById(dot);
            assertEquals(dot == darkDot ? R.drawable.image_viewpage_dotdarkbule : R.drawable.image_viewpage_dotgray,
                    shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }

    private static void assertScannerOpened(Activity activity) {
        // Pops the next started intent, so each call consumes one start; calling again for the
        // same start would get null and throw on getComponent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static int appCount() {
        // Same preferences file and key that the activity's counter is read from; 0 when nothing
        // has been written yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("APPDATA", Context.MODE_PRIVATE)
                .getInt("APPCOUNT", 0);
    }
}
