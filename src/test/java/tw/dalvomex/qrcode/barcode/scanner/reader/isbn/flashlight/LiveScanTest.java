package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {

    @Test
    public void qrCodeShownToCameraOpensResult() {
        MainFragmentActivity activity = TestScanner.startScanner(true);
        DecoderResultFragment result = TestScanner.scan(activity, "hello scanner", BarcodeFormat.QR_CODE);
        TextView contents = result.getView().findViewById(R.id.contents_text_view);
        assertEquals("hello scanner", contents.getText().toString());
    }
}
