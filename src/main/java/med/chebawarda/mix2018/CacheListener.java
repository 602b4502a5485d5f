package med.chebawarda.mix2018;

/**
 * Called by the cache map each time an item's status changes.
 */
public interface CacheListener {

    void onStatusChanged(String uri, ItemStatus status);
}
