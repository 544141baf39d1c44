/*
 * Synchronous POST for code that runs on a thread without a Looper (the ExchangeService poller),
 * where HttpRequestSender cannot be built. The request is framed as HttpRequestSender.PostTask
 * frames packing 0: one multipart part "data" holding the Base64 text of the message. The URL
 * goes through HttpRequestSender.serverUrl. Code 0 with the body on an HTTP 200 reply that has
 * a body; otherwise the same codes and texts as PostTask (2 download error or no data, 3 HTTP error).
 */
package app.net.http;

import android.util.Base64;

import app.cache.db.HttpRequestSender;
import app.cache.db.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpQuery {

    public static Response post(String url, String message) {
        Response response = new Response();
        response.code = 2;

        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(HttpRequestSender.serverUrl(url)).openConnection();
            httpConnection.setUseCaches(false);
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Cache-Control", "no-cache");
            httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Tablet; rv:40.0) Gecko/40.0 Firefox/40.0");
            httpConnection.setRequestProperty("Referer", "about:blank");

            String boundary = "^^^^***^^^^";
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(httpConnection.getOutputStream());
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"data\";filename=\"data\"\r\n");
            request.writeBytes("Content-Type: text/plain;charset=utf-8\r\n");
            request.writeBytes("\r\n");
            request.writeBytes(Base64.encodeToString(message.getBytes(), Base64.DEFAULT));
            request.writeBytes("--" + boundary + "--" + "\r\n");
            request.flush();
            request.close();

            int responseCode = httpConnection.getResponseCode();
            if (responseCode != 200) {
                response.code = 3;
                response.message = "HTTP response error: " + String.valueOf(responseCode);
            } else {
                BufferedInputStream inputStream = new BufferedInputStream(httpConnection.getInputStream());
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[10000];
                int len;
                while ((len = inputStream.read(buffer, 0, 10000)) > 0) {
                    content.write(buffer, 0, len);
                }
                response.message = content.toString();
                if (response.message.length() == 0) {
                    response.message = "Not data to decrypted";
                } else {
                    response.code = 0;
                }
            }
        } catch (Exception e) {
            response.message = "Download error: " + e.getMessage();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return response;
    }
}
