/*
 * Fills the outer object's info fields when track info arrives for one item, then shows dialog 2.
 * Dialog 3 is removed and access$4900 is called before any field is written. The title and
 * description always come from the item, and the comment is always cleared. infoDialogShown is set
 * before access$5100 runs and before showDialog(2).
 */
package com.mivorio.dev897117.app1034306;

        final class Audio594615$17 implements TrackInfoListener {
            final Audio594615 outer;
            final AudioItem item;

            Audio594615$17(Audio594615 audio, AudioItem audioItem) {
                this.outer = audio;
                this.item = audioItem;
            }

            @Override
            public final void onTrackInfo(TrackInfo info) {
                // Dialog 3 is removed first, so it is not left open behind dialog 2.
                this.outer.removeDialog(3);
                Audio594615.access$4900(this.outer);
                this.outer.infoTitle = this.item.title;
                // Without track info, artist, album and details become empty strings so no value
                // from an earlier item remains. Title and description always come from the item.
                if (info != null) {
                    this.outer.infoArtist = info.artist;
                    this.outer.infoAlbum = info.album;
                    this.outer.infoDetails = info.year;
                } else {
                    this.outer.infoArtist = "";
                    this.outer.infoAlbum = "";
                    this.outer.infoDetails = "";
                }
                this.outer.infoComment = "";
                this.outer.infoDescription = this.item.description;
                Audio594615.access$4700(this.outer);
                this.outer.infoDialogShown = true;
                Audio594615.access$5100(this.outer);
                this.outer.showDialog(2);
            }
        }
