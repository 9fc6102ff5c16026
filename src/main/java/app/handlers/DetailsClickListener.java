/*
 * Handles the buttons on the details screen, with action fixed at construction. Action 0 opens
 * PlayerActivity with the screen's item passed as the "item" extra. Any other value toggles that
 * item as a favorite for the current account.
 */
package app.handlers;

import android.content.Intent;
import android.view.View;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.DetailsActivity;
import com.fennevan.pxtvplayer.ui.PlayerActivity;

import app.catalog.CatalogCache;

public final class DetailsClickListener implements View.OnClickListener {

    public final DetailsActivity activity;
    public final int action;

    public DetailsClickListener(DetailsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: play(); break;
            default: toggleFav(); break;
        }
    }

    private void play() {
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.putExtra("item", activity.item);
        activity.startActivity(intent);
    }

    private void toggleFav() {
        CatalogCache repository = PXTVApp.instance.repository;
        repository.prefs.toggleFavorite(repository.currentAccount(), activity.item);
        // The buttons are refreshed after the toggle so they show the new favorite state.
        activity.refreshButtons();
    }
}
