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
    /**
     * 0 is the category list; any other value is the item grid.
     */
    public final int kind;
    public final CatalogActivity host;

    public CatalogItemClickListener(CatalogActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        int i = position;
        switch (this.kind) {
            case 0:
                CatalogActivity catalogActivity = this.host;
                CacheReference cacheReference = (CacheReference) catalogActivity.sections.get(i);
                // Names starting with "__" open without the category access check.
                if (cacheReference.name.startsWith("__")) {
                    catalogActivity.selectedIndex = i;
                    catalogActivity.loadItems(cacheReference);
                    catalogActivity.grid.requestFocus();
                } else {
                    // Other categories go through the access check; NumberedUiTask loads the
                    // items once it passes.
                    ToastHelper.requireCategoryAccess(catalogActivity, catalogActivity.type, cacheReference.name, new NumberedUiTask(catalogActivity, i, cacheReference, 1));
                }
                return;
            default:
                CatalogActivity catalogActivity2 = this.host;
                ArrayList items = catalogActivity2.items;
                // Out-of-range positions are ignored so a stale click cannot index past items.
                if (i >= 0) {
                    if (position < items.size()) {
                        Channel channel = (Channel) items.get(i);
                        // Series open SeriesActivity; every other type opens DetailsActivity.
                        Intent intent = new Intent(catalogActivity2, "series".equals(catalogActivity2.type) ? SeriesActivity.class : DetailsActivity.class);
                        // The Channel is passed as an extra, so it must fit into an Intent.
                        intent.putExtra("item", channel);
                        catalogActivity2.startActivity(intent);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
