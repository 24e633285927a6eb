/*
 * Callback that, when track info for one item arrives, removes dialog 3, fills the activity's
 * trackInfo fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594631$17 implements TrackInfoListener {

  Audio594631$17(Audio594631 audio, AudioItem audioItem) {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio594631.access$4900(activity);
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set empty so values from
    // an earlier item are not shown.
    if(trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio594631.access$4700(activity);
    activity.showingTrackInfo = true;
    Audio594631.access$5100(activity);
    activity.showDialog(2);
  }

  final Audio594631 activity;
  final AudioItem item;
}
