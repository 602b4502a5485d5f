package med.chebawarda.mix2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist through a MediaPlayer. Screens
 * hand it their playlist with setPlaylist, ask for playback with the intents named by
 * getPlayAction .. getNextAction, and follow it through broadcasts with category DEFAULT:
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player of the current track, or null while nothing is loaded (before the first play, after
     * a stop or an error). A new one is made for every track.
     */
    MediaPlayer player;

    private Playlist playlist;

    /** The track loaded in the player, kept after a stop so screens can find it again. */
    private AudioItem currentItem;

    private PlayerState state = PlayerState.Stopped;

    /** True once the player has reported the track prepared, so its duration and position are known. */
    private boolean prepared;

    private String nowPlayingText = "";

    /**
     * True when the track in the player was not asked for from a screen: the service moved on to it
     * by itself at the end of the previous one. A screen clears it before its own requests.
     */
    private boolean indirect;

    /** The PLAYER_TYPE of the last request, sent back with every state change. */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    /**
     * Handles the play, pause, stop, prev and next requests. The bind action START, which the
     * activity also uses to bind, asks for nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra("med.chebawarda.mix2018.extra.PLAYER_TYPE", playerType);

            if (action.equals(getPlayAction())) {
                int index = -1;
                if (playlist != null) {
                    index = intent.getIntExtra("med.chebawarda.mix2018.extra.TRACK_INDEX",
                            playlist.getCurrentIndex());
                }
                play(index);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPrevAction())) {
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The service is not recreated by the system after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "med.chebawarda.mix2018.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "med.chebawarda.mix2018.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "med.chebawarda.mix2018.audio.action.STOP";
    }

    public String getPrevAction() {
        return "med.chebawarda.mix2018.audio.action.PREV";
    }

    public String getNextAction() {
        return "med.chebawarda.mix2018.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist is held, not copied: index moves made here show in the screen that handed it in.
     * The track in the player keeps playing until a request changes it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings the held playlist in step with the player after setPlaylist or an index move by a
     * screen: its current row takes the player's state when it holds the loaded track, and Stopped
     * otherwise. No STATE_CHANGED is sent; the service's own state does not change.
     */
    public void refresh() {
        if (playlist != null) {
            if (currentItem != null && AudioItem.areEqual(playlist.getCurrentItem(), currentItem)) {
                playlist.setPlayerState(state);
            } else {
                playlist.setPlayerState(PlayerState.Stopped);
            }
        }
    }

    public void setIndirect(boolean indirect) {
        this.indirect = indirect;
    }

    /**
     * Seeks a prepared track and reports the new position with POSITION_CHANGED. Does nothing
     * while no track is prepared.
     */
    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);

            Intent intent = new Intent("med.chebawarda.mix2018.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("med.chebawarda.mix2018.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * The current track's title (its file when it has no title), or "" before the first track.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Milliseconds, -1 while no track is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    /** Milliseconds from the track's start, -1 while no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** True while no track is loaded in the player. */
    public boolean isIdle() {
        return player == null;
    }

    /** True once a track has been loaded, even if it has since stopped. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Sets the held playlist's repeat mode, which decides where a track's end moves to. */
    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            prepared = true;
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes. When it has nowhere to
     * go (repeat off after the last track) playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            if (playlist != null && playlist.next(AdvanceReason.TRACK_COMPLETED)) {
                indirect = true;
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("error " + what + ", " + extra);
        }
        // Handled here, so the player does not call onCompletion as well.
        return true;
    }

    /**
     * A play request for the track that is paused resumes it, and one for the track that is
     * playing or preparing leaves it be. Any other track starts from its beginning. With no
     * current track (-1) the playlist's first track in play order starts; any other index outside
     * the playlist is ignored.
     */
    private void play(int index) {
        if (playlist != null && index == -1 && playlist.getCurrentIndex() == -1
                && playlist.next(AdvanceReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (player != null && AudioItem.areEqual(item, currentItem)) {
                playlist.setCurrentIndex(index);
                if (state == PlayerState.Paused) {
                    player.start();
                    setState(PlayerState.Playing);
                }
            } else {
                startTrack(index);
            }
        }
    }

    private void pause() {
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /**
     * Makes the playlist's track at index current and prepares it in a new player: an asset from the
     * playlist's folder, or a file path or URL. Playback starts in onPrepared.
     */
    private void startTrack(int index) {
        releasePlayer();

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.getTitle();
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = item.getFile();
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor =
                        getAssets().openFd(playlist.getFolder() + "/" + item.getFile());
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.getFile());
            }
        } catch (IOException | IllegalArgumentException e) {
            fail(e.getMessage());
            return;
        }

        Intent text = new Intent("med.chebawarda.mix2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.putExtra("med.chebawarda.mix2018.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(text);

        // A screen that asked for the track knows it already; a change it did not ask for is
        // announced.
        if (indirect) {
            Intent changed = new Intent("med.chebawarda.mix2018.broadcast.TRACK_CHANGED");
            changed.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(changed);
        }

        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /**
     * The current track can't be played: the player is dropped, the state goes to Stopped and then
     * ERROR carries the message, so a screen shows it after clearing the title for the stop.
     */
    private void fail(String reason) {
        releasePlayer();
        setState(PlayerState.Stopped);

        String message = "Unable to play " + nowPlayingText;
        if (reason != null && reason.length() > 0) {
            message += ": " + reason;
        }
        Intent intent = new Intent("med.chebawarda.mix2018.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Sets the state, copies it to the playlist so its current row shows it, and sends
     * STATE_CHANGED.
     */
    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }

        Intent intent = new Intent("med.chebawarda.mix2018.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.STATE", state.name());
        intent.putExtra("med.chebawarda.mix2018.extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

}
