/*
 * Drives the scan flow under Robolectric: MainActivity's scan button, the consent screen, a
 * permission chain that asks for the camera and then fine location one request at a time, the
 * PermissionActivity fallback, and the scanner screen's guide, torch, focus, back and timeout
 * behaviour. Each prompt is answered by answer, which sends the result back through the activity's
 * own dispatch path, so a test can grant or deny each step separately. A denial shows a dialog,
 * and press checks its message before pressing a button. Started screens are popped one at a time
 * from the shadow's queue. The scanner controller is kept in a field so the After method can shut
 * it down.
 */
package kr.co.jaltevia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.digimarc.capture.camera.CameraHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

/** Scan button and its permission chain, PermissionActivity, the scanner screen. */
public class ScanPermissionTest extends AppTestBase {
    /**
     * Set only by tests that build the scanner; it stays null in the others, which is why
     * closeScanner checks it.
     */
    private ActivityController<ScanViewActivity> scanner;

    @After
    public void closeScanner() {
        if (scanner != null) {
            // Takes the scanner through pause, stop and destroy so it is not left resumed when the
            // next test starts.
            scanner.pause().stop().destroy();
        }
    }

    private PermissionsRequest asked(Activity activity) {
        // Robolectric records the latest request, or null if none was made. Tests compare
        // identities with assertSame and assertNotSame to tell whether a tap made a new request.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers the pending request as the system does and returns what it asked for. */
    private String answer(Activity activity, boolean grant) {
        // Captured before anything else so its request code can be echoed back in the result built
        // below.
        PermissionsRequest request = asked(activity);
        // Robolectric records a permission request as a started ACTION_REQUEST_PERMISSIONS intent.
        // Popping it here also clears the queue, so a later started(...) call sees the next real
        // screen.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shown.getAction());
        String[] names = shown.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The chain must ask for one permission per request; a batched request fails here.
        assertEquals(1, names.length);
        if (grant) {
            // Grants in the shadow app before the result is delivered, so a permission check
            // inside the callback agrees with the answer.
            shadowOf(app).grantPermissions(names);
        }
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant ? 0 : -1});
        // The "@android:requestPermissions:" who-tag makes Activity route this result to
        // onRequestPermissionsResult with the original request code, as a real system reply would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:"), from(int.class, request.requestCode),
                from(int.class, Activity.RESULT_OK), from(Intent.class, result), from(String.class, "test"));
        // Flushes work posted by the callback, such as the next request or a denial dialog, so the
        // caller's assertions can see it.
        shadowOf(Looper.getMainLooper()).idle();
        // Only one name per request is allowed, so index 0 is the permission just answered.
        return names[0];
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A click may post further work, and idling runs it before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int button, int message) {
        // Checking the message first ensures the button is pressed on the expected prompt, camera
        // or location, and not on some other dialog.
        assertEquals(app.getString(message), message(dialog()).toString());
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity activity) {
        // Pops the next started intent, so two calls in a row return two different launches.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private ScanViewActivity openScanner(boolean torch) {
        // Camera permission and both camera features are set before setup, so the scanner opens
        // directly and does not hand off to PermissionActivity.
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The torch flag decides whether the device reports a flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, torch);
        scanner = Robolectric.buildActivity(ScanViewActivity.class).setup();
        return scanner.get();
    }

    @Test
    public void scanAsksCameraThenLocationOneAtATimeAndOpensTheScanner() {
        consent();
        MainActivity main = startApp();
        click(main, R.id.btnScan);
        PermissionsRequest camera = asked(main);
        // A second tap while the camera request is still pending must not create a new request;
        // the same object is still the latest one.
        click(main, R.id.btnScan);
        assertSame(camera, asked(main));
        assertEquals(CAMERA, answer(main, true));
        // The location request appears only after the camera is granted, and the scanner opens
        // only once both are granted.
        assertEquals(ACCESS_FINE_LOCATION, answer(main, true));
        assertEquals(ScanViewActivity.class.getName(), started(main));
        idleUntil(() -> hasEntry(primary.timeLogs, "regType", "Time2"));
    }

    @Test
    public void withoutConsentTheScanButtonShowsConsentFirst() {
        MainActivity main = startApp();
        // Cancels the consent screen that opens at start, so the later tap finds consent still
        // missing.
        Intent atStart = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(atStart, Activity.RESULT_CANCELED, null);
        click(main, R.id.btnScan);
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(privacy.class.getName(), shown.getComponent().getClassName());
        // No permission is asked before consent is given.
        assertNull(asked(main));
        privacy consent = Robolectric.buildActivity(privacy.class, shown).setup().get();
        consent.findViewById(R.id.btnAgree).performClick();
        // Feeds the consent activity's own result code and intent back to MainActivity, as the
        // system would on return.
        shadowOf(main).receiveResult(shown, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAMERA, answer(main, true));
        assertEquals(ACCESS_FINE_LOCATION, answer(main, true));
        assertEquals(ScanViewActivity.class.getName(), started(main));
    }

    @Test
    public void consentAtStartAsksPermissionsButOnlyATapOpensTheScanner() {
        MainActivity main = startApp();
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(shown, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAMERA, answer(main, true));
        assertEquals(ACCESS_FINE_LOCATION, answer(main, true));
        // Answering the chain from the start-up consent does not open the scanner by itself; only
        // the tap below does.
        assertNotEquals(ScanViewActivity.class.getName(), started(main));
        consent();
        click(main, R.id.btnScan);
        assertEquals(ScanViewActivity.class.getName(), started(main));
    }

    @Test
    public void deniedCameraOffersTheAppSettings() {
        consent();
        MainActivity main = startApp();
        click(main, R.id.btnScan);
        answer(main, false);
        press(DialogInterface.BUTTON_POSITIVE, R.string.prompt_camera);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A package: URI naming this app, so the settings screen opens on its details page.
        assertEquals("package:kr.co.jaltevia", settings.getDataString());
    }

    @Test
    public void noAfterADenialLetsTheNextTapStartAgain() {
        consent();
        MainActivity main = startApp();
        click(main, R.id.btnScan);
        PermissionsRequest first = asked(main);
        answer(main, false);
        // Pressing No after a denial resets the chain. The next tap makes a new camera request
        // instead of leaving the old one pending.
        press(DialogInterface.BUTTON_NEGATIVE, R.string.prompt_camera);
        click(main, R.id.btnScan);
        assertNotSame(first, asked(main));
        assertEquals(CAMERA, answer(main, true));
        assertEquals(ACCESS_FINE_LOCATION, answer(main, false));
        // Camera is already granted at this point, so the next tap asks only for location.
        press(DialogInterface.BUTTON_NEGATIVE, R.string.prompt_location);
        click(main, R.id.btnScan);
        assertEquals(ACCESS_FINE_LOCATION, answer(main, true));
        assertEquals(ScanViewActivity.class.getName(), started(main));
    }

    @Test
    public void scannerWithoutCameraOpensPermissionActivityThenMain() {
        // Neither the camera permission nor the camera feature is set, so the scanner hands off to
        // PermissionActivity at once.
        scanner = Robolectric.buildActivity(ScanViewActivity.class).setup();
        Intent next = shadowOf(scanner.get()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        assertEquals(CAMERA, answer(permissions, true));
        assertEquals(ACCESS_FINE_LOCATION, answer(permissions, true));
        assertEquals(MainActivity.class.getName(), started(permissions));
        // Once both permissions are granted, PermissionActivity starts MainActivity and finishes
        // itself.
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void permissionActivitySettingsRestartsFromTheCameraOnResume() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity permissions = controller.get();
        PermissionsRequest first = asked(permissions);
        answer(permissions, false);
        press(DialogInterface.BUTTON_POSITIVE, R.string.prompt_camera);
        Intent settings = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kr.co.jaltevia", settings.getDataString());
        // Pausing and resuming stands in for coming back from settings; onResume starts the chain
        // again with a new camera request.
        controller.pause().resume();
        assertNotSame(first, asked(permissions));
        assertEquals(CAMERA, asked(permissions).requestedPermissions[0]);
    }

    @Test
    public void noOnThePermissionScreenAsksAgainWhenTheUserComesBack() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity permissions = controller.get();
        answer(permissions, false);
        press(DialogInterface.BUTTON_NEGATIVE, R.string.prompt_camera);
        // No on the camera prompt starts MainActivity but leaves this screen alive, so a later
        // resume asks again.
        assertEquals(MainActivity.class.getName(), started(permissions));
        controller.pause().resume();
        assertEquals(CAMERA, answer(permissions, true));
        answer(permissions, false);
        press(DialogInterface.BUTTON_NEGATIVE, R.string.prompt_location);
        assertEquals(MainActivity.class.getName(), started(permissions));
        // Camera is now granted, so this resume asks only for location.
        controller.pause().resume();
        assertEquals(ACCESS_FINE_LOCATION, answer(permissions, true));
        assertEquals(MainActivity.class.getName(), started(permissions));
    }

    @Test
    public void permissionActivityLocationNoGoesToMain() {
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        answer(permissions, true);
        answer(permissions, false);
        press(DialogInterface.BUTTON_NEGATIVE, R.string.prompt_location);
        assertEquals(MainActivity.class.getName(), started(permissions));
    }

    @Test
    public void scannerRotatesTheGuideAndTurnsTheTorchOnAtFourSeconds() {
        ScanViewActivity scan = openScanner(true);
        TextView guide = scan.findViewById(R.id.scan_comment);
        ImageButton flash = scan.findViewById(R.id.btnFlash);
        View hint = scan.findViewById(R.id.txtFlashGuide);
        // Waits for the guide text to reach scan_guide2. The flash hint stays visible while the
        // torch is off.
        idleUntil(() -> guide.getText().toString().equals(scan.getString(R.string.scan_guide2)));
        assertEquals(View.VISIBLE, hint.getVisibility());
        // idleUntil advances until the torch icon switches on by itself. The hint hides then, and
        // each later tap toggles the icon and the hint together.
        idleUntil(() -> image(flash) == R.drawable.btn_flash_on);
        assertEquals(View.GONE, hint.getVisibility());
        click(scan, R.id.btnFlash);
        assertEquals(R.drawable.btn_flash_off, image(flash));
        assertEquals(View.VISIBLE, hint.getVisibility());
        click(scan, R.id.btnFlash);
        assertEquals(R.drawable.btn_flash_on, image(flash));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void scannerScansAfterPermissionIsGrantedAndAfterEachResume() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        scanner = Robolectric.buildActivity(ScanViewActivity.class).setup();
        ScanViewActivity scan = scanner.get();
        // The permission is not granted yet, so the first launch goes to PermissionActivity.
        assertEquals(PermissionActivity.class.getName(), started(scan));
        scanner.pause();
        shadowOf(app).grantPermissions(CAMERA);
        // Grants while paused, then resumes, pauses and resumes again. This checks that scanning
        // starts after the grant and still runs after a further resume.
        scanner.resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        CameraHelper.see("XX.10000000000001");
        idleUntil(scan::isFinishing);
        assertEquals(ResultOk.class.getName(), started(scan));
    }

    private static int image(ImageButton button) {
        // Returns the resource id the drawable was created from, which is compared with the
        // R.drawable constants.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scannerFocusesOnTapIgnoresFlashWithoutTorchAndBackLogsTime3() {
        ScanViewActivity scan = openScanner(false);
        click(scan, R.id.cameraView);
        // Reads the private mCameraHelper field. Its focusRequests count shows that one tap on the
        // camera view made exactly one focus request.
        CameraHelper camera = ReflectionHelpers.getField(scan, "mCameraHelper");
        assertEquals(1, camera.focusRequests);
        click(scan, R.id.btnFlash);
        // Without FEATURE_CAMERA_FLASH, a tap on the flash button leaves the off icon in place.
        assertEquals(R.drawable.btn_flash_off, image(scan.findViewById(R.id.btnFlash)));
        click(scan, R.id.btnScannerBack);
        assertTrue(scan.isFinishing());
        // Back finishes the scanner and a Time3 entry reaches the time log.
        idleUntil(() -> hasEntry(primary.timeLogs, "regType", "Time3"));
    }

    @Test
    public void nothingReadForTenSecondsOpensRetryWithTimeout() {
        ScanViewActivity scan = openScanner(false);
        // Nothing is fed to the camera here; the test waits until the scanner launches something
        // on its own.
        idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent retry = shadowOf(scan).getNextStartedActivity();
        assertEquals(ResultRetry.class.getName(), retry.getComponent().getClassName());
        assertEquals("Timeout", retry.getStringExtra("result"));
        assertTrue(scan.isFinishing());
        // The Time5 entry with result Timeout is checked only after ResultRetry is built from the
        // intent the scanner sent.
        Robolectric.buildActivity(ResultRetry.class, retry).setup();
        idleUntil(() -> hasEntry(primary.timeLogs, "regType", "Time5")
                && hasEntry(primary.timeLogs, "result", "Timeout"));
    }
}
