/*
 * Editor-action handler for the add-profile form's three fields and for the search box, picked by
 * action. On Next, 0 moves focus and keyboard from the code field to the user field, and 1 moves
 * them from the user field to the password field. On Done, 2 submits. Other values move focus to
 * the results grid.
 */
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
		switch (this.action) {
			case 0:
				AddProfileActivity codeForm = (AddProfileActivity) activity;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					codeForm.userInput.requestFocus();
					codeForm.showKeyboard(codeForm.userInput);
					return true;
				}return false;
			case 1:
				AddProfileActivity userForm = (AddProfileActivity) activity;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					userForm.passwordInput.requestFocus();
					userForm.showKeyboard(userForm.passwordInput);
					return true;
				}return false;
			case 2:
				AddProfileActivity passwordForm = (AddProfileActivity) activity;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					passwordForm.submit();
					return true;
				}return false;
			default:
				SearchActivity searchActivity = (SearchActivity) activity;
				// This case always reports the action as handled. With no results, focus stays in
				// the search box.
				if (!searchActivity.results.isEmpty()) searchActivity.resultGrid.requestFocus();
		}return true;
	}
}
