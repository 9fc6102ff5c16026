/*
 * Click handler for the add-profile screen. The behaviour is chosen by an integer given at
 * construction: action 0 closes the activity, and any other value submits the form.
 */
package app.handlers;

import android.view.View;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;

public final class AddProfileClickListener implements View.OnClickListener {
   public final int action;
   public final AddProfileActivity activity;

   public AddProfileClickListener(AddProfileActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Only 0 is special, so negative or unknown codes also submit.
      switch (this.action) {
         case 0:
            activity.finish();
            break;
         default:
            activity.submit();
      }
   }
}
