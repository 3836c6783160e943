package com.uzmap.pkg.uzcore;

import android.app.ActivityThread;
import android.app.Application;

/**
 * Stand-in for the engine's resource lookup: finds an id by name in the app's own resources.
 */
public class UZResourcesIDFinder {

    public static int getResLayoutID(String name) {
        Application app = ActivityThread.currentApplication();
        return app.getResources().getIdentifier(name, "layout", app.getPackageName());
    }
}
