/*
 * Shows track info for one AudioItem without a lookup result: it closes dialog 3, fills title and
 * description from the item, leaves the other fields empty and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594659$18 implements Runnable {

    final Audio594659 audio;

    final AudioItem item;

    Audio594659$18(Audio594659 audio594659, AudioItem audioItem) {
        this.audio = audio594659;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio594659.access$4900(this.audio);
        Audio594659.access$5100(this.audio);
        // The fields are written after access$4900 and access$5100 have run, and access$4700 runs
        // once they are set.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio594659.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
