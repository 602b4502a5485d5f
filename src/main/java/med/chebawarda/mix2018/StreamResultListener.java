package med.chebawarda.mix2018;

import java.util.Map;

/**
 * Receives the ICY headers StreamInfoTask read for a live stream and shows them in the activity's
 * info dialog: the station name as the title, its genre on the shoutcast line and its
 * description. A header the stream did not send falls back to the item's own value.
 */
class StreamResultListener {

    private final Audio30998 activity;

    private final AudioItem item;

    StreamResultListener(Audio30998 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param headers
     *            the ICY headers by name (icy-name, icy-genre, icy-description), or null when the
     *            stream could not be reached
     */
    void onStreamInfo(Map<String, String> headers) {
        String name = null;
        String genre = null;
        String description = null;
        if (headers != null) {
            name = headers.get("icy-name");
            genre = headers.get("icy-genre");
            description = headers.get("icy-description");
        }

        activity.trackInfoTitle = InfoResultListener.orElse(name, item.getTitle());
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = item.getYear();
        activity.trackInfoShoutcast = InfoResultListener.orElse(genre, item.getShoutcast());
        activity.trackInfoDescription = InfoResultListener.orElse(description,
                item.getDescription());

        InfoResultListener.showInfo(activity);
    }

}
