/*
 * Adapts ZXing's point callback to the viewfinder; DecodeThread passes it to the reader as a
 * decode hint.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import com.google.zxing.ResultPoint;

/**
 * Hands each possible result point the decoder finds to the viewfinder.
 */
final class ResultPointCallback implements com.google.zxing.ResultPointCallback {

    private final ViewfinderView viewfinderView;

    ResultPointCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // With a null viewfinder, the points are dropped.
        if (viewfinderView != null) {
            viewfinderView.addResultPoint(point);
        }
    }
}
