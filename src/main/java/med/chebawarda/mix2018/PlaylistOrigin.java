package med.chebawarda.mix2018;

/**
 * Where a playlist came from. The app builds its playlist itself from its asset source.
 */
public enum PlaylistOrigin {
    AUTOMATIC
}
