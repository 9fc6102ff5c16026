/*
 * Positive-button handler for two dialogs. Action 0 deletes a saved profile from the shared
 * preferences. Any other action saves the tapped option as "flow_mode" and refreshes the settings
 * list.
 */
package app.handlers;

import android.app.Activity;
import android.content.DialogInterface;

import app.cache.CacheList;
import app.catalog.ProfileStore;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.ProfilesActivity;
import com.fennevan.pxtvplayer.ui.SettingsActivity;

import java.io.Serializable;

public final class ProfileDialogListener implements DialogInterface.OnClickListener {
	public final int action;
	public final Activity activity;
	public final Serializable payload;
	public ProfileDialogListener(Activity activity, Serializable payload, int action) {
		this.action = action;
		this.activity = activity;
		this.payload = payload;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.action) {
			case 0:
				ProfilesActivity profilesActivity = (ProfilesActivity) this.activity;
				CacheList entry = (CacheList) this.payload;
				ProfileStore ps = PXTVApp.instance.profileStore;
				// Each profile's values sit under keys suffixed with its index; index 3 uses "c3",
				// "d3", "u3", "p3" and "e3". All five keys are removed in one edit.
				int i = entry.index;
				synchronized (ps) {
					ps.prefs.edit()
						.remove("c" + i)
						.remove("d" + i)
						.remove("u" + i)
						.remove("p" + i)
						.remove("e" + i)
						.apply();
					// The active-index check runs under the same lock as the removal. If the
					// deleted profile was active, "active" becomes -1. The repository cache is
					// then cleared and the list redrawn.
					if (ps.prefs.getInt("active", -1) == i) {
						ps.prefs.edit().putInt("active", -1).apply();
					}
				}PXTVApp.instance.repository.clearCache();
				profilesActivity.refreshList();
				break;
			default:
				SettingsActivity settingsActivity = (SettingsActivity) this.activity;
				String[] values = (String[]) this.payload;
				ProfileStore store = PXTVApp.instance.repository.prefs;
				// which is the index of the tapped item in the array. A null entry is stored as
				// "default".
				String newMode = values[which];
				if (newMode == null) newMode = "default";
				store.prefs.edit().putString("flow_mode", newMode).apply();
				settingsActivity.refreshOptions();
		}
	}
}
