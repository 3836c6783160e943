/*
 * Waits for an NFC tag and writes the caller's appParam text to it as a single MIME text/plain
 * NDEF record. Setup matches the other NFC activities: adapter checks in onCreate, a single-top
 * PendingIntent, and foreground dispatch in onResume. onNewIntent passes each discovered tag to
 * nfcWrite, which connects, writes, reports success or failure and closes the connection in a
 * finally block. Each report method sets RESULT_OK with a boolean "status" extra and JSON under
 * "result" or "msg", but only when needResult is true.
 */
package com.dorrobex.androidNfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class NfcWriteActivity extends Activity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    /**
     * Holds the text taken from the launching intent; its bytes become the record payload in
     * nfcWrite.
     */
    public String appParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UZResourcesIDFinder.getResLayoutID("activity_nfc_write"));

        // Read once at creation and used unchanged for the write in nfcWrite.
        appParam = getIntent().getStringExtra("appParam");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // finish() does not stop onCreate, so the remaining setup still runs.
            backNoSupportNfc();
        }
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            backNoStartNfc();
        }
        // The single-top flag delivers dispatched tag intents to this instance through
        // onNewIntent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            nfcWrite(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null filters and tech lists send every discovered tag here while the activity is in
        // front.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    public void nfcWrite(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Ndef ndef = null;
        try {
            //获取此标签上的操作NDEF操作。如果标签不支持NDEF返回null。
            ndef = Ndef.get(tag);
            if (ndef != null) {
                // connect must come before writeNdefMessage; the finally block closes the
                // connection on every path once ndef is non-null.
                ndef.connect();
                //创建NDEF消息
                NdefRecord[] records = {new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                        "text/plain".getBytes(),
                        new byte[0],
                        appParam.getBytes())};

                // The record has TNF_MIME_MEDIA with type text/plain, an empty ID and appParam's
                // bytes in the default charset as its payload, so "abc" becomes a three-byte
                // payload.
                NdefMessage ndefMessage = new NdefMessage(records);
                //写入数据到NFC标签
                ndef.writeNdefMessage(ndefMessage);
                // Reached only if writeNdefMessage returned without throwing.
                backNfcWrite();
            } else {
                backNoSupportNdef();
            }
        } catch (Exception e) {
            // Catching Exception covers the IOException and FormatException the write can throw,
            // plus any runtime error, and all are reported with one failure message.
            e.printStackTrace();
            backWriteFail();
        } finally {
            try {
                if (ndef != null) {
                    // This runs after the result has been set and finish called; finish only
                    // schedules teardown, so the connection is still released here.
                    ndef.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //写入成功
    public void backNfcWrite() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("result", ret.toString());
            // The success payload is {"status":true}, which AndroidNfc passes to the script.
            intent.putExtra("status", true);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //写入失败-设备未开启NFC
    public void backNoStartNfc() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "设备未开启NFC");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("msg", ret.toString());
            intent.putExtra("status", false);
            // RESULT_OK is kept on failure because AndroidNfc handles no other code; status false
            // marks the error.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //写入失败-设备不支持NFC
    public void backNoSupportNfc() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "设备不支持NFC");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("msg", ret.toString());
            intent.putExtra("status", false);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //写入失败-NFC标签不支持NDEF格式写入
    public void backNoSupportNdef() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "NFC标签不支持NDEF格式写入");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("msg", ret.toString());
            intent.putExtra("status", false);
            // Reported when Ndef.get returns null for the tag.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //写入失败-NFC标签写入出错
    public void backWriteFail() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "NFC标签写入失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("msg", ret.toString());
            intent.putExtra("status", false);
            // Reported for any exception thrown while connecting, building the record or writing.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Finishes without a result, so the caller's write callback is not answered.
     */
    public void back(View v) {
        finish();
    }
}
