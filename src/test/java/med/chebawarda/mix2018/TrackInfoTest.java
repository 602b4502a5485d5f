/*
 * Drives the track-info dialog and the set-as-ringtone, notification and alarm actions of
 * Audio30998 through its context-menu handler, with menu items whose group picks the action and
 * whose id picks the playlist row. Each test launches the screen with external storage mounted and
 * waits for the three-item playlist, then swaps in its own items where needed. A local HTTP server
 * serves as a live stream, and its handler blocks on a semaphore until the test releases it, so a
 * load can be cancelled while its request is still open. Results are read from the latest dialog,
 * the latest toast, the default sound URIs and the application's broadcasts.
 */
package med.chebawarda.mix2018;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/** Track info (context group 6), set as ringtone, notification or alarm (groups 1-3). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Created by stream() only when a test needs a live stream; null means stopServer has nothing
     * to stop.
     */
    private HttpServer server;

    /**
     * Starts with no permits, so each request handler waits in acquire until the test releases
     * one.
     */
    private final Semaphore release = new Semaphore(0);

    @After
    public void stopServer() {
        if (server != null) {
            // Releasing spare permits lets any handler still blocked in acquire answer before the
            // server stops.
            release.release(9);
            server.stop(0);
        }
    }

    private static Audio30998 launched() {
        // The ringtone copies need mounted storage; ringtoneRefusalsAndErrors later unmounts it to
        // test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio30998 activity = Host.launch().get();
        // Waiting for size 3 and an idle playlist manager keeps later row selections from racing
        // the load.
        Host.await(() -> activity.playlist != null && activity.playlist.size() == 3
                && !Audio30998_PlaylistManager.isBusy(activity));
        return activity;
    }

    private static void select(Audio30998 activity, int group, int row) {
        // Robolectric's showDialog, unlike Android's, skips onPrepareDialog on a reshow.
        activity.removeDialog(Audio30998.PROGRESS_INDICATOR_DIALOG);
        // Removing both dialogs makes the next show build them again, so the new row's info is
        // prepared rather than the old dialog being reused.
        activity.removeDialog(Audio30998.INFO_DIALOG);
        // The item id is the row index; the group chooses the action: 1, 2 and 3 set ringtone,
        // notification and alarm, and 6 opens track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** A stream answering once released, with ICY headers when asked for. */
    private String stream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/live", exchange -> {
            release.acquireUninterruptibly();
            var icy = exchange.getResponseHeaders();
            // The ICY headers come back only when the request carries Icy-MetaData: 1, so the
            // stream assertions also show the app asks for them.
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                icy.add("icy-name", "Radio Warda");
                icy.add("icy-genre", "Rai");
                icy.add("icy-description", "Rai all day");
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean gone(Dialog dialog, int... ids) {
        return Arrays.stream(ids)
                .allMatch(id -> dialog.findViewById(id).getVisibility() == View.GONE);
    }

    /**
     * The action is the service's prefix plus the result, e.g. "RINGTONE_SET" or "ERROR".
     */
    private static boolean sent(Audio30998 activity, String result) {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> ("med.chebawarda.mix2018.SetRingtoneService." + result).equals(i.getAction()));
    }

    @Test
    public void trackInfoShowsAssetTagsAndStreamHeaders() throws Exception {
        Audio30998 activity = launched();
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio30998/tone_morning.ogg");
        // Mapping every descriptor to "asset@" plus its offset gives the activity's read of the
        // asset the same data-source key as the one built here, so the metadata added below
        // reaches it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Warda");

        select(activity, 6, 0);
        ProgressDialog progress = (ProgressDialog) getLatestDialog();
        Host.await(() -> activity.showingTrackInfo);
        Dialog info = getLatestDialog();
        assertTrue(info.isShowing());
        assertFalse(progress.isShowing());
        assertEquals("Sunrise", text(info, R.id.title_text));
        assertEquals("Warda", text(info, R.id.artist_text));
        // No album tag was added, so all three album views must be hidden.
        assertTrue(gone(info, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertEquals("A short A (440 Hz) sine tone", text(info, R.id.description_text));

        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertFalse(info.isShowing());
        assertFalse(activity.showingTrackInfo);

        // A live stream shows its ICY headers.
        String url = stream();
        // One permit lets the stream answer the info request at once.
        release.release();
        activity.playlist.setItems(Arrays.asList(new AudioItem(url, "Radio", null, "stream")));
        select(activity, 6, 0);
        Host.await(() -> activity.showingTrackInfo);
        info = getLatestDialog();
        assertEquals("Radio Warda", text(info, R.id.title_text));
        assertEquals("Rai", text(info, R.id.shoutcast_text));
        assertEquals("Rai all day", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoCancelledFailedOrUntitled() throws Exception {
        Audio30998 activity = launched();
        activity.playlist.setItems(Arrays.asList(
                new AudioItem(stream(), "Radio", null, "stream"),
                new AudioItem("missing.ogg", "Missing", null, "asset"),
                new AudioItem("http://127.0.0.1:1/", null, "Offline", "stream")));

        // Cancelling the progress stops the load.
        select(activity, 6, 0);
        // The task is captured before cancelling so the test checks the very task that was
        // running.
        LoadTask task = activity.loadTask;
        getLatestDialog().cancel();
        Host.pump();
        assertTrue(task.isCancelled());
        // Only now is the blocked request answered; the pause and pump give the cancelled task
        // time to finish, and the dialog must still not appear.
        release.release();
        Thread.sleep(300);
        Host.pump();
        assertFalse(activity.showingTrackInfo);

        // An asset that cannot be opened.
        select(activity, 6, 1);
        Host.pump();
        assertFalse(getLatestDialog().isShowing());
        // The failure toast names the item by its title.
        assertEquals("Unable to get the info of Missing", ShadowToast.getTextOfLatestToast());

        // An unreachable stream without a title.
        select(activity, 6, 2);
        // Port 1 refuses connections, yet the dialog still opens, with "(no title)" and the item's
        // third constructor argument as description.
        Host.await(() -> activity.showingTrackInfo);
        Dialog info = getLatestDialog();
        assertEquals("(no title)", text(info, R.id.title_text));
        assertEquals("Offline", text(info, R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        Audio30998 activity = launched();
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] flags = { Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM };
        // Index i pairs group i + 1 with its RingtoneManager type, its folder and its MediaStore
        // flag.
        for (int i = 0; i < 3; i++) {
            int type = new int[] { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM }[i];
            select(activity, i + 1, 0);
            // The default is set off the main thread, so the test polls until it appears.
            Host.await(() -> getActualDefaultRingtoneUri(activity, type) != null);

            // The default names the new entry, a copy in the type's folder.
            Cursor entry = activity.getContentResolver().query(
                    getActualDefaultRingtoneUri(activity, type),
                    new String[] { Media.DATA, flags[i] }, null, null, null);
            assertTrue(entry.moveToFirst());
            // The entry's DATA column holds the copy's path; its parent folder must be the type's
            // folder and the file must be non-empty.
            File copy = new File(entry.getString(0));
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertTrue(copy.length() > 0);
            assertEquals(1, entry.getInt(1));
            entry.close();
        }
        assertTrue(sent(activity, "RINGTONE_SET"));
    }

    @Test
    public void ringtoneRefusalsAndErrors() {
        Audio30998 activity = launched();
        activity.playlist.setItems(Arrays.asList(activity.playlist.getItem(0),
                new AudioItem("http://127.0.0.1:1/", "Radio", null, "stream"),
                new AudioItem("missing.ogg", "Missing", null, "asset")));

        // A stream is refused with a toast before anything is copied.
        select(activity, 2, 1);
        assertEquals("A live stream cannot be set as notification sound",
                ShadowToast.getTextOfLatestToast());

        // A sound that cannot be copied.
        select(activity, 2, 2);
        // A missing asset fails only in the copy, which is reported by an ERROR broadcast.
        Host.await(() -> sent(activity, "ERROR"));

        // No telephony: only the ringtone is refused.
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone is refused at once while the alarm below still gets set.
        select(activity, 1, 0);
        assertEquals("This device has no phone, so it has no ringtone to set",
                ShadowToast.getTextOfLatestToast());
        select(activity, 3, 0);
        Host.await(() -> getActualDefaultRingtoneUri(activity, TYPE_ALARM) != null);
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_RINGTONE));

        // Unmounted storage refuses the notification sound before any copy, so its default stays
        // unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 2, 0);
        assertEquals("Unable to set the notification sound: no external storage",
                ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
    }
}
