/*
 * Shows the item without track details. Unlike the track-info callback, it calls access$5100
 * before filling the fields. It sets the item's title and description, empties every track field,
 * calls access$4700, sets ready and shows dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594666$18 implements Runnable {
    final Audio594666 owner;
    final AudioItem val$item;

    Audio594666$18(Audio594666 audio594666, AudioItem audioItem) {
        this.owner = audio594666;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio594666.access$4900(this.owner);
        Audio594666.access$5100(this.owner);
        this.owner.itemName = this.val$item.title;
        String str = "";
        this.owner.trackAlbum = str;
        this.owner.trackArtist = str;
        this.owner.trackName = str;
        this.owner.trackExtra = str;
        this.owner.itemDescription = this.val$item.description;
        Audio594666.access$4700(this.owner);
        this.owner.ready = true;
        this.owner.showDialog(2);
    }
}
