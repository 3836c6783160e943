/*
 * Waits for an NFC tag and returns its ID to the caller as an uppercase hex string. onCreate
 * checks that the adapter exists and is enabled, finishing early with a failure result if not. It
 * then builds a PendingIntent that relaunches this same single-top activity. onResume enables
 * foreground dispatch with that PendingIntent, so discovered tags arrive through onNewIntent and
 * go to getCardId. Each reporting method calls setResult(RESULT_OK) with a boolean "status" extra
 * and JSON under "result" or "msg", but only when the launching intent asked for a result.
 */
package com.dorrobex.androidNfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcGetIdActivity extends Activity {
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UZResourcesIDFinder.getResLayoutID("activity_nfc_get_id"));

        //设备是否支持NFC，若支持，获取nfcAdapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            // finish() does not return from onCreate, so the lines below still run after a failure
            // is reported.
            backNoSupportNfc();
        }
        //设备的NFC是否开启
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            backNoStartNfc();
        }

        // FLAG_ACTIVITY_SINGLE_TOP makes the dispatched tag intent reach this running instance
        // through onNewIntent instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            //查询NFC标签ID
            getCardId(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With null filters and tech lists, foreground dispatch delivers every discovered tag to
        // this activity while it is in front.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    //查询NFC标签ID
    public void getCardId(Intent intent) {
        // All three accepted actions carry EXTRA_TAG; the raw ID bytes are converted to hex for
        // the result.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] tagId = tag.getId();
        String cardId = byte2hex(tagId);
        backNfcId(cardId);
    }

    //返回获取到的NFC卡ID
    public void backNfcId(String cardId) {
        boolean backstatus = getIntent().getBooleanExtra("needResult", false);
        if (backstatus) {
            Intent intent = new Intent();
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                ret.put("cardId", cardId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("result", ret.toString());
            // status true tells AndroidNfc to read "result", which looks like
            // {"status":true,"cardId":"04A1B2"}.
            intent.putExtra("status", true);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //设备未开启NFC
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
            // A failure still uses RESULT_OK because AndroidNfc ignores other result codes; the
            // status extra false is what marks the error.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    //设备不支持NFC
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

    /**
     * Each byte is masked with 0xFF so it is read as unsigned, then padded to two hex digits. For
     * bytes {0x04, -1} this gives "04" and "ff", returned as "04FF". An empty array yields an
     * empty string.
     */
    public static final String byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    /**
     * Finishes without setting a result, so the caller gets RESULT_CANCELED and its callback is
     * not answered.
     */
    public void back(View v) {
        finish();
    }
}
