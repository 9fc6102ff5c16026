package app.handlers;

import android.view.View;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;

/**
 * Action 0 closes the screen without submitting; any other value submits the form.
 */
public final class AddProfileClickListener implements View.OnClickListener {
   public final int action;
   public final AddProfileActivity activity;

   public AddProfileClickListener(AddProfileActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.action) {
         case 0:
            AddProfileActivity activity = this.activity;
            activity.finish();
            break;
         default:
            AddProfileActivity activity2 = this.activity;
            activity2.submit();
      }
   }
}
