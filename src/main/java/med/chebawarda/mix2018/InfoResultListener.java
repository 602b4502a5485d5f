package med.chebawarda.mix2018;

import android.media.MediaMetadataRetriever;

import java.util.Map;

/**
 * Receives the tags AssetInfoTask or FileInfoTask read for one track and shows them in the
 * activity's info dialog. A tag the file lacks falls back to the item's own value (title, year);
 * a file has no shoutcast line or description of its own, so those are the item's.
 */
class InfoResultListener {

    private final Audio30998 activity;

    private final AudioItem item;

    InfoResultListener(Audio30998 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param tags
     *            the tags keyed by MediaMetadataRetriever.METADATA_KEY_*, or null when the file
     *            could not be read
     */
    void onInfoResult(Map<Integer, String> tags) {
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        if (tags != null) {
            title = tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }

        activity.trackInfoTitle = orElse(title, item.getTitle());
        activity.trackInfoAlbum = album;
        activity.trackInfoArtist = artist;
        activity.trackInfoYear = orElse(year, item.getYear());
        activity.trackInfoShoutcast = item.getShoutcast();
        activity.trackInfoDescription = item.getDescription();

        showInfo(activity);
    }

    /**
     * The value when it has text, otherwise the fallback.
     */
    static String orElse(String value, String fallback) {
        return value != null && value.length() > 0 ? value : fallback;
    }

    /**
     * Ends the load and swaps the progress dialog for the info dialog, which onPrepareDialog fills
     * from the trackInfo fields. Shared with StreamResultListener.
     */
    static void showInfo(Audio30998 activity) {
        activity.pendingTrackItem = null;
        activity.loadTask = null;
        activity.dismissDialog(Audio30998.PROGRESS_INDICATOR_DIALOG);

        activity.showingTrackInfo = true;
        activity.showDialog(Audio30998.INFO_DIALOG);
    }

}
