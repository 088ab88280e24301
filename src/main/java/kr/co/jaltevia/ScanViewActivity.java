/*
 * Runs a camera scanner that watches for a watermark payload, turns the payload into a uid, posts
 * it to a verification server and opens a result screen based on the reply. onCreate builds the
 * SDK session, result listener, image reader and resolver in that order. onResume adds the camera
 * helper, rebuilds whatever onPause released, and starts two timer threads: one rotates the guide
 * text and switches the torch on, the other opens the retry screen after 10 seconds.
 * deConstructResouce releases all of these and stops both timers, and it runs on pause, on destroy
 * and before setup. Network calls run on worker threads through OkHttp. A request that fails, or a
 * reply that cannot be parsed, is sent again to a fail-over server, and postDataProcess maps the
 * server's result code to the ResultOk, ResultFake or ResultRetry screen.
 */
package kr.co.jaltevia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.digimarc.capture.camera.CameraHelper;
import com.digimarc.capture.camera.CameraNotifyListener;
import com.digimarc.capture.camera.CameraSurfaceView;
import com.digimarc.dms.SdkSession;
import com.digimarc.dms.payload.Payload;
import com.digimarc.dms.payload.RawPayload;
import com.digimarc.dms.readers.BaseReader;
import com.digimarc.dms.readers.Manager;
import com.digimarc.dms.readers.ReaderException;
import com.digimarc.dms.readers.ReaderOptions;
import com.digimarc.dms.readers.ReaderResult;
import com.digimarc.dms.readers.ResultListener;
import com.digimarc.dms.readers.image.VideoCaptureReader;
import com.digimarc.dms.resolver.ContentItem;
import com.digimarc.dms.resolver.ResolveListener;
import com.digimarc.dms.resolver.ResolvedContent;
import com.digimarc.dms.resolver.Resolver;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.co.jaltevia.util.CommonUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Scans images using Digimarc's (TM) SDK and verifies the read payloads with the server.
 */


