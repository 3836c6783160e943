/*
 * Robolectric tests drive the module's three JS methods with AndroidNfcExample's helpers. ask
 * makes the call, open runs the requested screen and can tap a tag on it, handBack feeds that
 * screen's result to the module, and idling the main looper lets delayed replies arrive. JUnit
 * builds a fresh instance for each test, so the tag fields keep state only within one test, such
 * as a write that a later read sees. Each assertion compares the exact reply string that
 * UZModuleContext records.
 */
package com.dorrobex.androidNfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.ErrorCodes;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidNfcExample.RealTagConnect.class)
public class AndroidNfcTest {
    static final String[] METHODS = {"nfcWrite", "nfcRead", "nfcGetId"};
    final AndroidNfcExample engine = new AndroidNfcExample();
    /**
     * Reports the NDEF technology and keeps whatever message is written to it, so a read after a
     * write on this tag sees the written text.
     */
    final TagStandIn ndefTag = new TagStandIn(new byte[] {0x04, 0x11}, true);
    /**
     * Reports only NFC_A, so NDEF writes and reads on it fail. Its id bytes are the source of the
     * expected "0AF1".
     */
    final TagStandIn plainTag = new TagStandIn(new byte[] {0x0A, (byte) 0xF1}, false);

    @Before
    public void startEngine() {
        // JUnit does not run the example's own @Before, because the example is a plain field here,
        // so its setup is called by hand.
        engine.startEngine();
    }

    @Test
    public void getIdAnswersUppercaseHexOneSecondLater() throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject());
        IntentForResult started = engine.ask("nfcGetId", context);
        engine.handBack(started, AndroidNfcExample.open(started.intent, plainTag));
        // After 999 ms the reply is still missing because it is posted with a one-second delay.
        // The extra 1 ms on the next idle makes it arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(context.reply);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Bytes 0x0A and 0xF1 become "0AF1": each byte gives two uppercase hex digits, and the
        // leading zero is kept.
        assertEquals("success {\"status\":true,\"cardId\":\"0AF1\"}", context.reply);
    }

    @Test
    public void writeThenReadGivesTheTextBack() throws Exception {
        JSONObject params = new JSONObject().put("appParam", "hello");
        assertEquals("success {\"status\":true}", engine.call("nfcWrite", params, ndefTag).reply);

        // tap() adds EXTRA_NDEF_MESSAGES only when a message is stored, so this extra exists only
        // because the write succeeded.
        NdefMessage[] onTag = (NdefMessage[]) ndefTag.tap().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefRecord[] records = onTag[0].getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_MIME_MEDIA, records[0].getTnf());
        assertEquals("text/plain", new String(records[0].getType()));
        assertEquals("hello", new String(records[0].getPayload()));

        assertEquals("success {\"status\":true,\"readResult\":\"hello\"}",
                engine.call("nfcRead", new JSONObject(), ndefTag).reply);
    }

    @Test
    public void tagWithoutNdefGivesEachOwnError() throws Exception {
        JSONObject params = new JSONObject().put("appParam", "hello");
        // The write and the read each report their own message for a tag without NDEF.
        assertEquals("error {\"msg\":\"NFC标签不支持NDEF格式写入\"}", engine.call("nfcWrite", params, plainTag).reply);
        assertEquals("error {\"msg\":\"NFC标签不支持NDEF格式读取\"}", engine.call("nfcRead", params, plainTag).reply);
    }

    @Test
    public void failedWriteClosesTheScreenWithError() throws Exception {
        // This tag still claims NDEF, so the error comes from the failed write and not from the
        // format check.
        TagStandIn failingTag = new TagStandIn(new byte[] {0x04, 0x12}, true) {
            @Override
            public int ndefWrite(int nativeHandle, NdefMessage msg) {
                return ErrorCodes.ERROR_IO;
            }
        };
        JSONObject params = new JSONObject().put("appParam", "hello");
        assertEquals("error {\"msg\":\"NFC标签写入失败\"}", engine.call("nfcWrite", params, failingTag).reply);
    }

    @Test
    public void nfcMissingOrOffClosesEachScreenWithError() throws Exception {
        JSONObject params = new JSONObject().put("appParam", "hello");
        // In the second loop NFC is still disabled when the hardware is removed, and the "not
        // supported" message is expected there.
        shadowOf(NfcAdapter.getDefaultAdapter(engine.engine)).setEnabled(false);
        for (String method : METHODS) {
            assertEquals(method, "error {\"msg\":\"设备未开启NFC\"}", engine.call(method, params, ndefTag).reply);
        }
        ShadowNfcAdapter.setNfcHardwareExists(false);
        for (String method : METHODS) {
            assertEquals(method, "error {\"msg\":\"设备不支持NFC\"}", engine.call(method, params, ndefTag).reply);
        }
    }

    @Test
    public void backClosesEachScreenWithNoResult() throws Exception {
        for (String method : METHODS) {
            UZModuleContext context = new UZModuleContext(new JSONObject());
            IntentForResult started = engine.ask(method, context);
            Activity screen = AndroidNfcExample.open(started.intent, null);
            // The back button is the first child of the content view, and it is present even when
            // no tag was tapped.
            Button back = (Button) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("返回", back.getText().toString());
            back.performClick();
            assertTrue(method, screen.isFinishing());
            // A cancelled result with no data intent must leave the JS call unanswered.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertNull(shadowOf(screen).getResultIntent());
            engine.handBack(started, screen);
            assertNull(context.reply);
        }
    }

    @Test
    public void resultAfterOnCleanAnswersNobody() throws Exception {
        for (String method : METHODS) {
            UZModuleContext context = new UZModuleContext(new JSONObject().put("appParam", "hello"));
            IntentForResult started = engine.ask(method, context);
            Activity screen = AndroidNfcExample.open(started.intent, ndefTag);
            // Clearing the module before the result is handed back means the result reaches no
            // context.
            engine.module.onClean();
            engine.handBack(started, screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(method, context.reply);
        }
        // Here the result is handed back first and the reply is still waiting on its one-second
        // delay. A clean during that delay must also stop it from arriving.
        UZModuleContext context = new UZModuleContext(new JSONObject());
        IntentForResult started = engine.ask("nfcGetId", context);
        engine.handBack(started, AndroidNfcExample.open(started.intent, plainTag));
        engine.module.onClean();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(context.reply);
    }
}
