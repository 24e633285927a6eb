/*
 * Fills the activity's track info from the AudioItem alone: after removing dialog 3 it takes the
 * title and description from the item, clears artist, album, year and comment, marks the info
 * pending and shows dialog 2. It matches the null-TrackInfo case of Audio594623$17, except that
 * access$5100 runs before the fields are set rather than after.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594623$18 implements Runnable {
   final Audio594623 this$0;
   final AudioItem val$audioItem;

   Audio594623$18(Audio594623 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio594623.access$4900(this.this$0);
      Audio594623.access$5100(this.this$0);
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoComment = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      Audio594623.access$4700(this.this$0);
      this.this$0.trackInfoPending = true;
      this.this$0.showDialog(2);
   }
}
