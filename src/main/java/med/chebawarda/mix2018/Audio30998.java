package med.chebawarda.mix2018;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicator boxes wired in onCreate, so every control tap arrives in onClick and is told apart by
 * view id.
 */
public class Audio30998 extends SherlockListActivity implements View.OnClickListener {

    private static boolean initialized = true;
    /**
     * Static, so one factory serves every instance; onCreate asks it for the "classic" theme to
     * colour the action bar background.
     */
    private static ThemeFactory themeFactory = new ThemeFactory();
    /**
     * -1 means the theme has not been resolved yet; onCreate looks it up only while the value is
     * still -1, and the share fallback text and onStart's action bar refresh both use it.
     */
    int themeId = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart, so the initial STREAM value only lasts
     * until the activity first starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again; the receivers also compare
     * it with the no_track string.
     */
    String statusText;

    /**
     * Created lazily by showToast and then reused, so a new mode message replaces the text of the
     * same toast instead of queueing a second one.
     */
    private Toast toast = null;


    // Playlist

    Playlist playlist;

    /**
     * Scroll state of the list restored by onRestoreInstanceState; onResume applies it once and
     * then clears it so a later resume does not jump back.
     */
    private Parcelable listState;


    // Menu

    private MenuItem refreshMenuItem;


    // Dialogs

    static final int INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; showing
     * PROGRESS_INDICATOR_DIALOG is what starts a track-info fetch.
     */
    static final int PROGRESS_INDICATOR_DIALOG = 3;
    static final int RESULT_DIALOG = 0;

    /**
     * Content view of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset, so both do nothing useful until the
     * dialog has been created.
     */
    private View trackInfoView;

    /**
     * True while the info dialog is meant to be visible; it gates filling the dialog in
     * onPrepareDialog, is saved across recreation, and makes onCreate request the saved playlist
     * with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched: set by the context menu before showDialog, read by
     * onPrepareDialog to start the task, saved as "GettingTrackInfo" so a rebuilt activity knows a
     * fetch was under way, and cleared when opening an asset fails and in onDestroy.
     */
    AudioItem pendingTrackItem;

    /**
     * Vertical scroll of the info dialog's scroll view, saved only while that dialog is showing
     * and restored with a default of 0.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold the fields shown in the info dialog and round-trip through the
     * instance bundle under matching keys; a null or empty value hides the whole row rather than
     * showing a blank line.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The running info task started in onPrepareDialog, whichever of the stream, asset or file
     * tasks it is; onDestroy cancels it with interruption and drops the reference.
     */
    LoadTask loadTask;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private TrackInfoTask infoTask;


    // Settings

    private boolean ringtoneEnabled = true;

    /**
     * These enable flags, with ringtoneEnabled above, decide both whether onCreateContextMenu adds
     * the matching entry and whether onContextItemSelected acts on its group, so clearing one both
     * hides and disables that action.
     */
    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true onCreateOptionsMenu attaches a ShareActionProvider to the share item; when false
     * it removes the item from the menu.
     */
    private boolean showShareAction = true;


    // Bound services

    boolean cacheServiceBound;

    /**
     * Null until the player connection supplies it and again after onDestroy; the code here checks
     * it before calling the service and otherwise leaves the control inert.
     */
    AudioService audioService;

    /**
     * When this is null, downloads and deletions fall back to starting AudioCacheService with an
     * explicit intent; cancelling a download has no such fallback.
     */
    AudioCacheService cacheService;


    boolean finishing = false;


    // Playlist loading

    private boolean playlistExpandable;

    /**
     * Each receiver field is registered in onStart only while null and is unregistered and set
     * back to null in onStop, which keeps registration and unregistration paired across restarts.
     */
    private PlaylistManagerReceiver playlistReceiver;


    // Receivers

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;


    // Ticker

    PlaybackTicker ticker = new PlaybackTicker(new TimeBlinker(this));


    // List view

    boolean listNeedsRefresh;

    /**
     * Added to every list position to get a playlist index, for example row 3 with an offset of 0
     * gives track 3; context menu items store the raw row as their id, so onContextItemSelected
     * adds the offset again.
     */
    private int listOffset;


    // Refresh action

