package com.mivorio.dev897117.app1034306;

final class Audio594652$16 implements StreamInfoTask.ItemListener {
  final Audio594652 this$0;
  final AudioItem item;

  Audio594652$16(Audio594652 audio594652, AudioItem audioItem) {
    this$0 = audio594652;
    item = audioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 result) {
    Audio594652.access$3100(this$0, item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only statuses -3 and -1 store the url. Any other status leaves errorMessage unchanged.
    if ((code == -3) || (code == -1)) {
      this$0.errorMessage = url;
    }
  }
}
