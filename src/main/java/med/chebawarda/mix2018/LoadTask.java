package med.chebawarda.mix2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the track info loads (StreamInfoTask, AssetInfoTask, FileInfoTask). The activity keeps
 * the running one in its loadTask field and cancels it when the progress dialog is cancelled or
 * the activity is destroyed; a cancelled task never reports to its listener.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> implements
        TrackInfoTask {

    /** The tags the info dialog shows, read by AssetInfoTask and FileInfoTask. */
    private static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_YEAR };

    /**
     * Reads the dialog's tags from a retriever whose data source is set. The map is keyed by
     * METADATA_KEY_* and holds only the tags the file has.
     */
    static Map<Integer, String> readTags(MediaMetadataRetriever retriever) {
        Map<Integer, String> tags = new HashMap<Integer, String>();
        for (int key : TAG_KEYS) {
            String value = retriever.extractMetadata(key);
            if (value != null) {
                tags.put(key, value);
            }
        }
        return tags;
    }

}
