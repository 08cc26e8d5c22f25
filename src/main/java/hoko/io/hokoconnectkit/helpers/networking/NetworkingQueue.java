package hoko.io.hokoconnectkit.helpers.networking;

import android.content.Context;
import android.os.Handler;

import hoko.io.hokoconnectkit.helpers.log.HokoLogger;
import hoko.io.hokoconnectkit.helpers.networking.async.HttpRequest;
import hoko.io.hokoconnectkit.helpers.networking.async.HttpRequestCallback;
import hoko.io.hokoconnectkit.helpers.networking.async.NetworkAsyncTask;

import org.json.JSONObject;

/**
 * Sends again, after a delay, the requests that got no answer or a server error.
 */
public final class NetworkingQueue {

    /**
     * With these values the resends wait 5, 10 and 15 seconds, three at most.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 5000;

    private final Handler mHandler;

    /**
     * A null handler means one on the context's main looper.
     */
    public NetworkingQueue(Context context, Handler handler) {
        // Only the delay runs on this handler. The request itself goes to a NetworkAsyncTask.
        mHandler = handler != null ? handler : new Handler(context.getMainLooper());
    }

    /**
     * Keeps a request that got no answer (0) or a 5xx and sends it again with its retry number
     * raised, waiting longer each time; any other code, or too many tries, drops it.
     */
    public void addRequestIfNeeded(final HttpRequest request, int httpCode) {
        // Code 0 means no response code was read, for example when the connection failed. Codes
        // 500 to 599 are also kept, and anything else ends here.
        if (httpCode != 0 && (httpCode < 500 || httpCode > 599)) {
            return;
        }
        if (request.getRetryNumber() >= MAX_RETRIES) {
            HokoLogger.d("Request dropped after " + MAX_RETRIES + " retries.");
            return;
        }

        // The retry number goes up before the delay is computed, so the first resend waits 5000 ×
        // 1 ms.
        request.incrementRetryNumber();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new NetworkAsyncTask(request.toRunnable(new HttpRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onFailure(Exception e, int statusCode) {
                        // The same object comes back in, so its retry number keeps rising across
                        // rounds until MAX_RETRIES.
                        addRequestIfNeeded(request, statusCode);
                    }
                })).execute();
            }
        }, RETRY_DELAY_MILLIS * request.getRetryNumber());
    }
}
