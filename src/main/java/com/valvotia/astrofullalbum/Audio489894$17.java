package com.valvotia.astrofullalbum;

/**
 * Instance of LoadCallback, specifying how to handle the results
 * of the track metadata request.
 */
final class Audio489894$17 implements LoadCallback{

   	final Audio489894 audio;
    final AudioItem item;
    Audio489894$17(Audio489894 playListActivity, 
    		AudioItem item) {
    	this.audio = playListActivity;
    	this.item = item;
    }
    
   
	 @Override
	 public final void onTrackInfo(TrackInfo trackInfo) {
		 // Dialog 3 is removed before the fields are filled and dialog 2 is shown at the end.
		 audio.removeDialog(3);
		 audio.cancelLoadTask();
	
	
		 audio.trackInfoTitle = item.title;
	
		 // With no TrackInfo, artist, album and year become empty strings, while title and
		 // description still come from the item.
		 if (trackInfo != null) {
			 audio.trackInfoArtist = trackInfo.artist;
			 audio.trackInfoAlbum = trackInfo.album;
			 audio.trackInfoYear = trackInfo.year;
			
		 } else {
			 audio.trackInfoArtist = "";
			 audio.trackInfoAlbum = "";
			 audio.trackInfoYear = "";
		 }
		 // The shoutcast field is cleared on both paths.
		 audio.trackInfoShoutcast = "";
		 audio.trackInfoDescription = item.description;
	
		 audio.logTrackInfo();
	
		 // set the flag that controls whether the dialog will be shown
		 audio.showingTrackInfo = true;
		 audio.prepareDialog();

	
		 audio.showDialog(2);
	}

};
