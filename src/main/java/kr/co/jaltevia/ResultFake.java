/*
 * Shows the fake result screen, driven entirely by the Intent extras from the launching screen.
 * onCreate copies the extras, replaces missing ones with defaults and sends a time log through
 * CommonUtil. It then writes the brand name into the headline and picks a brand-specific image.
 * The buttons close the screen, restart scanning in ScanViewActivity, or open ReportAlert on top
 * without animation.
 */
package kr.co.jaltevia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.jaltevia.util.CommonUtil;

public class ResultFake extends AppCompatActivity {

    /**
     * These fields are copied from the launching Intent's extras in onCreate and replaced with
     * defaults there when empty.
     */
    String get_regType;
    String get_uid;
    String get_status;
    String get_source;
    String get_result;
    String get_brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_fake);

        Intent intent = getIntent();
        this.get_regType = intent.getStringExtra("regType");
        this.get_uid = intent.getStringExtra("uid");
        this.get_status = intent.getStringExtra("status");
        this.get_source = intent.getStringExtra("source");
        this.get_result = intent.getStringExtra("result");
        this.get_brand = intent.getStringExtra("brand");

        //null값 예외처리
        if (TextUtils.isEmpty(get_regType)) {
            // A missing regType falls back to Time4 here, while ResultOk and ResultRetry use
            // Time5, so the logged default depends on which screen sent it.
            get_regType = "Time4";
        }

        if (TextUtils.isEmpty(get_uid)) {
            get_uid = "";
        }

        if (TextUtils.isEmpty(get_result)) {
            get_result = "Timeout";
        }

        // The text "null" in any letter case also counts as no brand, so it never shows up in the
        // headline. After this block get_brand is never null, which the later toUpperCase calls
        // rely on.
        if (TextUtils.isEmpty(get_brand) || get_brand.equalsIgnoreCase("null")) {
            get_brand = "";
        }else{
            if (get_brand == null || get_brand.isEmpty()){
                get_brand = "";
            }
        }

        //시간로그 전송
        CommonUtil.sendTimeLogData(get_regType, get_uid, get_result);

        //Bind Views from Intent Extras
        TextView txtFakeMain = findViewById(R.id.txtFakeMain);
        // Every "{브랜드명}" token in the layout's headline is replaced by get_brand; an empty brand
        // simply deletes the token.
        String txtFakeMainStr = txtFakeMain.getText().toString();

        String txtFakeResult = txtFakeMainStr.replace("{브랜드명}",get_brand);
        txtFakeMain.setText(txtFakeResult);

        ImageView imgBrand = findViewById(R.id.imgBrand);

        // Matching ignores case, so a brand in lower case still selects its image. An empty or
        // unrecognised brand reaches the else branch, which overwrites the substituted headline
        // with the generic no-brand text.
        if (get_brand.toUpperCase().equalsIgnoreCase("FOSSULA")) {
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.fossula_fake));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("DEEPONDE")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.deeponde_fake));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("NEKER")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.neker_fake));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("KINEFF")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.kineff_fake));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("ORDINANCE")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.ordinance_fake));
        } else {
            txtFakeMain.setText(R.string.txtFakeNoBrand);
            imgBrand.setImageResource(R.drawable.fake_none);
        }

        final ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });


        // Rescan opens a fresh scanner and finishes this screen, so leaving the scanner does not
        // return to this result.
        final Button btnRescan = findViewById(R.id.btnRescan);
        btnRescan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent1 = new Intent(getApplicationContext(), ScanViewActivity.class);
                startActivity(intent1);
                finish();
            }
        });


        // Report keeps this screen on the stack. Closing ReportAlert comes back here, while its
        // confirm button clears back to MainActivity.
        final Button btnReport = findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent1 = new Intent(getApplicationContext(), ReportAlert.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent1);

            }
        });

    }
}
