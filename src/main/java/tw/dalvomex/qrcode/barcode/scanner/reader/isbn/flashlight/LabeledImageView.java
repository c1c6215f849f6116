package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that writes its content description over its image, dark on a light outline so
 * that it reads on any art, shrunk to fit the view's width. It shows and hides with the view.
 */
public class LabeledImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (label == null) {
            return;
        }
        String text = label.toString();
        float size = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(size);
        paint.setStrokeWidth(size / 4);
        float width = paint.measureText(text) + size / 4;
        if (width > getWidth()) {
            paint.setTextSize(size * getWidth() / width);
        }
        float x = getWidth() / 2f;
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, paint);
    }
}
