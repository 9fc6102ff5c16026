/*
 * Installs the PIN check on the dialog's positive button once the dialog is shown, since the
 * button does not exist before then. A listener set directly on the button replaces the dialog's
 * automatic dismiss, so a wrong PIN keeps the dialog open.
 */
package app.handlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;

public final class PinDialogShowListener
implements DialogInterface.OnShowListener {
    public final BlockedCategoriesActivity activity;
    public final AlertDialog dialog;
    public final EditText pinField;

    public PinDialogShowListener(AlertDialog alertDialog, EditText editText, BlockedCategoriesActivity blockedCategoriesActivity) {
        this.activity = blockedCategoriesActivity;
        this.dialog = alertDialog;
        this.pinField = editText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PinConfirmListener(dialog, this.pinField, this.activity));
    }
}
