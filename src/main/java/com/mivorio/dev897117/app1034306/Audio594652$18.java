/*
 * Fills the info fields from the item alone and leaves artist, album, year and comment blank. It
 * then removes dialog 3 and shows dialog 2, as a null result does in Audio594652$17, but calls
 * access$5100 before the fields are set rather than after.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594652$18 implements Runnable {
  final Audio594652 this$0;
  final AudioItem item;

  Audio594652$18(Audio594652 audio594652, AudioItem audioItem) {
    this$0 = audio594652;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio594652.access$4900(this$0);
    Audio594652.access$5100(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    Audio594652.access$4700(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
