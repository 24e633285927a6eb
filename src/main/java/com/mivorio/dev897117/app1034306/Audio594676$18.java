package com.mivorio.dev897117.app1034306;

final class Audio594676$18 implements Runnable {
    final Audio594676 audio;
    final AudioItem item;

    Audio594676$18(Audio594676 audio594676, AudioItem audioItem) {
        audio = audio594676;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the track-info callback, this calls prepareTrackInfoDialog before filling the
        // fields and leaves artist, album and year blank.
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
