package callbacks;

import android.view.View;

import app.catalog.CatalogListener;
import app.data.ListCallback;
import app.tasks.ResultCallback;

import com.fennevan.pxtvplayer.ui.LiveActivity;

/**
 * A message posted to the main thread; kind picks what it tells its target: 3 a failed list load,
 * 4 a finished refresh, 5 that no list is selected, 6 hides the live screen's overlay.
 */
public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final Object target;

    public ErrorNotifier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every kind other than 3, 4 and 5 takes the default branch, so the target must then be a
        // LiveActivity or the cast throws.
        switch (kind) {
            case 3:
                ((ListCallback) target).onResult(null, "Programação não disponível.");
                return;
            // Completion reaches the listener as progress 100 without a text.
            case 4:
                ((CatalogListener) target).onLoaded(100, null);
                return;
            case 5:
                ((ResultCallback) target).onResult(null, "Nenhum usuário selecionado.");
                return;
            default:
                LiveActivity activity = (LiveActivity) target;
                // The overlay panel may not be built yet; then there is nothing to hide.
                if (activity.overlayPanel != null) activity.overlayPanel.setVisibility(View.GONE);
        }
    }
}
