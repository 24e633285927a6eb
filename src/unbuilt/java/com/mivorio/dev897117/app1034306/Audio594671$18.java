/*
 * Swaps dialog 3 for dialog 2 like the track info callback, but without track info: only the
 * item's title and description are set, and artist, album, genre and comment are emptied.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594671$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio594671.access$4900(audio);
        Audio594671.access$5100(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio594671.access$4700(audio);
        audio.infoDialogPending = true;
        audio.showDialog(2);
    }

    final Audio594671 audio;

    final AudioItem item;

    Audio594671$18(Audio594671 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
