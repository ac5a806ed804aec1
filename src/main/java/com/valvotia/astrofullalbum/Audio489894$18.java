package com.valvotia.astrofullalbum;

/**
 * Fills the track info fields from the item alone, leaving artist, album, year and shoutcast
 * empty.
 */
final class Audio489894$18 implements Runnable {
	final Audio489894 audio;
    final AudioItem item;
		
    Audio489894$18(
    		Audio489894 playListActivity, 
    		AudioItem item) {
    	this.audio = playListActivity;
    	this.item = item;
    }
    /**
     * Shows the track info dialog with only the item's own title and description.
     */
	 @Override
	 public final void run() {
		 // Same steps as Audio489894$17 with a null TrackInfo, except prepareDialog runs before the
		 // fields are set rather than after logTrackInfo.
		 audio.removeDialog(3);
		 audio.cancelLoadTask();
		 audio.prepareDialog();
	
		 audio.trackInfoTitle = item.title;
		 audio.trackInfoArtist = "";
		 audio.trackInfoAlbum = "";
		 audio.trackInfoYear = "";
		 audio.trackInfoShoutcast = "";
		 audio.trackInfoDescription = item.description;
	
		 audio.logTrackInfo();
	
		 // set the flag that controls whether the dialog will be shown
		 audio.showingTrackInfo = true;
	
		 audio.showDialog(2);
	 }

};
