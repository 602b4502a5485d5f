package med.chebawarda.mix2018;

/**
 * Why Playlist.next is asked to move. Only a finished track repeats in RepeatMode.ONE_TRACK.
 */
public enum AdvanceReason {
    /** The user asked for the next track. */
    MANUAL,
    /** The player reached the end of the current track. */
    TRACK_COMPLETED
}
