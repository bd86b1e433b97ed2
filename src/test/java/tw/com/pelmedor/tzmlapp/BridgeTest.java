/*
 * Drives MainActivity's bridge as the web page does. Each call to CallJsInterFace passes a command
 * name, a payload and a callback name, then the test waits on the WebView's last loaded URL for
 * the script answer carrying State, Type and Obj. Each test launches a fresh activity through
 * AppTestBase, whose wait blanks the WebView after a match so that two answers of the same type
 * are told apart. Robolectric shadows supply installed packages, permissions, app-op modes and
 * locations, and the main looper is run by hand wherever the bridge posts work to the main thread.
 */
package tw.com.pelmedor.tzmlapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cc.tool.fmod;

/** The page's calls into the bridge, with their error answers. */
public class BridgeTest extends AppTestBase {

    /**
     * Reads the dialog's text through the framework's message view id.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void preferencesAreStoredAndReadBack() {
        MainActivity a = launch();
        // SetSP takes JSON with spName and spValue and answers State:'OK'.
        a.CallJsInterFace("SetSP", "{\"spName\":\"Account\",\"spValue\":\"0912\"}", "");
        assertTrue(answer(a, "SetSP").contains("State:'OK'"));
        a.CallJsInterFace("GetSP", "Account", "");
        assertTrue(answer(a, "GetSP").contains("Obj:'0912'"));
        // _KEY lists comma-separated keys. SetSPS stores each listed key's value from the same
        // object, and GetSPS answers them as one object literal.
        a.CallJsInterFace("SetSPS", "{\"_KEY\":\"x,y\",\"x\":\"1\",\"y\":\"2\"}", "");
        answer(a, "SetSPS");
        a.CallJsInterFace("GetSPS", "{\"_KEY\":\"x,y\"}", "cb");
        // A non-empty callback name follows the answer object, so the script ends in "},cb);".
        assertTrue(answer(a, "GetSPS").endsWith("Obj:{x:'1',y:'2'}},cb);"));
        a.CallJsInterFace("GetSPAll", "", "");
        // GetSPAll is matched on its name alone, and its answer holds the stored pairs in JSON
        // form, such as "Account":"0912".
        assertTrue(await(a, "GetSPAll").contains("\"Account\":\"0912\""));
        // SetSP and GetSP can also be called from Java, and a direct GetSP still sends the page a
        // GetSP answer.
        a.SetSP("direct", "v");
        assertEquals("v", a.GetSP("direct"));
        assertTrue(answer(a, "GetSP").contains("Obj:'v'"));
    }

    @Test
    public void badJsonAnswersError() {
        MainActivity a = launch();
        for (String key : new String[]{"SetSP", "SetSPS", "GetSPS"}) {
            // A payload that does not parse is answered with State:'error' for each of the three
            // commands rather than thrown.
            a.CallJsInterFace(key, "not json", "");
            assertTrue(answer(a, key).contains("State:'error'"));
        }
    }

    @Test
    public void accountHashesAreMd5OfAccountEnterpriseAndSalt() {
        MainActivity a = launch();
        // The expected hash is MD5 of account, enterprise id and a fixed suffix joined with no
        // separator, giving 32 hex digits.
        String hash = fmod.md5("0912E1MAC_SALT_PLACEHOLDER");
        assertEquals(32, hash.length());
        a.CallJsInterFace("curmac", "{\"Account\":\"0912\",\"EnterpriseID\":\"E1\"}", "");
        assertTrue(answer(a, "curmac").contains("Obj:'" + hash + "'"));
        // Getmac takes account and enterprise as comma-separated text and gives the same hash as
        // curmac's JSON form.
        a.CallJsInterFace("Getmac", "0912,E1", "");
        assertTrue(answer(a, "Getmac").contains("Obj:'" + hash + "'"));
        a.SetSP("Account", "0912");
        // GetString with "mac" hashes the stored Account with the app's own enterprise value and
        // the same suffix; any other second argument gives "".
        assertEquals(fmod.md5("0912YOUR_ENTERPRISE_IDMAC_SALT_PLACEHOLDER"), a.GetString("Account", "mac"));
        assertEquals("", a.GetString("Account", "other"));
    }

    @Test
    public void frontEndControlsFlagsAndReloads() throws Exception {
        MainActivity a = launch();
        // isReload "0" answers 'false', clears the field and stores "0" in the settings.
        a.CallJsInterFace("isReload", "0", "");
        assertTrue(answer(a, "isReload").contains("Obj:'false'"));
        assertFalse(a.isReload);
        assertEquals("0", MainActivity.settings.getString("isReload", ""));
        a.CallJsInterFace("setIO", "1", "");
        assertTrue(answer(a, "setIO").contains("Obj:'true'"));
        assertTrue(a.isIO);
        a.SetSP("Homehtml", "https://web.pelmedor.example/home");
        // home loads the Homehtml preference and sets ClearHistory.
        a.CallJsInterFace("home", "", "");
        assertEquals("https://web.pelmedor.example/home", await(a, "/home"));
        assertTrue(a.ClearHistory);
        a.SetSP("Homehtml", "https://web.pelmedor.example/news");
        // Homehtml is read again on each call, so after the change ClkEven from the bridge thread
        // loads /news.
        onBridgeThread(() -> a.ClkEven("home"));
        assertEquals("https://web.pelmedor.example/news", await(a, "/news"));
        // Called off the main thread, clearchache only posts its work; history is cleared once the
        // main looper runs.
        onBridgeThread(() -> a.CallJsInterFace("clearchache", "", ""));
        assertFalse(shadowOf((android.webkit.WebView) a.findViewById(R.id.myWebView1)).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idle(); // the WebView is only touched on the main thread
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.myWebView1)).wasClearHistoryCalled());
        // onFrontEndInited stores "1" and hides the loading image after the looper runs.
        a.CallJsInterFace("onFrontEndInited", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", MainActivity.settings.getString("onFrontEndInited", ""));
        assertEquals(View.GONE, a.findViewById(R.id.imvLoading).getVisibility());
        // A no-op executor drops async tasks, so the bundle check never runs and the page is not
        // reloaded.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // holds the bundle check back
        // restart resets onFrontEndInited to "0"; with the check held back, the last URL stays
        // /news.
        a.CallJsInterFace("restart", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", MainActivity.settings.getString("onFrontEndInited", ""));
        assertEquals("https://web.pelmedor.example/news", lastUrl(a));
    }

    @Test
    public void brightnessIsWrittenAndReadBack() {
        MainActivity a = launch();
        // setBrightness writes the system level, and getBrightness answers it back as text.
        a.CallJsInterFace("setBrightness", "120", "");
        assertTrue(answer(a, "setBrightness").contains("State:'OK'"));
        assertEquals(120, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        a.CallJsInterFace("getBrightness", "", "");
        assertTrue(answer(a, "getBrightness").contains("Obj:'120'"));
        // An errored WRITE_SETTINGS app op denies write access, so the next set is refused and
        // answered with the error text.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getOpPackageName(), AppOpsManager.MODE_ERRORED);
        a.CallJsInterFace("setBrightness", "30", "");
        assertTrue(answer(a, "setBrightness").contains("State:'error',Type:'setBrightness',Obj:'設定失敗'"));
    }

    @Test
    public void gpsAsksPermissionThenAnswersThePosition() {
        MainActivity a = launch();
        // gps first shows a dialog; accepting it asks for location with request code 4.
        a.CallJsInterFace("gps", "", "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, a simulated network location is answered as Lat and Lng.
        a.onRequestPermissionsResult(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.5);
        here.setLongitude(121.25);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(answer(a, "gps").contains("Obj:{Lat:25.5, Lng: 121.25}"));
        // A disabled GPS provider is answered with State:'error'.
        a.onProviderDisabled(LocationManager.GPS_PROVIDER);
        assertTrue(answer(a, "gps").contains("State:'error'"));
    }

    @Test
    public void outsideAppsGetTheirIntents() {
        MainActivity a = launch();
        // Without the LINE package, postLine answers error; once the package is installed it
        // answers OK and the intent targets that package.
        a.CallJsInterFace("postLine", "hi", "");
        assertTrue(answer(a, "postLine").contains("State:'error'"));
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(a.getPackageManager()).installPackage(line);
        a.CallJsInterFace("postLine", "hi", "");
        assertTrue(answer(a, "postLine").contains("State:'OK'"));
        assertEquals("jp.naver.line.android", shadowOf(a).getNextStartedActivity().getPackage());
        a.CallJsInterFace("openWeburl", "https://www.example.org/", "");
        assertEquals("https://www.example.org/", shadowOf(a).getNextStartedActivity().getDataString());
        a.CallJsInterFace("map", "Taipei 101", "");
        // The space in the place is encoded as %20.
        assertEquals("geo:0,0?q=Taipei%20101", shadowOf(a).getNextStartedActivity().getDataString());
        // Without CALL_PHONE, Tel asks for it with request code 2 and starts nothing; after the
        // grant it dials "tel:".
        a.CallJsInterFace("Tel", "0912", "");
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.CallJsInterFace("Tel", "0912", "");
        assertEquals("tel:0912", shadowOf(a).getNextStartedActivity().getDataString());
        // shareTo wraps a send intent in a chooser, and the body becomes the inner intent's
        // EXTRA_TEXT.
        a.CallJsInterFace("shareTo", "{\"subject\":\"s\",\"body\":\"b\",\"chooserTitle\":\"t\"}", "");
        assertTrue(answer(a, "shareTo").contains("State:'OK'"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("b", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Without mailreceiver, mailto is refused with a message; with one, the inner mail intent
        // carries it as EXTRA_EMAIL.
        a.CallJsInterFace("mailto", "{\"mailsubject\":\"s\"}", "");
        assertTrue(answer(a, "mailto").contains("Obj:'沒有收件者'"));
        a.CallJsInterFace("mailto", "{\"mailreceiver\":\"a@example.org\"}", "");
        assertTrue(answer(a, "mailto").contains("State:'OK'"));
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"a@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void lineLoginStartsTheLineAppLogin() {
        MainActivity a = launch();
        // LINELogin sets isIO and starts the LINE app for a result with request code 10, passing
        // Variable.lineLoginChannelId as channelId.
        a.CallJsInterFace("LINELogin", "", "");
        assertTrue(a.isIO);
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10, login.requestCode);
        assertEquals("jp.naver.line.android", login.intent.getPackage());
        assertEquals(cc.tool.Variable.lineLoginChannelId, login.intent.getStringExtra("channelId"));
    }

    @Test
    public void showmsgOpensADialog() {
        MainActivity a = launch();
        // showmsg opens a dialog with the given text; its positive button closes it once the
        // looper runs.
        a.showmsg("標題", "內容");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("內容", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
