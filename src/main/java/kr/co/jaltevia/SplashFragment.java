/*
 * Runs the launch-time update check and then hands the screen to MainFragment. On the first
 * resume, updateCheck gathers app, device and locale data into a JSON body, plus location when
 * consent and permission allow. It stores that body in CommonUtil.baseInfo and sends it with
 * NetworkTask. The reply goes to processUpdateStatement, which retries once through
 * NetworkTask_FailOver on a failed or unreadable reply and otherwise shows an error dialog. A good
 * reply fills shared CommonUtil fields, decides whether an unread notice exists, and either shows
 * an update dialog or calls moveTomain. moveTomain pads the wait so that 2.5 seconds have passed
 * since the view was created.
 */
package kr.co.jaltevia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kr.co.jaltevia.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends Fragment {

    /**
     * startTime is set when the view is inflated and endTime when moveTomain runs, so their
     * difference is how long the splash has been showing.
     */
    long startTime, endTime;
    Thread limitScanThread;

    /**
     * True once updateCheck has started, so later onResume calls do not send the request again;
     * onRequestPermissionsResult bypasses it and sends again.
     */
    private boolean updateCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Marks when the splash became visible; moveTomain measures the remaining minimum display
        // time from here.
        startTime = System.currentTimeMillis();

        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!updateCheck){
            updateCheck();
        }

    }

    private void limitScanDely(){

        limitScanThread = new Thread() {
            public void run() {
                try {
                    sleep(2000); // sleep , milliseconds
                    moveTomain();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        limitScanThread.start();
    }

    /**
     * Leaves the splash for MainFragment, but only while MainActivity.isWelcomePaging is true; the
     * flag is cleared before the replace, so a second call does nothing.
     */
    public void moveTomain(){
        endTime = System.currentTimeMillis();

        long delay = 2500;
        // Worked: with the view created at t=0 and this running at t=900, the sleep is 2500 - 900
        // = 1600 ms; at t=3000 the value is -500 and there is no sleep.
        long remaining = delay - (endTime - startTime);

        if(MainActivity.isWelcomePaging) {

            if(remaining > 0) {
                try {
                    // Sleeps on the calling thread; an interrupt only ends the wait early, and the
                    // switch still happens.
                    Thread.sleep(remaining);
                } catch (InterruptedException ignored) { }
            }

            MainActivity.isWelcomePaging = false;

            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // has been saved, as can happen when this runs from a late network callback.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, MainFragment.newInstance()).commitAllowingStateLoss();
        }
    }

    /**
     * Items are read below by index: 0 city, 1 country, 2 latitude, 3 longitude, 4 administrative
     * area.
     */
    List<String> geoData;

    /**
     * Builds the update-check request and starts it; it reads getActivity() throughout, so it
     * expects the fragment to be attached.
     */
    public void updateCheck() {

        CommonUtil.serverIndex = 0;

        // Set before anything else, so onResume will not start a second check even if the rest of
        // this method throws.
        updateCheck = true;

        String from_install_market = "", app_uuid = "", android_uuid = "";

        // A detached fragment makes requireNonNull throw; the catch leaves the three ids as empty
        // strings and carries on.
        try {
            from_install_market = CommonUtil.getFromInstalledMarket(Objects.requireNonNull(getActivity()).getApplicationContext());
            android_uuid = CommonUtil.GetDevicesUUID(Objects.requireNonNull(getActivity()).getApplicationContext());
            app_uuid = CommonUtil.getUUID(Objects.requireNonNull(getActivity()).getApplicationContext());
        } catch (NullPointerException np) {
            np.printStackTrace();
        }

        Locale locale;

        // API 24 and later expose a locale list whose first entry is the user's preferred locale;
        // older releases only have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = this.getActivity().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = Objects.requireNonNull(this.getActivity()).getResources().getConfiguration().locale;
        }


        geoData = CommonUtil.getGeoData(getActivity().getApplicationContext());

        String Longitude = "";
        String Latitude = "";
        String cityName = "";
        String countryName  = "";
        String administrativearea = "";


        // Fields are read in index order 2, 3, 0, 1, 4, so a short list keeps whatever was read
        // before the failing index. With three items, only Latitude is filled and the rest stay
        // empty.
        if(geoData != null) {
            try {
                Latitude = String.valueOf(geoData.get(2));
                Longitude = String.valueOf(geoData.get(3));
                cityName = String.valueOf(geoData.get(0));
                countryName = String.valueOf(geoData.get(1));
                administrativearea = String.valueOf(geoData.get(4));
            } catch (IndexOutOfBoundsException e) {

            }
        }

        String getModel = "", getManufacturer = "", getidentifier = "";

        try {
            getModel = android.os.Build.MODEL;
            getManufacturer = android.os.Build.MANUFACTURER;
            getidentifier = android.os.Build.FINGERPRINT;
        } catch (NullPointerException np) {
        }

        String urlName = "";
        JSONObject values = new JSONObject();

        // With privacy consent stored as "Y", the full device profile goes to update_check_url;
        // otherwise only os, version and build go to update_uncheck_url.
        if (CommonUtil.getPreferences(getActivity(), "privacy_check").equalsIgnoreCase("Y")) {
            urlName = CommonUtil.update_check_url;

            try {
                values.put("os", "AOS");
                values.put("appVersion", CommonUtil.getVersionInfo(Objects.requireNonNull(getActivity())));
                values.put("appbuild", CommonUtil.getVersionCode(getActivity()));
                values.put("marketInfo", from_install_market);
                values.put("unique_id", app_uuid);
                values.put("device_id", android_uuid);
                values.put("appLang", locale.getLanguage());
                values.put("language", locale.getDisplayLanguage());
                values.put("model", getModel);
                values.put("manufacturer", getManufacturer);
                values.put("identifier", getidentifier);
                // Location fields are added only when fine location is granted, so without it the
                // server gets no coordinates or place names even if geoData had them.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    values.put("ACCESS_FINE_LOCATION", "Y");
                    values.put("latitude", Latitude);
                    values.put("longitude", Longitude);
                    values.put("city", cityName);
                    values.put("country", countryName);
                    values.put("province", administrativearea);
                }
                // This is the same object that is sent; processUpdateStatement later adds
                // model_name to it through CommonUtil.baseInfo.
                CommonUtil.baseInfo = values;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            urlName = CommonUtil.update_uncheck_url;

            try {
                values.put("os", "AOS");
                values.put("appVersion", CommonUtil.getVersionInfo(Objects.requireNonNull(getActivity())));
                values.put("appbuild", CommonUtil.getVersionCode(getActivity()));
                CommonUtil.baseInfo = values;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        CommonUtil.splashOnAfter = true;

        // Starts the first attempt; its onPostExecute calls processUpdateStatement with isFailOver
        // true, which allows one retry.
        new NetworkTask(urlName, values).execute();
    }


    /**
     * Handles a server reply on the main thread. isFailOver is true only for the first attempt. A
     * null reply, bad JSON or a null pointer then starts NetworkTask_FailOver against
     * update_check_url with subValues. That reply returns with isFailOver false, so a second
     * failure shows the network error dialog instead of retrying again.
     */
    public void processUpdateStatement(String responseStr, boolean isFailOver, JSONObject subValues) {

        if (responseStr == null) {
            if (isFailOver) {
                new NetworkTask_FailOver(CommonUtil.update_check_url, subValues).execute();
            } else {
                CommonUtil.NetworkErrorAlertDiaLog(getActivity(), R.string.network_err_body);
            }
        } else {
            String from_install_market = CommonUtil.getFromInstalledMarket(getActivity());
            final String check_package = Objects.requireNonNull(getActivity()).getPackageName();

            String check_url = null;

            // check_url is the store page used when the reply has no marketUrl, and the installer
            // string chooses it. A null installer gives the Google Play web page, three installer
            // names map to fixed pages of their own stores, and any other installer gets a market:
            // scheme link.
            if(from_install_market == null) {
                // Default Google Play
                check_url = "https://play.google.com/store/apps/details?id=" + check_package;
            } else if(from_install_market.toLowerCase().contains("tencent")) {
                // Android App MyApp, Android Store - Tencent
                check_url = "https://android.myapp.com/myapp/detail.htm?apkName=kr.co.wylie.JalteVia";
            } else if(from_install_market.toLowerCase().contains("huawei")) {
                // Android App Gallery, Android Store - Huawei
                check_url = "https://appstore.huawei.com/app/C100206363";
            } else if(from_install_market.toLowerCase().contains("baidu")) {
                // Android Store - Baidu
                check_url = "http://as.baidu.com/software/26305398.html";
            } else {
                // Default Google Play
                check_url = "market://details?id=" + check_package;
            }



            try {
                JSONObject response = new JSONObject(responseStr);
                CommonUtil.consoleLog("responseStr : " + responseStr);
                CommonUtil.serverKey = response.optString("SERVER_UNIQUE_ID", "");
                // qr_process_flag is only ever cleared here and never set to true, so a missing or
                // "Y" value leaves whatever CommonUtil already holds.
                if (response.optString("qr_process_flag", "Y").equalsIgnoreCase("N")) {
                    CommonUtil.qr_process_flag = false;
                }

                // device_info arrives as a JSON string nested in the reply and is parsed a second
                // time; model_name falls back to model when absent.
                if (!(response.optString("device_info") == null) && !response.optString("device_info", "").equalsIgnoreCase("")) {
                    JSONObject deviceInfo = new JSONObject(response.optString("device_info", ""));
                    CommonUtil.getisp = deviceInfo.optString("isp", "");
                    CommonUtil.getModel = deviceInfo.optString("model", "");
                    CommonUtil.getModelName = deviceInfo.optString("model_name", "");
                    CommonUtil.getManufacturer = deviceInfo.optString("manufacturer", "");
                    CommonUtil.getidentifier = deviceInfo.optString("identifier", "");
                    CommonUtil.os_version = deviceInfo.optString("os", "");
                    CommonUtil.get_location = deviceInfo.optString("location", "");
                    CommonUtil.baseInfo.put("model_name", deviceInfo.optString("model_name", deviceInfo.optString("model", "")));
                }

                response.optString("request_log_in_id", "");

                Locale locale;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getActivity().getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getActivity().getResources().getConfiguration().locale;
                }

                String notice_total = response.optString("notice_no"); // api에 저장된 notice_no
                String notice_no = "";

                String setting_locale = "";

                // A locale saved in preferences wins over the system language; only an empty saved
                // value falls back to locale.getLanguage().
                setting_locale = CommonUtil.getPreferences(getActivity().getApplicationContext(), "locale");
                if (setting_locale.equalsIgnoreCase("")) {
                    setting_locale = locale.getLanguage();
                }

                // Korean, Chinese and English each keep their own latest notice number, in
                // CommonUtil and in preferences, so reading a notice in one language does not mark
                // it read in another. Any other language uses "0" as the stored number.
                if (setting_locale.toLowerCase().equalsIgnoreCase("kr") || setting_locale.toLowerCase().equalsIgnoreCase("ko")) {
                    if (!notice_total.equalsIgnoreCase("")) {
                        CommonUtil.notice_no_kr = Integer.parseInt(notice_total);
                    }
                    notice_no = CommonUtil.getPreferences(getActivity().getApplicationContext(), "notice_no_kr"); // SharedPreferences 해당 지역별에 저정된 번호.
                } else if (setting_locale.toLowerCase().equalsIgnoreCase("cn") || setting_locale.toLowerCase().equalsIgnoreCase("zh")) {
                    if (!notice_total.equalsIgnoreCase("")) {
                        CommonUtil.notice_no_cn = Integer.parseInt(notice_total); // 선택한 언어별 total 저장.
                    }
                    notice_no = CommonUtil.getPreferences(getActivity().getApplicationContext(), "notice_no_cn"); // SharedPreferences 해당 지역별에 저정된 번호.
                    // 각 체크한 언어별로 공지사항 체크
                } else if (setting_locale.toLowerCase().equalsIgnoreCase("us") || setting_locale.toLowerCase().equalsIgnoreCase("en")) {
                    if (!notice_total.equalsIgnoreCase("")) {
                        CommonUtil.notice_no_en = Integer.parseInt(notice_total);
                    }
                    notice_no = CommonUtil.getPreferences(getActivity().getApplicationContext(), "notice_no_en");
                } else {
                    notice_no = "0";
                }

                // Worked: server notice_no "7" with stored "5" sets notice_flag true, and stored
                // "7" sets it false. Stored "" or "0" makes it true whenever the server number is
                // above 0, and an empty server number always clears it.
                if (notice_total.equalsIgnoreCase("")) {
                    CommonUtil.notice_flag = false;
                } else {
                    if (notice_no.equalsIgnoreCase("0") || notice_no.equalsIgnoreCase("")) {
                        CommonUtil.notice_flag = Integer.parseInt(notice_total) > 0;
                    } else {
                        CommonUtil.notice_flag = Integer.parseInt(notice_total) > Integer.parseInt(notice_no);
                    }
                }

                CommonUtil.consoleLog("CommonUtil.noticeArray : " + notice_no);

                // Result "1" means optional update, "2" forced, and anything else (default "0")
                // goes straight on; marketUrl from the reply overrides check_url.
                String status = response.optString("result", "0");
                String market_url = response.optString("marketUrl", check_url);

                /**
                 * - 2 강제업데이트 - 1 선택업데이트 - 0 업데이트 없음
                 */
                if (status.equalsIgnoreCase("1")) {

                    // The dialog is posted to the main looper with zero delay, so it is shown
                    // after the current callback returns.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(R.string.update_title);
                        alertDialog.setMessage(R.string.update_body);
                        //플레이 스토어 이동 이벤트
                        alertDialog.setPositiveButton(R.string.update_ok, (dialog, which) -> {
                            try {
                                // Opens the store page and finishes the activity; if no app can
                                // handle market_url, the Google Play web page for this package is
                                // opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_url)));
                                getActivity().finish();
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + check_package)));
                                getActivity().finish();
                            }
                        });
                        // Choosing later continues to MainFragment as if no update had been
                        // offered.
                        alertDialog.setNegativeButton(R.string.update_later, (dialog, which) -> moveTomain());
                        // Back on the optional update dialog goes on as later does.
                        alertDialog.setOnCancelListener(dialog -> moveTomain());
                        final AlertDialog alert = alertDialog.create();
                        alert.show();
                    }, 0);
                } else if (status.equalsIgnoreCase("2")) {

                    // Same dialog as the optional case but with no negative button, so the only
                    // way forward is the store.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(R.string.update_title);
                        alertDialog.setMessage(R.string.update_body);
                        //플레이 스토어 이동 이벤트
                        alertDialog.setPositiveButton(R.string.update_ok, (dialog, which) -> {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_url)));
                                getActivity().finish();
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + check_package)));
                                getActivity().finish();
                            }
                        });
                        // The forced update cannot be dismissed with back.
                        alertDialog.setCancelable(false);
                        final AlertDialog alert = alertDialog.create();
                        alert.show();
                    }, 0);
                } else {
                    // Covers "0" and any unrecognised result value.
                    moveTomain();
                }

            } catch (JSONException je) {
                if (isFailOver) {
                    new NetworkTask_FailOver(CommonUtil.update_check_url, subValues).execute();
                } else {
                    CommonUtil.NetworkErrorAlertDiaLog(getActivity(), R.string.network_err_body);
                }
            } catch (NullPointerException np) {
                // A null pointer anywhere in the parsing, such as a detached activity, is handled
                // exactly like bad JSON.
                if (isFailOver) {
                    new NetworkTask_FailOver(CommonUtil.update_check_url, subValues).execute();
                } else {
                    CommonUtil.NetworkErrorAlertDiaLog(getActivity(), R.string.network_err_body);
                }
            }
        }
    }

    /**
     * 퍼미션 요청 결과와 관계없이 업데이트 확인을 다시 수행한다.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateCheck();
    }

    /**
     * Second and last attempt; its reply reaches processUpdateStatement with isFailOver false, so
     * it never starts another task.
     */
    public class NetworkTask_FailOver extends AsyncTask<Void, Void, String> {

        String url;
        JSONObject values;

        NetworkTask_FailOver(String url, JSONObject values) {
            this.url = url;
            this.values = values;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {
            // A fragment that has left its activity sends nothing; the null result ends quietly.
            if (getActivity() == null) {
                return null;
            }
            // Sends the same body to the url it was given through getServerDataFailOver2.
            return CommonUtil.getServerDataFailOver2(Objects.requireNonNull(getActivity()), url, values);
        }

        @Override
        protected void onPostExecute(String result) {
            processUpdateStatement(result, false, values);
        }

    }

    /**
     * First attempt, through getServerDataFailOver1; the url is update_check_url or
     * update_uncheck_url, as chosen in updateCheck.
     */
    public class NetworkTask extends AsyncTask<Void, Void, String> {

        String url;
        JSONObject values;

        NetworkTask(String url, JSONObject values) {
            this.url = url;
            this.values = values;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            CommonUtil.consoleLog("responseStr : start");
            // Returning null makes onPostExecute treat this as a failed reply and start the
            // fail-over task.
            if (getActivity() == null) {
                return null;
            }
            return CommonUtil.getServerDataFailOver1(Objects.requireNonNull(getActivity()), url, values);
        }

        @Override
        protected void onPostExecute(String result) {
            processUpdateStatement(result, true, values);
        }

    }

}
