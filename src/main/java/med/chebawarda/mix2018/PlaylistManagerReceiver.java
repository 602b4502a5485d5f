/*
 * Handles broadcasts from the playlist manager service for the audio list activity. A loaded or
 * expanded playlist replaces the activity's playlist, takes the stored repeat and shuffle modes,
 * is handed to the player service, and drives a list refresh and icon update; a loaded one is also
 * saved again and the playback UI refreshed. A not-loaded result starts an expansion, and an ERROR
 * broadcast with status ERROR_EXPANDING hides the refresh spinner. The activity registers it in
 * onStart and unregisters it in onStop.
 */
package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {


    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity to update.
     */
    public PlaylistManagerReceiver(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist is replaced, so it compares the service against the
            // old playlist: true when the service has no playlist or holds one matching it.
            boolean playing = false;
            if (this.activity.audioService != null) {
                playing = (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(
                                                                                                        this.activity.playlist));
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            // The result is read through the manager's static getter; a null result leaves the
            // activity's playlist unchanged.
            Playlist loadedPlaylist = Audio30998_PlaylistManager.getPlaylist();

            if (loadedPlaylist != null) {
                // The stored modes are applied so the loaded playlist follows the preferences,
                // whatever modes it came with.
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                // Hand the loaded playlist to the service
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());

                this.activity.updateModeIcons();

                // The loaded playlist is saved again through the activity.
                this.activity.savePlaylist();
                // Also hands the new playlist to the service when it was playing the old one or
                // had none.
                if (playing) {
                    // Set the new playlist for playing
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                this.activity.updatePlaybackUi();

                // A paused service gets the ticker started again, because a reload does not send a
                // new state broadcast.
                if (this.activity.audioService != null
                        && this.activity.isPlaylistPlaying()
                        && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.startTicker();
                }
            }
        } else if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist within the age limit, so a fresh expansion from the resource
            // arrays is requested.
            this.activity.expandPlaylist();
        } else if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as the loaded case, except the playlist is not saved here and the
            // playback UI is not refreshed.
            boolean playing = false;
            if (this.activity.audioService != null) {
                playing = (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(
                                                                                                       this.activity.playlist));
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio30998_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);

                // Hand the expanded playlist to the service
                this.activity.syncServicePlaylist(this.activity.playlist);

                this.activity.refreshList(this.activity.getListView());

                this.activity.updateModeIcons();

                if (playing) {
                    // Set the new playlist for playing
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }

            // The spinner is hidden even when the getter returned no playlist.
            this.activity.hideRefreshSpinner();
        } else if ("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status =
                    intent.getStringExtra("med.chebawarda.mix2018.PlaylistManager.extra.STATUS");
            if (status != null) {
                // The STATUS extra must name an ExpandStatus constant, or valueOf throws; statuses
                // other than ERROR_EXPANDING do nothing.
                ExpandStatus expandStatus = ExpandStatus.valueOf(status);
                switch (expandStatus) {
                case ERROR_EXPANDING: {
                    this.activity.hideRefreshSpinner();
                    break;
                }
                default:
                    // Do nothing
                }
            }
        }
    }

}
