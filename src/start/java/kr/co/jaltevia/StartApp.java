/*
 * Launches the app end to end under Robolectric against two local verification servers that serve
 * stubs/server/data. It waits for the splash to hand over to MainFragment, then prints each
 * visible text and renders the window to target/main-screen.png. Both servers bind port 0, so the
 * system picks free ports, and their URLs go into CommonUtil before the activity exists.
 */
package kr.co.jaltevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import jaltevia.stub.VerifyServer;
import kr.co.jaltevia.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): runs the launcher activity under Robolectric against the server
 * stand-in, through the splash to the main screen, prints the screen's texts and saves a PNG.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=NATIVE
 * (native graphics, for a real picture, are there on x86_64 Linux; without them the PNG is blank).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = new File("stubs/server/data");
        // The URLs must be set before launch, because the app reads these statics whenever it
        // sends a request.
        VerifyServer primary = VerifyServer.start(0, data);
        VerifyServer failOver = VerifyServer.start(0, data);
        CommonUtil.server_addr[0] = primary.url();
        CommonUtil.fail_over_server = failOver.url();
        System.out.println("server stand-in: " + primary.url() + " (fail-over " + failOver.url() + ")");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume. The splash swaps the fragment through work posted
        // to the main looper, which runs only when the looper is idled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Polls at most 200 times with 50 ms sleeps, about 10 s in total. If MainFragment never
        // appears, the loop simply ends and whatever fragment is in the container gets reported.
        for (int i = 0; i < 200 && !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Uses the decor view's laid-out size. A width or height of zero would make createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        primary.stop();
        failOver.stop();
    }

    /**
     * Walks the view tree depth first and prints a TextView, including Button and other
     * subclasses, only when that view is VISIBLE and has text. It still descends into hidden
     * groups, since the visibility of parents is not checked.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
