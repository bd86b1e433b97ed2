/*
 * Runs a web front end inside one WebView and bridges its JavaScript to native features:
 * preferences, push messages and chat, barcode scanning, location, NFC card IDs, SMS codes,
 * tokens, and app or web-bundle updates. onCreate calls ini, which seeds SharedPreferences,
 * registers the push receiver, builds the WebView in initweb, loads the home page and starts
 * getWebFunVer to fetch and unzip a newer local bundle. Page calls arrive on the object exposed as
 * "JSInterface", chiefly CallJsInterFace keyed by action name. Most replies are javascript: URLs
 * that SetRetJson posts as message 4 to handlerPD, which loads them on the main thread; worker
 * threads and AsyncTasks report through that same handler.
 */
package tw.com.pelmedor.tzmlapp;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cc.tool.BrightnessUtils;
import cc.tool.DeviceUuidFactory;
import cc.tool.HttpHelper;
import cc.tool.JSONArrayListAdapter;
import cc.tool.Utils;
import cc.tool.Variable;
import cc.tool.XZip;
import cc.tool.fmod;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.snail.antifake.jni.EmulatorDetectUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Implements LocationListener so fixes requested in locationServiceInitial and onResume arrive in
 * onLocationChanged, which forwards them to getLocation.
 */
public class MainActivity  extends Activity implements LocationListener{
	

	
    private static final int NETWORK = 4;
    private static final int AUTH = 1;
    private static final int  EMPTY_BLOCK_0= 2;
    private static final int  EMPTY_BLOCK_1= 3;

	/**
	 * Set by the page through canGoBack. When it is above zero, the next back key with WebView
	 * history calls the page's System.backPageCheck() instead of going back, and the value drops
	 * to 0, so each page request covers one key press.
	 */
	private int iscanGoBack = 0;

    /**
     * Last action name from BtnEven or ClkEven. Some tags clear it right away, and message 12 sets
     * it to "talklist".
     */
    String CurAction="";

	ImageView imvLoading;

    /**
     * Built by onCreateDialog for progress_bar_type and advanced by
     * DownloadFileFromURL.onProgressUpdate. onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog pDialog;
    
    /**
     * Static NFC state filled by NfcStart. The pending intent relaunches this activity as
     * single-top, so tag intents reach onNewIntent rather than a new instance.
     */
    private static NfcAdapter mAdapter;

	private static PendingIntent mPendingIntent;
    private static IntentFilter[] mFilters;
    private static String[][] mTechLists;
    private static final String TAG = "mifare";
	/**
	 * Holds the latest dialog built by several methods. Their click handlers dismiss through this
	 * field, so each handler closes whichever dialog the field holds when the button is pressed.
	 */
	AlertDialog alert;
	
	/**
	 * When non-null, an NFC tag intent re-shows this dialog instead of reading the card ID (see
	 * resolveIntent).
	 */
	public static AlertDialog mutiItemDialog;    
    
    /**
     * wv is the main page view. mWebviewPop is a pop-up view stacked in mContainer for window.open
     * requests or for pages the pop-up client keeps in-app. Every close path hides it, removes it
     * from mContainer and sets it to null.
     */
    private WebView wv, mWebviewPop;
    private FrameLayout mContainer;
    /**
     * Assigned in locationServiceInitial. onResume and onPause use it only while getService is
     * true, and both places that set getService to true call locationServiceInitial right after.
     */
    private LocationManager lms;
    
    /**
     * Exit guard: the first back press on the home screen sets it and shows a toast, mBackRunnable
     * clears it after 2000 ms, and a second press inside that window ends the process.
     */
    private boolean ikeyback = false;
    /**
     * When true, the next onPageFinished without a load error clears WebView history, so the back
     * key cannot return past the home, restart or login page.
     */
    public boolean ClearHistory = false;
	/**
	 * True while a location fix is awaited. getLocation sets it false after a fix or a failure;
	 * onResume re-requests updates and onPause removes them only while it is true.
	 */
	private boolean getService = false;
	/**
	 * Set by onReceivedError or by an error-like page title. While true, onPageFinished neither
	 * hides the splash nor clears history. ini and the network-error dialog reset it.
	 */
	public boolean loadError = false;
	/**
	 * Marks that the activity left for an outside task (scanner, share, mail, call, LINE login).
	 * While true, onResume tells the page applicationDidBecomeActive instead of reloading the home
	 * page. onResume does not reset it; the page can through the setIO action, and ScanBarCode
	 * resets it when the scanner fails to start.
	 */
	public boolean isIO = false;
	/**
	 * Mirrors the "isReload" preference; together with isIO it decides whether onResume reloads
	 * Homehtml.
	 */
	public boolean isReload = true;
	/**
	 * Read once by onResume to skip the applicationDidBecomeActive notice, and cleared there.
	 */
	public boolean isLineLogin = false;
	EditText editalk;
	/**
	 * Chat views inflated by DialogChart. editalk's tag carries the peer number that the send
	 * action uses.
	 */
	View myView,myMsgView; 
	/**
	 * Category of the current push message. "0" shows a plain alert, 1 to 5 open the chat dock
	 * with a label, and 10 or more make GetPushMsg fetch the full message first.
	 */
	String Push_flag = "0";


	/**
	 * Maps an action key to the extra argument text appended to that action's reply.
	 * CallJsInterFace stores "," plus Val3, or "" when Val3 is empty or "undefined", and Getfun
	 * reads it back. Example: Val3 cbId for "gps" makes the reply end with "},cbId);", so async
	 * replies for the same key reuse the last value stored.
	 */
	HashMap<String, Object> retVal3 ;
	private JSONArrayListAdapter  listitemAdapter = null;
    /**
     * APK version text read by getFunVerAPK. Message 15 offers an update only when it differs from
     * Variable.apkfunVer.
     */
    private String NewVer="";

    /**
     * Default shared preferences, assigned first thing in onCreate. Every SP helper reads it, so
     * none of them may run before onCreate.
     */
    public static SharedPreferences settings;
    public static final String DesEKey = "DES_KEY_PLACEHOLDER";
    

    /**
     * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
     * this id.
     */
    public static final int progress_bar_type = 0;


    /**
     * Request code for the LINE login activity started from CallJsInterFace.
     */
    private static final int LineREQUEST_CODE = 10;
    
    /**
     * Hex ID of the last NFC card; resolveIntent resets RCardId to "" on every call, before it
     * checks the action.
     */
    String RCardId,CardId;
	
	/**
	 * JavaScript reply built from a deep-link URI. It waits until the page has reported
	 * onFrontEndInited; mRunRunnable then sends it once and empties it.
	 */
	private String waitScheme = "";
	
	/**
	 * LLpage holds the web page and LLDock the chat dock. ini, DialogChart, the back key and the
	 * PushMsg tag each show one of them and hide the other.
	 */
	private LinearLayout LLpage,LLDock;
	private LinearLayout LLWeb;
	
	/**
	 * Preferences are assigned before anything else because ini and every SP helper read settings.
	 * On a detected emulator ini is skipped, so no WebView, receiver or home page exists, and a
	 * dialog that cannot be cancelled finishes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Variable.debugMode)
	    	Log.v("onCreate","onCreate");
	    
	    super.onCreate(savedInstanceState);
	 
	    settings = PreferenceManager.getDefaultSharedPreferences(this); 
	    if (!EmulatorDetectUtil.isEmulator(this)) {
	    		ini();
	    }else{
	        AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("訊息");
	        builder.setMessage("裝置不支援!");
	        builder.setCancelable(false);
	        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					alert.dismiss();
	    	    	finish();
				}
			});
	        alert = builder.create();//建立
	        alert.show();
	    }
	    
	};    
    
    /**
     * Unregistering sits in try because ini, which registers the receiver, is skipped on
     * emulators, and unregisterReceiver throws IllegalArgumentException for a receiver that was
     * never registered. The progress dialog is dismissed so a running download does not leave its
     * window attached to a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
        	unregisterReceiver(mHandleMessageReceiver);
        }catch(Exception es){}
        if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
        
	}    
    
    
    Handler mBackHandler = new Handler();
    /**
     * Ends the double-press exit window opened in onKeyDown.
     */
    Runnable mBackRunnable= new Runnable(){
        public void run() {
        	ikeyback = false;
        } 
      };  
    
    
    Handler mRunHandler = new Handler();
    /**
     * Delivers a pending deep-link reply once the page is ready. Message 5 schedules it through
     * delayedRun(500). Setting isIO also makes later onResume calls send
     * applicationDidBecomeActive instead of reloading home.
     */
    Runnable mRunRunnable= new Runnable(){
        public void run() {
        	if(Variable.debugMode)
    	    	Log.v("mRunRunnable","waitScheme:"+waitScheme);
        	if(waitScheme.length()>0){
            	if(wv!=null){
            		isIO = true;
                     SetRetJson(waitScheme);
                     waitScheme ="";
            	}
        	}
        } 
    };
        
	String Homehtml = "";

