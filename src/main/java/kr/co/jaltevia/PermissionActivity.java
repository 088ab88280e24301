/*
 * Startup gate activity that asks for camera and fine-location permissions one at a time and opens
 * MainActivity once both are granted. Each onResume runs processNextPermission, which requests the
 * first missing permission and stops. onRequestPermissionsResult then either continues the walk
 * or, on a denial, shows a dialog that sends the user to the app's settings or on to MainActivity.
 * When the walk ends with nothing pending, checkPermission either restarts it from the first entry
 * or launches MainActivity and finishes. mCurrentIndex and permissionLaunched hold the walk's
 * position and whether a request is outstanding between these callbacks.
 */
package kr.co.jaltevia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kr.co.jaltevia.util.CommonUtil;

public class PermissionActivity extends Activity {
    /**
     * Index of the next entry to check; it moves past an entry as soon as that entry's request is
     * sent.
     */
    private int mCurrentIndex = 0;
    /**
     * True while a request is outstanding, so a resume during it neither sends a second request
     * nor reaches checkPermission.
     */
    private boolean permissionLaunched = false;

    /**
     * Request codes that onRequestPermissionsResult matches to choose the camera or the location
     * handling.
     */
    private static final int Permission_carmera_Code = 25022501;
    private static final int Permission_File_Code = 25022502;
    private static final int Permission_Location_Code = 25022503;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);

        // Records, in a shared static flag on CommonUtil, that this permission screen has been
        // created.
        CommonUtil.checkPermission = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the settings page. A denial answered
        // with the settings button is therefore checked again from the first permission once the
        // user comes back.
        processNextPermission();
    }

    /**
     * If every required permission is granted, it opens MainActivity, clearing the activities
     * above it, and finishes this one; isFinishing skips the launch when this activity is already
     * closing. If any required permission is still missing, it resets the index and restarts the
     * walk, which sends that request again.
     */
    private void checkPermission() {
        boolean result = true;

        for (int i = 0; i < mRequiredPermissions.length; i++) {
            PermissionPrompt prompt = mRequiredPermissions[i];

            if ((ContextCompat.checkSelfPermission(this, prompt.mPermission)
                    != PackageManager.PERMISSION_GRANTED) && prompt.mPromptFlag == true) {
                result = false;
                mCurrentIndex = 0;
                processNextPermission();
                break;
            }
        }

        if(result && !isFinishing()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            startActivity(intent);
            finish();
        }
    }

    /**
     * Example with camera granted and location missing. Index 0 is skipped, location is requested
     * with permissionLaunched set, and the index becomes 2. The loop ends, and checkPermission is
     * not reached until the result arrives.
     */
    private void processNextPermission() {
        // request the missing permissions one at a time
        while (mCurrentIndex < mRequiredPermissions.length && !permissionLaunched) {
            PermissionPrompt prompt = mRequiredPermissions[mCurrentIndex];

            final String[] PERMISSIONS_INITIAL = {
                    prompt.mPermission
            };

            if (ContextCompat.checkSelfPermission(this, prompt.mPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionLaunched = true;
                requestPermission(PERMISSIONS_INITIAL, prompt.mPromptCode);
            }

            mCurrentIndex++;
        }

        if (mCurrentIndex == mRequiredPermissions.length && permissionLaunched == false) {
            checkPermission();
        }
    }

    private void requestPermission(String[] permission, int code){
        ActivityCompat.requestPermissions(this, permission, code);
    }

    /**
     * Reads the live grant state rather than grantResults. A grant clears permissionLaunched and
     * continues the walk from the next entry; a denial shows a non-cancelable dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (requestCode == Permission_carmera_Code) {
            if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.prompt_camera)
                            .setCancelable(false)
                            .setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resetting before leaving makes onResume restart the walk
                                    // from the camera after the settings page closes.
                                    mCurrentIndex = 0;
                                    permissionLaunched = false;
                                    try {
                                        // Opens this app's details page, or the general
                                        // applications list when no activity handles that screen.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
                                                setData(Uri.parse("package:" + getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();

                                        final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.prompt_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continues to MainActivity without the permission. This
                                    // activity is not finished here; resetting lets onResume
                                    // restart the chain from the camera when the user returns.
                                    mCurrentIndex = 0;
                                    permissionLaunched = false;
                                    final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                                    startActivity(intent);
                                }
                            })
                            .create()
                            .show();
            } else {
                // Clearing the pending flag is what lets the walk continue; while it is still set,
                // processNextPermission would do nothing.
                permissionLaunched = false;
                processNextPermission();
            }
        } else if (requestCode == Permission_Location_Code) {
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.prompt_location)
                        .setCancelable(false)
                        .setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentIndex = 0;
                                permissionLaunched = false;

                                try {
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
                                            setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();

                                    final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(R.string.prompt_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // As in the camera case, MainActivity opens while this activity
                                // stays, and the reset restarts the walk from the camera on its
                                // next resume.
                                mCurrentIndex = 0;
                                permissionLaunched = false;
                                final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();
            } else {
                permissionLaunched = false;
                processNextPermission();
            }
        }
    }

    /**
     * Entries are checked in array order, camera first. Each entry's code routes its result, and
     * its true flag makes it required in checkPermission.
     */
    private final PermissionPrompt[] mRequiredPermissions = new PermissionPrompt[] {
            new PermissionPrompt(Manifest.permission.CAMERA,
                    R.string.prompt_camera, Permission_carmera_Code, true),
            new PermissionPrompt(Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.prompt_location, Permission_Location_Code, true),
    };

    @Override
    protected void onPause() {
        // Turns off the transition animation whenever this activity leaves the foreground.
        overridePendingTransition(0, 0);
        super.onPause();
    }


    /**
     * Holds one permission, its prompt message resource, its request code and whether
     * checkPermission requires it; all fields are fixed at construction.
     */
    private static class PermissionPrompt {
        final String mPermission;
        final int mPromptRes;
        final int mPromptCode;
        final boolean mPromptFlag;

        PermissionPrompt(String permission, int promptRes, int promptCode, boolean promptFlag) {
            mPermission = permission;
            mPromptRes = promptRes;
            mPromptCode = promptCode;
            mPromptFlag = promptFlag;
        }
    }
}
