package m2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Meant to be posted after the view is attached, when focus and keyboard requests can take effect.
 */
public final class FocusKeyboardTask implements Runnable {
    public FocusKeyboardTask(EditText view, InputMethodManager imm, int flags) {
      this.mode = flags; this.view = view;
      this.inputMethod = imm;
    }

    @Override
    public final void run() {
        // Mode 0 focuses the view and shows the keyboard; any other mode only re-shows it while focused
        switch (mode) { case 0:
            View view; InputMethodManager imm;

            view = this.view;
            imm = this.inputMethod;
            try { view.requestFocus();
                imm.restartInput(view);
                // Flag 1 is SHOW_IMPLICIT. Errors from the view or the input method are ignored so
                // a keyboard request cannot crash the caller.
                imm.showSoftInput(view, 1); } catch (Throwable ignored) {} break;
        default:
            view = this.view;
            imm = this.inputMethod;
            // Does nothing if focus has moved away, so the keyboard is not forced onto another
            // field.
            try { if (view.hasFocus()) {
                    imm.restartInput(view);
                    // Flag 2 is SHOW_FORCED, which shows the keyboard even where an implicit
                    // request would be ignored.
                    imm.showSoftInput(view, 2); }}catch (Throwable ignored) { }
        } }

    public final InputMethodManager inputMethod;
    public final View view;
    public final int mode;
}
