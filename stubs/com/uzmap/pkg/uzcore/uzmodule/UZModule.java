package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the engine's module base class. The engine creates a module with its web view and
 * calls the hooks below; here they are empty, as a module overrides what it needs.
 */
public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity getContext() {
        return webView.getContext();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        getContext().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }
}
