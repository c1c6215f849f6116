package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Stands in for the scanner while the camera permission is missing: it hands on to
 * PermissionActivity, which asks for it and reopens MainFragmentActivity, and finishes its host.
 */
public class PermissionFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(getActivity(), PermissionActivity.class));
        getActivity().finish();
    }
}
