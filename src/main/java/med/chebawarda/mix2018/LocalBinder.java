package med.chebawarda.mix2018;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed out by the app's services from onBind. Clients in the same process get the service
 * object itself through getService and call it directly.
 */
public class LocalBinder extends Binder {

    private final Service service;

    /**
     * @param service
     *            the service this binder hands to its clients.
     */
    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

}
