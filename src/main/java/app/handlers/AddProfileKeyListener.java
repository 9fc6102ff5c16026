package app.handlers;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;

public final class AddProfileKeyListener
implements View.OnKeyListener {
    public final AddProfileActivity activity;
    public final EditText inputField;

    public AddProfileKeyListener(AddProfileActivity addProfileActivity, EditText editText) {
        this.activity = addProfileActivity;
        this.inputField = editText;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Reacts only to key-up of DPAD center, Enter or numpad Enter; everything else
        // returns false so default handling continues.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        activity.showKeyboard(this.inputField);
        return true;
    }
}
