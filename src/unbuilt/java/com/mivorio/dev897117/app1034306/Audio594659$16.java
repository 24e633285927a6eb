/*
 * Receives the result of a StreamInfoTask item lookup for one AudioItem, passing loaded track info
 * to Audio594659.access$3100 and keeping the text of some failures on the Audio594659 instance.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594659$16 implements StreamInfoTask.ItemListener {

    final Audio594659 audio;

    final AudioItem item;

    Audio594659$16(Audio594659 audio594659, AudioItem audioItem) {
        this.audio = audio594659;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        Audio594659.access$3100(this.audio, this.item, trackInfo2);
    }

    @Override
    public final void onFailed(String str, int i) {
        // Only failure codes -3 and -1 store the string in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
