/*
 * Handles the saver's SAVED, CANCELLED and ERROR broadcasts for the name in
 * service.pendingSaveName and ignores any other name. This is the second half of a file switch:
 * requestFile records the wanted file in queuedFile and saves the current one, and once the save
 * ends here, whatever the outcome, the queued file is loaded. So a failed or cancelled save does
 * not block the switch. Each branch clears saving and pendingSaveName before loading, so a later
 * save of the same name is accepted again.
 */
package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("med.chebawarda.mix2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            if (fileName != null && fileName.equals(service.pendingSaveName)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.pendingSaveName = "";
                // Example: current "a.dat", requested "b.dat", so queuedFile is "b.dat". After the
                // SAVED broadcast for "a.dat", loadCache("b.dat") starts and the queue is emptied.
                if(service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else if ("med.chebawarda.mix2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            if(fileName != null && fileName.equals(service.pendingSaveName)) {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.pendingSaveName = "";
                // A cancelled save still goes on to load the queued file, the same as a successful
                // one.
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        } else if ("med.chebawarda.mix2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            if(fileName != null && fileName.equals(service.pendingSaveName)) {
                service.broadcastError();
                service.saving = false;
                service.pendingSaveName = "";
                // Errors are handled the same way, so the queued load always follows the end of a
                // save.
                if (service.queuedFile != null && service.queuedFile.length() > 0) {
                    service.loadCache(service.queuedFile);
                    service.queuedFile = "";
                }
            }
        }
    }

}
