/*
 * StreamInfoTask.LoadListener that forwards a resolved track to showTrackInfo and saves the path
 * in lastBadHtml when the error code is -3 or -1.
 */
package com.valvotia.astrofullalbum;

final class Audio489875$16 implements StreamInfoTask.LoadListener {
	final Audio489875 outer;
	final AudioItem item;
	
	Audio489875$16(Audio489875 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onPathResolved(String path, int errorStatusCode) {
		if (errorStatusCode == -3 || 
				errorStatusCode == -1) {
			outer.lastBadHtml = path;
		}
	}
}
