package med.chebawarda.mix2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;

/**
 * The screen's share, go-to-current-track and rotation jobs, driven through Audio30998 as the
 * app starts it. ActionBarSherlock never hands its menu to Robolectric, so the tests inflate the
 * options menu themselves and pass its items to the activity's handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** Launches the screen and waits until the shipped playlist is in the list. */
    private static Audio30998 launched(ActivityController<Audio30998> controller) {
        Audio30998 activity = controller.get();
        Host.await(() -> activity.getListAdapter() != null
                && activity.getListAdapter().getCount() == 3
                && !Audio30998_PlaylistManager.isBusy(activity));
        return activity;
    }

    private static MenuBuilder optionsMenu(Audio30998 activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String sentText(Audio30998 activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shareSendsTheTrackFromContextMenuOptionsItemAndBarAction() {
        Audio30998 activity = launched(Host.launch());
        String first = activity.playlist.getItem(0).getTitle();
        String second = activity.playlist.getItem(1).getTitle();

        // Context menu of the first row: Share (group 4, item id = row).
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertTrue(sentText(activity).startsWith("Listening to " + first));

        // A share target, so that the bar's share action lists it.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.chat";
        target.activityInfo.name = "org.example.chat.Send";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.chat";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);

        // Tapping the second row makes it the current track.
        activity.getListView().performItemClick(null, 1, 1);
        Host.pump();
        MenuBuilder menu = optionsMenu(activity);

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        String text = sentText(activity);
        assertTrue(text, text.startsWith("Listening to ") && text.contains(second));

        // The bar's share action: its list of targets, then the one target tapped.
        ShareActionProvider provider =
                (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        SubMenu targets = menu.addSubMenu("targets");
        provider.onPrepareSubMenu(targets);
        assertTrue(targets.performIdentifierAction(0, 0));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.chat.Send", sent.getComponent().getClassName());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsNoCurrentTrack() {
        Audio30998 activity = launched(Host.launch());

        assertTrue(activity.onOptionsItemSelected(
                optionsMenu(activity).findItem(R.id.goto_current_track)));

        assertEquals(activity.getString(R.string.no_current_track),
                ShadowToast.getTextOfLatestToast());
    }

    /** A short screen, so that the list scrolls. */
    @Test
    @Config(qualifiers = "h300dp")
    public void recreateKeepsStatusListPositionAndOpenTrackInfo() {
        ActivityController<Audio30998> controller = Host.launch();
        Audio30998 activity = launched(controller);

        // Playing the last row sets the status text.
        activity.getListView().performItemClick(null, 2, 2);
        Host.await(() -> activity.statusText != null && activity.statusText.length() > 0);
        String status = activity.statusText;
        ListView list = activity.getListView();
        list.setSelection(2);
        Host.pump();
        int first = list.getFirstVisiblePosition();
        int top = list.getChildAt(0).getTop();
        assertTrue(first > 0);

        // Track info of the first row (group 6), opened once its tags are read.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        Host.await(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = text(dialog, R.id.title_text);
        String description = text(dialog, R.id.description_text);

        controller.recreate();
        Audio30998 rotated = launched(controller);

        assertTrue(rotated != activity);
        assertEquals(status, ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
        list = rotated.getListView();
        assertEquals(first, list.getFirstVisiblePosition());
        assertEquals(top, list.getChildAt(0).getTop());
        // Android shows a managed dialog again after a restart; Robolectric's activity keeps
        // them to itself and does not, so the test does the host's part.
        rotated.showDialog(Audio30998.INFO_DIALOG);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && rotated.showingTrackInfo);
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(description, text(restored, R.id.description_text));
    }

    /** An asset's info still loading when the screen turns, before the playlist is back. */
    @Test
    public void recreateRestartsPendingTrackInfoBeforeThePlaylistLoads() {
        ActivityController<Audio30998> controller = Host.launch();
        Audio30998 activity = launched(controller);
        String title = activity.playlist.getItem(0).getTitle();
        CountDownLatch reading = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                reading.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset@" + offset;
        });
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        activity.onContextItemSelected(info);

        controller.recreate();
        Audio30998 rotated = controller.get();
        assertTrue(rotated.playlist == null);
        reading.countDown();
        // The host's part again: the progress dialog back.
        rotated.showDialog(Audio30998.PROGRESS_INDICATOR_DIALOG);
        Host.await(() -> rotated.showingTrackInfo);
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
