/*
 * Tests the Report form end to end. Images are supplied by registering PNG bytes under content
 * URIs and answering the pick intent, text fields are set directly, and the reports the local
 * servers store are inspected afterwards. Fail-over is simulated by pointing CommonUtil's URLs at
 * downUrl ports. It also covers the storage permission step before the image sources, the camera
 * capture intent, the order of validation alerts, and which agreement page liceseActivity loads
 * for each saved language and when the primary cannot be reached.
 */
package kr.co.jaltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import jaltevia.stub.VerifyServer;
import kr.co.jaltevia.util.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The report form and the agreement screen. */
public class ReportTest extends AppTestBase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Report open() {
        // The uid, status and source extras come back as uid, result and source in the stored
        // report body.
        Intent intent = new Intent(app, Report.class).putExtra("uid", "30000000000001").putExtra("status", "3").putExtra("source", "1");
        return Robolectric.buildActivity(Report.class, intent).setup().get();
    }

    private ShadowActivity.IntentForResult choose(Report report, int slot, int entry) {
        // The permission is checked before the click. When it is not yet granted, the click
        // requests it and the grant is replayed through onRequestPermissionsResult; once granted,
        // later calls go straight to the source list.
        boolean ask = app.checkSelfPermission(STORAGE) != PackageManager.PERMISSION_GRANTED;
        report.findViewById(slot).performClick();
        if (ask) {
            assertEquals(STORAGE, shadowOf(report).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(STORAGE);
            report.onRequestPermissionsResult(shadowOf(report).getLastRequestedPermission().requestCode,
                    new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // The callers use entry 0 for the gallery pick and entry 1 for the camera capture.
        shadowOf(dialog()).clickOnItem(entry);
        idleUntil(() -> true);
        return shadowOf(report).getNextStartedActivityForResult();
    }

    /**
     * Encodes a size by size PNG and serves it from a content URI ending in name, so the stored
     * image's name and bytes can be compared later. Sizes 4 and 6 give two different files.
     */
    private void pick(Report report, int slot, String name, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/DCIM/" + name);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        ShadowActivity.IntentForResult started = choose(report, slot, 0);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Delivers RESULT_OK with the URI as data, the same result a gallery pick returns to the
        // form.
        shadowOf(report).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Report filled() {
        Report report = open();
        pick(report, R.id.imgUp, "product.png", 4);
        pick(report, R.id.imgDown, "label.png", 6);
        type(report, R.id.edtPurchage, "Shop");
        // Spaces around and inside the address test the form's trimming. The stored email is
        // expected to contain no spaces.
        type(report, R.id.edtEmail, " shopper @example.com ");
        report.findViewById(R.id.chkPrivacy).performClick();
        return report;
    }

    private static String submit(Report report) {
        report.findViewById(R.id.btnSubmit).performClick();
        // A single flush is enough here, because validation alerts are expected to appear without
        // any upload.
        idleUntil(() -> true);
        return message(dialog()).toString();
    }

    private static String submitAndWait(Report report) {
        // The result alert arrives only after the upload finishes in the background. The method
        // therefore keeps the dialog shown before submitting and waits for a different one that is
        // showing.
        AlertDialog before = dialog();
        report.findViewById(R.id.btnSubmit).performClick();
        idleUntil(() -> dialog() != before && dialog() != null && dialog().isShowing());
        return message(dialog()).toString();
    }

    /**
     * Returns the first shown dialog that is not an AlertDialog, which the form uses as its
     * progress overlay.
     */
    private static Dialog overlay() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof AlertDialog)) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void reportWithTwoImagesIsStoredAndOkClosesTheForm() throws Exception {
        Report report = filled();
        type(report, R.id.edtSerial, "SN-1");
        assertEquals(report.getString(R.string.fakereport_alert_result_ok), submitAndWait(report));
        // The overlay's content is a ProgressBar, and it is already dismissed by the time the
        // result shows.
        assertTrue(((ViewGroup) overlay().findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        assertFalse(overlay().isShowing());

        // Reports are keyed by arrival order, so "1" is the first one this test's fresh server
        // stored.
        VerifyServer.Report stored = primary.reports.get("1");
        assertEquals("api/fake_report1.php", stored.path);
        JSONObject body = stored.body;
        assertEquals("shopper@example.com", body.getString("email"));
        assertEquals("Shop", body.getString("merchant"));
        assertEquals("SN-1", body.getString("serial"));
        assertEquals("30000000000001", body.getString("uid"));
        assertEquals("3", body.getString("result"));
        assertEquals("1", body.getString("source"));
        assertEquals(2, stored.images.size());
        String[] names = {"product.png", "label.png"};
        for (int i = 0; i < 2; i++) {
            VerifyServer.Image image = stored.images.get(i);
            assertEquals(names[i], image.name);
            // Each uploaded image must match, byte for byte, the file the form wrote to its cache
            // dir under the picked name.
            assertArrayEquals(Files.readAllBytes(new File(report.getCacheDir(), names[i]).toPath()), image.bytes);
            assertTrue(image.bytes.length > 0);
        }
        // OK on the success alert closes the form.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(report::isFinishing);
    }

    @Test
    public void cameraEntryAsksForStorageThenCapturesIntoTheCacheThroughTheFileProvider() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Report report = open();

        report.findViewById(R.id.imgDown).performClick();
        // Denying storage on the first click must leave the image-source list unshown.
        report.onRequestPermissionsResult(shadowOf(report).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(dialog());

        ShadowActivity.IntentForResult capture = choose(report, R.id.imgDown, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(301, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output must be the file provider's content URI for the file at
        // mCurrentPhotoPath in the cache dir.
        assertEquals("content://kr.co.jaltevia/cache/" + new File(report.mCurrentPhotoPath).getName(), output.toString());
    }

    @Test
    public void checksStopAtTheFirstMissingPartInScreenOrder() {
        // Each submit shows the alert for the first missing part, and supplying that part moves on
        // to the next: image 1, image 2, merchant, email, email format, then agreement.
        Report report = open();
        assertEquals(report.getString(R.string.fakereport_alert_img1), submit(report));
        pick(report, R.id.imgUp, "product.png", 4);
        assertEquals(report.getString(R.string.fakereport_alert_img2), submit(report));
        pick(report, R.id.imgDown, "label.png", 6);
        assertEquals(report.getString(R.string.fakereport_alert_merchant), submit(report));
        type(report, R.id.edtPurchage, "Shop");
        assertEquals(report.getString(R.string.fakereport_alert_email), submit(report));
        type(report, R.id.edtEmail, "shopper at example");
        assertEquals(report.getString(R.string.fakereport_alert_email_valid), submit(report));
        assertEquals(View.VISIBLE, report.findViewById(R.id.txtEmail_info).getVisibility());
        type(report, R.id.edtEmail, "shopper@example.com");
        assertEquals(report.getString(R.string.fakereport_alert_chk_agree), submit(report));
        // With image 1 removed and the agreement box now ticked, the first check fails again. No
        // report may reach the server.
        report.findViewById(R.id.btn_upimg_del).performClick();
        report.findViewById(R.id.chkPrivacy).performClick();
        assertEquals(report.getString(R.string.fakereport_alert_img1), submit(report));
        assertTrue(primary.reports.isEmpty());
    }

    @Test
    public void primaryDownTheFailOverStepsCarryTheReport() throws Exception {
        // The primary refuses connections, so the report is expected to arrive at the fail-over
        // through fake_report2 with both images.
        CommonUtil.server_addr[0] = downUrl();
        Report report = filled();
        assertEquals(report.getString(R.string.fakereport_alert_result_ok), submitAndWait(report));
        assertEquals("api/fake_report2.php", failOver.reports.get("1").path);
        assertEquals(2, failOver.reports.get("1").images.size());
    }

    @Test
    public void bothDownShowTheFailureAlert() throws Exception {
        // With both servers refusing connections, the failure alert shows, the overlay is closed
        // and the form stays open.
        CommonUtil.server_addr[0] = downUrl();
        CommonUtil.fail_over_server = downUrl();
        Report report = filled();
        assertEquals(report.getString(R.string.fakereport_alert_result_fail), submitAndWait(report));
        assertFalse(overlay().isShowing());
        assertFalse(report.isFinishing());
    }

    @Test
    public void secondReportCarriesNothingOfTheFirst() {
        Report first = filled();
        type(first, R.id.edtSerial, "SN-1");
        type(first, R.id.edtContract, "010");
        type(first, R.id.edtComment, "fake");
        submitAndWait(first);
        // A freshly built second form must not send the optional fields filled on the first,
        // db_key included.
        submitAndWait(filled());
        JSONObject second = primary.reports.get("2").body;
        for (String key : new String[] {"serial", "contract", "comment", "db_key"}) {
            assertFalse(key, second.has(key));
        }
        assertEquals(2, primary.reports.get("2").images.size());
    }

    /**
     * Loading happens after setup, so this waits until the WebView has been given a URL.
     */
    private static WebView page(liceseActivity screen) {
        WebView web = screen.findViewById(R.id.agreement_view_webview);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    private String agreementUrl() {
        return shadowOf(page(Robolectric.buildActivity(liceseActivity.class).setup().get())).getLastLoadedUrl();
    }

    @Test
    public void agreementLinkShowsThePageOfTheSavedLanguageAndCloses() {
        CommonUtil.savePreferences(app, "locale", "KR");
        Report report = open();
        report.findViewById(R.id.btnPrivacy).performClick();
        Intent shown = shadowOf(report).getNextStartedActivity();
        liceseActivity screen = Robolectric.buildActivity(liceseActivity.class, shown).setup().get();
        // The saved KR code maps to pop_ko under the primary's wtc/popup path.
        assertEquals(primary.url() + "wtc/popup/pop_ko.html", shadowOf(page(screen)).getLastLoadedUrl());
        screen.findViewById(R.id.btn_close_agreement).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreementPageFollowsTheSavedLanguage() {
        // Each saved code paired with the page name it must load.
        String[][] pages = {{"SC", "pop_cn"}, {"TC", "pop_cn_tw"}, {"US", "pop_en"}};
        for (String[] language : pages) {
            CommonUtil.savePreferences(app, "locale", language[0]);
            assertEquals(primary.url() + "wtc/popup/" + language[1] + ".html", agreementUrl());
        }
    }

    @Test
    public void unreachableServerLoadsTheAgreementFromTheFailOver() throws Exception {
        // With the primary unreachable, the page comes from the fail-over. No locale is saved, so
        // pop_en is expected.
        CommonUtil.server_addr[0] = downUrl();
        assertEquals(failOver.url() + "wtc/popup/pop_en.html", agreementUrl());
    }
}
