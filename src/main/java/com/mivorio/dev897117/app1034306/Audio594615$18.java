/*
 * Runnable bound to the outer object and one item. It runs the same steps as the track-info
 * listener, except that access$5100 is called before the fields are written rather than after. Its
 * caller is not shown.
 */
package com.mivorio.dev897117.app1034306;

        /**
         * Fallback that shows the info dialog with only the item's title and description, clearing
         * every other field.
         */
        final class Audio594615$18 implements Runnable {
            final Audio594615 outer;
            final AudioItem item;

            Audio594615$18(Audio594615 audio, AudioItem audioItem) {
                this.outer = audio;
                this.item = audioItem;
            }

            @Override
            public final void run() {
                this.outer.removeDialog(3);
                Audio594615.access$4900(this.outer);
                Audio594615.access$5100(this.outer);
                // Only title and description come from the item, so an item without them leaves
                // these fields holding whatever the item holds.
                this.outer.infoTitle = this.item.title;
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoDetails = "";
                this.outer.infoComment = "";
                this.outer.infoDescription = this.item.description;
                Audio594615.access$4700(this.outer);
                // The shown flag is set before showDialog(2), matching the track-info path.
                this.outer.infoDialogShown = true;
                this.outer.showDialog(2);
            }
        }
