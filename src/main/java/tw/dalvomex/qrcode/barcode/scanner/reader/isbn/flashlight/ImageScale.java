/*
 * Shows an image through one Matrix that setActivity fits to the window and that touch gestures
 * then move and scale. A pinch scales about its focus point, a one-finger move translates, and
 * onDraw shifts the canvas so the matrix works in window coordinates.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the picked picture fitted to the window; one finger drags it and two fingers pinch it, so
 * that the code can be brought inside the mask. Like ImageMask, it draws in window coordinates.
 */
public final class ImageScale extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * The view's position in the window, refreshed on each draw; onScale adds it to the view-local
     * focus point to get window coordinates.
     */
    private final int[] location = new int[2];

    public ImageScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX() + location[0], detector.getFocusY() + location[1]);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * Fits the picture, whole and centred, into the activity's window.
     */
    public void setActivity(Activity activity) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        Point window = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(window);
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole picture. A 2000x1000 picture in a 1080x1920 window
        // scales by 0.54 to 1080x540, and the next line shifts it down by 690 to centre it.
        float scale = Math.min(window.x / imageWidth, window.y / imageHeight);
        matrix.setScale(scale, scale);
        matrix.postTranslate((window.x - imageWidth * scale) / 2, (window.y - imageHeight * scale) / 2);
        setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationInWindow(location);
        canvas.translate(-location[0], -location[1]);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // The last position is reset when a finger goes down or one of several lifts, so the
            // next drag starts from there instead of jumping.
            case MotionEvent.ACTION_POINTER_UP:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch are left to the scale detector, so the picture is not
                // dragged and scaled at the same time.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
