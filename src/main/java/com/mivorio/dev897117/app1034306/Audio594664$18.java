/*
 * Runnable that opens the info dialog for one item without any track details: closes dialog 3,
 * fills title and description from the item, marks the info ready and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594664$18
implements Runnable {
    final Audio594664 activity;
    final AudioItem item;

    Audio594664$18(Audio594664 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Fills the same fields as the track info callback, but leaves artist, album, year and
     * comment blank.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio594664.access$4900(this.activity);
        // Here access$5100 runs before the info fields are written, whereas the track info
        // callback calls it after setting infoReady.
        Audio594664.access$5100(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio594664.access$4700(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
