/*
 * Holds the app's process-wide state as mutable statics, plus the helpers screens use: switching
 * the locale from a saved code, reading and writing string preferences in one private file, and
 * posting JSON through one shared OkHttp client. Each server call goes through post, which returns
 * null instead of throwing when a host cannot be reached, so a caller can try the primary base
 * from getServerAddr and then fail_over_server. The statics keep their values for the life of the
 * process, and no method here resets them. It also supplies device ids, version details, the last
 * known location and a non-cancelable alert.
 */
package kr.co.jaltevia.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state, preferences, server access and dialogs of the app.
 */
public class CommonUtil {

    /**
     * Base URLs of the primary servers, picked by serverIndex, and of the fail-over server. The
     * system properties jaltevia.server and jaltevia.failover point them at another host.
     */
    public static String[] server_addr = {System.getProperty("jaltevia.server", "http://127.0.0.1:8090/")};
    /**
     * Base URL for the second try. Tests replace it at run time with a local server's URL, which
     * is why it is a plain mutable static and not final.
     */
    public static String fail_over_server = System.getProperty("jaltevia.failover", "http://127.0.0.1:8091/");
    /**
     * Index into server_addr used by getServerAddr. The array has one entry, so any value other
     * than 0 makes getServerAddr throw ArrayIndexOutOfBoundsException.
     */
    public static int serverIndex = 0;

    /**
     * Paths relative to a server base. Each is appended to a base that ends in a slash, so the
     * base plus "api/time_log.php" gives the full address.
     */
    public static final String update_check_url = "api/update_check.php";
    public static final String update_uncheck_url = "api/update_uncheck.php";
    public static final String uid_verify_url = "api/uid_verify.php";
    public static final String uid_check_url = "api/uid_check.php";
    public static final String fake_report1_url = "api/fake_report1.php";
    public static final String fake_report2_url = "api/fake_report2.php";
    public static final String fake_report3_url = "api/fake_report3.php";
    public static final String time_log_url = "api/time_log.php";

    /**
     * Session values shared across screens. sendTimeLogData sends serverKey as SERVER_UNIQUE_ID,
     * and tests reset baseInfo and serverKey before each run.
     */
    public static JSONObject baseInfo = new JSONObject();
    public static JSONObject geoInfo = null;
    public static String serverKey = "";
    public static String fail_report_uid = "";
    public static String getModel = "", getModelName = "", getManufacturer = "", getidentifier = "";
    public static String getisp = "", os_version = "", get_location = "";
    public static boolean splashOnAfter = false;
    /**
     * Set by the privacy screen when it is shown, so the flag lasts only as long as the process.
     */
    public static boolean checkPracy = false;
    public static boolean checkPermission = false;
    public static boolean qr_process_flag = true;
    public static boolean notice_flag = false;
    public static int notice_no_kr = 0, notice_no_cn = 0, notice_no_en = 0;

    /**
     * Every preference shares this one file name, so getPreferences and savePreferences see the
     * same keys, such as locale, privacy_check and app_uuid.
     */
    private static final String PREFS = "jaltevia";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every request, so connections can be reused. A read may wait up to 30 s
     * and a call blocks its thread, so calls belong off the main thread.
     */
    private static final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Throws ArrayIndexOutOfBoundsException when serverIndex is outside server_addr.
     */
    public static String getServerAddr() {
        return server_addr[serverIndex];
    }

