/*
 * Calls File.delete on each path in doInBackground and combines the outcomes, then hands the
 * combined result to the optional callback in onPostExecute.
 */
package com.mivorio.dev735643.app841983;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports, on the main thread, whether all went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // Every path is tried even after one fails, because &= does not short-circuit; one failure
        // makes the result false, and an empty path list gives true.
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if ( callback != null )
            callback.onResult(result);
    }
}