    private boolean needsRefreshAction;

    /**
     * Remembers a request to show the refresh progress view that arrived before the refresh menu
     * item existed; onCreateOptionsMenu honours it later, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean showRefreshSpinner;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;


    // Playback UI
    private ImageButton playButton;

    /**
     * Play and pause sit in the same place and updatePlayPauseButtons shows exactly one of them;
     * both are looked up lazily because the controls come from a view stub.
     */
    private ImageButton pauseButton;

    /**
     * Looked up again in each updatePlaybackUi and set to null in onStop, so AudioServiceReceiver,
     * which reads it directly, skips seek updates while the activity is stopped.
     */
    SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTime; stopTicker does nothing until this reference exists.
     */
    TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * Set to null in onStop and after playTrack so the next updatePlaybackUi asks the service for
     * the current title again.
     */
    private TextView trackTitleView;

    /** Handler for posting track info dialog updates. */
    private final Handler handler = new Handler();


    // Player service binding flags

    boolean serviceBound = false;

    /**
     * Set when a bind is issued and cleared with serviceBound in onStop, so onStart does not bind
     * a second time while the first connection is still pending.
     */
    private boolean bindRequested = false;

    AudioCacheStore trackInfoLoader;


    // Display orientation

    private int displayRotation = -1;


    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Posted on the seek bar one second after updatePlaybackUi finds the service playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * onDestroy clears both its image and background drawables and drops the reference.
     */
    private ImageView backgroundImage;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is told about the back press before the default handling runs.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; ids that match no branch also fall through without effect.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until the player service is connected; the service is first
                // handed this playlist so the index sent below refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    // The action string and target class both come from the service object, so the
                    // intent goes to the same service class that is bound.
                    Intent startService =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    // Starts from track 0 when there is no playlist; otherwise it resumes at the
                    // playlist's current index.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    startService.putExtra("med.chebawarda.mix2018.extra.TRACK_INDEX", track);
                    startService.putExtra("med.chebawarda.mix2018.extra.PLAYER_TYPE", 0);
                    startService(startService);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is already playing this playlist the service moves to the
                // previous track itself; otherwise only the local selection moves and the list is
                // redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service advances while it plays this playlist, otherwise
                // the local playlist advances with AdvanceReason.MANUAL and the highlighted row
                // changes.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, with a toast naming the new state.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, showing a toast for the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
                }

            }
        }

    }

    /**
     * The item id carries the list row and the group id the action (1 to 4 and 6 come from
     * onCreateContextMenu, 11 to 19 are also handled here); any recognised group marks the item
     * handled even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        Intent intent = null;
        AudioItem audioItem = null;
        int contextPosition = item.getItemId();

        // An id of -1 carries no row, so the item is left to the default handling.
        if (contextPosition != -1) {
            // Turns the stored row into a playlist index; with an offset of 0, row 4 stays index
            // 4.
            contextPosition += listOffset;

            switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Set audio as ringtone
                    sendAsRingtone(contextPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    // Set audio as notification sound
                    sendAsRingtone(contextPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    // Set audio as alarm sound
                    sendAsRingtone(contextPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    // Share
                    if (playlist != null) {
                        audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            // describeTrack wraps the text in the listening_to string; the check
                            // below replaces an empty result with a line naming the app instead.
                            String description = describeTrack(audioItem);

                            // Blank description means nothing to share
                            if (description.length() == 0) {
                                description =
                                        getString(R.string.listening_to,
                                                ThemeHelper.getAppName(this,
                                                        this.themeId));
                            }

                            // Sent as a plain-text ACTION_SEND so any app that accepts text can
                            // receive the track description.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            }
            case 6: {
                // Show track info
                if (playlist != null) {
                    audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the info task.
                        pendingTrackItem = audioItem;

                        showDialog(PROGRESS_INDICATOR_DIALOG);
                    }
                }
                break;
            }
            // Download for caching with autoplay on, allowed only for cacheable items that are not
            // live streams; the bound cache service is called directly, otherwise a DOWNLOAD
            // intent carrying the URI and AUTOPLAY flag starts it.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(contextPosition);

                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.getDescriptor().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.getFile(), false, true);
                                } else {
                                    Intent cacheIntent =
                                        new Intent("med.chebawarda.mix2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                   AudioCacheService.class);
                                    cacheIntent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", audioItem.getFile());
                                    cacheIntent.putExtra("med.chebawarda.mix2018.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Same download path as group 11 but with autoplay off.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(contextPosition);

                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.getDescriptor().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.getFile(), false, false);
                                } else {
                                    Intent cacheIntent =
                                        new Intent("med.chebawarda.mix2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                   AudioCacheService.class);
                                    cacheIntent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", audioItem.getFile());
                                    cacheIntent.putExtra("med.chebawarda.mix2018.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback when it is null.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(contextPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getFile());
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback of the selected row.
            case 14: {
                playTrack(contextPosition);
                break;
            }
            case 15: {
                playTrack(contextPosition);
                break;
            }
            // Pause is sent only when the service plays this playlist and the chosen row is its
            // current track; the service is refreshed and marked not indirect before the intent
            // goes out.
            case 16: {
                if (audioService != null) {
                    boolean requested = false;
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextPosition)) {
                            requested = true;
                        }
                    }

                    if (requested) {
                        // Pause playback
                        audioService.refresh();
                        audioService.setIndirect(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Stop uses the same guard as pause: the service must be playing this playlist and the
            // row must be the current track.
            case 17: {
                if (audioService != null) {
                    boolean requested = false;
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextPosition)) {
                            requested = true;
                        }
                    }

                    if (requested) {
                        // Stop playback
                        audioService.refresh();
                        audioService.setIndirect(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Resetting the current track seeks the service to 0 and zeroes its bookmark; for any
            // other row only the bookmark is zeroed, which needs the cache service, and the list
            // is redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean requested = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextPosition)) {
                        requested = true;
                    }

                    if (requested) {
                        // Reset playback
                        audioService.refresh();
                        audioService.setIndirect(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setBookmark(playlist.getTrackUri(contextPosition), 0);
                        }
                    } else {
                        // Only reset bookmark if available
                        if (cacheService != null) {
                            cacheService.setBookmark(playlist.getTrackUri(contextPosition), 0);
                            requested = true;
                        } else {
                            requested = false;
                        }
                    }

                    if (requested) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound cache service or, when unbound, through a
            // DELETE intent carrying the item's URI.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(contextPosition);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.getFile());
                        } else {
                            Intent cacheIntent =
                                new Intent("med.chebawarda.mix2018.AudioCache.action.DELETE", null, getApplicationContext(),
                                           AudioCacheService.class);
                            cacheIntent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", audioItem.getFile());
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups return straight from super, skipping the handled flag below.
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters here: the controls are inflated before their buttons are looked up and wired,
     * saved state is restored before the playlist source is chosen, and the playlist decision
     * depends on whether the playlist manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Set the playback controls as a view stub layout for cases where we
        // don't need a playback UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated at once; if inflation yields no view it is hidden so no empty
        // control area remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackView != null) {
                    // Title text in the inflated controls is given a fixed colour from a hex
                    // string.
                    trackView.setTextColor(Color.parseColor("#bebebe"));
                }
            }
        }

        // The buttons may already be known, so they are looked up only when still null, then given
        // this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // The theme id is resolved only once, so an id already set is not looked up again.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The background comes from the factory's "classic" theme before ThemeHelper applies
            // the resolved theme id to the action bar.
            ThemeHelper.setActionBarBackground(ab, false, themeFactory.getTheme(this, "classic"));
            
            ThemeHelper.applyTheme(this, ab, this.themeId);
        }

        ListView listView = getListView();
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage,
                    getResources(),
                    R.drawable.audio30998_background_image);
        }

        // A non-null saved "GettingTrackInfo" means a fetch was under way when the state was
        // saved, which later forces a fresh playlist load.
        boolean needsInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again straight away, before any broadcast from the service
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        listNeedsRefresh = false;

        // When the manager is idle the playlist is either requested from it (expandable) or built
        // here and shown at once; when it is busy a broadcast to PlaylistManagerReceiver will
        // deliver the result later.
        if (!Audio30998_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // The age limit passed below is 0 when the info dialog was open or being fetched
            // before recreation, and otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
            if (playlistExpandable) {
                // Show the refresh action
                needsRefreshAction = true;

                // Use saved playlist if not expired
                startPlaylistLoad(showingTrackInfo || needsInfoTask ? 0
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the asset source, taking
                // its shuffle and repeat modes from the stored preferences.
                playlist =
                        new PlaylistBuilder(this).setSource(
                                "Audio30998/playlist_281159_62321_30998").setContext(this)
                                .setOrigin(PlaylistOrigin.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(
                                        getRepeatMode()).setOwner(getClass().getName())
                                .build();

                refreshList(listView);
            }
        } else {
            // A fresh start still has to work out whether the playlist is expandable; after
            // recreation that flag and the refresh action came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh spinner is requested now; it appears once
            // the menu exists and is hidden when the expansion result arrives.
            if (Audio30998_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this);

        ActivityHelper.setup(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row only when its playlist index is valid; each item's id
     * is the raw list row, not the index, and its group id names the action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because only the list view is registered for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int contextPosition = info.position + listOffset;

        if (playlist != null) {
            if (playlist.isValidIndex(contextPosition)) {
                AudioItem audioItem = playlist.getItem(contextPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    // The track info entry is added only when the row resolves to an item; the
                    // header falls back to a generic title otherwise.
                    menu.add(6,
                            info.position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone needs telephony as well as the enable flag; notification, alarm and
                // share need only their flags.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1,
                            info.position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2,
                            info.position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3,
                            info.position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4,
                            info.position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The framework creates each dialog once per id and reuses it, so anything that changes
     * between showings is set in onPrepareDialog instead.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case RESULT_DIALOG: {
            // Show the result
            dialog = DialogFactory.create(this);
            break;
        }
        case INFO_DIALOG: {
            LayoutInflater li = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its rows and scroll view.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                                                      new InfoOkListener(this))
                            .setOnCancelListener(new InfoCancelListener(this)).create();
            break;
        }
        case PROGRESS_INDICATOR_DIALOG: {
            // An indeterminate progress dialog with a cancel listener, shown while the info task
            // started in onPrepareDialog runs.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            break;
        }

        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The activity's own menu is inflated first and the shared default menu second, so the
        // share item is dealt with before the refresh item can be looked up.
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Locate MenuItem with ShareActionProvider

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) item.getActionProvider();

                // Share choices are recorded in "share_history.xml" so the provider can rank
                // recently used targets.
                shareActionProvider.setShareHistoryFileName("share_history.xml");

                // Set share intent
                Intent shareIntent = buildShareIntent();

                shareActionProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when the playlist is expandable; a spinner request that
        // arrived before the menu existed is applied now that the item is known.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshSpinner) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        // The info task is cancelled with interruption so it does not deliver into a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingTrackItem = null;

        this.audioService = null;

        // Clearing both drawables lets the background image's bitmap be released with the
        // activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Converts the clicked row to a playlist index; negative results are ignored.
        int trackIndex = position + listOffset;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * The shuffle cases change the mode but leave handled false, so the item is still passed to
     * ThemeHelper.handleOptionsItem and then to super; the repeat cases count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        case R.id.share: {
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.refresh: {
            // The list position is saved before expanding so refreshList can restore the scroll
            // once the new playlist arrives.
            savePosition();
            expandPlaylist();
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.goto_current_track: {
            // This item only shows a toast saying there is no current track.
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;
            break;
        }
        }

        // Items not handled here go to ThemeHelper first and then to the default handler.
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();

        // The list position and player state are written on every pause so refreshList can restore
        // them later.
        savePosition();

        // Cleared so the flag reflects only the configuration change that set it.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // INFO_DIALOG fills its rows from the saved fields, while PROGRESS_INDICATOR_DIALOG starts
        // the task that fetches those fields.
        if (id == INFO_DIALOG) {
            // Retrieve the data and set the dialog contents
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Title is the only row that is always shown, with a placeholder when
                        // empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row shows its heading, divider and text together only when the
                    // value is non-empty; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than run now so it happens after the
                                // view has laid out the new description text.
                                scrollView.post(new ScrollToEndRunnable(this,
                                        scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PROGRESS_INDICATOR_DIALOG) {
            // The task is chosen by item type: live streams use StreamInfoTask on the URL, assets
            // use AssetInfoTask on an opened descriptor, and other items use FileInfoTask on the
            // path.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.getDescriptor().isLiveStream()) {
                    StreamResultListener listener =
                            new StreamResultListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    // Stored so onDestroy can cancel it.
                    loadTask = task;

                    // Start StreamInfoTask
                    task.execute(new String[] { item.getFile() });
                } else {
                    InfoResultListener listener =
                            new InfoResultListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loadTask = task;
                        try {
                            String fileName = item.getFile();

                            // Get full pathname. After a rotation the playlist may still be
                            // loading, so its source's folder is used until it is back.
                            String folder = this.playlist != null ? this.playlist.getFolder() : "Audio30998";
                            // The asset path is folder plus file; for example folder "Audio30998"
                            // and file "a.mp3" give "Audio30998/a.mp3", while a null or empty
                            // folder leaves the file name alone.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset does not exist, which sends
                            // control to the error branch below.
                            AssetFileDescriptor desc = getAssets().openFd(fileName);

                            task.execute(new AssetFileDescriptor[] { desc });
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new InfoErrorRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        loadTask = task;

                        // Start FileInfoTask
                        task.execute(new String[] { item.getFile() });
                    }
                }
            } else {
                // No pending item means there is nothing to fetch, so a runnable is posted to
                // handle that case.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the modes stored in the
        // preferences, so the radio items show the current state each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();

            if (shuffleSubMenu != null) {
                int id;
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = shuffleSubMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();

            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    // An unexpected repeat mode checks the off entry.
                    id = R.id.repeat_mode_off;
                }
                MenuItem submenuItem = repeatSubMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists reload on return. EXPANDED builds a fresh expansion and SAVED
     * reads the saved file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();

            // Any status other than EXPANDED or SAVED starts nothing.
            ExpandStatus status = Audio30998_PlaylistManager.getStatus(this);

            if (status == ExpandStatus.EXPANDED) {
                // Reload the playlist
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Held until onResume, where it is applied to the list and then cleared.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and cleared, so a later resume without a restore keeps the list where the
        // user left it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause resets it.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate and onRestoreInstanceState read back, so
        // renaming one side breaks restoring.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The item is written only while a fetch is pending, so a missing value after restore
        // means no fetch was under way.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is read only while the dialog is showing and its view exists; otherwise
        // the previous value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                showRefreshSpinner);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is refreshed with the current theme id on each start.
        ThemeHelper.refreshActionBar(actionBar, themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting for a connection, so repeated starts
        // do not stack binds.
        if (!serviceBound && !bindRequested) {
            // Bind to player service
            bindRequested = true;

            Intent bindIntent =
                    new Intent("med.chebawarda.mix2018.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            // The bind intent carries player type 0, the same value the play button sends.
            bindIntent.putExtra("med.chebawarda.mix2018.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start while not bound; onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent("med.chebawarda.mix2018.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Created and registered only when null; onStop unregisters and nulls it so the next start
        // registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("med.chebawarda.mix2018.broadcast.STATE_CHANGED");
            filter.addAction("med.chebawarda.mix2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("med.chebawarda.mix2018.broadcast.POSITION_CHANGED");
            filter.addAction("med.chebawarda.mix2018.broadcast.TRACK_CHANGED");
            filter.addAction("med.chebawarda.mix2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("med.chebawarda.mix2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("med.chebawarda.mix2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register for playlist update broadcast
            IntentFilter filter =
                    new IntentFilter(
                            "med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("med.chebawarda.mix2018.Audio30998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with whatever the service already holds; before the player
        // connection supplies the service this just disables the seek bar.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist data if any exists and expandable
        if (playlistExpandable) {
            if (!Audio30998_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);

            infoTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            // Unbind from player service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            // Unregister for audio playback updates
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister for ringtone updates
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister for playlist load updates
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next start look them up again, and a null seek
        // bar makes AudioServiceReceiver skip seek updates.
        trackTitleView = null;

        seekBar = null;

        // The refresh spinner is removed so a stopped activity does not keep a running progress
        // view.
        hideRefreshSpinner();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "Title (genre, year, shoutcast)" from the parts that are present, adds the file for
     * remote items, and wraps the result in listening_to; for example title "Song", genre "Pop",
     * no year and shoutcast "X" give "Song (Pop, X)".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                String genre = item.getGenre();

                String year = item.getYear();

                String shoutcast = item.getShoutcast();

                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                // The parentheses appear only when at least one extra field exists, and commas go
                // only between fields that are present.
                if (hasGenre || hasYear || hasShoutcast) {
                    description += " (";
                    if (hasGenre) {
                        description += genre;
                        if (hasYear) {
                            description += ", " + year;
                        }
                        if (hasShoutcast) {
                            description += ", " + shoutcast;
                        }

                    } else {
                        if (hasYear) {
                            description += year;
                            if (hasShoutcast) {
                                description += ", " + shoutcast;
                            }
                        } else if (hasShoutcast) {
                            description += shoutcast;
                        }
                    }
                    description += ")";
                }

                // Remote items also carry their file location after a space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getFile();
                }
            } else {
                // Without a title the file name is used, and null becomes an empty string.
                description = item.getFile();
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.getFile();
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the index gives an
     * item, the item is not a live stream, and, for TYPE_RINGTONE, that the device has telephony;
     * only then is SetRingtoneService started with the item, folder and type.
     */
    private void sendAsRingtone(int contextPosition, int whichRingtone) {
        String state = Environment.getExternalStorageState();
        // Any other storage state aborts with a toast that names the ringtone type being set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(contextPosition)) {
                    audioItem = playlist.getItem(contextPosition);
                }
                if (audioItem != null) {
                    if (audioItem.getDescriptor().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(whichRingtone)),
                                Toast.LENGTH_LONG).show();
                    } else {

                        // Notification and alarm sounds can be set without telephony; only
                        // TYPE_RINGTONE needs it.
                        if (!hasTelephony()
                                && whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent =
                                    new Intent(this,
                                            SetRingtoneService.class);
                            ringtoneIntent.putExtra("med.chebawarda.mix2018.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            ringtoneIntent.putExtra("med.chebawarda.mix2018.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            ringtoneIntent.putExtra("med.chebawarda.mix2018.SetRingtoneService.RINGTONE_TYPE",
                                    whichRingtone);

                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(whichRingtone)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Start load service action with caching enabled
        Intent intent =
                new Intent(
                        "med.chebawarda.mix2018.Audio30998.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio30998_PlaylistManager.class);
        intent.putExtra("med.chebawarda.mix2018.PlaylistManager.extra.FILENAME",
                "Audio30998_playlist.json");
        intent.putExtra("med.chebawarda.mix2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, restores the
     * scroll saved by savePosition, and, when listNeedsRefresh is set, starts track 0 if the
     * service is idle or holds a track from another playlist.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedPosition = getPreferences(Context.MODE_PRIVATE);

            if (savedPosition != null) {
                int listIndex = savedPosition.getInt("listIndex", 0);
                int listTop = savedPosition.getInt("listTop", 0);

                // With nothing saved the list goes to row 0 at offset 0.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (listNeedsRefresh && playlist != null && audioService != null) {
                // Start playback from the first track if the service is not
                // playing this playlist
                boolean playlistActive =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle()
                        || (audioService.hasTrack() && !playlistActive)) {
                    playTrack(0);
                }
                // The flag is cleared only when the check above actually ran, that is with a
                // playlist and a connected service.
                listNeedsRefresh = false;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
            case SEQUENTIAL: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
            case SHUFFLE: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            }
            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the icon, stores
     * the mode name under "PLAYLIST_MODE", and shows a toast only for non-empty text, so the menu
     * path, which passes null, stays silent.
     */
    private void setShuffleMode(PlaylistMode mode, String statusText) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);

            // The service playlist is reshuffled only when there is no local playlist or
            // sharesOrder reports false for it.
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences playbackPreferences = getSharedPreferences("med.chebawarda.mix2018.AudioActivity", MODE_PRIVATE);
        if (playbackPreferences != null) {
            SharedPreferences.Editor editor = playbackPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
            case OFF: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
            case ONE_TRACK: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            }
            case ALL_TRACKS: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            }
            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, updates the icon and stores the name
     * under "REPEAT_MODE" in the same preferences file used for shuffle.
     */
    private void setRepeatMode(RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        SharedPreferences playbackPreferences = getSharedPreferences("med.chebawarda.mix2018.AudioActivity", MODE_PRIVATE);
        if (playbackPreferences != null) {
            SharedPreferences.Editor editor = playbackPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this playlist; for example,
     * while the service plays another playlist, play stays visible here.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache path the service gives for it.
     */
    boolean isCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The playlist's current index is set before the service gets the playlist, so the service and
     * the list agree on the track; nothing is sent while the service is disconnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Reads the item through the list adapter, so the adapter must already be set before this
        // is called.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setIndirect(false);
                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                playIntent.putExtra("med.chebawarda.mix2018.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Dropping the title view makes updatePlaybackUi fetch the new track's title from
                // the service.
                trackTitleView = null;

                // The play intent is reused for the bind when not yet bound; otherwise the
                // controls are refreshed directly.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Hands a loaded playlist to the player service, keeping the service's
     * current track selected in it.
     */
    void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's playlist the index matching is
                // skipped and only the state is copied.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    // A different service playlist that does not match the loaded one is left
                    // alone, and the loaded playlist is not handed over.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int matchingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is searched for in the loaded
                    // playlist, first by item and then by file name.
                    if (matchingIndex == -1
                            || !AudioItem.areEqual(servicePlaylist.getItem(matchingIndex),
                                    audioService.getCurrentItem())) {
                        // Locate the currently playing track in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchingIndex = loadedPlaylist.indexOfItem(currentItem);
                            if (matchingIndex == -1) {
                                matchingIndex = loadedPlaylist.indexOfFile(currentItem.getFile());
                            }
                        } else {
                            matchingIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(matchingIndex)) {
                        loadedPlaylist.setCurrentIndex(matchingIndex);
                    }
                }
                // The loaded playlist takes the service's player state so its rows show the same
                // state.
                loadedPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value; the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            typeLabel = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            typeLabel = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            typeLabel = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: "
                    + ringtoneType);
        }
        }

        return typeLabel;
    }

    void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    final void setTrackTitle(String text) {
        // Recorded before the view lookup so the text is kept for saving even when the controls
        // are absent.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a fresh playlist from the asset source, hands it to the manager through its static
     * setter before the intent is sent, and asks for expansion from the track resource arrays
     * followed by a save to the same JSON file used by loading.
     */
    final void expandPlaylist() {
        Intent playlistIntent =
                new Intent("med.chebawarda.mix2018.Audio30998.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Audio30998_PlaylistManager.class);

        Playlist playlist =
                new PlaylistBuilder(this).setSource(
                        "Audio30998/playlist_281159_62321_30998").setOrigin(
                        PlaylistOrigin.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();

        if (playlist != null) {
            // Pass the playlist to the manager
            Audio30998_PlaylistManager.setPlaylist(playlist);

            // The extras carry resource ids of four string arrays (files, titles, descriptions,
            // track types) that the manager expands the playlist from.
            playlistIntent.putExtra(
                    "med.chebawarda.mix2018.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio30998_track_files);
            playlistIntent.putExtra(
                    "med.chebawarda.mix2018.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio30998_track_titles);
            playlistIntent.putExtra(
                    "med.chebawarda.mix2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio30998_track_descriptions);
            playlistIntent.putExtra(
                    "med.chebawarda.mix2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio30998_track_types);
            // Specify playlist in JSON file for this activity
            playlistIntent.putExtra(
                    "med.chebawarda.mix2018.PlaylistManager.extra.FILENAME",
                    "Audio30998_playlist.json");

            // ... and also save it after expanding
            playlistIntent.putExtra(
                    "med.chebawarda.mix2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            // The spinner shown next stays until PlaylistManagerReceiver handles the expanded
            // broadcast or an ERROR_EXPANDING status.
            startService(playlistIntent);

            // Show the activity indicator
            showRefreshSpinner();
        } else {
            // If the build yields nothing the user gets a toast and the list is refreshed with the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * The preferences value wins, defaulting to OFF when unset; RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences playbackPreferences = getSharedPreferences("med.chebawarda.mix2018.AudioActivity", MODE_PRIVATE);
        if (playbackPreferences != null) {
            mode = RepeatMode.valueOf(playbackPreferences.getString("REPEAT_MODE",
                                                                        RepeatMode.OFF.name()));
        }

        // Falls back to the playlist, then the service, then OFF when no preference value was
        // read.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {

        PlaylistMode mode = null;
        SharedPreferences playbackPreferences = getSharedPreferences("med.chebawarda.mix2018.AudioActivity", MODE_PRIVATE);
        if (playbackPreferences != null) {
            mode = PlaylistMode.valueOf(playbackPreferences.getString("PLAYLIST_MODE",
                                                                        PlaylistMode.SEQUENTIAL.name()));

        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        // Saves the first visible row and its top edge; a row scrolled 12 pixels above the list
        // top is stored with top -12, which setSelectionFromTop in refreshList reproduces.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null ? 0 : view.getTop());

        SharedPreferences savedPosition =
                getPreferences(Context.MODE_PRIVATE);

        if (savedPosition != null) {
            SharedPreferences.Editor positionEditor = savedPosition.edit();
            if (positionEditor != null) {
                positionEditor.putInt("listIndex", index);
                positionEditor.putInt("listTop", top);

                // Player state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    positionEditor.putString("playerState", playlist.getPlayerState().name());
                    positionEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                positionEditor.commit();
            }
        }
    }

    /**
     * Means the service holds a playlist matching this one, whatever its play state; paused and
     * stopped count too.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    void stopTicker() {
        // Does nothing until the current-time view has been looked up; otherwise it removes the
        // pending tick, marks the ticker stopped and leaves the time view visible.
        if (ticker != null && timeCurrentView != null) {
            ticker.handler.removeCallbacks(ticker.runnable);
            ticker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        return telephonyService == null
                || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's now-playing text when the service is prepared, ignoring the no_track
     * placeholder and appending the file for remote items; otherwise it describes the playlist's
     * current track, and empty text falls back to a line naming the app.
     */
    private Intent buildShareIntent() {
        String description = "";

        // Prefer service information over playlist
        if (audioService != null && audioService.isPrepared()) {

            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, trackName);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.getFile();
                }
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeTrack(playlist.getCurrentItem());
            }
        }

        // Blank description means nothing to share
        if (description.length() == 0) {
            description =
                    getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);

        return shareIntent;
    }

    private void showRefreshSpinner() {
        // With the menu item present the progress view replaces it at once; otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showRefreshSpinner = false;
        } else {
            showRefreshSpinner = true;
        }
    }

    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Resets both the bar and the time label to zero.
        setCurrentTime("0:00");
    }

    final void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The pending request is cleared too, so a later onCreateOptionsMenu does not bring the
        // spinner back.
        showRefreshSpinner = false;
    }


    final void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Handle display of controls
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist; otherwise it
            // stays disabled.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the view reference was dropped, as onStop and
                    // playTrack do, so text set by broadcasts is not overwritten on each call.
                    if (trackTitleView == null) {
                        // Get the current track information
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress updater is scheduled one second later, and only while the
                    // service is playing.
                    if (audioService.isPlaying()) {
                        // Start the progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register the seek listener
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));

                // The button choice follows the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to save the current playlist to the same JSON file that loading and
     * expansion use; the playlist goes through the manager's static setter before the intent is
     * sent.
     */
    final void savePlaylist() {
        // Start save action
        Intent intent =
                new Intent("med.chebawarda.mix2018.Audio30998.PlaylistManager.action.SAVE", null, this,
                        Audio30998_PlaylistManager.class);
        intent.putExtra("med.chebawarda.mix2018.PlaylistManager.extra.FILENAME",
                "Audio30998_playlist.json");

        // Pass the playlist to the manager
        Audio30998_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    void startTicker() {
        if (ticker != null) {
            // Guarded by the running flag so repeated calls do not queue the tick more than once.
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.runnable, ticker.delayMillis);
                ticker.running = true;
            }
        }
    }

    /**
     * Both icons follow the stored preferences, not the playlist object.
     */
    void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }
}
