package med.chebawarda.mix2018;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache held in memory: CacheItems by uri. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable extra, and is stored as JSON. The listener is not part of it
 * and is set again by whoever takes the map.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    /**
     * The item for uri, added to the map when it is not there yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A folder in the app's external cache folder (Android/data/<package>/cache, where
     * Context.getExternalCacheDir points), reached without a Context.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/med.chebawarda.mix2018/cache/audio").getPath();
    }

    /**
     * The item itself, or a new empty one for a uri not in the map.
     */
    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setItemStatusAndProgress(String uri, int progress, ItemStatus status) {
        item(uri).progress = progress;
        setItemStatus(uri, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * The listener is told only when the status differs from the one the item had.
     */
    @Override
    public void setItemStatus(String uri, ItemStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).flag;
    }

    @Override
    public ItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The item's path under the cache directory, or the uri's file name while it has none.
     */
    @Override
    public String getLocalPath(String uri) {
        String path = getItem(uri).path;
        return new File(getCacheDirectory(), path != null && path.length() > 0 ? path : getFileName(uri)).getPath();
    }

    /**
     * Where FileDownloader writes the file until it is complete.
     */
    @Override
    public String getPartialPath(String uri) {
        return getLocalPath(uri) + ".part";
    }

    /**
     * The hash of the whole uri, so two uris ending in the same name get two files, then its last
     * path segment with characters other than letters, digits, '.', '_' and '-' replaced.
     */
    @Override
    public String getFileName(String uri) {
        String name = Integer.toHexString(uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment != null ? name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_") : name;
    }

    /**
     * One object per uri with the item's fields, the status by its name.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("flag", item.flag)
                    .put("bookmark", item.bookmark));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject object = json.getJSONObject(uri);
            CacheItem item = CacheItem.empty();
            item.path = object.optString("path");
            item.status = ItemStatus.valueOf(object.getString("status"));
            item.progress = object.optInt("progress");
            item.flag = object.optBoolean("flag");
            item.bookmark = object.optInt("bookmark");
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.flag ? 1 : 0);
            dest.writeInt(item.bookmark);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readString();
                CacheItem item = CacheItem.empty();
                item.path = in.readString();
                item.status = ItemStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.flag = in.readInt() != 0;
                item.bookmark = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
