/*
 * Home screen fragment. It wires buttons for language choice, the guide, reports, terms, privacy,
 * several external links and the scanner, and it leaves the app on back. A scanner tap first sends
 * the user through a privacy consent screen (request 1001) unless the "privacy_check" preference
 * is "Y". After that, on Android M and later, it walks mRequiredPermissions one request at a time
 * through processNextPermission, onRequestPermissionsResult and checkPermission, and that last
 * step opens ScanViewActivity once every required permission is granted. mCurrentIndex,
 * permissionLaunched and scanSelectFlag carry the chain's state across the asynchronous permission
 * results. Choosing a language saves a locale code in preferences and relaunches the app.
 */
package kr.co.jaltevia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.khoiron.actionsheets.ActionSheet;
import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.jaltevia.util.CommonUtil;

public class MainFragment extends Fragment implements OnBackPressedListner{

    private ImageButton btnScan;
    private Button btnLang;
    private Button btnTerms;
    private Button btnPrivacy;
    Spinner txtLang;

    /**
     * Index into mRequiredPermissions of the next permission that processNextPermission will
     * check. It moves past a permission as soon as that permission's request is sent, so a result
     * handler resumes at the following entry.
     */
    private int mCurrentIndex = 0;
    /**
     * True while a runtime permission request is pending. It stops the processNextPermission loop
     * so that only one system prompt is issued at a time, and onRequestPermissionsResult clears
     * it.
     */
    private boolean permissionLaunched = false;

    /**
     * Request codes sent with each permission request; onRequestPermissionsResult matches them to
     * tell which prompt answered.
     */
    private static final int Permission_carmera_Code = 22501;
    private static final int Permission_File_Code = 22502;
    private static final int Permission_Location_Code = 22503;

    /**
     * Set by a scanner tap. checkPermission opens the scanner only when this is true, so a chain
     * started after the automatic privacy screen ends without opening it.
     */
    private boolean scanSelectFlag = false;
    private boolean isFirstSelected = true;

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework uses to recreate the fragment after a
     * configuration change or a process restore.
     */
    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        TextView txtVersion = view.findViewById(R.id.txtVersion);
        txtVersion.setText(getString(R.string.txtVersion) + " " + "Ver.1.0");

        // Saved locale code, one of "KR", "SC", "TC" or "US" as written by changeLang. It is read
        // once here and captured by the click listener below, and it stays current because
        // changeLang relaunches the app.
        String locale = CommonUtil.getPreferences(getActivity(), "locale");

        btnLang = view.findViewById(R.id.btnLang);
        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> language = new ArrayList<>();
                language.add("KR (\uD55C\uAD6D\uC5B4)");
                language.add("CN (\u4E2D\u6587\u7B80\u4F53)");
                language.add("CN (\u7E41\u4F53\u4E2D\u6587)");
                language.add("US (English)");

                // the currently selected language is not offered again
                if (locale.equalsIgnoreCase("KR"))
                    language.remove(0);
                else if (locale.equalsIgnoreCase("SC"))
                    language.remove(1);
                else if (locale.equalsIgnoreCase("TC"))
                    language.remove(2);
                else if (locale.equalsIgnoreCase("US"))
                    language.remove(3);

