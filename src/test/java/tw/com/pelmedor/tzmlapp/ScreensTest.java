/*
 * Drives the app's screens and intents outside the web bridge: the barcode scanner activity, NFC
 * tag intents, deep links, the connection settings screen, WebView routing and error callbacks,
 * and the back key. scan() renders a QR code into a camera preview frame. It then feeds that frame
 * to ZxingActivity and carries the activity's result back to MainActivity by hand. Statics such as
 * Variable.jhcloudurl are saved and restored around the tests that change them.
 */
package tw.com.pelmedor.tzmlapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import cc.tool.Variable;

/** The app's screens and intents. */
public class ScreensTest extends AppTestBase {

    // Shows the code to ZxingActivity's camera and hands its result back to MainActivity.
    static void scan(MainActivity a, String text) throws Exception {
        // The scanner must be the next activity started for a result, under request code 0.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        ZxingActivity zx = Robolectric.buildActivity(ZxingActivity.class, request.intent).setup().get();
        // Reads the scanner's private camera field by reflection, to learn the preview size and to
        // feed it frames.
        Camera camera = ReflectionHelpers.getField(zx, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the preview's own size, so each matrix cell maps to one pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame holds width*height luma bytes plus half as many chroma bytes. A
        // 640x480 preview therefore needs 307200 + 153600 = 460800 bytes. Only the luma plane is
        // filled in: dark modules are 0 and light ones 255.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        // Delivering the frame must make the scanner decode it and finish on its own.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(zx.isFinishing());
        // The result is passed back to MainActivity by hand because Robolectric does not deliver
        // it between activities.
        shadowOf(a).receiveResult(request.intent, shadowOf(zx).getResultCode(), shadowOf(zx).getResultIntent());
    }

    @Test
    public void barcodeIsScannedAfterTheCameraPermission() throws Exception {
        MainActivity a = launch();
        a.CallJsInterFace("barcode", "", "");
        // The barcode call first asks for the camera permission under request code 7.
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A grant result of 0 is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        scan(a, "eyJpZCI6IkExIn0="); // Base64 of {"id":"A1"}
        // Base64 text that decodes to JSON is answered to the page as an object.
        assertTrue(answer(a, "barcode").contains("Obj:{\"id\":\"A1\"}"));
    }

    @Test
    public void scannerAnswersPlainTextCancelAndManualInput() throws Exception {
        MainActivity a = launch();
        a.ClkEven("條碼");
        // The ClkEven event also opens the scanner, here with a plain URL that is not Base64 JSON.
        scan(a, "https://shop.example/A1?n='x'");
        // Plain text is answered as a JSON string, with slashes escaped as \/ and single quotes
        // left as they are.
        assertTrue(answer(a, "barcode").contains("Obj:\"https:\\/\\/shop.example\\/A1?n='x'\""));
        // A view tagged "menu" opens the scanner through BtnEven as well.
        a.BtnEven(new View(a) {{ setTag("menu"); }});
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        ZxingActivity zx = Robolectric.buildActivity(ZxingActivity.class, request.intent).setup().get();
        // Backing out of the scanner is answered to the page as an error with 使用者取消.
        zx.onBackPressed();
        shadowOf(a).receiveResult(request.intent, shadowOf(zx).getResultCode(), shadowOf(zx).getResultIntent());
        assertTrue(answer(a, "barcode").contains("State:'error',Type:'barcode',Obj:'使用者取消'"));
        a.ScanBarCode();
        request = shadowOf(a).getNextStartedActivityForResult();
        zx = Robolectric.buildActivity(ZxingActivity.class, request.intent).setup().get();
        // The manual-input button does not answer the barcode call. Instead it makes MainActivity
        // load a javascript URL that switches the page to typed input.
        zx.findViewById(R.id.btnInput).performClick();
        shadowOf(a).receiveResult(request.intent, shadowOf(zx).getResultCode(), shadowOf(zx).getResultIntent());
        assertEquals("javascript:_Kakar.setInputQRCode(true);", lastUrl(a));
    }

    @Test
    public void nfcCardIdIsToasted() {
        Tag tag = Tag.createMockTag(new byte[]{0x01, 0x02, 0x03, (byte) 0xAB}, new int[0], new Bundle[0], 0L);
        launch(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // The expected text is the four id bytes read last to first, each as two upper-case hex
        // digits, after a leading "00".
        assertEquals("00AB030201", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinkWaitsForTheFrontEnd() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tzmlapp://open?id=5&name=a%20b")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's intent filter must route this scheme to MainActivity.
        assertEquals(MainActivity.class.getName(), link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        MainActivity a = launch(link);
        // The link's query parameters are saved as JSON in NetScheme, with %20 decoded to a space.
        assertEquals("{\"id\":\"5\",\"name\":\"a b\"}", MainActivity.settings.getString("NetScheme", ""));
        a.CallJsInterFace("onFrontEndInited", "", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The link is handed to the page only after onFrontEndInited and a short delay, so the
        // looper is run ahead by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("javascript:returnJsInterFace({State:'OK',Type:\"tzmlapp\",Obj:{\"id\":\"5\",\"name\":\"a b\"}});", lastUrl(a));
    }

    @Test
    public void connectionSettingsEditWhatTheAppReads() {
        // Variable.jhcloudurl is static, so it is saved and restored in finally.
        String cloudUrl = Variable.jhcloudurl;
        try {
            MainActivity a = launch();
            a.ClkEven("setup");
            IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(2, request.requestCode);
            connectionSettings cs = Robolectric.buildActivity(connectionSettings.class, request.intent).setup().get();
            ((EditTextPreference) cs.findPreference("HoHttp")).setText("http://cloud2.sample-host.example");
            a.CallJsInterFace("GetAppSysConfig", "APPVipSale", "");
            assertTrue(answer(a, "GetAppSysConfig").contains("State:'OK'"));
            assertEquals("http://cloud2.sample-host.example/Public/", Variable.jhcloudurl);
        } finally {
            Variable.jhcloudurl = cloudUrl;
        }
    }

    @Test
    public void webRoutingPopupsSslAndErrors() {
        MainActivity a = launch();
        WebView wv = a.findViewById(R.id.myWebView1);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        a.Homehtml = "https://shop.example.net/app/";
        // Three kinds of URL stay inside the WebView: the first listed domain, the current home
        // page's host and the one social site.
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://www.pelmedor.com.tw/a"));
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://shop.example.net/b"));
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://m.facebook.com/x"));
        // Anything else is opened with an outside activity. That covers other hosts, a host that
        // merely contains the same word, and tel: links.
        for (String other : new String[]{"https://www.example.org/x", "https://pelmedor.example.org/x", "tel:0912345678"}) {
            assertTrue(client.shouldOverrideUrlLoading(wv, other));
            assertEquals(other, shadowOf(a).getNextStartedActivity().getDataString());
        }

        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow expects the message to carry a WebViewTransport for the new view.
        open.obj = wv.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(wv, false, true, open));
        FrameLayout container = a.findViewById(R.id.FLayout01);
        // The popup WebView is added to FLayout01 as a second child, after the main page.
        WebView popup = (WebView) container.getChildAt(1);
        // Links from the popup, including mailto:, all go to outside activities.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://www.example.org/y"));
        assertEquals("https://www.example.org/y", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "mailto:a@b.example"));
        assertEquals("mailto:a@b.example", shadowOf(a).getNextStartedActivity().getDataString());
        chrome.onCloseWindow(popup);
        // Closing the popup removes it and leaves only the main WebView.
        assertEquals(1, container.getChildCount());

        boolean[] proceeded = {false};
        // The handler subclass records whether proceed() was called, so the test can see what the
        // dialog's positive button does.
        client.onReceivedSslError(wv, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click is delivered through the main looper, which must be idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);

        assertFalse(a.loadError);
        // A load error sets loadError.
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://x.example/");
        assertTrue(a.loadError);
        a.loadError = false;
        // A page title of "404 Not Found" also counts as a load error.
        chrome.onReceivedTitle(wv, "404 Not Found");
        assertTrue(a.loadError);
    }

    @Test
    public void backKeyGoesBackClosesThenExitsOnSecondPress() {
        MainActivity a = launch();
        WebView wv = a.findViewById(R.id.myWebView1);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // When the WebView has history, back navigates within it and nothing else happens.
        shadowOf(wv).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        shadowOf(wv).setCanGoBack(false);

        // With the chat open and no page history, back closes the chat and shows the page again.
        a.CallMsgPush("1", "0955", "0922");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.VISIBLE, a.findViewById(R.id.LLpage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.LLDock).getVisibility());

        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = wv.new WebViewTransport();
        // With a popup open, the next back press removes it.
        shadowOf(wv).getWebChromeClient().onCreateWindow(wv, false, true, open);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, ((FrameLayout) a.findViewById(R.id.FLayout01)).getChildCount());

        // At the root, the first press only shows the ikeyback toast and starts a time window.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(a.getString(R.string.ikeyback), ShadowToast.getTextOfLatestToast());
        // After 2000 ms the window has lapsed, so the next press counts as a first press again and
        // does not exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(a.isFinishing());
        // A press inside the window finishes the activity and also kills the process.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
