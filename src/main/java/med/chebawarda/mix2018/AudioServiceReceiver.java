/*
 * Receives player service broadcasts and mirrors them in the audio list activity, but only while
 * the service holds that activity's playlist, so broadcasts about another playlist are ignored.
 * STATE_CHANGED maps each player state to button, ticker, seek bar and title changes and then
 * redraws the list; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets
 * the title; and ERROR shows the message in place of the title. The activity creates and registers
 * it in onStart and unregisters it in onStop.
 */
package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class AudioServiceReceiver extends BroadcastReceiver {


    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity to update.
     */
    public AudioServiceReceiver(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // If playing a playlist track through the service, reflect any changes
        // in state
        if (this.activity.isPlaylistPlaying()) {
            // Any other action falls through without effect.
            if ("med.chebawarda.mix2018.broadcast.STATE_CHANGED".equals(action)) {

                // Get the updated state
                String stateName =
                        intent.getStringExtra("med.chebawarda.mix2018.extra.STATE");

                // Update playback controls for the new state
                PlayerState state = PlayerState.valueOf(stateName);
                // The STATE extra must name a PlayerState constant; a missing or unknown name
                // makes valueOf throw.
                switch (state) {
                // Preparing shows the pause button, stops the ticker and puts the position back to
                // zero before the new track starts.
                case Preparing: {

                    if (this.activity.audioService != null) {
                        this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                    }
                    this.activity.updatePlayPauseButtons(true);

                    this.activity.stopTicker();

                    if (this.activity.seekBar != null) {
                        this.activity.seekBar.setProgress(0);
                    }

                    this.activity.setCurrentTime("0:00");

                    break;
                }
                case Playing: {
                    // Playing refreshes the whole playback UI, which also schedules the progress
                    // updater.
                    this.activity.updatePlaybackUi();

                    this.activity.updatePlayPauseButtons(true);

                    this.activity.stopTicker();

                    break;
                }
                case Paused: {
                    this.activity.updatePlayPauseButtons(false);

                    // Paused starts the ticker so the current time keeps updating while playback
                    // is held.
                    this.activity.startTicker();
                    break;
                }
                case Stopped: {
                    this.activity.resetSeekBar();

                    this.activity.updatePlayPauseButtons(false);

                    this.activity.stopTicker();

                    // Stopped clears the title unless it already shows the no_track text.
                    if (this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle("");
                    }

                    break;
                }
                default:
                    break;
                }

                // The list is redrawn so the rows show the new state.
                BaseAdapter adapter =
                        (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("med.chebawarda.mix2018.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while the seek bar reference is null, as after onStop.
                if (this.activity.seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("med.chebawarda.mix2018.extra.SEEK_POSITION",
                                    0);
                    this.activity.seekBar.setProgress(seekPosition);

                    this.activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("med.chebawarda.mix2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("med.chebawarda.mix2018.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text is blanked when the
                // service is stopped and the title currently shows something other than no_track.
                if (status == null || status.length() == 0) {
                    status = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null
                        && this.activity.audioService.getState() == PlayerState.Stopped
                        && this.activity.statusText != null
                        && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    status = "";
                }

                this.activity.setTrackTitle(status);
            } else if ("med.chebawarda.mix2018.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("med.chebawarda.mix2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
