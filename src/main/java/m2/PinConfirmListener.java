/*
 * Checks a typed PIN when the dialog button is clicked: a match with the stored parental PIN runs
 * the success callback, anything else only shows an error toast.
 */
package m2;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fennevan.pxtvplayer.PXTVApp;

import app.util.ToastHelper;

public final class PinConfirmListener implements DialogInterface.OnClickListener {
  public PinConfirmListener(EditText pinField, Runnable onSuccess, Activity activity) {
      this.pinField = pinField; this.onSuccess = onSuccess;
      this.activity = activity; }

  public final EditText pinField;
  public final Runnable onSuccess;
  public final Activity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // With no PIN saved under this key, the default "0000" is compared.
    String storedPin = PXTVApp.instance.repository.prefs.prefs
        .getString("parental_pin", "0000");

    // The comparison is exact, so stray whitespace typed into the field makes it fail.
    if (storedPin.equals(this.pinField.getText().toString())) {
      this.onSuccess.run();
    } else {
      ToastHelper.show(this.activity, "PIN incorreto."); }
  }
}
