/*
 * Before each test it starts two local verification servers on free ports that serve
 * stubs/server/data, points CommonUtil's primary and fail-over URLs at them, and clears the
 * statics that would otherwise carry over between tests in the same JVM. After each test it stops
 * both servers. Subclasses drive MainActivity with launch or startApp, use idleUntil to let posted
 * and background work finish, and read the latest AlertDialog through the dialog helpers.
 */
package kr.co.jaltevia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import jaltevia.stub.VerifyServer;
import kr.co.jaltevia.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts a primary and a fail-over server stand-in for each test and resets the app's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected VerifyServer primary, failOver;
    protected Application app;

    @Before
    public void startServers() throws IOException {
        File data = new File("stubs/server/data");
        primary = VerifyServer.start(0, data);
        failOver = VerifyServer.start(0, data);
        // CommonUtil and MainActivity statics live as long as the JVM, so each one that influences
        // startup is reset here. isWelcomePaging is among them because the splash reads and clears
        // it.
        CommonUtil.server_addr[0] = primary.url();
        CommonUtil.fail_over_server = failOver.url();
        CommonUtil.baseInfo = new JSONObject();
        CommonUtil.serverKey = "";
        CommonUtil.checkPracy = false;
        CommonUtil.splashOnAfter = false;
        MainActivity.isWelcomePaging = false;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        primary.stop();
        failOver.stop();
    }

    /** A base URL on this machine where nothing listens. */
    protected static String downUrl() throws IOException {
        // Binding port 0 gets a free port, and closing the socket frees it again, so connections
        // to the returned URL are refused. post then hits an IOException and returns null, just as
        // for a server that is down.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Each round idles the main looper before checking, so work posted by background threads,
        // such as server replies, gets run, and the 20 ms sleep gives those threads time. A
        // condition that is already true returns after one idle, which is how idleUntil(() ->
        // true) flushes the looper once.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected void consent() {
        // Saves the same value that the privacy screen's agree button stores.
        CommonUtil.savePreferences(app, "privacy_check", "Y");
    }

    /** Starts the app from its launch intent and runs it until the main screen shows. */
    protected MainActivity startApp() {
        MainActivity activity = launch();
        idleUntil(() -> mainFragment(activity) != null);
        return activity;
    }

    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Returns as soon as the activity is resumed, possibly still on the splash. startApp adds
        // the wait for the main screen.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static MainFragment mainFragment(MainActivity activity) {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof MainFragment ? (MainFragment) fragment : null;
    }

    protected static AlertDialog dialog() {
        // Returns null when no AlertDialog has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    /**
     * Matches any entry whose body holds value under key. optString gives "" for a missing key, so
     * a value of "" also matches entries that lack the key.
     */
    protected static boolean hasEntry(java.util.List<VerifyServer.Entry> entries, String key, String value) {
        for (VerifyServer.Entry entry : entries) {
            if (value.equals(entry.body.optString(key))) {
                return true;
            }
        }
        return false;
    }
}
