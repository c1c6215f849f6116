/*
 * Drives MainFragmentActivity's back key and idle timeout under a Robolectric runner whose extra
 * interceptor sends Thread.sleep in the instrumented ActivityFinishTimer to the static sleep
 * method below. That method waits on SystemClock.uptimeMillis, which the tests move forward with
 * ShadowLooper, so a timer thread sleeps only as long as the simulated clock runs. The two static
 * fields are shared between the test thread and such timer threads: run lets stopSleepers end
 * sleepers an earlier test left behind, and asleepAt tells a test how far a sleeper has seen the
 * clock.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Thread.sleep in ActivityFinishTimer follows Robolectric's clock here (Robolectric itself only
 * moves System.currentTimeMillis and nanoTime onto it), so the test runs the clock, not the wait.
 */
@RunWith(BackAndExitTest.ClockRunner.class)
@Config(instrumentedPackages = "tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight.ActivityFinishTimer")
public class BackAndExitTest {

    /**
     * Generation counter read across threads: each sleep call records it on entry and throws
     * InterruptedException once it has changed.
     */
    private static volatile int run;
    /**
     * The latest uptime a sleeper has read, or 0 after a test; a test waits for it to reach a
     * given time to know the timer thread has seen the clock move.
     */
    private static volatile long asleepAt;

    @After
    public void stopSleepers() {
        run++; // the timers this test left stop sleeping
        // Cleared so a later test's wait on asleepAt cannot pass on a reading left over from this
        // one.
        asleepAt = 0;
    }

    @Test
    public void backFromHistoryReturnsToScannerThenExitsWithoutPromptBeforeAnyResult() {
        // With APPCOUNT stored as 1 before the scanner starts, leaving without any scan must
        // finish the activity with no dialog at all.
        prefs().edit().putInt("APPCOUNT", 1).commit();
        MainFragmentActivity activity = TestScanner.startScanner(true);
        activity.findViewById(R.id.imageHistory).performClick();
        TestScanner.idle();
        assertTrue(TestScanner.current(activity) instanceof HistoryFragment);
        back(activity);
        assertTrue(TestScanner.current(activity) instanceof DecoderFragment);

        // The second back press, now on the scanner, ends the activity.
        back(activity);
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backFromResultReturnsToScannerThenExitAsksForRatingAndNoIsStored() {
        prefs().edit().putInt("APPCOUNT", 1).commit();
        MainFragmentActivity activity = TestScanner.startScanner(true);
        TestScanner.scan(activity, "rate me", BarcodeFormat.QR_CODE);
        back(activity);
        assertTrue(TestScanner.current(activity) instanceof DecoderFragment);
        // the scanner's own prompt after the first scan (job 3), answered "Later"
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();

        // With the scanner's own prompt answered and the shadow's record cleared, this back press
        // must raise a new dialog, and the activity keeps running until it is answered.
        back(activity);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(activity.isFinishing());
        // The negative answer stores RATEFLAG true, and only then does the activity finish.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("RATEFLAG", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannerFinishesAfterFourUntouchedMinutes() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        // 239 s is one second short of four minutes; the timer thread must report a clock reading
        // at least this late before the check that the activity still runs means anything.
        ShadowLooper.idleMainLooper(239, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        TestScanner.waitFor(() -> asleepAt >= now);
        assertFalse(activity.isFinishing());

        // The last second reaches 240 s, which ends the sleeper's loop and lets the timer finish
        // the activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestScanner.waitFor(activity::isFinishing);
    }

    private static void back(MainFragmentActivity activity) {
        // Sends only the key-down event, then TestScanner.idle runs before the caller checks the
        // outcome.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestScanner.idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestScanner.idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APPDATA", Context.MODE_PRIVATE);
    }

    /** Stands in for Thread.sleep: returns once Robolectric's clock has run the time. */
    public static void sleep(long millis) throws InterruptedException {
        // For example, millis 240000 called at uptime 1000 gives end 241000; the loop returns on
        // the first read at or past that, and each pass stores its reading in asleepAt.
        int mine = run;
        long end = SystemClock.uptimeMillis() + millis;
        for (long now; (now = SystemClock.uptimeMillis()) < end; Thread.sleep(5)) {
            // A new run value means the test that started this timer has ended.
            if (run != mine) {
                throw new InterruptedException();
            }
            asleepAt = now;
        }
    }

    public static class SleepInterceptor extends Interceptor {
        public SleepInterceptor() {
            super(new MethodRef(Thread.class, "sleep"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return null;
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Looks up sleep with the intercepted call's own MethodType, so Thread.sleep(long)
            // resolves to the static sleep(long) here.
            return MethodHandles.lookup().findStatic(BackAndExitTest.class, "sleep", type);
        }
    }

    public static class ClockRunner extends RobolectricTestRunner {
        public ClockRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Copies the default interceptors into a new list so the added one joins them instead
            // of replacing them.
            Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new SleepInterceptor());
            return interceptors;
        }
    }
}
