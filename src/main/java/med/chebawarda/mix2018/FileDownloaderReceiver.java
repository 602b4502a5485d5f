/*
 * Converts the downloader's DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts into status
 * changes on the service's cache, and re-broadcasts some of them as AudioCache actions. A
 * broadcast is acted on only when its FROM_URI is non-empty and already an item in service.cache.
 * Items therefore come from startDownload, which sets them to QUEUED before the download starts.
 * CANCELLED only updates the status; DOWNLOADING, DOWNLOADED and ERROR are also announced to
 * listeners.
 */
package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("med.chebawarda.mix2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                String toPath = intent.getStringExtra("med.chebawarda.mix2018.extra.TO_PATH");
                service.cache.setItemStatus(uri, ItemStatus.DOWNLOADING);
                service.broadcastDownloading(uri, toPath);
            }
        }
        if ("med.chebawarda.mix2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                String toPath = intent.getStringExtra("med.chebawarda.mix2018.extra.TO_PATH");
                // The flag is set before the status, so listeners reacting to DOWNLOADED already
                // see the item as cached.
                service.cache.setItemFlag(uri, true);
                service.cache.setItemStatus(uri, ItemStatus.DOWNLOADED);
                // AUTOPLAY is the value startDownload put on the download request and is passed
                // through unchanged.
                boolean autoplay = intent.getBooleanExtra("med.chebawarda.mix2018.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, toPath, autoplay);
            }
        } else if ("med.chebawarda.mix2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                // Only the status changes; no AudioCache broadcast is sent for a cancelled
                // download.
                service.cache.setItemStatus(uri, ItemStatus.CANCELLED);
            }
        } else if ("med.chebawarda.mix2018.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.containsItem(uri)) {
                service.cache.setItemStatus(uri, ItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("med.chebawarda.mix2018.extra.ERROR_MESSAGE");
                // A non-empty message goes out through broadcastFileError, which sends it in the
                // FILE extra. Without a message, the generic error is sent with an empty FILE
                // extra.
                if(errorMessage != null && errorMessage.length() > 0) service.broadcastFileError(errorMessage);
                else service.broadcastError();
            }
        }
    }

}
