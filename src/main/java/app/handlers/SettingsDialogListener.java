/*
 * Handles dialog button clicks on the settings and blocked-categories screens, chosen by kind.
 * Kinds 0 and 1 change the profile store under its lock and update the repository. They then
 * restart at HomeActivity and finish the settings screen. Any other kind only finishes the
 * blocked-categories screen.
 */
package app.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.SettingsActivity;

import app.catalog.ProfileStore;

/**
 * Dialog button handler. kind 0: clears all saved profiles and returns home;
 * kind 1: leaves the active profile and returns home; otherwise closes
 * BlockedCategoriesActivity.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity host;

    public SettingsDialogListener(Activity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    /**
     * Stores -1 as the active profile so that none is active, then calls ensureLoaded on the
     * repository before returning home.
     */
    private final void logOut(DialogInterface dialog, int which) {
        SettingsActivity settingsActivity = (SettingsActivity) this.host;
        ProfileStore profileStore = PXTVApp.instance.profileStore;
        // The write holds the profile store's monitor, the same lock case 0 takes around clear().
        synchronized (profileStore) {
            profileStore.prefs.edit().putInt("active", -1).apply();
        }
        PXTVApp.instance.repository.ensureLoaded();
        Intent intent = new Intent(settingsActivity, HomeActivity.class);
        // An existing HomeActivity is reused and the screens above it close.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        settingsActivity.startActivity(intent);
        settingsActivity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.host;
                ProfileStore profileStore = PXTVApp.instance.profileStore;
                synchronized (profileStore) {
                    // clear() removes every key in the store's preferences, not only profile
                    // entries; the repository cache is cleared right after.
                    profileStore.prefs.edit().clear().apply();
                }
                PXTVApp.instance.repository.clearCache();
                Intent intent = new Intent(settingsActivity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
                return;
            case 1:
                logOut(dialog, which);
                return;
            default:
                ((BlockedCategoriesActivity) this.host).finish();
                return;
        }
    }
}
