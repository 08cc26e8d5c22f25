/*
 * Holds one HTTP call's method, URL, token and optional body, and turns it into a runnable. The
 * runnable sends the call through HokoConnection, reads and decompresses the answer, and reports
 * either a JSON object or an exception with the status code to an HttpRequestCallback. It does
 * blocking network I/O, which Android does not allow on the main thread, so NetworkAsyncTask runs
 * it in the background. The retry count is the only mutable state, and each new connection is
 * built with it.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import hoko.io.hokoconnectkit.helpers.networking.HokoConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * One request to the API or the tracker, sent through {@link HokoConnection}. The retry number
 * grows each time the networking queue sends it again.
 */
public final class HttpRequest {

    public enum HttpMethod {
        GET,
        POST
    }

    private final HttpMethod mMethod;
    private final String mUrl;
    private final String mToken;
    private final String mBody;
    /**
     * Starts at 0; NetworkingQueue raises it before each resend, and the runnable passes the
     * current value to HokoConnection.
     */
    private int mRetryNumber = 0;

    public HttpRequest(HttpMethod method, String url, String token, String body) {
        mMethod = method;
        mUrl = url;
        mToken = token;
        mBody = body;
    }

    public int getRetryNumber() {
        return mRetryNumber;
    }

    public void incrementRetryNumber() {
        mRetryNumber++;
    }

    /**
     * The callback runs on the thread that runs the returned runnable.
     */
    public Runnable toRunnable(final HttpRequestCallback callback) {
        return new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the failure comes before a status is read, such as a malformed URL
                // or no connection; NetworkingQueue treats 0 as no answer and retries.
                int httpCode = 0;
                JSONObject response;
                try {
                    HokoConnection connection = new HokoConnection(new URL(mUrl), mRetryNumber);
                    connection.setRequestMethod(mMethod.name());
                    connection.setToken(mToken);
                    // Only a POST with a body writes one; a GET ignores mBody, and a POST with a
                    // null body sends none.
                    if (mMethod == HttpMethod.POST && mBody != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(mBody.getBytes("UTF-8"));
                        out.close();
                    }

                    HttpURLConnection urlConnection = connection.getUrlConnection();
                    httpCode = urlConnection.getResponseCode();
                    // For codes of 400 and above the body is on the error stream, because
                    // getInputStream throws for those codes.
                    String text = readBody(httpCode < 400 ? urlConnection.getInputStream()
                            : urlConnection.getErrorStream(), urlConnection.getContentEncoding());
                    // Any non-2xx code fails, 3xx included, with the body text in the message. For
                    // example, a 503 becomes "HTTP 503 from ..." and reaches the callback with
                    // 503, which NetworkingQueue retries.
                    if (httpCode < 200 || httpCode > 299) {
                        throw new IOException("HTTP " + httpCode + " from " + mUrl + ": " + text);
                    }
                    // A blank body, as with a 204, gives an empty object. Text that is not JSON
                    // throws a JSONException, which is reported with the 2xx code, and
                    // NetworkingQueue does not retry that.
                    response = text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
                } catch (Exception e) {
                    callback.onFailure(e, httpCode);
                    return;
                }
                // onSuccess is called outside the try, so an exception thrown by the callback is
                // not also reported through onFailure.
                callback.onSuccess(response);
            }
        };
    }

    /**
     * HokoConnection asks for gzip itself, so the answer is decoded here as its encoding says.
     */
    private static String readBody(InputStream in, String encoding) throws IOException {
        // getErrorStream can return null when there is no error body, so that case reads as an
        // empty string.
        if (in == null) {
            return "";
        }
        // The encoding header is compared without regard to case; any other value, or none, reads
        // the bytes as they come.
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            in = new InflaterInputStream(in);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
