package med.chebawarda.mix2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Started service that downloads FROM_URI to TO_PATH, one task per uri. The body is written to
 * TO_PATH + ".part" and renamed to TO_PATH when complete. Every report is a broadcast with FROM_URI
 * and TO_PATH, sent on the main thread. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {

    private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The CANCEL action cancels the running download of FROM_URI. Any other intent starts a
     * download, unless one for the same uri is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
        if ("med.chebawarda.mix2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = tasks.get(uri);
            if (task != null) task.cancel(true);
        } else if (uri != null && !tasks.containsKey(uri)) {
            DownloadTask task = new DownloadTask(intent);
            tasks.put(uri, task);
            // Not the serial executor, so a slow download holds up no other task of the app.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (tasks.isEmpty()) stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    private void finished(String uri) {
        tasks.remove(uri);
        if (tasks.isEmpty()) stopSelf(lastStartId);
    }

    private Intent report(String action, String uri, String toPath) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
        intent.putExtra("med.chebawarda.mix2018.extra.TO_PATH", toPath);
        return intent;
    }

    /**
     * Returns null when the file is in place, else the error message. DOWNLOADING is reported once
     * the server has answered with an acceptable type, before the body is read.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {

        final String uri;
        final String toPath;
        final String accept;
        final boolean overwrite;
        final boolean autoplay;
        final ArrayList<String> unacceptables;

        DownloadTask(Intent intent) {
            uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            toPath = intent.getStringExtra("med.chebawarda.mix2018.extra.TO_PATH");
            accept = intent.getStringExtra("med.chebawarda.mix2018.extra.ACCEPT_HEADER");
            overwrite = intent.getBooleanExtra("med.chebawarda.mix2018.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("med.chebawarda.mix2018.extra.AUTOPLAY", false);
            unacceptables = intent.getStringArrayListExtra("med.chebawarda.mix2018.extra.UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        protected String doInBackground(Void... params) {
            File file = new File(toPath);
            // An existing file is kept and reported as downloaded.
            if (!overwrite && file.exists()) return null;
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                String type = connection.getContentType();
                if (type != null && unacceptables != null
                        && unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    return "Unacceptable content type " + type + " for " + uri;
                }
                publishProgress();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (isCancelled()) {
                    part.delete();
                    return null;
                }
                return part.renameTo(file) ? null : "Unable to write " + toPath;
            } catch (IOException e) {
                part.delete();
                return e.toString();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            sendBroadcast(report("med.chebawarda.mix2018.FileDownloader.broadcast.DOWNLOADING", uri, toPath));
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage == null) {
                Intent intent = report("med.chebawarda.mix2018.FileDownloader.broadcast.DOWNLOADED", uri, toPath);
                intent.putExtra("med.chebawarda.mix2018.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            } else {
                Intent intent = report("med.chebawarda.mix2018.FileDownloader.broadcast.ERROR", uri, toPath);
                intent.putExtra("med.chebawarda.mix2018.extra.ERROR_MESSAGE", errorMessage);
                sendBroadcast(intent);
            }
            finished(uri);
        }

        @Override
        protected void onCancelled(String result) {
            sendBroadcast(report("med.chebawarda.mix2018.FileDownloader.broadcast.CANCELLED", uri, toPath));
            finished(uri);
        }
    }
}
