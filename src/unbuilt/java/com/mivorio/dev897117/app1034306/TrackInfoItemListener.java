/*
 * Passes a fetched result on to Audio594629.showTrackInfo for the stored item; on error it keeps
 * the error string in owner.lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoItemListener implements TrackInfoFetcher.ItemListener {

    final AudioItem item;
    final Audio594629 owner;

    TrackInfoItemListener(Audio594629 audio594629, AudioItem audioitem) {
        owner = audio594629;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        Audio594629.showTrackInfo(owner, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {

        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
