/*
 * One click handler shared by three screens. The action code decides which activity type and
 * argument type are cast: 0 shows the keyboard for an EditText on the add-profile screen, 1 runs a
 * Runnable on the home screen, and any other value selects a season on the series screen.
 */
package app.handlers;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import app.util.ToastHelper;

public final class ClickListener implements View.OnClickListener {
	public final int action;
	public final Activity activity;
	public final Object argument;
	public ClickListener(Activity activity, Object argument, int action) {
		this.action = action;
		this.activity = activity;
		this.argument = argument;
	}
	@Override
	public final void onClick(View v) {
		// The casts are unchecked, so an activity or argument that doesn't match the action throws
		// ClassCastException at click time.
		switch (this.action) {
			case 0:
				AddProfileActivity addProfileActivity = (AddProfileActivity) activity;
				EditText edit = (EditText) argument;
				addProfileActivity.showKeyboard(edit);
				break;
			case 1:
				HomeActivity homeActivity = (HomeActivity) activity;
				Runnable action = (Runnable) argument;
				// Anything the runnable throws is caught and shown as a toast with describeError's
				// text, so the click never propagates an exception.
				try {
					action.run();
				}catch (Throwable t) {
					ToastHelper.show(homeActivity, HomeActivity.describeError(t));
				}break;
			default:
				SeriesActivity seriesActivity = (SeriesActivity) activity;
				Integer seasonNumber = (Integer) argument;
				seriesActivity.selectSeason(seasonNumber);
		}
	}
}
