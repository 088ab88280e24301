/*
 * Robolectric tests that start WebViewActivity with a URL extra, read what its WebView last loaded
 * through the shadow, and fake link clicks by calling the installed WebViewClient directly. After
 * each click the test takes the next intent the activity started, so web links are checked through
 * the view's URL and other schemes through the intent.
 */
package kr.co.jaltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The web payoff screen. */
public class WebViewTest extends AppTestBase {

    @Test
    public void loadsThePageAndHandsAPhoneLinkToTheSystem() {
        WebViewActivity activity = open("https://payoff.example/a");
        assertEquals("https://payoff.example/a", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("tel:0212345678", click(activity, "tel:0212345678").getDataString());
    }

    /** Web links load in place, mailto: goes to the system, and no extra opens an empty view. */
    @Test
    public void onlyWebLinksLoadInPlace() {
        WebViewActivity activity = open("https://payoff.example/a");
        // No intent was started, yet click still asserts that the client returned true, so the
        // activity is expected to load page b itself, as the next assertion shows.
        assertNull(click(activity, "https://payoff.example/b"));
        assertEquals("https://payoff.example/b", shadowOf(webView(activity)).getLastLoadedUrl());

        Intent mail = click(activity, "mailto:info@payoff.example");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@payoff.example", mail.getDataString());
        assertEquals("https://payoff.example/b", shadowOf(webView(activity)).getLastLoadedUrl());

        // Built with no intent at all, so the activity has no URL extra to load.
        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertNull(shadowOf(webView(empty)).getLastLoadedUrl());
    }

    private static WebViewActivity open(String url) {
        Intent intent = new Intent().putExtra(WebViewActivity.URI_TAG, url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Clicks a link as the WebView would and gives the activity it started, if any. */
    private static Intent click(WebViewActivity activity, String url) {
        WebView view = webView(activity);
        // The client must claim every URL, web ones included. Robolectric's getNextStartedActivity
        // removes the intent it returns, so each click sees only the intent it started itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.webview);
    }
}
