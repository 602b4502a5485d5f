package med.chebawarda.mix2018;

/**
 * The audio cache as AudioCacheService sees it: items by uri and where their files are kept.
 * A setItem call on a uri not yet in the cache adds the item.
 */
public interface AudioCacheStore {

    String getCacheDirectory();

    CacheItem getItem(String uri);

    void setItemProgress(String uri, int progress);

    void setItemStatusAndProgress(String uri, int progress, ItemStatus status);

    void setItemPath(String uri, String path);

    void setItemStatus(String uri, ItemStatus status);

    void setItemFlag(String uri, boolean flag);

    void setListener(CacheListener listener);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    ItemStatus getStatus(String uri);

    String getLocalPath(String uri);

    String getPartialPath(String uri);

    String getFileName(String uri);
}
