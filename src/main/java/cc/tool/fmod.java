/*
 * Gathers static helpers used across the app. It has reads from cursors and JSON that tolerate
 * missing values, parsing that falls back to defaults instead of throwing, date handling in a
 * fixed US locale, and MD5 hex digests. It also has toasts sized from Variable.ToastSize, a
 * one-button dialog, and intents that hand work to other apps. None of the helpers keeps state.
 */
package cc.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Common helpers: values from cursors and JSON, numbers, dates, toasts and dialogs, and the
 * intents to other apps.
 */
public class fmod {

    // "" for a missing column or a null value.
    public static String GetDataVal(Cursor data, String column) {
        // getColumnIndex gives -1 for an unknown column, and the check below catches that before
        // getString could fail.
        int index = data.getColumnIndex(column);
        if (index < 0 || data.isNull(index))
            return "";
        return data.getString(index);
    }

    public static String GetDataVal(JSONObject jb, String key, String defVal) {
        // isNull is true both for a missing key and for JSON null, so either one gives defVal.
        return jb.isNull(key) ? defVal : jb.optString(key, defVal);
    }

    public static int Cint(String text) {
        return Cint(text, 0);
    }

    public static int Cint(String text, int defVal) {
        try {
            // Surrounding spaces are allowed. "12.5", "", a value beyond int range or null all
            // give defVal.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defVal;
        }
    }

    // null when the text doesn't match the pattern.
    public static Date CDate(String text, String pattern) {
        try {
            // Locale.US keeps month and day names in English whatever the device's language.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDateTime(Date date, String pattern) {
        // A null date gives "".
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getDateTime(String pattern) {
        return getDateTime(new Date(), pattern);
    }

    public static Date AddDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar carries across month ends, so adding 1 day to a month's last day gives the
        // first of the next month; negative days go back.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static String padLeft(String text, int length, String pad) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length)
            sb.insert(0, pad);
        return sb.toString();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // signum 1 reads the digest as positive, and %032x keeps leading zeros, so the result
            // is 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONObject jsonObjParse(String text, String defaultJson) {
        try {
            // Falls back to defaultJson, then to an empty object if that does not parse either.
            return new JSONObject(text);
        } catch (Exception e) {
            try {
                return new JSONObject(defaultJson);
            } catch (Exception e2) {
                return new JSONObject();
            }
        }
    }

    public static JSONArray jsonArryParse(String text, String defaultJson) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            try {
                return new JSONArray(defaultJson);
            } catch (Exception e2) {
                return new JSONArray();
            }
        }
    }

    public static void SetToastMsg(int size, String msg, Context context) {
        SpannableString text = new SpannableString(msg);
        // true makes the size dp; the span covers the whole message.
        text.setSpan(new AbsoluteSizeSpan(size, true), 0, text.length(), 0);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void SetToastMsg(String msg, Context context) {
        SetToastMsg(Variable.ToastSize, msg, context);
    }

    public static void SetAlertMsgBox(String title, String msg, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("關閉", null)
                .show();
    }

    // false when the LINE app isn't installed.
    public static boolean postLine(Context context, String text) {
        try {
            // Looking up the package info checks that the app is installed; NameNotFoundException
            // means it is absent.
            context.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // setPackage sends the text straight to that app instead of offering a chooser.
        intent.setPackage("jp.naver.line.android");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
        return true;
    }

    public static void openWebPage(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void GoMap(Activity activity, String place) {
        // The place is URI-encoded, so "Taipei 101" gives q=Taipei%20101; the 0,0 point with q
        // asks the map app to search.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(place))));
    }

    public static void MakeaCall(Activity activity, String number) {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission to be granted.
        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }

    // The external storage folder plus sub, made when missing.
    public static String getSDPath(String sub) {
        // sub is appended as plain text, so it should begin with a separator, as in "/data".
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + sub);
        if (!dir.exists())
            dir.mkdirs();
        return dir.getPath();
    }
}
