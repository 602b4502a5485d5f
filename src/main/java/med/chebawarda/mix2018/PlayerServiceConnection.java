package med.chebawarda.mix2018;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to AudioService for the activity. On connect the activity gets the service and its
 * controls are brought up to date with what the service is doing; on disconnect the service is
 * dropped again.
 */
public class PlayerServiceConnection implements ServiceConnection {

    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity to connect.
     */
    public PlayerServiceConnection(Audio30998 activity) {
        this.activity = activity;
    }

    /**
     * A prepared track of this activity's playlist shows its title, and a paused one starts the
     * ticker straight away, because the broadcasts for it came before the connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((LocalBinder) binder).getService();
        activity.serviceBound = true;

        activity.updatePlaybackUi();
        activity.updateModeIcons();

        if (activity.isPlaylistPlaying() && activity.audioService.isPrepared()) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());

            if (activity.audioService.getState() == PlayerState.Paused) {
                activity.startTicker();
            }
        }
    }

    /**
     * The service went away without an unbind: the controls fall back to their unbound look.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.serviceBound = false;

        activity.stopTicker();
        activity.updatePlayPauseButtons(false);
        activity.updatePlaybackUi();
    }

}
