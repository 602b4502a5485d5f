/*
 * Saves an AudioCacheMap handed over as a Parcelable extra, writing the file on a pool thread and
 * reporting on the main thread. Each start runs its own task on THREAD_POOL_EXECUTOR, so several
 * saves can overlap, and stopSelf(startId) stops the service only once the latest start's task has
 * ended.
 */
package med.chebawarda.mix2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;

import java.io.IOException;

/**
 * Started service that writes the map from AUDIO_CACHE, as JSON, to the app's private file
 * FILENAME, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("med.chebawarda.mix2018.extra.AUDIO_CACHE");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The shared write helper opens the file in private mode and replaces its
                    // whole content with the JSON text.
                    Audio30998_PlaylistManager.write(AudioCacheSaver.this, fileName,
                            cache.toJson().toString());
                    return true;
                } catch (IOException | JSONException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // The report carries only FILENAME, so a receiver tells overlapping saves apart by
                // file name.
                Intent report = new Intent(saved
                        ? "med.chebawarda.mix2018.AudioCacheSaver.broadcast.SAVED"
                        : "med.chebawarda.mix2018.AudioCacheSaver.broadcast.ERROR");
                report.addCategory(Intent.CATEGORY_DEFAULT);
                report.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
                sendBroadcast(report);
                stopSelf(startId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A request lost when the process is killed is not redelivered, so no report is sent for
        // it.
        return Service.START_NOT_STICKY;
    }
}
