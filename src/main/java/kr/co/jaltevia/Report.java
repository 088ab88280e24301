/*
 * Collects a report with two required photos, a merchant, an email, optional serial, contract and
 * comment fields and a consent box, then sends it to a server in two stages, each with a fallback.
 * Each photo slot is filled from the gallery or the camera. The chosen image is recompressed as a
 * JPEG into the cache dir, and that copy's path is kept in img1_path or img2_path for the upload
 * to read. Submitting validates the form, builds a JSON object from a copy of CommonUtil.baseInfo,
 * shows a blocking overlay and starts ReportFail_1, whose reply picks ReportFail_2 or
 * ReportFail_1_FailOver. ReportFail_2 posts the JSON and both images as multipart and falls back
 * to ReportFail_2_FailOver. The same values object is passed down the chain and gains a db_key on
 * the way, and the cache dir is emptied when the activity is destroyed.
 */
package kr.co.jaltevia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.khoiron.actionsheets.ActionSheet;
import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.jaltevia.util.CommonUtil;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the focus listener of the five text fields only, so onFocusChange casts every view
 * it receives to EditText.
 */
public class Report extends AppCompatActivity implements View.OnFocusChangeListener{
    private final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 999;
    private final static int GET_CARMERA_IMAGE = 400;
    /**
     * Serves both as the permission request code from the upper slot and as its gallery pick code;
     * onRequestPermissionsResult and onActivityResult both map it to the upper slot.
     */
    private final static int GET_UP_IMG = 200;
    /**
     * Camera code for the upper slot; onActivityResult reads the photo from mCurrentPhotoPath, not
     * from the result Intent.
     */
    private final static int Capture_UP_IMG = 201;
    /**
     * Lower-slot counterpart of GET_UP_IMG, used for both the permission request and the gallery
     * pick.
     */
    private final static int GET_DOWN_IMG = 300;
    private final static int Capture_DOWN_IMG = 301;
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 9999;
    private EditText edtPurchage, edtEmail, edtSerial, edtContract, edtComment;
    private TextView txtEmail_info;
    /**
     * Path of the last file named by createImageFile. It is one field for both slots, so only the
     * most recent capture can be read back.
     */
    String mCurrentPhotoPath;
    private ScrollView mainScroll;
    /**
     * img1_path and img2_path hold each slot's cache-copy path and are null when the slot is
     * empty; submission requires both. The get_ fields are overwritten from intent extras and may
     * become null.
     */
    private String img1_path, img2_path, get_uid = "", get_status = "", get_source = "";
    private CheckBox chk_agreement;
    Window window;
    /**
     * Created anew on each valid submit and dismissed from the tasks' onPostExecute methods.
     */
    private Dialog mProgressDialog;
    InputMethodManager imm;

    private Button btnSubmit, btn_view_agreement;
    private ImageButton btn_delete_1, btn_delete_2;
    private ImageView imgUp, imgDown;
    /**
     * FileProvider Uri handed to the camera as its output target.
     */
    Uri imageUri;


    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        CommonUtil.setLanguage(Report.this);

        // An absent extra leaves its field null; the submit path treats null and empty alike
        // through TextUtils.isEmpty.
        Intent intent = getIntent();
        get_uid = intent.getStringExtra("uid");
        get_status = intent.getStringExtra("status");
        get_source = intent.getStringExtra("source");

        mainScroll = findViewById(R.id.mainScroll);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        edtPurchage = findViewById(R.id.edtPurchage);
        // All five fields share onFocusChange, which reruns checkSubmit on every focus gain or
        // loss.
        edtPurchage.setOnFocusChangeListener(this);
        edtEmail = findViewById(R.id.edtEmail);
        edtEmail.setOnFocusChangeListener(this);
        edtSerial = findViewById(R.id.edtSerial);
        edtSerial.setOnFocusChangeListener(this);
        edtContract = findViewById(R.id.edtContract);
        edtContract.setOnFocusChangeListener(this);
        edtComment = findViewById(R.id.edtComment);
        edtComment.setOnFocusChangeListener(this);

