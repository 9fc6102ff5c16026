/*
 * Shows movies or series as a category list beside a poster grid. The "type" extra is reduced to
 * "series" or "movie", and whether the device counts as a TV decides the paddings, text sizes,
 * panel weights and grid sizing. sections holds two built-in entries, favorites and
 * continue-watching, followed by the repository's categories for the type. loadItems fills items
 * from the repository for one section, updates the title and refreshes the grid adapter. onResume
 * repeats that for the section at selectedIndex, so lists are rebuilt each time the screen comes
 * back.
 */
package com.fennevan.pxtvplayer.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import java.util.ArrayList;

import app.cache.CacheReference;

import app.handlers.CatalogAdapter;
import app.handlers.CatalogItemClickListener;
import app.handlers.ClickRouter;
import app.handlers.PressFeedbackListener;

import app.util.ToastHelper;

public class CatalogActivity extends Activity {
    public String type;
    public TextView title;
    public ListView categoryList;
    public GridView grid;
    public CatalogAdapter gridAdapter;
    public final ArrayList sections = new ArrayList();
    public final ArrayList items = new ArrayList();
    public int selectedIndex = 0;
    /**
     * Defaults that TV devices keep; on other devices onCreate recomputes both from the screen
     * size.
     */
    public int columns = 5;
    public int rowHeight = 286;
    public boolean isTv;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastHelper.applyFullscreen(this);
        type = getIntent().getStringExtra("type");
        // Any value other than exactly "series", null included, becomes "movie".
        if (!"series".equals(type)) {
            type = "movie";
        }
        // Masking uiMode leaves only the device type bits. A device not in television mode still
        // counts as a TV if it reports the leanback feature, and an exception from that check
        // leaves it false.
        int uiType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiType == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTv = true;
        } else {
            boolean leanback = false;
            try {
                leanback = getPackageManager().hasSystemFeature("android.software.leanback");
            } catch (Throwable ignored) {}
            isTv = leanback;
        }
        FrameLayout root = ToastHelper.createBackground(this, R.drawable.bg_media);
        LinearLayout contentRow = new LinearLayout(this);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setPadding(isTv ? ToastHelper.dp(this, 18f) : ToastHelper.dp(this, 6f), isTv ? ToastHelper.dp(this, 16f) : ToastHelper.dp(this, 6f), isTv ? ToastHelper.dp(this, 18f) : ToastHelper.dp(this, 6f), isTv ? ToastHelper.dp(this, 16f) : ToastHelper.dp(this, 6f));
        root.addView(contentRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout categoryPanel = new LinearLayout(this);
        categoryPanel.setOrientation(LinearLayout.VERTICAL);
        categoryPanel.setBackgroundResource(R.drawable.panel_box);
        categoryPanel.setPadding(isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 2f), isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 2f), isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 2f), isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 2f));

        Button search = ToastHelper.createButton(this, "🔎  Pesquisar");
        search.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        search.setTextSize(isTv ? 20f : 13.5f);
        search.setSingleLine(true);
        search.setEllipsize(TextUtils.TruncateAt.END);
        search.setOnClickListener(new ClickRouter(0, this));
        search.setOnTouchListener(new PressFeedbackListener(0));
        categoryPanel.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, isTv ? 60f : 40f)));

        categoryList = new ListView(this);
        categoryList.setSelector(R.drawable.focus_outline);
        categoryList.setDividerHeight(ToastHelper.dp(this, isTv ? 3f : 1f));
        categoryList.setVerticalScrollBarEnabled(false);
        categoryPanel.addView(categoryList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Weights are 0.24 and 0.76 on TV and 0.29 and 0.71 otherwise; in each case the category
        // panel and the grid panel share the full row.
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isTv ? 0.24f : 0.29f);
        categoryParams.rightMargin = isTv ? ToastHelper.dp(this, 10f) : ToastHelper.dp(this, 4f);
        contentRow.addView(categoryPanel, categoryParams);

        LinearLayout gridPanel = new LinearLayout(this);
        gridPanel.setOrientation(LinearLayout.VERTICAL);
        gridPanel.setBackgroundResource(R.drawable.panel_box);
        gridPanel.setPadding(isTv ? ToastHelper.dp(this, 8f) : ToastHelper.dp(this, 3f), isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 2f), isTv ? ToastHelper.dp(this, 8f) : ToastHelper.dp(this, 3f), isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 2f));

        title = ToastHelper.createTitle(this, "PXTV");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(isTv ? 24f : 15.5f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        gridPanel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, isTv ? 58f : 32f)));

        int widthDp = getResources().getConfiguration().screenWidthDp;
        if (isTv) {
            columns = 5;
            rowHeight = 286;
        } else {
            // Column count steps down with width in dp. Example: 800 gives 6, 600 gives 5 and 500
            // gives 4.
            if (widthDp >= 1000) {
                columns = 7;
            } else if (widthDp >= 720) {
                columns = 6;
            } else if (widthDp >= 540) {
                columns = 5;
            } else {
                columns = 4;
            }
            int screenHeightDp = getResources().getConfiguration().screenHeightDp;
            // Row height is half the usable height, clamped to 126..194. Example: screenHeightDp
            // 411 gives max(280, 363) - 14 = 349, halved and rounded to 175. A height of 300 gives
            // 280 - 14 = 266, so 133. A height of 600 gives 538, so 269, clamped to 194.
            int availableHeight = Math.max(280, screenHeightDp - 48) - 14;
            rowHeight = Math.max(126, Math.min(194, Math.round(availableHeight / 2f)));
        }
        grid = new GridView(this);
        grid.setNumColumns(columns);
        grid.setHorizontalSpacing(isTv ? ToastHelper.dp(this, 12f) : ToastHelper.dp(this, 6f));
        grid.setVerticalSpacing(isTv ? ToastHelper.dp(this, 12f) : ToastHelper.dp(this, 8f));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(R.drawable.focus_outline);
        grid.setClipToPadding(false);
        grid.setPadding(isTv ? ToastHelper.dp(this, 6f) : ToastHelper.dp(this, 4f), isTv ? ToastHelper.dp(this, 4f) : ToastHelper.dp(this, 1f), isTv ? ToastHelper.dp(this, 6f) : ToastHelper.dp(this, 4f), isTv ? ToastHelper.dp(this, 8f) : ToastHelper.dp(this, 3f));
        // Mode 1 marks the grid adapter; the category list uses mode 0 at its own adapter below.
        gridAdapter = new CatalogAdapter(this, 1);
        grid.setAdapter(gridAdapter);
        if (isTv) {
            gridPanel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            // Off TV, the grid gets a fixed height of two rows plus 16 (for example 175 * 2 + 16 =
            // 366) passed to ToastHelper.dp. On TV it takes all the panel height left below the
            // title.
            gridPanel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, rowHeight * 2 + 16)));
        }
        contentRow.addView(gridPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isTv ? 0.76f : 0.71f));
        categoryList.setOnItemClickListener(new CatalogItemClickListener(this, 0));
        grid.setOnItemClickListener(new CatalogItemClickListener(this, 1));
        // The two built-in entries always come first, so real categories start at index 2; each
        // CacheReference takes a name that loadItems matches, a label shown in the title, and the
        // type.
        sections.clear();
        sections.add(new CacheReference("__favorites", "★ Favoritos", type));
        sections.add(new CacheReference("__continue", "▶ Continuar assistindo", type));
        sections.addAll(PXTVApp.instance.repository.listCategories(type));
        categoryList.setAdapter(new CatalogAdapter(this, 0));
        // Start on "continue watching" if there is progress, else favorites, else the first category
        int defaultIndex = 2;
        // Only one of these two checks can match, because type is always "movie" or "series" at
        // this point.
        if ("movie".equals(type) && !PXTVApp.instance.repository.availableMovies().isEmpty()) defaultIndex = 1;
        if ("series".equals(type) && !PXTVApp.instance.repository.availableSeries().isEmpty()) defaultIndex = 1;
        if (defaultIndex == 2 && !PXTVApp.instance.repository.loadFavorites(type).isEmpty()) defaultIndex = 0;
        // Guards the case with no repository categories. Example: sections has only the two
        // built-in entries and index 2 is still chosen, so it falls back to 0, favorites.
        if (defaultIndex >= sections.size()) defaultIndex = 0;
        selectedIndex = defaultIndex;
        categoryList.setSelection(defaultIndex);
        loadItems((CacheReference) sections.get(defaultIndex));
    }

    /**
     * Picks the source by the section's name, using the current type for every repository call,
     * then shows the label and count. Example: favorites with 3 movies gives the title "FILMES • ★
     * Favoritos (3)". Selection moves to the first poster only when the list is not empty.
     */
    public final void loadItems(CacheReference section) {
        items.clear();
        if ("__favorites".equals(section.name)) {
            items.addAll(PXTVApp.instance.repository.loadFavorites(type));
        } else if ("__continue".equals(section.name)) {
            if ("movie".equals(type)) items.addAll(PXTVApp.instance.repository.availableMovies());
            else items.addAll(PXTVApp.instance.repository.availableSeries());
        } else {
            items.addAll(PXTVApp.instance.repository.filterByCategory(type, section.name));
        }
        title.setText(("movie".equals(type) ? "FILMES • " : "SÉRIES • ") + section.value + " (" + items.size() + ")");
        gridAdapter.notifyDataSetChanged();
        if (!items.isEmpty()) grid.setSelection(0);
    }

    @Override public final void onResume() {
        super.onResume();
        ToastHelper.applyFullscreen(this);
        // sections gets its two built-in entries in onCreate, so this reload runs on every resume
        // after a normal start, and selectedIndex must still be a valid index into sections.
        if (!sections.isEmpty()) loadItems((CacheReference) sections.get(selectedIndex));
    }
}
