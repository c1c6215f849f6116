/*
 * Runs ZXing decoding off the UI thread. The constructor fixes the reader's hints, run creates a
 * looper and a Handler on this thread, and getHandler blocks until that handler exists so the host
 * can post frames to it. The host's camera manager turns each frame into a luminance source, which
 * is decoded once and reported to the host's handler; a hit also carries a PNG thumbnail of the
 * decoded area. The reader is created and used on this thread alone.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper. Each R.id.decode message carries one frame; the
 * outcome goes to the host's handler as R.id.decode_succeeded (with the result) or
 * R.id.decode_failed. R.id.quit ends the looper.
 */
final class DecodeThread extends Thread {

    private final CaptureHost captureHost;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Counted down in run only after handler has been assigned, so a caller of getHandler that is
     * not interrupted gets the handler and not null.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureHost captureHost, Collection<BarcodeFormat> decodeFormats,
                 String characterSet, ResultPointCallback resultPointCallback) {
        this.captureHost = captureHost;
        // With no formats given, every group in BarcodeFormats is searched: all the 1D formats,
        // QR, Data Matrix, Aztec and PDF417.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
            decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
            decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
            decodeFormats.addAll(BarcodeFormats.AZTEC_FORMATS);
            decodeFormats.addAll(BarcodeFormats.PDF417_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // The callback lets the viewfinder draw candidate points while the reader is still
        // searching.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    /**
     * Waits until the thread's looper and handler exist.
     */
    Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // The looper must exist before the Handler is created, because a Handler built with no
        // arguments binds to the current thread's looper.
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    // obj carries the frame's raw bytes, and arg1 and arg2 carry its width and
                    // height.
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = null;
        // The camera manager may already be gone while frames are still queued; the source then
        // stays null and the frame is reported as failed.
        if (captureHost.getCameraManager() != null) {
            source = captureHost.getCameraManager().buildLuminanceSource(data, width, height);
        }
        if (source != null) {
            try {
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                // reset clears the state that decodeWithState keeps between frames, whether or not
                // this frame decoded.
                reader.reset();
            }
        }

        Handler hostHandler = captureHost.getHandler();
        // With no host handler, the outcome is dropped rather than sent.
        if (hostHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(hostHandler, R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            // The host finds the thumbnail's PNG bytes under the barcode_bitmap key.
            bundle.putByteArray("barcode_bitmap", toPng(source));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(hostHandler, R.id.decode_failed).sendToTarget();
        }
    }

    // The decoded area at half size, as PNG bytes.
    private static byte[] toPng(PlanarYUVLuminanceSource source) {
        int[] pixels = source.renderThumbnail();
        int width = source.getThumbnailWidth();
        int height = source.getThumbnailHeight();
        Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
