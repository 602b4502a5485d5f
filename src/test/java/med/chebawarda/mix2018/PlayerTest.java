/*
 * Plays the bundled playlist through Audio30998 and AudioService under Robolectric, acting as a
 * user by clicking views, tapping list rows and sending touch events, then pumping the main
 * looper. Each test calls start first, which launches the activity and waits for a playlist of at
 * least three items and an adapter. Assertions read the service state, the text and visibility of
 * views, and the broadcasts the service recorded. Time moves only through idle, which advances the
 * main looper's clock, so a track of Host.TONE_MILLIS ends when a test chooses.
 */
package med.chebawarda.mix2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player as the screen drives it: row taps and the control bar, the seek bar and the time
 * labels, a track's end by repeat mode, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Action prefix of the service's broadcasts; sent appends the action name.
     */
    private static final String BROADCAST = "med.chebawarda.mix2018.broadcast.";

    private Audio30998 activity;
    private AudioService service;

    /**
     * Must run first in each test, since every other helper reads activity or service.
     */
    private void start() {
        activity = Host.launch().get();
        service = Host.service(AudioService.class);
        Host.await(() -> activity.playlist != null && activity.playlist.size() >= 3
                && activity.getListAdapter() != null);
    }

    private void tap(int row) {
        // Clicks with a null view, and the same number as both position and id.
        activity.getListView().performItemClick(null, row, row);
        Host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    /**
     * Advances the looper's clock instead of sleeping, so delayed callbacks posted to the main
     * looper run at once in test time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Every broadcast of the service so far with that action, as its extra. */
    private static List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra("med.chebawarda.mix2018.extra." + extra));
            }
        }
        return values;
    }

    /**
     * Checks the same fact from three sides: the service state, the playlist index and the title
     * label.
     */
    private void assertPlaying(int index) {
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(index, activity.playlist.getCurrentIndex());
        assertEquals(activity.playlist.getItem(index).getTitle(), text(R.id.track_title));
    }

    @Test
    public void job2_rowTapPlaysAndControlBarDrivesService() {
        start();
        // A service that holds no playlist: prev and next only move the highlighted row.
        service.setPlaylist(null);
        activity.playlist.setCurrentIndex(0);
        click(R.id.next);
        assertEquals(1, activity.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, activity.playlist.getCurrentIndex());
        assertNull(service.getPlaylist());
        assertTrue(service.isIdle());

        // Earlier STATE_CHANGED broadcasts are counted so that only those caused by the tap are
        // compared.
        int before = sent("STATE_CHANGED", "STATE").size();
        tap(1);
        List<String> states = sent("STATE_CHANGED", "STATE");
        assertEquals("[Preparing, Playing]", states.subList(before, states.size()).toString());
        assertPlaying(1);
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The total label is built with the same TimeFormatter from the tone's length.
        assertEquals(TimeFormatter.format(Host.TONE_MILLIS), text(R.id.time_total));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertTrue(shows(R.id.play));
        MediaPlayer player = service.player;
        click(R.id.play);
        // The same MediaPlayer after play shows the paused track resumed, with no new player.
        assertSame(player, service.player);
        assertPlaying(1);
        assertTrue(shows(R.id.pause));

        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);

        // Stop is reached only through the options menu, not through a view.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.pump();
        assertEquals(PlayerState.Stopped, service.getState());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void job3_seekBarSeeksAndTimeLabelsFollow() {
        start();
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The user drags the thumb to 60 % of the bar.
        float x = bar.getPaddingLeft()
                + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // The drag starts near the left edge and ends at x; the bar's progress afterwards is
        // whatever the bar set from the touch.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        Host.pump();
        int position = bar.getProgress();
        // The bounds match the "0:01" label checked below: progress is above one second and below
        // two.
        assertTrue(position > 1000 && position < 2000);
        assertEquals(position, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Playing: the bar and the label move on each second.
        idle(1000);
        // Exactly 1000 more, so the bar moves in step with the looper clock.
        assertEquals(position + 1000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));

        // Paused: the label blinks every half second, and shows for good on play.
        click(R.id.pause);
        idle(500);
        assertFalse(shows(R.id.time_current));
        idle(500);
        assertTrue(shows(R.id.time_current));
        idle(500);
        assertFalse(shows(R.id.time_current));
        // After play the label is visible and stays visible through the next half second.
        click(R.id.play);
        assertTrue(shows(R.id.time_current));
        idle(500);
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void job4_trackEndMovesOnByRepeatMode() {
        start();
        tap(0);
        // Idling a full tone ends track 0; with repeat off it still moves on, because 0 is not the
        // last track.
        idle(Host.TONE_MILLIS);
        assertPlaying(1);

        click(R.id.indicator_repeat_box); // ONE_TRACK
        MediaPlayer player = service.player;
        idle(Host.TONE_MILLIS);
        assertPlaying(1);
        // A new MediaPlayer for the same index shows that ONE_TRACK restarts the track rather than
        // seeking back.
        assertNotSame(player, service.player);

        click(R.id.indicator_repeat_box); // ALL_TRACKS
        // next moves to index 2, the last track, whose end wraps to 0 under ALL_TRACKS.
        click(R.id.next);
        idle(Host.TONE_MILLIS);
        assertPlaying(0);

        // Repeat off: the last track's end stops playback, and the controls show it.
        click(R.id.indicator_repeat_box); // OFF
        tap(2);
        idle(Host.TONE_MILLIS);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(2, activity.playlist.getCurrentIndex());
        assertTrue(shows(R.id.play));
        // When stopped, the title is cleared and the current time is reset.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playOfPausedTrackResumesItAndOtherTrackRestarts() {
        start();
        tap(0);
        idle(1000);
        click(R.id.pause);
        MediaPlayer player = service.player;

        // Tapping the paused row keeps the player and the position of at least 1000 reached by
        // idling.
        tap(0);
        assertSame(player, service.player);
        assertTrue(service.getPosition() >= 1000);
        assertPlaying(0);

        click(R.id.pause);
        // Tapping another row builds a new player that starts near the beginning.
        tap(1);
        assertNotSame(player, service.player);
        assertTrue(service.getPosition() < 1000);
        assertPlaying(1);
    }

    @Test
    public void sourceThatCannotBeOpenedGivesError() {
        start();
        // The decoder knows no source, so setting the data source fails.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        tap(0);
        List<String> errors = sent("ERROR", "ERROR_MESSAGE");
        // Exactly one ERROR broadcast for the failed tap.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Unable to play "));
        // The title label shows the error message itself.
        assertEquals(errors.get(0), text(R.id.track_title));
        assertEquals(PlayerState.Stopped, service.getState());
        assertTrue(shows(R.id.play));
    }
}
