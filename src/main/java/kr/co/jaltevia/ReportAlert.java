/*
 * Shows a report prompt with three actions: close it, go back to the main screen, or reach the
 * report mailbox through an action sheet. The confirm path relaunches MainActivity with a NOINTRO
 * extra. The mail path either opens an email chooser or copies the same address to the clipboard.
 * Animation is turned off both by the launch flags and in onPause, so the screen opens and leaves
 * without a transition.
 */
package kr.co.jaltevia;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.khoiron.actionsheets.ActionSheet;
import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;

public class ReportAlert extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_alert);

        final ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });

        final Button btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // CLEAR_TOP removes the activities stacked above an existing MainActivity, such as
                // the result and report screens. finish() then also ends this screen if no such
                // MainActivity was below it.
                Intent intent = new Intent(ReportAlert.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("NOINTRO", true);//플래그 보내기
                startActivity(intent);
                finish();
            }
        });

        final Button btnSendMail = findViewById(R.id.btnSendMail);
        btnSendMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The order of these labels fixes the positions the callback switches on: index 0
                // sends email and index 1 copies the address, so reordering them swaps the
                // actions.
                ArrayList<String> strings = new ArrayList<>();
                strings.add(getResources().getString(R.string.fakereport_pop_up_email));
                strings.add(getResources().getString(R.string.fakereport_pop_up_copy));

                // Every text part of the sheet (items, title and cancel label) gets the same
                // regular font, size 13 and black colour. create attaches the callback that
                // receives the tapped position.
                new ActionSheet(ReportAlert.this, strings)
                        .hideTitle()
                        .setFontData(R.font.notosanscjkkr_regular)
                        .setFontCancelTitle(R.font.notosanscjkkr_regular)
                        .setFontTitle(R.font.notosanscjkkr_regular)
                        .setSizeTextCancel(13f)
                        .setSizeTextData(13f)
                        .setSizeTextTitle(13f)
                        .setCancelTitle(getResources().getString(R.string.btnPicCancel))
                        .setColorTitle(getResources().getColor(R.color.black))
                        .setColorTitleCancel(getResources().getColor(R.color.black))
                        .setColorData(getResources().getColor(R.color.black))
                        .create(new ActionSheetCallBack() {
                            @Override
                            public void data(String data, int position) {
                                // Any position other than 0 or 1 falls through the switch and does
                                // nothing.
                                switch (position) {
                                    case 0:
                                        // ACTION_SENDTO with a mailto URI is handled by email
                                        // apps. The address is repeated in EXTRA_EMAIL for apps
                                        // that read recipients from that extra, and the chooser
                                        // asks which app to use.
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                "mailto", "report@mail.example", null));
                                        String[] emailAddress = new String[]{"report@mail.example"};

                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                                        startActivity(Intent.createChooser(emailIntent, "Send Email"));

                                        break;

                                    case 1:

                                        // The address goes onto the clipboard as plain text for
                                        // pasting elsewhere. Nothing is shown to the user
                                        // afterwards.
                                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clipData = ClipData.newPlainText("label", "report@mail.example");
                                        clipboardManager.setPrimaryClip(clipData);

                                        break;
                                }
                            }
                        });
            }
        });
    }


    @Override
    protected void onPause() {
        // overridePendingTransition(0, 0) turns off the exit animation when this screen pauses,
        // matching the NO_ANIMATION flag that ResultFake and ResultRetry use to open it.
        overridePendingTransition(0, 0);
        super.onPause();
    }


}
