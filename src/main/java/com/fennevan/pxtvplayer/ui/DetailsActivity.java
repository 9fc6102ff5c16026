/*
 * Builds a details screen, entirely in code, for the Channel passed in the "item" intent extra,
 * and closes at once when that extra is missing. A TV or phone layout is chosen once in onCreate,
 * and every size below branches on isTv. bindItem copies the channel's text and poster into the
 * views, then calls refreshButtons, which labels the two buttons from the favorite flag and saved
 * playback progress kept in repository prefs for the current account. After the first bind,
 * onCreate shows the progress bar and submits a LoadTask for the same channel to the repository
 * executor, with a ResultCallback holding this activity. onResume reapplies fullscreen and
 * relabels the buttons.
 */
package com.fennevan.pxtvplayer.ui;

import app.tasks.ResultCallback;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cache.CacheList;
import app.cache.Channel;
import app.catalog.CatalogCache;
import app.catalog.LoadTask;
import app.handlers.DetailsClickListener;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import m2.PosterCache;

import app.util.ToastHelper;

/**
 * Fields are public and filled in onCreate, so every view must exist before bindItem or
 * refreshButtons touches it.
 */
public class DetailsActivity extends Activity {
    public Channel item;
    /**
     * Set once in onCreate and read by every sizing branch that follows.
     */
    public boolean isTv;

    public ImageView posterView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView summaryView;
    public TextView castView;
    public Button watchButton;
    public Button favoriteButton;
    public ProgressBar progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastHelper.applyFullscreen(this);

        item = (Channel) getIntent().getSerializableExtra("item");
        if (item == null) { finish(); return; }

