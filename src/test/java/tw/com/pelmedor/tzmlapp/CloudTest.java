/*
 * Exercises MainActivity's calls that go out over the network, checked from both ends. One end is
 * what the shared `cloud` object recorded in its smsSent, registrations and messages lists. The
 * other end is what the page was answered, read with answer() or polled with await(). The tests
 * cover SMS codes, system config, tokens, the POS proxy, the store version check, push
 * registration, incoming pushes by flag, the chat screen and the APK update. Each test launches
 * its own activity first, except the notification test, which pushes before any activity exists.
 * storedMessage seeds the cloud's message list for the push and chat tests that read it back.
 */
package tw.com.pelmedor.tzmlapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import cc.tool.Variable;
import com.google.firebase.messaging.RemoteMessage;

/** Calls that reach the cloud stand-in. */
public class CloudTest extends AppTestBase {

    /**
     * Seeds one message into cloud.messages and returns it so a test can push its GID. GID is "g"
     * plus the list size before the add, so the first seeded message is "g0", the next "g1". The
     * IDs stay unique only while nothing is removed from the list.
     */
    static Map<String, String> storedMessage(String from, String to, String text, String flag) {
        Map<String, String> m = new HashMap<>();
        m.put("GID", "g" + cloud.messages.size());
        m.put("FromMobileNo", from);
        m.put("MobileNo", to);
        m.put("message", text);
        m.put("Title", "t");
        m.put("Push_flag", flag);
        // Everything after 'T' in the pattern is literal text, so the stamp is always today's date
        // with 03:04:05. That fixed time is why the chat test can expect "03:04".
        m.put("LastModify", new SimpleDateFormat("yyyy-MM-dd'T'03:04:05").format(new Date()));
        cloud.messages.add(m);
        return m;
    }

    @Test
    public void cloudCallsAnswerThePage() {
        MainActivity a = launch();
        // Only the text after the semicolon reaches the SMS as SMSMsg. The code the cloud sent
        // must be the same one handed back to the page.
        a.CallJsInterFace("AppSMSReCode", "0912345678;您的驗證碼", "");
        String code = answer(a, "AppSMSReCode");
        // The SMS just requested is the last entry in smsSent.
        Map<String, String> sms = cloud.smsSent.get(cloud.smsSent.size() - 1);
        assertEquals("RegCode", sms.get("SMSfun"));
        assertEquals("您的驗證碼", sms.get("SMSMsg"));
        // The page gets the verify code quoted as Obj, so an exact substring match proves both
        // sides agree.
        assertTrue(code.contains("Obj:'" + sms.get("VerifyCode") + "'"));
        a.AppSMSForgetPW("0911222333");
        answer(a, "AppSMSForgetPW");
        assertEquals("ForgetEnCode", cloud.smsSent.get(cloud.smsSent.size() - 1).get("SMSfun"));
        a.CallJsInterFace("GetAppSysConfig", "APPVipSale", "");
        assertTrue(answer(a, "GetAppSysConfig").contains("\"APPVipSaleShopID\":\"S001\""));
        a.CallJsInterFace("getAppPublicToken", "", "");
        String publicToken = answer(a, "getAppPublicToken");
        // The public token is kept in preferences as well as returned, and the two copies must
        // match.
        String token = MainActivity.settings.getString("AppPublicToken", "");
        assertTrue(publicToken.contains("Obj:'" + token + "'"));
        assertFalse(token.isEmpty());
        a.CallJsInterFace("genAppToken", "{\"AllowEnterprise\":\"E1\",\"Unique\":\"u1\"}", "");
        answer(a, "genAppToken");
        assertFalse(MainActivity.settings.getString("AppToken", "").isEmpty());
        // PosProxy forwards the url and send fields. The response body is answered as a JSON
        // object rather than a quoted string.
        a.CallJsInterFace("PosProxy", "{\"url\":\"http://pos.sample-host.example/Public/GetAppSysConfig.ashx?AppSysName=APPVipSale\",\"send\":\"\"}", "");
        assertTrue(answer(a, "PosProxy").contains("Obj:{\"APPVipSaleMachineID\":\"M01\""));
    }

