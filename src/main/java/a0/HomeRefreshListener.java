package a0;

import app.catalog.CatalogListener;

import com.fennevan.pxtvplayer.ui.HomeActivity;

/**
 * Listener of the home screen's quiet background refresh: only the end shows, as an updated info
 * line; progress and errors stay quiet.
 */
public final class HomeRefreshListener implements CatalogListener {
    public final HomeActivity activity;

    public HomeRefreshListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoaded(int progress, String message) {
        // A null text is the end of the refresh (ErrorNotifier kind 4).
        if (message == null) activity.updateInfoText();
    }

    @Override
    public final void onError(String message) {
        // background refresh errors are not shown
    }
}
