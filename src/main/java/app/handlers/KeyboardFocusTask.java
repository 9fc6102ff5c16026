/*
 * Runnable that brings up the soft keyboard for one EditText in one of two ways, chosen by mode.
 * Every exception is swallowed.
 */
package app.handlers;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyboardFocusTask implements Runnable {
	public final int mode;
	public final EditText editText;
	public final InputMethodManager inputManager;
	public KeyboardFocusTask(EditText editText, InputMethodManager inputManager, int mode) {
		this.mode = mode;
		this.editText = editText;
		this.inputManager = inputManager;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			// Mode 0 takes focus itself, restarts the field's input connection and then makes an
			// implicit show request.
			case 0:
				try {
					this.editText.requestFocus();
					this.inputManager.restartInput(this.editText);
					this.inputManager.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
				}catch (Throwable ignored) {}
				break;
			default:
				try {
					// Other modes act only if the field already has focus. A forced show that
					// returns false falls back to toggleSoftInput.
					if (this.editText.hasFocus()) {
						this.inputManager.restartInput(this.editText);
						if (!this.inputManager.showSoftInput(this.editText, InputMethodManager.SHOW_FORCED)) {
							this.inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					}
				}catch (Throwable ignored) {}
		}
	}
}
