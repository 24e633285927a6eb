/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev897117.app1034306;

import android.widget.Toast;

final class Audio594670$19 implements Runnable {
				final Audio594670 activity;
				
				Audio594670$19 (Audio594670 activity) {
					this.activity = activity;
				}
				
				@Override
				public final void run() {
					activity.removeDialog(3);
					Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
