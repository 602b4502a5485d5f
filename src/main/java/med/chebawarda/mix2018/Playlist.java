package med.chebawarda.mix2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist with its current track, player state and repeat and shuffle modes.
 * A playlist is named by its source (the asset path of its M3U file, whose folder holds its asset
 * tracks) and its owner (the activity class that shows it). In SHUFFLE mode next and previous
 * follow the order made by the last shuffle(); in SEQUENTIAL mode they follow list order.
 */
public class Playlist {

    private static final Random random = new Random();

    final String source;
    final String owner;
    final PlaylistOrigin origin;

    private List<AudioItem> items;

    /** Track indexes in shuffled play order; list order until shuffle() runs. */
    private int[] order;

    private int currentIndex = -1;

    private PlayerState playerState = PlayerState.Stopped;

    private RepeatMode repeatMode = RepeatMode.OFF;

    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;

    Playlist(String source, String owner, PlaylistOrigin origin, List<AudioItem> items) {
        this.source = source;
        this.owner = owner;
        this.origin = origin;
        setItems(items);
    }

    /**
     * True when the app's track list has a "playlist" entry, which only an expansion by
     * Audio30998_PlaylistManager resolves.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio30998_track_types);
        for (String type : types) {
            if ("playlist".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the tracks, as an expansion does. No track is current afterwards, and a shuffled
     * playlist gets a new order for the new tracks.
     */
    void setItems(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = -1;
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the track before the current one in play order. From the first track only
     * ALL_TRACKS wraps to the last; otherwise it returns false and the index stays. With no
     * current track the first track in play order becomes current.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track in play order. A finished track in ONE_TRACK mode stays current.
     * After the last track only ALL_TRACKS wraps to the first; otherwise it returns false and the
     * index stays. With no current track the first track in play order becomes current.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    private int trackAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Makes a new random play order. The current track, if any, goes first so that every other
     * track follows it.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int position = 0;
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (Integer index : rest) {
            order[position++] = index;
        }
    }

    /**
     * True when both playlists play their tracks in the same order.
     */
    public boolean sharesOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * True for the same playlist: same source and owner, such as a reloaded or re-expanded copy.
     */
    public boolean matches(Playlist other) {
        return other != null && same(source, other.source) && same(owner, other.owner);
    }

    /**
     * True for this very playlist, or a copy of it with the same tracks and the same current
     * track, so nothing needs to be looked up again.
     */
    public boolean sameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfFile(String file) {
        for (int i = 0; i < items.size(); i++) {
            if (same(items.get(i).getFile(), file)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The asset folder of the source, e.g. "Audio30998" for "Audio30998/playlist"; "" when the
     * source has no folder.
     */
    public String getFolder() {
        if (source == null) {
            return "";
        }
        int slash = source.lastIndexOf('/');
        return slash < 0 ? "" : source.substring(0, slash);
    }

    /**
     * The track's URI: file:///android_asset/ plus folder and name for an asset, the file itself
     * otherwise; null when the index is out of range.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        if (item.isAsset()) {
            String folder = getFolder();
            return "file:///android_asset/" + (folder.length() > 0 ? folder + "/" : "") + item.getFile();
        }
        return item.getFile();
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    /**
     * The playlist as the manager saves it: name, modes, current track, play order and tracks.
     * The player state is not saved; a loaded playlist starts Stopped.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("owner", owner);
        json.put("origin", origin == null ? null : origin.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playlistMode", playlistMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray orderArray = new JSONArray();
        for (int index : order) {
            orderArray.put(index);
        }
        json.put("order", orderArray);
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("file", item.file);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("type", item.type);
            itemJson.put("genre", item.genre);
            itemJson.put("year", item.year);
            itemJson.put("shoutcast", item.shoutcast);
            itemArray.put(itemJson);
        }
        json.put("items", itemArray);
        return json;
    }

    /**
     * Reads what toJson wrote.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray itemArray = json.getJSONArray("items");
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject itemJson = itemArray.getJSONObject(i);
            items.add(new AudioItem(string(itemJson, "file"), string(itemJson, "title"),
                    string(itemJson, "description"), string(itemJson, "type"),
                    string(itemJson, "genre"), string(itemJson, "year"),
                    string(itemJson, "shoutcast")));
        }
        String origin = string(json, "origin");
        Playlist playlist = new Playlist(string(json, "source"), string(json, "owner"),
                origin == null ? null : PlaylistOrigin.valueOf(origin), items);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        JSONArray orderArray = json.getJSONArray("order");
        if (orderArray.length() == items.size()) {
            for (int i = 0; i < orderArray.length(); i++) {
                playlist.order[i] = orderArray.getInt(i);
            }
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
