package tw.com.pelmedor.tzmlapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import cloud.CloudServer;

/** Starts the cloud stand-in, points http and https at it and launches MainActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // Each test gets a new server on the default data.
        startCloud(Paths.get("stubs/server/data"));
    }

    static void startCloud(Path data) throws Exception {
        // 0 is passed for the port, so the proxy uses the port the server reports.
        cloud = new CloudServer(0, data);
        for (String scheme : new String[]{"http", "https"}) {
            // These JVM-wide properties send every http and https request to the local server. The
            // next start overwrites them.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + cloud.port());
        }
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    // Restarts the cloud stand-in on a folder of its own: its key, these settings and web bundles.
    static void ownCloud(String settings, String... bundles) throws Exception {
        Path data = Files.createTempDirectory("cloud");
        // Only the key store is copied from the default data, so https still works from the new
        // folder.
        Files.copy(Paths.get("stubs/server/data/cloud.p12"), data.resolve("cloud.p12"));
        Files.writeString(data.resolve("stub.properties"), settings);
        for (String bundle : bundles)
            Files.writeString(Files.createDirectories(data.resolve("web/" + bundle)).resolve("index.html"), bundle);
        cloud.stop();
        // Also repoints the proxy properties at the new port.
        startCloud(data);
    }

    // Launches the app and waits for its start-up work (the web bundle check) to finish.
    static MainActivity launch(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A loaded URL with setUpdating(false) marks the end of start-up.
        await(a, "setUpdating(false)");
        return a;
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    // Makes the call as the page does: on the WebView's bridge thread, not the main one.
    static void onBridgeThread(Runnable call) throws InterruptedException {
        // join waits for the call to return, but anything it posts still waits for the main looper
        // to idle.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
    }

    static String lastUrl(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.myWebView1)).getLastLoadedUrl();
    }

    // Runs the main looper until the WebView's last URL holds the text, for at most 20 s; then
    // blanks the WebView so that the next wait takes a new answer.
    static String await(MainActivity a, String text) {
        // Blanking means each wait needs a new answer rather than matching the previous one.
        String url = await(() -> lastUrl(a) != null && lastUrl(a).contains(text) ? lastUrl(a) : null, "page to get " + text);
        ((WebView) a.findViewById(R.id.myWebView1)).loadUrl("about:blank");
        return url;
    }

    static <T> T await(Supplier<T> probe, String what) {
        // Idling the main looper each round runs posted work and background results.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null)
                return value;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws; the return only satisfies the compiler.
        fail("timed out waiting for " + what);
        return null;
    }

    // The bridge's answer of that Type.
    static String answer(MainActivity a, String type) {
        // Answers reach the page as a loaded script call holding Type:'<type>'.
        return await(a, "Type:'" + type + "'");
    }
}
