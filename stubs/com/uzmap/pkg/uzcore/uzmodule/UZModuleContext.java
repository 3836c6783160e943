package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the engine's context of one JS call: it carries the call's JSON parameters and
 * keeps the reply, "success <json>" or "error <json>", where the engine would hand it to JS.
 */
public class UZModuleContext {
    private final JSONObject params;
    public String reply;

    public UZModuleContext(JSONObject params) {
        this.params = params;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public void success(JSONObject ret, boolean delete) {
        reply = "success " + ret;
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        reply = "error " + err;
    }
}
