package med.chebawarda.mix2018;

/**
 * Sends each status change out as the service's STATUS_CHANGE broadcast, and hands it on to the
 * service's own listener when one is set.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, ItemStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) service.listener.onStatusChanged(uri, status);
    }
}
