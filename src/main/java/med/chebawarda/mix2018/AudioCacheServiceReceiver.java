/*
 * Broadcast receiver holding a reference to the audio list activity; onReceive returns without
 * acting on the intent.
 */
package med.chebawarda.mix2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio30998 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
