/*
 * A broadcast receiver whose onReceive does nothing, so any intent delivered to it has no effect.
 */
package com.elvovex.best_anime_music_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
