// Stand-in for the action-sheet library: shows the choices as a styled list in a plain
// AlertDialog with a cancel button, and reports the chosen entry and its position.
package com.khoiron.actionsheets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;

public class ActionSheet {
    private final Context context;
    private final ArrayList<String> data;
    private boolean showTitle = true;
    private String cancelTitle;
    private int fontData, fontCancel, fontTitle;
    private float sizeData, sizeCancel, sizeTitle;
    private Integer colorData, colorCancel, colorTitle;

    public ActionSheet(Context context, ArrayList<String> data) {
        this.context = context;
        this.data = data;
        this.cancelTitle = context.getString(android.R.string.cancel);
    }

    public ActionSheet hideTitle() {
        showTitle = false;
        return this;
    }

    public ActionSheet setFontData(int fontRes) {
        fontData = fontRes;
        return this;
    }

    public ActionSheet setFontCancelTitle(int fontRes) {
        fontCancel = fontRes;
        return this;
    }

    public ActionSheet setFontTitle(int fontRes) {
        fontTitle = fontRes;
        return this;
    }

    public ActionSheet setSizeTextCancel(float size) {
        sizeCancel = size;
        return this;
    }

    public ActionSheet setSizeTextData(float size) {
        sizeData = size;
        return this;
    }

    public ActionSheet setSizeTextTitle(float size) {
        sizeTitle = size;
        return this;
    }

    public ActionSheet setCancelTitle(String title) {
        cancelTitle = title;
        return this;
    }

    public ActionSheet setColorTitle(int color) {
        colorTitle = color;
        return this;
    }

    public ActionSheet setColorTitleCancel(int color) {
        colorCancel = color;
        return this;
    }

    public ActionSheet setColorData(int color) {
        colorData = color;
        return this;
    }

    public void create(final ActionSheetCallBack callBack) {
        final Typeface dataFace = loadFont(fontData);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return style((TextView) super.getView(position, convertView, parent),
                        dataFace, sizeData, colorData);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setAdapter(adapter, (dialog, which) -> {
                    dialog.dismiss();
                    callBack.data(data.get(which), which);
                })
                .setNegativeButton(cancelTitle, (dialog, which) -> dialog.dismiss());
        if (showTitle) {
            // No title text is ever given, so the title is an empty, styled bar.
            builder.setCustomTitle(style(new TextView(context), loadFont(fontTitle), sizeTitle, colorTitle));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancel != null) {
            style(cancel, loadFont(fontCancel), sizeCancel, colorCancel);
        }
    }

    private static TextView style(TextView view, Typeface face, float size, Integer color) {
        if (face != null) {
            view.setTypeface(face);
        }
        if (size > 0) {
            view.setTextSize(size);
        }
        if (color != null) {
            view.setTextColor(color);
        }
        return view;
    }

    private Typeface loadFont(int fontRes) {
        if (fontRes == 0 || Build.VERSION.SDK_INT < 26) {
            return null;
        }
        try {
            return context.getResources().getFont(fontRes);
        } catch (RuntimeException e) {
            return null; // missing or unloadable font: keep the default typeface
        }
    }
}
