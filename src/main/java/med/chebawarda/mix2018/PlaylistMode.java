package med.chebawarda.mix2018;

/**
 * Order in which Playlist.next and Playlist.previous move through the tracks. The names are kept
 * in the PLAYLIST_MODE preference.
 */
public enum PlaylistMode {
    /** List order. */
    SEQUENTIAL,
    /** The order made by the last Playlist.shuffle(). */
    SHUFFLE
}
