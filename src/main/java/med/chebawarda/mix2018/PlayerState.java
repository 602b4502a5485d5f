package med.chebawarda.mix2018;

/**
 * States of the player as the service broadcasts them and the playlist rows show them. The names
 * are sent as the STATE extra and read back with valueOf.
 */
public enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
