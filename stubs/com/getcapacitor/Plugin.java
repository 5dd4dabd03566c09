// Stand-in for Capacitor's Plugin: the base class of a plug-in that the Bridge loads.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;

public class Plugin {
    Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.activity;
    }

    /** Called once the plug-in has its bridge. */
    public void load() {}

    /** True or false takes a page load; null leaves it to the WebView. */
    public Boolean shouldOverrideLoad(Uri uri) {
        return null;
    }
}
