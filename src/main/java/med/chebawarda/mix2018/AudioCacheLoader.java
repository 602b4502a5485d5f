package med.chebawarda.mix2018;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Started service that reads the map from the app's private file FILENAME, then broadcasts LOADED
 * with FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
        new AsyncTask<Void, Void, AudioCacheMap>() {
            @Override
            protected AudioCacheMap doInBackground(Void... params) {
                if (!getFileStreamPath(fileName).exists()) return new AudioCacheMap();
                try {
                    String json = Audio30998_PlaylistManager.read(openFileInput(fileName));
                    return AudioCacheMap.fromJson(new JSONObject(json));
                } catch (IOException | JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AudioCacheMap cache) {
                Intent report = new Intent(cache != null
                        ? "med.chebawarda.mix2018.AudioCacheLoader.broadcast.LOADED"
                        : "med.chebawarda.mix2018.AudioCacheLoader.broadcast.ERROR");
                report.addCategory(Intent.CATEGORY_DEFAULT);
                report.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
                if (cache != null) report.putExtra("med.chebawarda.mix2018.extra.AUDIO_CACHE", cache);
                sendBroadcast(report);
                stopSelf(startId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return Service.START_NOT_STICKY;
    }
}