        chk_agreement = findViewById(R.id.chkPrivacy);
        // The return value is ignored here; the call matters only for revealing the email hint
        // when the address is invalid.
        chk_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSubmit();
            }
        });

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view-> finish());

        btn_view_agreement = findViewById(R.id.btnPrivacy);
        // ORs in the underline flag so the paint flags already on the button stay set.
        btn_view_agreement.setPaintFlags(btn_view_agreement.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btn_view_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Report.this, liceseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        txtEmail_info = findViewById(R.id.txtEmail_info);

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setEnabled(true);
        btnSubmit.setOnClickListener(view -> {

            // Disabled at once so repeated taps cannot start a second chain. Each validation
            // failure below turns it back on, as do onResume and ReportFail_1's reply.
            btnSubmit.setEnabled(false);

            imm.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
            // Posted with zero delay on the main looper, so validation runs after this click
            // handler returns.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(Report.this);
                // Checks run in a fixed order: slot 1 image, slot 2 image, merchant, email
                // present, email format, consent. The first failure shows a single dialog,
                // re-enables the button and returns. Its OK either scrolls the form back to the
                // top or focuses the field.
                if (img1_path == null) {
                    builder.setMessage(getResources().getString(R.string.fakereport_alert_img1))
                            .setPositiveButton(R.string.network_err_ok, (dialog, which) -> mainScroll.scrollTo(0, 0)).create().show();
                    btnSubmit.setEnabled(true);
                    return;
                } else if (img2_path == null) {
                    builder.setMessage(getResources().getString(R.string.fakereport_alert_img2))
                            .setPositiveButton(R.string.network_err_ok, (dialog, which) -> mainScroll.scrollTo(0, 0)).create().show();
                    btnSubmit.setEnabled(true);
                    return;
                } else if (edtPurchage.getText().length() == 0) {
                    builder.setMessage(getResources().getString(R.string.fakereport_alert_merchant))
                            .setPositiveButton(R.string.network_err_ok, (dialog, which) -> edtPurchage.requestFocus()).create().show();
                    btnSubmit.setEnabled(true);
                    return;
                } else if (edtEmail.getText().length() == 0) {
                    builder.setMessage(getResources().getString(R.string.fakereport_alert_email))
                            .setPositiveButton(R.string.network_err_ok, (dialog, which) -> edtEmail.requestFocus()).create().show();
                    btnSubmit.setEnabled(true);
                    return;
                } else {
                    edtEmail.setText(edtEmail.getText().toString().replaceAll(" ", "").trim());
                    if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText()).matches()) {
                        txtEmail_info.setVisibility(View.VISIBLE);
                        builder.setMessage(getResources().getString(R.string.fakereport_alert_email_valid))
                                .setPositiveButton(R.string.network_err_ok, (dialog, which) -> edtEmail.requestFocus()).create().show();
                        btnSubmit.setEnabled(true);
                        return;
                    } else if(chk_agreement.isChecked() == false){
                        builder.setMessage(getResources().getString(R.string.fakereport_alert_chk_agree))
                                .setPositiveButton(R.string.network_err_ok, (dialog, which) -> chk_agreement.requestFocus()).create().show();
                        btnSubmit.setEnabled(true);
                        return;
                    }else {
                        // The merchant, email and consent checks above have all passed on this
                        // branch, so checkSubmit returns true here.
                        if (checkSubmit()) {
                            JSONObject values = new JSONObject();
                            String u_id = "", result = "", source = "";
                            try {
                                // Missing extras stay as the empty strings declared above.
                                if(!TextUtils.isEmpty(get_uid)) {
                                    u_id = get_uid;
                                }
                                if(!TextUtils.isEmpty(get_status)) {
                                    result = get_status;
                                }
                                if(!TextUtils.isEmpty(get_source)) {
                                    source = get_source;
                                }
                            }catch (NullPointerException e){
                                e.printStackTrace();
                            }

                            try {
                                // A copy of CommonUtil.baseInfo, so each submission sends only
                                // its own fields on top of the base info.
                                values = new JSONObject(CommonUtil.baseInfo.toString());
                                // Optional fields are added only when non-empty, so a blank field
                                // shows up as an absent key rather than an empty value.
                                if (!TextUtils.isEmpty(edtEmail.getText())) {
                                    values.put("email", edtEmail.getText());
                                }
                                if (!TextUtils.isEmpty(edtPurchage.getText())) {
                                    values.put("merchant", edtPurchage.getText());
                                }
                                if (!TextUtils.isEmpty(edtSerial.getText())) {
                                    values.put("serial", edtSerial.getText());
                                }
                                if (!TextUtils.isEmpty(edtComment.getText())) {
                                    values.put("comment", edtComment.getText());
                                }
                                if (!TextUtils.isEmpty(edtContract.getText())) {
                                    values.put("contract", edtContract.getText());
                                }
                                // Without a uid extra, CommonUtil.fail_report_uid is sent. result
                                // and source are always put, as empty strings when their extras
                                // were missing.
                                if(!TextUtils.isEmpty(u_id)) {
                                    values.put("uid", u_id);
                                }else{
                                    values.put("uid",CommonUtil.fail_report_uid);
                                }
                                values.put("result", result);
                                values.put("source", source);
                                values.put("SERVER_UNIQUE_ID", CommonUtil.serverKey);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A non-cancelable, untitled overlay with a transparent window
                            // background; it blocks the form until a task in the chain dismisses
                            // it.
                            mProgressDialog = new Dialog(Report.this);
                            View mProgressView = LayoutInflater.from(Report.this).inflate(R.layout.dialog_loading_overlay, null);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            mProgressDialog.setContentView(mProgressView);
                            mProgressDialog.show();
                            btnSubmit.setEnabled(false);
                            btn_view_agreement.setEnabled(false);
                            // Stage one: ReportFail_1 sends values to fake_report1_url and chooses
                            // the next task from its reply.
                            new ReportFail_1(CommonUtil.fake_report1_url, values).execute();

                            // Called right after the task is started, so it runs whatever the
                            // outcome of the send.
                            CommonUtil.sendTimeLogData("Time7","","FailReport");

                        }
                    }
                }
            }, 0);
        });

        btn_delete_1 = findViewById(R.id.btn_upimg_del);
        // Clearing a slot nulls its path, which makes the next submit stop at the image check. The
        // cache copy stays on disk until onDestroy. imgUp is assigned further down, but this
        // lambda only runs on a click, after onCreate has finished.
        btn_delete_1.setOnClickListener(view -> {
            img1_path = null;
            imgUp.setImageDrawable(null);
            btn_delete_1.setVisibility(View.INVISIBLE);
        });

        btn_delete_2 = findViewById(R.id.btn_downimg_del);
        btn_delete_2.setOnClickListener(view -> {
            img2_path = null;
            imgDown.setImageDrawable(null);
            btn_delete_2.setVisibility(View.INVISIBLE);
        });

        imgUp = findViewById(R.id.imgUp);
        imgUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23 and up, a missing storage permission triggers a request with
                // GET_UP_IMG as the code and returns. onRequestPermissionsResult then opens the
                // same sheet for the upper slot.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Report.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Report.this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                GET_UP_IMG);
                        return;
                    }
                }
                ArrayList<String> data = new ArrayList<>();
                data.add(getString(R.string.btnPicGallery));
                data.add(getString(R.string.btnPicCamera));
                new ActionSheet(Report.this, data)
                        .hideTitle()
                        .setFontData(R.font.notosanscjkkr_regular)
                        .setFontCancelTitle(R.font.notosanscjkkr_regular)
                        .setFontTitle(R.font.notosanscjkkr_regular)
                        .setSizeTextCancel(13)
                        .setSizeTextData(13)
                        .setSizeTextTitle(13)
                        .setCancelTitle(getResources().getString(R.string.btnPicCancel))
                        .setColorTitle(getResources().getColor(R.color.black))
                        .setColorTitleCancel(getResources().getColor(R.color.black))
                        .setColorData(getResources().getColor(R.color.black))
                        .create(new ActionSheetCallBack() {
                            @Override
                            public void data(String data, int tag) {
                                // Tag 0 is the gallery entry and tag 1 the camera entry, in the
                                // order they were added to data.
                                switch (tag) {
                                    // Gallery
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                        // The picked image comes back in onActivityResult under
                                        // GET_UP_IMG.
                                        startActivityForResult(intent, GET_UP_IMG);
                                        break;
                                    // Camera
                                    case 1:
                                        captureCamera(Capture_UP_IMG);
                                        break;
                                }
                            }
                        });

            }
        });

        imgDown = findViewById(R.id.imgDown);
        imgDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission gate as the upper slot, but with GET_DOWN_IMG, so the reopened
                // sheet targets the lower slot.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Report.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Report.this.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                GET_DOWN_IMG);
                        return;
                    }
                }
                ArrayList<String> data = new ArrayList<>();
                data.add(getString(R.string.btnPicGallery));
                data.add(getString(R.string.btnPicCamera));
                new ActionSheet(Report.this, data)
                        .hideTitle()
                        .setFontData(R.font.notosanscjkkr_regular)
                        .setFontCancelTitle(R.font.notosanscjkkr_regular)
                        .setFontTitle(R.font.notosanscjkkr_regular)
                        .setSizeTextCancel(13)
                        .setSizeTextData(13)
                        .setSizeTextTitle(13)
                        .setCancelTitle(getResources().getString(R.string.btnPicCancel))
                        .setColorTitle(getResources().getColor(R.color.black))
                        .setColorTitleCancel(getResources().getColor(R.color.black))
                        .setColorData(getResources().getColor(R.color.black))
                        .create(new ActionSheetCallBack() {
                            @Override
                            public void data(String data, int tag) {
                                switch (tag) {
                                    // Gallery
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                        startActivityForResult(intent, GET_DOWN_IMG);
                                        break;
                                    // Camera
                                    case 1:
                                        captureCamera(Capture_DOWN_IMG);
                                        break;
                                }
                            }
                        });
            }
        });
    }

    /**
     * Returns true only if the merchant is non-empty, the email is non-empty and matches the email
     * pattern once spaces are stripped, and consent is checked. Each test runs only while check is
     * still true, so the hint appears only when merchant and email are both filled. Unlike the
     * submit path, this neither rewrites the field nor hides the hint.
     */
    public boolean checkSubmit() {
        boolean check = true;
        if (edtPurchage.getText().length() == 0) {
            check = false;
        }

        if (check && edtEmail.getText().length() == 0) {
            check = false;
        }

        if (check && !Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString().replaceAll(" ", "").trim()).matches()) {
            txtEmail_info.setVisibility(View.VISIBLE);
            check = false;
        }

        if (check && (!chk_agreement.isChecked())) {
            check = false;
        }

        return check;
    }

    @Override
    protected void onResume(){
        super.onResume();
        CommonUtil.setLanguage(Report.this);
        // Re-enables submit on every return to this screen, for example after the license page or
        // a picker closes.
        btnSubmit.setEnabled(true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText edtView = (EditText)v;
        if(hasFocus){
            // Forces the soft keyboard open whenever a field gains focus.
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }else{
            if(edtView.getId() == R.id.edtEmail) {
                // On leaving the email field, spaces are stripped and written back. A valid
                // address hides the hint and resets the box background; an invalid one shows the
                // hint.
                edtEmail.setText(edtEmail.getText().toString().replaceAll(" ", "").trim());
                if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText()).matches()) {
                    txtEmail_info.setVisibility(View.VISIBLE);
                }else{
                    txtEmail_info.setVisibility(View.GONE);
                    edtView.setBackgroundResource(R.drawable.rounded_box_report);
                }
            }else {
                edtView.setBackgroundResource(R.drawable.rounded_box_report);
            }
        }
        // Runs on both gain and loss of focus; only its hint side effect matters here.
        checkSubmit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission's current state rather than grantResults. Any request code reaches
        // this point: a granted permission opens the sheet, and a denial leaves the screen
        // unchanged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Reopen the picker for the image slot that asked for the permission
            final int pickCode = requestCode == GET_DOWN_IMG ? GET_DOWN_IMG : GET_UP_IMG;
            // Any code other than GET_DOWN_IMG maps to the upper slot's codes.
            final int captureCode = requestCode == GET_DOWN_IMG ? Capture_DOWN_IMG : Capture_UP_IMG;
            ArrayList<String> data = new ArrayList<>();
            data.add(getString(R.string.btnPicGallery));
            data.add(getString(R.string.btnPicCamera));
            new ActionSheet(Report.this, data)
                    .hideTitle()
                    .setFontData(R.font.notosanscjkkr_regular)
                    .setFontCancelTitle(R.font.notosanscjkkr_regular)
                    .setFontTitle(R.font.notosanscjkkr_regular)
                    .setSizeTextCancel(13)
                    .setSizeTextData(13)
                    .setSizeTextTitle(13)
                    .setCancelTitle(getResources().getString(R.string.btnPicCancel))
                    .setColorTitle(getResources().getColor(R.color.black))
                    .setColorTitleCancel(getResources().getColor(R.color.black))
                    .setColorData(getResources().getColor(R.color.black))
                    .create(new ActionSheetCallBack() {
                        @Override
                        public void data(String data, int tag) {
                            switch (tag) {
                                // Gallery
                                case 0:
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    startActivityForResult(intent, pickCode);
                                    break;
                                // Camera
                                case 1:
                                    captureCamera(captureCode);
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * With external storage mounted, this launches the camera to write into a new cache file, and
     * the photo returns under tag. If no camera app resolves or the file cannot be named, nothing
     * starts. Without mounted storage it opens the gallery picker under the same tag.
     */
    private  void captureCamera(int tag) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;

            if (intent.resolveActivity(getPackageManager())!=null) {
                try {
                    photoFile = createImageFile();
                } catch(IOException ex) {
                    Log.e("captureCamera Error", ex.toString());
                }

                if(photoFile != null) {
                    // The FileProvider authority is the package name, so the manifest's provider
                    // must declare that authority and a path covering the cache dir.
                    imageUri = FileProvider.getUriForFile(Report.this, getPackageName(),photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
                    startActivityForResult(intent,tag);
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, tag);
        }
    }

    /**
     * Builds a new bitmap rotated by angle degrees through a matrix, with filtering enabled.
     */
    private Bitmap rotate(Bitmap in, float angle)
    {
        Matrix mat = new Matrix();
        mat.postRotate(angle);
        return Bitmap.createBitmap(in,0,0,in.getWidth(),in.getHeight(),mat,true);
    }

    /**
     * The name comes from a second-resolution clock, as in JPEG_yyyyMMdd_HHmmss.jpg. Only the path
     * is recorded in mCurrentPhotoPath; the file itself is written by the camera app.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File image = new File(getCacheDir(), imageFileName);

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Sums getTop for the view and each ancestor below scrollView to get its offset within the
     * scroll content, then smooth-scrolls there after 200 ms. Example: a field with top 40 inside
     * a container with top 300 that is the scroll's direct child gives 340.
     */
    public static void scrollToView(final View view, final ScrollView scrollView, final int finalCount) {
        /**
         * 종료조건 :
         * 1. view가 null인 경우 : 최상위 까지 전파되었지만, 중간에 null인 경우를 대비하여
         * 2. view가 scrollView와 같은 경우 : 즉 같은 부모를 가진 계층구조에 속한 경우
         */
        if (view != null && view != scrollView) {
            int newFinalCount = finalCount + view.getTop();

            scrollToView((View) view.getParent(), scrollView, newFinalCount);
        } else if (scrollView != null) {
            // Handler() binds to the calling thread's looper, so this must be called from a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, finalCount);
                }
            }, 200);
        }
    }

    /**
     * Returns the DATA column of the first row when a cursor comes back, and otherwise the Uri's
     * own path. ContentResolver gives no cursor for Uris without the content scheme, so the file
     * Uris of camera shots and the scheme-less cache Uris from getImageUri resolve to their file
     * paths.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        String real_path = "";
        if (cursor == null) {
            real_path = contentUri.getPath();
        } else {
            try {
                // Only the first row is read, and the cursor is closed in finally whether or not
                // the read succeeds.
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                real_path = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
        return real_path;
    }

    /**
     * The name keeps its leading slash: "/x/y/pic.jpg" gives "/pic.jpg". The bitmap is saved under
     * that name as a JPEG in the cache, and a Uri of cacheDir + "/pic.jpg" is returned: a plain
     * path with no scheme. A path with no slash makes substring throw, and so does a bitmap that
     * cannot be loaded or saved; the callers in onActivityResult catch it.
     */
    public Uri getImageUri(Activity inContext, Uri inUri) {
        Bitmap bitmap;
        String imgName = getRealPathFromURI(inUri);
        imgName = imgName.substring(imgName.lastIndexOf("/"));
        try {
            // The image is decoded at full size through the content resolver before it is
            // recompressed.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), inUri);
            saveBitmapToJpeg(bitmap, imgName);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return Uri.parse(this.getCacheDir() + imgName);
    }

    /**
     * Returns the text after the last slash of the DATA column, so "/a/b/c.jpg" gives "c.jpg",
     * whereas getImageUri keeps the slash. managedQuery ties the cursor to this activity, which is
     * why it is not closed here.
     */
    public String getImageNameToUri(Uri data)
    {
        String[] imgName = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(data, imgName, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        String nameInPhon  = cursor.getString(columnIndex);
        String name        = nameInPhon.substring(nameInPhon.lastIndexOf("/") + 1);

        return name;
    }


    /**
     * Quality 100. A failure to write the file is thrown as IOException.
     */
    public void saveBitmapToJpeg(Bitmap bitmap, String name) throws IOException {
        File tempFile = new File(this.getCacheDir(), name);
        try {
            // For an existing file, createNewFile just returns false and the stream overwrites it.
            tempFile.createNewFile();
            FileOutputStream out = new FileOutputStream(tempFile);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed before the compress result is checked, so the file is released
            // on both outcomes. The IOException thrown for a false result is wrapped again by the
            // catch below and becomes the cause.
            out.close();
            if (!written) {
                throw new IOException("JPEG not written: " + name);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }


    /**
     * Writes a WebP copy at quality 100 into the cache under name. Any failure is printed and
     * swallowed, and the bitmap passed in is returned either way.
     */
    public Bitmap saveBitmapToWebP(Bitmap bitmap, String name) {
        File tempFile = new File(this.getCacheDir(), name);
        try {
            tempFile.createNewFile();
            FileOutputStream out = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
            out.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled picker or camera leaves both slots as they
        // were. Each branch first copies the image into the cache, then shows the original Uri in
        // the preview, reveals the delete button and stores the copy's path. If the copy throws,
        // none of that happens and the slot stays unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        if (resultCode == RESULT_OK) {
            if (requestCode == GET_UP_IMG) {
                try {
                    // The gallery returns a content Uri. A null data Intent throws here and is
                    // caught like any other failure.
                    uri = data.getData();
                    Uri resizeUri = getImageUri(Report.this, uri);
                    imgUp.setImageURI(uri);
                    btn_delete_1.setVisibility(View.VISIBLE);
                    img1_path = getRealPathFromURI(resizeUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == GET_DOWN_IMG) {
                try {
                    uri = data.getData();
                    Uri resizeUri = getImageUri(Report.this, uri);
                    imgDown.setImageURI(uri);
                    btn_delete_2.setVisibility(View.VISIBLE);
                    img2_path = getRealPathFromURI(resizeUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (requestCode == Capture_UP_IMG) {
                        // The camera returns no Uri, so the photo is read from mCurrentPhotoPath.
                        // getImageUri recompresses it under the same name, for example
                        // cacheDir/JPEG_<stamp>.jpg. That overwrites the camera's file with the
                        // JPEG copy, and the same path becomes img1_path.
                        uri = Uri.fromFile(new File(mCurrentPhotoPath));
                        Uri resizeUri = getImageUri(Report.this, uri);
                        imgUp.setImageURI(uri);
                        btn_delete_1.setVisibility(View.VISIBLE);
                        img1_path = getRealPathFromURI(resizeUri);
                    } else if (requestCode == Capture_DOWN_IMG) {
                        // Same as the upper capture but for the lower slot; both read the single
                        // mCurrentPhotoPath field.
                        uri = Uri.fromFile(new File(mCurrentPhotoPath));
                        Uri resizeUri = getImageUri(Report.this, uri);
                        imgDown.setImageURI(uri);
                        btn_delete_2.setVisibility(View.VISIBLE);
                        img2_path = getRealPathFromURI(resizeUri);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes every file under the cache dir, including the copies the upload read and any
        // camera shots; directories themselves are kept.
        clearCache();
    }

    private void clearCache(){
        File cacheDir = this.getCacheDir();
        if (cacheDir == null || !cacheDir.isDirectory())
            return;

        clearSubCacheFiles(cacheDir);
    }

    /**
     * 재귀호출을 통해 sub디렉토리까지 모두 삭제한다.
     */
    private void clearSubCacheFiles(File cacheDir) {
        // Stops on null or a plain file. For a directory, it deletes each file and descends into
        // each subdirectory.
        if(cacheDir == null || cacheDir.isFile()) return;

        for(File absoluteDir : cacheDir.listFiles()){
            if(absoluteDir.isFile()){
                if(absoluteDir.exists())
                    absoluteDir.delete();
            }
            else
                clearSubCacheFiles(absoluteDir);
        }
    }

    /**
     * Stage one: posts values through CommonUtil.getDataFailOver1 off the main thread, then starts
     * either the upload or the stage-one fallback from the reply. The overlay stays up across this
     * hand-off.
     */
    public class ReportFail_1 extends AsyncTask<Void, Void, String>{
        ArrayList<String> uploadImages = new ArrayList<>();
        String urlString;
        JSONObject values;

        ReportFail_1(String url, JSONObject jsonData) {
            this.urlString = url;
            this.values = jsonData;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = CommonUtil.getDataFailOver1(Report.this, urlString,values);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Submit is re-enabled as soon as stage one answers, whatever the outcome.
            btnSubmit.setEnabled(true);
            CommonUtil.consoleLog(result);
            try {
                // The reply is expected to be a JSON array whose first element is itself JSON
                // text; getString(0) yields that text, which is then parsed as an object.
                JSONArray jsonarray = new JSONArray(result);
                JSONObject response = new JSONObject(jsonarray.getString(0));
                // A missing db_key reads as "", which is not "0", so the chain also proceeds in
                // that case with an empty db_key. The key is added to this submission's values
                // object that the upload sends.
                if(!response.optString("db_key","").equalsIgnoreCase("0")){
                    values.put("db_key",response.optString("db_key",""));
                    new ReportFail_2(CommonUtil.fake_report3_url, values).execute();
                }else{
                    // A db_key of "0" sends the same values to the stage-one fallback at
                    // fake_report2_url.
                    new ReportFail_1_FailOver(CommonUtil.fake_report2_url, values).execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that does not parse goes to the same fallback, as does a
                // NullPointerException.
                new ReportFail_1_FailOver(CommonUtil.fake_report2_url, values).execute();
            } catch (NullPointerException e){
                new ReportFail_1_FailOver(CommonUtil.fake_report2_url, values).execute();
            }

        }
    }

    /**
     * Stage-one fallback: sends the same values through CommonUtil.getDataFailOver2. It dismisses
     * the overlay as soon as it answers, so an upload it starts runs without the overlay. It has
     * no further retry.
     */
    public class ReportFail_1_FailOver extends AsyncTask<Void, Void, String> {
        String urlString;
        JSONObject values;

        ReportFail_1_FailOver(String url, JSONObject jsonData) {
            this.urlString = url;
            this.values = jsonData;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = CommonUtil.getDataFailOver2(Report.this, urlString,values);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            CommonUtil.consoleLog(result);
            try {
                JSONArray jsonarray = new JSONArray(result);
                JSONObject response = new JSONObject(jsonarray.getString(0));
                // Same db_key rule as in ReportFail_1, but the alternative here is the failure
                // alert instead of another attempt.
                if(!response.optString("db_key","").equalsIgnoreCase("0")){
                    values.put("db_key",response.optString("db_key",""));
                    new ReportFail_2(CommonUtil.fake_report3_url,values).execute();
                }else{
                    CommonUtil.GeneralErrorAlertDiaLog(Report.this, R.string.fakereport_alert_result_fail);
                }
            } catch (JSONException | NullPointerException e) {
                CommonUtil.GeneralErrorAlertDiaLog(Report.this, R.string.fakereport_alert_result_fail);
            }

        }
    }

    /**
     * Upload stage: sends values, now carrying db_key, together with the slot images as one
     * multipart request to CommonUtil.getServerAddr() plus urlString, then checks file_result in
     * the reply. On failure it retries through ReportFail_2_FailOver with the same URL path.
     */
    public class ReportFail_2 extends AsyncTask<Void, Void, String> {
        ArrayList<String> uploadImages = new ArrayList<>();
        String urlString;
        JSONObject values;

        ReportFail_2(String url, JSONObject jsonData) {
            this.urlString = url;
            this.values = jsonData;
            CommonUtil.consoleLog(jsonData.toString());
            // Image paths are read when the task is constructed, slot one before slot two, and a
            // null path is skipped.
            if (img1_path != null) {
                uploadImages.add(img1_path);
            }
            if (img2_path != null) {
                uploadImages.add(img2_path);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String attachmentName = "base_info";
            String crlf = "\r\n";
            String twoHyphens = "--";
            // This boundary marks every part and matches the one named in Content-Type below.
            String boundary = "******";
            HttpURLConnection conn = null;
            DataOutputStream outputStream;
            BufferedReader in;
            // Stays empty if any step below throws. new JSONArray("") then fails in onPostExecute,
            // which routes the flow to the fallback.
            String resp = "";
            try {
                URL repUrl = new URL(CommonUtil.getServerAddr()+urlString);
                conn = (HttpURLConnection) repUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                // Body order: an opening boundary and the base_info part with values.toString(),
                // then a second boundary line. Each image then adds a CRLF and boundary, an
                // uploaded_file[] header, its bytes and a closing boundary line. The filename is
                // the text after the last slash, so ".../cache/JPEG_<stamp>.jpg" is sent as
                // "JPEG_<stamp>.jpg".
                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName +  "\"" + crlf);
                outputStream.writeBytes(crlf);
                outputStream.writeUTF(values.toString());
                outputStream.writeBytes(crlf);

                outputStream.writeBytes(twoHyphens + boundary + crlf);

                for(int i = 0; i < uploadImages.size(); i++) {
                    outputStream.writeBytes(crlf + twoHyphens + boundary + crlf);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file[]\"; filename=\"" + uploadImages.get(i).substring(uploadImages.get(i).lastIndexOf("/")+1) + "\"" + crlf);
                    outputStream.writeBytes(crlf);

                    FileInputStream imageInputStream = new FileInputStream(uploadImages.get(i));

                    int bytesAvailable = imageInputStream.available();

                    int maxBufferSize = 1024;
                    // Each file is streamed in chunks of at most 1024 bytes, sized from
                    // available().
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = imageInputStream.read(buffer, 0, bufferSize);
                    Log.d("Test", "image byte is " + bytesRead);

                    // read image
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = imageInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = imageInputStream.read(buffer, 0, bufferSize);
                    }

                    imageInputStream.close();
                    outputStream.writeBytes(crlf);
                    outputStream.writeBytes(crlf + twoHyphens + boundary + crlf);
                }

                outputStream.flush();

                // Only the first line of the server's reply is read and returned.
                InputStream is = conn.getInputStream();
                in = new BufferedReader( new InputStreamReader( is, StandardCharsets.UTF_8));
                resp = in.readLine();

                outputStream.close();
                is.close();
                conn.disconnect();
            } catch (Exception e){
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            CommonUtil.consoleLog(result);
            try {
                JSONArray jsonarray = new JSONArray(result);
                JSONObject response = new JSONObject(jsonarray.getString(0));

                // file_result holds JSON text that is parsed again, and its result must be "1" for
                // success.
                JSONObject findResult = new JSONObject(response.getString("file_result"));
                if(findResult.optString("result","").equalsIgnoreCase("1")) {
                    mProgressDialog.dismiss();
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Shown through a zero-delay post on the main looper; tapping OK finishes the
                    // activity.
                    handler.postDelayed(() -> {
                        new AlertDialog.Builder(Report.this)
                                .setMessage(getResources().getString(R.string.fakereport_alert_result_ok))
                                .setPositiveButton(R.string.network_err_ok, (dialog, which) -> finish()).create().show();
                    }, 0);

                } else {
                    new ReportFail_2_FailOver(CommonUtil.fake_report3_url,values).execute();
                }
            } catch (JSONException e) {
                new ReportFail_2_FailOver(CommonUtil.fake_report3_url,values).execute();
            } finally {
                // finally dismisses the overlay on every outcome, so a ReportFail_2_FailOver
                // started above runs with the form unblocked.
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * The same multipart upload as ReportFail_2, addressed to CommonUtil.fail_over_server. Image
     * paths are read again at construction. It has no further fallback, so any failure ends in the
     * general error alert.
     */
    public class ReportFail_2_FailOver extends AsyncTask<Void, Void, String> {
        ArrayList<String> uploadImages = new ArrayList<>();
        String urlString;
        JSONObject values;

        ReportFail_2_FailOver(String url, JSONObject jsonData) {
            this.urlString = url;
            this.values = jsonData;
            CommonUtil.consoleLog(jsonData.toString());
            if (img1_path != null) {
                uploadImages.add(img1_path);
            }
            if (img2_path != null) {
                uploadImages.add(img2_path);
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            String attachmentName = "base_info";
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary =  "******";
            HttpURLConnection conn = null;
            DataOutputStream outputStream;
            BufferedReader in;
            String resp = "";
            try {
                // Only the base address differs from ReportFail_2; urlString is the same
                // fake_report3_url.
                URL repUrl = new URL(CommonUtil.fail_over_server +urlString);
                conn = (HttpURLConnection) repUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName +  "\"" + crlf);
                outputStream.writeBytes(crlf);
                outputStream.writeUTF(values.toString());
                outputStream.writeBytes(crlf);

                outputStream.writeBytes(twoHyphens + boundary + crlf);

                for(int i = 0; i < uploadImages.size(); i++) {
                    outputStream.writeBytes(crlf + twoHyphens + boundary + crlf);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file[]\"; filename=\"" + uploadImages.get(i).substring(uploadImages.get(i).lastIndexOf("/")+1) + "\"" + crlf);
                    outputStream.writeBytes(crlf);

                    FileInputStream imageInputStream = new FileInputStream(uploadImages.get(i));

                    int bytesAvailable = imageInputStream.available();

                    int maxBufferSize = 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = imageInputStream.read(buffer, 0, bufferSize);
                    Log.d("Test", "image byte is " + bytesRead);

                    // read image
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = imageInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = imageInputStream.read(buffer, 0, bufferSize);
                    }

                    imageInputStream.close();
                    outputStream.writeBytes(crlf);
                    outputStream.writeBytes(crlf + twoHyphens + boundary + crlf);
                }

                outputStream.flush();

                InputStream is = conn.getInputStream();
                in = new BufferedReader( new InputStreamReader( is, StandardCharsets.UTF_8));
                resp = in.readLine();

                outputStream.close();
                is.close();
                conn.disconnect();
            } catch (Exception e){
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            try {
                JSONArray jsonarray = new JSONArray(result);
                JSONObject response = new JSONObject(jsonarray.getString(0));

                // Success requires file_result.result to be "1", as in ReportFail_2; anything else
                // shows the failure alert.
                JSONObject findResult = new JSONObject(response.getString("file_result"));
                if(findResult.optString("result","").equalsIgnoreCase("1")) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        new AlertDialog.Builder(Report.this)
                                .setMessage(getResources().getString(R.string.fakereport_alert_result_ok))
                                .setPositiveButton(R.string.network_err_ok, (dialog, which) -> finish()).create().show();
                    }, 0);

                } else {
                    CommonUtil.GeneralErrorAlertDiaLog(Report.this, R.string.fakereport_alert_result_fail);
                }
            } catch (JSONException e) {
                CommonUtil.GeneralErrorAlertDiaLog(Report.this, R.string.fakereport_alert_result_fail);
            }
        }
    }
}
