/*
 * Listens for the loader's LOADED, CANCELLED and ERROR broadcasts and applies the outcome to the
 * shared AudioCacheService fields. A broadcast counts only when its file name equals
 * service.pendingLoadName, so results for any other name are ignored. On success the parcelled
 * cache replaces service.cache and becomes the current file. In each handled case the result is
 * re-broadcast and the service's loading state is cleared.
 */
package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("med.chebawarda.mix2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            // currentFile changes only here, so until a load succeeds requestFile treats the
            // service as holding no file.
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                // update current file name
                service.currentFile = fileName;
                // The store travels as an AudioCacheMap parcelable, so the service works on the
                // copy carried by this intent from here on.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("med.chebawarda.mix2018.extra.AUDIO_CACHE");
                // This request is now fulfilled, so it must not be loaded again once a later save
                // finishes.
                if(fileName.equals(service.queuedFile)) service.queuedFile = "";
                // set the listener
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(fileName);
                // loading and pendingLoadName are cleared only after the broadcast, so a new load
                // for the same name is refused until this point.
                service.loading = false;
                service.pendingLoadName = "";
            }
        } else if ("med.chebawarda.mix2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.pendingLoadName = "";
            }
        } else if ("med.chebawarda.mix2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingLoadName)) {
                service.broadcastError();
                service.loading = false;
                service.pendingLoadName = "";
            }
        }
    }

}
