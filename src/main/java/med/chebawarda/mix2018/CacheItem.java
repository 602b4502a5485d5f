package med.chebawarda.mix2018;

/**
 * One entry of the audio cache. path is the file name under the cache directory, flag is set while
 * the file is cached, and bookmark is the playback position in milliseconds.
 */
public class CacheItem {

    String path = "";
    ItemStatus status = ItemStatus.NONE;
    int progress;
    boolean flag;
    int bookmark;

    /**
     * A new item with no path, status NONE and nothing cached.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
