/*
 * Drives MainActivity's update flow against a local HttpServer that plays the update host. A URL
 * stream handler factory reroutes https requests for updates.example to that loopback server. The
 * server answers version.json with JSON holding the configured SHA-256 and any other path under
 * /download/files/ with the configured bytes and status. Each test sets those static values
 * through start, builds a fresh activity, feeds links straight to the WebViewClient, then runs the
 * main looper and records the evaluated JavaScript until an expected state shows up.
 */
package ru.talrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Runs the update flow against the update server's two files, served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private static final String INSTALL_LINK = "https://updates.example/download/?install=1";
    /**
     * The server thread reads these three fields on every request, so start must set them before
     * the activity makes its first request.
     */
    private static int status = 200;
    private static byte[] apk = new byte[0];
    private static String sha256 = "";

    private MainActivity activity;
    private ShadowWebView webView;

    @BeforeClass
    public static void serveUpdates() throws IOException {
        // Port 0 lets the system pick a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download/files/", exchange -> {
            // Only paths ending in version.json get JSON, and the hash is pasted in unescaped;
            // every other path gets the apk bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith("version.json")
                ? ("{\"files\":{\"apk\":{\"sha256\":\"" + sha256 + "\"}}}")
                    .getBytes(StandardCharsets.UTF_8)
                : apk;
            // A zero length makes HttpServer use chunked encoding, so an empty body still ends
            // properly for both the 200 and 404 cases.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        // URL accepts a factory only once per JVM, which is why this runs in @BeforeClass;
        // returning null leaves every protocol other than https with its default handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
            : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Any other https host fails here, so no test can reach the real network.
                    if (!"updates.example".equals(url.getHost())) {
                        throw new IOException("no network in tests: " + url);
                    }
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
    }

    private void start(boolean mayInstall, int serverStatus, byte[] served, String servedSha) {
        status = serverStatus;
        apk = served;
        sha256 = servedSha;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The install permission is set after setup, so the plug-in only sees it if it checks at
        // click time.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is the WebView the activity set as its content.
        webView = shadowOf((WebView) content.getChildAt(0));
    }

    private boolean click(String url) {
        // The view is passed as null; true means a plug-in took the link instead of the WebView.
        return webView.getWebViewClient().shouldOverrideUrlLoading(null, url);
    }

    /** The page's events, in order, until one of them holds the given state. */
    private List<String> eventsUntil(String state) throws InterruptedException {
        List<String> events = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // There are at most 500 rounds, and idle rounds sleep 20 ms, so the wait gives up after
        // about 10 s; the check runs against the joined text of every event so far.
        for (int wait = 0; wait < 500 && !events.toString().contains(state); wait++) {
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
                // If a task evaluated no new script, the previous script is recorded again.
                events.add(webView.getLastEvaluatedJavascript());
            }
        }
        return events;
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as positive, and %064x pads with leading zeros to 64 lowercase
        // hex digits.
        return String.format("%064x",
            new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    @Test
    public void installLinkWithoutPermissionOpensUnknownSourcesScreen() throws Exception {
        start(false, 200, new byte[0], "");

        assertTrue(click(INSTALL_LINK));

        // The permission state must be the very first event, before any download starts.
        assertTrue(eventsUntil("permission").get(0).contains("{\"state\":\"permission\"}"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.talrorex.app", settings.getDataString());
    }

    @Test
    public void updateDownloadsChecksAndOpensInstaller() throws Exception {
        byte[] served = new byte[1 << 20];
        // The 1 MiB of zeros has an upper-case hash, so the test expects the comparison to ignore
        // case.
        start(true, 200, served, sha256(served).toUpperCase());

        assertTrue(click(INSTALL_LINK));

        List<String> events = eventsUntil("installing");
        assertTrue(events.get(0).contains("\"state\":\"downloading\",\"progress\":0."));
        assertTrue(events.get(events.size() - 1).contains("{\"state\":\"installing\"}"));
        Intent install = null;
        // The installer may be started off the main thread, so this polls for up to about 10 s.
        for (int wait = 0; wait < 500 && install == null; wait++) {
            Thread.sleep(20);
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ru.talrorex.app.fileprovider/updates/TalroRex.apk",
            install.getDataString());
    }

    @Test
    public void failuresReachThePageAndOtherLinksStayWithTheWebView() throws Exception {
        // The hash of {9} cannot match {1, 2, 3}, so the check fails and the test expects the file
        // to be removed and no installer to be started.
        start(true, 200, new byte[] {1, 2, 3}, sha256(new byte[] {9}));
        assertTrue(click(INSTALL_LINK));
        assertTrue(eventsUntil("error").toString().contains("файл скачался с ошибкой"));
        assertFalse(new File(activity.getCacheDir(), "updates/TalroRex.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // This builds a second activity; the new status is in place before its request.
        start(true, 404, new byte[0], "");
        assertTrue(click(INSTALL_LINK));
        assertTrue(eventsUntil("error").toString().contains("Не удалось обновить (сервер ответил 404)"));

        // These links lack the exact install link's form, so no plug-in takes them and they stay
        // with the WebView.
        assertFalse(click("https://updates.example/download/files/?install=1"));
        assertFalse(click("https://updates.example/download/"));
    }
}
