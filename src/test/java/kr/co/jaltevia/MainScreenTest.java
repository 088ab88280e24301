/*
 * Drives MainActivity on the local servers and checks the language picker, the guide, the report
 * contact choices and the external links. A language change is followed through the app's restart:
 * the old activity finishes and starts a new MainActivity with CLEAR_TASK and NEW_TASK, and choose
 * builds that activity and runs it to its main screen so the new resources can be read. Other
 * screens are opened by building the activity from the Intent the previous screen started, which
 * start does.
 */
package kr.co.jaltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.jaltevia.util.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Language picker, guide, report contacts and links on the main screen. */
public class MainScreenTest extends AppTestBase {
    /**
     * Picker labels in the order the picker lists them. The codes KR, SC, TC and US sit at the
     * same indexes, and the escapes keep the source ASCII.
     */
    private static final List<String> LABELS = Arrays.asList("KR (\uD55C\uAD6D\uC5B4)",
            "CN (\u4E2D\u6587\u7B80\u4F53)", "CN (\u7E41\u4F53\u4E2D\u6587)", "US (English)");

    @Test
    public void newUserChoosesKoreanAndTheAppRestartsInKorean() {
        consent();
        MainActivity main = startApp();
        // With no saved locale the default resources apply, so the button shows the English text.
        assertEquals("Report a fake", text(main, R.id.btnReport));
        assertEquals(LABELS, pickerEntries(main));
        main = choose(main, LABELS.get(0));
        assertEquals("KR", CommonUtil.getPreferences(app, "locale"));
        assertEquals("KR", text(main, R.id.btnLang));
        assertEquals("\uC0AC\uC6A9 \uC548\uB0B4", text(main, R.id.btnGuide));
    }

    /** Each label saves its code and the restart shows its texts; the saved language is not offered. */
    @Test
    public void eachLabelSavesItsCodeAndTheSavedOneIsLeftOut() {
        consent();
        CommonUtil.savePreferences(app, "locale", "KR");
        MainActivity main = startApp();
        // KR is saved before launch, so the first screen already uses that language.
        assertEquals("\uC704\uC870\uD488 \uC2E0\uACE0", text(main, R.id.btnReport));
        List<String> codes = Arrays.asList("KR", "SC", "TC", "US");
        // Expected language-button and report-button texts for each round. Both Chinese entries
        // show the same code on the language button and differ only in the report text.
        String[][] shown = {{"CN", "\u4E3E\u62A5\u5047\u8D27"}, {"CN", "\u6AA2\u8209\u4EFF\u5192\u54C1"},
                {"US", "Report a fake"}};
        // Starts at index 1 because KR is current. Each round expects every label except the
        // current language's, at index i-1. At i=2, for example, SC is current, so LABELS without
        // index 1 is expected.
        for (int i = 1; i < 4; i++) {
            List<String> offered = new ArrayList<>(LABELS);
            offered.remove(i - 1);
            assertEquals(offered, pickerEntries(main));
            main = choose(main, LABELS.get(i));
            assertEquals(codes.get(i), CommonUtil.getPreferences(app, "locale"));
            assertEquals(shown[i - 1][0], text(main, R.id.btnLang));
            assertEquals(shown[i - 1][1], text(main, R.id.btnReport));
        }
        // After the last switch US is current, so only the first three labels are offered.
        assertEquals(LABELS.subList(0, 3), pickerEntries(main));
    }

    @Test
    public void cancellingThePickerChangesNothing() {
        consent();
        MainActivity main = startApp();
        pickerEntries(main);
        // The negative button cancels the picker. The checks that follow confirm that no locale
        // was saved, no restart was started and the activity stays open.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", CommonUtil.getPreferences(app, "locale"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void guideOpensAndClosesByButtonOrBack() {
        consent();
        MainActivity main = startApp();
        // Round 0 closes the guide with its button and round 1 with back. Both must finish the
        // guide.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.btnGuide).performClick();
            Guide1 guide = start(main, Guide1.class);
            if (i == 0) {
                guide.findViewById(R.id.btnGuideClose).performClick();
            } else {
                guide.onBackPressed();
            }
            assertTrue(guide.isFinishing());
        }
    }

    @Test
    public void reportMailOpensAChooserForTheReportAddress() {
        ReportAlert alert = reportAlert();
        // Entry 0 of the contact list is expected to wrap a mailto SENDTO intent in a chooser.
        Intent chooser = contactEntry(alert, 0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("report@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void reportCopiesTheAddressAndConfirmReturnsWithoutSplash() {
        ReportAlert alert = reportAlert();
        // Entry 1 starts no activity and copies the address to the clipboard instead.
        assertNull(contactEntry(alert, 1));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("report@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        alert.findViewById(R.id.btn_confirm).performClick();
        assertTrue(alert.isFinishing());
        // The request count is taken before the restart. An unchanged count afterwards shows that
        // the restarted app, started with NOINTRO, sent no update request to the primary.
        int requests = primary.updateRequests.size();
        MainActivity main = start(alert, MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("NOINTRO", false));
        assertNotNull(mainFragment(main));
        assertEquals(requests, primary.updateRequests.size());
    }

    @Test
    public void linksOpenTheirUrlsInTheBrowser() {
        consent();
        MainActivity main = startApp();
        // Each pair is a button id and the string resource that its browser URL must equal.
        int[][] links = {{R.id.btnTerms, R.string.terms_url}, {R.id.btnPrivacy, R.string.privacy_url},
                {R.id.btnFossula, R.string.fossula_url}, {R.id.btnDeeponde, R.string.deeponde_url},
                {R.id.btnKineff, R.string.kineff_url}, {R.id.btnNeker, R.string.neker_url}};
        for (int[] link : links) {
            main.findViewById(link[0]).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(main.getString(link[1]), browser.getDataString());
        }
    }

    private List<String> pickerEntries(MainActivity main) {
        main.findViewById(R.id.btnLang).performClick();
        // Clicking the language button opens the picker, and the adapter items are the labels as
        // shown. The picker stays open for choose or the negative button.
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((String) adapter.getItem(i));
        }
        return entries;
    }

    /** Picks a label in the open picker and runs the restarted app to its main screen. */
    private MainActivity choose(MainActivity main, String label) {
        ListAdapter adapter = dialog().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Clicks the matching label. A label that is not in the list clicks nothing, and the
            // isFinishing assertion below then fails.
            if (label.equals(adapter.getItem(i))) {
                shadowOf(dialog()).clickOnItem(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Masks the flags so other flags on the intent do not matter; both of these must be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Builds the new activity from the restart intent, so it starts with the same extras and
        // flags the app gave it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idleUntil(() -> mainFragment(next) != null);
        return next;
    }

    private ReportAlert reportAlert() {
        consent();
        MainActivity main = startApp();
        main.findViewById(R.id.btnReport).performClick();
        return start(main, ReportAlert.class);
    }

    private Intent contactEntry(ReportAlert alert, int entry) {
        alert.findViewById(R.id.btnSendMail).performClick();
        shadowOf(dialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alert).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // Takes the next Intent the source started, checks its target class, then creates that
        // activity with it so the extras carry through.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }
}
