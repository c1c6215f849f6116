/*
 * Robolectric test of the camera permission round trip. The scanner without CAMERA finishes and
 * hands off to PermissionActivity, which requests the permission, copes with a denial, and reopens
 * the scanner once the permission is granted. Each intent the shadow records is reused to build
 * the next activity, so the test follows the same path the app takes between screens.
 */
package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Test
    public void scannerWithoutCameraAsksForItAndOpensOnceGranted() {
        MainFragmentActivity scanner = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Drains posted work so the scanner's permission check has run before finishing is
        // asserted.
        TestScanner.idle();
        assertTrue(scanner.isFinishing());
        Intent handOn = shadowOf(scanner).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), handOn.getComponent().getClassName());

        ActivityController<PermissionActivity> controller =
                Robolectric.buildActivity(PermissionActivity.class, handOn).setup();
        PermissionActivity permission = controller.get();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(permission).getLastRequestedPermission().requestedPermissions);
        assertFalse(permission.isFinishing());

        // denied: back from the dialog it doesn't ask again, and the button asks on a tap
        ShadowActivity.PermissionsRequest asked = shadowOf(permission).getLastRequestedPermission();
        // Delivers the dialog's answer directly, using request code 6000.
        permission.onRequestPermissionsResult(6000, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // The very same request object after the resume shows no new request was made on return
        // from the dialog.
        assertSame(asked, shadowOf(permission).getLastRequestedPermission());
        View enable = permission.findViewById(R.id.btnEnableCamera);
        assertEquals(View.VISIBLE, enable.getVisibility());
        enable.performClick();
        // A different request object after the tap shows the button made a fresh request.
        assertNotSame(asked, shadowOf(permission).getLastRequestedPermission());

        // the user grants it in the system dialog, which pauses the activity until it closes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Here the resume, with the permission now granted, is what finishes the activity and
        // starts the scanner; no onRequestPermissionsResult is delivered for this grant.
        controller.pause().resume();
        assertTrue(permission.isFinishing());
        Intent open = shadowOf(permission).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), open.getComponent().getClassName());

        MainFragmentActivity reopened = Robolectric.buildActivity(MainFragmentActivity.class, open).setup().get();
        TestScanner.idle();
        // DecoderFragment on screen and the activity not finishing mean the scanner stayed up
        // instead of handing off again.
        assertTrue(TestScanner.current(reopened) instanceof DecoderFragment);
        assertFalse(reopened.isFinishing());
    }
}
