package com.mivorio.dev897117.app1034306;

final class Audio594668$17 implements TrackInfoListener {
	final Audio594668 audio;
	final AudioItem audioItem;
	
	Audio594668$17(Audio594668 activity, AudioItem audioitem) {
        audio = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Swaps dialog 3 for dialog 2 once info arrives. Title and description always come from
        // the item; a null result blanks artist, album and year.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.infoTitle = audioItem.title;
        if(trackinfo != null){
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else{
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = audioItem.description;
        audio.updateTrackInfo();
        // The loaded flag is set only after the fields are filled.
        audio.trackInfoLoaded = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);
    }
}
