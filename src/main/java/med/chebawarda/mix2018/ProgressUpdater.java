package med.chebawarda.mix2018;

/**
 * Moves the activity's seek bar and current-time label to the service's position once a second
 * while the service plays the activity's playlist. It stops re-posting itself when playback stops
 * or pauses, and updatePlaybackUi posts it again on the next Playing state.
 */
public class ProgressUpdater implements Runnable {

    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity to update.
     */
    public ProgressUpdater(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AudioService audioService = activity.audioService;
        if (activity.seekBar != null && audioService != null && activity.isPlaylistPlaying()
                && audioService.isPlaying()) {
            int position = audioService.getPosition();
            if (position != -1) {
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            }

            // Any other pending post is dropped, so there is only ever one tick a second.
            activity.seekBar.removeCallbacks(this);
            activity.seekBar.postDelayed(this, 1000);
        }
    }

}
