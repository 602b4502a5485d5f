package med.chebawarda.mix2018;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from an M3U file in the app's assets. The source is the asset path of that
 * file; its folder is the playlist's folder, where entries without a scheme are found.
 */
public class PlaylistBuilder {

    private Context context;
    private String source;
    private PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;

    public PlaylistBuilder(Context context) {
        this.context = context;
    }

    public PlaylistBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setOrigin(PlaylistOrigin origin) {
        this.origin = origin;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /**
     * Reads the source's M3U file from the assets. A shuffled playlist gets its first order here.
     *
     * @return the playlist, or null when the file can't be read.
     */
    public Playlist build() {
        InputStream in = null;
        try {
            in = context.getAssets().open(source);
            Playlist playlist = new Playlist(source, owner, origin, readM3u(in));
            playlist.setRepeatMode(repeatMode);
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Reads a plain M3U list. A "#EXTINF:length,Title" line gives the title of the entry after
     * it; other comment lines and blank lines are skipped. An http or https entry is a "remote"
     * track, any other entry an "asset" of the playlist's folder. An entry without a title is
     * titled by its file.
     */
    static List<AudioItem> readM3u(InputStream in) throws IOException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String title = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("#")) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                }
                continue;
            }
            String type = AudioItem.isUrl(line) ? "remote" : "asset";
            items.add(new AudioItem(line, title != null && title.length() > 0 ? title : line, "", type));
            title = null;
        }
        return items;
    }
}
