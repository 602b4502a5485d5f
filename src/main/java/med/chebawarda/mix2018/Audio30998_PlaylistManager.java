package med.chebawarda.mix2018;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands and saves the activity's playlist off the main thread, one request after the
 * other, and reports each result by broadcast (category DEFAULT, STATUS extra = an ExpandStatus
 * name). The playlist travels through the static getPlaylist/setPlaylist, since intents do not
 * carry it. Its status is kept in preferences with the id of the process that wrote it, so a
 * working state (LOADING, EXPANDING, SAVING) left by a killed process reads as NONE. The status
 * follows the latest request: an earlier request that ends later does not overwrite it.
 */
public class Audio30998_PlaylistManager extends Service {

    private static final String PREFERENCES = "med.chebawarda.mix2018.Audio30998.PlaylistManager";

    private static Playlist playlist;

    /** Number of the latest request; only its end sets the final status. */
    private static int lastRequest;

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist playlist) {
        Audio30998_PlaylistManager.playlist = playlist;
    }

    public static ExpandStatus getStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        ExpandStatus status =
                ExpandStatus.valueOf(preferences.getString("STATUS", ExpandStatus.NONE.name()));
        if (isWorking(status) && preferences.getInt("PID", 0) != Process.myPid()) {
            // Left by a process that died before its work ended
            return ExpandStatus.NONE;
        }
        return status;
    }

    /**
     * True while a load or an expansion runs, whose result the activity waits for through its
     * receiver. A save sends nothing the activity waits for, so it does not count.
     */
    public static boolean isBusy(Context context) {
        ExpandStatus status = getStatus(context);
        return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return getStatus(context) == ExpandStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return getStatus(context) == ExpandStatus.SAVING;
    }

    /**
     * Sets the final status of request number request, unless a later request was made.
     */
    static void endRequest(Context context, int request, ExpandStatus status) {
        if (request == lastRequest) {
            setStatus(context, status);
        }
    }

    static void setStatus(Context context, ExpandStatus status) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).putInt("PID", Process.myPid()).commit();
    }

    private static boolean isWorking(ExpandStatus status) {
        return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING
                || status == ExpandStatus.SAVING;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * LOAD reads FILENAME if it is at most MAX_AGE_MILLISECS old. EXPAND fills the playlist given
     * to setPlaylist from the four array resources and, with SAVE_AFTER_EXPANDING, saves it to
     * FILENAME. SAVE writes the playlist given to setPlaylist to FILENAME. The working state is
     * set at once, so isBusy holds from the request on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.PlaylistManager.extra.FILENAME");
            if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(this, ExpandStatus.LOADING);
                long maxAge =
                        intent.getLongExtra("med.chebawarda.mix2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0);
                new LoadPlaylistTask(this, startId, ++lastRequest, fileName, maxAge).execute();
            } else if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(this, ExpandStatus.EXPANDING);
                ExpandPlaylistTask task = new ExpandPlaylistTask(this, startId, ++lastRequest, fileName, playlist);
                task.files = getResources().getStringArray(
                        intent.getIntExtra("med.chebawarda.mix2018.PlaylistManager.extra.FILES_RES_ID", 0));
                task.titles = getResources().getStringArray(
                        intent.getIntExtra("med.chebawarda.mix2018.PlaylistManager.extra.TITLES_RES_ID", 0));
                task.descriptions = getResources().getStringArray(
                        intent.getIntExtra("med.chebawarda.mix2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
                task.types = getResources().getStringArray(
                        intent.getIntExtra("med.chebawarda.mix2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
                task.saveAfterExpanding = intent.getBooleanExtra(
                        "med.chebawarda.mix2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                task.execute();
            } else if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(this, ExpandStatus.SAVING);
                // Written out now, on the main thread, so later changes to the playlist don't mix
                // into the file.
                String json = null;
                try {
                    if (playlist != null) {
                        json = playlist.toJson().toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new SavePlaylistTask(this, startId, ++lastRequest, fileName, json).execute();
            }
        }
        return START_NOT_STICKY;
    }

    void broadcast(String action, ExpandStatus status, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("med.chebawarda.mix2018.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Writes the JSON text to the app's private file of that name.
     */
    static void write(Context context, String fileName, String json) throws IOException {
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads the saved playlist. A missing or too old file gives PLAYLIST_NOT_LOADED, and so does
     * one that can't be read (status ERROR_LOADING), so the activity expands the playlist anew.
     */
    private static class LoadPlaylistTask extends AsyncTask<Void, Void, ExpandStatus> {

        private final Audio30998_PlaylistManager service;
        private final int startId;
        private final int request;
        private final String fileName;
        private final long maxAgeMillis;
        private Playlist loaded;

        LoadPlaylistTask(Audio30998_PlaylistManager service, int startId, int request, String fileName, long maxAgeMillis) {
            this.service = service;
            this.startId = startId;
            this.request = request;
            this.fileName = fileName;
            this.maxAgeMillis = maxAgeMillis;
        }

        @Override
        protected ExpandStatus doInBackground(Void... params) {
            File file = service.getFileStreamPath(fileName);
            if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
                return ExpandStatus.NOT_LOADED;
            }
            try {
                loaded = Playlist.fromJson(new JSONObject(read(new FileInputStream(file))));
                return ExpandStatus.LOADED;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // An unknown mode name
                e.printStackTrace();
            }
            return ExpandStatus.ERROR_LOADING;
        }

        @Override
        protected void onPostExecute(ExpandStatus status) {
            endRequest(service, request, status);
            if (status == ExpandStatus.LOADED) {
                playlist = loaded;
                service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED",
                        status, fileName);
            } else {
                service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                        status, fileName);
            }
            service.stopSelf(startId);
        }
    }

    /**
     * Puts the array entries into the playlist in their order. A "playlist" entry is an M3U list,
     * an http(s) URL or an asset of the playlist's folder, whose entries go in its place. Ends in
     * EXPANDED, or SAVED / ERROR_SAVING when it saves too, or ERROR_EXPANDING.
     */
    private static class ExpandPlaylistTask extends AsyncTask<Void, Void, ExpandStatus> {

        private final Audio30998_PlaylistManager service;
        private final int startId;
        private final int request;
        private final String fileName;
        private final Playlist expanded;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] types;
        boolean saveAfterExpanding;

        ExpandPlaylistTask(Audio30998_PlaylistManager service, int startId, int request, String fileName, Playlist expanded) {
            this.service = service;
            this.startId = startId;
            this.request = request;
            this.fileName = fileName;
            this.expanded = expanded;
        }

        @Override
        protected ExpandStatus doInBackground(Void... params) {
            if (expanded == null) {
                return ExpandStatus.ERROR_EXPANDING;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++) {
                    if ("playlist".equals(types[i])) {
                        items.addAll(PlaylistBuilder.readM3u(open(files[i])));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                expanded.setItems(items);
            } catch (IOException e) {
                e.printStackTrace();
                return ExpandStatus.ERROR_EXPANDING;
            }
            if (!saveAfterExpanding) {
                return ExpandStatus.EXPANDED;
            }
            try {
                write(service, fileName, expanded.toJson().toString());
                return ExpandStatus.SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ExpandStatus.ERROR_SAVING;
        }

        private InputStream open(String name) throws IOException {
            if (AudioItem.isUrl(name)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + name);
                }
                return connection.getInputStream();
            }
            String folder = expanded.getFolder();
            return service.getAssets().open(folder.length() > 0 ? folder + "/" + name : name);
        }

        @Override
        protected void onPostExecute(ExpandStatus status) {
            endRequest(service, request, status);
            if (status == ExpandStatus.ERROR_EXPANDING) {
                service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.ERROR",
                        status, fileName);
            } else {
                playlist = expanded;
                service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                        status, fileName);
                if (status == ExpandStatus.SAVED) {
                    service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_SAVED",
                            status, fileName);
                } else if (status == ExpandStatus.ERROR_SAVING) {
                    service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.ERROR",
                            status, fileName);
                }
            }
            service.stopSelf(startId);
        }
    }

    /**
     * Writes the JSON text made from the playlist when the request came. No playlist ends in
     * ERROR_SAVING and leaves the file as it was.
     */
    private static class SavePlaylistTask extends AsyncTask<Void, Void, ExpandStatus> {

        private final Audio30998_PlaylistManager service;
        private final int startId;
        private final int request;
        private final String fileName;
        private final String json;

        SavePlaylistTask(Audio30998_PlaylistManager service, int startId, int request, String fileName, String json) {
            this.service = service;
            this.startId = startId;
            this.request = request;
            this.fileName = fileName;
            this.json = json;
        }

        @Override
        protected ExpandStatus doInBackground(Void... params) {
            if (json == null) {
                return ExpandStatus.ERROR_SAVING;
            }
            try {
                write(service, fileName, json);
                return ExpandStatus.SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                return ExpandStatus.ERROR_SAVING;
            }
        }

        @Override
        protected void onPostExecute(ExpandStatus status) {
            endRequest(service, request, status);
            if (status == ExpandStatus.SAVED) {
                service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_SAVED",
                        status, fileName);
            } else {
                service.broadcast("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.ERROR",
                        status, fileName);
            }
            service.stopSelf(startId);
        }
    }
}
