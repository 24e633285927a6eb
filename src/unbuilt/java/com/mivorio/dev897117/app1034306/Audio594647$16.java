/*
 * Forwards a track-info fetch result for one item to its Audio594647 instance; on an error with
 * code -3 or -1 it keeps the returned HTML in lastBadHtml, and ignores other codes.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594647$16 implements TrackInfoFetcher.ItemListener
{
    final Audio594647 audio;
    final AudioItem item;

    Audio594647$16(final Audio594647 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 track) {
        this.audio.onTrackInfoReady(this.item, track);
    }

    @Override
    public final void onError(String html, int error) {
        if ((error == -3) || (error == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
