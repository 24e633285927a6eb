/*
 * Handles the track info result for one item: it removes dialog 3, fills the activity's info
 * fields from the item and the result, sets showingTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594652$17 implements TrackInfoListener {
  final Audio594652 this$0;
  final AudioItem item;

  Audio594652$17(Audio594652 audio594652, AudioItem audioItem) {
    this$0 = audio594652;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio594652.access$4900(this$0);
    this$0.infoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoYear = trackInfo.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // The comment is always cleared, while title and description come from the item itself.
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    Audio594652.access$4700(this$0);
    this$0.showingTrackInfo = true;
    Audio594652.access$5100(this$0);
    this$0.showDialog(2);
  }
}
