package app.handlers;

import android.content.Intent;

import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.ProfilesActivity;
import com.fennevan.pxtvplayer.ui.SettingsActivity;

/**
 * One runnable type for every home-menu entry; action picks the behaviour and unknown values fall
 * through to a catalog refresh, or to profile selection when no profile is active.
 */
public final class HomeMenuRunnable implements Runnable {

    public final HomeActivity activity;
    public final int action;

    public HomeMenuRunnable(HomeActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: backgroundSync(); break;
            case 1: openSection("live"); break;
            case 2: openSection("movie"); break;
            case 3: openSection("series"); break;
            case 4: openSettings(); break;
            case 5: openProfiles(); break;
            default: refreshOrPickProfile(); break;
        }
    }

    private void backgroundSync() {
        // Skipped once the activity is finishing so no sync starts for a closing screen.
        if (!activity.isFinishing()) {
            try {
                // Checked first so a second tap does not start a parallel sync.
                if (!HomeActivity.getRepository().refreshing) {
                    HomeActivity.getRepository().refresh(false, new a0.HomeRefreshListener(activity));
                }
            } catch (Throwable e) {
                // sync failures are ignored here
            }
        }
    }

    private void openSection(String type) { activity.openSectionWhenReady(type); }
    private void openSettings() { activity.startActivity(new Intent(activity, SettingsActivity.class)); }
    private void openProfiles() { activity.startActivity(new Intent(activity, ProfilesActivity.class)); }

    private void refreshOrPickProfile() {
        // With an active profile the catalog refreshes behind the overlay; otherwise the user must
        // pick one first.
        if (HomeActivity.getRepository().currentAccount() != null) {
            activity.showLoadingOverlay(null);
        } else {
            activity.startActivity(new Intent(activity, ProfilesActivity.class));
        }
    }
}
