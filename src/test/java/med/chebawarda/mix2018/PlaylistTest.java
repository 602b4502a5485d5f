/*
 * Checks playlists at two levels. One is through Audio30998 launched by Host, watching the rows,
 * indicators, toasts, menu and the saved JSON file. The other is directly on Playlist,
 * PlaylistBuilder and the static helpers of Audio30998_PlaylistManager. Screen tests wait with
 * ready until three rows show and the manager is neither busy nor saving. They end with close,
 * which waits for saving to stop, so the next launch reads a finished file. Manager broadcasts are
 * counted over the whole test, so PLAYLIST_EXPANDED grows with each expanding launch or refresh.
 */
package med.chebawarda.mix2018;

import static org.junit.Assert.*;
import static med.chebawarda.mix2018.AdvanceReason.*;
import static med.chebawarda.mix2018.Audio30998_PlaylistManager.*;
import static med.chebawarda.mix2018.ExpandStatus.*;
import static med.chebawarda.mix2018.PlaylistMode.*;
import static med.chebawarda.mix2018.PlaylistOrigin.AUTOMATIC;
import static med.chebawarda.mix2018.RepeatMode.*;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Jobs 1, 5 and 9 through Audio30998, then the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Titles of the bundled playlist, in the order the first start shows them.
     */
    private static final List<String> TONES = asList("Morning Tone", "Evening Tone", "Night Tone");
    /**
     * Prefix of the manager's broadcasts; load turns it into the action prefix by replacing
     * "broadcast" with "action".
     */
    private static final String BROADCAST = "med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.";
    private static final String EXTRA = "med.chebawarda.mix2018.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ((BROADCAST + action).equals(i.getAction())) found.add(i);
        return found;
    }

    private int count(String action) {
        return sent(action).size();
    }

    /** Waits for three rows and an idle manager. */
    private static Audio30998 ready(ActivityController<Audio30998> c) {
        Audio30998 a = c.get();
        Host.await(() -> a.getListAdapter() != null && a.getListAdapter().getCount() == 3
                && !isBusy(a) && !isSaving(a));
        return a;
    }

    /**
     * Runs the activity to destruction, then waits so the manager's save on leaving is finished
     * before the next launch.
     */
    private void close(ActivityController<Audio30998> c) {
        c.pause().stop().destroy();
        Host.await(() -> !isSaving(app));
    }

    /**
     * Builds each of the first three rows anew from the adapter, so the title is read as the row
     * shows it.
     */
    private static List<String> titles(Audio30998 a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = a.getListAdapter().getView(i, null, a.getListView());
            titles.add(((TextView) row.findViewById(R.id.playlist_item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Resets to -1 so the first next(MANUAL) lands on the first track of the play order, then
     * collects indexes until next refuses to move.
     */
    private static List<Integer> walk(Playlist p) {
        p.setCurrentIndex(-1);
        List<Integer> seen = new ArrayList<>();
        while (p.next(MANUAL)) seen.add(p.getCurrentIndex());
        return seen;
    }

    /**
     * Compares the resource id the ImageView's drawable was created from.
     */
    private static void assertIcon(Audio30998 a, int view, int drawable) {
        assertEquals(drawable, shadowOf(((ImageView) a.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Wraps a Robolectric item so it can be passed where an ActionBarSherlock MenuItem is needed.
     */
    private static MenuItem item(int id) {
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    /**
     * Asset tracks numbered from zero; n = 2 gives "t0.ogg" titled "T0" and "t1.ogg" titled "T1".
     */
    private static List<AudioItem> tracks(int n) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) items.add(new AudioItem("t" + i + ".ogg", "T" + i, "", "asset"));
        return items;
    }

    @Test
    public void job1_startExpandsThenReusesSavedFileForADay() throws Exception {
        ActivityController<Audio30998> first = Host.launch();
        Audio30998 a = ready(first);
        assertEquals(TONES, titles(a));
        // The first start finds no saved file, so it reports not loaded and expands the playlist
        // once.
        assertEquals(1, count("PLAYLIST_NOT_LOADED"));
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        File json = a.getFileStreamPath("Audio30998_playlist.json");
        close(first);

        // A title changed in the file shows that the second start reads it.
        String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
        // Rewrites the saved file so the next start must show the changed title if it reads the
        // file.
        Files.write(json.toPath(), text.replace("Night Tone", "Saved Tone").getBytes("UTF-8"));
        ActivityController<Audio30998> second = Host.launch();
        assertEquals(asList("Morning Tone", "Evening Tone", "Saved Tone"), titles(ready(second)));
        // The second start loads the file, and the expansion count stays at one.
        assertEquals(1, count("PLAYLIST_LOADED"));
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        close(second);

        // Dated two days back, the file is too old to reuse, so the third start expands again.
        assertTrue(json.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        assertEquals(TONES, titles(ready(Host.launch())));
        assertEquals(2, count("PLAYLIST_EXPANDED"));
    }

    @Test
    public void job5_shuffleAndRepeatModesSwitchAndStay() {
        ActivityController<Audio30998> c = Host.launch();
        Audio30998 a = ready(c);
        View shuffleBox = a.findViewById(R.id.indicator_shuffle_box);
        shuffleBox.performClick();
        // Mode and toast text are joined so that a single assertion checks both.
        assertEquals(SHUFFLE + a.getString(R.string.audio_shuffle_is_on), a.playlist.getPlaylistMode() + ShadowToast.getTextOfLatestToast());
        assertIcon(a, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        // reshuffled until not in list order
        List<Integer> listOrder = asList(0, 1, 2);
        List<Integer> seen = walk(a.playlist);
        // Up to 40 retries: two clicks turn shuffle off and on again for a new order, since a
        // shuffle may happen to keep list order.
        for (int i = 0; i < 40 && seen.equals(listOrder); i++) {
            shuffleBox.performClick();
            shuffleBox.performClick();
            seen = walk(a.playlist);
        }
        // Same tracks, but not in list order.
        assertEquals(new HashSet<>(listOrder), new HashSet<>(seen));
        assertNotEquals(listOrder, seen);

        a.onOptionsItemSelected(item(R.id.shuffle_mode_off));
        assertEquals(SEQUENTIAL, a.playlist.getPlaylistMode());
        assertEquals(listOrder, walk(a.playlist));
        assertIcon(a, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);
        // Shuffle is turned back on so the next launch can show the mode was saved.
        a.onOptionsItemSelected(item(R.id.shuffle_mode_on));

        RepeatMode[] modes = {ONE_TRACK, ALL_TRACKS, OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < 3; i++) {
            // Each click moves the repeat mode one step, from ONE_TRACK to ALL_TRACKS to OFF,
            // checked by mode, toast and icon.
            a.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(modes[i] + a.getString(toasts[i]), a.playlist.getRepeatMode() + ShadowToast.getTextOfLatestToast());
            assertIcon(a, R.id.indicator_repeat, icons[i]);
        }
        close(c);

        // A fresh launch shows the shuffle mode that close saved.
        a = ready(Host.launch());
        assertEquals(SHUFFLE, a.playlist.getPlaylistMode());
        assertIcon(a, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
    }

    @Test
    public void job9_refreshSpinnerErrorAndRestartByStatus() {
        ActivityController<Audio30998> c = Host.launch();
        Audio30998 a = ready(c);
        // The menu is built by hand so that the refresh item exists to select.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        Playlist before = a.playlist;
        assertTrue(a.onOptionsItemSelected(refresh));
        // While refreshing, the item holds an action view, which is cleared once the expansion is
        // broadcast.
        assertNotNull(refresh.getActionView());
        Host.await(() -> count("PLAYLIST_EXPANDED") == 2);
        assertNull(refresh.getActionView());
        // A new Playlist object replaces the old one, and the adapter serves its items.
        assertNotSame(before, a.playlist);
        assertSame(a.playlist.getItem(2), a.getListAdapter().getItem(2));

        // no M3U in this folder
        a.onOptionsItemSelected(refresh);
        // The refresh then meets a source folder with no M3U and ends in one ERROR broadcast whose
        // STATUS is ERROR_EXPANDING.
        setPlaylist(new Playlist("Missing/list", Audio30998.class.getName(), AUTOMATIC, tracks(0)));
        Host.await(() -> count("ERROR") == 1);
        assertEquals(ERROR_EXPANDING.name(), sent("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        // The spinner is removed on error as well.
        assertNull(refresh.getActionView());

        c.pause().stop();
        // With the status forced to EXPANDED while stopped, the restart shows the spinner and a
        // third expansion runs.
        setStatus(a, EXPANDED);
        c.restart().resume();
        assertNotNull(refresh.getActionView());
        Host.await(() -> count("PLAYLIST_EXPANDED") == 3 && !isBusy(a));

        c.pause().stop();
        // Stopping lets the manager save; with status SAVED, the restart loads the file instead of
        // expanding.
        Host.await(() -> getStatus(a) == SAVED);
        c.restart().resume();
        Host.await(() -> count("PLAYLIST_LOADED") == 1);
        assertEquals(3, count("PLAYLIST_EXPANDED"));
    }

    /**
     * For example "true 0" means the step moved, and the current index is now 0.
     */
    private static String step(boolean moved, Playlist p) {
        return moved + " " + p.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffleOrder() {
        Playlist p = new Playlist("A/list", "owner", AUTOMATIC, tracks(3));
        // A new playlist sits before index 0, so next moves to 0, and previous cannot go below 0.
        assertEquals("true 0", step(p.next(MANUAL), p));
        assertEquals("false 0", step(p.previous(), p));
        p.setCurrentIndex(2);
        // At the last track with repeat off, a completed track does not move on.
        assertEquals("false 2", step(p.next(TRACK_COMPLETED), p));
        p.setRepeatMode(ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals("true 0", step(p.next(MANUAL), p));
        assertEquals("true 2", step(p.previous(), p));
        p.setRepeatMode(ONE_TRACK);
        p.setCurrentIndex(1);
        // ONE_TRACK repeats only when a track completes; a manual next still moves on and stops at
        // the end.
        assertEquals("true 1", step(p.next(TRACK_COMPLETED), p));
        assertEquals("true 2", step(p.next(MANUAL), p));
        assertEquals("false 2", step(p.next(MANUAL), p));

        // Shuffled: the current track first, then the rest; previous goes back along that order.
        p.setRepeatMode(OFF);
        p.setPlaylistMode(SHUFFLE);
        p.setCurrentIndex(1);
        p.shuffle();
        // The list starts with 1 because the shuffled order begins with the current track.
        List<Integer> seen = new ArrayList<>(asList(1));
        while (p.next(MANUAL)) seen.add(p.getCurrentIndex());
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(seen));
        // After the loop the current track is the third in order, so previous goes back to the
        // second one seen.
        assertEquals("true " + seen.get(1), step(p.previous(), p));
    }

    /**
     * Sends LOAD for p.json with a maximum age, waits for the first new broadcast and returns its
     * action suffix and STATUS, such as "PLAYLIST_LOADED LOADED".
     */
    private String load(long maxAgeMillis) {
        int before = shadowOf(app).getBroadcastIntents().size();
        app.startService(new Intent(BROADCAST.replace("broadcast", "action") + "LOAD", null, app, Audio30998_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        Host.await(() -> shadowOf(app).getBroadcastIntents().size() > before);
        Intent result = shadowOf(app).getBroadcastIntents().get(before);
        return result.getAction().substring(BROADCAST.length()) + " " + result.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedJsonLoadsWithinMaxAgeOnly() throws Exception {
        // No file exists yet.
        assertEquals("PLAYLIST_NOT_LOADED NOT_LOADED", load(60000));
        List<AudioItem> items = tracks(2);
        items.add(new AudioItem("http://radio.test/live", "Live", null, "stream", "Jazz", "1999", "Radio"));
        Playlist p = new Playlist("Audio30998/list", "owner", AUTOMATIC, items);
        p.setRepeatMode(ALL_TRACKS);
        p.setPlaylistMode(SHUFFLE);
        p.setCurrentIndex(2);
        p.shuffle();
        write(app, "p.json", p.toJson().toString());
        // A file 120000 ms old is refused at a maximum age of 60000 and accepted at 180000.
        assertTrue(app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 120000));
        assertEquals("PLAYLIST_NOT_LOADED NOT_LOADED", load(60000));
        assertEquals("PLAYLIST_LOADED LOADED", load(180000));

        Playlist q = getPlaylist();
        // Items and the shuffled order both survive the JSON round trip.
        assertTrue(q.sameAs(p) && q.sharesOrder(p));
        assertEquals(asList(ALL_TRACKS, SHUFFLE), asList(q.getRepeatMode(), q.getPlaylistMode()));
        AudioItem live = q.getCurrentItem();
        // The description written as null reads back as null.
        assertEquals(asList("Jazz", "1999", "Radio", null),
                asList(live.getGenre(), live.getYear(), live.getShoutcast(), live.getDescription()));
        // The "stream" item loads as a live stream and is not cacheable.
        assertTrue(live.getDescriptor().isLiveStream() && !live.isCacheable());
        // Expanded anew: the same playlist, not the same content
        q.setItems(tracks(3));
        // New content keeps matches true but makes sameAs false.
        assertTrue(q.matches(p) && !q.sameAs(p));

        // A working state left by a dead process
        app.getSharedPreferences("med.chebawarda.mix2018.Audio30998.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").putInt("PID", -1).commit();
        assertFalse(isBusy(app));
        assertEquals(NONE, getStatus(app));
    }

    @Test
    public void m3uGivesTitlesAndTellsAssetsFromUrls() throws Exception {
        // An EXTINF line titles the path that follows, keeping any commas after the first. The
        // blank line is skipped, and a path with no EXTINF uses its own text as title. Relative
        // paths are assets, and the https one is remote.
        String m3u = "#EXTM3U\n#EXTINF:-1,First\none.ogg\n\n#EXTINF:120,Second, part 2\nhttps://h.test/two.mp3\nthree.ogg\n";
        List<AudioItem> items = PlaylistBuilder.readM3u(new ByteArrayInputStream(m3u.getBytes("UTF-8")));
        List<String> seen = new ArrayList<>();
        for (AudioItem i : items) seen.add(i.getTitle() + " " + i.isAsset() + " " + i.isRemote());
        assertEquals(asList("First true false", "Second, part 2 false true", "three.ogg true false"), seen);

        Playlist bundled = new PlaylistBuilder(app).setSource("Audio30998/playlist_281159_62321_30998").build();
        assertEquals("Evening Tone file:///android_asset/Audio30998/tone_evening.ogg",
                bundled.getItem(0).getTitle() + " " + bundled.getTrackUri(0));
        // A source that does not exist builds null rather than an empty playlist.
        assertNull(new PlaylistBuilder(app).setSource("Audio30998/missing").build());
    }
}
