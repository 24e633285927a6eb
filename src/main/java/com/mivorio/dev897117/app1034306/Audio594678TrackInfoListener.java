/*
 * Callback bound at construction to one owner and one AudioItem. When the lookup reports back, it
 * works entirely through the owner's fields and dialog methods. The info dialog is prepared and
 * shown only after every field, including the cleared comment, has been set.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Replaces the owner's track-info fields with the fetched info, then swaps dialog 3 for dialog 2.
 */
final class Audio594678TrackInfoListener implements TrackInfoListener
{

   Audio594678TrackInfoListener (Audio594678 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   final Audio594678 owner;
   
   final AudioItem item;
   
@Override
public final void onTrackInfo(TrackInfo info)
    {
      owner.removeDialog (Audio594678.DIALOG_GETTING_TRACK_INFO);
      owner.clearTrackInfo ();
      // Title and description come from the item given at construction, whether or not info
      // arrived.
      owner.infoTitle = item.title;
      // Null info blanks these fields, so values from an earlier track are not shown.
      if (info != null)
      {
         owner.infoArtist = info.artist;
         owner.infoAlbum = info.album;
         owner.infoYear = info.year;
      }
      else
      {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoYear = "";
      }
      owner.infoComment = "";
      owner.infoDescription = item.description;
      
      owner.updateTrackInfo();
      owner.trackInfoShown = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog (Audio594678.DIALOG_TRACK_INFO);
    }
}
