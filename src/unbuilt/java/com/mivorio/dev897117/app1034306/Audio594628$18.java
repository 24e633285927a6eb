/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, carrying only its title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594628$18 implements Runnable
{
    final Audio594628 owner;
    final AudioItem item;

	Audio594628$18(Audio594628 audio594628, AudioItem audioitem)
	{
		owner = audio594628;
		item = audioitem;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio594628.access$4900(owner);
        // Unlike the listener in Audio594628$17, this calls access$5100 before the fields are set
        // rather than after them.
        Audio594628.access$5100(owner);
        owner.trackInfoTitle = item.title;
        String s = "";
        owner.trackInfoArtist = s;
        owner.trackInfoAlbum = s;
        owner.trackInfoYear = s;
        owner.trackInfoShoutcast = s;
        owner.trackInfoDescription = item.description;
        Audio594628.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
