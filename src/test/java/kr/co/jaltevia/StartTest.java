/*
 * Exercises app start: the splash's update request, sent in a full or a short form depending on
 * stored consent, then the consent screen and what it stores, the optional and forced update
 * dialogs, the fail-over and network error paths, and the notice flag. Most tests set fields on
 * the stub server, such as latestBuild and minBuild, before launching. They then wait for a dialog
 * or for the main fragment, which stays absent while start-up is blocked.
 */
package kr.co.jaltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import kr.co.jaltevia.util.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Splash and update check, consent at start, time logs. */
public class StartTest extends AppTestBase {

    @Test
    public void currentBuildGoesToMainScreenAndLogsTime1() {
        consent();
        startApp();
        assertEquals(1, primary.updateRequests.size());
        JSONObject sent = primary.updateRequests.get(0).body;
        assertEquals("api/update_check.php", primary.updateRequests.get(0).path);
        // The app sends build 1, so a latestBuild of 2 in later tests counts as newer.
        assertEquals(1, sent.optInt("appbuild"));
        assertTrue(sent.has("model") && sent.has("identifier"));
        // serverKey is filled from the update answer, as the K1 case below also shows.
        assertEquals("STUB-SERVER-KEY-0001", CommonUtil.serverKey);
        idleUntil(() -> hasEntry(primary.timeLogs, "regType", "Time1"));
    }

    @Test
    public void withoutConsentTheShortRequestIsSentAndConsentShowsAtStart() {
        MainActivity activity = startApp();
        assertEquals("api/update_uncheck.php", primary.updateRequests.get(0).path);
        // Without consent the short update_uncheck.php request is used, and it carries no device
        // model.
        assertFalse(primary.updateRequests.get(0).body.has("model"));

        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(privacy.class.getName(), shown.getComponent().getClassName());
        privacy consent = Robolectric.buildActivity(privacy.class, shown).setup().get();
        consent.findViewById(R.id.btnAgree).performClick();
        // Agreeing stores "Y" under privacy_check, returns RESULT_OK and closes the screen.
        assertEquals("Y", CommonUtil.getPreferences(app, "privacy_check"));
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void declinedConsentStoresNothing() {
        privacy consent = Robolectric.buildActivity(privacy.class).setup().get();
        consent.findViewById(R.id.btnDisagree).performClick();
        // Declining leaves privacy_check as an empty string and returns RESULT_CANCELED.
        assertEquals("", CommonUtil.getPreferences(app, "privacy_check"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
    }

    @Test
    public void newerBuildOffersUpdateAndLaterGoesOn() {
        consent();
        primary.latestBuild = 2;
        MainActivity activity = launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        // The optional update dialog blocks the main fragment until Later, the negative button, is
        // pressed.
        assertNull(mainFragment(activity));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> mainFragment(activity) != null);
    }

    @Test
    public void backOnTheOptionalUpdateGoesOnAsLater() {
        consent();
        primary.latestBuild = 2;
        MainActivity activity = launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        // Back on the optional dialog is treated like Later.
        dialog().onBackPressed();
        idleUntil(() -> mainFragment(activity) != null);
    }

    @Test
    public void updateOpensTheStore() {
        consent();
        primary.latestBuild = 2;
        MainActivity activity = launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Update opens the stub's marketUrl in an ACTION_VIEW intent and finishes the activity.
        idleUntil(() -> activity.isFinishing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(primary.marketUrl, store.getDataString());
    }

    @Test
    public void belowMinimumForcesTheUpdate() {
        consent();
        // A minBuild above the app's build 1 forces the update: Later is hidden, back does
        // nothing, and the main fragment never appears.
        primary.minBuild = 2;
        primary.latestBuild = 2;
        MainActivity activity = launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        AlertDialog forced = dialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        assertNull(mainFragment(activity));
    }

    @Test
    public void primaryDownUsesTheFailOverServer() throws Exception {
        consent();
        CommonUtil.server_addr[0] = downUrl();
        startApp();
        // The primary is unreachable, so the single update request lands on failOver.
        assertEquals(1, failOver.updateRequests.size());
    }

    @Test
    public void bothDownShowsTheNetworkError() throws Exception {
        consent();
        CommonUtil.server_addr[0] = downUrl();
        CommonUtil.fail_over_server = downUrl();
        MainActivity activity = launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.network_err_body), message(dialog()).toString());
        // Both servers are unreachable, so the network error dialog shows and start-up stays on
        // the splash.
        assertNull(mainFragment(activity));
    }

    @Test
    public void answerWithoutDeviceInfoStillGoesToTheMainScreen() throws Exception {
        consent();
        CommonUtil.server_addr[0] = downUrl();
        CommonUtil.fail_over_server = downUrl();
        MainActivity activity = launch();
        idleUntil(() -> dialog() != null && dialog().isShowing());
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Passes an answer with result "0" and only SERVER_UNIQUE_ID straight to
        // processUpdateStatement. The splash still moves on to the main fragment and stores "K1"
        // as serverKey.
        splash.processUpdateStatement("{\"result\":\"0\",\"SERVER_UNIQUE_ID\":\"K1\"}", true, new JSONObject());
        idleUntil(() -> mainFragment(activity) != null);
        assertEquals("K1", CommonUtil.serverKey);
    }

    @Test
    public void noticeFlagComparesTheCountWithTheSavedNumber() {
        consent();
        startApp();
        assertTrue(CommonUtil.notice_flag);
        // With no saved number, the first start sets notice_flag and a notice count of 2.
        assertEquals(2, CommonUtil.notice_no_en);

        // Saving the same count "2" under notice_no_en makes the next start clear the flag.
        CommonUtil.savePreferences(app, "notice_no_en", "2");
        startApp();
        assertFalse(CommonUtil.notice_flag);
    }
}
