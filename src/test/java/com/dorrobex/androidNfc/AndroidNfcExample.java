package com.dorrobex.androidNfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/**
 * The start: does the engine's part for nfcGetId, nfcWrite and nfcRead on one stand-in tag, whose
 * id (hex) and text come from -Dnfc.tagId and -Dnfc.appParam, and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidNfcExample.RealTagConnect.class)
public class AndroidNfcExample {
    Activity engine;
    AndroidNfc module;

    /** Lets connect() reach the tag's service, as on a device, in place of Robolectric's own shadow. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class RealTagConnect {
    }

    @Before
    public void startEngine() {
        engine = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(engine.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(engine)).setEnabled(true);
        module = new AndroidNfc(new UZWebView(engine));
    }

    @Test
    public void run() throws Exception {
        String hex = System.getProperty("nfc.tagId");
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        TagStandIn tag = new TagStandIn(id, true);
        JSONObject write = new JSONObject().put("appParam", System.getProperty("nfc.appParam"));
        System.out.println("nfcGetId " + call("nfcGetId", new JSONObject(), tag).reply);
        System.out.println("nfcWrite " + call("nfcWrite", write, tag).reply);
        System.out.println("nfcRead " + call("nfcRead", new JSONObject(), tag).reply);
    }

    /** A JS call from start to reply: ask, open the screen, tap, hand the result back, wait. */
    UZModuleContext call(String method, JSONObject params, TagStandIn tag) throws Exception {
        UZModuleContext context = new UZModuleContext(params);
        IntentForResult started = ask(method, context);
        handBack(started, open(started.intent, tag));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return context;
    }

    /** The page's JS calls the method; returns the activity that the module asked for. */
    IntentForResult ask(String method, UZModuleContext context) throws Exception {
        AndroidNfc.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return shadowOf(engine).getNextStartedActivityForResult();
    }

    /** Starts the screen, and taps the tag on it when it is still open (tag may be null). */
    static Activity open(Intent intent, TagStandIn tag) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().resume();
            if (tag != null) {
                controller.newIntent(tag.tap());
            }
        }
        return controller.get();
    }

    void handBack(IntentForResult started, Activity screen) {
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
