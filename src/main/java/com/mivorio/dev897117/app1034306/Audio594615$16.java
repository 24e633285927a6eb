/*
 * Listener tied to one item: a loaded stream is handed to the outer object together with that
 * item. An error description is stored in lastErrorMessage only for codes -3 and -1. Any other
 * error code leaves lastErrorMessage as it was.
 */
package com.mivorio.dev897117.app1034306;

        final class Audio594615$16 implements StreamInfoTask.ItemListener {
            final Audio594615 outer;
            final AudioItem item;

            Audio594615$16(Audio594615 audio, AudioItem audioItem) {
                this.outer = audio;
                this.item = audioItem;
            }

            @Override
            public final void onLoaded(TrackInfo2 stream) {
                Audio594615.access$3100(this.outer, this.item, stream);
            }

            @Override
            public final void onError(String description, int code) {
                if (code == -3 || code == -1) {
                    this.outer.lastErrorMessage = description;
                }
            }
        }
