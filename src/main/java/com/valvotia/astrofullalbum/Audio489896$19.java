/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.valvotia.astrofullalbum;

import android.widget.Toast;

final class Audio489896$19
    implements Runnable
{

    Audio489896$19(Audio489896 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio489896 outer;
}
