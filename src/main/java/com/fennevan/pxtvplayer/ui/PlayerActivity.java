/*
 * Plays one catalog item full screen with ExoPlayer, in one of two modes fixed by the intent's
 * "live" extra. Live mode takes the channel at ChannelNavigator.currentIndex and builds a timed
 * title bar plus a hidden channel list. Other modes take a Channel passed as the "item" extra and
 * build a bottom control panel. loadItem is the single path that points the player at a stream; it
 * can be called again to switch channels. All timers run on one main-thread Handler: onStart posts
 * them, onStop saves progress and removes them, and onDestroy clears everything and releases the
 * player. Key presses are routed through dispatchKeyEvent.
 */
package com.fennevan.pxtvplayer.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.catalog.CatalogCache;
import app.catalog.ProfileStore;
import app.handlers.ContentAdapter;
import app.handlers.ItemClickListener;
import handlers.PlayerClickListener;
import app.handlers.PlayerListener;
import app.handlers.PlayerTimerTask;
import handlers.PlayerTouchListener;
import app.handlers.PlayerSeekListener;
import app.cache.CacheList;
import app.cache.Channel;

import java.util.ArrayList;
import java.util.Locale;

import m2.ChannelNavigator;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import app.util.ToastHelper;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.ui.PlayerView;

public class PlayerActivity extends Activity {

    /**
     * Created in onCreate and set to null in onDestroy, so every later user checks it for null
     * first.
     */
    public ExoPlayer player;
    public PlayerView playerView;

    public FrameLayout rootLayout;
    public TextView titleView;
    public TextView messageView;

    /**
     * Exists only in live mode; controlsLayout and its child views exist only in the other mode,
     * so each stays null in the mode that does not build it.
     */
    public ListView channelList;

    public LinearLayout controlsLayout;
    public TextView controlsTitle;
    public TextView timeView;
    public SeekBar seekBar;
    public Button playPauseButton;

    /**
     * Main-looper handler shared by all four timer tasks, so removeCallbacks in onStop and
     * onDestroy can cancel them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Channel currentItem;
    public boolean live;
    public boolean fallbackTried;
    /**
     * Read by updateProgressUi, which skips its refresh while this is true so the seek bar is not
     * moved under the user's drag.
     */
    public boolean userSeeking;

    public final PlayerTimerTask hideTopBarRunnable = new PlayerTimerTask(this, 0);
    public final PlayerTimerTask hideControlsRunnable = new PlayerTimerTask(this, 1);
    public final PlayerTimerTask updateProgressRunnable = new PlayerTimerTask(this, 2);
    public final PlayerTimerTask saveProgressRunnable = new PlayerTimerTask(this, 3);

    /**
     * Drops the hour field when it is zero. Example: 3,725,000 ms gives total 3725, h=1, m=2, s=5,
     * so "1:02:05"; 65,000 ms gives "01:05"; a negative input clamps to 0 and gives "00:00".
     */
    public static String formatTime(long ms) {
        long total = Math.max(0, ms / 1000L);
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long s = total % 60L;
        if (h > 0) return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastHelper.applyFullscreen(this);

        live = getIntent().getBooleanExtra("live", false);
        if (live) {
            // The index and list are read under the ChannelNavigator class lock; an index outside
            // the list yields null, and the activity then finishes without building any views.
            synchronized (ChannelNavigator.class) {
                int index = ChannelNavigator.currentIndex;
                currentItem = index >= 0 && index < ChannelNavigator.channels.size()
                        ? (Channel) ChannelNavigator.channels.get(index) : null;
            }
        } else {
            // A missing or non-Channel extra leaves this null, or throws on the cast, before any
            // view exists.
            currentItem = (Channel) getIntent().getSerializableExtra("item");
        }

        if (currentItem == null) {
            finish();
            return;
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setFocusable(true);
        playerView.setClickable(true);
        playerView.setOnClickListener(new PlayerClickListener(this, 0));
        playerView.setOnTouchListener(new PlayerTouchListener(this));
        rootLayout.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = ToastHelper.createText(this, currentItem.title, 18, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setBackgroundColor(0x88000000);
        titleView.setVisibility(View.GONE);
        // The title bar starts visible only in live mode, where showTopBar later hides it on a
        // timer.
        if (live) titleView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 54));
        titleParams.gravity = Gravity.TOP;
        rootLayout.addView(titleView, titleParams);

        messageView = ToastHelper.createText(this, "", 20, Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackgroundColor(0xCC000000);
        messageView.setVisibility(View.GONE);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 100));
        messageParams.gravity = Gravity.CENTER;
        rootLayout.addView(messageView, messageParams);

