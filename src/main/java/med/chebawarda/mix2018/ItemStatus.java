package med.chebawarda.mix2018;

/**
 * Where a cache item stands. READY is an item with no download under way, set when it is found
 * already cached and after its file is deleted; NONE is the status of an item the cache does not
 * hold.
 */
public enum ItemStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