    @Test
    public void serverRefusalsAnswerError() {
        MainActivity a = launch();
        // An empty phone number is refused by the server, and the refusal reaches the page as
        // State 'error'.
        a.CallJsInterFace("AppSMSReCode", "", "");
        assertTrue(answer(a, "AppSMSReCode").contains("State:'error'"));
        a.CallJsInterFace("GetAppSysConfig", "NoSuchName", "");
        assertTrue(answer(a, "GetAppSysConfig").contains("State:'error'"));
        a.CallJsInterFace("genAppToken", "{\"AllowEnterprise\":\"E1\"}", "");
        // The server's own refusal text is passed through as Obj.
        assertTrue(answer(a, "genAppToken").contains("Obj:'Unique is required'"));
        a.CallJsInterFace("PosProxy", "{\"url\":\"http://pos.sample-host.example/missing\",\"send\":\"\"}", "");
        // A non-success HTTP status is reported as "HTTP " plus the code.
        assertTrue(answer(a, "PosProxy").contains("Obj:'HTTP 404'"));
    }

    @Test
    public void storeVersionIsComparedWithTheApps() throws Exception {
        MainActivity a = launch();
        // With the cloud's default store version, the check answers OK with Obj '1'.
        a.CallJsInterFace("versionIsDiff", "", "");
        assertTrue(answer(a, "versionIsDiff").contains("State:'OK',Type:'versionIsDiff',Obj:'1'"));
        ownCloud("appVersion=1.0");
        a.CallJsInterFace("versionIsDiff", "", "");
        // When the versions are not different, the answer is State 'error' with Obj '0'.
        assertTrue(answer(a, "versionIsDiff").contains("State:'error',Type:'versionIsDiff',Obj:'0'"));
        // Pins the installed versionName so the comparison is between 1.9 and 1.10, which must
        // count as different.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.9";
        ownCloud("appVersion=1.10");
        a.CallJsInterFace("versionIsDiff", "", "");
        assertTrue(answer(a, "versionIsDiff").contains("State:'OK',Type:'versionIsDiff',Obj:'1'"));
    }

    @Test
    public void pushRegistrationStoresTheTokenAtTheServer() {
        MainActivity a = launch();
        // Registration runs asynchronously, so await polls the cloud until a record for this
        // number shows up.
        a.Do_Register("0912000111", "王小明", "");
        Map<String, String> reg = await(() -> cloud.registrations.stream()
                .filter(r -> r.get("MobileNo").equals("0912000111")).findFirst().orElse(null), "registration");
        assertEquals("王小明", reg.get("UserName"));
        // The RegID sent to the server must be the one saved in the RegId preference.
        assertEquals(MainActivity.settings.getString("RegId", ""), reg.get("RegID"));
        assertFalse(reg.get("RegID").isEmpty());
        // A token refresh from the messaging service must re-register, leaving a record that
        // carries the new token.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("new-token");
        await(() -> cloud.registrations.stream().filter(r -> r.get("RegID").equals("new-token")).findFirst().orElse(null), "new token");
    }

    @Test
    public void refusedRegistrationShowsAToast() {
        // Variable.push_URL is static and outlives this test. It is saved here and restored in
        // finally because pointing PushRegServer at another URL can change it.
        String pushUrl = Variable.push_URL;
        try {
            MainActivity a = launch();
            a.SetSP("PushRegServer", "http://push.sample-host.example/PushReg.aspx/none");
            a.Do_Register("0912000222", "", "");
            // A 404 from the registration server surfaces to the user as a toast of "HTTP 404".
            assertEquals("HTTP 404", await(ShadowToast::getTextOfLatestToast, "toast"));
        } finally {
            Variable.push_URL = pushUrl;
        }
    }

    // Hands a message to the app's messaging service, as Firebase does.
    static void push(String flag, String from, String message) {
        Bundle bd = new Bundle();
        bd.putString("Push_flag", flag);
        bd.putString("FromMobileNo", from);
        bd.putString("Title", "通知");
        bd.putString("message", message);
        // Calls onMessageReceived directly on a freshly created service, so no Firebase connection
        // is involved.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bd));
    }

