/*
 * Sends blocking HTTP GET and POST requests through one private request method. Results come back
 * through two public fields as well as the boolean: the decoded body on success, the error text on
 * failure. Form posts are built from name-value pairs and go through the string post overload,
 * which turns the body into bytes in the given charset. The fields are shared instance state and a
 * failure does not reset sringRegust, so read them right after each call, before the next one on
 * the same instance.
 */
package cc.tool;

import android.content.Context;
import android.os.Handler;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * HTTP calls over HttpURLConnection. Each returns true with the answer's text in sringRegust on
 * HTTP 200, else false with the reason in erMsgRegust.
 */
public class HttpHelper {
    public String sringRegust = "";
    public String erMsgRegust = "";
    Context context;
    Handler handler;

    public HttpHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Empty content type and token make the request form-encoded and send no Authorization header.
     */
    public boolean HttpWebResponsePost(String url, String data, String charset, String cookie) {
        return HttpWebResponsePost(url, data, charset, cookie, "", "");
    }

    public boolean HttpWebResponsePost(String url, String data, String charset, String cookie, String contentType, String token) {
        try {
            // getBytes throws for an unknown charset name, which ends in the catch below as a
            // false result.
            return request(url, "POST", data.getBytes(charset), charset,
                    contentType.length() > 0 ? contentType : "application/x-www-form-urlencoded", cookie, token);
        } catch (Exception e) {
            erMsgRegust = "" + e.getMessage();
            return false;
        }
    }

    public boolean WebHttpGet(String url) {
        return EzHttpGetData(url, "UTF-8");
    }

    public boolean WebHttpPost(String url, List<NameValuePair> params) {
        try {
            // Joins URL-encoded name=value pairs with '&'; for example a=1 and b="x y" give
            // a=1&b=x+y, since URLEncoder turns a space into '+'.
            StringBuilder data = new StringBuilder();
            for (NameValuePair pair : params) {
                if (data.length() > 0)
                    data.append('&');
                data.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            return HttpWebResponsePost(url, data.toString(), "UTF-8", "");
        } catch (Exception e) {
            erMsgRegust = "" + e.getMessage();
            return false;
        }
    }

    public boolean EzHttpGetData(String url, String charset) {
        // A null body makes request skip the output stream and the Content-Type header.
        return request(url, "GET", null, charset, null, "", "");
    }

    private boolean request(String url, String method, byte[] body, String charset, String contentType, String cookie, String token) {
        HttpURLConnection conn = null;
        try {
            // Base64 in a query may carry line breaks; Android sends them percent-encoded.
            conn = (HttpURLConnection) new URL(url.trim().replace("\n", "%0A")).openConnection();
            conn.setRequestMethod(method);
            // Both timeouts are 30 seconds; an expired one surfaces as an exception and so as a
            // false result.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (cookie != null && cookie.length() > 0)
                conn.setRequestProperty("Cookie", cookie);
            if (token != null && token.length() > 0)
                conn.setRequestProperty("Authorization", token);
            if (body != null) {
                conn.setDoOutput(true);
                // The charset is appended, giving for example "application/x-www-form-urlencoded;
                // charset=UTF-8".
                conn.setRequestProperty("Content-Type", contentType + "; charset=" + charset);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure, with text
            // such as "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                erMsgRegust = "HTTP " + code;
                return false;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            // Copies the stream in 4 KB chunks until read returns -1, so bodies of any length are
            // gathered whole.
            while ((count = in.read(chunk)) != -1)
                buf.write(chunk, 0, count);
            in.close();
            // The body is decoded with the same charset that encoded the request.
            sringRegust = buf.toString(charset);
            return true;
        } catch (Exception e) {
            erMsgRegust = "" + e.getMessage();
            return false;
        } finally {
            // Runs on every path, whether success, a non-200 status or an exception.
            if (conn != null)
                conn.disconnect();
        }
    }
}
