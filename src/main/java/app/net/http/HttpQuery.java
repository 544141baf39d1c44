/*
 * Synchronous POST for code that runs on a thread without a Looper (the ExchangeService poller),
 * where HttpRequestSender cannot be built. It sends the way HttpRequestSender frames packing 0 (one
 * multipart part "data" holding the Base64 text of the message, the URL through serverUrl) and
 * answers with the same codes: 0 with the body, otherwise 2 (download error or no data) or 3 (HTTP
 * error) with their texts.
 */
package app.net.http;

import app.cache.db.HttpRequestSender;
import app.cache.db.Response;

public class HttpQuery {

    public static Response post(String url, String message) {
        return HttpRequestSender.request(url, message, 0);
    }
}
