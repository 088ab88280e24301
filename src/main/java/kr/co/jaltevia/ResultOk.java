/*
 * Shows the OK result screen from the launching screen's Intent extras. onCreate copies the
 * extras, replaces missing ones with defaults and sends a time log through CommonUtil. It then
 * writes the brand into the headline and picks the brand's OK image. Back and home both just
 * finish, and rescan replaces this screen with ScanViewActivity.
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

public class ResultOk extends AppCompatActivity {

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
        setContentView(R.layout.activity_result_ok);

        Intent intent = getIntent();
        this.get_regType = intent.getStringExtra("regType");
        this.get_uid = intent.getStringExtra("uid");
        this.get_status = intent.getStringExtra("status");
        this.get_source = intent.getStringExtra("source");
        this.get_result = intent.getStringExtra("result");
        this.get_brand = intent.getStringExtra("brand");

        //null값 예외처리
        if (TextUtils.isEmpty(get_regType)) {
            // A missing regType is logged as Time5, and a missing result as Timeout.
            get_regType = "Time5";
        }

        if (TextUtils.isEmpty(get_uid)) {
            get_uid = "";
        }

        if (TextUtils.isEmpty(get_result)) {
            get_result = "Timeout";
        }

        // An empty brand, or the text "null" in any case, becomes the empty string. This keeps
        // get_brand non-null for the replace and toUpperCase calls below.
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
        TextView txtOkMain = findViewById(R.id.txtOkMain);
        // Every "{브랜드명}" token in the layout text is replaced with the brand; an empty brand
        // removes the token.
        String txtOkMainStr = txtOkMain.getText().toString();
        String txtOkResult = txtOkMainStr.replace("{브랜드명}",get_brand);
        txtOkMain.setText(txtOkResult);

        ImageView imgBrand = findViewById(R.id.imgBrand);
        // For an empty or unrecognised brand, the headline is hidden entirely rather than replaced
        // with fallback text as in ResultFake. Both screens show the fake_none image in that case.
        if (get_brand.toUpperCase().equalsIgnoreCase("FOSSULA")) {
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.fossula_ok));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("DEEPONDE")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.deeponde_ok));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("NEKER")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.neker_ok));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("KINEFF")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.kineff_ok));
        } else if(get_brand.toUpperCase().equalsIgnoreCase("ORDINANCE")){
            imgBrand.setImageDrawable(getResources().getDrawable(R.drawable.ordinance_ok));
        } else {
            txtOkMain.setVisibility(View.GONE);
            imgBrand.setImageResource(R.drawable.fake_none);
        }

        final ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Home only finishes this screen, like back; it does not start MainActivity itself.
        final Button btnHome = findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });

        // Rescan starts a new scanner and finishes this screen, so it is not returned to
        // afterwards.
        final Button btnRescan = findViewById(R.id.btnRescan);
        btnRescan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent1 = new Intent(getApplicationContext(), ScanViewActivity.class);

                startActivity(intent1);
                finish();
            }
        });
    }
}
