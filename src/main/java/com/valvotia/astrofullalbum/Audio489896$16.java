/*
 * Callback bound to one audio item that passes the resolved stream info and that item to the
 * activity's showTrackInfo.
 */
package com.valvotia.astrofullalbum;

final class Audio489896$16
    implements StreamInfoTask.LoadListener
{

    Audio489896$16(Audio489896 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(StreamInfo result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onPathResolved(String html, int code)
    {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml as it was.
        if (code == -3 || code == -1)
            outer.lastBadHtml = html;
    }

    final Audio489896 outer;
    final AudioItem item;
}
