package kr.co.jaltevia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.jaltevia.util.CommonUtil;

/**
 * Guide screen: how to scan a product. The close button goes back.
 */
public class Guide1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.setLanguage(this);
        setContentView(R.layout.activity_guide1);

        findViewById(R.id.btnGuideClose).setOnClickListener(view -> finish());
    }
}
