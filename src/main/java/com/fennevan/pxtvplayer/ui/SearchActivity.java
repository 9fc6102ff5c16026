/*
 * Builds a title search screen for movies or series: a header row with a text field and a result
 * count sits above a grid whose column count and card sizes depend on whether the device is
 * treated as a TV and on screen size. onCreate lays out the views, wires the text watcher,
 * editor-action and item-click handlers, raises the keyboard, and hands the activity to a
 * SearchTask on a single background thread. Each text change goes through onQueryChanged, which
 * clears the grid for an empty query or posts a delayed SearchQueryTask tagged with a number from
 * searchVersion. onDestroy bumps that number, drops the posted task and shuts the executor down.
 */
package com.fennevan.pxtvplayer.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevan.pxtvplayer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.cache.Channel;

import app.handlers.ContentAdapter;
import app.handlers.ItemClickListener;
import app.handlers.SearchActionListener;
import app.handlers.SearchEntry;
import app.handlers.SearchTask;
import app.handlers.SearchQueryTask;
import app.handlers.SearchTextWatcher;

import m2.FocusKeyboardTask;

import app.util.ToastHelper;

public class SearchActivity extends Activity {

    public String contentType;
    public boolean isLeanback;
    public LinearLayout contentLayout;
    public EditText searchInput;
    public TextView statusText;
    public GridView resultGrid;
    public ContentAdapter resultAdapter;

    /**
     * Emptied by onQueryChanged, followed by a resultAdapter refresh, whenever the query becomes
     * blank.
     */
    public final ArrayList<Channel> results = new ArrayList<>();
    /**
     * Defaults only: onCreate overwrites all three before the grid is built, and this class only
     * writes cardHeight and titleHeight.
     */
    public int columnCount = 7;
    public int cardHeight = 220;
    public int titleHeight = 42;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so tasks given to it run one after another in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented on every query change and in onDestroy; each SearchQueryTask receives the value
     * current when it was created.
     */
    public final AtomicInteger searchVersion = new AtomicInteger(0);
    /**
     * Volatile because this activity is handed to tasks on the executor thread as well as used on
     * the main thread; searching picks the status text in onQueryChanged.
     */
    public volatile List<SearchEntry> cachedResults = Collections.emptyList();
    public volatile boolean searching = false;
    /**
     * Last task posted to mainHandler, kept so the next query change or onDestroy can remove it
     * before it runs.
     */
    public SearchQueryTask pendingSearch;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        ToastHelper.applyFullscreen(this);

        // Any type extra other than "series", including a missing one, falls back to "movie".
        contentType = getIntent().getStringExtra("type");
        if (!"series".equals(contentType)) {
            contentType = "movie";
        }

