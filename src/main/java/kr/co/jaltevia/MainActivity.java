package kr.co.jaltevia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import kr.co.jaltevia.util.CommonUtil;

/**
 * Launcher. Shows the splash, which swaps in the main screen, or the main screen directly when
 * started with the extra NOINTRO set to true.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set while the splash is showing; SplashFragment.moveTomain reads and clears it.
     */
    public static boolean isWelcomePaging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.setLanguage(this);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            Fragment fragment;
            if (getIntent().getBooleanExtra("NOINTRO", false)) {
                fragment = MainFragment.newInstance();
            } else {
                isWelcomePaging = true;
                fragment = new SplashFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof OnBackPressedListner) {
            ((OnBackPressedListner) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
