/*
 * Intercepts a web-view navigation to a fixed https download address that carries an "install"
 * query parameter, and turns it into an in-app update. The update reads a JSON manifest for the
 * expected SHA-256, downloads the APK into the cache directory while hashing it and reporting
 * progress, then hands the file to the system installer through a FileProvider URI. Each state,
 * progress step and error reaches the page as a window CustomEvent sent by notifyPage. The
 * updating flag allows one update at a time, and the single-thread executor keeps the network work
 * off the main thread.
 */
package ru.talrorex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Downloads, verifies and starts installation of app updates requested by the web page. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * shouldOverrideLoad compares the host and path by exact equality, so "/download" without the
     * trailing slash, or any other subdomain, is not intercepted.
     */
    private static final String INSTALL_HOST = "updates.example";
    private static final String INSTALL_PATH = "/download/";
    private static final String FILES_URL = "https://updates.example/download/files/";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String UPDATE_EVENT = "talrorex-update";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * A progress event is sent only once the percentage has moved at least this many points past
     * the last report, so one download sends at most about 20 of them.
     */
    private static final int PROGRESS_STEP_PERCENT = 5;

    /**
     * Cleared on every exit from startUpdate, including after the settings screen is opened, so a
     * second tap is ignored only while a download is actually running.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // The page and the server can read the installed version from the "TalroRexVersion/"
        // suffix on every request.
        WebSettings settings = getBridge().getWebView().getSettings();
        settings.setUserAgentString(
            settings.getUserAgentString() + " TalroRexVersion/" + versionName());
    }

    @Override
    public Boolean shouldOverrideLoad(Uri uri) {
        // Returning null leaves the URL to the bridge's normal handling; returning true cancels
        // the navigation, so the page stays where it is while the update runs.
        if (!"https".equals(uri.getScheme())
            || !INSTALL_HOST.equals(uri.getHost())
            || !INSTALL_PATH.equals(uri.getPath())
            || uri.getQueryParameter("install") == null) {
            return null;
        }
        startUpdate();
        return true;
    }

    private void startUpdate() {
        if (!updating.compareAndSet(false, true)) {
            return;
        }
        Context context = getContext();
        // From Android 8 on, installing an APK needs the per-app "install unknown apps"
        // permission. Without it the user is sent to that settings screen and the flow ends there,
        // so the link must be tapped again after the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !context.getPackageManager().canRequestPackageInstalls()) {
            notifyPage(state("permission"));
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
            updating.set(false);
            return;
        }
        executor.execute(() -> {
            try {
                // The manifest is fetched first so the hash is known before the file is written;
                // an empty hash turns off the check in downloadApk.
                File apk = downloadApk(expectedSha256());
                notifyPage(state("installing"));
                // A content URI with a read grant is used because the installer cannot open a file
                // in this app's private cache directory by its path.
                Uri packageUri = FileProvider.getUriForFile(
                    context, context.getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(packageUri, APK_MIME);
                install.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            } catch (IOException | JSONException | RuntimeException failure) {
                notifyPage(error(failure));
            } finally {
                updating.set(false);
            }
        });
    }

    /**
     * Returns files.apk.sha256 from version.json, or "" if any of those levels is missing;
     * malformed JSON throws JSONException.
     */
    private String expectedSha256() throws IOException, JSONException {
        HttpURLConnection manifest = open(FILES_URL + "version.json");
        try (InputStream input = manifest.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A null digest and a length of -1 make copy a plain copy, with no hashing and no
            // progress events.
            copy(input, bytes, null, -1);
            JSONObject json = new JSONObject(
                bytes.toString(StandardCharsets.UTF_8.name()));
            JSONObject files = json.optJSONObject("files");
            JSONObject apk = files == null ? null : files.optJSONObject("apk");
            return apk == null ? "" : apk.optString("sha256", "");
        } finally {
            manifest.disconnect();
        }
    }

    private File downloadApk(String expectedSha) throws IOException {
        File directory = new File(getContext().getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("нет места для файла");
        }
        // The fixed name means each download overwrites the previous APK.
        File apk = new File(directory, "TalroRex.apk");
        MessageDigest sha = sha256();
        HttpURLConnection connection = open(FILES_URL + "TalroRex.apk");
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(apk)) {
            // getContentLengthLong returns -1 when the server sends no length, and copy then
            // reports no progress.
            copy(input, output, sha, connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
        String actualSha = toHex(sha.digest());
        // toHex yields lowercase, and the comparison ignores case, so an uppercase hash in the
        // manifest still matches.
        if (!expectedSha.isEmpty() && !expectedSha.equalsIgnoreCase(actualSha)) {
            apk.delete();
            throw new IOException("файл скачался с ошибкой");
        }
        return apk;
    }

    private void copy(
        InputStream input,
        OutputStream output,
        MessageDigest sha,
        long totalBytes
    ) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        long reportedPercent = 0;
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            output.write(buffer, 0, read);
            if (sha != null) {
                sha.update(buffer, 0, read);
            }
            copied += read;
            if (totalBytes <= 0) {
                continue;
            }
            // Example: with totalBytes 1,000,000, after 52,000 bytes the floored percent is 5,
            // which reaches 0 + 5. An event with progress 0.05 is sent, and the next one needs 10.
            long percent = copied * 100 / totalBytes;
            if (percent >= reportedPercent + PROGRESS_STEP_PERCENT) {
                reportedPercent = percent;
                notifyPage(progress(percent / 100.0));
            }
        }
    }

    /**
     * Any status other than 200 disconnects and throws, so callers only ever get a connection that
     * is already open and succeeded.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("сервер ответил " + code);
        }
        return connection;
    }

    private void notifyPage(JSONObject detail) {
        // The JSONObject's text is a valid JavaScript object literal, so it is inserted as the
        // event's detail without further escaping.
        String js = "window.dispatchEvent(new CustomEvent('"
            + UPDATE_EVENT + "', { detail: " + detail + " }))";
        Bridge bridge = getBridge();
        // evaluateJavascript must run on the UI thread, while copy and the update task call this
        // from the executor thread.
        bridge.executeOnMainThread(
            () -> bridge.getWebView().evaluateJavascript(js, null));
    }

    private String versionName() {
        try {
            Context context = getContext();
            String version = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "0.0.0" : version;
        } catch (PackageManager.NameNotFoundException noPackage) {
            return "0.0.0";
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException javaInvariantBroken) {
            throw new IllegalStateException("SHA-256 недоступен", javaInvariantBroken);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte part : bytes) {
            // For a Byte argument, %02x formats negative values as unsigned, so -1 becomes "ff"
            // and each byte yields exactly two digits.
            hex.append(String.format("%02x", part));
        }
        return hex.toString();
    }

    private static JSONObject state(String value) {
        try {
            return new JSONObject().put("state", value);
        } catch (JSONException invariantBroken) {
            throw new IllegalStateException(invariantBroken);
        }
    }

    private static JSONObject progress(double fraction) {
        try {
            return state("downloading").put("progress", fraction);
        } catch (JSONException invariantBroken) {
            throw new IllegalStateException(invariantBroken);
        }
    }

    private static JSONObject error(Exception failure) {
        // An exception without a message is reported by its class name, for example
        // "NullPointerException", so the text in the parentheses is never "null".
        String detail = failure.getMessage() == null
            ? failure.getClass().getSimpleName() : failure.getMessage();
        try {
            return state("error").put("message",
                "Не удалось обновить (" + detail + "). "
                    + "Проверьте интернет и попробуйте ещё раз "
                    + "или скачайте приложение на updates.example/download");
        } catch (JSONException invariantBroken) {
            throw new IllegalStateException(invariantBroken);
        }
    }
}
