/*
 * Covers what happens after a payload is read: which endpoint receives it, how the payload text
 * becomes a uid, which result screen each answer selects, the fail-over to the second server, the
 * result screens' buttons, QR record posting and the shopping-site checks. A scan is simulated by
 * building ScanViewActivity with the camera granted, passing text to CameraHelper.see, waiting
 * until the scanner finishes, and reading the intent it started. The stub servers primary and
 * failOver record requests, so tests inspect paths and JSON bodies. Every controller built here is
 * kept in started and shut down after each test.
 */
package kr.co.jaltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.digimarc.capture.camera.CameraHelper;
import com.digimarc.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.List;

import jaltevia.stub.VerifyServer;
import kr.co.jaltevia.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Scan and verify, the result screens, QR records and the shopping sites. */
public class ScanVerifyTest extends AppTestBase {
    /**
     * Holds each controller made by scanner() or open(), so closeScreens can take each one through
     * pause, stop and destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    private ScanViewActivity scanner() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ActivityController<ScanViewActivity> c = Robolectric.buildActivity(ScanViewActivity.class).setup();
        started.add(c);
        // Runs the scanner's posted startup work before any payload is fed to it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private Intent scan(String text) {
        ScanViewActivity scanner = scanner();
        CameraHelper.see(text);
        // The scanner finishes once it has handed off to a result screen, so the intent popped
        // next is that screen.
        idleUntil(scanner::isFinishing);
        return shadowOf(scanner).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private String started(Activity activity) {
        return screen(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void genuineUidOpensResultOkWithItsBrand() {
        Intent shown = scan("XX.10000000000001");
        assertEquals(ResultOk.class.getName(), screen(shown));
        ResultOk ok = open(ResultOk.class, shown);
        assertTrue(((TextView) ok.findViewById(R.id.txtOkMain)).getText().toString().contains("NEKER"));
        ImageView image = ok.findViewById(R.id.imgBrand);
        assertEquals(R.drawable.neker_ok, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Waits for the entry carrying this uid before reading index 0. A genuine read is logged
        // as Time4 with result "1".
        idleUntil(() -> hasEntry(primary.timeLogs, "uid", "10000000000001"));
        JSONObject log = primary.timeLogs.get(0).body;
        assertEquals("Time4", log.optString("regType"));
        assertEquals("1", log.optString("result"));
    }

    @Test
    public void withConsentTheVerifyEndpointGetsDeviceAppAndLocation() {
        consent();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        // Consent, the location permission and a simulated GPS fix together make the scan use
        // uid_verify.php with the location flag "Y" and a latitude of 37.5, sent as text.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        scan("XX.10000000000001");
        VerifyServer.Entry sent = primary.verifyQueries.get(0);
        assertEquals("api/uid_verify.php", sent.path);
        assertEquals("10000000000001", sent.body.optString("uid"));
        assertEquals("Y", sent.body.optString("ACCESS_FINE_LOCATION"));
        assertEquals("37.5", sent.body.optString("latitude"));
        assertTrue(sent.body.has("model") && sent.body.has("unique_id") && sent.body.has("appVersion"));
    }

    @Test
    public void withoutConsentTheCheckEndpointGetsOnlyTheUid() {
        scan("XX.10000000000001");
        VerifyServer.Entry sent = primary.verifyQueries.get(0);
        assertEquals("api/uid_check.php", sent.path);
        assertEquals("valid", sent.body.optString("status"));
        assertEquals("AOS", sent.body.optString("os"));
        // Without consent the body has exactly four keys, among them uid, status and os, and no
        // device or location fields.
        assertEquals(4, sent.body.length());
    }

    /** V5, V7, GS1 and empty payloads; a QR code seen before the empty one posts nothing. */
    @Test
    public void uidRulesConvertThePayloadText() {
        // Each pair is a payload and its expected uid. In the expected values, 1A read as
        // hexadecimal gives 26, and FF gives 255 padded with zeros to 14 digits. The GS1 fields
        // (01) and (91) are joined while (21) is dropped, and an empty payload gives "unknown".
        String[][] cases = {{"KE.V5.1A", "26"}, {"KE.V7.FF", "00000000000255"},
                {"(01)12345(91)678(21)abc", "12345678"}, {"", "unknown"}};
        for (String[] c : cases) {
            ScanViewActivity scanner = scanner();
            // For the empty case a QR code is seen first, so the check below confirms that this
            // sighting added no verify query.
            if (c[0].isEmpty()) {
                CameraHelper.see("XX.10000000000001", BaseReader.ImageSymbology.Image_QRCode);
            }
            CameraHelper.see(c[0]);
            idleUntil(scanner::isFinishing);
            // Reads the newest query, because the list grows by one with each case.
            VerifyServer.Entry sent = primary.verifyQueries.get(primary.verifyQueries.size() - 1);
            assertEquals(c[1], sent.body.optString("uid"));
            assertEquals(c[0].isEmpty() ? "invalid" : "valid", sent.body.optString("status"));
        }
        assertEquals(cases.length, primary.verifyQueries.size());
    }

