/*
 * Shows the retry result screen, which carries no brand. onCreate reads the Intent extras, fills
 * in defaults for the missing ones and sends a time log through CommonUtil. It then wires the
 * back, rescan and report buttons the same way ResultFake does.
 */
package kr.co.jaltevia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.jaltevia.util.CommonUtil;

public class ResultRetry extends AppCompatActivity {

    /**
     * These fields are copied from the launching Intent's extras and replaced with defaults when
     * empty.
     */
    String get_regType;
    String get_uid;
    String get_status;
    String get_source;
    String get_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_retry);

        Intent intent = getIntent();
        this.get_regType = intent.getStringExtra("regType");
        this.get_uid = intent.getStringExtra("uid");
        this.get_status = intent.getStringExtra("status");
        this.get_source = intent.getStringExtra("source");
        this.get_result = intent.getStringExtra("result");

        //null값 예외처리
        if (TextUtils.isEmpty(get_regType)) {
            // The default regType here is Time5, the same as ResultOk.
            get_regType = "Time5";
        }

        if (TextUtils.isEmpty(get_uid)) {
            get_uid = "";
        }

        // An absent result is logged as Timeout, as on the other result screens.
        if (TextUtils.isEmpty(get_result)) {
            get_result = "Timeout";
        }

        //시간로그 전송
        CommonUtil.sendTimeLogData(get_regType, get_uid, get_result);

        final ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });

        // Rescan replaces this screen with a fresh scanner rather than stacking on top of it.
        final Button btnRescan = findViewById(R.id.btnRescan);
        btnRescan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent1 = new Intent(getApplicationContext(), ScanViewActivity.class);

                startActivity(intent1);
                finish();
            }
        });

        // Report opens ReportAlert above this screen without animation. Closing the alert returns
        // here.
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
