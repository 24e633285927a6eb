/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be loaded,
 * using the outer object as the toast's Context.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

        final class Audio594615$19 implements Runnable {
            final Audio594615 outer;

            Audio594615$19(Audio594615 audio) {
                this.outer = audio;
            }

            @Override
            public final void run() {
                this.outer.removeDialog(3);
                Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
