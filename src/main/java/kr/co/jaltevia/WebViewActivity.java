/*
 * Shows the page whose address comes in the URITag extra and keeps following links inside the same
 * WebView. PayoffHandler sorts each link: web links load here, and any other payoff type is handed
 * to PayoffHandler.launchPayoff with this activity. Back steps through the WebView history before
 * leaving the activity.
 */
package kr.co.jaltevia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.digimarc.dms.imported.utils.PayoffHandler;

public class WebViewActivity extends Activity {

    public static final String URI_TAG = "URITag";
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_layout);

        webView = findViewById(R.id.webview);

        if(webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    PayoffHandler.PayoffType payofftype = PayoffHandler.getPayoffType(url);
                    if(payofftype != PayoffHandler.PayoffType.WEB) {
                        PayoffHandler.launchPayoff(WebViewActivity.this, url, WebViewActivity.this);
                    } else
                        webView.loadUrl(url);
                    // Returning true tells the WebView that this code has handled the link, so it
                    // does not also load it itself.
                    return true;
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true); // js 동작 가능하도록 설정.



            Intent intent = getIntent();

            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String uri = extras.getString(URI_TAG);

                    // A missing or empty address leaves the WebView blank.
                    if (uri != null && uri.isEmpty() == false) {
                        webView.loadUrl(uri);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only a focused WebView that has history goes back; otherwise back closes the activity as
        // usual.
        if (webView.isFocused() && webView.canGoBack() ) {
            webView.goBack();
        } else
            super.onBackPressed();
    }
}
