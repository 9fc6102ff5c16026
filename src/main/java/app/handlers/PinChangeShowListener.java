package app.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fennevan.pxtvplayer.ui.SettingsActivity;

/**
 * Installs the PIN-change handler once the dialog is shown.
 */
public final class PinChangeShowListener implements DialogInterface.OnShowListener {
    public final SettingsActivity host;
    public final AlertDialog dialog;
    public final EditText firstInput;
    public final EditText secondInput;

    public PinChangeShowListener(SettingsActivity host, AlertDialog dialog, EditText firstInput, EditText secondInput) {
        this.host = host;
        this.dialog = dialog;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override
    public void onShow(DialogInterface d) {
        // getButton returns null before show, hence this listener. Replacing the positive
        // button's listener keeps the dialog open after a failed check.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(this.host, this.firstInput, this.secondInput, this.dialog, 0));
    }
}
