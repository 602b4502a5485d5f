package med.chebawarda.mix2018;

import android.widget.SeekBar;

/**
 * Seeks the player when the user drags the activity's seek bar. Progress set by the code (the
 * progress updater, broadcasts) does not seek.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity whose seek bar is listened to.
     */
    public SeekListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    /**
     * The progress updater is held off during the drag, so the bar stays under the finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekBar.removeCallbacks(activity.progressUpdater);
    }

    /**
     * The progress updater goes on after the drag while the track plays.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (activity.audioService != null && activity.audioService.isPlaying()) {
            seekBar.postDelayed(activity.progressUpdater, 1000);
        }
    }

}
