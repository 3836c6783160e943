/*
 * Lets the web layer call three NFC operations: get a tag ID, read a tag and write a tag. Each
 * jsmethod stores its caller's module context in its own field and launches a dedicated activity
 * for a result, using a distinct request code. onActivityResult picks the branch by request code
 * and parses the JSON string the activity returned under "result" or "msg". It then answers the
 * stored context through success or error and clears the field. Only one pending call per
 * operation is held, so a second call before the first returns overwrites the earlier context.
 */
package com.dorrobex.androidNfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNfc extends UZModule {

    /**
     * Pending context for the tag ID call; set by jsmethod_nfcGetId, cleared after it is answered
     * or by onClean.
     */
    private UZModuleContext nfcCallback;
    /**
     * Kept as a field so the delayed runnable can read the ID result JSON after onActivityResult
     * has returned; a later ID result overwrites it.
     */
    private String nfcResult;
    private UZModuleContext nfcReadCallback;
    private UZModuleContext nfcWriteCallback;

    /**
     * onActivityResult uses these request codes to tell which activity produced a result, so the
     * three values must stay distinct.
     */
    final static int ACTIVITY_REQUEST_CODE_GET_ID = 100;
    final static int ACTIVITY_REQUEST_CODE_READ = 200;
    final static int ACTIVITY_REQUEST_CODE_WRITE = 300;

    public AndroidNfc(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_nfcGetId(UZModuleContext moduleContext) {
        nfcCallback = moduleContext;
        Intent intent = new Intent(getContext(),NfcGetIdActivity.class);
        // The activity only sets a result when this extra is true; without it the activity
        // finishes with no data and no callback fires.
        intent.putExtra("needResult",true);
        startActivityForResult(intent,ACTIVITY_REQUEST_CODE_GET_ID);
    }

    public void jsmethod_nfcRead(UZModuleContext moduleContext) {
        nfcReadCallback = moduleContext;
        Intent intent = new Intent(getContext(),NfcReadActivity.class);
        intent.putExtra("needResult",true);
        startActivityForResult(intent,ACTIVITY_REQUEST_CODE_READ);
    }

    public void jsmethod_nfcWrite(UZModuleContext moduleContext) {
        nfcWriteCallback = moduleContext;
        // The script's appParam value is forwarded to the write activity, which writes its bytes
        // to the tag.
        String appParam = moduleContext.optString("appParam");
        Intent intent = new Intent(getContext(),NfcWriteActivity.class);
        intent.putExtra("appParam",appParam);
        intent.putExtra("needResult",true);
        startActivityForResult(intent,ACTIVITY_REQUEST_CODE_WRITE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with a code other than RESULT_OK match none of the three branches and leave the
        // stored context unanswered, for example when an activity finishes through back without
        // setting a result.
        if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_GET_ID){
            nfcResult = data.getStringExtra("result");
            String msg = data.getStringExtra("msg");
            // status defaults to true, so a result intent without that extra is treated as
            // success.
            boolean isSuccess = data.getBooleanExtra("status",true);
            if(isSuccess){
                // If either the result string or the context is null, no callback is made at all.
                if(nfcResult != null && nfcCallback != null){
                    //延后一秒返回结果
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject ret = new JSONObject(nfcResult);
                                // onClean may have dropped the context during the delay.
                                if(nfcCallback != null){
                                    nfcCallback.success(ret,true);
                                }
                                // The context is cleared inside the runnable, so it stays set
                                // during the one-second delay.
                                nfcCallback = null;
                            } catch (JSONException e) {
                                // A malformed result string is only logged, and the context is
                                // left set.
                                e.printStackTrace();
                            }
                        }
                    },1000);

                }
            }else {
                try {
                    // The failure payload is the JSON object the activity put under "msg", such as
                    // {"msg":"..."}, and it becomes the error body.
                    JSONObject err = new JSONObject(msg);
                    nfcCallback.error(null,err,true);
                    nfcCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The read and write branches answer at once, with no delay.
        if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_READ){
            String readResultStr = data.getStringExtra("result");
            String msg = data.getStringExtra("msg");
            boolean isSuccess = data.getBooleanExtra("status",true);
            if(isSuccess){
                if(readResultStr != null && nfcReadCallback != null){
                    try {
                        // The read result JSON carries the keys status and readResult, as built by
                        // NfcReadActivity.backNfcRead.
                        JSONObject ret = new JSONObject(readResultStr);
                        nfcReadCallback.success(ret,true);
                        nfcReadCallback = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                try {
                    JSONObject err = new JSONObject(msg);
                    nfcReadCallback.error(null,err,true);
                    nfcReadCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_WRITE){
            String writeResultStr = data.getStringExtra("result");
            String msg = data.getStringExtra("msg");
            boolean isSuccess = data.getBooleanExtra("status",true);
            if(isSuccess){
                if(writeResultStr != null && nfcWriteCallback != null){
                    try {
                        // The write success payload holds only status true.
                        JSONObject ret = new JSONObject(writeResultStr);
                        nfcWriteCallback.success(ret,true);
                        nfcWriteCallback = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                try {
                    JSONObject err = new JSONObject(msg);
                    nfcWriteCallback.error(null,err,true);
                    nfcWriteCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onClean() {
        // After these fields are nulled, a later result finds no context and is dropped, and so is
        // a pending delayed ID answer.
        if(nfcCallback != null){
            nfcCallback = null;
        }
        if(nfcReadCallback != null){
            nfcReadCallback = null;
        }
        if(nfcWriteCallback != null){
            nfcWriteCallback = null;
        }
    }
}
