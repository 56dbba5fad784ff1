/*
 * Static helper that registers a broadcast receiver on a given MainActivity, passing the
 * registration flags through unchanged.
 */
package com.galvedor.app;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // The result is the sticky Intent matching the filter, or null if there is none.
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}
