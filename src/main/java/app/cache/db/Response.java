/*
 * Plain holder of a numeric code and a message, starting at 0 and empty.
 */
package app.cache.db;

public class Response {
    public int code;
    public String message;
    // ------------------------------------------------------------------
    public Response() {
        code = 0;
        message = "";
    }
}