    public static String getPreferences(Context context, String key) {
        // A missing key comes back as the empty string, never null, so callers test isEmpty, as
        // getUUID does.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void savePreferences(Context context, String key, String value) {
        // commit writes synchronously and blocks until the value is stored, so a value saved just
        // before finish or a restart is already there when the next activity reads it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Applies the saved locale (KR, SC, TC or US) to the activity's resources. Nothing saved
     * keeps the system locale.
     */
    public static void setLanguage(Activity activity) {
        // Returns "" when nothing is stored, which matches no code and reaches the early return.
        // Case is ignored, so a saved "sc" also selects simplified Chinese.
        String saved = getPreferences(activity, "locale");
        Locale locale;
        if (saved.equalsIgnoreCase("KR")) {
            locale = Locale.KOREA;
        } else if (saved.equalsIgnoreCase("SC")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (saved.equalsIgnoreCase("TC")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (saved.equalsIgnoreCase("US")) {
            locale = Locale.US;
        } else {
            return;
        }
        // Changes a copy of the current configuration so that density, orientation and the other
        // fields stay the same and only the locale differs. Only resources loaded afterwards pick
        // up the change, which is why the activities call this before setContentView.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(locale);
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    /** Posts values to base + url and gives the response body, or null when unreachable. */
    private static String post(String base, String url, JSONObject values) {
        // RequestBody.create encodes the JSON text with the UTF-8 media type. url(base + url)
        // throws IllegalArgumentException for a malformed address, and the catch below turns that
        // into null.
        Request request = new Request.Builder()
                .url(base + url)
                .post(RequestBody.create(values.toString(), JSON))
                .build();
        // try-with-resources closes the response and frees its connection even when reading the
        // body fails. A non-2xx reply still returns its body, so only transport failures give
        // null.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException | IllegalArgumentException e) {
            consoleLog("post " + base + url + " : " + e);
            return null;
        }
    }

    /**
     * The "1" variants post to the current primary base and the "2" variants post to
     * fail_over_server. The context is not part of the request, and a null result is what
     * separates an unreachable host from any server reply.
     */
    public static String getServerDataFailOver1(Context context, String url, JSONObject values) {
        return post(getServerAddr(), url, values);
    }

    public static String getServerDataFailOver2(Context context, String url, JSONObject values) {
        return post(fail_over_server, url, values);
    }

    /**
     * Sends the same request as getServerDataFailOver1, to the primary base.
     */
    public static String getDataFailOver1(Context context, String url, JSONObject values) {
        return post(getServerAddr(), url, values);
    }

    public static String getDataFailOver2(Context context, String url, JSONObject values) {
        return post(fail_over_server, url, values);
    }

    /** Sends a time-log event (Time1 to Time8) off the main thread. */
    public static void sendTimeLogData(String regType, String uid, String result) {
        // The body is built on the calling thread, so it carries the values at call time, for
        // example serverKey as it was before any later change.
        JSONObject values = new JSONObject();
        try {
            values.put("regType", regType);
            values.put("uid", uid);
            // A null result is sent as ""; JSONObject.put with a null value would remove the key
            // instead.
            values.put("result", result == null ? "" : result);
            values.put("os", "AOS");
            values.put("SERVER_UNIQUE_ID", serverKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starts a new thread for each call because post blocks. The response and any failure are
        // dropped.
        new Thread(() -> post(getServerAddr(), time_log_url, values)).start();
    }

    /**
     * Both alert variants show the same dialog through showAlert.
     */
    public static void NetworkErrorAlertDiaLog(Activity activity, int msg) {
        showAlert(activity, msg);
    }

    public static void GeneralErrorAlertDiaLog(Activity activity, int msg) {
        showAlert(activity, msg);
    }

    private static void showAlert(Activity activity, int msg) {
        // Skips a null or finishing activity, because a dialog added to a closing activity's
        // window can fail with a bad window token.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // setCancelable(false) stops the back key and outside taps from closing the dialog. The OK
        // button has a null listener and only dismisses it.
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(kr.co.jaltevia.R.string.network_err_ok, null)
                .create()
                .show();
    }

    public static String getVersionInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Missing package info gives "" here and 0 from getVersionCode, not null or an exception.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The store that installed the app, or null when none did. */
    public static String getFromInstalledMarket(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String GetDevicesUUID(Context context) {
        // The system ANDROID_ID from secure settings. It is separate from getUUID, which is
        // generated for each install and kept in preferences.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** An id made once per install and kept in the preferences. */
    public static String getUUID(Context context) {
        String uuid = getPreferences(context, "app_uuid");
        // The first call generates and saves the id, and later calls return the saved one. It
        // survives restarts but not a clearing of app data.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            savePreferences(context, "app_uuid", uuid);
        }
        return uuid;
    }

    /**
     * The last known location as city, country, latitude, longitude and province, or null
     * without location permission or a known location.
     */
    public static List<String> getGeoData(Context context) {
        // Checks only fine location. Without that permission the method returns null before it
        // touches LocationManager.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // getProviders(true) lists only enabled providers. Of their cached fixes, the newest by
        // getTime wins, so a fix stamped 2000 replaces one stamped 1000.
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            return null;
        }
        String city = "", country = "", province = "";
        try {
            // Geocoder can throw IOException when no backend or network is available. City,
            // country and province then stay "", but the coordinates are still returned.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // String.valueOf turns a null field into the text "null", so an address with no
                // locality yields "null", not "".
                city = String.valueOf(address.getLocality());
                country = String.valueOf(address.getCountryName());
                province = String.valueOf(address.getAdminArea());
            }
        } catch (IOException | IllegalArgumentException e) {
            consoleLog("geocoder : " + e);
        }
        // The order is fixed: 0 city, 1 country, 2 latitude, 3 longitude, 4 province. Readers pick
        // values by position.
        List<String> geo = new ArrayList<>();
        geo.add(city);
        geo.add(country);
        geo.add(String.valueOf(location.getLatitude()));
        geo.add(String.valueOf(location.getLongitude()));
        geo.add(province);
        return geo;
    }

    public static void consoleLog(String msg) {
        Log.d("DEV LOG", "DEV LOG : " + msg);
    }
}
