/*
 * Load callback for one AudioItem: onLoaded hands the result and the item to
 * Audio594671.access$3100, and onMessage keeps the text as lastErrorMessage only for codes -3 and
 * -1.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594671$16
    implements DownloadManager.LoadCallback
{

    @Override
    public final void onLoaded(LoadResult result)
    {
        Audio594671.access$3100(audio, item, result);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        if (i == -3 || i == -1)
            audio.lastErrorMessage = s;
    }

    final Audio594671 audio;

    final AudioItem item;

    Audio594671$16(Audio594671 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
