package com.valvotia.astrofullalbum;

/**
 * Instance of StreamInfoTask.LoadListener, used by the StreamInfoTask
 * for callbacks related to the processing of items.
 */
final class Audio489894$16 implements StreamInfoTask.LoadListener {

	final Audio489894 audio;
	final AudioItem item;

	/**
	 * The item is captured with the listener, so each result is shown against the item it was
	 * requested for.
	 */
	Audio489894$16(Audio489894 playListActivity,
			       AudioItem item) {
		this.audio = playListActivity;
		this.item = item;
	}
    /**
     * Callback for results.
     * @param singleItemResult single instance of {@link StreamInfo} that was returned.
     */
    @Override
    public final void onTrackResolved(StreamInfo singleItemResult) {
	   	
		audio.showTrackInfo(item, singleItemResult);
    }

    /**
     * Handle item request errors.
     * @param exceptionText exception text
     * @param errorType error type
     */
    @Override
    public final void onPathResolved(String exceptionText, int errorType) {
    	// only error types -3 and -1 keep the text
    	if ((errorType == -3) ||
    			(errorType == -1)) {
         	// Any other error type leaves lastBadHtml unchanged, so it keeps the text of an
         	// earlier error.
         	audio.lastBadHtml = exceptionText;
        } 
    }    
};
