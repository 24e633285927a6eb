package com.mivorio.dev897117.app1034306;

final class ShowDialogRunnable implements Runnable {
    final Audio594653 outer;
    final AudioItem item;

    ShowDialogRunnable(Audio594653 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the info dialog with title and description only. Unlike TrackInfoDialogCallback,
     * prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.restoreTrackInfoDialog();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        outer.restoreTrackInfoStrings();
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }
}
