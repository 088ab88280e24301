package kr.co.jaltevia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.jaltevia.util.CommonUtil;

/**
 * Privacy consent. Agreeing saves privacy_check "Y" and returns RESULT_OK; declining returns
 * without it.
 */
public class privacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.setLanguage(this);
        setContentView(R.layout.activity_privacy);

        // Shown once per run at start; MainFragment checks this before showing it again.
        CommonUtil.checkPracy = true;

        findViewById(R.id.btnAgree).setOnClickListener(view -> {
            CommonUtil.savePreferences(privacy.this, "privacy_check", "Y");
            setResult(RESULT_OK);
            finish();
        });

        findViewById(R.id.btnDisagree).setOnClickListener(view -> finish());
    }
}