        // The mask keeps only the UI mode type bits, so night-mode bits in uiMode cannot hide a
        // television type.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        boolean tv;
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            tv = true;
        } else {
            // Fora do modo TV, o recurso leanback também ativa o layout TV.
            try {
                tv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            } catch (Throwable ignored) {
                tv = false;
            }
        }
        isTv = tv;

        ViewGroup rootFrame = ToastHelper.createBackground(this, R.drawable.bg_media);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        if (isTv) layout.setPadding(ToastHelper.dp(this, 90), ToastHelper.dp(this, 120), ToastHelper.dp(this, 90), ToastHelper.dp(this, 80));
        else layout.setPadding(ToastHelper.dp(this, 10), ToastHelper.dp(this, 8), ToastHelper.dp(this, 10), ToastHelper.dp(this, 8));
        rootFrame.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        int posterTvDp = 330;
        // The phone poster width is 20.5% of the screen width, clamped to 138–188 dp. At 800 dp,
        // round(164.0) is 164, inside the range. At 600 dp the result 123 rises to 138, and at
        // 1000 dp the result 205 drops to 188.
        int posterPhoneDp = Math.max(138, Math.min(188, Math.round(screenWidthDp * 0.205f)));

        if (isTv) {
            posterView = new ImageView(this);
            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterView.setBackgroundResource(R.drawable.panel_box);
            layout.addView(posterView, new LinearLayout.LayoutParams(ToastHelper.dp(this, posterTvDp), ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Celular: altura do pôster na proporção 1:1.5 da largura.
            FrameLayout posterHolder = new FrameLayout(this);
            posterHolder.setBackgroundResource(R.drawable.panel_box);
            posterHolder.setPadding(ToastHelper.dp(this, 3), ToastHelper.dp(this, 3), ToastHelper.dp(this, 3), ToastHelper.dp(this, 3));
            posterView = new ImageView(this);
            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterHolder.addView(posterView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Height is round(width × 1.5), so a 164 dp poster gets a 246 dp holder. The holder's
            // 3 dp padding frames the image inside the panel background.
            layout.addView(posterHolder, new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, posterPhoneDp),
                    ToastHelper.dp(this, Math.round(posterPhoneDp * 1.5f))) );
        }

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(ToastHelper.dp(this, isTv ? 40 : 14), 0, 0, 0);
        // Zero width with weight 1 gives the info column all horizontal space left after the
        // poster.
        layout.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        titleView = ToastHelper.createTitle(this, "");
        titleView.setTextSize(isTv ? 30 : 20);
        titleView.setMaxLines(2);
        info.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, isTv ? 80 : 50)));

        subtitleView = ToastHelper.createText(this, "", isTv ? 17 : 12, Color.LTGRAY);
        subtitleView.setMaxLines(2);
        info.addView(subtitleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, isTv ? 52 : 34)));

        summaryView = ToastHelper.createText(this, "", isTv ? 18 : 13, Color.WHITE);
        summaryView.setGravity(Gravity.TOP);
        summaryView.setMaxLines(isTv ? 9 : 4);
        // On TV, zero height with weight 1 lets the summary take whatever vertical space the
        // fixed-height rows leave. On a phone it gets a fixed 88 dp.
        if (isTv) info.addView(summaryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        else info.addView(summaryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 88)));

        castView = ToastHelper.createText(this, "", isTv ? 15 : 11, Color.LTGRAY);
        castView.setMaxLines(2);
        info.addView(castView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, isTv ? 72 : 42)));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        watchButton = ToastHelper.createButton(this, "▶ Assistir");
        favoriteButton = ToastHelper.createButton(this, "☆ Favoritar");
        watchButton.setTextSize(isTv ? 18 : 12.5f);
        favoriteButton.setTextSize(isTv ? 18 : 12.5f);
        if (isTv) {
            buttons.addView(watchButton, new LinearLayout.LayoutParams(ToastHelper.dp(this, 250), ToastHelper.dp(this, 68)));
            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(ToastHelper.dp(this, 250), ToastHelper.dp(this, 68));
            favoriteParams.leftMargin = ToastHelper.dp(this, 14);
            buttons.addView(favoriteButton, favoriteParams);
        } else {
            // On a phone both buttons share the row equally through weight 1. On TV they use a
            // fixed 250 dp width.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ToastHelper.dp(this, 48), 1);
            buttons.addView(watchButton, p);
            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, ToastHelper.dp(this, 48), 1);
            favoriteParams.leftMargin = ToastHelper.dp(this, 8);
            buttons.addView(favoriteButton, favoriteParams);
        }
        // Starts hidden and is added to the button row after the buttons; onCreate makes it
        // visible once the load is submitted.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ToastHelper.dp(this, isTv ? 48 : 34), ToastHelper.dp(this, isTv ? 48 : 34));
        progressParams.leftMargin = ToastHelper.dp(this, isTv ? 20 : 8);
        buttons.addView(progressBar, progressParams);
        info.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, isTv ? 80 : 54)));

        // The same listener class serves both buttons, told apart only by the second argument, 0
        // or 1.
        watchButton.setOnClickListener(new DetailsClickListener(this, 0));
        favoriteButton.setOnClickListener(new DetailsClickListener(this, 1));
        // Gives D-pad navigation a starting point on the watch button.
        watchButton.requestFocus();
        // Fills the screen from the intent's copy right away, before the background load is
        // started.
        bindItem(item);
        progressBar.setVisibility(View.VISIBLE);
        CatalogCache repository = PXTVApp.instance.repository;
        Channel current = item;
        ResultCallback callback = new ResultCallback(5, this);
        CacheList account = repository.currentAccount();
        // The task receives the repository, the current account, the channel and the callback, so
        // the result can reach this activity through the callback.
        repository.executor.execute(new LoadTask(repository, account, current, callback, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        ToastHelper.applyFullscreen(this);
        // Favorite state or progress may have changed while another screen was in front, so the
        // labels are read again here.
        refreshButtons();
    }

    public final void bindItem(Channel c) {
        titleView.setText(c.title);
        StringBuilder meta = new StringBuilder();
        // Each non-empty part is appended, with " • " only between parts. Year "2020", an empty
        // genre and rating "7.5" give "2020 • ★ 7.5". All three empty leaves the subtitle blank.
        if (c.year != null && !c.year.isEmpty()) meta.append(c.year);
        if (c.genre != null && !c.genre.isEmpty()) { if (meta.length() > 0) meta.append(" • "); meta.append(c.genre); }
        if (c.rating != null && !c.rating.isEmpty()) { if (meta.length() > 0) meta.append(" • "); meta.append("★ ").append(c.rating); }
        subtitleView.setText(meta.toString());
        summaryView.setText(c.synopsis != null && !c.synopsis.isEmpty() ? c.synopsis : "Resumo não enviado pelo servidor.");
        castView.setText(c.cast != null && !c.cast.isEmpty() ? "Elenco: " + c.cast : "");
        // Loads the poster URL into posterView through the shared PosterCache, passing the logo
        // drawable as its third argument.
        PosterCache.INSTANCE.displayImage(posterView, c.posterUrl, R.drawable.logo);
        // Relabels the buttons for the newly bound item.
        refreshButtons();
    }

    public final void refreshButtons() {
        // Makes the method a no-op when no item is set or the views are not yet built.
        if (item == null || favoriteButton == null) return;
        CatalogCache repository = PXTVApp.instance.repository;
        boolean fav = repository.prefs.isFavorite(repository.currentAccount(), item);
        favoriteButton.setText(fav ? "★ Favoritado" : "☆ Favoritar");
        long saved = repository.prefs.getProgress(repository.currentAccount(), item);
        // Mais de 30 s assistidos permite continuar.
        watchButton.setText(saved > 30000L ? "▶ Continuar" : "▶ Assistir");
    }
}
