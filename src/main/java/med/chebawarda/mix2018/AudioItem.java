package med.chebawarda.mix2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type tells where the file lives: "asset" (a file of the
 * playlist's asset folder), "remote" (an http or https audio file), "stream" (a live stream URL)
 * or "playlist" (an M3U list whose entries take its place when the playlist is expanded). It is
 * Parcelable because it travels in SetRingtoneService's intent and in the saved instance state.
 */
public class AudioItem implements Parcelable {

    final String file;
    final String title;
    final String description;
    final String type;
    final String genre;
    final String year;
    final String shoutcast;

    public AudioItem(String file, String title, String description, String type) {
        this(file, title, description, type, null, null, null);
    }

    /**
     * Used where the tags are known too: the JSON and parcel readers.
     */
    AudioItem(String file, String title, String description, String type, String genre,
              String year, String shoutcast) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
        this.genre = genre;
        this.year = year;
        this.shoutcast = shoutcast;
    }

    public String getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }

    public String getShoutcast() {
        return shoutcast;
    }

    String getType() {
        return type;
    }

    public Descriptor getDescriptor() {
        return new Descriptor("stream".equals(type));
    }

    /**
     * An asset is opened as the playlist folder plus the file name.
     */
    public boolean isAsset() {
        return "asset".equals(type);
    }

    /**
     * True for an http or https file, which covers remote files and live streams.
     */
    public boolean isRemote() {
        return isUrl(file);
    }

    /**
     * Only a remote file can go into the audio cache; a live stream never ends, so it cannot.
     */
    public boolean isCacheable() {
        return isRemote() && !getDescriptor().isLiveStream();
    }

    /**
     * Two items are equal when file, title, description and type are; two nulls are equal too.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return same(a.file, b.file) && same(a.title, b.title)
                && same(a.description, b.description) && same(a.type, b.type);
    }

    static boolean isUrl(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(genre);
        dest.writeString(year);
        dest.writeString(shoutcast);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * What kind of source the item is, for the callers that treat live streams apart (track info,
     * ringtones, downloads).
     */
    public static class Descriptor {

        private final boolean liveStream;

        Descriptor(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }
}
