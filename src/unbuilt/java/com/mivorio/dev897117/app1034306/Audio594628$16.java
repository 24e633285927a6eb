/*
 * Listener that passes track info received for one AudioItem on to its Audio594628 owner, and
 * stores the message of certain errors in owner.lastBadHtml.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594628$16 implements StreamInfoTask.ItemListener
{
    final Audio594628 owner;
    final AudioItem item;

	Audio594628$16(Audio594628 audio594628, AudioItem audioitem)
	{
		owner = audio594628;
		item = audioitem;
	}

    @Override
    public final void onInfoReceived(TrackInfo2 trackinfo2)
    {
        Audio594628.access$3100(owner, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; every other code is ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
