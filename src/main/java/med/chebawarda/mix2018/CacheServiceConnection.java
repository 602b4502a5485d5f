package med.chebawarda.mix2018;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioCacheService to the activity, and takes it away when the service is
 * disconnected.
 */
public class CacheServiceConnection implements ServiceConnection {

    final Audio30998 activity;

    public CacheServiceConnection(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((LocalBinder) binder).getService();
        activity.cacheServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheService = null;
        activity.cacheServiceBound = false;
    }
}
