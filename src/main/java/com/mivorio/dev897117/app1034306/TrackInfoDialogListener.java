/*
 * Receives the track info lookup result for an item and shows it in the activity's dialog 2 after
 * removing dialog 3. Title and description come from the item, while artist, album and year come
 * from the result when there is one.
 */
package com.mivorio.dev897117.app1034306;

final class TrackInfoDialogListener
    implements TrackInfoListener
{

    final Audio594619 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio594619 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio594619.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        // A null result clears artist, album and year so that values from an earlier track never
        // show in the dialog.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment field is cleared whether or not a result arrived, and the description always
        // comes from the item rather than the lookup.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio594619.fillTrackInfoDialog(activity);
        activity.trackInfoShown = true;
        // The activity's pending track info request is cancelled before the dialog is shown.
        Audio594619.cancelTrackInfoRequest(activity);
        activity.showDialog(2);
    }
}
