package app.dismiss;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.catalog.CatalogListener;
import app.util.ToastHelper;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;

/**
 * Drives a progress overlay during a catalog refresh: progress moves the bar and label; the end
 * removes the overlay and does the screen's action. Kind 4 is AddProfileActivity, 5
 * ProfilesActivity, 6 SettingsActivity and 0 HomeActivity with its onDone.
 */
public final class DismissTask implements CatalogListener {
    public final int kind;
    public final Activity activity;
    public final ProgressBar bar;
    public final TextView label;
    public final View overlay;
    public final Runnable onDone;

    public DismissTask(Activity activity, ProgressBar bar, TextView label, View overlay, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bar = bar;
        this.label = label;
        this.overlay = overlay;
        this.onDone = null;
    }

    /**
     * onDone runs after the refresh; it may be null.
     */
    public DismissTask(HomeActivity activity, ProgressBar bar, TextView label, View overlay, Runnable onDone) {
        this.kind = 0;
        this.activity = activity;
        this.bar = bar;
        this.label = label;
        this.overlay = overlay;
        this.onDone = onDone;
    }

    @Override
    public final void onLoaded(int progress, String message) {
        // A null text is the end of the refresh (ErrorNotifier kind 4).
        if (message == null) {
            finish();
            return;
        }
        bar.setProgress(progress);
        label.setText(message);
    }

    @Override
    public final void onError(String message) {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        // The add screen gets its save button back so the user can try again.
        if (this.kind == 4) {
            AddProfileActivity addProfile = (AddProfileActivity) activity;
            addProfile.saveButton.setEnabled(true);
            addProfile.saveButton.setText("Salvar e entrar");
        }
        ToastHelper.show(activity, message);
    }

    public final void finish() {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        switch (this.kind) {
            case 4:
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            case 5:
                activity.finish();
                return;
            case 6:
                ToastHelper.show(activity, "Lista atualizada.");
                return;
            default:
                HomeActivity home = (HomeActivity) activity;
                home.updateInfoText();
                if (onDone != null) onDone.run();
        }
    }
}
