package com.valvotia.astrofullalbum;

/**
 * A listener for the track info.
 */
final class Audio489897$17 implements LoadCallback {
	/**
	 * Creates the listener.
	 * @param anAudio489897 Activity showing the info.
	 * @param anItem Item whose info is loaded.
	 */
	Audio489897$17(
    		final Audio489897 anAudio489897, 
    		final AudioItem anItem
	) {
		outer = anAudio489897;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Stop showing spinner.
		outer.removeDialog(3);
		// Dialog 3 is removed and loading dismissed before dialog 2 is shown.
		outer.cancelLoadTask();
		// Pass information to GUI components used in dialog.
		outer.trackTitle = item.title;
		// A null info blanks artist, album and year, so values from a previous track are not
		// shown.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Do not display any info about Shoutcast.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareDialog();
		outer.showDialog(2);
	}

	/** Item whose info is loaded.
     */
    final AudioItem item;    

    /** Outer class whose method we use. 
     */
    final Audio489897 outer;
}
