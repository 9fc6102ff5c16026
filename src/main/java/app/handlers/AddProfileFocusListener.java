/*
 * When the watched view gains focus in touch mode, this schedules a CallbackRunnable in mode 12 on
 * that view about 100 ms later. Focus gained outside touch mode, or focus lost, does nothing.
 */
package app.handlers;

import android.view.View;
import android.widget.EditText;

import app.tasks.CallbackRunnable;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;

public final class AddProfileFocusListener implements View.OnFocusChangeListener {
	public final AddProfileActivity activity;
	public final EditText editText;
	public AddProfileFocusListener(AddProfileActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}
	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus && view.isInTouchMode()) {
			view.postDelayed(new CallbackRunnable(activity, editText, 12), 100L);
		}
	}
}
