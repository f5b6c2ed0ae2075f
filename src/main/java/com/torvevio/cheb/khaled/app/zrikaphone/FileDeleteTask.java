package com.torvevio.cheb.khaled.app.zrikaphone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface TaskCallback {
        void onComplete(boolean result);
    }

    private final TaskCallback callback;

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (null != callback) callback.onComplete(result);
    }
}
