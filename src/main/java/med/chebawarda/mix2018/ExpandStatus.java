package med.chebawarda.mix2018;

/**
 * Status of Audio30998_PlaylistManager, kept in its preferences and sent as the STATUS extra of
 * its broadcasts. LOADING, EXPANDING and SAVING are working states: they hold only while the
 * process that set them lives.
 */
public enum ExpandStatus {
    NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
