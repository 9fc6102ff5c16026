/*
 * Shows one series: a poster column with a loading spinner beside a detail column of title, meta
 * line, synopsis, play, favorite and continue buttons, a scrollable season row and an episode
 * grid. onCreate needs a Serializable "item" extra and finishes at once without it; it then builds
 * the TV or touch layout, fills what the item already holds via showDetails, shows the spinner and
 * submits a LoadTask to the repository executor with a ResultCallback built around this activity.
 * Episodes live in seriesData, keyed by season number: selectSeason shows one season and
 * allEpisodes flattens them all for playback. playEpisode copies that flat list into
 * ChannelNavigator's shared static state before opening PlayerActivity.
 */
package com.fennevan.pxtvplayer.ui;

import app.tasks.ResultCallback;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.cache.CacheIndex;
import app.cache.CacheList;
import app.cache.Channel;

import app.catalog.CatalogCache;
import app.catalog.LoadTask;

import app.handlers.ContentAdapter;
import app.handlers.ItemClickListener;
import app.handlers.SeriesClickListener;

import m2.ChannelNavigator;
import m2.PosterCache;

import app.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SeriesActivity extends Activity {

    /**
     * Serves as the fallback start index when an episode is not found and as the first slot in
     * playFirst and selectSeason.
     */
    public static final int DEFAULT_POSITION = 0;

    public Channel item;
    /**
     * onCreate never assigns it; allEpisodes and selectSeason treat null as having no episodes.
     */
    public CacheIndex seriesData;

    public boolean isLeanback;

    public ImageView posterView;
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView metaView;
    public TextView synopsisView;
    public TextView seasonLabel;
    public Button playButton;
    public Button favoriteButton;
    public Button continueButton;

    public LinearLayout seasonRow;
    public GridView episodeGrid;

    /**
     * Items of the season on screen; selectSeason refills it and then notifies episodeAdapter.
     */
    public final ArrayList<Channel> episodes = new ArrayList<>();
    public ContentAdapter episodeAdapter;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        ToastHelper.applyFullscreen(this);

        // Without an item the activity finishes and returns before any view is built, so every
        // view field stays null.
        item = (Channel) getIntent().getSerializableExtra("item");

        if (item == null) {
            finish();
            return;
        }

        // TV UI mode decides outright; otherwise the leanback system feature decides, and a
        // Throwable leaves it false.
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

        LinearLayout contentRow = new LinearLayout(this);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);

        if (isLeanback) {
            contentRow.setPadding(
                    ToastHelper.dp(this, 70),
                    ToastHelper.dp(this, 100),
                    ToastHelper.dp(this, 70),
                    ToastHelper.dp(this, 55)
            );
        } else {
            contentRow.setPadding(
                    ToastHelper.dp(this, 8),
                    ToastHelper.dp(this, 6),
                    ToastHelper.dp(this, 8),
                    ToastHelper.dp(this, 6)
            );
        }

        root.addView(contentRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout posterBox = new LinearLayout(this);
        posterBox.setOrientation(LinearLayout.VERTICAL);

        // On touch the width is 20% of the screen width clamped to 136..184 dp: 800dp gives 160,
        // 600dp gives 120 raised to 136, 1200dp gives 240 cut to 184. TV always uses 300.
        int posterWidth = isLeanback
                ? 300
                : Math.max(136, Math.min(184, Math.round(getResources().getConfiguration().screenWidthDp * 0.20f)));

        // On TV the poster takes the box height by weight and the 42dp spinner sits below it; on
        // touch the spinner is a 32dp overlay centred on the poster.
        if (isLeanback) {
            posterBox.setBackgroundResource(R.drawable.panel_box);
            posterBox.setPadding(
                    ToastHelper.dp(this, 8),
                    ToastHelper.dp(this, 8),
                    ToastHelper.dp(this, 8),
                    ToastHelper.dp(this, 8)
            );

            posterView = new ImageView(this);
            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            posterBox.addView(posterView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            ));

            progressBar = new ProgressBar(this);
            posterBox.addView(progressBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ToastHelper.dp(this, 42)
            ));

            contentRow.addView(posterBox, new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, posterWidth),
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        } else {
            FrameLayout posterFrame = new FrameLayout(this);
            posterFrame.setBackgroundResource(R.drawable.panel_box);
            posterFrame.setPadding(
                    ToastHelper.dp(this, 3),
                    ToastHelper.dp(this, 3),
                    ToastHelper.dp(this, 3),
                    ToastHelper.dp(this, 3)
            );

            posterView = new ImageView(this);
            posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterFrame.addView(posterView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            progressBar = new ProgressBar(this);
            FrameLayout.LayoutParams posterProgressParams = new FrameLayout.LayoutParams(
                    ToastHelper.dp(this, 32),
                    ToastHelper.dp(this, 32),
                    Gravity.CENTER
            );

            posterFrame.addView(progressBar, posterProgressParams);

            // The frame keeps a 2:3 shape: 160dp wide gives round(240) = 240dp high.
            posterBox.addView(posterFrame, new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, posterWidth),
                    ToastHelper.dp(this, Math.round(posterWidth * 1.5f))
            ));

            contentRow.addView(posterBox, new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, posterWidth),
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        LinearLayout detail = new LinearLayout(this);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setPadding(
                ToastHelper.dp(this, isLeanback ? 28 : 12),
                0,
                0,
                0
        );

        // Width 0 with weight 1 gives the detail column all width the poster column leaves.
        contentRow.addView(detail, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
        ));

        titleView = ToastHelper.createTitle(this, item.title);
        titleView.setTextSize(isLeanback ? 28f : 19f);
        titleView.setMaxLines(2);

        detail.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 58 : 44)
        ));

        metaView = ToastHelper.createText(this, "", isLeanback ? 15.0f : 11.0f, 0xffcccccc);
        metaView.setMaxLines(2);

        detail.addView(metaView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 40 : 28)
        ));

        synopsisView = ToastHelper.createText(this, "", isLeanback ? 16.0f : 12.0f, 0xffffffff);
        synopsisView.setGravity(Gravity.TOP);
        synopsisView.setMaxLines(isLeanback ? 4 : 3);

        detail.addView(synopsisView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 120 : 72)
        ));

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);

        playButton = ToastHelper.createButton(this, "▶ Assistir");
        favoriteButton = ToastHelper.createButton(this, "☆ Favoritar");
        continueButton = ToastHelper.createButton(this, "⏵ Continuar");

        playButton.setTextSize(isLeanback ? 18.0f : 11.5f);
        favoriteButton.setTextSize(isLeanback ? 18.0f : 11.5f);
        continueButton.setTextSize(isLeanback ? 18.0f : 11.5f);

        // TV uses fixed 210x60dp buttons; touch splits the row into three equal weighted parts
        // with 6dp gaps, so a hidden continue button leaves two wider buttons.
        if (isLeanback) {
            actionRow.addView(playButton, new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, 210),
                    ToastHelper.dp(this, 60)
            ));

            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, 210),
                    ToastHelper.dp(this, 60)
            );
            favoriteParams.leftMargin = ToastHelper.dp(this, 10);
            actionRow.addView(favoriteButton, favoriteParams);

            LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(
                    ToastHelper.dp(this, 210),
                    ToastHelper.dp(this, 60)
            );
            continueParams.leftMargin = ToastHelper.dp(this, 10);
            actionRow.addView(continueButton, continueParams);
        } else {
            actionRow.addView(playButton, new LinearLayout.LayoutParams(
                    0,
                    ToastHelper.dp(this, 46),
                    1f
            ));

            LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(
                    0,
                    ToastHelper.dp(this, 46),
                    1f
            );
            favoriteParams.leftMargin = ToastHelper.dp(this, 6);
            actionRow.addView(favoriteButton, favoriteParams);

            LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(
                    0,
                    ToastHelper.dp(this, 46),
                    1f
            );
            continueParams.leftMargin = ToastHelper.dp(this, 6);
            actionRow.addView(continueButton, continueParams);
        }

        detail.addView(actionRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 70 : 50)
        ));

        HorizontalScrollView seasonScroll = new HorizontalScrollView(this);
        seasonScroll.setHorizontalScrollBarEnabled(false);

        seasonRow = new LinearLayout(this);
        seasonRow.setOrientation(LinearLayout.HORIZONTAL);

        // WRAP_CONTENT width lets the season row grow past the visible width so the
        // HorizontalScrollView can scroll it.
        seasonScroll.addView(seasonRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        detail.addView(seasonScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 64 : 44)
        ));

        seasonLabel = ToastHelper.createText(this, "Episódios", isLeanback ? 17.0f : 12.5f, 0xffffffff);

        detail.addView(seasonLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ToastHelper.dp(this, isLeanback ? 42 : 30)
        ));

        episodeGrid = new GridView(this);
        episodeGrid.setNumColumns(isLeanback ? 4 : 5);
        episodeGrid.setHorizontalSpacing(ToastHelper.dp(this, isLeanback ? 10 : 5));
        episodeGrid.setVerticalSpacing(ToastHelper.dp(this, isLeanback ? 10 : 5));
        episodeGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        episodeGrid.setSelector(R.drawable.focus_outline);

        episodeAdapter = new ContentAdapter(this, 3);
        episodeGrid.setAdapter(episodeAdapter);

        // Height 0 with weight 1 gives the grid all height left below the season label.
        detail.addView(episodeGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        playButton.setOnClickListener(new SeriesClickListener(this, 0));
        favoriteButton.setOnClickListener(new SeriesClickListener(this, 1));
        continueButton.setOnClickListener(new SeriesClickListener(this, 2));
        episodeGrid.setOnItemClickListener(new ItemClickListener(this, 3));

        playButton.requestFocus();

        // Runs before loading starts, so title, meta, synopsis and poster come from the intent
        // item while the spinner is showing.
        showDetails();
        progressBar.setVisibility(View.VISIBLE);

        CatalogCache repository = PXTVApp.instance.repository;
        ResultCallback callback = new ResultCallback(7, this);
        CacheList account = repository.currentAccount();
        // The load runs on the repository's executor, off the main thread, for the account current
        // at this moment.
        repository.executor.execute(new LoadTask(repository, account, item, callback, 2));
    }

    /**
     * Concatenates every season's list, in the map's iteration order, into a new list: with
     * seasons 1 (10 episodes) and 2 (8) iterated in that order, season 2 episode 1 lands at index
     * 10. Returns an empty list when seriesData is null.
     */
    public final ArrayList<Channel> allEpisodes() {
        ArrayList<Channel> all = new ArrayList<>();

        if (seriesData != null) {
            for (Map.Entry<Integer, List<Channel>> entry : seriesData.pagesByNumber.entrySet()) {
                all.addAll(entry.getValue());
            }
        }

        return all;
    }

    /**
     * Meta joins the non-empty year, genre and rating with " • ", prefixing the rating with a
     * star: year "2020", empty genre and rating "8.1" give "2020 • ★ 8.1". An empty synopsis shows
     * the loading text instead.
     */
    public final void showDetails() {
        titleView.setText(item.title);

        StringBuilder meta = new StringBuilder();

        if (item.year != null && !item.year.isEmpty()) {
            meta.append(item.year);
        }

        if (item.genre != null && !item.genre.isEmpty()) {
            if (meta.length() > 0) {
                meta.append(" • ");
            }
            meta.append(item.genre);
        }

        if (item.rating != null && !item.rating.isEmpty()) {
            if (meta.length() > 0) {
                meta.append(" • ");
            }
            meta.append("★ ").append(item.rating);
        }

        metaView.setText(meta.toString());
        synopsisView.setText(
                item.synopsis != null && !item.synopsis.isEmpty()
                        ? item.synopsis
                        : "Carregando informações..."
        );

        PosterCache.INSTANCE.displayImage(posterView, item.posterUrl, R.drawable.logo);

        updateFavoriteButton();
    }

    /**
     * Finds the episode by id in the flattened list; an id that is not found starts playback from
     * index 0. The static list and index are replaced under the ChannelNavigator class lock, so
     * code that locks on the same class sees either the old pair or the new one. The episode
     * itself goes to the player as the "item" extra.
     */
    public final void playEpisode(Channel episode) {
        ArrayList<Channel> all = allEpisodes();
        int startIndex = DEFAULT_POSITION;

        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(episode.id)) {
                startIndex = i;
                break;
            }
        }

        synchronized (ChannelNavigator.class) {
            ChannelNavigator.episodes.clear();
            ChannelNavigator.episodes.addAll(all);
            ChannelNavigator.episodeIndex = startIndex;
        }

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("item", episode);
        startActivity(intent);
    }

    /**
     * Does nothing when no episodes are loaded; otherwise plays the first entry of the flattened
     * list, which depends on the map's iteration order.
     */
    public final void playFirst() {
        ArrayList<Channel> all = allEpisodes();

        if (all.isEmpty()) {
            return;
        }

        playEpisode(all.get(DEFAULT_POSITION));
    }

    /**
     * A season missing from the map, or no data at all, leaves the grid empty with a label such as
     * "Temporada 3 • 0 episódios". Selection moves to the first cell only when there is something
     * to select.
     */
    public final void selectSeason(int season) {
        episodes.clear();

        List<Channel> seasonEpisodes = seriesData == null
                ? null
                : seriesData.pagesByNumber.get(season);

        if (seasonEpisodes != null) {
            episodes.addAll(seasonEpisodes);
        }

        seasonLabel.setText(
                "Temporada "
                        + season
                        + " • "
                        + episodes.size()
                        + " episódios"
        );

        episodeAdapter.notifyDataSetChanged();

        if (!episodes.isEmpty()) {
            episodeGrid.setSelection(DEFAULT_POSITION);
        }
    }

    /**
     * Returns early when item or favoriteButton is unset. Both states are read from prefs for the
     * current account on each call; a null or empty lastSeries result hides the continue button
     * with GONE, so it takes no space in the row.
     */
    public final void updateFavoriteButton() {
        if (item == null || favoriteButton == null) {
            return;
        }

        boolean favorite = PXTVApp.instance.repository.prefs.isFavorite(
                PXTVApp.instance.repository.currentAccount(),
                item
        );

        favoriteButton.setText(favorite ? "★ Favoritado" : "☆ Favoritar");

        String resumeInfo = PXTVApp.instance.repository.prefs.lastSeries(
                PXTVApp.instance.repository.currentAccount(),
                item.id
        );

        continueButton.setVisibility(
                resumeInfo == null || resumeInfo.isEmpty()
                        ? View.GONE
                        : View.VISIBLE
        );
    }

    @Override
    public final void onResume() {
        super.onResume();

        ToastHelper.applyFullscreen(this);
        // Favorite and resume state are read again each time the screen comes back to the front.
        updateFavoriteButton();
    }
}
