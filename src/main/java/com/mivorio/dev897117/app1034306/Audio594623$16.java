/*
 * Listener for a StreamInfoTask: a loaded TrackInfo2 is passed, together with the AudioItem this
 * listener was created for, to Audio594623.access$3100, and an error stores its message on the
 * activity.
 */
package com.mivorio.dev897117.app1034306;

final class Audio594623$16 implements StreamInfoTask.ItemListener {
   final Audio594623 this$0;
   final AudioItem val$audioItem;

   Audio594623$16(Audio594623 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$audioItem = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 result) {
      Audio594623.access$3100(this.this$0, this.val$audioItem, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message as loadErrorMessage. Other error codes are
      // ignored.
      if(code == -3 || code == -1) {
         this.this$0.loadErrorMessage = message;
      }

   }
}
