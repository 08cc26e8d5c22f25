/*
 * Wraps a runnable in an AsyncTask, so execute() runs it on a background thread and returns
 * nothing; any result goes through the runnable's own callback.
 */
package hoko.io.hokoconnectkit.helpers.networking.async;

import android.os.AsyncTask;

/**
 * Runs a request's runnable in the background.
 */
public final class NetworkAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Runnable mRunnable;

    public NetworkAsyncTask(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        mRunnable.run();
        return null;
    }
}