public class ScanViewActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and never cleared in this class, so after this screen finishes it still
     * refers to the last instance that was created.
     */
    public static ScanViewActivity activity;
    /**
     * Tag shared by all the Log calls in this class.
     */
    private final static String TAG = "MainActivity";

    /**
     * SDK session shared by the image reader and the resolver, so it must be built before either
     * of them. deConstructResouce sets it to null, and onResume treats that null as the signal to
     * rebuild the whole chain.
     */
    private SdkSession mSession = null;
    /**
     * Built by constructResolver from mSession and mResolveListener, started in each onResume,
     * stopped in stopScannning, and stopped and released in deConstructResouce.
     */
    private Resolver mResolver = null;

    // Objects specific to image capture
    private VideoCaptureReader mCameraReader = null;
    /**
     * Only constructVideoCapture creates this, and only when camera permission is granted, so it
     * is null from onCreate until the first onResume. Code that uses it either checks for null or
     * catches NullPointerException.
     */
    private CameraHelper mCameraHelper = null;
    /**
     * Preview view from the layout. Teardown sets it to null, so onResume looks it up again before
     * rebuilding.
     */
    private CameraSurfaceView mCameraSurface = null;

    // Results listeners
    private ResolveListener mResolveListener = null;
    /**
     * Set to true once constructVideoCapture has built a helper. It is reset to false only in
     * deConstructResouce, and only when camera permission is held at that moment.
     */
    private boolean mStartedVideo = false;

    /**
     * Re-read from the helper each time the camera sends a notification and each time the flash
     * button is tapped.
     */
    private boolean mTorchAvailable = false;
    /**
     * Torch state the user wants. mCameraNotify applies it again, so a state chosen before the
     * camera was ready still takes effect.
     */
    private boolean mTorchOn = false;
    /**
     * Set when a permission check fails during teardown or video setup. The next
     * constructVideoCapture that finds permission granted uses it to restart the surface.
     */
    private boolean mCameraPermissionFailed = false;
    /**
     * True while a dialog from showMsg is open. Reader errors are dropped while it is set, so
     * dialogs do not pile up.
     */
    private boolean mMessageShown = false;
    /**
     * Set to true at the end of onCreate. onSaveInstanceState stores its negation as the
     * permission-prompt flag.
     */
    private boolean mAppStartupComplete = false;
    private ReaderOptions mreaderoptions = null;
    /**
     * Passed to the reader as "TraditionalBarcodeReadDistance". onCreate chooses the value from
     * the device maker and model before the reader is built.
     */
    private String mReadDistance = "Distance_Near";

    TextView scan_comment;
    /**
     * Handle kept so that stopTimeThread and the timeout thread can interrupt the guide-text loop.
     */
    Thread updateScanComentThread;
    /**
     * Handle kept so that stopTimeThread can cancel the 10-second timeout before it fires.
     */
    Thread limitScanThread;
    public Button startScanButton;
    TextView txtFlashGuide;
    ImageButton btnFlash;

    ImageButton btnScannerBack;

    /**
     * Registered with the image reader. It passes on only new payloads and reports errors through
     * a dialog.
     */
    private final ResultListener mResultListener = new ResultListener() {
        @Override
        public void onReaderResult(ReaderResult result, BaseReader.ResultType resultType) {
            // A null list is skipped, so processPayloads is only called with a list object.
            if (result.getNewPayloads() != null)
                processPayloads(result.getNewPayloads());
        }

        @Override
        public void onError(BaseReader.ReaderError readerError, BaseReader.ResultType resultType) {
            // While a message dialog is already open, reader errors are not shown.
            if (!mMessageShown)
                showMsg("Reader Error", Manager.getDescriptionForErrorCode(readerError));
        }
    };

    /**
     * Registered on the helper in constructVideoCapture. When it fires, torch support is read
     * again and, if the torch is supported, the stored mTorchOn state is applied to it.
     */
    private final CameraNotifyListener mCameraNotify = () -> {
        if ((mTorchAvailable = mCameraHelper.isTorchSupported()))
            mCameraHelper.setTorch(mTorchOn);
    };

    // Rotates the scan guide text every 2 sec and turns the torch on at the second step
    private void updateScanComent(){
        // Kept as a one-element array so the anonymous thread can change the counter, since a
        // captured local variable cannot be reassigned.
        final int[] updateIndex = {0};
        ArrayList commnetList = new ArrayList(4);
        // The loop ends only when the thread is interrupted. sleep then throws
        // InterruptedException, which moves control out of the while loop.
        updateScanComentThread = new Thread(){
            public void run(){
                try{
                    while (true){
                        // This sleep is the only point where the loop blocks, so an interrupt from
                        // stopTimeThread or from the timeout thread takes effect here.
                        sleep(2000);
                        updateIndex[0]++;

                        commnetList.add(R.string.scan_guide1);
                        commnetList.add(R.string.scan_guide2);
                        commnetList.add(R.string.scan_guide3);

                        // On the second tick, about 4 seconds after the thread starts, the torch
                        // is switched on if it is supported and still off. The counter keeps
                        // rising after that, so this happens at most once per thread.
                        if (updateIndex[0] == 2 && (mTorchAvailable && !mTorchOn)) {
                            // The main thread can set mCameraHelper to null during teardown
                            // between the check and this call. The empty catch covers that case.
                            try {
                                mCameraHelper.setTorch(true);
                                mTorchOn = true;
                                // This code runs on a worker thread, so view changes are posted to
                                // the UI thread.
                                runOnUiThread(() -> {
                                    txtFlashGuide.setVisibility(View.GONE);
                                    btnFlash.setImageResource(R.drawable.btn_flash_on);
                                });
                            }catch (NullPointerException e){

                            }
                        }

                        // setText must run on the UI thread. The shown string is chosen by the
                        // tick count modulo the list size.
                        runOnUiThread(()->{ scan_comment.setText((int) commnetList.get(updateIndex[0] % commnetList.size())); });
                    }
                }catch (InterruptedException e){
                    // An interrupt is the normal way this loop stops, so the exception is only
                    // logged.
                    e.printStackTrace();
                }
            }
        };

        updateScanComentThread.start();
    }

    // 10 sec => delay

    private void limitScanDely(){
        // One-shot timer thread. If it is not interrupted within 10 seconds, it stops the guide
        // text and opens the retry screen with source "3".
        limitScanThread = new Thread(){
            public void run(){
                try{
                    // An interrupt during this sleep, from stopTimeThread on pause or after a
                    // successful read, skips the timeout path completely.
                    sleep(10000);

                    // Stop comment change
                    if (updateScanComentThread != null){
                        // The guide-text thread is stopped here because the retry screen is about
                        // to replace this activity.
                        updateScanComentThread.interrupt();
                        updateScanComentThread = null;
                    }

                    // Scan timed out
                    resultRetry("Time5", "","", "3", "Timeout");
                }catch (InterruptedException e){
                    // Being interrupted is the normal way to cancel the timeout, so the exception
                    // is only logged.
                    e.printStackTrace();
                }
            }
        };

        limitScanThread.start();
    }

    /**
     * Shows a dialog that cannot be cancelled, but only when both title and message are non-empty
     * and the activity is not finishing. Any exception while building or showing the dialog is
     * swallowed.
     */
    public void showMsg(String title, final String msg) {
        try {
            if (title != null && !title.isEmpty() && msg != null && !msg.isEmpty() && !isFinishing()) {
                // The flag is set before the dialog is shown, so reader errors that arrive while
                // it is open are suppressed. The OK button clears the flag.
                mMessageShown = true;
                new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).
                        setPositiveButton("OK", (dialog, id) -> {
                            mMessageShown = false;
                            if (dialog != null)
                                dialog.dismiss();
                        }).
                        create().
                        show();
            }
        } catch (Exception e){}
    }

    // Initial startup of the app
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the listener is built before the resolver, and mReadDistance is set
        // before the reader, because both values are read when those objects are built.
        super.onCreate(savedInstanceState);

        // Any earlier instance is replaced in the static field.
        activity = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Permission is checked only once here. The result decides whether the permission screen
        // is shown and whether the camera-presence check runs.
        boolean havePermission = CameraHelper.haveCameraPermission();
        // Without camera permission, show the permission prompt unless the saved
        // state says it should not be shown again.
        if (!havePermission) {
            // The default is true, so a fresh start shows the prompt. A state saved after startup
            // stores false, so the prompt is not shown again when the activity is recreated.
            boolean bShowPrompt = true;
            if (savedInstanceState != null)
                bShowPrompt = savedInstanceState.getBoolean(Prompt_For_Permission, true);
            if (bShowPrompt) {
                // PermissionActivity is opened on top of this screen, and setup below continues
                // without waiting for it.
                startActivity(new Intent(this, PermissionActivity.class));
            }
        }

        try {
            // Clears any leftover objects and timer threads before anything is built. Without
            // camera permission this call also sets mCameraPermissionFailed, which lets a later
            // constructVideoCapture restart the surface.
            deConstructResouce();
            // Display this UI even if the permission was denied
            setContentView(R.layout.activity_scan_view);

            // If this device does not have a camera, alert the user
            if (havePermission) {
                // The hardware check runs only when permission is held. A SecurityException inside
                // it is treated as having no camera.
                alertAbsenceOfCamera();
            }

            // Configure the image preview view and tap-to-focus
            mCameraSurface = findViewById(R.id.cameraView);
            // Tap-to-focus is attached only when the layout contains the preview view.
            if (mCameraSurface != null) {
                mCameraSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Permission is checked again on each tap because it may be granted after
                        // onCreate. The helper stays null until onResume has built it.
                        if (CameraHelper.haveCameraPermission()  && mCameraHelper != null) {
                            try{
                            mCameraHelper.triggerCenterFocus();
                            }catch (NullPointerException e){}
                        }
                    }
                });
            }

            // Comment
            scan_comment = findViewById(R.id.scan_comment);

            // The click handler is empty. Scanning starts from onResume, not from this button.
            startScanButton = findViewById(R.id.start_scanning);
            startScanButton.setOnClickListener(view -> {});

            txtFlashGuide = findViewById(R.id.txtFlashGuide);
            btnFlash = findViewById(R.id.btnFlash);
            // Flips the torch only if the helper reports torch support, and keeps the guide text
            // and icon in step with the new state. Before the first onResume the helper is null,
            // so the call throws and the catch turns the tap into a no-op.
            btnFlash.setOnClickListener(view -> {

                try {
                    if ((mTorchAvailable = mCameraHelper.isTorchSupported())) {
                        mTorchOn = !mTorchOn;
                        mCameraHelper.setTorch(mTorchOn);
                        if (mTorchOn) {
                            txtFlashGuide.setVisibility(View.GONE);
                            btnFlash.setImageResource(R.drawable.btn_flash_on);
                        } else {
                            txtFlashGuide.setVisibility(View.VISIBLE);
                            btnFlash.setImageResource(R.drawable.btn_flash_off);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            });

            btnScannerBack = findViewById(R.id.btnScannerBack);
            // Sends the "Time3" log entry, releases the camera and timers, and then closes the
            // screen.
            btnScannerBack.setOnClickListener(view -> {
                CommonUtil.sendTimeLogData( "Time3", "", "");
                deConstructResouce();
                finish();
            });

            // A maker of HUAWEI or VIVO, or a model name that starts with VIVO, gets
            // "Distance_Far". Every other device gets "Distance_Near".
            if (CommonUtil.getManufacturer.toUpperCase().equalsIgnoreCase("HUAWEI")) {
                mReadDistance="Distance_Far";
            } else if (CommonUtil.getManufacturer.toUpperCase().equalsIgnoreCase("VIVO")) {
                mReadDistance="Distance_Far";
            } else if (CommonUtil.getModelName.toUpperCase().startsWith("VIVO")) {
                mReadDistance="Distance_Far";
            } else {
                mReadDistance="Distance_Near";
            }


            // The session comes first because the reader and the resolver both take it at build
            // time. The listener must exist before the resolver, which captures it.
            mSession = SdkSession.Builder().build();
            constructListener();	// Listen for results
            constructImageReader();	// Listen for image results
            constructResolver(); // Resolve payloads

        } catch (Exception e) {
            // Any setup failure is only logged, and startup is still marked complete below.
            Log.e(TAG, "onCreate", e);
        }
        // Once this is set, onSaveInstanceState records that the permission prompt should not be
        // shown again.
        mAppStartupComplete = true;

        // Starts the shop-site fallback at index 0, so check_url_openUrl's first failure moves on
        // to entry 1.
        shopping_site_url_key = 0;
    }

    private void constructListener() {
        // Resolver callbacks. A resolved payload opens its preferred content item in a browser,
        // and a failure shows a network-error dialog.
        mResolveListener = new ResolveListener() {
            @Override
            public void onPayloadResolved(final ResolvedContent resolvedContent) {
                resolvedContent.getPayload().getSymbology();
                BaseReader.AudioSymbology audioSymbology = BaseReader.AudioSymbology.Audio_Digimarc;

                // Picks a SmartLabel item if there is one and opens its content through
                // launchContent, which also finishes this screen.
                ContentItem highestPriorityContentItem = getHighestPriorityContentItem(resolvedContent);

                if (highestPriorityContentItem != null) {
                    launchContent(highestPriorityContentItem.getContent());
                }
            }
            @Override
            public void onError(Payload payload, Resolver.ResolveError resolveError) {
                // The error code is turned into readable text for the dialog, and the reader cache
                // is cleared, as onResume also does.
                String error = Manager.getDescriptionForErrorCode(resolveError);
                showMsg("Network Error", error);
                if(mCameraReader != null){
                    mCameraReader.clearCache();
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved value is !mAppStartupComplete. After a completed onCreate this is false, so a
        // recreated instance does not open PermissionActivity again.
        super.onSaveInstanceState(outState);

        // Once startup has completed, a recreated activity (e.g. after rotation)
        // must not show the Camera permission prompt again.
        outState.putBoolean(Prompt_For_Permission, !mAppStartupComplete);

    }



    @Override
    protected void onResume() {
        super.onResume();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        View decorView = getWindow().getDecorView();
        // Lay out behind a transparent, light status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // setStatusBarColor exists only from API 21, so the transparent bar is set only on those
        // versions. The layout flags are applied on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The flags let the content draw under the status bar and use dark status-bar icons.
        decorView.setSystemUiVisibility(uiOptions);

        // mStartedVideo stays true until deConstructResouce, so the camera helper is built once
        // per resume. What deConstructResouce released on pause is built again first, as in
        // onCreate.
        if (!mStartedVideo) {
            // A null session means onPause's teardown has run, so the surface, session, listener,
            // reader and resolver are rebuilt in onCreate's order. On the first resume after
            // onCreate the session still exists, so only the video capture is built.
            if (mSession == null) {
                mCameraSurface = findViewById(R.id.cameraView);
                mSession = SdkSession.Builder().build();
                constructListener();
                constructImageReader();
                constructResolver();
            }
            // Builds a new camera helper and attaches it to the reader, if the reader was built.
            constructVideoCapture();
        }

        if (mCameraReader != null) {
            mCameraReader.clearCache(); // Ensures that image results come right away
        }

        if (mResolver != null) {
            // Started on every resume, because teardown stops and releases the resolver and a
            // rebuilt one starts out idle.
            mResolver.start();
        }

        // Both timer threads start again on each resume. The previous ones were interrupted by
        // deConstructResouce during onPause.
        updateScanComent();
        limitScanDely(); // timeout
    }

    @Override
    protected void onPause() {
        // Everything is released whenever the screen leaves the foreground, including both timer
        // threads, so the camera is not held in the background.
        deConstructResouce();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Every release step checks for null, so running this again after onPause finds little
        // left to release apart from the permission flag and the threads.
        deConstructResouce();
        super.onDestroy();
    }

    /**
     * Interrupts both timers and drops the references. The null checks let it run any number of
     * times.
     */
    private void stopTimeThread(){
        if (updateScanComentThread != null){
            updateScanComentThread.interrupt();
            updateScanComentThread = null;
        }

        if (limitScanThread != null){
            limitScanThread.interrupt();
            limitScanThread = null;
        }
    }

    /**
     * Reads a boolean from the default shared preferences. constructImageReader and
     * updateImageSymbologies use it with the key "ImageBarcode".
     */
    private boolean getReaderSetting(String strKey, boolean defaultVal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScanViewActivity.this);
        return pref.getBoolean(strKey, defaultVal);
    }

    /**
     * Writes a boolean to the default shared preferences. apply() stores it asynchronously.
     */
    private void setReaderSetting(String strKey, boolean newVal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScanViewActivity.this);
        SharedPreferences.Editor prefsEditor = pref.edit();
        prefsEditor.putBoolean(strKey, newVal);
        prefsEditor.apply();
    }

    // Handle activity result from Settings (preferences)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For request code REQUEST_PREFERENCES (2), a result with "SymbologyChanged" true updates
        // the reader's symbology mask in place. A null intent, or any other request code, is
        // passed to the superclass.
        switch (requestCode) {
            case REQUEST_PREFERENCES:
                if (intent == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
                }
                boolean bSymbologyChanged = intent.getBooleanExtra("SymbologyChanged", false);
                if (bSymbologyChanged) {
                    updateImageSymbologies();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    // Remove all objects related or dependent on image capture
    private void deConstructResouce() {

        // The order matters: the cache is cleared before the camera and reader are released, and
        // the resolver is stopped before it is released.
        try {
            // Shutdown image capture (empty the result queue first!)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if(mCameraReader != null){
                    mCameraReader.clearCache();
                    mCameraReader.releaseCamera();
                    mCameraReader.release();
                    mCameraReader = null;
                }
                if(mCameraHelper != null){
                    mCameraHelper.stopPreview();
                    mCameraHelper = null;
                }
                // Reset so that the next onResume builds the video capture again.
                mStartedVideo = false;
            } else {
                // This app was not granted Camera permission, disable image capture
                mCameraPermissionFailed = true;
            }

            if (mResolveListener != null) {
                mResolveListener = null;
            }

            // The resolver is stopped before it is released and then set to null, so the onResume
            // path rebuilds it.
            if(mResolver != null){
                mResolver.stop();
                mResolver.release();
                mResolver = null;
            }
            // A null session is what tells onResume to rebuild the whole SDK chain.
            if (mSession != null) {
                mSession = null;
            }
            // The preview camera is stopped only if it is running. The reference is then dropped,
            // and onResume looks the view up again.
            if (mCameraSurface != null) {
                if (mCameraSurface.isCameraRunning())
                    mCameraSurface.stopCamera();
                mCameraSurface = null;
            }
        }catch(NullPointerException e){
            // Runtime failures during teardown are logged so that the rest of the method
            // continues.
            e.printStackTrace();
        }catch (RuntimeException re){
            re.printStackTrace();
        }

        // Runs outside the try block, so the timers stop even if teardown threw a runtime
        // exception.
        stopTimeThread();
    }

    // Construct the video capture sequence
    private void constructVideoCapture() {
        // A new helper is built on every call, with mCameraNotify as its listener.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (mCameraHelper != null) {
                mCameraHelper = null;
            }
            mCameraHelper = CameraHelper.Builder().
                    setNotifyListener(mCameraNotify).
                    build();
            // This app was granted Camera permission, retry starting up the surface view
            if (mCameraPermissionFailed) {
                // Permission was refused earlier and is granted now, so the surface is told its
                // texture is available, which restarts the preview.
                mCameraSurface.notifySurfaceTextureAvailable();
                mCameraPermissionFailed = false;
            }
            if (mCameraReader != null) {
                // The reader was built in onCreate with a null helper, so the helper is attached
                // here. If building the reader failed, this step is skipped.
                mCameraReader.attachCamera(mCameraHelper);
            }
            // Stops further onResume calls from building a second helper until teardown resets
            // this flag.
            mStartedVideo = true;
        } else {
            // This app was not granted Camera permission, disable image capture
            mCameraPermissionFailed = true;
        }
    }

    // Construct an image reader
    private void constructImageReader() {
        // The mask always includes the Digimarc image symbology. The extra bits are ORed in when
        // "ImageBarcode" is enabled, which is the default.
        int symbologies = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Digimarc);
        // Grab the symbologies that are turned on in the settings
        if (getReaderSetting("ImageBarcode", true)) {
            // Add all desired symbologies to the value below
            symbologies |= 0x13ff0;
        }
        // Any earlier reader is released before a new one replaces it.
        if (mCameraReader != null) {
            mCameraReader.release();
            mCameraReader = null;
        }
        if (symbologies != 0) {
            try {
                // The options carry mReadDistance, which onCreate set before calling this method.
                mreaderoptions = getReaderOptions();
                // The helper is still null when this runs from onCreate or onResume, and
                // constructVideoCapture attaches it afterwards.
                mCameraReader = VideoCaptureReader.Builder().
                        setSdkSession(mSession).
                        setSymbologies(symbologies).
                        setResultListener(mResultListener).
                        setCameraHelper(mCameraHelper).
                        setReaderOptions(mreaderoptions).
                        build();
            }
            catch(ReaderException e) {
                // A build failure is shown as a dialog and leaves mCameraReader null, so later
                // steps skip the reader.
                showMsg("Error", e.getMessage());
            }
        }
    }

    // Handle symbology selection
    private void updateImageSymbologies() {
        // Builds the same mask as constructImageReader and applies it to the existing reader
        // without rebuilding it. If there is no reader, nothing happens.
        int symbologies = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Digimarc);
        if (getReaderSetting("ImageBarcode", true)) {
            symbologies |= 0x13ff0;
        }
        if (symbologies != 0) {
            try {
                if (mCameraReader != null) {
                    mCameraReader.setSymbologies(symbologies);
                }
            } catch (ReaderException e) {
                // A rejected mask is only logged, and the reader keeps its previous symbologies.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets only the read-distance option, using whatever mReadDistance holds at the time of the
     * call.
     */
    private ReaderOptions getReaderOptions(){
        ReaderOptions ro = new ReaderOptions();

        ro.setValue("TraditionalBarcodeReadDistance", mReadDistance);
        return ro;
    }

    // Construct a payload resolver
    private void constructResolver() {
        // Any earlier resolver is released first. The new one uses the current mSession and
        // mResolveListener, so it must be built after both.
        if(mResolver != null){
            mResolver.release();
            mResolver = null;
        }

        try {
            mResolver = Resolver.Builder().
                    setSdkSession(mSession).
                    setResultListener(mResolveListener).
                    build();


        } catch (ReaderException e) {
            // If the build fails, the resolver stays null and onResume's null check skips starting
            // it.
            e.printStackTrace();
        }

    }

    /**
     * Called on the first accepted payload. It vibrates for 500 ms, releases the reader so no more
     * payloads arrive, stops the preview and resolver, and cancels both timers.
     */
    public void stopScannning(){
        // Vibrate when stop
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(500);
        }

        if (mCameraReader != null) {
            mCameraReader.release();
            mCameraReader = null;
        }

        // Stop the preview camera
        if (mCameraSurface != null) {
            // The preview camera is stopped only while camera permission is held.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCameraSurface.stopCamera();
        }

        if(mResolver != null){
            mResolver.stop();
        }

        // Cancels the 10-second timeout so it cannot open the retry screen while the verification
        // request is in flight.
        stopTimeThread();
    }

    /**
     * Only index 0 of the list is read. The payload is logged with its type and, if it is a
     * Digimarc image payload, sent on for verification.
     */
    private void processPayloads(List<Payload> payload) {
        // Only interested in the first payload in the list
        Payload p = payload.get(0);
        String uid = "unknown";

        if (p != null) {
            try {
                String id = p.getPayloadString();

                // An empty payload string is logged as "unknown".
                String result = "logPayload\r\n    Payload ID: " + (id.isEmpty() ? "unknown" : id);

                result += "\r\n    Payload Type: ";
                // The type is decided in this order: the audio bit, the Digimarc image symbology,
                // QR code, the barcode mask, and otherwise "unknown".
                result += (p.getSymbology().getBitmaskValue() & 0x1000000) != 0 ? "Audio" :
                        p.getSymbology() == BaseReader.ImageSymbology.Image_Digimarc ? "Image" :
                                p.getSymbology() == BaseReader.ImageSymbology.Image_QRCode ? "QRCode" :
                                        ((p.getSymbology().getBitmaskValue() & 0x13ff0) != 0 ? "Barcode" : "unknown");

                Log.i(TAG, result);
            }catch (Exception e) {
                // A failure while building the log line is only logged, and processing goes on.
                Log.e(TAG, "logPayload", e);
            }
        }

        String status;

        // Only the Digimarc image symbology goes past this point. Other symbologies are logged
        // only, and scanning continues.
        if (p != null && p.getSymbology() != BaseReader.ImageSymbology.Image_QRCode
                && p.getSymbology() == BaseReader.ImageSymbology.Image_Digimarc) {
            // Scanning stops before the network call so that no more payloads arrive during
            // verification.
            stopScannning();
            // The image representation must be non-null for anything to be posted.
            String rep = (String) p.getRepresentation(Payload.BasicRepresentation.Image_Digimarc);
            // The uid starts as the payload string and may be replaced by GS1 data below.
            String id = p.getPayloadString();
            // The raw payload fields are written to the error log only.
            RawPayload rawValue = new RawPayload(p);
            Log.e(TAG, "rawValue.getType() :" + rawValue.getType());
            Log.e(TAG, "rawValue.getBaseValue() :" + rawValue.getBaseValue());
            Log.e(TAG, "rawValue :" + rawValue.getGrid());
            Log.e(TAG, "rawValue :" + rawValue.getSubType());
            Log.e(TAG, "rawValue :" + rawValue.getVersion());
            Log.e(TAG, "rawValue :" + rawValue.getProtocol());
            Log.e(TAG, "rawValue :" + rawValue.toString());
            // With exactly three GS1 entries that include keys "01" and "91", the uid becomes the
            // two values joined. For example, "01"="123" and "91"="45" give "12345".
            Map<String, String> m = p.getGS1Data();
            if (m.size() == 3) {
                if (m.containsKey("01") && m.containsKey("91")) {
                    id = m.get("01") + m.get("91");
                }
            }
            if (rep != null) {
                try{
                    // An empty id posts status "invalid" with uid "unknown". Otherwise the status
                    // is "valid" and the uid is the id.
                    if (id.isEmpty()) {
                        status = "invalid";
                    } else {
                        status = "valid";
                        uid = id;
                    }

                    // postData only builds the request and starts a worker thread, so this call
                    // returns before the server replies.
                    postData(status,uid);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Opens ResultRetry and finishes this screen. Each argument becomes an extra only when it is
     * non-empty: resultTo is stored under "source" and errMsg under "result". The timeout passes
     * "Time5" and "3", and network failures pass "Time8" and "6".
     */
    final void resultRetry(String regType, String uid, String status, String resultTo, String errMsg) {
        Intent intent = new Intent(getApplicationContext(), ResultRetry.class);
        if (!TextUtils.isEmpty(regType))
            intent.putExtra("regType", regType);

        if (!TextUtils.isEmpty(uid))
            intent.putExtra("uid", uid);

        if (!TextUtils.isEmpty(status))
            intent.putExtra("status", status);

        if (!TextUtils.isEmpty(resultTo))
            intent.putExtra("source", resultTo);

        if (!TextUtils.isEmpty(errMsg))
            intent.putExtra("result", errMsg);

        startActivity(intent);

        finish();
    }

    private void resultDoubt(String uid, String status, String sourceData) {
    }

    private void resultFail_TDQR(String uid, String status, String sourceData) {
    }

    /**
     * Opens ResultFake with regType "Time4". uid and source are added when non-empty. status is
     * the server's JSON reply: the full text goes under "status", and its "result" and "brand"
     * fields are copied when non-empty.
     */
    private void resultFail(String uid, String status, String sourceData) {
        Intent intent = new Intent(getApplicationContext(), ResultFake.class);
        if(!TextUtils.isEmpty("Time4"))
            intent.putExtra("regType", "Time4");

        if (!TextUtils.isEmpty(uid))
            intent.putExtra("uid", uid);

        if (!TextUtils.isEmpty(sourceData))
            intent.putExtra("source", sourceData);

        try {
            JSONObject jo = new JSONObject(status);

            if (!TextUtils.isEmpty(status))
                intent.putExtra("status", status);

            if (!TextUtils.isEmpty(jo.optString("result")))
                intent.putExtra("result", jo.optString("result"));

            if (!TextUtils.isEmpty(jo.optString("brand")))
                intent.putExtra("brand", jo.optString("brand"));
        }catch(JSONException e){
            // If the reply is not valid JSON, the screen opens with only regType, uid and source.
            e.printStackTrace();
        }

        startActivity(intent);

        finish();
    }

    /**
     * Same as resultFail but opens ResultOk. The caller passes an empty source, so no "source"
     * extra is added.
     */
    private void resultOk(String uid, String status, String sourceData) {
        Intent intent = new Intent(getApplicationContext(), ResultOk.class);
        if(!TextUtils.isEmpty("Time4"))
            intent.putExtra("regType", "Time4");

        if (!TextUtils.isEmpty(uid))
            intent.putExtra("uid", uid);

        if (!TextUtils.isEmpty(sourceData))
            intent.putExtra("source", sourceData);

        try {
            JSONObject jo = new JSONObject(status);

            if (!TextUtils.isEmpty(status))
                intent.putExtra("status", status);

            if (!TextUtils.isEmpty(jo.optString("result")))
                intent.putExtra("result", jo.optString("result"));

            if (!TextUtils.isEmpty(jo.optString("brand")))
                intent.putExtra("brand", jo.optString("brand"));
        }catch(JSONException e){
            e.printStackTrace();
        }

        startActivity(intent);

        finish();
    }


    // Prefer the first SmartLabel content item, otherwise take the first item.
    private ContentItem getHighestPriorityContentItem(ResolvedContent resolvedContent) {
        // Starts with the first item and replaces it with the first SmartLabel item found, if
        // there is one.
        ContentItem highestPriorityContentItem = resolvedContent.getContentItems().get(0);
        for (ContentItem contentItem : resolvedContent.getContentItems()) {
            if ((contentItem.getCategory() == ContentItem.Category.SmartLabel)) {
                highestPriorityContentItem = contentItem;
                break;
            }
        }
        return highestPriorityContentItem;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent and finishes this screen. It is called from the
     * resolver callback and from the shop-URL probe thread.
     */
    private void launchContent(String url) {
        // Launch the browser and go to the url
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        startActivity(myIntent);
        finish();
    }

    // If the hardware doesn't have a camera, bark and walk away
    private void alertAbsenceOfCamera() {
        // Stays false if the check throws SecurityException, so that case also shows the dialog.
        boolean hasCamera = false;
        try {
            hasCamera = CameraHelper.deviceHasCamera();
        } catch (SecurityException e) {}
        if (!hasCamera) {
            new AlertDialog.Builder(this).
                    setTitle("Camera Detection").
                    setMessage("No camera detected, aborting...").
                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the dialog also closes the scanner screen.
                            finish();
                        }
                    }).
                    create().
                    show();
        }
    }

    /**
     * Bundle key for the permission-prompt flag, written in onSaveInstanceState and read in
     * onCreate.
     */
    private final static String Prompt_For_Permission = "Prompt";
    /**
     * Request code that onActivityResult matches to handle the settings result.
     */
    private final static int REQUEST_PREFERENCES = 2;

    /**
     * Sends the same JSON body to the fail-over server. The path is chosen with the same
     * "privacy_check" rule as postData. The "uid" field, defaulting to "0", is read from the body
     * for the result screens. If the body cannot be parsed, the uid stays empty and the JSON
     * object null.
     */
    public void postDataFailOver(final String params) throws SocketException {
        String datatoCheck = "";
        JSONObject localJO = null;
        try {
            localJO = new JSONObject(params);
            datatoCheck = localJO.optString("uid", "0");
        }catch (JSONException e){

        }

        String target_url = "";
        if (CommonUtil.getPreferences(ScanViewActivity.this,"privacy_check").equalsIgnoreCase("Y")) {
            target_url = CommonUtil.uid_verify_url;

        } else {
            target_url = CommonUtil.uid_check_url;
        }

        // Connect and write time out after 15 seconds, and read after 30 seconds.
        OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // The body is the string it was given, unchanged.
        RequestBody body = RequestBody.create(params, JSON);
        final Request request = new Request.Builder()
                .url(CommonUtil.fail_over_server+target_url)
                .post(body)
                .build();

        final String finalDatatoCheck = datatoCheck;
        final JSONObject finalResult = localJO;

        // Network calls cannot run on the main thread, so the call runs on a worker thread. The
        // reply goes to postDataProcess with isPrimaryService false, so an unreadable reply shows
        // an error dialog instead of failing over again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    String responseStr = response.body().string();

                    postDataProcess(responseStr, finalDatatoCheck, false, finalResult);
                } catch (IOException e) {
                    // A transport failure on the fail-over server goes straight to the retry
                    // screen.
                    resultRetry("Time8", "","","6","Err");
                }
            }
        }).start();
    }

    /**
     * The uid is taken as the text after the last '.', which is then decoded according to the
     * version tag before it.
     */
    public void postData(final String status,String datatoCheck) throws SocketException {
        String[] pidArr = datatoCheck.split("\\.");

        datatoCheck = pidArr[pidArr.length - 1];

        int rawFullLen = pidArr.length;

        // With two or fewer segments, the last segment is used as it is. For example, "A.1F" gives
        // "1F".
        if (rawFullLen > 2) {
            String rawHead = pidArr[rawFullLen - 2];
            // A "V5" tag, in any case, reads the last segment as hex into an int. For example,
            // "X.V5.1F" gives "31". Text that is not hex, or that overflows an int, keeps its
            // original form.
            if (!TextUtils.isEmpty(rawHead) && rawHead.toUpperCase().equalsIgnoreCase("V5")) {
                try {
                    datatoCheck = Integer.toString(Integer.parseInt(datatoCheck, 16));
                } catch (NumberFormatException nfe) {

                }
            } else if (!TextUtils.isEmpty(rawHead) && rawHead.toUpperCase().equalsIgnoreCase("V7")) {
                // A "V7" tag reads the last segment as hex without a size limit and zero-pads it
                // to 14 digits. For example, "X.V7.FF" gives "00000000000255".
                try {
                    int uidLen =14;
                    datatoCheck = String.format("%0"+uidLen+"d",new BigInteger(datatoCheck, 16));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        final String finalDatatoCheck = datatoCheck;
        final String finalStatus = status;
        String target_url = "";
        String geoLatitude = "";
        String geoAltitude = "";
        String geoCity = "";
        String geoProvince = "";
        String geoCountry = "";

        // Location fields are filled from this list only in the privacy_check branch and only with
        // fine-location permission.
        List<String> geoInfo = CommonUtil.getGeoData(getApplicationContext());
        String refer = "com.android.vending";
        // If the market lookup throws NullPointerException, the default value is kept.
        try{
            refer = CommonUtil.getFromInstalledMarket(getApplicationContext());
        }catch (NullPointerException e){}

        JSONObject jsonObject = new JSONObject();
        // With privacy_check "Y", the request goes to the verify path with device, app and
        // location fields. Otherwise it goes to the check path with only uid, status, os and the
        // server key.
        if (CommonUtil.getPreferences(ScanViewActivity.this,"privacy_check").equalsIgnoreCase("Y")) {
            target_url = CommonUtil.uid_verify_url;
            if (ActivityCompat.checkSelfPermission(ScanViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (geoInfo != null) {
                    // Values after the first missing index stay empty
                    try{
                        // List positions map to fields as follows: 0 is city, 1 is country, 2 is
                        // latitude, 3 is altitude and 4 is province.
                        geoLatitude = String.valueOf(geoInfo.get(2));
                        geoAltitude = String.valueOf(geoInfo.get(3));
                        geoCity = String.valueOf(geoInfo.get(0));
                        geoCountry = String.valueOf(geoInfo.get(1));
                        geoProvince = String.valueOf(geoInfo.get(4));
                    }catch (IndexOutOfBoundsException iobE){}
                }

            }
            try {
                String sdeviceID = CommonUtil.GetDevicesUUID(getApplicationContext());
                String suuid = CommonUtil.getUUID(getApplicationContext());
                Locale currentLocale;
                // From API 24 the locale is the first entry of the configuration's locale list.
                // Earlier versions read the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    currentLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
                } else{
                    currentLocale = getApplicationContext().getResources().getConfiguration().locale;
                }
                jsonObject.put("uid", finalDatatoCheck);
                jsonObject.put("status", finalStatus);
                jsonObject.put("unique_id",suuid);
                jsonObject.put("device_id",sdeviceID);
                jsonObject.put("latitude",geoLatitude);
                jsonObject.put("altitude",geoAltitude);
                jsonObject.put("city",geoCity);
                jsonObject.put("country",geoCountry);
                jsonObject.put("province",geoProvince);
                jsonObject.put("os","AOS");
                jsonObject.put("appLang",currentLocale.getLanguage());
                jsonObject.put("sysLang",currentLocale.getDisplayLanguage());
                jsonObject.put("appVersion",CommonUtil.getVersionInfo(getApplicationContext()));
                jsonObject.put("appbuild",CommonUtil.getVersionCode(getApplicationContext()));
                jsonObject.put("marketInfo",refer);
                jsonObject.put("SERVER_UNIQUE_ID",CommonUtil.serverKey);
                jsonObject.put("manufacturer", CommonUtil.getManufacturer);
                jsonObject.put("model", CommonUtil.getModel);
                jsonObject.put("model_name", CommonUtil.getModelName);
                jsonObject.put("identifier", CommonUtil.getidentifier);
                jsonObject.put("os_version", CommonUtil.os_version);

                // The flag is added only when fine-location permission is granted, and is left out
                // otherwise.
                if (ActivityCompat.checkSelfPermission(ScanViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    jsonObject.put("ACCESS_FINE_LOCATION","Y");
                }

                // The keys are copied in order. The first missing key stops the copy, so keys put
                // before it stay in the body.
                if(CommonUtil.geoInfo != null ){
                    try{
                        jsonObject.put("location_country", CommonUtil.geoInfo.getString("countryCode"));
                        jsonObject.put("location_base", CommonUtil.geoInfo.getString("location_base"));
                        jsonObject.put("location_region", CommonUtil.geoInfo.getString("region1"));
                        jsonObject.put("locaiton_sub_region", CommonUtil.geoInfo.getString("region2"));
                        jsonObject.put("location_lat",CommonUtil.geoInfo.getString("location_lat"));
                        jsonObject.put("location_lng",CommonUtil.geoInfo.getString("location_lng"));
                    }catch (Exception ge){}
                }

            } catch (JSONException e) {
                // If a put fails, the request is still sent with the fields added so far.
                e.printStackTrace();
            }

        } else {
            target_url = CommonUtil.uid_check_url;
            try {
                jsonObject.put("uid", finalDatatoCheck);
                jsonObject.put("status", finalStatus);
                jsonObject.put("os","AOS");
                jsonObject.put("SERVER_UNIQUE_ID",CommonUtil.serverKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);

        // The primary request goes to CommonUtil.getServerAddr() plus the chosen path. The
        // fail-over path uses fail_over_server instead.
        final Request request = new Request.Builder()
                .url(CommonUtil.getServerAddr()+target_url)
                .post(body)
                .build();

        final JSONObject finalJO = jsonObject;

        // Runs on a worker thread and hands the reply to postDataProcess with isPrimaryService
        // true. A transport failure resends the same JSON to the fail-over server.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    String responseStr = response.body().string();

                    postDataProcess(responseStr, finalDatatoCheck, true, finalJO);
                } catch (IOException e) {
                    e.printStackTrace();


                    try {
                        postDataFailOver(finalJO.toString());
                    } catch (SocketException s_e) {
                        resultRetry("Time8", "","","6","Err");
                    }
                }
            }
        }).start();
    }

    /**
     * Maps the reply's "result" code, which defaults to "0": "1" opens ResultOk; "2" sends the
     * "Time4" log entry and calls resultDoubt; "3" and "4" open ResultFake with source "1" and
     * "2"; any other code opens the retry screen.
     */
    public void postDataProcess(String responseStr, String dataToCheckAuth,boolean isPrimaryService, JSONObject finalJSON) {
        try {
            final JSONObject jsonObject = new JSONObject(responseStr);
            consoleLog("responseStr : "+responseStr);
            String result = jsonObject.optString("result", "0");
            // Genuine
            if (result.equalsIgnoreCase("1")) {
                resultOk(dataToCheckAuth, responseStr, "");
            } else if (result.equalsIgnoreCase("2")) {
                CommonUtil.sendTimeLogData( "Time4", dataToCheckAuth, result);
                resultDoubt("", "", "");
            } else if (result.equalsIgnoreCase("3")) {
                resultFail(dataToCheckAuth, responseStr, "1");
            } else if (result.equalsIgnoreCase("4")) {
                resultFail(dataToCheckAuth, responseStr, "2");
            } else {
                resultRetry("Time8", "","","6","Err");
            }
        } catch (JSONException e) {
            // An unreadable reply from the primary server is resent to the fail-over server. An
            // unreadable reply from the fail-over server shows an error dialog whose OK button
            // opens the retry screen.
            if (isPrimaryService) {
                try {
                    postDataFailOver(finalJSON.toString());
                }catch (SocketException s_e){
                    resultRetry("Time8", "","","6","Err");
                }
            } else {
                // The dialog is skipped if this activity is already finishing.
                if (!isFinishing()) {
                    // The dialog must be built on the main thread, so it is posted to the main
                    // looper with no delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanViewActivity.this).setMessage(R.string.network_err_body).setPositiveButton(R.string.network_err_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resultRetry("Time8", "","","6","Err");
                                }
                            });

                            builder.create().show();
                        }
                    }, 0);
                }
            }
        }
    }

    /**
     * Resends the QR report to the fail-over server's qrResultReceive.php using a client with
     * default timeouts. The reply is closed without being read.
     */
    public void postQrDataFailOver(final String params) {
        OkHttpClient mOkHttpClient = new OkHttpClient();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(params, JSON);
        final Request request = new Request.Builder()
                .url(CommonUtil.fail_over_server+"qrResultReceive.php")
                .post(body)
                .build();

        new Thread(() -> {
            try {
                Response response = mOkHttpClient.newCall(request).execute();
                response.close();
            } catch (IOException e) {
                // A failure here shows an error dialog on the main thread, and its OK button opens
                // the retry screen.
                if (!isFinishing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanViewActivity.this).setMessage(R.string.network_err_body).setPositiveButton(R.string.network_err_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resultRetry("Time8", "","","6","Err");
                                }
                            });

                            builder.create().show();
                        }
                    }, 0);
                }
            }
        }).start();

    }

    // QR 등록 인포메이션 서버 전송
    public void postQrData(String uid, String result, String status) {

        // These three stay empty unless result parses as JSON. They are then filled from
        // "resultDetail", "Result" and "Barcode", with defaults "1", "0" and "0".
        String resultDetail = "";
        String resultPost = "";
        String serialBarcode = "";

        // The location list is read without a permission check. The same index mapping as in
        // postData fills the fields.
        List<String> geoInfo = CommonUtil.getGeoData(getApplicationContext());
        String refer = "";
        try{
            // If the market lookup throws NullPointerException, refer stays empty.
            refer = CommonUtil.getFromInstalledMarket(getApplicationContext());
        }catch (NullPointerException e){}
        String geoLatitude = "";
        String geoAltitude = "";
        String geoCity = "";
        String geoProvince = "";
        String geoCountry = "";
        if (geoInfo != null) {
            // Values after the first missing index stay empty
            try{
                geoLatitude = String.valueOf(geoInfo.get(2));
                geoAltitude = String.valueOf(geoInfo.get(3));
                geoCity = String.valueOf(geoInfo.get(0));
                geoCountry = String.valueOf(geoInfo.get(1));
                geoProvince = String.valueOf(geoInfo.get(4));
            }catch (IndexOutOfBoundsException iobE){}
        }

        if(result.equalsIgnoreCase("-1")){

        }else {
            // Reads the server verdict fields from the JSON string it was given. If parsing fails,
            // they stay empty.
            try {
                JSONObject jo = new JSONObject(result);
                resultPost = jo.optString("Result", "0");
                serialBarcode = jo.optString("Barcode", "0");
                resultDetail = jo.optString("resultDetail", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The request body always carries the full device, app and location field set, whatever
        // the privacy_check preference says.
        JSONObject jsonObject = new JSONObject();
        try {
            String sdeviceID = CommonUtil.GetDevicesUUID(getApplicationContext());
            String suuid = CommonUtil.getUUID(getApplicationContext());
            Locale currentLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
            } else{
                currentLocale = getApplicationContext().getResources().getConfiguration().locale;
            }
            jsonObject.put("uid", uid);
            jsonObject.put("result", resultPost);
            jsonObject.put("resultDetail", resultDetail);
            jsonObject.put("status", status);
            jsonObject.put("serial", serialBarcode);
            jsonObject.put("unique_id",suuid);
            jsonObject.put("device_id",sdeviceID);
            jsonObject.put("latitude",geoLatitude);
            jsonObject.put("altitude",geoAltitude);
            jsonObject.put("city",geoCity);
            jsonObject.put("province",geoProvince);
            jsonObject.put("country",geoCountry);
            jsonObject.put("os","AOS");
            jsonObject.put("appLang",getResources().getConfiguration().locale.getLanguage());
            jsonObject.put("sysLang",currentLocale.getDisplayLanguage());
            jsonObject.put("appVersion",CommonUtil.getVersionInfo(getApplicationContext()));
            jsonObject.put("appbuild",CommonUtil.getVersionCode(getApplicationContext()));
            jsonObject.put("marketInfo",refer);
            // "etc" carries the same market value as "marketInfo".
            jsonObject.put("etc",refer);
            jsonObject.put("SERVER_UNIQUE_ID",CommonUtil.serverKey);
            jsonObject.put("manufacturer", CommonUtil.getManufacturer);
            jsonObject.put("model", CommonUtil.getModel);
            jsonObject.put("identifier", CommonUtil.getidentifier);
            jsonObject.put("os_version", CommonUtil.os_version);

            // The keys are copied in order. The first missing key stops the copy, and earlier keys
            // stay in the body.
            if(CommonUtil.geoInfo != null ){
                try{
                    jsonObject.put("location_country", CommonUtil.geoInfo.getString("countryCode"));
                    jsonObject.put("location_base", CommonUtil.geoInfo.getString("location_base"));
                    jsonObject.put("location_region", CommonUtil.geoInfo.getString("region1"));
                    jsonObject.put("locaiton_sub_region", CommonUtil.geoInfo.getString("region2"));
                    jsonObject.put("location_lat",CommonUtil.geoInfo.getString("location_lat"));
                    jsonObject.put("location_lng",CommonUtil.geoInfo.getString("location_lng"));
                }catch (Exception ge){}
            }
        } catch (JSONException e) {
            // A failed put opens the retry screen.
            resultRetry("Time8", "","","6","Err");
        }

        OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        // The report goes to the primary server's qrResultReceive.php.
        final Request request = new Request.Builder()
                .url(CommonUtil.getServerAddr()+"qrResultReceive.php")
                .post(body)
                .build();


        final JSONObject finalJSONBackUp = jsonObject;
        // The reply is closed without being read. A transport failure resends the same JSON
        // through postQrDataFailOver.
        new Thread(() -> {
            try {
                Response response = mOkHttpClient.newCall(request).execute();
                response.close();
            } catch (IOException e) {
                postQrDataFailOver(finalJSONBackUp.toString());
            }
        }).start();

    }

    private void showPayoffContentDialog(String title, String msg, String uid) {
    }


    /**
     * Writes debug messages under the "DEV LOG" tag.
     */
    private void consoleLog(String msg){
        Log.d("DEV LOG", "DEV LOG : "+ msg);
    }

    /**
     * Position in serverArray of the next fallback shop URL. onCreate sets it to 0, and each
     * failed probe raises it by one.
     */
    private int shopping_site_url_key;

    // Opens the first reachable shopping site, trying the next one on failure
    public void check_url_openUrl(final String shopping_site_url){

        // 오픈과 동시에 쇼핑몰 사이트 체크.
        final String [] serverArray = {
                getString(R.string.shopping_site_url).trim(),
                "https://hk.shop.example/",
                "https://tw.shop.example/",
                "https://www.shop.example/"
        };

        // The probe runs on a worker thread. A connection that opens within the 500 ms timeouts
        // launches that URL. Any failure moves on to the next array entry.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL shopUrl = new URL(shopping_site_url);
                    CommonUtil.consoleLog( "isConnectedToServer url =>"+shopping_site_url);
                    URLConnection con = shopUrl.openConnection();
                    // The short timeouts make an unreachable site fail fast, so the next one is
                    // tried quickly.
                    con.setConnectTimeout(500);
                    con.setReadTimeout(500);
                    con.connect();
                    ((HttpURLConnection) con).disconnect();

                    // launchContent also finishes this screen, so reaching one site ends the
                    // search.
                    launchContent(shopping_site_url);

                } catch (final Exception e) {
                    // The counter is raised before it is used, so the first failure tries entry 1
                    // and the fallbacks are entries 1 to 3. When entry 3 fails, the counter
                    // reaches 4 and nothing is opened.
                    if (++shopping_site_url_key < serverArray.length) {
                        check_url_openUrl(serverArray[shopping_site_url_key]);
                    }
                }
            }
        });
        thread.start();
    }
}
