package m2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Meant to be posted after the view is attached, when focus and keyboard requests can take effect.
 */
public final class FocusKeyboardTask implements Runnable {
    public FocusKeyboardTask(EditText view, InputMethodManager imm, int mode) {
      this.mode = mode; this.view = view;
      this.inputMethod = imm;
    }

    @Override
    public final void run() {
        // Mode 0 focuses the view and shows the keyboard; any other mode only re-shows it while focused
        switch (mode) { case 0:
            try { view.requestFocus();
                inputMethod.restartInput(view);
                // Errors from the view or the input method are ignored so
                // a keyboard request cannot crash the caller.
                inputMethod.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT); } catch (Throwable ignored) {} break;
        default:
            // Does nothing if focus has moved away, so the keyboard is not forced onto another
            // field.
            try { if (view.hasFocus()) {
                    inputMethod.restartInput(view);
                    // SHOW_FORCED shows the keyboard even where an implicit
                    // request would be ignored.
                    inputMethod.showSoftInput(view, InputMethodManager.SHOW_FORCED); }}catch (Throwable ignored) { }
        } }

    public final InputMethodManager inputMethod;
    public final View view;
    public final int mode;
}
