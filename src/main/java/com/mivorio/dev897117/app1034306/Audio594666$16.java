/*
 * Item listener bound to one owner and item. A successful load passes the item and its TrackInfo2
 * to the owner's access$3100. An error stores the message on the owner only for response codes -3
 * and -1; other codes are ignored.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594666$16 implements StreamInfoTask.ItemListener {
    final Audio594666 owner;
    final AudioItem val$item;

    Audio594666$16(Audio594666 audio594666, AudioItem audioItem) {
        this.owner = audio594666;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 lr) {
        Audio594666.access$3100(this.owner, this.val$item, lr);
    }

    @Override
    public final void onError(String errorMsg, int responseCode) {
        if (responseCode != -3) {
            if (responseCode != -1) {
                return;
            }
        }
        this.owner.errorMessage = errorMsg;
    }
}
