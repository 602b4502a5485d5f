package med.chebawarda.mix2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, and hands the outcome to its callback on the
 * main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;
    private String path;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        path = paths[0];
        return new File(path).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted) {
            callback.onDeleted();
        } else {
            callback.onError("Unable to delete " + path);
        }
    }
}
