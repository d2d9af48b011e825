/*
 * Sends the app's requests over HttpURLConnection and returns the bodies of the answers. Every
 * call goes through open, which sets method, timeouts, token and body headers and then connects;
 * send writes the body, if there is one, and read drains the answer and disconnects. Request
 * bodies are built in memory first, so their length is known before connecting; form parameters
 * are URL-encoded from a CommonModel. Each connection is used for one request and is closed by
 * read.
 */
package com.renrezo.qeepo.utils;

import com.parse.entity.mime.MultipartEntity;
import com.renrezo.qeepo.model.CommonModel;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls of the services. The token travels in the header "Authorization: Bearer <token>".
 * GET answers carry statusCode, statusLine and responseString; POST and DELETE give the body
 * whatever the status, since the services read status_code and errors from it.
 */
public class HttpUtil {

    public static CommonModel fetchString(String url, String token) throws Exception {
        HttpURLConnection connection = open(url, "GET", token, null, null);
        CommonModel model = new CommonModel();
        // The status is read before the body, so read can choose between the normal and the error
        // stream.
        model.setProperty("statusCode", connection.getResponseCode());
        model.setProperty("statusLine", connection.getResponseMessage());
        model.setProperty("responseString", read(connection));
        return model;
    }

    public static String postData(String url, CommonModel params) throws Exception {
        return send(url, "POST", null, "application/x-www-form-urlencoded; charset=UTF-8", form(params));
    }

    public static String postDataRegis(String url, CommonModel params) throws Exception {
        // Sends the same request as the two-argument postData, with no token.
        return postData(url, params);
    }

    public static String postData(String url, CommonModel params, String token) throws Exception {
        return send(url, "POST", token, "application/x-www-form-urlencoded; charset=UTF-8", form(params));
    }

    public static String postData(String url, JSONObject body, String token) throws Exception {
        return send(url, "POST", token, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
    }

    /**
     * The body is sent as given, so the caller must encode it; no charset is named in the header.
     */
    public static String postLike(String url, String body, String token) throws Exception {
        return send(url, "POST", token, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
    }

    public static String postDataVoice(String url, MultipartEntity entity, String token) throws Exception {
        // The whole multipart body is buffered in memory, so its length can be declared before
        // sending.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return send(url, "POST", token, entity.getContentType().getValue(), out.toByteArray());
    }

    public static String deleteData(String url, String token) throws Exception {
        // No body, so neither a content type nor a length is set.
        return send(url, "DELETE", token, null, null);
    }

    private static byte[] form(CommonModel params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.getMap().entrySet()) {
            if (body.length() > 0) body.append('&');
            // For example {a: "x y", b: 1} gives "a=x+y&b=1"; pairs follow the iteration order of
            // the model's map, and a null value is sent as the text "null".
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return body.toString().getBytes("UTF-8");
    }

    private static String send(String url, String method, String token, String type, byte[] body) throws Exception {
        HttpURLConnection connection = open(url, method, token, type, body);
        if (body != null) {
            // The body is written only after connect; its length has to equal the fixed length
            // declared in open.
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return read(connection);
    }

    /** Connects; a refused connection is thrown as HttpHostConnectException, an unknown host as is. */
    private static HttpURLConnection open(String url, String method, String token, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The connect timeout is 15 s and the read timeout 30 s; passing either one throws from
        // connect or from the read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Output mode and the fixed length must be set before connect, which is why the body
            // is passed in here although send writes it.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            connection.setFixedLengthStreamingMode(body.length);
        }
        try {
            connection.connect();
        } catch (ConnectException e) {
            throw new HttpHostConnectException(e, null);
        }
        return connection;
    }

    /** The body of any answer: the error stream for a status of 400 or more. */
    private static String read(HttpURLConnection connection) throws Exception {
        // A status of 400 or more with no error body gives a null stream, and the answer is then
        // the empty string.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
        }
        connection.disconnect();
        // Bytes are decoded as UTF-8 whatever charset the server declared.
        return out.toString("UTF-8");
    }
}
