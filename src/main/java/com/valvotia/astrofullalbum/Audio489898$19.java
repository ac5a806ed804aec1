/*
 * Runnable for the failure path: it drops the loading dialog and tells the user, with a long
 * toast, that track info could not be fetched.
 */
package com.valvotia.astrofullalbum;

import android.widget.Toast;

final class Audio489898$19 implements Runnable {
    final Audio489898 activity;
    
    Audio489898$19(final Audio489898 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Close the loading dialog
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
