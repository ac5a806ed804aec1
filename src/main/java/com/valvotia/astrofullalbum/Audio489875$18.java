/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the other
 * fields. Unlike the LoadCallback path, it calls prepareDialog before the fields are assigned.
 */
package com.valvotia.astrofullalbum;

final class Audio489875$18 implements Runnable {
	final Audio489875 outer;
	final AudioItem item;
	
	Audio489875$18(Audio489875 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelLoadTask();
		outer.prepareDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
