/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valvotia.astrofullalbum;

import android.widget.Toast;

final class Audio489875$19 implements Runnable {
	final Audio489875 outer;
	
	Audio489875$19(Audio489875 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast toast = Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
