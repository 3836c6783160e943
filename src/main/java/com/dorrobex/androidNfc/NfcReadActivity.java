/*
 * Waits for an NFC tag and returns the payload of the first record of its first NDEF message,
 * decoded as UTF-8. Setup matches NfcGetIdActivity: adapter checks in onCreate, a single-top
 * PendingIntent, and foreground dispatch in onResume that routes tags through onNewIntent to
 * nfcRead. Each outcome is reported by its own back method. That method sets RESULT_OK with a
 * boolean "status" extra and JSON under "result" on success or "msg" on failure, then finishes the
 * activity. A result is set only when the launching intent has needResult true.
 */
package com.dorrobex.androidNfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcReadActivity extends Activity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UZResourcesIDFinder.getResLayoutID("activity_nfc_read"));

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // finish() does not end onCreate, so the checks and PendingIntent setup below still
            // run.
            backNoSupportNfc();
        }
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            backNoStartNfc();
        }
        // The single-top flag routes dispatched tag intents to this instance's onNewIntent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            nfcRead(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null filters and tech lists mean every discovered tag is delivered here while the
        // activity is in front.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    public void nfcRead(Intent intent) {
        //获取消息
        Parcelable[] p = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // EXTRA_NDEF_MESSAGES is present only for tags carrying NDEF data, so a null array is
        // reported as a tag without NDEF support.
        if (p != null) {
            //获取NDEF record记录
            NdefMessage ndefMsg = (NdefMessage) p[0];
            NdefRecord[] ndef = ndefMsg.getRecords();
            try {
                //获取text内容，UTF-8编码
                String msg;
                if (ndef[0] != null) {
                    // The full payload is decoded as-is with no bytes skipped, so a MIME
                    // text/plain record written by NfcWriteActivity comes back as the original
                    // appParam text.
                    msg = new String(ndef[0].getPayload(), "UTF-8");
                    backNfcRead(msg);
                } else {
                    backNoData();
                }
            } catch (Exception e) {
                // Any exception here is only logged, and the activity stays open with no result
                // set.
                e.printStackTrace();
            }
        } else {
            backNoSupportNdef();
        }
    }

    //读取成功
    public void backNfcRead(String msg) {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                // The success JSON looks like {"status":true,"readResult":"hello"}, and AndroidNfc
                // passes it straight to the script.
                ret.put("readResult", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("result", ret.toString());
            intent.putExtra("status", true);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //读取失败-设备未开启NFC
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
            // RESULT_OK is kept even on failure, because AndroidNfc only handles that code; status
            // false marks the error.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //读取失败-设备不支持NFC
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

    //读取失败-暂无数据
    public void backNoData() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "暂无数据");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This message JSON becomes the error body in AndroidNfc's read branch.
            intent.putExtra("msg", ret.toString());
            intent.putExtra("status", false);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //读取失败-NFC标签不支持NDEF格式读取
    public void backNoSupportNdef() {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "NFC标签不支持NDEF格式读取");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("msg", ret.toString());
            intent.putExtra("status", false);
            // Chosen when the tag intent has no NDEF messages at all.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Leaves without a result, so the caller's read callback is not answered.
     */
    public void back(View v) {
        finish();
    }
}
