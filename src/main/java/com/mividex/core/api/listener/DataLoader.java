package com.mividex.core.api.listener;

import android.os.AsyncTask;

/**
 * Runs doDBCall off the main thread. Subclasses must not touch views inside doDBCall.
 */
public abstract class DataLoader extends AsyncTask<Void, Void, Object> {
    protected String errorMessage;
    public abstract Object doDBCall();

    @Override
    protected Object doInBackground(Void... params) {
        return doDBCall();
    }

    /**
     * Uses the shared thread pool so several loaders can run at the same time instead of one after
     * another.
     */
    public void executeAsync() {
        //this is to allow multiple threads as default is 1
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
