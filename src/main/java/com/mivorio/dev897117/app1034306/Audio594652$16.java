package com.mivorio.dev897117.app1034306;

final class Audio594652$16 implements StreamInfoTask.ItemListener {
  final Audio594652 this$0;
  final AudioItem item;

  Audio594652$16(Audio594652 paramAudio594652, AudioItem paramAudioItem) {
    this$0 = paramAudio594652;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2) {
    Audio594652.access$3100(this$0, item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only statuses -3 and -1 store the message. Any other status leaves errorMessage unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.errorMessage = paramString;
    }
  }
}
