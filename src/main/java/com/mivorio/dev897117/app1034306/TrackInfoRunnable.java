package com.mivorio.dev897117.app1034306;

/**
 * Shows dialog 2 with only the item's title and description. Here the dialog is prepared before
 * the fields are set.
 */
final class TrackInfoRunnable implements Runnable
{

   TrackInfoRunnable (Audio594678 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   final Audio594678 owner;
   
   final AudioItem item;
   
@Override
public final void run()
    {
      owner.removeDialog (Audio594678.DIALOG_GETTING_TRACK_INFO);
      owner.clearTrackInfo ();
      owner.prepareTrackInfoDialog ();
      {
         owner.infoTitle = item.title;
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoYear = "";
         owner.infoComment = "";
         owner.infoDescription = item.description;
         
         owner.updateTrackInfo();
         owner.trackInfoShown = true;
         owner.showDialog (Audio594678.DIALOG_TRACK_INFO);
      }
    }
}
