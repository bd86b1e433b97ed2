/*
 * Keeps app-wide values in public static fields that any class reads and writes directly, with no
 * locking. The values live only as long as the process does.
 */
package cc.tool;

import org.json.JSONArray;

/**
 * Shared state of the app: the signed-in numbers, versions and the servers' addresses.
 */
public class Variable {
    public static boolean debugMode = false;
    /**
     * Default text size in dp for fmod.SetToastMsg's two-argument form.
     */
    public static int ToastSize = 20;

    /**
     * Filled with the push token by PushMessagingService.onNewToken.
     */
    public static String RegId = "";
    public static String EnterpriseID = "";
    public static String GroupNo = "";
    public static String MobileNo = "";
    public static String FromMobileNo = "";
    public static String HWInfo = "";
    public static String WorkDate = "";
    public static String ShopID = "";
    public static String ShopName = "";
    public static String MachineID = "";

    public static String funVer = "1.0";
    public static String apkfunVer = "1.0";
    public static String WebfunVer = "";
    public static String app_name = "tzmlapp";
    public static String lineLoginChannelId = "LINE_CHANNEL_ID_PLACEHOLDER";

    /**
     * Addresses of the servers the app talks to. They are plain fields, so they can be reassigned
     * at run time like the rest.
     */
    public static String jhcloudurl = "http://cloud.sample-host.example/Public/";
    public static String push_URL = "http://push.sample-host.example";
    public static String pushmsg_URL = "http://push.sample-host.example";
    public static String POSDLUrl = "http://pos.sample-host.example/POSDL.aspx";

    // The talk loaded by MainActivity.SetWebCommd; null until one is loaded.
    public static JSONArray JaCust = null;
}
