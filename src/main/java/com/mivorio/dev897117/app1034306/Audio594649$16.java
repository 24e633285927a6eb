/*
 * Receives stream-info results for one item: a loaded result goes with the item to
 * Audio594649.access$3100, while an error with code -3 or -1 stores its message in the activity's
 * errorMessage.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594649$16 implements StreamInfoTask.ItemListener {
   final Audio594649 activity;
   final AudioItem item;

   Audio594649$16(Audio594649 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Any other error code leaves errorMessage unchanged.
      if(code == -3) {
         this.activity.errorMessage = message;
      } else if(code == -1) {
         this.activity.errorMessage = message;
      }

   }

   @Override
   public final void onLoaded(TrackInfo2 result) {
      Audio594649.access$3100(this.activity, this.item, result);
   }
}
