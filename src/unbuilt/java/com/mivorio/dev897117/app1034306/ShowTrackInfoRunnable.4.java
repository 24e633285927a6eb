/*
 * Resets the owner's track info fields to the item's title and description with all other fields
 * blank, then shows dialog 2 after closing dialog 3.
 */
package com.mivorio.dev897117.app1034306;

final class ShowTrackInfoRunnable
      implements Runnable
{
    final Audio594677 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio594677 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.removeLyricsViewIfAdded();
        owner.removeTrackInfo();
        owner.trackInfoTitle = item.title;
        // Blanked so that values from a previously shown track don't appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.addLyricsViewIfNeeded();
        // Set before showDialog so the flag is already true when the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
