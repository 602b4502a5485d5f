package med.chebawarda.mix2018;

/**
 * What Playlist.next does at the end of the list, and whether a finished track plays again.
 * The names are kept in the REPEAT_MODE preference.
 */
public enum RepeatMode {
    /** Stop after the last track. */
    OFF,
    /** Play the current track again when it ends. A manual next still moves on. */
    ONE_TRACK,
    /** Go back to the first track after the last one. */
    ALL_TRACKS
}
