package com.mivorio.dev897117.app1034306;

final class Audio594649$17 implements TrackInfoListener {
   final Audio594649 activity;
   final AudioItem item;

   Audio594649$17(Audio594649 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio594649.access$4900(this.activity);
      this.activity.dialogDescription = this.item.description;
      // Without track info, the title, artist and album are left empty. The Shoutcast
      // status is always empty, and dialogReady is set before showDialog(2).
      if(info != null) {
         this.activity.dialogTitle = info.title;
         this.activity.dialogArtist = info.artist;
         this.activity.dialogAlbum = info.album;
      } else {
         this.activity.dialogTitle = "";
         this.activity.dialogArtist = "";
         this.activity.dialogAlbum = "";
      }

      this.activity.dialogShoutcast = "";
      this.activity.dialogType = this.item.type;
      Audio594649.access$4700(this.activity);
      this.activity.dialogReady = true;
      Audio594649.access$5100(this.activity);
      this.activity.showDialog(2);
   }
}
