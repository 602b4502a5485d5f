package med.chebawarda.mix2018;

/**
 * The listener a map loaded by AudioCacheLoader gets: its status changes go out for the
 * receiver's service, as they do for the map the service started with.
 */
public class CacheLoadListener extends ServiceCacheListener {

    public CacheLoadListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