    @Test
    public void resultCodesPickTheScreen() {
        // A 3-prefixed uid opens ResultFake with source "1" and its brand. A 4-prefixed uid gives
        // source "2", and the short "XX.99" lands on ResultRetry.
        Intent fake = scan("XX.30000000000001");
        assertEquals(ResultFake.class.getName(), screen(fake));
        assertEquals("1", fake.getStringExtra("source"));
        assertEquals("FOSSULA", fake.getStringExtra("brand"));
        assertEquals("2", scan("XX.40000000000001").getStringExtra("source"));
        assertEquals(ResultRetry.class.getName(), screen(scan("XX.99")));

        ScanViewActivity scanner = scanner();
        CameraHelper.see("XX.20000000000001");
        // A 2-prefixed uid is logged as Time4 but leaves the scanner open instead of switching
        // screens.
        idleUntil(() -> hasEntry(primary.timeLogs, "regType", "Time4"));
        assertEquals("20000000000001", primary.timeLogs.get(0).body.optString("uid"));
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void primaryDownUsesTheFailOverAndBothDownRetries() throws Exception {
        // With the primary unreachable, the scan still reaches ResultOk through failOver, which
        // receives the uid on the check endpoint.
        CommonUtil.server_addr[0] = downUrl();
        assertEquals(ResultOk.class.getName(), screen(scan("XX.10000000000001")));
        assertEquals("10000000000001", failOver.verifyQueries.get(0).body.optString("uid"));
        assertEquals("api/uid_check.php", failOver.verifyQueries.get(0).path);
        CommonUtil.fail_over_server = downUrl();
        // With both servers unreachable, the scan ends on ResultRetry.
        assertEquals(ResultRetry.class.getName(), screen(scan("XX.10000000000001")));
    }

    @Test
    public void unreadableAnswersEndAtTheNetworkErrorThenRetry() {
        // Both servers answer under a "none/" path, which gives no usable verify reply. The
        // scanner then shows the network error dialog, and its positive button leads to
        // ResultRetry.
        CommonUtil.server_addr[0] = primary.url() + "none/";
        CommonUtil.fail_over_server = failOver.url() + "none/";
        ScanViewActivity scanner = scanner();
        CameraHelper.see("XX.10000000000001");
        idleUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals(app.getString(R.string.network_err_body), message(dialog()).toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResultRetry.class.getName(), started(scanner));
    }

    @Test
    public void resultOkButtons() {
        Intent shown = scan("XX.10000000000001");
        ResultOk ok = open(ResultOk.class, shown);
        // Rescan starts a new scanner and finishes this screen. Home and back are each tried on a
        // fresh instance, because every button finishes its screen.
        ok.findViewById(R.id.btnRescan).performClick();
        assertEquals(ScanViewActivity.class.getName(), started(ok));
        assertTrue(ok.isFinishing());
        ResultOk home = open(ResultOk.class, shown);
        home.findViewById(R.id.btnHome).performClick();
        assertTrue(home.isFinishing());
        ResultOk back = open(ResultOk.class, shown);
        back.findViewById(R.id.btnBack).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void fakeWithUnknownBrandShowsNoBrandAndOffersReportAndRescan() {
        ResultFake fake = open(ResultFake.class, scan("XX.30000000000002"));
        // A fake uid whose brand is not known shows the txtFakeNoBrand text and the fake_none
        // image.
        assertEquals(app.getString(R.string.txtFakeNoBrand),
                ((TextView) fake.findViewById(R.id.txtFakeMain)).getText().toString());
        ImageView image = fake.findViewById(R.id.imgBrand);
        assertEquals(R.drawable.fake_none, shadowOf(image.getDrawable()).getCreatedFromResId());
        fake.findViewById(R.id.btnReport).performClick();
        assertEquals(ReportAlert.class.getName(), started(fake));
        fake.findViewById(R.id.btnRescan).performClick();
        assertEquals(ScanViewActivity.class.getName(), started(fake));
        idleUntil(() -> hasEntry(primary.timeLogs, "uid", "30000000000002"));
        assertEquals("Time4", primary.timeLogs.get(0).body.optString("regType"));
        assertEquals("3", primary.timeLogs.get(0).body.optString("result"));
    }

    @Test
    public void retryOffersReportAndRescan() {
        ResultRetry retry = open(ResultRetry.class, scan("XX.99"));
        retry.findViewById(R.id.btnReport).performClick();
        assertEquals(ReportAlert.class.getName(), started(retry));
        retry.findViewById(R.id.btnRescan).performClick();
        assertEquals(ScanViewActivity.class.getName(), started(retry));
        assertTrue(retry.isFinishing());
        idleUntil(() -> hasEntry(primary.timeLogs, "regType", "Time8"));
        // Rescan from ResultRetry logs a Time8 entry whose result is "Err".
        assertEquals("Err", primary.timeLogs.get(0).body.optString("result"));
    }

    @Test
    public void qrRecordReachesThePrimaryOrTheFailOver() throws Exception {
        scanner();
        // Calls postQrData through the static activity reference. The answer's Result and Barcode
        // fields come back as result and serial in the posted body.
        ScanViewActivity.activity.postQrData("QR1", "{\"Result\":\"1\",\"Barcode\":\"B7\"}", "valid");
        idleUntil(() -> primary.qrResults.size() == 1);
        JSONObject sent = primary.qrResults.get(0).body;
        assertEquals("QR1", sent.optString("uid"));
        assertEquals("1", sent.optString("result"));
        assertEquals("B7", sent.optString("serial"));

        CommonUtil.server_addr[0] = downUrl();
        // With the primary down, the record goes to failOver, including an answer text of "-1"
        // that is not JSON.
        ScanViewActivity.activity.postQrData("QR2", "-1", "valid");
        idleUntil(() -> failOver.qrResults.size() == 1);
        assertEquals("QR2", failOver.qrResults.get(0).body.optString("uid"));
    }

    @Test
    public void reachableShoppingSiteOpensAtOnce() {
        ScanViewActivity scanner = scanner();
        // A reachable address opens an ACTION_VIEW intent for it at once, and the scanner
        // finishes.
        ScanViewActivity.activity.check_url_openUrl(primary.url());
        idleUntil(scanner::isFinishing);
        Intent view = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(primary.url(), view.getDataString());
    }

    /** The app logs each site it tries; the .example sites never resolve. */
    @Test
    public void unreachableShoppingSiteMovesOnToTheNext() throws Exception {
        ScanViewActivity scanner = scanner();
        ScanViewActivity.activity.check_url_openUrl(downUrl());
        // Waits until the site list reaches the entry ending in the hk address, logged under the
        // "DEV LOG" tag. No site opens, so the scanner stays open.
        idleUntil(() -> ShadowLog.getLogsForTag("DEV LOG").stream()
                .anyMatch(l -> l.msg.endsWith("https://hk.shop.example/")));
        assertFalse(scanner.isFinishing());
    }
}
