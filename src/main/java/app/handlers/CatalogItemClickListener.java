/*
 * Handles item clicks on the catalog screen's two lists, chosen by kind. Kind 0 acts on the
 * category list: categories whose name starts with a double underscore load at once, while the
 * others first pass a category access check. Any other kind opens the clicked item in the series
 * or details screen, depending on the host's type.
 */
package app.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.DetailsActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import java.util.ArrayList;

import app.cache.CacheReference;
import app.cache.Channel;
import app.catalog.NumberedUiTask;
import app.util.ToastHelper;

/**
 * Item click handler for CatalogActivity. kind 0: category list clicks;
 * otherwise opens the clicked item in SeriesActivity or DetailsActivity.
 */
public final class CatalogItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final CatalogActivity host;

    public CatalogItemClickListener(CatalogActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        switch (this.kind) {
            case 0:
                CacheReference section = (CacheReference) host.sections.get(position);
                // Names beginning with "__" skip the access check. The selection index is stored,
                // the items load directly and focus moves to the grid.
                if (section.name.startsWith("__")) {
                    host.selectedIndex = position;
                    host.loadItems(section);
                    host.grid.requestFocus();
                } else {
                    // Other categories go through the access check; NumberedUiTask loads the
                    // items once it passes.
                    ToastHelper.requireCategoryAccess(host, host.type, section.name, new NumberedUiTask(host, position, section, 1));
                }
                return;
            default:
                ArrayList items = host.items;
                // Positions outside 0..size-1 are ignored, so a click that no longer matches the
                // current item list opens nothing.
                if (position >= 0) {
                    if (position < items.size()) {
                        Channel channel = (Channel) items.get(position);
                        // Only the type "series" goes to SeriesActivity; every other type,
                        // including null, goes to DetailsActivity.
                        Intent intent = new Intent(host, "series".equals(host.type) ? SeriesActivity.class : DetailsActivity.class);
                        intent.putExtra("item", channel);
                        host.startActivity(intent);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
