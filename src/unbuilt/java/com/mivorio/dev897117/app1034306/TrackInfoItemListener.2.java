/*
 * Holds one screen and one item, both fixed at construction, and hands each loaded TrackInfo2 to
 * that screen's showTrackInfo along with the item; errors only update the screen's lastBadHtml
 * field.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Passes stream track info and bad responses from StreamInfoTask to the activity for one item.
 */
final class TrackInfoItemListener implements StreamInfoTask.ItemListener {
    final Audio594640 audio;
    final AudioItem item;
    TrackInfoItemListener(Audio594640 nAudio, AudioItem nItem) {
        audio = nAudio;
        item = nItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }


    @Override
    public final void onError(String html, int returnCode) {
        // Only these two return codes keep the response text.
        if (returnCode == -3 || returnCode == -1) {
            // Any other return code leaves the previously stored text unchanged.
            audio.lastBadHtml = html;
        }
    }

}
