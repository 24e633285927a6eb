/*
 * Track-info callback for one owner and item. It removes dialog 3 and calls access$4900. It then
 * fills the owner's fields from the item and from ti, using empty strings when ti is null, and
 * clears trackExtra. Finally it calls access$4700, sets ready, calls access$5100 and shows dialog
 * 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594666$17 implements TrackInfoListener {
    final Audio594666 owner;
    final AudioItem val$item;

    Audio594666$17(Audio594666 audio594666, AudioItem audioItem) {
        this.owner = audio594666;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(3);
        Audio594666.access$4900(this.owner);
        this.owner.itemName = this.val$item.title;
        if (ti == null) {
            Audio594666 audio594666 = this.owner;
            String str = "";
            this.owner.trackAlbum = str;
            audio594666.trackArtist = str;
            this.owner.trackName = str;
        } else {
            this.owner.trackName = ti.title;
            this.owner.trackArtist = ti.artist;
            this.owner.trackAlbum = ti.album;
        }
        this.owner.trackExtra = "";
        this.owner.itemDescription = this.val$item.description;
        Audio594666.access$4700(this.owner);
        this.owner.ready = true;
        Audio594666.access$5100(this.owner);
        this.owner.showDialog(2);
    }
}
