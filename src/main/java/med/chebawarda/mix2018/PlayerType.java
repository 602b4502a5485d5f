package med.chebawarda.mix2018;

/**
 * How the player gets its audio. STREAM plays each source as it arrives, and is the only kind the
 * app has.
 */
public enum PlayerType {
    STREAM
}
