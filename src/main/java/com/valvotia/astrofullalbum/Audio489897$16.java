package com.valvotia.astrofullalbum;

/**
 * A listener for the track info.
 */
final class Audio489897$16 implements
StreamInfoTask.LoadListener 
{
	/**
	 * Creates the listener.
	 * @param anAudio489897 Activity showing the info.
	 * @param anItem Item whose info is loaded.
	 */
	Audio489897$16(
    		final Audio489897 anAudio489897, 
    		final AudioItem anItem
	) {
		outer = anAudio489897;
		item = anItem;
	}
	
	@Override
	public final void onTrackResolved(final StreamInfo info) {
		// All display work is left to the activity.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onPathResolved(final String html, final int problem) {
		// Only problem codes -3 and -1 keep the HTML on the activity. Every error closes the
		// progress dialog and shows the error toast.
		if ((problem == -3)
				|| (problem == -1)) {
			outer.lastBadHtml = html;
		}
		outer.runOnUiThread(new Audio489897$19(outer));
	}
    
	/** 
	 * Outer class whose method we use. 
	 */
	final Audio489897 outer;
	
	/** 
	 * Item whose info is loaded.
	 */
	final AudioItem item;    
}
