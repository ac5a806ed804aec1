/*
 * LoadCallback that clears dialog 3 and the load task, then fills the trackInfo fields. These get
 * the item's title and description and the info's artist, album and year, or empty strings when
 * the info is null. It then logs the fields, prepares dialog 2 and shows it.
 */
package com.valvotia.astrofullalbum;

final class Audio489875$17 implements LoadCallback {
	final Audio489875 outer;
	final AudioItem item;
	
	Audio489875$17(Audio489875 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tinfo) {
		outer.removeDialog(3);
		outer.cancelLoadTask();
		outer.trackInfoTitle = item.title;
		if (tinfo != null) {
			outer.trackInfoArtist = tinfo.artist;
			outer.trackInfoAlbum = tinfo.album;
			outer.trackInfoYear = tinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareDialog();
		outer.showDialog(2);
	}
}
