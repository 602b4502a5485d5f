package med.chebawarda.mix2018;

/**
 * Formats a time in milliseconds as the player's time labels show it: "0:00", "1:05", and with
 * hours "1:01:05". Parts of a second are dropped.
 */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        return text.append(seconds).toString();
    }
}
