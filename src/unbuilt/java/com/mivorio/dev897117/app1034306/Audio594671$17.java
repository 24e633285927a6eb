/*
 * Fills the info fields of Audio594671 for one item and swaps dialog 3 for dialog 2. Title and
 * description come from the item; artist, album and genre come from trackinfo, or are empty
 * strings when it is null. The comment is always cleared.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594671$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio594671.access$4900(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio594671.access$4700(audio);
        audio.infoDialogPending = true;
        Audio594671.access$5100(audio);
        audio.showDialog(2);
    }

    final Audio594671 audio;
    final AudioItem item;

    Audio594671$17(Audio594671 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
