/*
 * Shows the agreement page in the language saved in preferences. It loads the page from the main
 * server when that answers and from CommonUtil.fail_over_server otherwise. A background thread
 * probes the main address with short timeouts and then loads the chosen URL on the UI thread. The
 * close button finishes the activity.
 */
package kr.co.jaltevia;

import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import kr.co.jaltevia.util.CommonUtil;

public class liceseActivity extends AppCompatActivity {
    Window window;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement);

        window = this.getWindow();

        // Lays the content out under the status bar and asks for dark status bar icons; on
        // Lollipop and later the bar colour is then cleared so the page shows through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        //1. 해당 시스템 언어 => KR, EN, SC ...
        final String finalSet_locale = CommonUtil.getPreferences(liceseActivity.this, "locale");

        String strUrl = null;

        if(finalSet_locale.equalsIgnoreCase("KR")) {
            strUrl = CommonUtil.getServerAddr() + "wtc/popup/pop_ko.html";
        } else if(finalSet_locale.equalsIgnoreCase("SC")) {
            strUrl = CommonUtil.getServerAddr() + "wtc/popup/pop_cn.html";
        } else if(finalSet_locale.equalsIgnoreCase("TC")) {
            strUrl = CommonUtil.getServerAddr() + "wtc/popup/pop_cn_tw.html";
        } else {
            strUrl = CommonUtil.getServerAddr() + "wtc/popup/pop_en.html";
        }

        final WebView wv = findViewById(R.id.agreement_view_webview);
        wv.setWebViewClient(new MyWebViewClient());

        final String finalStrUrl = strUrl;
        // The probe runs off the main thread because Android rejects network calls there; the
        // WebView is only touched inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(finalStrUrl);
                    URLConnection urlConn = url.openConnection();
                    // Connect and read each time out after 500 ms, so a slow main server switches
                    // to the fail-over copy within about half a second per phase.
                    urlConn.setConnectTimeout(500);
                    urlConn.setReadTimeout(500);
                    // Success here only means a connection opened; the HTTP status is never read,
                    // so a main server that answers with an error page is still the one loaded.
                    urlConn.connect();
                    ((HttpURLConnection) urlConn).disconnect();
                    runOnUiThread(() -> wv.loadUrl(finalStrUrl));
                } catch (Exception e) {
                    /* Fail Over Server, Address */
                    String strUrl = null;
                    // Any exception in the probe lands here, including a timeout or a connection
                    // that fails the HttpURLConnection cast. The same page name is then chosen on
                    // the fail-over server.
                    if(finalSet_locale.equalsIgnoreCase("KR")) {
                        strUrl = CommonUtil.fail_over_server + "wtc/popup/pop_ko.html";
                    } else if(finalSet_locale.equalsIgnoreCase("SC")) {
                        strUrl = CommonUtil.fail_over_server + "wtc/popup/pop_cn.html";
                    } else if(finalSet_locale.equalsIgnoreCase("TC")) {
                        strUrl = CommonUtil.fail_over_server + "wtc/popup/pop_cn_tw.html";
                    } else {
                        strUrl = CommonUtil.fail_over_server + "wtc/popup/pop_en.html";
                    }

                    String finalUrl = strUrl;
                    runOnUiThread(() -> wv.loadUrl(finalUrl));
                }
            }
        }).start();


        Button btn_close = findViewById(R.id.btn_close_agreement);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CommonUtil.consoleLog("shouldOverrideUrlLoading");
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            CommonUtil.consoleLog("onPageFinished");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            CommonUtil.consoleLog("onReceivedSslError");
        }
    }
}
