package com.zenlelia.uniplugin_module.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * NFC读卡页面: 显示标题与提示，读取标签中第一条NDEF记录的JSON
 */
public class NfcReaderActivity extends Activity {
    public TextView titleView;
    public TextView tipsView;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setText(getIntent().getStringExtra("title"));
        tipsView = new TextView(this);
        tipsView.setText(getIntent().getStringExtra("tips"));
        layout.addView(titleView);
        layout.addView(tipsView);
        setContentView(layout);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nfcAdapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent result = new Intent();
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null || messages.length == 0 || ((NdefMessage) messages[0]).getRecords().length == 0) {
            result.putExtra("code", "0");
            result.putExtra("msg", "12");
        } else {
            result.putExtra("code", "1");
            result.putExtra("json", new String(((NdefMessage) messages[0]).getRecords()[0].getPayload(), StandardCharsets.UTF_8));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
