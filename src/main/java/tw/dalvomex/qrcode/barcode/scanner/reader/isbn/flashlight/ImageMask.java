/*
 * Dims the screen around a box by drawing four rectangles, so only the box stays clear. The box is
 * set from outside through setMaskBounds, and each change redraws the view.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims everything outside the mask box, the part of the window that is decoded. The box is in
 * window coordinates, as the decoded screenshot is.
 */
public final class ImageMask extends View {

    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private final int[] location = new int[2];

    public ImageMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.viewfinder_mask));
    }

    public void setMaskBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationInWindow(location);
        // Shifting the canvas by the view's window position lets both the box and the rectangles
        // use window coordinates.
        canvas.translate(-location[0], -location[1]);
        // These are the view's right and bottom edges in window coordinates. For example, a view
        // at (0, 80) that is 720 wide and 1200 high reaches (720, 1280).
        int width = location[0] + getWidth();
        int height = location[1] + getHeight();
        canvas.drawRect(0, 0, width, bounds.top, paint);
        canvas.drawRect(0, bounds.top, bounds.left, bounds.bottom, paint);
        canvas.drawRect(bounds.right, bounds.top, width, bounds.bottom, paint);
        canvas.drawRect(0, bounds.bottom, width, height, paint);
    }
}
