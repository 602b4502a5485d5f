package med.chebawarda.mix2018;

/**
 * Applies the outcome of a DeleteFileTask for one uri. A deleted file clears the item's cached flag
 * and sets it READY, as deleteItem does when the file is already gone.
 */
public class DeleteCallback {

    final AudioCacheService service;
    final String uri;
    final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleted() {
        service.setItemFlag(uri, false);
        service.setItemStatus(uri, ItemStatus.READY);
        service.broadcastDeleted(uri, path);
    }

    void onError(String message) {
        service.broadcastErrorMessage(uri, message);
    }
}
