// Stand-in for Capacitor's Bridge: creates and loads the plug-ins and hands them the WebView's page loads.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    final Activity activity;
    private final WebView webView;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                for (Plugin plugin : plugins) {
                    Boolean taken = plugin.shouldOverrideLoad(uri);
                    if (taken != null) {
                        return taken;
                    }
                }
                // Here every load that no plug-in takes stays in the WebView; Capacitor's own
                // bridge also checks whether the URL lies outside the app and may open it
                // elsewhere.
                return false;
            }
        });
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.add(plugin);
                plugin.load();
            } catch (ReflectiveOperationException notCreated) {
                throw new IllegalStateException(notCreated);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
