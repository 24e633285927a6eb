package com.mivorio.dev897117.app1034306;

final class Audio594649$18 implements Runnable {
   final Audio594649 activity;
   final AudioItem item;

   Audio594649$18(Audio594649 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same fields as the track-info path, but the description and type come from the item and
      // every text field is left empty.
      this.activity.removeDialog(3);
      Audio594649.access$4900(this.activity);
      Audio594649.access$5100(this.activity);
      this.activity.dialogDescription = this.item.description;
      this.activity.dialogTitle = "";
      this.activity.dialogArtist = "";
      this.activity.dialogAlbum = "";
      this.activity.dialogShoutcast = "";
      this.activity.dialogType = this.item.type;
      Audio594649.access$4700(this.activity);
      this.activity.dialogReady = true;
      this.activity.showDialog(2);
   }
}
