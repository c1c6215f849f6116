/*
 * Closes the given activity after 240000 ms (four minutes) unless the countdown is stopped or
 * restarted first. The constructor starts the first countdown. startTask and restartTask cancel
 * any pending countdown before starting a new one, so at most one is live, and stopTask and
 * release cancel it.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Activity;
import android.os.AsyncTask;

final class ActivityFinishTimer {

    private AsyncTask<Object, Object, Object> task;
    private final Activity activity;

    ActivityFinishTimer(Activity activity) {
        this.activity = activity;
        startTask();
    }

    private synchronized void cancelTask() {
        if (task != null) {
            // cancel(true) interrupts the sleeping worker thread; the resulting
            // InterruptedException jumps past finish(), so a cancelled countdown never closes the
            // activity.
            task.cancel(true);
            task = null;
        }
    }

    synchronized void startTask() {
        cancelTask();
        task = new FinishTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    synchronized void stopTask() {
        cancelTask();
    }

    synchronized void restartTask() {
        startTask();
    }

    void release() {
        cancelTask();
    }

    private final class FinishTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                Thread.sleep(240000L);
                activity.finish();
            } catch (InterruptedException e) {
                // continue
            }
            return null;
        }
    }
}
