package med.chebawarda.mix2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The activity starts it
 * with AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a RingtoneManager
 * type). The track's sound is copied into the matching public folder (Ringtones, Notifications or
 * Alarms), added to MediaStore with the matching flag and made the default of that type. Each
 * intent is handled on the service's worker thread; RINGTONE_SET is broadcast when all steps
 * pass, ERROR when any fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item =
                intent.getParcelableExtra("med.chebawarda.mix2018.SetRingtoneService.AUDIO_ITEM");
        String folder =
                intent.getStringExtra("med.chebawarda.mix2018.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("med.chebawarda.mix2018.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String action = "med.chebawarda.mix2018.SetRingtoneService.ERROR";
        try {
            setRingtone(item, folder, type);
            action = "med.chebawarda.mix2018.SetRingtoneService.RINGTONE_SET";
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // For example a SecurityException when the app may not write the settings.
            e.printStackTrace();
        }

        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }

        String name = new File(item.getFile()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(flag, true);

        Uri uri;
        ContentResolver resolver = getContentResolver();
        InputStream in = openSound(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore owns the public folders and refuses a file path: the
                // entry names the folder, and the sound is written through the entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Not added to MediaStore: " + name);
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Copy the sound into the public folder of its type, then add the file
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File target = new File(dir, name);
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Not added to MediaStore: " + target);
                }
            }
        } finally {
            in.close();
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is opened through the playlist's folder (as the activity does for its info), a
     * remote file through its URL, anything else as a file path.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        String file = item.getFile();
        if (item.isAsset()) {
            if (folder != null && !"".equals(folder)) {
                file = folder + "/" + file;
            }
            return getAssets().open(file);
        } else if (item.isRemote()) {
            return new URL(file).openStream();
        } else {
            return new FileInputStream(file);
        }
    }

    /**
     * Copies the whole stream and closes the output; the caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The type from the file's extension, "audio/*" when the extension is unknown.
     */
    private static String getMimeType(String name) {
        String mimeType = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/*";
    }

}
