package com.mivorio.dev897117.app1034306;

/**
 * Shows the details dialog using only the item's own title and description; artist, album, year
 * and extra are blank.
 */
final class Audio594672$18 implements Runnable {
    final Audio594672 audio;
    final AudioItem item;

    Audio594672$18(final Audio594672 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio594672.access$4900(audio);
        Audio594672.access$5100(audio);
        audio.detailsTitle = item.title;
        audio.detailsArtist = "";
        audio.detailsAlbum = "";
        audio.detailsYear = "";
        audio.detailsExtra = "";
        audio.detailsDescription = item.description;

        Audio594672.access$4700(audio);

        audio.detailsReady = true;

        audio.showDialog(2);
    }
}
