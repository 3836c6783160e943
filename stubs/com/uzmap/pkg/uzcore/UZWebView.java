package com.uzmap.pkg.uzcore;

import android.app.Activity;

/**
 * Stand-in for the engine's web view, not the engine itself: it only holds the engine's activity
 * that the page runs in.
 */
public class UZWebView {
    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getContext() {
        return activity;
    }
}
