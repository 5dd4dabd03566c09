/*
 * Builds MainActivity through its whole setup, then checks three things: the WebView's user agent
 * ends with the version tag, the window keeps the screen on, and the app name resource reads
 * TalroRex.
 */
package ru.talrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePluginAndKeepsTheScreenOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TalroRexVersion/1.0.0"));
        // The AND is non-zero only when the keep-screen-on bit is set among the window flags.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("TalroRex", activity.getString(R.string.app_name));
    }
}
