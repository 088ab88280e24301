// Stand-in for the action-sheet library's selection callback.
package com.khoiron.actionsheets.callback;

public interface ActionSheetCallBack {
    void data(String data, int position);
}