    @Test
    public void pushMessagesFollowTheirFlag() {
        MainActivity a = launch();
        push("0", "0911", "公告");
        // A flag "0" announcement reaches the page as Push_Msg with FromMobileNo blanked, even
        // though "0911" sent it. It is followed by a _Kakar.pushNotify call, and the text is also
        // shown in a dialog.
        assertTrue(await(a, "Push_Msg").contains("\"Obj\":{\"FromMobileNo\":\"\",\"Content\":\"公告\",\"Push_flag\":\"0\"}},'');_Kakar.pushNotify({"));
        assertEquals("公告", BridgeTest.message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        // Quotes inside the message must arrive backslash-escaped in the JSON. A flag "2" push
        // also opens the dock with the 等位 tag.
        push("2", "0911", "他說\"有空位\"");
        assertTrue(await(a, "Push_Msg").contains("\"Content\":\"他說\\\"有空位\\\"\",\"Push_flag\":\"2\""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.LLDock).getVisibility());
        assertEquals("等位", ((TextView) a.findViewById(R.id.TVtagAccid)).getText().toString());
        // A flag "13" push carries a GID instead of text. The app looks the message up in the
        // cloud and hands it to the page with Push_flag "3", so with an empty list "g0" resolves
        // to 自動應答.
        Map<String, String> m = storedMessage("0933", "0911", "自動應答", "13");
        push("13", "0933", m.get("GID"));
        assertTrue(await(a, "自動應答").contains("\"Push_flag\":\"3\""));
    }

    @Test
    public void pushIsIgnoredWhenNotificationsAreOff() {
        MainActivity a = launch();
        // Turns notifications off before the push. Reading the SetSP answer afterwards lets the
        // bridge settle before checking that no dialog appeared.
        a.SetSP("pushNotify", "0");
        push("0", "0911", "公告");
        answer(a, "SetSP");
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void notificationTapStartsTheAppWithThePush() {
        // No activity is running yet, so the push can only surface as a system notification.
        push("0", "0911", "開幕");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("開幕", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent carries the original push bundle under the PUSH extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("0", tap.getBundleExtra("PUSH").getString("Push_flag"));
        // Starting the app from that tap must show the same dialog as a live push would.
        launch(tap);
        assertEquals("開幕", BridgeTest.message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
    }

    @Test
    public void chatListsTheTalkAndSends() throws Exception {
        MainActivity a = launch();
        // Account is the user's own number, and each chat row is laid out as mine or the other
        // side's by comparing against it.
        a.SetSP("Account", "0922");
        storedMessage("0955", "0922", "你好", "1");
        storedMessage("0922", "0955", "您好", "1");
        // Runs CallMsgPush on the bridge thread, the way the page would call it.
        onBridgeThread(() -> a.CallMsgPush("1", "0955", "0922"));
        shadowOf(Looper.getMainLooper()).idle(); // the chat screen is built on the main thread
        ListView list = a.findViewById(R.id.ListView01);
        // The talk loads asynchronously, so this waits for both seeded messages to be listed.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 ? list : null, "talk");
        View other = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, other.findViewById(R.id.LLOther).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.LLMe).getVisibility());
        assertEquals("你好", ((TextView) other.findViewById(R.id.textView1)).getText().toString());
        // The time shown is the hour and minute of LastModify, so "…T03:04:05" displays as
        // "03:04".
        assertEquals("03:04", ((TextView) other.findViewById(R.id.textView2)).getText().toString());
        // The sender's number is kept on the text view as its tag.
        assertEquals("0955", other.findViewById(R.id.textView1).getTag());
        View mine = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.LLMe).getVisibility());
        ((EditText) a.findViewById(R.id.editalk)).setText("晚上見");
        // Sending stores the typed text in the cloud addressed to the other party, then reloads
        // the list, which grows from 2 rows to 3.
        a.findViewById(R.id.LLtalk).findViewWithTag("傳送").performClick();
        await(() -> list.getAdapter().getCount() == 3 ? list : null, "refreshed talk");
        Map<String, String> sent = cloud.messages.get(cloud.messages.size() - 1);
        assertEquals("晚上見", sent.get("message"));
        assertEquals("0955", sent.get("MobileNo"));
        assertEquals("0922", sent.get("FromMobileNo"));
        // The PushMsg button closes the chat and brings the web page back.
        a.findViewById(R.id.LLtalk).findViewWithTag("PushMsg").performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.LLpage).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.LLDock).getVisibility());
    }

    @Test
    public void apkIsDownloadedAndInstalled() {
        MainActivity a = launch();
        shadowOf(a).clearNextStartedActivities(); // the start's permission request
        a.ClkEven("apk");
        Intent install = await(() -> shadowOf(a).getNextStartedActivity(), "install intent");
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the downloaded file, and that file must not be empty.
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void apkDownloadFailureToasts() {
        MainActivity a = launch();
        // HTTPS traffic goes through the proxy port that finally restores to cloud.port(). Port 1
        // makes the download fail so the failure toast can be checked.
        System.setProperty("https.proxyPort", "1");
        try {
            a.ClkEven("apk");
            assertEquals("更新失敗!", await(ShadowToast::getTextOfLatestToast, "toast"));
        } finally {
            System.setProperty("https.proxyPort", "" + cloud.port());
        }
    }
}
