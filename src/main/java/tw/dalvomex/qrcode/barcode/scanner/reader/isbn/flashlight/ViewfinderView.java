/*
 * Draws the scanning overlay over the camera preview: four bars tracing the camera's framing
 * rectangle, or, when a result bitmap is set, that bitmap drawn semi-transparent over the
 * rectangle. It also keeps a bounded list of result points. setCameraManager must be called before
 * anything is drawn, because onDraw reads the framing rectangle from it.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight.camera.CameraManager;

public final class ViewfinderView extends View {

    private static final int CURRENT_POINT_OPACITY = 160;
    /**
     * Cap on stored result points; once the list grows past it, the list is cut to half this many.
     */
    private static final int MAX_RESULT_POINTS = 20;

    private CameraManager cameraManager;
    private final Paint paint;

    private Bitmap resultBitmap;

    private final int laserColor;
    private List<ResultPoint> resultPoints;


    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        resources.getColor(R.color.viewfinder_mask);
        resources.getColor(R.color.result_view);
        resources.getColor(R.color.viewfinder_frame);
        resources.getColor(R.color.blue);
        // Of the colours read here, only the line colour is kept; it paints the four frame bars.
        laserColor = resources.getColor(R.color.line);
        resources.getColor(R.color.viewfinder_laser);
        resources.getColor(R.color.possible_result_points);
        resultPoints = new ArrayList<>(5);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn before a camera manager is set, or while it has no framing rectangle.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }

        // Skips drawing when the frame's bottom or right edge is under 188 pixels.
        if ((frame.bottom<188)||(frame.right < 188)) return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            int offset = (frame.right - frame.left) / 20;

            // Four bars inset by a fixed 20 pixels from the frame edges
            paint.setColor(laserColor);
            // Each bar is 10 pixels thick, because strokeWidth is added on both sides of the line
            // inset from the frame edge.
            float strokeWidth = 5;

            // For a frame of left 100, top 100, right 500, bottom 500, the top bar covers x 115 to
            // 485 and y 115 to 125. The left bar covers x 115 to 125 and y 125 to 485. The right
            // bar covers x 475 to 485 and y 115 to 485. The bottom bar covers x 115 to 485 and y
            // 475 to 485.
            float left = frame.left - strokeWidth + 20;
            float top = frame.top - strokeWidth + 20;
            float right = frame.right + strokeWidth - 20;
            float bottom = frame.top + strokeWidth + 20;
            canvas.drawRect(left, top, right, bottom, paint);

            left = frame.left - strokeWidth + 20;
            top = frame.top + strokeWidth + 20;
            right = frame.left + strokeWidth + 20;
            bottom = frame.bottom + strokeWidth - 20;
            canvas.drawRect(left, top, right, bottom, paint);

            left = frame.right - strokeWidth - 20;
            top = frame.top - strokeWidth + 20;
            right = frame.right + strokeWidth - 20;
            bottom = frame.bottom + strokeWidth - 20;
            canvas.drawRect(left, top, right, bottom, paint);


            left = frame.left - strokeWidth + 20;
            top = frame.bottom - strokeWidth - 20;
            right = frame.right + strokeWidth - 20;
            bottom = frame.bottom + strokeWidth - 20;
            canvas.drawRect(left, top, right, bottom, paint);

        }
    }

    /**
     * Appends the point. Once the list holds more than 20, the oldest entries are dropped so the
     * newest 10 remain. For example, adding a 21st point clears indices 0 to 10 and leaves 10.
     */
    public void addResultPoint(ResultPoint point) {
        List<ResultPoint> points = resultPoints;
        synchronized (point) {
            points.add(point);
            int size = points.size();
            if (size > MAX_RESULT_POINTS) {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }

    public void clearResultBitmap() {
        // The field is cleared before the old bitmap is recycled. invalidate then schedules a
        // redraw that falls back to the frame bars.
        Bitmap oldbmp = resultBitmap;
        resultBitmap = null;
        if (oldbmp != null) oldbmp.recycle();
        invalidate();
    }
}
