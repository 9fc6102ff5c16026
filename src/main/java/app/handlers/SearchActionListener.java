package app.handlers;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.SearchActivity;

public final class SearchActionListener implements TextView.OnEditorActionListener {
	public final int action;
	public final Activity activity;
	public SearchActionListener(Activity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Action 0 or 1 moves to the next input on NEXT, and action 2 submits on DONE. Any other
		// action belongs to the search screen.
		switch (this.action) {
			case 0:
				AddProfileActivity a0 = (AddProfileActivity) activity;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					a0.userInput.requestFocus();
					a0.showKeyboard(a0.userInput);
					return true;
				}return false;
			case 1:
				AddProfileActivity a1 = (AddProfileActivity) activity;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					a1.passwordInput.requestFocus();
					a1.showKeyboard(a1.passwordInput);
					return true;
				}return false;
			case 2:
				AddProfileActivity a2 = (AddProfileActivity) activity;
				int NONE_2 = AddProfileActivity.NONE;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					a2.submit();
					return true;
				}return false;
			default:
				SearchActivity a3 = (SearchActivity) activity;
				// Every editor action on the search screen is consumed. Focus moves to the grid
				// only when there are results.
				if (!a3.results.isEmpty()) a3.resultGrid.requestFocus();
		}return true;
	}
}
