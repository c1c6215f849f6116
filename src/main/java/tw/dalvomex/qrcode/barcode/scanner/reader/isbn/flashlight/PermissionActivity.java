package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Asks for the camera permission and moves on to MainFragmentActivity once it is granted. The
 * enable button starts GONE and shows after a denial, to ask again.
 */
public class PermissionActivity extends Activity {

    // Set by the first request, so a return from the permission dialog does not ask again.
    private boolean permissionRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_camera_activity);

        Button btn = (Button) findViewById(R.id.btnEnableCamera);
        if (btn != null) {

            btn.setVisibility(View.GONE);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean permissionFlag = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionFlag = checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    }

                    if (!permissionFlag) {
                        // Request code 6000 must match the check in onRequestPermissionsResult.
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 6000);
                    } else {
                        goToMainFragment();
                    }

                }
            });
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Finishes this activity so that back does not return to it.
     */
    public void goToMainFragment()
    {
        Intent intent = new Intent(this,MainFragmentActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 6000) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                findViewById(R.id.btnEnableCamera).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Checks on every resume, so a grant made in the system permission dialog is picked up when
     * this activity comes back to the front. Only the first resume asks for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean permissionFlag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionFlag = this.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            permissionFlag = true;
        }

        if (!permissionFlag)
        {
            if (permissionRequested)
                return;
            permissionRequested = true;
            Log.v("QrScanner","requestPermissionFlag == true request permission");
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 6000);
        }
        else
        {
            goToMainFragment();
        }
    }



}