        // TV UI mode decides outright; otherwise the leanback system feature decides, and a
        // Throwable from the package manager leaves it false.
        boolean leanback;
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION) {
            leanback = true;
        } else {
            leanback = false;
            try {
                leanback = getPackageManager().hasSystemFeature("android.software.leanback");
            } catch (Throwable ignored) {
            }
        }
        isLeanback = leanback;

        ViewGroup root = ToastHelper.createBackground(this, R.drawable.bg_media);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Starts with the non-searching padding; onQueryChanged switches it once the query is
        // non-empty.
        applyPadding(false);
        root.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackgroundResource(R.drawable.panel_box);
        searchRow.setPadding(
                ToastHelper.dp(this, isLeanback ? 12 : 6),
                ToastHelper.dp(this, isLeanback ? 8 : 3),
                ToastHelper.dp(this, isLeanback ? 12 : 6),
                ToastHelper.dp(this, isLeanback ? 8 : 3)
        );

        TextView title = ToastHelper.createTitle(this, "Pesquisar " + ("movie".equals(contentType) ? "Filmes" : "Séries"));
        title.setTextSize(isLeanback ? 20f : 14.5f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        searchRow.addView(title, new LinearLayout.LayoutParams(
                ToastHelper.dp(this, isLeanback ? 260 : 150),
                ToastHelper.dp(this, isLeanback ? 62 : 46)
        ));

        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setTextColor(Color.WHITE);
        searchInput.setHintTextColor(Color.GRAY);
        searchInput.setHint("Digite o título");
        searchInput.setTextSize(isLeanback ? 20f : 15f);
        searchInput.setBackgroundResource(R.drawable.row_focus);
        searchInput.setPadding(
                ToastHelper.dp(this, isLeanback ? 16 : 8),
                ToastHelper.dp(this, 3),
                ToastHelper.dp(this, isLeanback ? 16 : 8),
                ToastHelper.dp(this, 3)
        );
        // Width 0 with weight 1 lets the input take whatever width the fixed-size title and status
        // views leave in the row.
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(
                0,
                ToastHelper.dp(this, isLeanback ? 62 : 46),
                1
        ));

        statusText = ToastHelper.createText(this, "0 resultados", isLeanback ? 16.0f : 12.5f, 0xffcccccc);
        statusText.setGravity(Gravity.CENTER);
        statusText.setSingleLine(true);
        searchRow.addView(statusText, new LinearLayout.LayoutParams(
                ToastHelper.dp(this, isLeanback ? 180 : 112),
                ToastHelper.dp(this, isLeanback ? 62 : 46)
        ));

        contentLayout.addView(searchRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 80 : 54)
        ));

        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int screenHeightDp = getResources().getConfiguration().screenHeightDp;

        if (isLeanback) {
            columnCount = 7;
            cardHeight = 245;
            titleHeight = 44;
        } else {
            // Touch columns step down with width, e.g. 800dp wide gives 6 columns and 500dp gives
            // 4; TV always uses 7 with fixed card and title heights.
            if (screenWidthDp >= 1000) {
                columnCount = 7;
            } else if (screenWidthDp >= 720) {
                columnCount = 6;
            } else if (screenWidthDp >= 540) {
                columnCount = 5;
            } else {
                columnCount = 4;
            }
            // cardHeight is clamped to 150..215 and titleHeight to 38..46. For 400dp high: maxHeight 334,
            // cardHeight 215, and 215*0.22=47.3 rounds to 47, clamped to 46. For 200dp high: maxHeight
            // 170, cardHeight 170, and 37.4 rounds to 37, raised to 38.
            int maxHeight = Math.max(170, screenHeightDp - 66);
            cardHeight = Math.max(150, Math.min(215, maxHeight));
            titleHeight = Math.max(38, Math.min(46, Math.round(cardHeight * 0.22f)));
        }

        resultGrid = new GridView(this);
        resultGrid.setNumColumns(columnCount);
        resultGrid.setHorizontalSpacing(ToastHelper.dp(this, isLeanback ? 10 : 5));
        resultGrid.setVerticalSpacing(ToastHelper.dp(this, isLeanback ? 12 : 7));
        resultGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        resultGrid.setSelector(R.drawable.focus_outline);
        resultGrid.setClipToPadding(false);
        resultGrid.setPadding(
                ToastHelper.dp(this, isLeanback ? 4 : 2),
                ToastHelper.dp(this, isLeanback ? 10 : 5),
                ToastHelper.dp(this, isLeanback ? 4 : 2),
                ToastHelper.dp(this, isLeanback ? 10 : 5)
        );
        resultAdapter = new ContentAdapter(this, 2);
        resultGrid.setAdapter(resultAdapter);
        // Height 0 with weight 1 gives the grid all vertical space left below the search row.
        contentLayout.addView(resultGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        searchInput.setOnEditorActionListener(new SearchActionListener(this, 3));

        resultGrid.setOnItemClickListener(new ItemClickListener(this, 2));

        // Foca o campo assim que a tela abre.
        searchInput.requestFocus();

        // Abre o teclado virtual para o campo de pesquisa.
        EditText input = searchInput;
        if (input != null) {
            // A Throwable during keyboard setup is swallowed, so onCreate still reaches the
            // executor call below.
            try {
                input.setFocusable(true);
                input.setFocusableInTouchMode(true);
                input.requestFocus();
                Window window = getWindow();
                if (window != null) {
                    // Clearing FLAG_ALT_FOCUSABLE_IM lets the focused input work with the soft
                    // keyboard, and ADJUST_RESIZE makes the window shrink its layout instead of
                    // being covered.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The same task type is queued twice, with arguments 0 and 1: once for the
                    // next main-loop pass and once 180 ms later.
                    input.post(new FocusKeyboardTask(input, imm, 0));
                    input.postDelayed(new FocusKeyboardTask(input, imm, 1), 180);
                }
            } catch (Throwable ignored) {
            }
        }

        // Carrega os itens fora da thread principal.
        executor.execute(new SearchTask(this, 0));
    }

    /**
     * The parameter shadows the field of the same name; only the argument is read. On a phone a
     * non-empty query cuts top padding from 18 to 2 dp, on a TV from 58 to 18 dp, while sides and
     * bottom stay 5/4 or 34/24 dp. Returns early if contentLayout is not built yet.
     */
    public final void applyPadding(boolean searching) {
        if (contentLayout == null) {
            return;
        }

        int side = isLeanback ? 34 : 5;
        int top = isLeanback ? (searching ? 18 : 58) : (searching ? 2 : 18);
        int bottom = isLeanback ? 24 : 4;

        contentLayout.setPadding(
                ToastHelper.dp(this, side),
                ToastHelper.dp(this, top),
                ToastHelper.dp(this, side),
                ToastHelper.dp(this, bottom)
        );
    }

    /**
     * Debounces typing: every call bumps the version and removes the previously posted task, so
     * with keystrokes under 180 ms apart only the last query's task stays posted. Null or
     * whitespace-only text counts as empty and clears the grid at once without posting anything.
     */
    public final void onQueryChanged(String text) {
        String query = text == null ? "" : text.trim();
        applyPadding(!query.isEmpty());
        final int version = searchVersion.incrementAndGet();

        if (pendingSearch != null) {
            mainHandler.removeCallbacks(pendingSearch);
        }

        if (query.isEmpty()) {
            results.clear();
            statusText.setText("0 resultados");
            resultAdapter.notifyDataSetChanged();
            return;
        }

        // "Pesquisando…" appears when the searching flag is already set, "Preparando…" otherwise.
        statusText.setText(searching ? "Pesquisando…" : "Preparando…");
        pendingSearch = new SearchQueryTask(this, query, version, 0);
        mainHandler.postDelayed(pendingSearch, 180);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ToastHelper.applyFullscreen(this);
    }

    @Override
    public final void onDestroy() {
        // After this bump any task already created carries an older version than the counter;
        // shutdownNow interrupts the worker and discards queued tasks.
        searchVersion.incrementAndGet();
        if (pendingSearch != null) {
            mainHandler.removeCallbacks(pendingSearch);
        }
        executor.shutdownNow();
        super.onDestroy();
    }
}
