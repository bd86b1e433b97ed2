/*
 * Tests what launching MainActivity does on its own. It lays out the page with the dock hidden,
 * attaches the JSInterface bridge, writes the start preferences and loads Homehtml. On a device
 * with an emulator build fingerprint it instead shows a refusal dialog that finishes the activity
 * before any WebView exists. The last test has the cloud offer a newer web bundle, which the
 * launch downloads and unzips, and which then becomes the home page.
 */
package tw.com.pelmedor.tzmlapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** The start and the web bundle update, both started by launching MainActivity. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsThePageAndStoresTheStartPreferences() {
        // Replaces the AsyncTask executor with one that drops every task, so the bundle check
        // never runs and Homehtml keeps its start value.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // holds the bundle check back
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView wv = a.findViewById(R.id.myWebView1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.LLpage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.LLDock).getVisibility());
        assertSame(a, shadowOf(wv).getJavascriptInterface("JSInterface"));
        SharedPreferences sp = MainActivity.settings;
        assertEquals("YOUR_ENTERPRISE_ID", sp.getString("EnterpriseID", ""));
        assertEquals("Android", sp.getString("AppOS", ""));
        assertFalse(sp.getString("HWInfo", "").isEmpty());
        assertNotNull(sp.getString("brightness", null));
        // The WebView opens whatever the Homehtml preference holds.
        assertEquals(sp.getString("Homehtml", ""), shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void emulatorIsRefused() {
        // Sets an emulator build fingerprint, which the start must refuse.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("裝置不支援!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The start stops before inflating the page, so no WebView exists.
        assertNull(a.findViewById(R.id.myWebView1));
    }

    @Test
    public void newerWebBundleIsUnzippedAndBecomesHome() throws Exception {
        // The cloud is set to offer web bundle "12", which is the value later expected in WebVer
        // and in the unzip path.
        ownCloud("", "7", "12");
        MainActivity a = launch();
        String home = MainActivity.settings.getString("Homehtml", "");
        // The bundle is unpacked under .tzmlapp/12, and home becomes a file URL to its index.html.
        assertTrue(home, home.startsWith("file:///") && home.endsWith("/.tzmlapp/12/index.html"));
        assertEquals("12", MainActivity.settings.getString("WebVer", ""));
        assertTrue(new File(home.substring("file://".length())).isFile());
        assertEquals(home, a.Homehtml);
    }
}
