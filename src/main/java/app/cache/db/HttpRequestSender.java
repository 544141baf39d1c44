/*
 * Sends one POST on a background thread and reports back on the thread that built it, through a
 * Handler that also drives an optional progress dialog. send starts two threads: PostTask does the
 * request and posts a message with sender 0, and DelayTask posts sender 1 after two seconds. The
 * shared flags finished and busy set the callback order. onRequestStart and the dialog appear only if the
 * request is still running at the two-second mark, onFinish follows only when onRequestStart ran, and
 * onResponse always comes last.
 */
package app.cache.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.zalronix.soaphandmade.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestSender implements DialogInterface.OnCancelListener {

    /**
     * Receives onRequestStart, onFinish and onResponse; when showProgress is true it must also be an
     * Activity, because the dialog is built from it by a cast.
     */
    public ResponseListener callback;
    public Handler handler;

    public ProgressDialog progressDialog;
    public PostTask postTask;
    public DelayTask delayTask;
    public Thread worker;
    public Thread timerThread;
    /**
     * finished is false from send until the result message arrives; busy is true between onRequestStart
     * and onFinish; both change only on the handler thread, apart from send clearing finished.
     */
    public boolean finished;
    public boolean busy;
    public boolean showProgress;

    public static class RequestHandle {
    }

    public interface ResponseListener {
        void onResponse(String content);
        default void onFinish() {}
        default void onRequestStart() {}
    }

    // ------------------------------------------------------------------
    public HttpRequestSender(ResponseListener callback) {
        // A Handler made with no arguments binds to the Looper of the constructing thread, so this
        // object must be created on a thread that has one, and every callback then runs there.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                long sender = data.getLong("sender");

                // A result message always sets finished, so a delay message arriving after it is
                // ignored; the dialog is dismissed and onFinish called only if the delay message
                // came first.
                if (sender == 0) {
                    finished = true;
                    if (busy) {
                        if (showProgress && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        callback.onFinish();
                        busy = false;
                    }
                    // onResponse runs for every outcome, errors included, and receives the content
                    // text that PostTask built.
                    callback.onResponse(data.getString("content"));
                }
                else if (sender == 1 && !finished && !busy) {
                    if (showProgress) {
                        progressDialog = new ProgressDialog((Activity) callback);
                        progressDialog.setMessage(((Activity) callback).getString(R.string.loading));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // The user can cancel the spinner; the cancel is reported to this object
                        // as the dialog's cancel listener.
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(HttpRequestSender.this);
                        progressDialog.show();
                    }
                    busy = true;
                    callback.onRequestStart();
                }
            }
        };

        this.callback = callback;
        this.postTask = null;
        this.delayTask = null;
        this.finished = true;
        this.busy = false;
        this.showProgress = false;
    }
    // ------------------------------------------------------------------
    public HttpRequestSender(ResponseListener callback, boolean showProgress) {
        // Works like the one-argument constructor, except that showProgress comes from the caller
        // instead of being false.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                long sender = data.getLong("sender");

                if (sender == 0) {
                    finished = true;
                    if (busy) {
                        if (showProgress && progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        callback.onFinish();
                        busy = false;
                    }
                    callback.onResponse(data.getString("content"));
                }
                else if (sender == 1 && !finished && !busy) {
                    if (showProgress) {
                        progressDialog = new ProgressDialog((Activity) callback);
                        progressDialog.setMessage(((Activity) callback).getString(R.string.loading));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(HttpRequestSender.this);
                        progressDialog.show();
                    }
                    busy = true;
                    callback.onRequestStart();
                }
            }
        };

        this.callback = callback;
        this.postTask = null;
        this.delayTask = null;
        this.finished = true;
        this.busy = false;
        this.showProgress = showProgress;
    }
    // ------------------------------------------------------------------
    public RequestHandle send(String url, String message, long packing) {
        RequestHandle result;

        // finished is cleared before either thread starts, so the delay message can still act; the
        // returned handle holds no data.
        finished = false;
        result = new RequestHandle();
        delayTask = new DelayTask(2000L);
        // The timer and the request run on separate threads, so which message reaches the handler
        // first depends only on whether the request takes more than two seconds.
        timerThread = new Thread(delayTask);
        timerThread.start();
        postTask = new PostTask(url, message, packing);
        worker = new Thread(postTask);
        worker.start();

        return result;
    }
    // ------------------------------------------------------------------
    // The setting soaphandmade.server (a JVM property such as http://127.0.0.1:8080), when given,
    // takes the place of the scheme, host and port of a request URL, so that a server on this
    // machine answers; unset, the URL stays as the code names it.
    public static String serverUrl(String url) {
        String server = System.getProperty("soaphandmade.server", "");
        if (server.length() == 0) return url;
        try {
            return server + new URL(url).getFile();
        } catch (Exception e) {
            return url;
        }
    }
    // ------------------------------------------------------------------
    @Override
    public void onCancel(DialogInterface dialog) {
    }
    // ------------------------------------------------------------------
    // One POST, waited for on the calling thread: code 0 with the body, or the error code and text.
    // PostTask runs it for the handler; app.net.http.HttpQuery runs it where there is no Looper.
    public static Response request(String url, String message, long packing) {
        // Prepare response
        // Result codes: 0 success, 1 unsupported packing, 2 download error or no data, 3 HTTP error
        long result = 2;
        // result starts at 2 and content empty, so an exception or an empty 200 reply keeps
        // that code.
        String content = "";

        HttpURLConnection httpConnection = null;

        try {
            URL connectURL = new URL(serverUrl(url));
            httpConnection = (HttpURLConnection) connectURL.openConnection();

            httpConnection.setUseCaches(false);
            httpConnection.setDoOutput(true);

            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Cache-Control", "no-cache");
            httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Tablet; rv:40.0) Gecko/40.0 Firefox/40.0");
            httpConnection.setRequestProperty("Referer", "about:blank");

            // status stays 1 when packing is neither 0 nor 1, and the task then reports result
            // 1 with empty content without sending a body or reading a reply.
            long status = 1;
            // Multipart form with Base64 encoded content
            if (packing == 0) {
                // The form has one part named data, whose body is the Base64 form of the
                // message, framed by this fixed boundary string.
                String boundary = "^^^^***^^^^";

                httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // writeBytes emits one byte per char, which keeps the part headers and the
                // Base64 text intact because they are ASCII.
                DataOutputStream request = new DataOutputStream(httpConnection.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");

                String lineEnd = "\r\n";
                String names = "data";
                request.writeBytes("Content-Disposition: form-data; name=\"" + names + "\";filename=\"" + names + "\"" + lineEnd);
                request.writeBytes("Content-Type: text/plain;charset=utf-8" + lineEnd);
                request.writeBytes(lineEnd);

                // Base64 encoded content
                request.writeBytes(Base64.encodeToString(message.getBytes(), Base64.DEFAULT));

                request.writeBytes("--" + boundary + "--" + "\r\n");

                request.flush();
                request.close();
                status = 0;
            // Raw JSON body
            } else if (packing == 1) {

                httpConnection.setRequestProperty("Content-Type", "application/json");

                DataOutputStream request = new DataOutputStream(httpConnection.getOutputStream());
                request.writeBytes(message);

                request.flush();
                request.close();
                status = 0;
            }

            // Wait for result from server
            if (status == 0) {
                int responseCode = httpConnection.getResponseCode();
                String error = "";
                // Any status other than 200, including other 2xx codes, counts as an error,
                // and the body is not read.
                if (responseCode != 200) {
                    status = 3;
                    error = "HTTP response error: " + String.valueOf(responseCode);
                }

                if (status == 0) {
                    BufferedInputStream inputStream = new BufferedInputStream(httpConnection.getInputStream());

                    int len;
                    byte[] buffer = new byte[10000];
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The body is read in chunks of up to 10000 bytes, and the whole of it is
                    // then turned into a String with the platform default charset, so that a
                    // character split between two chunks stays whole.
                    while ((len = inputStream.read(buffer, 0, 10000)) > 0) {
                        body.write(buffer, 0, len);
                    }
                    content = body.toString();

                    // A 200 reply with no bytes is not a success: content gets an explanatory
                    // text and result stays 2.
                    if (content.length() == 0) {
                        content = "Not data to decrypted";
                    } else {
                        result = status;
                    }
                } else {
                    content = error;
                    result = status;
                }
            } else {
                result = status;
            }
        } catch (Exception e) {
            // Any exception, from a bad URL to a failed read, leaves result at 2 and puts the
            // exception message after "Download error: ".
            content = "Download error: " + e.getMessage();
        } finally {
            // Disconnecting in finally releases the connection whether the request succeeded
            // or not, before the result is posted.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        Response response = new Response();
        response.code = (int) result;
        response.message = content;
        return response;
    }
    // ------------------------------------------------------------------
    // Delay task runnable
    public class DelayTask implements Runnable {
        public DelayTask(long delayMillis) {
        }
        @Override
        public void run() {
            // An interrupt during the sleep ends the task without posting, so this request then
            // gets no onRequestStart.
            try {
                // Wait two seconds
                Thread.sleep(2000L);
            } catch (Exception e) {
                return;
            }
            // Send finished delaying message to handler
            Bundle parameters = new Bundle();
            parameters.putLong("sender", 1);
            Message handlerMessage = handler.obtainMessage();
            handlerMessage.setData(parameters);
            handler.sendMessage(handlerMessage);
        }
    }
    // ------------------------------------------------------------------
    // Post thread runnable
    public class PostTask implements Runnable {
        public String url;
        public String message;
        public long packing;
        public PostTask(String url, String message, long packing) {
            this.url = url;
            this.message = message;
            this.packing = packing;
        }
        @Override
        public void run() {
            Response response = request(url, message, packing);

            // Send result message to handler
            Bundle parameters = new Bundle();
            // Each task posts exactly one result message, after the request has ended, carrying sender
            // 0, the code and the content.
            parameters.putLong("sender", 0);
            parameters.putLong("result", response.code);
            parameters.putString("content", response.message);

            Message handlerMessage = handler.obtainMessage();
            handlerMessage.setData(parameters);
            handler.sendMessage(handlerMessage);
        }
    }
}
