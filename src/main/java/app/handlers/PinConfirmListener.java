/*
 * Checks the entered PIN for the blocked-categories screen and, on a match, unlocks it and fills
 * its list with every live, movie and series category, in that order. On a mismatch it only shows
 * a toast, leaving the dialog open for another try.
 */
package app.handlers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;

import app.cache.CacheReference;
import app.util.ToastHelper;

import java.util.ArrayList;

public final class PinConfirmListener
implements View.OnClickListener {
    public final BlockedCategoriesActivity activity;
    public final EditText pinField;
    public final AlertDialog dialog;

    public PinConfirmListener(AlertDialog alertDialog, EditText editText, BlockedCategoriesActivity blockedCategoriesActivity) {
        this.activity = blockedCategoriesActivity;
        this.pinField = editText;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The stored parental PIN falls back to 0000 when none has been saved; the comparison is
        // exact string equality.
        boolean pinMatches = PXTVApp.instance.repository.prefs.prefs.getString("parental_pin", "0000").equals(this.pinField.getText().toString());
        if (pinMatches) {
            // pinVerified is what lets category clicks toggle blocking, so it is set before the
            // list is rebuilt.
            activity.pinVerified = true;
            this.dialog.dismiss();
            ArrayList items = activity.items;
            // Clearing first keeps a repeated confirm from duplicating rows.
            items.clear();
            ArrayList liveCategories = PXTVApp.instance.repository.listCategories("live");
            int liveCount = liveCategories.size();
            for (int i = 0; i < liveCount; i++) {
                items.add(new BlockedItem("live", (CacheReference) liveCategories.get(i)));
            }
            ArrayList movieCategories = PXTVApp.instance.repository.listCategories("movie");
            int movieCount = movieCategories.size();
            for (int i = 0; i < movieCount; i++) {
                items.add(new BlockedItem("movie", (CacheReference) movieCategories.get(i)));
            }
            ArrayList seriesCategories = PXTVApp.instance.repository.listCategories("series");
            int seriesCount = seriesCategories.size();
            for (int i = 0; i < seriesCount; i++) {
                items.add(new BlockedItem("series", (CacheReference) seriesCategories.get(i)));
            }
            activity.adapter.notifyDataSetChanged();
            // Focus moves to the list only when it has rows to land on.
            if (!items.isEmpty()) {
                activity.listView.requestFocus();
            }
            return;
        }
        ToastHelper.show(activity, "PIN incorreto.");
    }
}