        if (live) {
            channelList = new ListView(this);
            channelList.setBackgroundColor(0xE6000000);
            channelList.setDividerHeight(ToastHelper.dp(this, 2));
            channelList.setSelector(R.drawable.focus_outline);
            channelList.setVisibility(View.GONE);
            channelList.setAdapter(new ContentAdapter(this, 1));
            channelList.setOnItemClickListener(new ItemClickListener(this, 1));
            FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(ToastHelper.dp(this, 520), ViewGroup.LayoutParams.MATCH_PARENT);
            listParams.gravity = Gravity.START;
            listParams.topMargin = ToastHelper.dp(this, 70);
            listParams.bottomMargin = ToastHelper.dp(this, 40);
            rootLayout.addView(channelList, listParams);
        } else {
            controlsLayout = new LinearLayout(this);
            controlsLayout.setOrientation(LinearLayout.VERTICAL);
            controlsLayout.setPadding(ToastHelper.dp(this, 24), ToastHelper.dp(this, 8), ToastHelper.dp(this, 24), ToastHelper.dp(this, 8));
            controlsLayout.setBackgroundColor(0xC0000000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 134));
            lp.gravity = Gravity.BOTTOM;

            controlsTitle = ToastHelper.createText(this, currentItem.title, 16, Color.WHITE);
            controlsTitle.setSingleLine(true);
            controlsTitle.setEllipsize(TextUtils.TruncateAt.END);
            controlsLayout.addView(controlsTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 28)));

            seekBar = new SeekBar(this);
            // The bar works in thousandths of the duration; updateProgressUi converts the playback
            // position to that scale.
            seekBar.setMax(1000);
            seekBar.setFocusable(true);
            seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(this));
            controlsLayout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 30)));

            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.CENTER_VERTICAL);
            timeView = ToastHelper.createText(this, "00:00 / 00:00", 13, Color.WHITE);
            buttons.addView(timeView, new LinearLayout.LayoutParams(0, ToastHelper.dp(this, 44), 1));

            Button rew = ToastHelper.createButton(this, "↶ 10s");
            rew.setTextSize(13);
            rew.setSingleLine(true);
            playPauseButton = ToastHelper.createButton(this, "❚❚");
            playPauseButton.setTextSize(13);
            playPauseButton.setSingleLine(true);
            Button fwd = ToastHelper.createButton(this, "10s ↷");
            fwd.setTextSize(13);
            fwd.setSingleLine(true);
            rew.setOnClickListener(new PlayerClickListener(this, 1));
            playPauseButton.setOnClickListener(new PlayerClickListener(this, 2));
            fwd.setOnClickListener(new PlayerClickListener(this, 3));

            int buttonWidth = ToastHelper.dp(this, 104);
            buttons.addView(rew, new LinearLayout.LayoutParams(buttonWidth, ToastHelper.dp(this, 44)));
            LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(buttonWidth, ToastHelper.dp(this, 44));
            playParams.leftMargin = ToastHelper.dp(this, 8);
            playParams.rightMargin = ToastHelper.dp(this, 8);
            buttons.addView(playPauseButton, playParams);
            buttons.addView(fwd, new LinearLayout.LayoutParams(buttonWidth, ToastHelper.dp(this, 44)));

            controlsLayout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 48)));
            rootLayout.addView(controlsLayout, lp);
        }

        // Builder may only be used once.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
        player = builder.build();
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(false);
        player.addListener(new PlayerListener(1, this));

        // OK/Enter and other shortcuts are handled in dispatchKeyEvent below.
        playerView.requestFocus();
        // resume=true lets a non-live item jump to its saved position; channel switches later pass
        // false.
        loadItem(currentItem, true);
    }

    /**
     * Resets the titles, then either shows an error message or prepares the new stream, starts it
     * and shows the overlay that fits the mode.
     */
    public final void loadItem(Channel item, boolean resume) {
        currentItem = item;
        // This only ever clears fallbackTried. Nothing here sets it to true.
        if (!"movie".equals(item.type) || !CatalogCache.isUltraHd(item.title)) {
            fallbackTried = false;
        }
        titleView.setText(item.title);
        if (controlsTitle != null) controlsTitle.setText(item.title);
        messageView.setVisibility(View.GONE);

        String url = PXTVApp.instance.repository.streamUrl(item);
        // Returns before touching the player, so whatever media it already held is left as it was,
        // and the overlays are not shown.
        if (url == null || url.isEmpty()) {
            messageView.setText("Endereço de reprodução indisponível.");
            messageView.setVisibility(View.VISIBLE);
            return;
        }

        MediaItem mediaItem =
                MediaItem.fromUri(url);

        player.setMediaItem(mediaItem);
        player.prepare();
        // Example: a saved position of 8,000 ms is not restored and the item starts at 0; 125,000
        // ms is restored with seekTo.
        if (!live && resume) {
            CatalogCache repository = PXTVApp.instance.repository;
            long saved = repository.store.getProgress(repository.currentAccount(), item);
            // Resume at the saved position within the current item.
            if (saved > 10_000L) player.seekTo(saved);
        }
        // Start playback.
        player.setPlayWhenReady(true);
        // Must run after setPlayWhenReady(true), because the keep-screen-on decision reads that
        // value.
        updateKeepScreenOn();

        if (live) {
            CatalogCache repository = PXTVApp.instance.repository;
            // Records the channel id for the current account each time a live channel is loaded,
            // including switches from the D-pad or the list.
            repository.store.saveLastLive(repository.currentAccount(), item.id);
        }
        if (live) showTopBar();
        else showControls(true);
    }

    /**
     * Writes the position straight into the profile store's SharedPreferences. Live streams, a
     * missing player and an item with no id are skipped.
     */
    public final void saveProgress() {
        if (player == null || currentItem == null || live) return;
        long pos = player.getCurrentPosition();
        long duration = player.getDuration();
        // A duration of zero or below (unknown) still saves the position but writes no "_dur"
        // entry.
        if (pos >= 0) {
            CatalogCache repository = PXTVApp.instance.repository;
            ProfileStore store = repository.store;
            CacheList profile = repository.currentAccount();
            Channel item = currentItem;
            SharedPreferences prefs = store.prefs;
            if (item != null && item.id != null && !item.id.isEmpty()) {
                // Example: type "movie", id "42" gives "progress_<profileId>_movie_42", and the
                // duration goes under the same key plus "_dur".
                String key = "progress_" + ProfileStore.profileId(profile) + "_" + item.type + "_" + item.id;
                SharedPreferences.Editor editor = prefs.edit().putLong(key, Math.max(0L, pos));
                if (duration > 0L) {
                    editor.putLong(key + "_dur", duration);
                }
                editor.apply();
                // Episodes also store "id|season|episode" under a per-series key for the profile,
                // e.g. "77|2|5".
                if ("episode".equals(item.type) && item.seriesId != null && !item.seriesId.isEmpty()) {
                    prefs.edit().putString("series_last_" + ProfileStore.profileId(profile) + "_" + item.seriesId,
                            item.id + "|" + item.season + "|" + item.episode).apply();
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The first save waits 5 s; the progress refresh is posted at once, and only when the
        // control panel exists.
        handler.postDelayed(saveProgressRunnable, 5000);
        if (!live) handler.post(updateProgressRunnable);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ToastHelper.applyFullscreen(this);
    }

    @Override
    public final void onStop() {
        // Progress is saved before playback pauses, so the stored position is the one the user
        // left at.
        saveProgress();
        handler.removeCallbacks(saveProgressRunnable);
        handler.removeCallbacks(updateProgressRunnable);
        handler.removeCallbacks(hideControlsRunnable);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        // Runs after play-when-ready is set to false, so the keep-screen-on view flag and window
        // flag are cleared.
        updateKeepScreenOn();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Must come before release: once the player is null, saveProgress returns without saving.
        saveProgress();
        // A null token removes every pending callback on this handler, including the top-bar timer
        // that onStop leaves posted.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        if (playerView != null) playerView.setKeepScreenOn(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Each call restarts the 7 s hide timer, so any key press in live mode keeps the bar on
     * screen.
     */
    public final void showTopBar() {
        if (!live || titleView == null) return;
        titleView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideTopBarRunnable);
        handler.postDelayed(hideTopBarRunnable, 7000);
    }

    public final void showControls(boolean focusButton) {
        if (live || controlsLayout == null) return;
        controlsLayout.setVisibility(View.VISIBLE);
        // Refreshing before the panel is drawn means it never shows stale time or button text.
        updateProgressUi();
        handler.removeCallbacks(hideControlsRunnable);
        // Auto-hide is scheduled only while player.isPlaying() is true, so the controls stay visible when
        // it is false.
        if (player != null && player.isPlaying()) handler.postDelayed(hideControlsRunnable, 5000);
        // The play/pause button takes focus only when the panel was hidden, so a later key press
        // does not pull focus off another control.
        if (focusButton && playPauseButton != null) playPauseButton.requestFocus();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-ups pass straight through.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        if (!live) {
            boolean firstPress = controlsLayout == null || controlsLayout.getVisibility() != View.VISIBLE;
            showControls(firstPress);
            // When the panel was hidden, OK/Enter only reveals it and is consumed, so it does not
            // also press the newly focused button.
            if (firstPress && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        showTopBar();
        int key = event.getKeyCode();
        // While the list is open, Back closes it, OK plays the highlighted row, and other keys go
        // to the list for scrolling.
        if (channelList != null && channelList.getVisibility() == View.VISIBLE) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (channelList != null) { channelList.setVisibility(View.GONE); playerView.requestFocus(); return true; }
            } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                int position = channelList.getSelectedItemPosition();
                // The position is checked against the navigator's list; an empty selection (-1)
                // only closes the list.
                if (position >= 0 && position < ChannelNavigator.channels.size()) {
                    ChannelNavigator.currentIndex = position;
                    loadItem((Channel) ChannelNavigator.channels.get(position), false);
                }
                if (channelList != null) { channelList.setVisibility(View.GONE); playerView.requestFocus(); return true; }
            } else {
                return super.dispatchKeyEvent(event);
            }
            return true;
        }

        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            if (live && channelList != null) {
                channelList.setVisibility(View.VISIBLE);
                ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
                // A negative current index falls back to the first row.
                int index = ChannelNavigator.currentIndex >= 0 ? ChannelNavigator.currentIndex : 0;
                channelList.setSelection(index);
                channelList.requestFocus();
                showTopBar();
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_UP) {
            // Up asks the navigator for the entry one step back and down one step forward; a null
            // result leaves the current channel playing.
            Channel next = ChannelNavigator.advance(-1);
            if (next != null) loadItem(next, false);
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            Channel next = ChannelNavigator.advance(1);
            if (next != null) loadItem(next, false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final void updateProgressUi() {
        // Example: position 90,000 ms of 3,600,000 gives 90,000*1000/3,600,000 = 25 on the 0..1000
        // bar. An unknown duration is treated as 0, which leaves the bar at 0 and shows "00:00".
        if (live || player == null || seekBar == null || userSeeking) return;
        long position = Math.max(0, player.getCurrentPosition());
        long duration = player.getDuration();
        if (duration < 0) duration = 0;
        if (duration > 0) seekBar.setProgress((int) Math.min(1000, position * 1000L / duration));
        else seekBar.setProgress(0);
        timeView.setText(formatTime(position) + "  /  " + formatTime(duration));
        if (playPauseButton != null) playPauseButton.setText(player.isPlaying() ? "❚❚" : "▶");
        if (controlsTitle != null && currentItem != null) controlsTitle.setText(currentItem.title);
    }

    public final void updateKeepScreenOn() {
        // The screen is kept on only when player.getPlayWhenReady() is true and
        // player.getPlaybackState() is neither STATE_IDLE nor STATE_ENDED. Both the view and the
        // window flag follow it.
        boolean activePlayback = player != null
                && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;
        if (playerView != null) playerView.setKeepScreenOn(activePlayback);
        if (activePlayback) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
