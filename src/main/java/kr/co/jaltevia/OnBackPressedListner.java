/*
 * Callback for screens that handle the back key themselves, as MainFragment does.
 */
package kr.co.jaltevia;

public interface OnBackPressedListner {
    void onBackPressed();
}
