package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ringtone result broadcasts the activity registers in onStart. Neither action
 * changes the activity.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {


    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity to update.
     */
    public SetRingtoneReceiver(Audio30998 activity) {
        // Kept so the receiver can reach the activity that registered it.
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