	/**
	 * Receives the DISPLAY_MESSAGE broadcast that carries a "message" bundle. A Push_flag of
	 * "GCMRegOK" stores Variable.RegId and re-registers the saved account. Any other bundle with
	 * Push_flag is handled only while pushNotify is "1", the same way ini handles a push that
	 * launched the activity.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("tw.com.pelmedor.tzmlapp.DISPLAY_MESSAGE")) {
				Bundle bd = intent.getBundleExtra("message");
				if (bd != null) {
					String newMessage = bd.getString("Push_flag");
					if(Variable.debugMode)
						Log.v("mHandleMessageReceiver>onReceive", newMessage);
					WakeLocker.acquire(getApplicationContext());
					WakeLocker.release();
					// Registration runs on a new thread because set_register does blocking HTTP,
					// which Android does not allow on the main thread.
					if ("GCMRegOK".equals(newMessage)) {
						_SetSP("RegId", Variable.RegId);
						if(_GetSP("Account").length()>0 && _GetSP("RegId").length()>0)
							new Thread(new Set_Register(_GetSP("Account"),_GetSP("RegId"),GetSP("MembersName",_GetSP("Account")),Variable.GroupNo,Variable.EnterpriseID)).start();
					} else if (bd.containsKey("Push_flag") && GetSP("pushNotify","1").equals("1")) {
						Push_flag  = bd.getString("Push_flag");
						Variable.MobileNo  = bd.getString("FromMobileNo");
						Variable.FromMobileNo  = _GetSP("Account");
						String pushmsg = bd.getString("message");
						// Flags of 10 or more mean the server holds the message: GetPushMsg is
						// given the bundle's message text as the GID to fetch. Lower flags use the
						// bundle as is.
						if(fmod.Cint(Push_flag)>=10){
							new GetPushMsg().execute(Variable.EnterpriseID,Variable.FromMobileNo,Variable.GroupNo,pushmsg);
						}else{
							if(Push_flag.equals("0")){
								fmod.SetAlertMsgBox(bd.getString("Title"),bd.getString("message"),MainActivity.this);
							}else{
								// An existing LLtalk view means the chat is already on screen, so
								// message 12 only reloads its history; otherwise DialogChart opens
								// the dock with the label for flags 1 to 5, or an empty label for
								// other flags.
								if(findViewById(R.id.LLtalk)!=null)
									handlerPD.sendEmptyMessage(12);
								else
									DialogChart(LLDock,LLpage,Push_flag.equals("1")?"訂位":Push_flag.equals("2")?"等位":Push_flag.equals("3")?"桌位":Push_flag.equals("4")?"外帶":Push_flag.equals("5")?"服務":"",null);
							}
							// Values are JSON-quoted, then each "%" becomes "%25" because loadUrl
							// URL-decodes javascript: URLs; without this a message such as "50%
							// off" would reach the page altered. The same object goes to
							// returnJsInterFace and to _Kakar.pushNotify.
							String FormatJStr = ("{\"FromMobileNo\":"+JSONObject.quote(Variable.FromMobileNo)+",\"Content\":"+JSONObject.quote(bd.getString("message"))+",\"Push_flag\":"+JSONObject.quote(Push_flag)+"}").replace("%", "%25");
							String retJson = String.format("javascript:window.returnJsInterFace({\"State\":\"OK\",\"Type\":\"Push_Msg\",\"Obj\":%s},'');_Kakar.pushNotify(%s);", FormatJStr,FormatJStr);
							SetRetJson(retJson);
						}
					}
				}
			}
		}
	};

    /**
     * Runs the whole startup. It also runs again on message 99 (restart) and after the storage
     * permission is granted, and each run calls setContentView again, so every view field below is
     * looked up in the new layout.
     */
    public void ini(){
		// Firebase must be initialised before getRegistrationId asks FirebaseMessaging for a
		// token, which Do_Register below can trigger.
		FirebaseApp.initializeApp(this);
	    loadError = false;
		retVal3 = new HashMap<String, Object>();
        Intent intent = getIntent();
        String action = intent.getAction();	      

	    setContentView(R.layout.main_ui);
	      
	    _SetSP("EnterpriseID","YOUR_ENTERPRISE_ID");
	    Variable.EnterpriseID = GetSP("EnterpriseID",GetSP("EnterPriseID","YOUR_ENTERPRISE_ID"));

	    if(Variable.EnterpriseID.length()==0)
			  Variable.EnterpriseID = "YOUR_ENTERPRISE_ID";

	    // The resolved ID is written back so later _GetSP("EnterpriseID") calls, such as those of
	    // the SMS and config actions, see the same value as Variable.EnterpriseID.
	    _SetSP("EnterpriseID",Variable.EnterpriseID);
	    // Values the page can read back through GetSP or GetSPAll. onFrontEndInited is reset to
	    // "0" so a deep link waits until the newly loaded page calls onFrontEndInited.
	    _SetSP("brightness",BrightnessUtils.getManualScreenBrightness(this)+"");
	    _SetSP("AppOS","Android");
	    _SetSP("connect","9001");
	    _SetSP("isFrom","tzmlapp");
	    _SetSP("onFrontEndInited","0");
	    
	    // A blank pushNotify is treated as "1", so pushes are shown unless the page stores another
	    // value.
	    if(GetSP("pushNotify","1").trim().length()==0)
	    	_SetSP("pushNotify","1");   
	    

        // isReload defaults to true when the preference was never set.
        isReload = "1".equals(GetSP("isReload","1"));

		// Country part of the default locale, such as "TW", stored for the page.
		String Getlang = Locale.getDefault().getCountry();
    	if(Variable.debugMode)
			Log.v("Getlang",Getlang);

		_SetSP("Getlang",Getlang);
	  	    
	    LLpage = findViewById(R.id.LLpage);

	    LLpage.setVisibility(View.VISIBLE);
	    
	    LLDock = findViewById(R.id.LLDock);
	    LLDock.setVisibility(View.GONE);

	    LLWeb = findViewById(R.id.LLWeb);
	    
	    try {
	    	imvLoading = findViewById(R.id.imvLoading);
	    }catch(Exception es){
	    }

	    mContainer = findViewById(R.id.FLayout01);  
        

	    // Keeps any HWInfo already in the static field and uses the device UUID only when it is
	    // empty; SetAppSysConfig can later replace it with a server value.
	    DeviceUuidFactory duf = new DeviceUuidFactory(this);
	    Variable.HWInfo = Variable.HWInfo.length() == 0 ? duf.getDeviceUuid().toString(): Variable.HWInfo;
	    _SetSP("HWInfo",Variable.HWInfo);

	    _SetSP("pushNotify", GetSP("pushNotify","1"));
	    // On Android 13 and later this asks for the notification permission; on older versions it
	    // does nothing.
	    checkPermission(PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
	    try {
	    	// Registration sits in try because ini can run more than once on the same activity.
	    	registerReceiver(mHandleMessageReceiver, new IntentFilter("tw.com.pelmedor.tzmlapp.DISPLAY_MESSAGE"));
	    }catch(Exception es){}
	    
	    // With a saved account, push registration is refreshed at startup. The empty EnterpriseID
	    // argument makes Do_Register fall back to Variable.EnterpriseID.
	    if(_GetSP("Account").length()>0){
	    	Do_Register(_GetSP("Account"),GetSP("MembersName",_GetSP("Account")),"");
	    }

		// Handles a push that started the activity through the "PUSH" bundle extra. SetRetJson
		// only queues message 4, and handlerPD runs on this same main thread after ini returns, by
		// which point initweb has created wv.
		Intent nt = getIntent();
		Bundle bd = nt.getBundleExtra("PUSH");
		if (bd != null) {
			if(bd.containsKey("Push_flag")){
				if("1".equals(_GetSP("pushNotify"))){
					Push_flag  = bd.getString("Push_flag");
					Variable.MobileNo  = bd.getString("FromMobileNo");//tag
					Variable.FromMobileNo  = _GetSP("Account");//myMobileNo
					String pushmsg = bd.getString("message");
					if(fmod.Cint(Push_flag)>=10){
						new GetPushMsg().execute(Variable.EnterpriseID,Variable.FromMobileNo,Variable.GroupNo,pushmsg);
					}else{
						if(Push_flag.equals("0")){//Title,message

							fmod.SetAlertMsgBox(bd.getString("Title"),bd.getString("message"),MainActivity.this);
						}else{
							
							if(findViewById(R.id.LLtalk)!=null)
								handlerPD.sendEmptyMessage(12);
							else
								DialogChart(LLDock,LLpage,Push_flag.equals("1")?"訂位":Push_flag.equals("2")?"等位":Push_flag.equals("3")?"桌位":Push_flag.equals("4")?"外帶":Push_flag.equals("5")?"服務":"",null);
						}	
						// "%" is escaped as "%25" for the same reason as in the receiver: loadUrl
						// decodes javascript: URLs.
						String FormatJStr = ("{\"FromMobileNo\":"+JSONObject.quote(Variable.FromMobileNo)+",\"Content\":"+JSONObject.quote(bd.getString("message"))+",\"Push_flag\":"+JSONObject.quote(Push_flag)+"}").replace("%", "%25");
				        String retJson = String.format("javascript:window.returnJsInterFace({\"State\":\"OK\",\"Type\":\"Push_Msg\",\"Obj\":%s},'');_Kakar.pushNotify(%s);", FormatJStr,FormatJStr);
				        SetRetJson(retJson); 	            		
					}
				}
			}
		}
		

	      // Creates the WebView before anything is loaded into it; resolveIntent and the handler
	      // messages below depend on wv.
	      initweb();

	    
	    Homehtml = _GetSP("Homehtml");

	    
	    // With no stored home URL the fixed remote address is used and saved, so getWebFunVer and
	    // message 98 read the same value.
	    if(Homehtml.length()==0){
	    	Homehtml = "https://web.sample-host.example/tzmlapp/index.html#/";
	    	_SetSP("Homehtml",Homehtml);
	    }

        // Remote WebView debugging is switched on only when the home URL contains "staging" after
        // its first character.
        if(Homehtml.indexOf("staging")>0)
            WebView.setWebContentsDebuggingEnabled(true);
	    
	    // Handles the NFC or deep-link intent that launched the activity; later intents come
	    // through onNewIntent.
	    resolveIntent(getIntent());
	    
    	String EnterpriseID = _GetSP("EnterpriseID");
    	
    	// Computes a Base64 SHA digest of each signing certificate of this package and writes it
    	// to the log in debug mode; the value goes nowhere else.
    	try {
    		for (Signature signature : getPackageManager().getPackageInfo("tw.com.pelmedor.tzmlapp", PackageManager.GET_SIGNATURES).signatures) {
    			MessageDigest md = MessageDigest.getInstance("SHA");
    			md.update(signature.toByteArray());
    			String hashkey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
    			if(Variable.debugMode)
    				Log.e("my key is:", hashkey);
    		} } 
    	catch (PackageManager.NameNotFoundException e) {
    		Log.e("name not found", e.toString());
    	}
    	catch (NoSuchAlgorithmException e) {
    			Log.e("no such an algorithm", e.toString());
    	}
    	catch (Exception e) {
    		Log.e("exception", e.toString());
    		}    
    	
	    String funVer = Variable.funVer;
	    String FeatureID = _GetSP("FeatureID");
	    String ProjectCode = _GetSP("ProjectCode");
	    String isDebug = ""+ fmod.Cint(_GetSP("isDebug"));
	    // Starts the web-bundle check with the built-in function version, the stored FeatureID and
	    // ProjectCode, and isDebug turned into a number string by fmod.Cint.
	    new getWebFunVer().execute("{\"Version\":\""+funVer+"\",\"FeatureID\":\""+FeatureID+"\",\"ProjectCode\":\""+ProjectCode+"\",\"Debug\":\""+isDebug+"\"}");
	};

    /**
     * Returns true when the caller may go ahead at once and false when a rationale dialog or
     * permission request is pending; the follow-up then happens in onRequestPermissionsResult.
     * Codes not listed here return true.
     */
    public boolean checkPermission(int reqCode) {
        switch (reqCode) {
	        case PERMISSIONS_REQUEST_POST_NOTIFICATIONS:
	        	// Notifications need a runtime grant only from Android 13 on. The rationale path
	        	// returns false; the direct request path breaks out and returns true, so the
	        	// caller goes on without waiting.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
			            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS")) {
		    		        AlertDialog.Builder builder=new AlertDialog.Builder(this);
		                    builder.setTitle("接收推播權限");
		    		        builder.setMessage("要允許[" + getString(R.string.app_name)+"] 開啟接收推播權限,以接受更多優惠訊息");
		    		        builder.setCancelable(false);
		    		        builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog,int which) {
		    						alert.dismiss();
				        			ActivityCompat.requestPermissions(MainActivity.this,new String[]{"android.permission.POST_NOTIFICATIONS"},PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
		    					}
		    				});
		    		        alert = builder.create();//建立
		    	    		alert.show();  
		    	    		return false;
		    			}else{
				        	ActivityCompat.requestPermissions(this,new String[]{"android.permission.POST_NOTIFICATIONS"},PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
		    		    }	        	  	        	
			        }	        	  	        	            	
		        }
	        	break;
	        // Storage is requested directly. A grant re-runs ini and a denial finishes the
	        // activity, both in onRequestPermissionsResult.
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
	            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
	                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
	                return false;
	            }	        	  	        	            	
	        	break;
	        // The disclosure dialog appears only when both coarse and fine location are missing;
	        // having either one counts as granted. The dialog's button then requests both under
	        // the same request code.
	        case PERMISSIONS_ACCESS_FINE_LOCATION:
	            if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
	            	&& checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
	    	        AlertDialog.Builder builder=new AlertDialog.Builder(this);
                    builder.setTitle("位置資料權限");
	    			builder.setMessage("為提供[門市位置功能]，["+ getString(R.string.app_name)+"] 會收集位置資料，即使在應用程式關閉或未使用時也一樣。");
	    			builder.setCancelable(false);
	    			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog,int which) {
	    					alert.dismiss();
	    					ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION" ,"android.permission.ACCESS_COARSE_LOCATION" }, reqCode);
	    				}
	    			});
	    			alert = builder.create();//建立
	    			alert.show();  	        
		            return false;		    		
	            }	        	  	        	        
	        	break;
	        case PERMISSIONS_CAMERA:
	            if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
	                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, PERMISSIONS_CAMERA);
	                return false;
	            }	        	  	        	            	
	        	break;
        }
        return true;
    }
    /**
     * Request codes shared by checkPermission and onRequestPermissionsResult. FINE and COARSE
     * location lead to the same GPSLocation call.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    public static final int PERMISSIONS_USE_FINGERPRINT = 1;
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 2;
    public static final int PERMISSIONS_ACCESS_FINE_LOCATION = 4;
    public static final int PERMISSIONS_ACCESS_COARSE_LOCATION = 5;
    public static final int PERMISSIONS_CAMERA = 7;
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 8;
    
    /**
     * Each case checks grantResults[0] because a cancelled request delivers empty arrays. Granted
     * storage re-runs ini, granted location starts GPSLocation, and granted camera sets isIO and
     * posts message 6 so the scanner opens from handlerPD.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	if(Variable.debugMode)
        	Log.v("onRequestPermissionsResult",""+requestCode);
        switch (requestCode) 
    		{
	        // Storage is the one case that ends the app on denial: the dialog cannot be cancelled
	        // and its only button calls finish().
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	ini();
	            } else {
		        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
		    		builder.setTitle("權限");
		    		builder.setMessage("不提供權限無法使用本系統!");
		    		builder.setCancelable(false);
		    		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
		    				alert.dismiss();
		    				finish();
						}
					});
		    		alert = builder.create();//建立
		    		alert.show();            
	            }
	            break;
	        }
	        case PERMISSIONS_USE_FINGERPRINT:
	        {
	        	if (grantResults.length > 0) {
	                int granted = grantResults[0];
	            }
	            break;
	        }
	        // A grant for either location code starts the same GPSLocation flow, which then picks
	        // a provider.
	        case PERMISSIONS_ACCESS_FINE_LOCATION:
	        case PERMISSIONS_ACCESS_COARSE_LOCATION:
	        {
	        	if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	            	GPSLocation();
	        	}
	        	break;
        	}
	        // isIO is set before message 6 opens the scanner, so the resume that follows the scan
	        // does not reload home.
	        case PERMISSIONS_CAMERA:
	        {
	        	if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
	        		isIO = true;
		        	handlerPD.sendEmptyMessage(6);
	        	}
	        	break;
        	}
	        case PERMISSIONS_REQUEST_CALL_PHONE:
	        {
	        	if (grantResults.length > 0) {
	                int granted = grantResults[0];	                	                
	            }
	            break;
	        }
	        case PERMISSIONS_REQUEST_POST_NOTIFICATIONS:
	        {
	        	if (grantResults.length > 0) {
	                int granted = grantResults[0];
	            }
	        }
    		}
    }
	
    /**
     * Copies each query parameter into a JSON object; for a repeated name Uri.getQueryParameter
     * returns only the first value. Example: ?id=5&n=a gives {"id":"5","n":"a"}. A parameter whose
     * value JSONObject rejects is skipped and its stack trace printed.
     */
    public static JSONObject getJoins(Uri uri) { 
    	JSONObject jsonParams = new JSONObject();
        for (String joins : uri.getQueryParameterNames()) { 
            try {
            	jsonParams.put(joins, uri.getQueryParameter(joins));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } 
        return jsonParams; 
    }  
    
	/**
	 * resolveIntent gets the new intent directly; getIntent() still returns the launch intent
	 * because setIntent is not called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		resolveIntent(intent);
		super.onNewIntent(intent);
	}   

	
	
	/**
	 * Prepares NFC intent delivery: filters for tech and tag discovery, a tech list naming
	 * MifareClassic, and a pending intent that brings tag intents back to this activity. Any
	 * failure is logged in debug mode and swallowed.
	 */
	private void NfcStart(){
		try {
			mAdapter = NfcAdapter.getDefaultAdapter(this);
	        mPendingIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);        
	        IntentFilter ndef2 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
	        try {           
	            // ACTION_TECH_DISCOVERED is matched for any MIME type; MalformedMimeTypeException
	            // is turned into a RuntimeException, which the outer catch logs.
	            ndef.addDataType("*/*");
	        } catch (IntentFilter.MalformedMimeTypeException e) {
	            throw new RuntimeException("fail", e);
	        }
	        mFilters = new IntentFilter[] {
	            ndef,ndef2
	        };
	        mTechLists = new String[][] { new String[] { MifareClassic.class.getName() } };
	        resolveIntent(getIntent());
       	} catch (Exception e2) {
       		if(Variable.debugMode)
		    	Log.d("NfcStart",""+e2);
		 }
	}

	/**
	 * Turns an incoming intent into app state. NFC intents become a hex card ID shown in a toast.
	 * VIEW intents with data become a returnJsInterFace call typed by the URI scheme and carrying
	 * the query parameters, held in waitScheme until the page is ready.
	 */
	void resolveIntent(Intent intent) {
		String action = intent.getAction();
        RCardId = "";
        if(Variable.debugMode)
	    	Log.v("resolveIntent",""+action);
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				if(mutiItemDialog == null){
					// 取得 ID
					Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					// The tag ID bytes are printed in reverse order as hex by getHexCardId, then
					// passed to fmod.padLeft with width 10 and fill "0".
					byte[] CardID = tag.getId(); 
					try {
						RCardId = fmod.padLeft(getHexCardId(CardID),10,"0");
						if(Variable.debugMode)
							Log.v("resolveIntent",RCardId);
						fmod.SetToastMsg(Variable.ToastSize,RCardId,MainActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
						fmod.SetToastMsg(Variable.ToastSize,""+e,MainActivity.this);
					}					
				}else{
					mutiItemDialog.show();
					fmod.SetToastMsg(20,"",MainActivity.this);
				}				
			}else if(Intent.ACTION_VIEW.equals(action)){ 
				// The scheme becomes the reply's Type, so the page tells links apart by scheme.
				String event=intent.getScheme();
				
				if(Variable.debugMode)
					Log.v("getScheme",""+event);
			    Uri uri = intent.getData(); //拿取外部的参数
			    if(uri != null) {	
					if(Variable.debugMode)
						Log.v("QueryParameter",""+uri);
			    	String JsonPake = getJoins(uri).toString();		    	
					if(Variable.debugMode)
						Log.v("QueryParameter",JsonPake);	         	    	
			    	
			    	String eventJs = JSONObject.quote(String.valueOf(event)).replace("%", "%25");
			    	waitScheme = "javascript:returnJsInterFace({State:'OK',Type:"+eventJs+",Obj:"+JsonPake.replace("%", "%25")+"});";
			    	
			    	
			    	// The parameters are also kept as NetScheme so the page can read them from
			    	// preferences.
			    	_SetSP("NetScheme",JsonPake);
			    	// If the page already reported onFrontEndInited, message 5 schedules delivery
			    	// after 500 ms; otherwise delivery waits for that report.
			    	if("1".equals(_GetSP("onFrontEndInited")))
			    		handlerPD.sendEmptyMessage(5);
			    }
			}
		
	}
	
	
	
    /**
     * Request 0 is the barcode scanner and request 1 is the return from location settings. Request
     * 1 restarts location whatever the result code, and locationServiceInitial then finds out
     * whether a provider is on.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	
 		if(requestCode==0){
 			if(resultCode==RESULT_OK){ //成功讀取
 				String ScanBarJb = data.getStringExtra("SCAN_RESULT");
     	    	if(Variable.debugMode)
     	    		Log.v("SCAN_RESULT",ScanBarJb);
     			// Results without "/" are tried as Base64, and text that fails to decode stays as
     			// it was. A URL therefore stays raw, and so does any Base64 text that contains
     			// "/".
     			if(ScanBarJb.indexOf("/")<0){
     				try {
     					ScanBarJb = new String(Base64.decode(ScanBarJb,Base64.DEFAULT));
     				}catch(Exception e){}
     			}
         	    if(Variable.debugMode)
         	    	Log.v("SCAN_RESULT",ScanBarJb);
 				
 	 	        if(ScanBarJb.length()>0){
 	 	        	
 	 	        	// Text starting with "{" is parsed and sent as a JSON object; anything else is
 	 	        	// sent as a quoted string. Getfun("barcode") appends the page's callback
 	 	        	// argument.
 	 	        	if(ScanBarJb.indexOf("{")==0)
 	 	        		loadurl(wv, "javascript:returnJsInterFace({State:'OK',Type:'barcode',Obj:"+fmod.jsonObjParse(ScanBarJb,"{}").toString().replace("%", "%25")+"}" + Getfun("barcode") + ");");
 	 	        	else
 	 	        		loadurl(wv, "javascript:returnJsInterFace({State:'OK',Type:'barcode',Obj:"+JSONObject.quote(ScanBarJb).replace("%", "%25")+"}" + Getfun("barcode") + ");");
 	 	        }else{
 	 	        		// An empty scan shows a toast and opens the scanner again.
 	 	        		fmod.SetToastMsg(Variable.ToastSize,"請重新讀取!", this);
 	 	        		ScanBarCode(); 
 	 	        }
 	 	        
 			}
 			else if(resultCode==RESULT_CANCELED)//使用者按返回退出
 			{
 				loadurl(wv, "javascript:returnJsInterFace({State:'error',Type:'barcode',Obj:'使用者取消'}" + Getfun("barcode") + ");");
 			}
 			else if(resultCode == 1){
 				// Result code 1 from the scanner calls the page's _Kakar.setInputQRCode(true)
 				// instead of sending a barcode reply.
 				loadurl(wv, "javascript:_Kakar.setInputQRCode(true);");
 			}
 		}else if(requestCode==1){
    		// getService is set before the call so that onResume and onPause manage the updates
    		// locationServiceInitial may request.
    		getService = true;
    		locationServiceInitial();
 		}
 		
 	
    }   

	  
    /**
     * Back key order: WebView history first (or the page's own check while iscanGoBack is set),
     * then closing the chat dock, then closing a pop-up, then the double-press exit. A pop-up is
     * closed this way only once the main view has no history left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& wv.canGoBack()) {  
        	if(iscanGoBack>0){
        		iscanGoBack = 0;
        		wv.loadUrl("javascript:System.backPageCheck();");
        	}else{
        		if (wv.canGoBack())
        			wv.goBack();
        	}
            return true;  
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // LLpage hidden means the chat dock is on screen, so back swaps back to the page.
            if (!LLpage.isShown()) {
            	LLpage.setVisibility(View.VISIBLE);
            	LLDock.setVisibility(View.GONE); 
            	return true;
            }else{
                if (mWebviewPop != null) {
                    mWebviewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebviewPop);
                    mWebviewPop = null;
                } else {
                    // The second press inside the 2000 ms window clears the stored "gps" value,
                    // finishes the activity and kills the process.
                    if(ikeyback){
                    	_SetSP("gps", "");
                    	finish();
                   		android.os.Process.killProcess(android.os.Process.myPid());   
                    }else {
                    	ikeyback = true;
                    	Toast.makeText(this, getString(R.string.ikeyback), Toast.LENGTH_SHORT).show();
                    	delayedBack(2000);
                    }
                } 
                return true;  
            }
        }
        return super.onKeyDown(keyCode, event);  
    }
    
    /**
     * Removing the pending callback first keeps one reset scheduled, so each press restarts the
     * full delay.
     */
    private void delayedBack(int delay){
    	mBackHandler.removeCallbacks(mBackRunnable);
    	mBackHandler.postDelayed(mBackRunnable, delay);
    }
    
    /**
     * Removing the pending run first merges repeated message 5 posts within 500 ms into one
     * delivery of waitScheme.
     */
    private void delayedRun(int delay){
    	mRunHandler.removeCallbacks(mRunRunnable);
    	mRunHandler.postDelayed(mRunRunnable, delay);
    }
    
    /**
     * Asks before finishing; the negative button does nothing, so the dialog just closes.
     */
    public void ConfirmExit(){
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle("返回");
	builder.setMessage("是否返回基金新聞列表?");
    	builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				finish();
			}
		});
    	builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
			}
		});
    	builder.show();
    }    
    
	/**
	 * Click handler for layout views; the view's tag names the action. Every action needs a
	 * connection, and without one the toast is shown and CurAction cleared. Several tags only
	 * record CurAction, and several only show a toast.
	 */
	public void BtnEven(View v){
    	String tag = v.getTag().toString();
    	CurAction = tag;
    	
		if(haveInternet()){
			if(tag.equals("home")){
				ClearHistory = true;
				loadurl(wv,Homehtml);
			}
			else if(tag.equals("儲值")||tag.equals("扣款")||tag.equals("兌點")||tag.equals("折價券")){
			}
			else if(tag.equals("點卡機")){
				CurAction="";
			}
			else if(tag.equals("setup")){
			        startActivityForResult(new Intent(MainActivity.this,connectionSettings.class), 2);
			}
			else if(tag.equals("傳送")){
				  // Sending clears the input at once and posts on a worker thread to the number
				  // kept in editalk's tag. Text that is blank after trimming is dropped.
				  CurAction="";
				  String msgBody = editalk.getText().toString();
				  editalk.setText("");
				  
				  if(msgBody.trim().length()>0)
					  new Thread(new Send_Msg("",editalk.getTag().toString(),msgBody,Push_flag)).start();
		  	}else if(tag.equals("PushMsg")){
		  		LLpage.setVisibility(View.VISIBLE);
		  		LLDock.setVisibility(View.GONE);  		    
		  	}else if(tag.equals("訂位點菜")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("等位點菜")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("收銀機")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("外帶外送")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("桌位點菜")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("券消費記錄")){
		  	}else if(tag.equals("消費查詢")){
			}else if(tag.equals("條碼")){
				ScanBarCode(); 
			}else if(tag.equals("menu")){
				ScanBarCode(); 
			}
			
		}else{
			fmod.SetToastMsg("網路未連線", this);  
			CurAction="";
		}
	}	
	/**
	 * Encodes as UTF-8 form data and returns the input unchanged if encoding throws. Example: "a
	 * b&c" becomes "a+b%26c".
	 */
	public String URLEncode(String URLStr){
		String NewSN= URLStr;
		try {
			NewSN = URLEncoder.encode(NewSN, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NewSN;
	}
	
	
	
	
	/**
	 * Runs on a worker thread through Set_Register and registers a push ID for a mobile number
	 * with a blocking GET. A blank user name falls back to the mobile number. Any reply containing
	 * "OK" counts as success and saves the ID; any other reply or a failed request posts message
	 * 33, which toasts the text.
	 */
	private boolean set_register(String sSerialno,String sRegId,String sUserName,String GroupNo,String EnterpriseID){		
    	boolean ExecResult=false;
        if(sUserName.length()==0)
        	sUserName = sSerialno;
    	List<NameValuePair> params1 = new ArrayList<NameValuePair>();
    	params1.add(new BasicNameValuePair("RegID",sRegId));
    	params1.add(new BasicNameValuePair("MobileNo",sSerialno));
    	params1.add(new BasicNameValuePair("UserName",sUserName));
    	params1.add(new BasicNameValuePair("GroupNo",GroupNo));
    	params1.add(new BasicNameValuePair("EnterpriseID",EnterpriseID));

    	if(Variable.debugMode)
        	Log.v("set_register",""+params1);       	
		
    	// The PushRegServer preference overrides the static URL, and "/PushReg.aspx" is appended
    	// only when absent, so a base address B becomes B/PushReg.aspx and later calls do not
    	// append it twice.
    	Variable.push_URL = GetSP("PushRegServer",Variable.push_URL);
    	
    	if(Variable.push_URL.indexOf("PushReg.aspx")<0)
    		Variable.push_URL = Variable.push_URL+"/PushReg.aspx";
    	
    	String pushURL = Variable.push_URL;
    	HttpHelper httpPer = new HttpHelper(MainActivity.this,null) ;
    	try {
	    	// The user name and ID are URL-encoded before going into the query string;
	    	// EnterpriseID, MobileNo and GroupNo are sent as they are.
	    	if(httpPer.WebHttpGet(pushURL + "?EnterpriseID="+EnterpriseID+"&UserName="+URLEncoder.encode(sUserName, "UTF-8")+"&MobileNo="+sSerialno+"&GroupNo="+GroupNo+"&RegID="+URLEncode(sRegId))){
	    		if(Variable.debugMode)
		        	Log.v("set_register",httpPer.sringRegust);
	    		if(httpPer.sringRegust.indexOf("OK")>=0){
	    			ExecResult=true;
			    	_SetSP("RegId",sRegId);    			
	    			handlerPD.sendEmptyMessage(2);
	    		}else{
					Message msgVal = new Message(); 
					msgVal.what = 33;
					Bundle bundle = msgVal.getData(); 
					bundle.putString("Msg", httpPer.sringRegust);
					msgVal.setData(bundle); 	 
					handlerPD.sendMessage(msgVal);
	    		}
	    	}else{
	    		if(Variable.debugMode)
			       	Log.v("set_register", httpPer.erMsgRegust);
				Message msgVal = new Message(); 
				msgVal.what = 33;
				Bundle bundle = msgVal.getData(); 
				bundle.putString("Msg", httpPer.erMsgRegust);
				msgVal.setData(bundle); 	 
				handlerPD.sendMessage(msgVal);
	    	}        	
		} catch (Exception e) {
			e.printStackTrace();
		}      	
    	
		return ExecResult;    	
	}
	
	/**
	 * Runs on a worker thread through Send_Msg and posts a chat message as form data to
	 * PushMsg.aspx. It returns true only when the reply contains "OK", in which case message 12
	 * reloads the chat history; failures post message 33 to toast the server or error text.
	 */
	private boolean send_msg(String Title,String MobileNo,String message,String Push_flag){		
    	List<NameValuePair> params1 = new ArrayList<NameValuePair>();
    	params1.add(new BasicNameValuePair("EnterpriseID",_GetSP("EnterpriseID")));
    	params1.add(new BasicNameValuePair("MobileNo",MobileNo));
    	params1.add(new BasicNameValuePair("GroupNo",Variable.GroupNo));
    	params1.add(new BasicNameValuePair("FromMobileNo",Variable.FromMobileNo));
    	params1.add(new BasicNameValuePair("Title",Title));
    	params1.add(new BasicNameValuePair("message",message));
    	params1.add(new BasicNameValuePair("Push_flag",Push_flag));

    	// Same URL rule as set_register: the PushRegServer preference overrides the base, and the
    	// page name is appended once.
    	Variable.pushmsg_URL = GetSP("PushRegServer",Variable.pushmsg_URL);
		
    	if(Variable.pushmsg_URL.indexOf("PushMsg.aspx")<0)
    		Variable.pushmsg_URL = Variable.pushmsg_URL+"/PushMsg.aspx";    	
    	
    	String pushmsgURL = Variable.pushmsg_URL;
    	HttpHelper httpPer = new HttpHelper(MainActivity.this,null) ;
    	if(httpPer.WebHttpPost(pushmsgURL,params1)){
    		if(Variable.debugMode)
	        	Log.v("send_msg",httpPer.sringRegust);
    		if(httpPer.sringRegust.indexOf("OK")>=0){
	        	handlerPD.sendEmptyMessage(12);
	        	return true;
    		}else{
				Message msgVal = new Message(); 
				msgVal.what = 33;
				Bundle bundle = msgVal.getData(); 
				bundle.putString("Msg", httpPer.sringRegust);
				msgVal.setData(bundle); 	 
				handlerPD.sendMessage(msgVal);
    		}
    	}else{
    		if(Variable.debugMode)
		       	Log.v("send_msg", httpPer.erMsgRegust);
    		
			Message msgVal = new Message(); 
			msgVal.what = 33;
			Bundle bundle = msgVal.getData(); 
			bundle.putString("Msg", httpPer.erMsgRegust);
			msgVal.setData(bundle); 	 
			handlerPD.sendMessage(msgVal);
    	}        	
    	
		return false;    	
	}

	/**
	 * Exposed to the page. Account and name are saved before the connection check, so they persist
	 * even offline. getRegistrationId works asynchronously, so the RegId read next is the one
	 * stored earlier; the token callback registers again by itself when the token is new.
	 */
	@JavascriptInterface
	public void Do_Register(String Account, String MembersName,String EnterpriseID) {
		if(Variable.debugMode)
	    	Log.v("Do_Register","Account:"+Account+" MembersName:"+MembersName);		
		    _SetSP("Account",Account);
		    _SetSP("MembersName",MembersName);
	    if(haveInternet()&&Account.length()>0){
        	getRegistrationId();
        	String RegID = _GetSP("RegId");
        	if(!RegID.equals(""))
        	{
		    	if(Variable.debugMode)
		    		Log.v("Do_Register",RegID);
		    	// An empty EnterpriseID argument, as ini passes, means Variable.EnterpriseID is
		    	// used.
		    	if(EnterpriseID.length()==0)
		    		EnterpriseID = Variable.EnterpriseID;
        			new Thread(new Set_Register(_GetSP("Account"),RegID,GetSP("MembersName",_GetSP("Account")),Variable.GroupNo,EnterpriseID)).start();
        	}
        }		
	}
	
	/**
	 * Asks Firebase for the current token; the listener runs later on the main thread. A token
	 * that differs from the stored RegId, or a blank stored value, sets RegPush to "0", and a
	 * RegPush of "0" or blank starts registration on a worker thread.
	 */
	public void getRegistrationId() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the method returns with the stored RegId unchanged, so
                        // Do_Register keeps using the previous ID.
                        if (!task.isSuccessful()) {
                			if(Variable.debugMode)
                				Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
	            		Variable.RegId = token;
	            		String RegId = _GetSP("RegId");
	            		if(RegId.equals("")||!RegId.equals(Variable.RegId))
	            			_SetSP("RegPush", "0");
			            _SetSP("RegId",token);
			    		if(Variable.debugMode)
			    			Log.d(TAG, token);
			    		if(_GetSP("RegPush").equals("0")||_GetSP("RegPush").equals("")){
			    			new Thread(new Set_Register(_GetSP("Account"),token,GetSP("MembersName",_GetSP("Account")),Variable.GroupNo,Variable.EnterpriseID)).start();
			    		}	            		
                        
                    }
                });
    }	

	/**
	 * Bridge methods run on a WebView background thread, not the main thread, so the reply goes
	 * through SetRetJson instead of calling wv directly. commit writes synchronously before the
	 * reply is queued.
	 */
	@JavascriptInterface
	public void SetSP(String Tag, String TagVal) {
		if(Variable.debugMode)
			Log.v("SetSP","Tag:"+Tag+" TagVal:"+TagVal);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Tag, TagVal);
		editor.commit();
		SetRetJson(String.format("javascript:window.returnJsInterFace({State:'OK',Type:'SetSP',Obj:''});"));
	}

	/**
	 * Native form of SetSP with no reply to the page.
	 */
	public void _SetSP(String Tag, String TagVal) {
		if(Variable.debugMode)
			Log.v("SetSP","Tag:"+Tag+" TagVal:"+TagVal);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Tag, TagVal);
		editor.commit();
	}

	/**
	 * Returns the value and also queues a GetSP reply for the page; a missing key gives "".
	 */
	@JavascriptInterface
	public String GetSP(String Tag) {
		if(Variable.debugMode)
			Log.v("GetSP",Tag);
		SetRetJson(String.format("javascript:window.returnJsInterFace({State:'OK',Type:'GetSP',Obj:'%s'});",settings.getString(Tag, "")));
		return settings.getString(Tag, "");
	}

	public String _GetSP(String Tag) {
		if(Variable.debugMode)
			Log.v("GetSP",Tag+" TagVal:"+settings.getString(Tag, ""));
		return settings.getString(Tag, "");
	}

	/**
	 * The default applies only when the key is missing; a stored empty string is returned as "".
	 */
	@JavascriptInterface
	public String GetSP(String Tag, String DefVal) {
		if(Variable.debugMode)
			Log.v("GetSP",Tag+" TagVal:"+settings.getString(Tag, DefVal));
		return settings.getString(Tag, DefVal);
	}

	/**
	 * Arms the page-controlled back check described at iscanGoBack.
	 */
	@JavascriptInterface
	public void canGoBack(int canGoBack) {
		iscanGoBack = canGoBack;
	}

	/**
	 * Main bridge entry. keyV selects the action, Val2 carries its arguments (JSON text or a comma
	 * list, depending on the action), and Val3 is saved in retVal3 first so both immediate and
	 * later async replies end with the page's extra argument. Keys not listed do nothing.
	 */
	@JavascriptInterface
	public void CallJsInterFace(String keyV, String Val2, String Val3) {
		// A stored HoHttp replaces the cloud base with HoHttp + "/Public/", which the SMS and
		// system-config tasks build their URLs on.
		String HoHttp = _GetSP("HoHttp");
		if(HoHttp.length()>0)
			Variable.jhcloudurl = HoHttp+"/Public/";
		String SPSStr = "";
		retVal3.put(keyV, Val3.length()>0 && !Val3.equals("undefined") ? ","+Val3 : "");
		if(Variable.debugMode)
			Log.v("CallJsInterFace ","keyV:"+keyV+"Val2:"+Val2+"Val3:"+Val3);
		String retJson = "";
		// The scanner opens only if the camera is already granted; otherwise the grant path posts
		// message 6 to open it.
		if(keyV.equals("barcode")){
			if(checkPermission(PERMISSIONS_CAMERA))
				ScanBarCode();
		}else if(keyV.equals("onFrontEndInited")){
			// Marks the page as ready; message 5 hides the splash and delivers any pending deep
			// link.
			_SetSP("onFrontEndInited","1");
			handlerPD.sendEmptyMessage(5);
		}else if(keyV.equals("home")){
			// Home and restart go through handlerPD because this method runs off the main thread.
			// Restart (99) re-runs ini before loading home.
			ClearHistory = true;
			handlerPD.sendEmptyMessage(98);
		}else if(keyV.equals("restart")){
			ClearHistory = true;
			handlerPD.sendEmptyMessage(99);
		}else if(keyV.equals("setBrightness")){
			// Val2 is the brightness value; message 18 applies it on the main thread and replies.
			SetValRun(18, Val2);
		}else if(keyV.equals("getBrightness")){
			handlerPD.sendEmptyMessage(19);
		}else if(keyV.equals("gps")){
			// With location permission already granted GPSLocation starts now; otherwise a dialog
			// requests it and onRequestPermissionsResult starts it.
			if(checkPermission(PERMISSIONS_ACCESS_FINE_LOCATION))
				GPSLocation();
		}else if(keyV.equals("LINELogin")){
			// isIO keeps onResume from reloading home when the LINE login screen returns.
			isIO = true;
			try {
				startActivityForResult(LineLoginApi.getLoginIntent(this, Variable.lineLoginChannelId,
						new LineAuthenticationParams.Builder().scopes(Arrays.asList(Scope.PROFILE)).build()), LineREQUEST_CODE);
			} catch (Exception e) {
				if(Variable.debugMode)
					Log.e("ERROR", e.toString());
			}
		}else if(keyV.equals("FBlogin")){
			isIO = true;
		}else if(keyV.equals("curmac")){
			try {
				// Val2 is JSON with Account and EnterpriseID; the reply carries fmod.md5 of both
				// joined with a constant string. A parse error is sent back as an error reply with
				// the exception message.
				JSONObject jb = new JSONObject(Val2);
				String EnterpriseID = fmod.GetDataVal(jb,"EnterpriseID","");
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'curmac',Obj:'%s'}%s);", fmod.md5(fmod.GetDataVal(jb,"Account","")+EnterpriseID+"MAC_SALT_PLACEHOLDER"), Getfun("curmac"));
				SetRetJson(retJson);
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'curmac',Obj:'%s'}%s);", e.getMessage(), Getfun("curmac"));
				SetRetJson(retJson);
			}
		}else if(keyV.equals("Getmac")){
			try {
				// Val2 is "account,enterpriseId". Fewer than two parts throw
				// ArrayIndexOutOfBoundsException, which the catch turns into an error reply.
				String[] macVal = Val2.split("\\,");
				String EnterpriseID = macVal[1];
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'Getmac',Obj:'%s'}%s);", fmod.md5(macVal[0]+EnterpriseID+"MAC_SALT_PLACEHOLDER"), Getfun("Getmac"));
				SetRetJson(retJson);
			} catch (Exception e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'Getmac',Obj:'%s'}%s);", e.getMessage(), Getfun("Getmac"));
				SetRetJson(retJson);
			}
		}else if(keyV.equals("mac")){
			fmod.md5(_GetSP("Account")+_GetSP("EnterpriseID")+"MAC_SALT_PLACEHOLDER");
		}else if(keyV.equals("isReload")){
			// Any Val2 other than "1" turns reload off, and the value is stored so ini restores it
			// on the next start. The reply's Obj is the text "true" or "false".
			isReload = Val2.equals("1");
			_SetSP("isReload", Val2);
			SetRetJson(String.format("javascript:window.returnJsInterFace({State:'OK',Type:'isReload',Obj:'%s'}%s);", isReload, Getfun("isReload")));
		}else if(keyV.equals("setIO")){
			// Lets the page clear isIO, so the next onResume reloads home again.
			isIO = Val2.equals("1");
			SetRetJson(String.format("javascript:window.returnJsInterFace({State:'OK',Type:'setIO',Obj:'%s'}%s);", isIO, Getfun("setIO")));
		}else if(keyV.equals("postLine")){
			// The outcome of fmod.postLine picks the reply; on false the page receives a fixed
			// Chinese message as the error object.
			if(fmod.postLine(this, Val2))
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'postLine',Obj:''}%s);", Getfun("postLine"));
			else
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'postLine',Obj:'%s'}%s);", "您沒有安裝Line,無法分享訊息", Getfun("postLine"));
			SetRetJson(retJson);
		}else if(keyV.equals("SetSP")){
			try {
				// Val2 is {"spName":...,"spValue":...}; a missing name stores the value under the
				// empty key.
				JSONObject jb = new JSONObject(Val2);
				_SetSP(fmod.GetDataVal(jb,"spName",""), fmod.GetDataVal(jb,"spValue",""));
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'SetSP',Obj:''}%s);", Getfun("SetSP"));
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'SetSP',Obj:'%s'}%s);", e.getMessage(), Getfun("SetSP"));
			}
			SetRetJson(retJson);
		}else if(keyV.equals("GetSP")){
			SetRetJson(String.format("javascript:window.returnJsInterFace({State:'OK',Type:'GetSP',Obj:'%s'}%s);", _GetSP(Val2), Getfun("GetSP")));
		}else if(keyV.equals("GetSPAll")){
			// Every stored entry is turned into text, so non-string preferences also appear as
			// strings. Using JSONObject here escapes the values, unlike the quote-wrapped replies
			// of the other actions.
			JSONObject jb = new JSONObject();
			for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
				if(Variable.debugMode)
					Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());
				try {
					jb.put(entry.getKey(), entry.getValue().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SetRetJson(String.format("javascript:window.returnJsInterFace({State:\"OK\",Type:\"GetSPAll\",Obj:%s}%s);", jb.toString(), Getfun("GetSPAll")));
		}else if(keyV.equals("SetSPS")){
			try {
				// _KEY lists comma-separated names, each read from the same JSON. Example:
				// {"_KEY":"a,b","a":"1","b":"2"} stores a=1 and b=2.
				JSONObject jb = new JSONObject(Val2);
				String[] keys = fmod.GetDataVal(jb,"_KEY","").split("\\,");
				for(int i=0;i<keys.length;i++){
					String key = keys[i];
					_SetSP(key, fmod.GetDataVal(jb,key,""));
				}
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'SetSPS',Obj:''}%s);", Getfun("SetSPS"));
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'SetSPS',Obj:'%s'}%s);", e.getMessage(), Getfun("SetSPS"));
			}
			SetRetJson(retJson);
		}else if(keyV.equals("GetSPS")){
			try {
				// Builds a JavaScript object literal key:'value' for each listed name and drops
				// the trailing comma. Example: names a,b with stored "1" and nothing give
				// {a:'1',b:''}.
				String[] keys = fmod.GetDataVal(new JSONObject(Val2),"_KEY","").split("\\,");
				for(int i=0;i<keys.length;i++){
					String key = keys[i];
					SPSStr = String.format("%s%s:'%s',", SPSStr, key, _GetSP(key));
				}
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'GetSPS',Obj:%s}%s);",
						String.format("{%s}", SPSStr.length()>0 ? SPSStr.substring(0, SPSStr.length()-1) : SPSStr), Getfun("GetSPS"));
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'GetSPS',Obj:'%s'}%s);", e.getMessage(), Getfun("GetSPS"));
			}
			SetRetJson(retJson);
		}else if(keyV.equals("PosProxy")){
			try {
				// Val2 names the target url and the send body; PosProxy posts it in the background
				// and replies when done.
				JSONObject jb = new JSONObject(Val2);
				String url = fmod.GetDataVal(jb,"url","");
				String send = fmod.GetDataVal(jb,"send","");
				new PosProxy().execute(url, send);
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'PosProxy',Obj:'%s'}%s);", e.getMessage(), Getfun("PosProxy"));
				SetRetJson(retJson);
			}
		}else if(keyV.equals("AppSMSReCode")){
			AppSMSReCode(Val2);
		}else if(keyV.equals("AppSMSForgetPW")){
			AppSMSForgetPW(Val2);
		}else if(keyV.equals("GetAppSysConfig")){
			GetAppSysConfig(Val2);
		}else if(keyV.equals("getAppPublicToken")){
			// The request JSON is assembled from stored EnterpriseID, FeatureID and ProjectCode;
			// getAppPublicToken saves the result as AppPublicToken.
			String EnterpriseID = _GetSP("EnterpriseID");
			new getAppPublicToken().execute("{\"act\":\"GetAppPublicToken\",\"EnterpriseID\":\""+EnterpriseID+"\",\"FeatureID\":\""+_GetSP("FeatureID")+"\",\"ProjectCode\":\""+_GetSP("ProjectCode")+"\"}");
		}else if(keyV.equals("genAppToken")){
			// The stored AppToken goes along with the new request, and genAppToken replaces it
			// with the returned token.
			String AppToken = _GetSP("AppToken");
			try {
				JSONObject jb = new JSONObject(Val2);
				String AllowEnterprise = fmod.GetDataVal(jb,"AllowEnterprise","");
				String Unique = fmod.GetDataVal(jb,"Unique","");
				new genAppToken().execute("{\"type\":\"JinherMultiplePublic\",\"AllowEnterprise\":\""+AllowEnterprise+"\",\"FeatureID\":\""+_GetSP("FeatureID")+"\",\"Unique\":\""+Unique+"\"}", AppToken);
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'genAppToken',Obj:'%s'}%s);", e.getMessage(), Getfun("genAppToken"));
				SetRetJson(retJson);
			}
		}else if(keyV.equals("versionIsDiff")){
			try {
				// Compares the installed versionName with the version shown on a per-package page;
				// CheckVersionAsyncTask replies Obj '1' when the page's version is newer.
				String packageName = getPackageName();
				String oldVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
				int verCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
				System.out.println("name = " + oldVersion+ " || code = " + verCode + " || PackageName = " + packageName);
				new CheckVersionAsyncTask(getApplicationContext(),oldVersion).execute("https://www.vendor-host.example/Q/"+packageName+".html");
			} catch (PackageManager.NameNotFoundException e) {
			}
		}else if(keyV.equals("GetString")){
			// Val2 is "key,type"; with fewer than two parts the index error becomes an error
			// reply.
			String[] strVal = Val2.split("\\,");
			try {
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'GetString',Obj:'%s'}%s);", GetString(strVal[0], strVal[1]), Getfun("GetString"));
			} catch (Exception e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'GetString',Obj:'%s'}%s);", e.getMessage(), Getfun("GetString"));
			}
			SetRetJson(retJson);
		}else if(keyV.equals("Do_Register")){
			try {
				// Each missing field falls back: EnterpriseID to Variable.EnterpriseID, Account to
				// the stored account, MembersName to the stored name or the account.
				JSONObject jb = new JSONObject(Val2);
				String EnterpriseID = fmod.GetDataVal(jb,"EnterpriseID",Variable.EnterpriseID);
				Do_Register(fmod.GetDataVal(jb,"Account",_GetSP("Account")), fmod.GetDataVal(jb,"MembersName",GetSP("MembersName",_GetSP("Account"))), EnterpriseID);
			} catch (JSONException e) {
				e.printStackTrace();
				SetRetJson(String.format("javascript:window.returnJsInterFace({State:'error',Type:'Do_Register',Obj:'%s'}%s);", e.getMessage(), Getfun("Do_Register")));
			}
		}else if(keyV.equals("openWeburl")){
			fmod.openWebPage(this, Val2);
		}else if(keyV.equals("Tel")){
			MakeaCall(this, Val2);
		}else if(keyV.equals("map")){
			fmod.GoMap(this, Val2);
		}else if(keyV.equals("shareTo")){
			// Utils.isFastDoubleClick can drop a repeated call, and then no reply is sent.
			if(Utils.isFastDoubleClick())
				return;
			try {
				JSONObject jb = new JSONObject(Val2);
				shareTo(fmod.GetDataVal(jb,"subject",""), fmod.GetDataVal(jb,"body",""), fmod.GetDataVal(jb,"chooserTitle",""));
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'shareTo',Obj:'%s'}%s);", "", Getfun("shareTo"));
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'shareTo',Obj:'%s'}%s);", e.getMessage(), Getfun("shareTo"));
			}
			SetRetJson(retJson);
		}else if(keyV.equals("mailto")){
			try {
				JSONObject jb = new JSONObject(Val2);
				String mailsubject = fmod.GetDataVal(jb,"mailsubject","");
				String mailbody = fmod.GetDataVal(jb,"mailbody","");
				String chooserTitle = fmod.GetDataVal(jb,"chooserTitle","");
				String mailreceiver = fmod.GetDataVal(jb,"mailreceiver","");
				// Mail needs a receiver; without one an error reply is sent and no chooser opens.
				if(mailreceiver.length()>0){
					mailTo(mailsubject, mailbody, mailreceiver, chooserTitle);
					retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'mailto',Obj:'%s'}%s);", "", Getfun("mailto"));
				}else{
					retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'mailto',Obj:'沒有收件者'}%s);", Getfun("mailto"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'mailto',Obj:'%s'}%s);", e.getMessage(), Getfun("mailto"));
			}
			SetRetJson(retJson);
		}else if(keyV.equals("clearchache")){
			// WebView methods must run on the thread that created the view, so clearing is posted
			// to the UI thread. clearCache(true) also removes disk-cached files.
			runOnUiThread(new Runnable() {
				public void run() {
					wv.clearHistory();
					wv.clearCache(true);
				}
			});
		}
	}

	/**
	 * isIO is set before the chooser opens so the return does not reload home.
	 */
	private void shareTo(String subject, String body, String chooserTitle) {
		isIO = true;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * isIO is set for the same reason; the receiver goes in EXTRA_EMAIL as a one-element array.
	 */
	private void mailTo(String subject, String body, String receiver, String chooserTitle) {
		isIO = true;
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/**
	 * isIO is set before leaving for the dialer.
	 */
	private void MakeaCall(Activity activity, String TelNo) {
		isIO = true;
		// Without CALL_PHONE the permission is requested and the number is not kept, so the page
		// has to call again after the user grants it.
		if (checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, PERMISSIONS_REQUEST_CALL_PHONE);
		} else {
			fmod.MakeaCall(activity, TelNo);
		}
	}

	/**
	 * Only Type "mac" yields a value: fmod.md5 of the preference named by Key, the stored
	 * EnterpriseID and a constant string. Any other Type returns "".
	 */
	@JavascriptInterface
	public String GetString(String Key, String Type) {
		if(Variable.debugMode)
			Log.v("GetString",Type);
		return Type.equals("mac") ? fmod.md5(_GetSP(Key)+_GetSP("EnterpriseID")+"MAC_SALT_PLACEHOLDER") : "";
	}

	/**
	 * Opens the chat dock for a peer. The fields are set on the bridge thread, and the dock is
	 * built on the UI thread because views may only be touched there.
	 */
	@JavascriptInterface
	public void CallMsgPush(String PushFlag, String MobileNo, String FromMobileNo) {
		if(Variable.debugMode)
			Log.v("CallMsgPush",PushFlag);
		Push_flag = PushFlag;
		Variable.MobileNo = MobileNo;
		Variable.FromMobileNo = FromMobileNo;
		runOnUiThread(new Runnable() {
			public void run() {
				DialogChart(LLDock,LLpage,Push_flag.equals("1")?"訂位":Push_flag.equals("2")?"等位":Push_flag.equals("3")?"桌位":Push_flag.equals("4")?"外帶":Push_flag.equals("5")?"服務":"",null);
			}
		});
	}

	/**
	 * Page-side counterpart of BtnEven with extra actions (clear history, home, cache, APK
	 * download). Home and APK go through handlerPD because this runs off the main thread.
	 */
	@JavascriptInterface
	public void ClkEven(String tag){
    	CurAction = tag;
    	if(Variable.debugMode)
    		Log.v("ClkEven",tag);
    	
		// Every action needs a connection; without one a toast is shown and CurAction cleared.
		if(haveInternet()){
			if(tag.equals("ClearHistory")){
				ClearHistory = true;
			}
			else if(tag.equals("home")){
				ClearHistory = true;
				handlerPD.sendEmptyMessage(98);
			}
			else if(tag.equals("clearchache")){
				runOnUiThread(new Runnable() {
					public void run() {
						wv.clearCache(true);
					}
				});
			}
			else if(tag.equals("apk")){
				// Message 16 starts the APK download with its progress dialog.
				handlerPD.sendEmptyMessage(16);
			}
			else if(tag.equals("儲值")||tag.equals("扣款")||tag.equals("兌點")||tag.equals("折價券")){
			}
			else if(tag.equals("點卡機")){
				CurAction="";
			}
			else if(tag.equals("setup")){
			        startActivityForResult(new Intent(MainActivity.this,connectionSettings.class), 2);
			}
			else if(tag.equals("傳送")){
				  CurAction="";
				  String msgBody = editalk.getText().toString();
				  editalk.setText("");
				  
				  if(msgBody.trim().length()>0)
					  new Thread(new Send_Msg("",editalk.getTag().toString(),msgBody,Push_flag)).start();
		  	}else if(tag.equals("訂位點菜")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("等位點菜")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("收銀機")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("外帶外送")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("桌位點菜")){
				fmod.SetToastMsg(Variable.ToastSize,"開發中，敬請期待!", MainActivity.this);
		  	}else if(tag.equals("券消費記錄")){
		  	}else if(tag.equals("消費查詢")){
			}else if(tag.equals("條碼")){
				ScanBarCode(); 
			}else if(tag.equals("menu")){
				ScanBarCode(); 
			}
			
		}else{
			fmod.SetToastMsg("網路未連線", this);  
			CurAction="";
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled; it closes only through its button.
	 */
	@JavascriptInterface
	public void showmsg(String Title, String Msg) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(Title);
		builder.setMessage(Msg);
		builder.setCancelable(false);
		builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				alert.dismiss();
			}
		});
		alert = builder.create();//建立
		alert.show();
	}

	/**
	 * Opens the scanner activity with request code 0; the result arrives in onActivityResult.
	 */
	@JavascriptInterface
	public void ScanBarCode() {
		if(Variable.debugMode)
			Log.d("ScanBarCode","isIO:"+isIO);
		// isIO is set before leaving so the resume after scanning sends applicationDidBecomeActive
		// instead of reloading home.
		isIO = true;
		try {
			Intent intent = new Intent(this, ZxingActivity.class);
			intent.putExtra("SCAN_MODE", "SCAN_MODE");
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			if(Variable.debugMode)
				Log.d("ERROR",""+e);
			fmod.SetToastMsg(Variable.ToastSize,"請先裝QRCode掃瞄App!", this);
			// If the scanner activity cannot start, isIO is cleared again because the app never
			// left.
			isIO = false;
		}
	}

	/**
	 * Returns today's date as yyyyMMdd in every case, rewriting the WorkDate preference when it
	 * was blank or held another day.
	 */
	public String getWorkDate() {
		Variable.WorkDate = _GetSP("WorkDate");
		if(Variable.WorkDate.length()==0){
			Variable.WorkDate = fmod.getDateTime("yyyyMMdd");
			_SetSP("WorkDate",Variable.WorkDate);
		}else if(!Variable.WorkDate.equals(fmod.getDateTime("yyyyMMdd"))){
			Variable.WorkDate = fmod.getDateTime("yyyyMMdd");
			_SetSP("WorkDate",Variable.WorkDate);
		}
		return Variable.WorkDate;
	}

   /**
    * True only when there is an active network that is both connected and available; no network at
    * all gives null and false.
    */
   public boolean  haveInternet(){ 
       ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
       NetworkInfo info = connManager.getActiveNetworkInfo(); 
       return info!=null && info.isConnected() && info.isAvailable(); 
   } 

	/**
	 * Queues a handler message whose bundle holds ValRun; used for 18 (set brightness) and 22.
	 */
	private void SetValRun(int what, String ValRun) {
		Message msgVal = new Message(); 
		msgVal.what = what;
		Bundle bundle = msgVal.getData(); 
		bundle.putString("ValRun", ValRun);
		msgVal.setData(bundle); 	 
		handlerPD.sendMessage(msgVal);
	}

	/**
	 * Funnel for replies to the page. Message 4 is handled on the main looper, which loads the
	 * javascript: URL into wv, so callers on bridge, worker or AsyncTask threads never touch the
	 * WebView. Messages run in posting order.
	 */
	private void SetRetJson(String retJson) {
		Message msgVal = new Message(); 
		msgVal.what = 4;
		Bundle bundle = msgVal.getData(); 
		bundle.putString("RetJson", retJson);
		msgVal.setData(bundle); 	 
		handlerPD.sendMessage(msgVal);
	}

	/**
	 * Builds the horizontal 0-100 progress dialog used by DownloadFileFromURL; any other id gives
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id != progress_bar_type)
			return null;
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("下載中, 請稍後...");
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(true);
		pDialog.show();
		return pDialog;
	}

	/**
	 * Hands the downloaded package to the system installer through a VIEW intent in a new task.
	 */
	public void InstallAPK(File file){
		if(Variable.debugMode)
			Log.e("OpenFile", file.getName());
		Intent intent = new Intent();    
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		intent.setAction(android.content.Intent.ACTION_VIEW);  
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
		startActivity(intent);      
	}

	/**
	 * Runs on a worker thread through SETWebCommd. It posts CommdData to POSDLUrl + Commd and
	 * parses the reply into Variable.JaCust. True means a non-empty reply that is "None" (JaCust
	 * stays null) or a valid JSON array; an empty reply, a failed request or bad JSON returns
	 * false.
	 */
	public boolean SetWebCommd(String Commd, String CommdData) {
		// Cleared first so that a failed fetch never leaves an older chat list in place.
		Variable.JaCust = null;
		HttpHelper httpPer = new HttpHelper(MainActivity.this,null) ;
		if(httpPer.HttpWebResponsePost(Variable.POSDLUrl+Commd, CommdData, "UTF-8", "")){
			if(Variable.debugMode)
				Log.v("SetWebCommd",httpPer.sringRegust);
			if(httpPer.sringRegust.length()>0){
				try {
					if(!httpPer.sringRegust.trim().equals("None"))
						Variable.JaCust = new JSONArray(httpPer.sringRegust);
					return true;
				} catch (JSONException e) {
					if(Variable.debugMode)
						Log.v("SetWebCommd",""+e);
					e.printStackTrace();
				}
			}
		}else{
			if(Variable.debugMode)
				Log.v("SetWebCommd",httpPer.erMsgRegust);
		}
		return false;
	}

	/**
	 * Mobile may carry "mobile;message;country". One part gives an empty message and country
	 * "886"; two parts add the message. Example: "m;hi" sends mobile m, message hi, country 886.
	 */
	@JavascriptInterface
	public void AppSMSForgetPW(String Mobile) {
		String[] SMSVal = Mobile.split("\\;");
		String SMSMsg;
		if(SMSVal.length>=2){
			Mobile = SMSVal[0];
			SMSMsg = SMSVal[1];
		}else
			SMSMsg = "";
		String CountryCode;
		if(SMSVal.length>=3){
			Mobile = SMSVal[0];
			SMSMsg = SMSVal[1];
			CountryCode = SMSVal[2];
		}else
			CountryCode = "886";
		String EnterpriseID = _GetSP("EnterpriseID");
		new appSMSForgetCode().execute(EnterpriseID, Mobile, SMSMsg, CountryCode);
	}

	/**
	 * Same argument format as AppSMSForgetPW; the task sends SMSfun=RegCode instead of
	 * ForgetEnCode.
	 */
	@JavascriptInterface
	public void AppSMSReCode(String Mobile) {
		String[] SMSVal = Mobile.split("\\;");
		String SMSMsg;
		if(SMSVal.length>=2){
			Mobile = SMSVal[0];
			SMSMsg = SMSVal[1];
		}else
			SMSMsg = "";
		String CountryCode;
		if(SMSVal.length>=3){
			Mobile = SMSVal[0];
			SMSMsg = SMSVal[1];
			CountryCode = SMSVal[2];
		}else
			CountryCode = "886";
		String EnterpriseID = _GetSP("EnterpriseID");
		new appSMSReCode().execute(EnterpriseID, Mobile, SMSMsg, CountryCode);
	}

	/**
	 * Fetches a named system setting for the stored enterprise; the reply's Obj wraps the returned
	 * members in braces.
	 */
	@JavascriptInterface
	public void GetAppSysConfig(String AppSysName) {
		String EnterpriseID = _GetSP("EnterpriseID");
		new getAppSysConfig().execute(EnterpriseID, AppSysName);
	}

	/**
	 * Replaces the dock's contents with a freshly inflated chat view and hides the page. Cached
	 * messages in Variable.JaCust are shown at once, then message 12 fetches the last 100 days
	 * again and message 13 redraws the list.
	 */
	public void DialogChart(LinearLayout LLDock, LinearLayout LLpage, String TagName, String[] MsgArr) {
		// Clearing first keeps only one chat view in the dock, so findViewById(R.id.LLtalk) later
		// finds this one.
		LLDock.removeAllViewsInLayout();
		LLpage.setVisibility(View.GONE);
		myView = LayoutInflater.from(this).inflate(R.layout.msgchart, null);
		((TextView) myView.findViewById(R.id.TVtagAccid)).setText(TagName);
		if(Variable.debugMode)
			Log.v("DialogChart", Arrays.toString(MsgArr));
		Variable.FromMobileNo = _GetSP("Account");
		editalk = myView.findViewById(R.id.editalk);
		editalk.setTag(Variable.MobileNo);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LLDock.addView(myView, params);
		LLDock.setVisibility(View.VISIBLE);
		// JaCust can be null after a failed or "None" fetch, in which case the list is only filled
		// after message 13.
		if(Variable.JaCust != null)
			talklist(myView, Variable.MobileNo, Variable.JaCust);
		handlerPD.sendEmptyMessage(12);
	}
	
	/**
	 * Created with the activity on the main thread, so it is bound to the main looper and every
	 * case may touch views and wv. Codes: 99 restart, 98 home, 5 page ready, 3 network error, 4
	 * run JavaScript, 6 scan, 12 and 13 chat fetch and draw, 14 to 16 APK update, 18 and 19
	 * brightness, 33 toast; any other code falls through with no action.
	 */
	private Handler handlerPD = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				if(Variable.debugMode)
					Log.v("handlerPD",""+msg.what);
				String retJson = "";
				switch (msg.what) 
				{
				// ini re-reads preferences and rebuilds the views before 98 loads the stored home
				// URL.
				case 99:
					ini();										
					handlerPD.sendEmptyMessage(98);
					break;				
				case 98:
					Homehtml = _GetSP("Homehtml");
					loadurl(wv,Homehtml);										
					break;				
				// Shows the web layer and hides the splash; the try blocks cover a missing splash
				// view. delayedRun(500) then delivers any waitScheme.
				case 5:
					try {
					    LLWeb.setVisibility(View.VISIBLE);
						imvLoading.setVisibility(View.GONE);
					}catch(Exception es){}			    
					delayedRun(500);
					break;
				// Shows the splash behind a dialog that cannot be cancelled; closing it clears
				// loadError and reloads home.
				case 3:					
					try {
						imvLoading.setVisibility(View.VISIBLE);
					}catch(Exception es){}
			    	AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
			    	builder.setTitle("訊息");
	                builder.setMessage("請確認網路連結狀態!");
	                builder.setCancelable(false);
	        	      
					builder.setPositiveButton("關閉", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
			                alert.dismiss(); 
			    	        loadError = false;        
			                loadurl(wv,Homehtml);
						}
					});
			        alert = builder.create();//建立
			        alert.show();
					break;
				// Runs a reply queued by SetRetJson.
				case 4:
					Bundle bd4 = msg.getData();
					retJson = bd4.getString("RetJson");
					loadurl(wv,retJson);
					break;
				case 6:
					ScanBarCode();
					break;
				
				// Queries the last 100 days of messages between Variable.FromMobileNo and
				// Variable.MobileNo for the current Push_flag. The worker sends 13 on success and
				// 2 otherwise.
				case 12:
					CurAction="talklist";
	                String lastmodify = fmod.getDateTime(fmod.AddDays(new Date(),-100),"yyyy/MM/dd HH:mm:ss");
					// The space in the date-time format is written as %20 so the query string
					// stays one token; the other values go in unencoded.
					String WCommd = "?tablename=O_Push_Msg&EnterpriseID="+Variable.EnterpriseID+"&GroupNo="+Variable.GroupNo+"&MobileNo="+Variable.MobileNo+"&FromMobileNo="+Variable.FromMobileNo+"&Push_flag="+Push_flag+"&lastmodify="+lastmodify.replace(" ","%20");
					new Thread(new SETWebCommd(WCommd,"")).start();									
					break;
				case 13:
					talklist(myView,Variable.MobileNo,Variable.JaCust);								
					break;		     
				// Installs only when the file DownloadFileFromURL writes exists; otherwise a toast
				// reports the failure.
				case 14:
					File Fil = new File(fmod.getSDPath("")+"/"+Variable.app_name+".apk");
					if(Fil.exists())
						InstallAPK(Fil);	
					else
						fmod.SetToastMsg(Variable.ToastSize,"更新失敗!", MainActivity.this);	  
					break;
				// Offers the download only when the fetched NewVer differs from
				// Variable.apkfunVer; "是" starts DownloadFileFromURL and "否" just closes.
				case 15:
			    	if(!NewVer.equals(Variable.apkfunVer)){
				    	AlertDialog.Builder updateBuilder=new AlertDialog.Builder(MainActivity.this);
				        updateBuilder.setTitle("安裝更新");
				        updateBuilder.setMessage("有新版本,要下載安裝嗎?");
				        updateBuilder.setCancelable(false);
				        updateBuilder.setPositiveButton("是",
				        		new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which) {
										alert.dismiss(); 
										new DownloadFileFromURL().execute(Variable.app_name+".apk");
									}
								}
				        );
				        updateBuilder.setNeutralButton("否", 
				        		new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which) {
										alert.dismiss();  				
									}
								}
				        );
				         	alert = updateBuilder.create();//建立
				        alert.show();			    	
			    	}                 
					break;
				case 16:
					new DownloadFileFromURL().execute(Variable.app_name+".apk");
					break;
				// fmod.Cint turns the page's value into the brightness number, with 1 as its
				// second argument; the reply reports whether BrightnessUtils accepted it.
				case 18:
					String val = msg.getData().getString("ValRun");		
					boolean setOK = BrightnessUtils.setBrightness(MainActivity.this ,fmod.Cint(val,1));
					
					if(setOK)
						retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'setBrightness',Obj:'%s'}%s);",setOK,Getfun("setBrightness"));
					else
						retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'setBrightness',Obj:'設定失敗'}%s);",Getfun("setBrightness"));

					SetRetJson(retJson);
					break;

				
				// Replies with the current manual brightness as read by BrightnessUtils.
				case 19:
					int curBrightnessValue = BrightnessUtils.getManualScreenBrightness(MainActivity.this);
					
					retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'getBrightness',Obj:'%s'}%s);",curBrightnessValue,Getfun("getBrightness"));					

					SetRetJson(retJson); 
					break;
				// Shows server or network error text from worker threads as a toast.
				case 33:					
					String emsg = msg.getData().getString("Msg");				
					fmod.SetToastMsg(Variable.ToastSize,emsg,MainActivity.this);
					break;	 
				}
			}
			super.handleMessage(msg);
		}
	};	
	
	/**
	 * Carries registration arguments to a worker thread so set_register's blocking HTTP stays off
	 * the main thread.
	 */
	public class Set_Register implements Runnable {
		public String sSerialno,sRegId,sUserName,sGroupNo,sEnterpriseID;
		
		public Set_Register(String MobileNo, String RegId,String UserName,String GroupNo,String EnterpriseID){
			sSerialno= MobileNo;
			sRegId= RegId;
			sUserName= UserName;
			sGroupNo= GroupNo;
			sEnterpriseID= EnterpriseID;
		}

		@Override
		public void run() {
			set_register(sSerialno, sRegId, sUserName, sGroupNo, sEnterpriseID);
		}
	}
	
	/**
	 * Carries chat-send arguments to a worker thread for send_msg.
	 */
	public class Send_Msg implements Runnable {
		public String message,MobileNo,Title,Push_flag;
		
		public Send_Msg(String Title,String MobileNo, String message,String Push_flag){
			this.message= message;
			this.Title= Title;
			this.MobileNo= MobileNo;
			this.Push_flag= Push_flag;
		}
		@Override
		public void run() {
			send_msg(Title, MobileNo, message, Push_flag);
		}
		
	}
	
    /**
     * Also runs right after onCreate. On an emulator ini never ran, so Homehtml is empty and wv is
     * null, and the guard skips loading.
     */
    @Override
    protected void onResume() {
		if(Variable.debugMode)
    		Log.v("onResume","onResume isIO"+isIO);
    	super.onResume();  
    	

    	// Restarts the updates that onPause removed while a fix is still awaited: network and GPS
    	// every 1000 ms with no minimum distance.
    	if(getService){
			lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    	}
    	// Reloads home only when nothing external was opened and reloading is on; otherwise the
    	// page gets applicationDidBecomeActive, except right after a LINE login.
    	if (!isIO && isReload) {
			try {
				imvLoading.setVisibility(View.VISIBLE);
			} catch (Exception e) {

			}
    		if(Homehtml.length()>0 && wv!=null){
     		   loadurl(wv,Homehtml);
    		}
    	
		} else {
			if(isLineLogin){
				isLineLogin = false;
			}
			else{
				String retJson = "javascript:returnJsInterFace({State:'OK',Type:'applicationDidBecomeActive',Obj:''});";
				SetRetJson(retJson);
			}
		}
 	 
    }
    
	/**
	 * Any fix goes to getLocation, which stops updates after the first one.
	 */
	@Override
	public void onLocationChanged(Location location) {
		getLocation(location);
	}
	/**
	 * A provider being turned off is reported to the page as a gps error.
	 */
	@Override
	public void onProviderDisabled(String provider) {
    	String retJson = "javascript:returnJsInterFace({State:'error',Type:'gps',Obj:'無法定位座標'}" + Getfun("gps") + ");";
		SetRetJson(retJson);
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	/**
	 * Provider chosen by GPSLocation and used only for the last-known fix in
	 * locationServiceInitial.
	 */
	private String bestProvider = LocationManager.GPS_PROVIDER;
	private String longitude = "";
	private String latitude = "";
	
	/**
	 * Entry point for a location request. When passive, GPS and network are all off, location
	 * settings open with request 1, and onActivityResult resumes from there. Otherwise the network
	 * provider is preferred, then passive, then GPS.
	 */
	private void GPSLocation(){
		bestProvider = LocationManager.GPS_PROVIDER;
		getService = false;
         
         LocationManager status = (LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
         if (!status.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) && !status.isProviderEnabled(LocationManager.GPS_PROVIDER) && !status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
     		Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			startActivityForResult(intent,1);
         } else {
        	 if(status.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        		 bestProvider = LocationManager.NETWORK_PROVIDER;
        	 else if(status.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
        		 bestProvider = LocationManager.PASSIVE_PROVIDER;
        	 
    		getService = true;
   	    	// The old "gps" value is cleared so the stored value always comes from this request.
   	    	_SetSP("gps", "");
       		locationServiceInitial();
     	 
         }
	}	
	 /**
	  * Uses the last-known fix from bestProvider when there is one, which answers at once;
	  * otherwise it requests network and GPS updates every 1000 ms. Exceptions, such as a missing
	  * permission, are swallowed, and no reply is sent then.
	  */
	 private void locationServiceInitial() {
		  lms = (LocationManager) getSystemService(LOCATION_SERVICE); //取得系統定位服務
		  
		  try{
			  Location location = lms.getLastKnownLocation(bestProvider);

		      if(location!=null){
		    	  getLocation(location); 
		      }else{
				  lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
				  lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		      }
		  }catch(Exception ex){}
	}	
	
   /**
    * Returns the extra reply argument saved for key, or "" when none was saved.
    */
   public String Getfun(String key){
    	String GetVal = "";
	    try {
	    	if(retVal3.containsKey(key)) 
	    		GetVal = retVal3.get(key).toString();
	    } catch (Exception e) { 
	    	
	    }
	    return GetVal;
   }  

    
	/**
	 * Each byte becomes two hex digits by adding 0x100 and dropping the leading "1". Bytes are
	 * prepended, so the order is reversed. Example: {0x0A, 0xFF} gives "ff" + "0a", upper-cased to
	 * "FF0A".
	 */
	public String getHexCardId(byte[] cardId) throws Exception {
		String hexCardId = "";
		for (int i = 0; i < cardId.length; i++) {
			// bytes are prepended, so the last byte ends up first
			hexCardId = Integer.toString((cardId[i] & 0xff) + 0x100, 16).substring(1) + hexCardId;
		}
		hexCardId = hexCardId.toUpperCase();
		return hexCardId;
	}	
	
	/**
	 * Updates stop while the activity is paused; onResume requests them again if a fix is still
	 * awaited.
	 */
	@Override
	protected void onPause() {
    	super.onPause();
		if(getService){
	    	lms.removeUpdates(this);
		}
    }
	
	/**
	 * One-shot handler: stops updates after any result. A fix is stored in the "gps" preference
	 * and sent as an object literal; example latitude 10.5 and longitude 20.25 give {Lat:10.5,
	 * Lng: 20.25}. A null location clears the preference and sends an error.
	 */
	private void getLocation(Location location) {
		String retJson = "";

         if(location!=null){
        	 
	   	     longitude = String.valueOf(location.getLongitude());
	   	     latitude = String.valueOf(location.getLatitude());
		    	getService = false;
    	    	lms.removeUpdates(this);
		 	  	_SetSP("gps",  "{Lat:"+latitude+", Lng: "+longitude+"}");
  				retJson = "javascript:returnJsInterFace({State:'OK',Type:'gps',Obj:{Lat:"+latitude+", Lng: "+longitude+"}}" + Getfun("gps") + ");";
         }else{		   	     
	   	     longitude = "";
	   	     latitude = "";
		    	getService = false;
    	    	lms.removeUpdates(this);
   	    	_SetSP("gps", "");	
   	     	retJson = "javascript:returnJsInterFace({State:'error',Type:'gps',Obj:'無法定位座標'}" + Getfun("gps") + ");";
         }
	  	 SetRetJson(retJson);
      }
   
   /**
    * Background version check. It reads the softwareVersion element of the given page with Jsoup
    * and compares it with the installed versionName part by part; onPostExecute answers the page's
    * versionIsDiff call.
    */
   public class CheckVersionAsyncTask extends AsyncTask<String, Void, Boolean> {
	   String currentVersion;
	   Context context;		
	   String oldVersion;
	   
	public CheckVersionAsyncTask(Context context, String oldVersion){
		this.context = context;		
		this.oldVersion = oldVersion;
	}
	

	@Override
	protected Boolean doInBackground(String... params) {
		boolean Isnewer=false;
		String appLink = params[0];
		try {
		    // A page without that element makes first() return null, and the resulting exception
		    // leaves the result false.
		    String newVersion = Jsoup.connect(appLink).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get()
		    		.select("div[itemprop=softwareVersion]").first().text();
    		currentVersion = newVersion;
    		if (newVersion!=null) {
    			String[] newParts = newVersion.split("\\."), oldParts = oldVersion.split("\\.");
    			// Compares dot-separated parts left to right and stops at the first difference;
    			// missing parts count as 0. With fmod.Cint reading each part as a number, new
    			// "1.10" against old "1.9" is newer at the second part, while "1.2" against
    			// "1.2.0" is not newer.
    			for (int i = 0, diff = 0; diff == 0 && i < Math.max(newParts.length, oldParts.length); i++) {
    				diff = (i < newParts.length ? fmod.Cint(newParts[i]) : 0) - (i < oldParts.length ? fmod.Cint(oldParts[i]) : 0);
    				Isnewer = diff > 0;
    			}
    		}
		}catch(Exception ex){
			if(Variable.debugMode)
    			Log.e("Error: ", ex.getMessage());
		}
		return Isnewer;
	}
	
       /**
        * Obj '1' with State OK means newer; anything else, including a failed fetch, gives State
        * error with Obj '0'.
        */
       @Override
       protected void onPostExecute(Boolean isNewer) {

           super.onPostExecute(isNewer);
           String retJson = "";
    	   if(isNewer){
    		   retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'versionIsDiff',Obj:'1'}%s);", Getfun("versionIsDiff")); 
    	   }else
    		   retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'versionIsDiff',Obj:'0'}%s);", Getfun("versionIsDiff"));
   		   SetRetJson(retJson); 
       }
   	/**
   	 * Returns group 1 of the first match, or null when nothing matches or the pattern fails to
   	 * compile; patterns passed here must contain a capture group.
   	 */
   	public String getAppVersion(String pattern, String string) {
    	try{
   		   Pattern regex = Pattern.compile(pattern);
   		   if(regex==null)
   			   return null;
   		   Matcher regexMatcher = regex.matcher(string);
   		   if(regexMatcher!=null && regexMatcher.find()) {
   			   return regexMatcher.group(1); //get the group 1 text and return
   		   }
   	   }catch (PatternSyntaxException ex) {
   	      // syntax error in the regular expression
   		   ex.printStackTrace();
   	   }
   	   return null;
   	}   	 	
    /**
     * Despite its parameter name, it opens packageName as a URL, reads the whole page into one
     * string, and extracts the version in two regex steps: first the block after "Current
     * Version", then the text inside the htlgb span.
     */
    public String getPlayStoreAppVersion(String packageName) {
      String playStoreAppVersion = null;
      StringBuilder newVersionBuffer = new StringBuilder();
      try 
      {
         URL playStoreUrl = new URL(packageName);
         URLConnection conn = playStoreUrl.openConnection();
         if (conn == null) {
            return null;
         }
         conn.setRequestProperty("User-Agent",
                                 "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

         BufferedReader reader = new BufferedReader(
                                  new InputStreamReader(conn.getInputStream()));
         String line;

         
        while ((line = reader.readLine()) != null) {
             newVersionBuffer.append(line);
           }
         String startString = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";

         playStoreAppVersion = getAppVersion(startString,newVersionBuffer.toString());
         if(playStoreAppVersion==null)
             return null;
         startString = "htlgb\">([^<]*)</s";
         return getAppVersion(startString,playStoreAppVersion);
      } catch (Exception e) {
          if(Variable.debugMode)
       			Log.e("Error: ", e.getMessage());
      }
      return null;
    }
   	
   }

    /**
     * Binds the chat list. JSONArrayListAdapter receives the rows, the field specs for the text
     * views, and the peer number under the MobileNo field with the two row layouts LLOther and
     * LLMe.
     */
    public void talklist(View LL, String tag,JSONArray ja){
    	ListView LV = LL.findViewById(R.id.ListView01);
    	String[] from = { "FromMobileNo","|Push_Message" ,"|LastModify,Date,HH:mm","|Push_Message" ,"|LastModify,Date,HH:mm"};
    	int[] to = { R.id.textView1,R.id.textView2, R.id.textView3,R.id.textView4 };

    	listitemAdapter = new JSONArrayListAdapter(this, R.layout.talk, ja, from, to);
    	
    	listitemAdapter.LLChkFname = "MobileNo";
    	listitemAdapter.LLChkVul = tag;
    	int[] objLLIDs = { R.id.LLOther, R.id.LLMe}; 
    	listitemAdapter.objLLIDs = objLLIDs;
    	
    	LV.setAdapter(listitemAdapter);

		LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView myTxt = view.findViewById(R.id.textView1);
				String[] msg = myTxt.getTag().toString().split("\\|");

			}
		});    	
    	
    }
	
	/**
	 * Callers here invoke it from the main thread, as WebView requires. URLs without "javascript:"
	 * also post message 0, which handlerPD ignores.
	 */
	public void loadurl(WebView webView,String url) {
		
		if(url.indexOf("javascript:")<0)
			handlerPD.sendEmptyMessage(0);

		if(Variable.debugMode)
			Log.v("WebView", url);
		
       	webView.loadUrl(url);
	}

	/**
	 * Reads a raw HTML resource on a new thread and passes it URL-encoded to loadData. Lines are
	 * joined without their line breaks, and a read error leaves the text collected so far.
	 */
	public void loadHtml(WebView webView,int Htmlid) {
		new Thread() {
		  public void run() {
				handlerPD.sendEmptyMessage(0);
				
				InputStream in = getResources().openRawResource(Htmlid);  
	
				BufferedInputStream bis = new BufferedInputStream(in);  
		        StringBuilder buf = new StringBuilder("");
		        try {  
		            BufferedReader br = new BufferedReader(  
		                    new InputStreamReader(bis, "utf-8"));  
		  
		            String line = null;  
		              
		            while((line=br.readLine())!=null){  
		            	buf.append(line);  
		            }  
		            
		            br.close();  
		        }catch(Exception e){  
		            
		        }  
				try {
					webView.loadData(URLEncoder.encode(buf.toString(),"utf-8"),  "text/html",  "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
    /**
     * Configures wv once per ini run: cookies including third-party ones, JavaScript, DOM and
     * database storage, file URL access, geolocation, multiple windows, fixed 100 text zoom. It
     * then registers this activity as "JSInterface" and installs the page and chrome clients that
     * drive loading, pop-ups and dialogs.
     */
    public void initweb() {

      wv = findViewById(R.id.myWebView1);
 
	  wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
   	  wv.getSettings().setDefaultTextEncodingName("UTF-8");
   	  CookieManager manager = CookieManager.getInstance();
   	  manager.setAcceptThirdPartyCookies(wv, true);

      // The hardware layer set here replaces the software layer set above.
      wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
  		
  	  CookieManager.getInstance().setAcceptCookie(true);


    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	

    	wv.getSettings().setDomStorageEnabled(true);
    	wv.getSettings().setAllowFileAccessFromFileURLs(true);
    	wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
    	wv.getSettings().setGeolocationEnabled(true);
    	wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	wv.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
    	wv.getSettings().setDatabaseEnabled(true);
    	wv.getSettings().setDomStorageEnabled(true);  
    	// Multiple-window support makes window.open reach onCreateWindow, which creates
    	// mWebviewPop.
    	wv.getSettings().setSupportMultipleWindows(true);

        wv.getSettings().setTextZoom(100);
    	
		// Animates the view back to the top over 500 ms.
		int scrollY = wv.getScrollY();
		ObjectAnimator oa = ObjectAnimator.ofInt(wv, "scrollY", scrollY, 0);
		oa.setDuration(500).start();
		
		// The cache, including disk files, is emptied on every ini run, so remote pages are
		// fetched again after startup and restart.
		wv.clearCache(true);
    	wv.addJavascriptInterface(this, "JSInterface");

		// On a finished load without error, a login page marks history for clearing, message 5
		// hides the splash and delivers deep links, and history is cleared if requested. An oauth
		// dialog page closes any pop-up and sends the view back to Homehtml.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if(url.indexOf("staging")>0)
	   			WebView.setWebContentsDebuggingEnabled(true);

				if(Variable.debugMode)
		    		Log.i("webvew", "onPageFinished()");
				if(Variable.debugMode)
					Log.i("webvew", url);
				if(!loadError){
					// Landing on the login route clears history so back cannot return into the
					// signed-in pages.
					if(url.indexOf("#/login")>=0)
						ClearHistory=true;
					handlerPD.sendEmptyMessage(5);
					if(ClearHistory){
						ClearHistory = false;
				    	wv.clearHistory();
					}
					
					if(url.indexOf("dialog/oauth")>=0){
			            if (mWebviewPop != null) {
		                    mWebviewPop.setVisibility(View.GONE);
		                    mContainer.removeView(mWebviewPop);
		                    mWebviewPop = null;
		                } 					
						view.loadUrl(Homehtml);
						return;
					}
					
				}

				super.onPageFinished(view, url);
			}
			
		    @Override
		    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {    
				if(Variable.debugMode)
					Log.d("onReceivedSslError","onReceivedSslError");
		    	String url = "";
		    	if(error != null)
		    		url = error.getUrl()+"\n";
		        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);    
		        builder.setTitle("SSL 憑證錯誤");
		        builder.setMessage(url+"無法驗證伺服器SSL憑證。\n仍要繼續嗎?");    
		        builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {    
		            public void onClick(DialogInterface dialog, int which) {    
		                handler.proceed();    
		            } });      
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){    
		            public void onClick(DialogInterface dialog, int which) {    
		                handler.cancel();    
		            } });                    
		        final AlertDialog dialog = builder.create();    
		        dialog.show();
		    }
			

			// This older callback overload sets loadError, which stays set until ini or the
			// network-error dialog clears it.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(Variable.debugMode)
		    		Log.i("webvew", "onReceivedError()");				
				loadError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			// Hosts matching the pattern or the Homehtml host stay in the main view and close any
			// pop-up. The two Facebook hosts also stay in-app; every other URL opens in an outside
			// app and is not loaded here.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){

				String host = Uri.parse(url).getHost();
				if(host==null)
					host = "";
				if(Variable.debugMode)
		    		Log.d("shouldOverrideUrlLoading",url);
				// The pattern allows an optional subdomain, one of the two listed labels, an
				// optional ".com", then a final label of letters only.
				if(host.matches("(.+\\.)?(pelmedor|lichen2)(\\.com)?\\.[a-z]+") || host.equals(Uri.parse(Homehtml).getHost())){

					if (mWebviewPop != null) {
						mWebviewPop.setVisibility(View.GONE);
						mContainer.removeView(mWebviewPop);
						mWebviewPop = null;
					}
					
					
			    	return false;			    	
			    }
				
				if(host.equals("m.facebook.com")||host.equals("www.facebook.com")){
			    	return false;
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}
		});
		// Chrome client: creates pop-ups for window.open, turns JavaScript alerts and confirms
		// into native dialogs, answers geolocation prompts, and flags error titles.
		wv.setWebChromeClient(new WebChromeClient() {

			// The new view is handed back through WebViewTransport and sendToTarget, which is how
			// WebView learns which view hosts the new window; the mWebviewPop field then points at
			// it.
			@Override
		    public boolean onCreateWindow(WebView view, boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
		        // Make a new CustomView and add it to the Screen layout.
		        mWebviewPop = new WebView(MainActivity.this);
		        mWebviewPop.setVerticalScrollBarEnabled(false);
		        mWebviewPop.setHorizontalScrollBarEnabled(false);
		        mWebviewPop.setWebViewClient(new MyCustomWebViewClient());
		        mWebviewPop.getSettings().setJavaScriptEnabled(true);
		        mWebviewPop.getSettings().setSavePassword(false);
		        mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		        mContainer.addView(mWebviewPop);
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(mWebviewPop);
		        resultMsg.sendToTarget();
		        return true;
		    }

			// Runs when page script closes the pop-up; it is removed the same way as on the back
			// key.
			@Override
		    public void onCloseWindow(WebView window) {
				if(Variable.debugMode)
			    	Log.d("onCloseWindow","called");
		        if (mWebviewPop != null) {
		            mWebviewPop.setVisibility(View.GONE);
		            mContainer.removeView(mWebviewPop);
		            mWebviewPop = null;
		        }
		    }

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress==100){
					if(Variable.debugMode)
			    		Log.i("webvew", "onProgressChanged()");
			        handlerPD.sendEmptyMessage(2);
				}
			    super.onProgressChanged(view, newProgress);
			}
			
	        // Returning true means the app answers the alert; result.confirm() must be called or
	        // page script stays blocked, and the dialog cannot be cancelled, so its button is the
	        // only way out.
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
	        {
				if(Variable.debugMode)
		    		Log.i("webvew", "onJsAlert()");
		        handlerPD.sendEmptyMessage(2);
	            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	            dialog.setMessage(message);
	            dialog.setPositiveButton(android.R.string.ok,
	                    new AlertDialog.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            result.confirm();
	                        }
	                    });
	            dialog.setCancelable(false);
	            dialog.create();
	            dialog.show();
	            return true;
	        }

	        // Same rule as alerts: the dialog cannot be cancelled and both buttons answer the
	        // JsResult, so page script always receives true or false.
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
	        {
				if(Variable.debugMode)
		    		Log.i("webvew", "onJsConfirm()");
		        handlerPD.sendEmptyMessage(2);
	            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	            dialog.setMessage(message);
	            dialog.setPositiveButton(android.R.string.ok,  new AlertDialog.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            result.confirm();
	                        }
	                    });
	            dialog.setNegativeButton(android.R.string.cancel,
	                    new AlertDialog.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            result.cancel();
	                        }
	                    });
	            dialog.setCancelable(false);
	            dialog.create();
	            dialog.show();
	            return true;
	        }
	        
    		@Override
    		public boolean onJsTimeout() {
    			if(Variable.debugMode)
    	    		Log.i("webvew", "onJsTimeout()");
    	        handlerPD.sendEmptyMessage(2);
    			return super.onJsTimeout();
    		}
    		
    		// The third invoke argument is true, so WebView keeps the user's choice for that
    		// origin and does not ask again while it runs.
    		@Override
    		public void onGeolocationPermissionsShowPrompt(String origin,
    				final GeolocationPermissions.Callback callback) {
	    			if(Variable.debugMode)
	    	    		Log.i("webvew", "onGeolocationPermissionsShowPrompt()");
					AlertDialog.Builder gdialog = new AlertDialog.Builder(
							MainActivity.this);
					gdialog.setTitle("位置資訊");
					gdialog.setMessage("APP需要您提供位置資訊")
							.setCancelable(true)
							.setPositiveButton("同意",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											callback.invoke(origin, true, true);
										}
									})
							.setNegativeButton("不同意",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											callback.invoke(origin, false, true);
										}
									});
					AlertDialog geoAlert = gdialog.create();
					geoAlert.show();
    		}
		    // Pages whose title contains 502, 500, 404 or "error" in any case count as failed
		    // loads. Matching is by substring, so any title containing those digits counts.
		    @Override
		    public void onReceivedTitle(WebView view, String title) {
				if(Variable.debugMode)
		    		Log.i("onReceivedTitle", title);
				
				if(!TextUtils.isEmpty(title)){
	    			if(
	    				title.toLowerCase().contains("502") || 
	    				title.toLowerCase().contains("500") ||
	    				title.toLowerCase().contains("404") ||
	    				title.toLowerCase().contains("error")
	    			){
	    				loadError = true;
	    			}
				}
		    }
		});
    }
    

	/**
	 * Page client for pop-up views. One host rule closes the pop-up and lets the load go on,
	 * Facebook hosts stay in the pop-up, a customer-info host is loaded into a pop-up (created if
	 * missing), and other URLs open in an outside app.
	 */
	private class MyCustomWebViewClient extends WebViewClient {
	
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	String host = Uri.parse(url).getHost();
        	if(host==null)
        		host = "";
    		if(Variable.debugMode)
        		Log.d("MyCustom_shouldOverrideUrlLoading",url);
			if(host.indexOf("pelmedor")>=0){

				if (mWebviewPop != null) {
					mWebviewPop.setVisibility(View.GONE);
					mContainer.removeView(mWebviewPop);
					mWebviewPop = null;
				}
		        
		    	return false;
			}else{

		    	if(host.equals("m.facebook.com")||host.equals("www.facebook.com")){
			    	return false;
				}else if(host.indexOf("customer-info-pelmedor")>=0){
					// A pop-up is created only when none exists, so later links of this kind reuse
					// the same view.
					if (mWebviewPop == null) {
						mWebviewPop = new WebView(MainActivity.this);
						mWebviewPop.setVerticalScrollBarEnabled(false);
						mWebviewPop.setHorizontalScrollBarEnabled(false);
						mWebviewPop.setWebViewClient(new MyCustomWebViewClient());
						mWebviewPop.getSettings().setJavaScriptEnabled(true);
						mWebviewPop.getSettings().setSavePassword(false);
						mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						mContainer.addView(mWebviewPop);
					}
			        mWebviewPop.loadUrl(url);
			        return true;
				}else{
			        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        startActivity(it);
			        return true;
				}
			}
	    }

	    @Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {    
			if(Variable.debugMode)
				Log.d("onReceivedSslError","onReceivedSslError");
	        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);    
	        builder.setTitle("SSL 憑證錯誤");
	        builder.setMessage("無法驗證伺服器SSL憑證。\n仍要繼續嗎?");    
	        builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {    
	            public void onClick(DialogInterface dialog, int which) {    
	                handler.proceed();    
	            } });      
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){    
	            public void onClick(DialogInterface dialog, int which) {    
	                handler.cancel();    
	            } });                    
	        builder.create().show();
	    }

		/**
		 * When an oauth dialog page finishes, the pop-up is closed and the view that loaded it is
		 * sent to Homehtml.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if(url.indexOf("dialog/oauth")>=0){
	            if (mWebviewPop != null) {
                    mWebviewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebviewPop);
                    mWebviewPop = null;
                } 					
				view.loadUrl(Homehtml);
				return;
			}
			super.onPageFinished(view, url);
		}
    }    

	/**
	 * Runs SetWebCommd on a worker thread; 13 redraws the chat when it succeeds.
	 */
	public class SETWebCommd implements Runnable {
		String Commd, CommdData;

		public SETWebCommd(String Commd, String CommdData){
			this.Commd = Commd;
			this.CommdData = CommdData;
		}

		@Override
		public void run() {
			handlerPD.sendEmptyMessage(1);
			if(SetWebCommd(Commd, CommdData))
				handlerPD.sendEmptyMessage(13);
			else
				handlerPD.sendEmptyMessage(2);
		}
	}

	/**
	 * Runs getFunVerAPK off the main thread; 15 offers the update when version text was fetched.
	 */
	public class GETFunVer implements Runnable {
		@Override
		public void run() {
			if(getFunVerAPK())
				handlerPD.sendEmptyMessage(15);
			else
				handlerPD.sendEmptyMessage(1);
		}
	}
	
    /**
     * Downloads the APK with a progress dialog, then message 14 installs it. Both callers pass
     * app_name + ".apk", so the file deleted first and the file written are the same one.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
    	
       @Override
       protected void onPreExecute() 
       {
           super.onPreExecute();
           showDialog(progress_bar_type);
       }

    	/**
    	 * Each name is fetched from the fixed download base and written under fmod.getSDPath("").
    	 * On any exception the mainbackground preference is blanked, and onPostExecute still runs.
    	 */
    	@Override
    	protected String doInBackground(String... aurl) {
    		try {
        		int count;
        		for(int j=0;j<aurl.length;j++){
    	  	    	File tmpFile = new File(fmod.getSDPath("")+"/"+Variable.app_name+".apk");
    	  	    	if(tmpFile.exists()) {
    	  	    		tmpFile.delete();
    	  	    	}
        			URL url = new URL("https://app.vendor-host.example/DotCardfile/"+aurl[j]);
        			
        			URLConnection connection = url.openConnection();
        			connection.connect();
        			// this will be useful so that you can show a typical 0-100% progress bar
        			int lenghtOfFile = connection.getContentLength();

        			// download the file
        			InputStream input = new BufferedInputStream(url.openStream(), 8192);
        			OutputStream output = new FileOutputStream(fmod.getSDPath("")+"/"+aurl[j]);

        			byte data[] = new byte[1024];

        			long total = 0;

        			while ((count = input.read(data)) != -1) {
        				// The percentage is the bytes so far times 100 divided by the content
        				// length; 512 of 2048 bytes shows 25.
        				total += count;
        				// publishing the progress....
        				publishProgress("" + (int)((total*100)/lenghtOfFile));

        				output.write(data, 0, count);
        			}
        			
        			output.flush();
        			output.close();
        			input.close();
                }
        		} catch (Exception e) {
	    			if(Variable.debugMode)
	    				Log.e("Error: ", e.getMessage());
	    			_SetSP("mainbackground","");
        		}

    		return null;
    	}

    	/**
    	 * Runs on the main thread, so the dialog can be updated here.
    	 */
    	@Override
    	protected void onProgressUpdate(String... progress) {
     	   pDialog.setProgress(Integer.parseInt(progress[0]));
        }

    	@Override
    	protected void onPostExecute(String unused) {
    		dismissDialog(progress_bar_type);
	    	        handlerPD.sendEmptyMessage(14);
		}
    	
    }    
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    class getWebFunVer extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			SetRetJson("javascript:_KaKar.setUpdating(false)");
			if(result!=null)
			loadurl(wv,result);
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
		}

		/**
		 * Posts version, feature ID, project code and debug flag. Unless the reply's error field
		 * reads as 1, its first array element gives the new version, download path and notes; a
		 * version differing from the stored WebVer is downloaded, unzipped and made the new home.
		 */
		@Override
		protected String doInBackground(String... params) {
			
			JSONObject reqParm = fmod.jsonObjParse(params[0],"{}");
			String funVer = fmod.GetDataVal(reqParm,"Version","");
			String FeatureID = fmod.GetDataVal(reqParm,"FeatureID","");
			String ProjectCode = fmod.GetDataVal(reqParm,"ProjectCode","");
			String isDebug = fmod.GetDataVal(reqParm,"Debug","");
			
			Homehtml = _GetSP("Homehtml");
			try {
				String publicAPI = "https://dev-service.vendor-host.example/_private_/getAppVersion/JH_APP";				
				HttpHelper httpGet = new HttpHelper(getBaseContext(), null);
				if (httpGet.HttpWebResponsePost(publicAPI,"Version="+funVer+"&FeatureID="+FeatureID+"&ProjectCode="+ProjectCode+"&Debug="+isDebug,"UTF-8","")) {
					if(Variable.debugMode)
		            	Log.v("getWebFunVer",httpGet.sringRegust);    	
		        	String jsonstr = httpGet.sringRegust;
		            Variable.WebfunVer = _GetSP("WebVer");
		            
		        	String ErrorAPI = fmod.GetDataVal(fmod.jsonObjParse(jsonstr,"{}"),"error","");
		        	if(ErrorAPI==""||fmod.Cint(ErrorAPI)!=1||ErrorAPI.length()==0){
		        	
		        	JSONArray jaObj = fmod.jsonArryParse(jsonstr,"[]");
		        	JSONObject ta = null;

		        	String NewFunVer,FilePath,VersionInfo;
		  	    	if(jaObj.length()>0){
		        		ta = jaObj.getJSONObject(0);	            	
		        		NewFunVer = fmod.GetDataVal(ta,"Version","");
		        		// The feature suffix is removed before comparing; example Version "12_F1"
		        		// with FeatureID "F1" becomes "12".
		        		NewFunVer = NewFunVer.replace("_"+FeatureID, "");
		        		FilePath = fmod.GetDataVal(ta,"FilePath","");
		        		VersionInfo = fmod.GetDataVal(ta,"VersionInfo","");
		        		
		        		if(!Variable.WebfunVer.equals(NewFunVer)){//Update File
		        			SetRetJson("javascript:_KaKar.setUpdating(true)");
		           			// The zip goes into the hidden "/." + app_name folder, named after the
		           			// version; an old file of that name is deleted first.
		           			File FillKakarWEB = new File(fmod.getSDPath("/."+Variable.app_name)+"/"+NewFunVer+".zip");
		        	    	if(FillKakarWEB.exists()){
		        	    		FillKakarWEB.delete();
		        	    	}
		        	    	
		        	    	URL url = new URL(FilePath);
		        	    	URLConnection connection = url.openConnection();
		        	    	connection.connect();
		        	    	// this will be useful so that you can show a typical 0-100% progress bar
		        	    	int lenghtOfFile = connection.getContentLength();
		        	     
		        	    	// download the file
		        	    	InputStream input = new BufferedInputStream(url.openStream(), 8192);
					  	  	OutputStream output = new FileOutputStream(fmod.getSDPath("/."+Variable.app_name)+"/"+NewFunVer+".zip");
		        	    	        	    	
		        	        byte data[] = new byte[1024];
		        	      
		        	        long total = 0;
		        	        int count;
		        	            
		        	        while ((count = input.read(data)) != -1) {
		        	           	total += count;
		        	           	// publishing the progress....
		        	           	publishProgress("" + (int)((total*100)/lenghtOfFile));
		            	           
		        	            output.write(data, 0, count);
		        	    	}
		        	            
		        	    	output.flush();
		        	    	output.close();
		        	    	input.close();
		        	    	
		        	    	try {
		        	    		
		        			    // The bundle unpacks into a folder named after the version, next
		        			    // to the zip.
		        			    String upzippath = fmod.getSDPath("/."+Variable.app_name+"/"+NewFunVer);
		        			    if(Variable.debugMode)
		        			    	Log.v("upzippath", upzippath); 
		                            
		                        File Fil = new File(upzippath);
		                        if(Fil.exists())
		                        	Fil.delete();
		                        
		        			    String zippath = fmod.getSDPath("/."+Variable.app_name)+"/"+NewFunVer+".zip";
		        			    if(Variable.debugMode)
		        			    	Log.v("zippath", zippath); 
		    					XZip.UnZipFolder(zippath, upzippath);//解壓縮
		    					Fil = new File(zippath);
		    					if(Fil.exists()){
		    						Fil.delete();
		    					}
		    					// The folder of the previous version is deleted once the new one
		    					// is unpacked.
		    					if(Variable.WebfunVer.length()>0){
		    						String delPath = fmod.getSDPath("/."+Variable.app_name) +"/"+ Variable.WebfunVer;
		    						if(Variable.debugMode)
		    							Log.v("delPath:", delPath);
		    						Fil = new File(delPath);
		    						if(Fil.exists()){
		    							Fil.delete();
		    						}
		    					}
		    					Variable.WebfunVer = NewFunVer;		
		    					_SetSP("WebVer",NewFunVer);
		    					_SetSP("VersionInfo",VersionInfo);
		    					// The new Homehtml points at index.html inside the unpacked
		    					// folder, and Homehtml is refreshed from the preference so later
		    					// reloads use it.
		    					_SetSP("Homehtml","file:///"+fmod.getSDPath("/."+Variable.app_name)+"/"+Variable.WebfunVer+"/index.html");
		    					Homehtml = _GetSP("Homehtml");
		    						return Homehtml;
		    					} catch (Exception e) {
		    						if(Variable.debugMode)
		    							Log.v("XZip", ""+e);
		    						e.printStackTrace();
		    				}
		        		}
		        	}
		        	}
		        	}else{
						if(Variable.debugMode)
			            	Log.v("getFunVer",httpGet.erMsgRegust);    	
		            }	
				} catch (Exception ex) {
		            if(Variable.debugMode)
		            	Log.e("Error: ", ex.getMessage());
				}
			return null;
		}		
    	
    }    
    
    
    /**
     * Fetches the published APK version text over HTTP; any non-empty reply is stored in NewVer
     * and gives true.
     */
    public boolean getFunVerAPK(){
    	
    	HttpHelper httpGet = new HttpHelper(MainActivity.this,null) ;
        
    	if (httpGet.EzHttpGetData("http://app.vendor-host.example/DotCardfile/"+Variable.app_name+"Ver.txt","UTF-8")){
    		if(Variable.debugMode)
            	Log.v("getFunVerAPK",httpGet.sringRegust);    	
        	String ReStr = httpGet.sringRegust;
            
        	if(ReStr.length()>0){
        		NewVer = ReStr;
        		return true;
        	}
    	}else{
    		if(Variable.debugMode)
        		Log.v("getFunVerAPK",httpGet.erMsgRegust);
       	}    		
    	return false;        	
    }
       
    /**
     * Fetches the full content of a push by ID. The URL comes from the push base with "PushMsg"
     * replaced by "GetPushMsg", so B/PushMsg.aspx becomes B/GetPushMsg.aspx. Success text is
     * prefixed "OK," so onPostExecute can tell it from error text.
     */
    class GetPushMsg extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
            	Variable.pushmsg_URL = GetSP("PushRegServer",Variable.pushmsg_URL);
            	
            	if(Variable.pushmsg_URL.indexOf("PushMsg.aspx")<0)
            		Variable.pushmsg_URL = Variable.pushmsg_URL+"/PushMsg.aspx";
   				
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            if(httpPer.HttpWebResponsePost(Variable.pushmsg_URL.replace("PushMsg","GetPushMsg")+"?EnterpriseID="+params[0]+"&MobileNo="+params[1]+"&GroupNo="+params[2]+"&GID="+params[3],"","UTF-8","")){
					if(Variable.debugMode)
						Log.v("GetPushMsg",httpPer.sringRegust);
					resultStr = String.format("OK,%s", httpPer.sringRegust);
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("GetPushMsg",httpPer.erMsgRegust);
				}
                
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        /**
         * Runs on the main thread. The Remark field of the server object holds a JSON array as
         * text; its first row supplies flag, message, content, sender and title for the page.
         */
        @Override
        protected void onPostExecute(String result) {
        	if(Variable.debugMode)
				Log.e("GetPushMsg",result);        	
			String retJson;
			if(result.trim().indexOf("OK")>=0){
				result = result.trim();
				retJson = "";
				JSONArray Ja = fmod.jsonArryParse(fmod.GetDataVal(fmod.jsonObjParse(result.replace("OK,",""),"{}"),"Remark", ""),"[]");
				if(Ja.length()>0){
					JSONObject jb = new JSONObject();
	            	JSONObject JaCust;
					try {
						JaCust = Ja.getJSONObject(0);
	            		jb.put("Push_flag", fmod.GetDataVal(JaCust, "Push_flag", ""));
	            		jb.put("message", fmod.GetDataVal(JaCust, "Push_Message", ""));
	            		jb.put("Content", fmod.GetDataVal(JaCust, "Push_content", ""));
	            		jb.put("FromMobileNo", fmod.GetDataVal(JaCust, "FromMobileNo", ""));
	            		jb.put("Title", fmod.GetDataVal(JaCust, "Push_Title", ""));
					} catch (Exception e) {
						e.printStackTrace();
					}
					SetValRun(22, ""+jb);
	        	    Variable.FromMobileNo = fmod.GetDataVal(jb,"FromMobileNo","");
					String strMsg = fmod.GetDataVal(jb,"message","");
					String tmpPush_flag = fmod.GetDataVal(jb,"Push_flag","");
			    	// Flags of 10 or more are shown to the page as the flag minus 10, so 12
			    	// reaches it as "2".
			    	if(fmod.Cint(tmpPush_flag)>=10)
		        	{//自動應答不詢問
			    		tmpPush_flag = (fmod.Cint(tmpPush_flag)-10)+"";
			    	}

			        // "%" is escaped as "%25" because loadUrl decodes javascript: URLs; the same
			        // object goes to returnJsInterFace and to _Kakar.pushNotify.
			        String FormatJStr = ("{\"FromMobileNo\":"+JSONObject.quote(Variable.FromMobileNo)+",\"Content\":"+JSONObject.quote(strMsg)+",\"Push_flag\":"+JSONObject.quote(tmpPush_flag)+"}").replace("%", "%25");
			        retJson = String.format("javascript:window.returnJsInterFace({\"State\":\"OK\",\"Type\":\"Push_Msg\",\"Obj\":%s},'');_Kakar.pushNotify(%s);", FormatJStr,FormatJStr);
				}
	            		        
			}else{
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'Push_Msg',Obj:'%s'}%s);", result,Getfun("Push_Msg"));
			}
	        SetRetJson(retJson); 	            							
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }     

    /**
     * Posts the page's body to the page's URL. A successful reply is placed inside braces, so the
     * server must return object members without braces; example "a":1 reaches the page as
     * Obj:{"a":1}.
     */
    class PosProxy extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            if(httpPer.HttpWebResponsePost(params[0],params[1],"UTF-8","")){
					if(Variable.debugMode)
						Log.v("PosProxy",httpPer.sringRegust);
					resultStr = String.format("OK,%s", httpPer.sringRegust);
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("PosProxy",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
			String retJson;
			if(result.trim().indexOf("OK")>=0)
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'PosProxy',Obj:{%s}}%s);", result.trim().replace("OK,",""), Getfun("PosProxy"));
			else
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'PosProxy',Obj:'%s'}%s);", result, Getfun("PosProxy"));
	        SetRetJson(retJson);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Requests a public app token. The reply must be JSON with ErrorCode, ErrorMsg and Remark,
     * where Remark is itself JSON text holding AppPublicToken.
     */
    class getAppPublicToken extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            if(httpPer.HttpWebResponsePost("http://8012.sample-host.example/Public/AppVIP.ashx",params[0],"UTF-8","")){
					if(Variable.debugMode)
						Log.v("getAppPublicToken",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("getAppPublicToken",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
        	if(result.length()>0){
        		try {
        			JSONObject jb = new JSONObject(result);
        			String ErrorMsg = jb.getString("ErrorMsg");
        			String retJson;
        			// ErrorCode "0" stores the token and sends it to the page; any other code
        			// sends ErrorMsg as the error.
        			if(jb.getString("ErrorCode").equals("0")){
        				String Remark = jb.getString("Remark");
        				String AppPublicToken = new JSONObject(Remark).getString("AppPublicToken");
        				_SetSP("AppPublicToken", AppPublicToken);
        				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'getAppPublicToken',Obj:'%s'}%s);", AppPublicToken, Getfun("getAppPublicToken"));
        			}else{
        				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'getAppPublicToken',Obj:'%s'}%s);", ErrorMsg, Getfun("getAppPublicToken"));
        			}
        			SetRetJson(retJson);
        		} catch (JSONException e) {
        			// A reply that is not valid JSON is only logged, and the page gets no answer.
        			if(Variable.debugMode)
        				Log.v("SetCardLive",""+e);
        			e.printStackTrace();
        		}
        	}
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Posts a JSON body and passes the stored AppToken as the last argument to
     * HttpWebResponsePost. An empty "error" field means success; the returned token replaces
     * AppToken, so the next request sends it.
     */
    class genAppToken extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            if(httpPer.HttpWebResponsePost("http://9999.vendor-host.example/genAppToken",params[0],"UTF-8","","application/json",params[1])){
					if(Variable.debugMode)
						Log.v("genAppToken",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("genAppToken",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
        	if(result.length()>0){
        		try {
        			JSONObject jb = new JSONObject(result);
        			String errMsg = fmod.GetDataVal(jb,"msg","");
        			String retJson;
        			if(fmod.GetDataVal(jb,"error","").equals("")){
        				String token = jb.getString("token");
        				_SetSP("AppToken", token);
        				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'genAppToken',Obj:'%s'}%s);", token, Getfun("genAppToken"));
        			}else{
        				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'genAppToken',Obj:'%s'}%s);", errMsg, Getfun("genAppToken"));
        			}
        			SetRetJson(retJson);
        		} catch (JSONException e) {
        			if(Variable.debugMode)
        				Log.v("genAppToken",""+e);
        			e.printStackTrace();
        		}
        	}
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Sends a password-reset SMS request. The form fields are packed into one string,
     * Base64-encoded and sent as the code parameter; only the message text is URL-encoded before
     * packing.
     */
    class appSMSForgetCode extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            String code = "EnterpriseID="+params[0]+"&CountryCode="+params[3]+"&Mobile="+params[1]+"&SMSfun=ForgetEnCode&SMSMsg="+URLEncoder.encode(params[2],"utf-8");
	            if(httpPer.HttpWebResponsePost(Variable.jhcloudurl+"AppSMSsend.ashx?code="+new String(Base64.encode(code.getBytes("UTF-8"),Base64.DEFAULT)),"","UTF-8","")){
					if(Variable.debugMode)
						Log.v("appSMSForgetCode",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("appSMSForgetCode",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        /**
         * A reply containing "OK" sends back the text after the first colon; example "OK:1234"
         * gives "1234" and a plain "OK" gives "".
         */
        @Override
        protected void onPostExecute(String result) {
			String retJson;
			if(result.trim().indexOf("OK")>=0)
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'AppSMSForgetPW',Obj:'%s'}%s);", result.split("\\:").length>1?result.split("\\:")[1]:"", Getfun("AppSMSForgetPW"));
			else
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'AppSMSForgetPW',Obj:'%s'}%s);", result, Getfun("AppSMSForgetPW"));
	        SetRetJson(retJson);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Same request as appSMSForgetCode with SMSfun=RegCode; the reply is handled the same way
     * under the AppSMSReCode type.
     */
    class appSMSReCode extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            String code = "EnterpriseID="+params[0]+"&CountryCode="+params[3]+"&Mobile="+params[1]+"&SMSfun=RegCode&SMSMsg="+URLEncoder.encode(params[2],"utf-8");
	            if(httpPer.HttpWebResponsePost(Variable.jhcloudurl+"AppSMSsend.ashx?code="+new String(Base64.encode(code.getBytes("UTF-8"),Base64.DEFAULT)),"","UTF-8","")){
					if(Variable.debugMode)
						Log.v("appSMSReCode",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("appSMSReCode",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
			String retJson;
			if(result.trim().indexOf("OK")>=0)
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'AppSMSReCode',Obj:'%s'}%s);", result.split("\\:").length>1?result.split("\\:")[1]:"", Getfun("AppSMSReCode"));
			else
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'AppSMSReCode',Obj:'%s'}%s);", result, Getfun("AppSMSReCode"));
	        SetRetJson(retJson);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Fetches one named system setting for an enterprise from the cloud base.
     */
    class getAppSysConfig extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            if(httpPer.HttpWebResponsePost(Variable.jhcloudurl+"GetAppSysConfig.ashx?EnterpriseID="+params[0]+"&AppSysName="+params[1],"","UTF-8","")){
					if(Variable.debugMode)
						Log.v("GetAppSysConfig",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("GetAppSysConfig",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
			String retJson;
			// A reply containing "OK" has its "OK," prefix removed and is wrapped in braces as the
			// object sent to the page.
			if(result.trim().indexOf("OK")>=0)
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'GetAppSysConfig',Obj:{%s}}%s);", result.trim().replace("OK,",""), Getfun("GetAppSysConfig"));
			else
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'GetAppSysConfig',Obj:'%s'}%s);", result, Getfun("GetAppSysConfig"));
	        SetRetJson(retJson);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Fetches settings and stores them as preferences instead of replying to the page.
     */
    class SetAppSysConfig extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            if(httpPer.HttpWebResponsePost(Variable.jhcloudurl+"GetAppSysConfigOneEntry.ashx?EnterpriseID="+params[0]+"&AppSysName="+params[1],"","UTF-8","")){
					if(Variable.debugMode)
						Log.v("GetAppSysConfig",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("GetAppSysConfig",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
			if(result.trim().indexOf("OK")>=0){
				// The reply after "OK," is wrapped in braces and parsed, and each member is stored
				// as a preference. Example: OK,"APPVipSaleShopID":"7" stores "7", which then
				// becomes Variable.ShopID.
				String JsonStr = String.format("{%s}", result.trim().replace("OK,",""));
				try {
					JSONObject jb = new JSONObject(JsonStr);
					Iterator<String> keys = jb.keys();
					while(keys.hasNext()){
						String key = keys.next();
						String value = jb.getString(key);
						_SetSP(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The shop, machine and hardware values are read back after storing, so a key
				// absent from the reply leaves the field with whatever was stored before, or "".
				Variable.ShopID = _GetSP("APPVipSaleShopID");
				Variable.ShopName = _GetSP("APPVipSaleShopName");
				Variable.MachineID = _GetSP("APPVipSaleMachineID");
				Variable.HWInfo = _GetSP("APPVipSaleHWInfo");
			}
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Same request as the other SMS tasks with SMSfun=Msg; the reply goes to the page under the
     * AppSMSMsg type.
     */
    class appSMSMsg extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
			String resultStr;
            try {
	            HttpHelper httpPer = new HttpHelper(getBaseContext(),null) ;
	            String code = "EnterpriseID="+params[0]+"&CountryCode="+params[3]+"&Mobile="+params[1]+"&SMSfun=Msg&SMSMsg="+URLEncoder.encode(params[2],"utf-8");
	            if(httpPer.HttpWebResponsePost(Variable.jhcloudurl+"AppSMSsend.ashx?code="+new String(Base64.encode(code.getBytes("UTF-8"),Base64.DEFAULT)),"","UTF-8","")){
					if(Variable.debugMode)
						Log.v("appSMSMsg",httpPer.sringRegust);
					resultStr = httpPer.sringRegust;
				} else {
					resultStr = httpPer.erMsgRegust;
					if(Variable.debugMode)
                    	Log.v("appSMSMsg",httpPer.erMsgRegust);
				}
            } catch (Exception e) {
    			if(Variable.debugMode)
    				Log.e("Error: ", e.getMessage());
    			resultStr = e.getMessage();
            }
            return resultStr;
        }

        @Override
        protected void onPostExecute(String result) {
			String retJson;
			// Success detection and the text after the first colon work as in the other SMS tasks.
			if(result.trim().indexOf("OK")>=0)
				retJson = String.format("javascript:window.returnJsInterFace({State:'OK',Type:'AppSMSMsg',Obj:'%s'}%s);", result.split("\\:").length>1?result.split("\\:")[1]:"", Getfun("AppSMSMsg"));
			else
				retJson = String.format("javascript:window.returnJsInterFace({State:'error',Type:'AppSMSMsg',Obj:'%s'}%s);", result, Getfun("AppSMSMsg"));
	        SetRetJson(retJson);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }
}
