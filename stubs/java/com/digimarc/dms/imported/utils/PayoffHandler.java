// Stand-in for the watermark-reader SDK's payoff helper: classifies a URL and opens non-web
// payoffs with the system's ACTION_VIEW handler.
package com.digimarc.dms.imported.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class PayoffHandler {
    public enum PayoffType {
        WEB,
        OTHER
    }

    private PayoffHandler() {
    }

    public static PayoffType getPayoffType(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? PayoffType.WEB : PayoffType.OTHER;
    }

    public static void launchPayoff(Context context, String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (ActivityNotFoundException e) {
            Log.w("PayoffHandler", "No app can open " + url, e);
        }
    }
}