                // Removing an entry shifts the later positions, which does no harm because the
                // callback uses the tapped label, not its position. For example, with locale "SC"
                // the sheet shows the KR entry, the second CN entry and the US entry.
                ActionSheet actionSheet = new ActionSheet(getActivity(), language);
                // Data, title and cancel text all get the same font, a 13 text size and black
                // colour. The title is hidden, and the cancel label comes from a string resource.
                actionSheet.hideTitle().setFontData(R.font.notosanscjkkr_regular).setFontCancelTitle(R.font.notosanscjkkr_regular).setFontTitle(R.font.notosanscjkkr_regular)
                        .setSizeTextCancel(13.0f).setSizeTextData(13.0f).setSizeTextTitle(13.0f)
                        .setCancelTitle(getResources().getString(R.string.btnPicCancel)).setColorTitle(getResources().getColor(R.color.black))
                        .setColorTitleCancel(getResources().getColor(R.color.black)).setColorData(getResources().getColor(R.color.black))
                        .create(new ActionSheetCallBack() {
                            @Override
                            public void data(String data, int position) {
                                // changeLang maps this label back to a locale; any label it does
                                // not match falls through to US.
                                changeLang(data);
                            }
                        });
            }
        });

        final Button btnGuide = view.findViewById(R.id.btnGuide);
        btnGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Guide1.class);
                startActivity(intent);
            }
        });

        Button btnReport = view.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReportAlert.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        btnTerms = view.findViewById(R.id.btnTerms);
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms and privacy pages open as ACTION_VIEW intents on URLs read from string
                // resources, so the system picks whichever app handles the link.
                final String Url = getString(R.string.terms_url);
                Uri uri = Uri.parse(Url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        btnPrivacy = view.findViewById(R.id.btnPrivacy);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String Url = getString(R.string.privacy_url);
                Uri uri = Uri.parse(Url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // The button label shows the region of the saved locale. Both Chinese codes show "CN", and
        // a code that matches none of these leaves the layout's own text. The US case also shrinks
        // the terms and privacy buttons to 10.
        if(locale.equalsIgnoreCase("KR"))
            this.btnLang.setText("KR");
        else if(locale.equalsIgnoreCase("SC"))
            this.btnLang.setText("CN");
        else if(locale.equalsIgnoreCase("TC"))
            this.btnLang.setText("CN");
        else if(locale.equalsIgnoreCase("US")) {
            this.btnLang.setText("US");
            btnTerms.setTextSize(10.0f);
            btnPrivacy.setTextSize(10.0f);
        }

        this.btnScan = view.findViewById(R.id.btnScan);
        // Re-enabled here and in onResume because checkPermission disables it just before opening
        // the scanner.
        this.btnScan.setEnabled(true);
        this.btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this permission chain as started by the user, so checkPermission will open
                // the scanner at its end.
                scanSelectFlag = true;
                String cPrivacy = CommonUtil.getPreferences(getActivity(), "privacy_check");

                // Without consent stored as "Y", the privacy screen runs first. onActivityResult
                // continues with the permission chain only if that screen returns RESULT_OK.
                if(!cPrivacy.equalsIgnoreCase("Y")) {
                    Intent intent = new Intent(getActivity(), privacy.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 1001);
                } else {
                    // Runtime permissions only exist from Android M. On older releases the scanner
                    // opens directly after logging "Time2".
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        processNextPermission();
                    } else {
                        CommonUtil.sendTimeLogData("Time2", "", "");
                        Intent intent1 = new Intent(getActivity(), ScanViewActivity.class);
                        startActivity(intent1);
                    }
                }
            }
        });

        // Four image buttons share one local variable, and each opens a link read from string
        // resources.
        ImageButton button = view.findViewById(R.id.btnFossula);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fossula_url)));
                startActivity(browser);
            }
        });

        button = view.findViewById(R.id.btnDeeponde);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.deeponde_url)));
                startActivity(browser);
            }
        });

        button = view.findViewById(R.id.btnKineff);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.kineff_url)));
                startActivity(browser);
            }
        });

        button = view.findViewById(R.id.btnNeker);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.neker_url)));
                startActivity(browser);
            }
        });

        // One-shot flag. It is cleared before logging, so "Time1" is sent once after the flag is
        // set rather than on every view recreation.
        if(CommonUtil.splashOnAfter) {
            CommonUtil.splashOnAfter = false;
            CommonUtil.sendTimeLogData("Time1", "", null);
        }

        // Unless CommonUtil.checkPracy is set, missing consent opens the privacy screen
        // automatically. scanSelectFlag is still false at that point, so a RESULT_OK runs the
        // permission chain without opening the scanner.
        if(!CommonUtil.checkPracy) {
            String cPrivacy = CommonUtil.getPreferences(getActivity(), "privacy_check");

            if(!cPrivacy.equalsIgnoreCase("Y")) {
                Intent intent = new Intent(getActivity(), privacy.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 1001);
            }
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1001:
                // Only RESULT_OK on Android M or later continues to the permission chain; every
                // other result, and every older release, stops here.
                if(resultCode == Activity.RESULT_OK) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        processNextPermission();
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the scanner button that checkPermission disabled before starting
        // ScanViewActivity, so coming back to this screen allows another scan.
        this.btnScan.setEnabled(true);
    }

    /**
     * Turns an action-sheet label into a Locale and into the code saved under "locale". The KR
     * entry gives "KR", the first CN entry gives "SC", the second CN entry gives "TC", and
     * anything else gives "US". The new configuration is applied to these resources, and then the
     * launch activity starts in a fresh task.
     */
    public void changeLang(String lang) {
        Configuration configuration = new Configuration();
        if(lang == "KR (\uD55C\uAD6D\uC5B4)") {
            configuration.locale = Locale.KOREA;
            CommonUtil.savePreferences(getActivity(), "locale", "KR");
        } else if(lang == "CN (\u4E2D\u6587\u7B80\u4F53)") {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
            CommonUtil.savePreferences(getActivity(), "locale", "SC");
        } else if(lang == "CN (\u7E41\u4F53\u4E2D\u6587)") {
            configuration.locale = Locale.TRADITIONAL_CHINESE;
            CommonUtil.savePreferences(getActivity(), "locale", "TC");
        } else {
            configuration.locale = Locale.US;
            CommonUtil.savePreferences(getActivity(), "locale", "US");
        }

        // Applies the locale to this fragment's resources right away; the saved preference is what
        // onCreateView reads for the button label after the relaunch.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        // restart the app so the new locale is applied everywhere
        Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
        // CLEAR_TASK combined with NEW_TASK discards the existing activity stack before the launch
        // activity starts; CLEAR_TASK has no effect without NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Back on this screen leaves the app entirely. It moves the whole task to the background,
     * finishes the activity, and then ends its own process.
     */
    @Override
    public void onBackPressed() {
        getActivity().moveTaskToBack(true);

        // finishAndRemoveTask, which also drops the task from the recents list, exists only from
        // Lollipop, so older releases just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().finishAndRemoveTask();
        else
            getActivity().finish();

        getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        ActivityCompat.finishAffinity(getActivity());
        System.exit(0);
    }

    /**
     * Called when a request sent through requestPermission answers. It reads the live grant state
     * instead of grantResults, so a request that ends with empty results counts as a denial. A
     * grant calls processNextPermission, which resumes after the entry just requested. A denial
     * shows a non-cancelable dialog that offers this app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int permissionCamera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int permissionLocation = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the pending flag here lets processNextPermission continue. After a denial the
        // chain stops, because nothing else calls it in that case.
        permissionLaunched = false;

        if (requestCode == Permission_carmera_Code) {
            if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.prompt_camera)
                        .setCancelable(false)
                        .setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The "package:" URI opens this app's own details page; if no
                                    // activity handles it, the general applications list opens
                                    // instead.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
                                            setData(Uri.parse("package:" + getActivity().getPackageName()));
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
                                // Declining resets the chain so the next scanner tap starts again
                                // from the camera.
                                mCurrentIndex = 0;
                            }
                        })
                        .create()
                        .show();
            } else {
                // Example with camera and location both missing. The tap requests the camera and
                // mCurrentIndex becomes 1. Granting it lands here, the location request is sent
                // and the index becomes 2. Granting that makes processNextPermission call
                // checkPermission, which opens the scanner.
                processNextPermission();
            }
        } else if (requestCode == Permission_Location_Code) {
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.prompt_location)
                        .setCancelable(false)
                        .setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
                                            setData(Uri.parse("package:" + getActivity().getPackageName()));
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
                            // Declining leaves mCurrentIndex at the end of the array. The next
                            // scanner tap therefore goes straight to checkPermission, which finds
                            // location still missing and restarts the chain from index 0.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
            } else {
                processNextPermission();
            }
        }
    }

    /**
     * Final gate of the chain. It scans every entry whose mPromptFlag is true, and the first one
     * still not granted resets the index and restarts processNextPermission. If all are granted it
     * opens the scanner, but only when a tap started the chain; with scanSelectFlag false it does
     * nothing.
     */
    private void checkPermission() {
        boolean result = true;

        for (int i = 0; i < mRequiredPermissions.length; i++) {
            PermissionPrompt prompt = mRequiredPermissions[i];

            if ((ContextCompat.checkSelfPermission(getActivity(), prompt.mPermission)
                    != PackageManager.PERMISSION_GRANTED) && prompt.mPromptFlag == true) {
                result = false;
                mCurrentIndex = 0;
                processNextPermission();
                break;
            }
        }

        if(result && scanSelectFlag) {
            // Disabled before launching so that a second tap cannot start another scanner;
            // onResume enables it again.
            this.btnScan.setEnabled(false);
            CommonUtil.sendTimeLogData("Time2", "", "");
            Intent intent = new Intent(getActivity(), ScanViewActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Walks mRequiredPermissions from mCurrentIndex and skips granted entries. At the first
     * missing entry it sets permissionLaunched, sends a single-permission request and stops,
     * leaving the index one past that entry. When the walk reaches the end with nothing pending,
     * it hands over to checkPermission. With both permissions already granted, one call moves the
     * index from 0 to 2 and calls checkPermission.
     */
    private void processNextPermission(){
        // request the missing permissions one at a time
        while (mCurrentIndex < mRequiredPermissions.length && !permissionLaunched) {
            PermissionPrompt prompt = mRequiredPermissions[mCurrentIndex];

            final String[] PERMISSIONS_INITIAL = {
                    prompt.mPermission
            };

            if (ContextCompat.checkSelfPermission(getActivity(), prompt.mPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionLaunched = true;
                requestPermission(PERMISSIONS_INITIAL, prompt.mPromptCode);
            }

            // Incremented even after a request is launched, so the result handler's next call
            // starts at the following permission.
            mCurrentIndex++;
        }

        if (mCurrentIndex == mRequiredPermissions.length && permissionLaunched == false) {
            checkPermission();
        }
    }

    private void requestPermission(String[] permission, int code){
        // Uses the fragment's own requestPermissions, so the answer is delivered to this
        // fragment's onRequestPermissionsResult.
        requestPermissions(permission, code);
    }

    /**
     * Permissions are requested in array order, camera first and then fine location. Both have a
     * true flag, so checkPermission requires both.
     */
    private final PermissionPrompt[] mRequiredPermissions = new PermissionPrompt[] {
            new PermissionPrompt(Manifest.permission.CAMERA,
                    R.string.prompt_camera, Permission_carmera_Code, true),
            new PermissionPrompt(Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.prompt_location, Permission_Location_Code, true),
    };

    /**
     * Pairs a manifest permission with its prompt message resource, its request code, and whether
     * checkPermission treats it as required.
     */
    private static class PermissionPrompt {
        final String mPermission;
        final int mPromptRes;
        final int mPromptCode;
        boolean mPromptFlag;

        PermissionPrompt(String permission, int promptRes, int promptCode, boolean promptFlag) {
            mPermission = permission;
            mPromptRes = promptRes;
            mPromptCode = promptCode;
            mPromptFlag = promptFlag;
        }
    }
}
