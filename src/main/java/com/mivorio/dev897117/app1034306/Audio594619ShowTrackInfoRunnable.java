/*
 * Holds one activity and one AudioItem and, when run, swaps dialog 3 for dialog 2 showing that
 * item's title and description, with the artist, album, year and comment fields set to empty
 * strings.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594619ShowTrackInfoRunnable
    implements Runnable
{

    final Audio594619 activity;
    final AudioItem item;

    Audio594619ShowTrackInfoRunnable(Audio594619 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the title and description. The tag fields are cleared and any pending
        // request is cancelled first.
        activity.removeDialog(3);
        Audio594619.prepareTrackInfoDialog(activity);
        Audio594619.cancelTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio594619.fillTrackInfoDialog(activity);
        // Set before showDialog(2), so the flag is already true when the dialog is created and
        // prepared.
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
