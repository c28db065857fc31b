/*
 * Compares each broadcast's action with the ringtone service's success and error action strings.
 * Both matching branches are empty, so a received broadcast changes nothing in Radio62679.
 */
package com.telvoto.usanewspapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService results. Both the success and the error action are
 * received and ignored, so neither shows anything here.
 */
public class Radio62679SetRingtoneReceiver extends BroadcastReceiver {
    final Radio62679 activity;

    public Radio62679SetRingtoneReceiver (Radio62679 activity) {
        this.activity = activity;
    }

    @Override
        public void onReceive (Context context, Intent intent) {
            // A null action fails both equals tests, because the constant strings are the
            // receivers of equals, so it is ignored without an exception.
            final String action = intent.getAction();

            if ("com.telvoto.usanewspapers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to update.
            } else if ("com.telvoto.usanewspapers.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone error; nothing to update.
            }
        }

}
