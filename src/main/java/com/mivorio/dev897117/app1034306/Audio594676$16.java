package com.mivorio.dev897117.app1034306;

final class Audio594676$16 implements StreamInfoTask.ItemListener {
    final Audio594676 audio;
    final AudioItem item;

    Audio594676$16(Audio594676 paramAudio594676, AudioItem paramAudioItem) {
        audio = paramAudio594676;
        item = paramAudioItem;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 paramLoadResult) {
        // The result goes to handleLoadResult with the item captured when this callback was
        // created.
        audio.handleLoadResult(item, paramLoadResult);
    }
    
    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if ((paramInt == -3)
                || (paramInt == -1))
            audio.streamErrorMessage = paramString;
    }
}
