/*
 * Gives the activity a receiver to register for cache service broadcasts while leaving every
 * broadcast without effect.
 */
package com.telvoto.usanewspapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache service broadcast receiver whose onReceive leaves every intent unhandled.
 */
public class Radio62679AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio62679 activity;

    @Override
        public void onReceive (Context context, Intent intent) {
            // Cache events need no handling here.
        }
}
