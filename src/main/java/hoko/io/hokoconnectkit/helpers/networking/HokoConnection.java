/*
 * Wraps an HttpURLConnection for JSON API calls. The constructor opens the connection and applies
 * 15-second connect and read timeouts, JSON Accept and gzip/deflate encoding headers, and a
 * retry-count header when the retry number is not zero. Callers then set the request method, token
 * and output flag through the wrapper. They write the body via getOutputStream, or work on
 * getUrlConnection directly.
 */
package hoko.io.hokoconnectkit.helpers.networking;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HokoConnection {

    /**
     * 15 seconds converted to milliseconds, which is 15000 and easily fits in an int. The same
     * value is used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);

    /**
     * Header that specifies client retry number
     */
    private static final String RETRY_NUMBER_HEADER = "X-HokoRetry";

    /**
     * Amount of retry for current HTTP request.
     */
    private int mRetryNumber = 0;

    private HttpURLConnection mUrlConnection;

    public HokoConnection(URL url, int retryNumber) throws IOException {
        this.mUrlConnection = (HttpURLConnection) url.openConnection();
        // The retry number must be stored before setupConnection runs, because that method reads
        // it to decide whether to add the retry header.
        this.mRetryNumber = retryNumber;
        setupConnection();
        if ("https".equals(url.getProtocol())) {
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) getURL().openConnection();
                urlConnection.setHostnameVerifier(hostnameVerifier);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private URL getURL() {
        return this.mUrlConnection.getURL();
    }

    public HttpURLConnection getUrlConnection() {
        return this.mUrlConnection;
    }

    public void setDoOutput(boolean doOutput) {
        this.mUrlConnection.setDoOutput(doOutput);
    }

    public OutputStream getOutputStream() throws IOException {
        return this.mUrlConnection.getOutputStream();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        this.mUrlConnection.setRequestMethod(method);

        // Only POST and PUT get a JSON Content-Type header. Other methods, such as GET, are sent
        // without one.
        if ("POST".equals(method) || "PUT".equals(method)) {
            this.mUrlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
    }

    public void setToken(String token) {
        // For the token "abc" this sends "Authorization: Token abc". A null token produces the
        // literal text "Token null".
        this.mUrlConnection.setRequestProperty("Authorization", "Token " + token);
    }

    private void setupConnection() {
        this.mUrlConnection.setConnectTimeout(TIMEOUT);
        this.mUrlConnection.setReadTimeout(TIMEOUT);
        this.mUrlConnection.setRequestProperty("Accept", "application/json");
        this.mUrlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        // A retry number of 0 marks a first attempt, so the header is left off. A retry number of
        // 2 sends "X-HokoRetry: 2".
        if (mRetryNumber != 0) {
            this.mUrlConnection.setRequestProperty(RETRY_NUMBER_HEADER, Integer.toString(mRetryNumber));
        }
    }


}
