/*
 * Builds a three-column live TV screen in code: categories, the channels of the chosen category,
 * and a player with now, next and after schedule rows. Playback of the chosen channel runs through
 * a Media3 ExoPlayer. The categories and channels lists are shared with the adapters and listeners
 * created here. Selecting a category refills channels and releases the player, while startPlayback
 * builds a new player, saves the channel as last watched and queues a schedule load on the catalog
 * executor. Fullscreen moves the player container into the root view and back, and while it lasts
 * dispatchKeyEvent zaps channels and shows an overlay that hides itself after a delay.
 */
package com.fennevan.pxtvplayer.ui;

import callbacks.ErrorNotifier;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import d0.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.catalog.CatalogCache;
import app.catalog.LoadTask;
import app.catalog.ProfileStore;

import app.cache.CacheList;
import app.cache.CacheReference;
import app.cache.CacheStamp;
import app.cache.Channel;

import app.handlers.ClickRouter;
import app.handlers.ListAdapter;
import app.handlers.LiveItemClickListener;
import app.handlers.LiveKeyListener;
import app.handlers.PlayerListener;

import app.util.ToastHelper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.ui.PlayerView;

/**
 * Tela de TV ao vivo.
 */
@SuppressWarnings("deprecation")
public class LiveActivity extends Activity {

    public FrameLayout root;
    public LinearLayout mainRow;
    public LinearLayout detailPanel;

    public ListView categoryList;
    public ListView channelList;

    public TextView channelsHeader;
    public TextView nowLabel;
    public TextView nextLabel;
    public TextView afterLabel;

    public PlayerView playerView;
    public ProgressBar loadingSpinner;
    public ExoPlayer player;

    public ListAdapter channelAdapter;

    /**
     * True when the UI mode is television or the leanback feature is present. Almost every size,
     * padding and text size in the layout branches on it.
     */
    public boolean isLeanback;
    /**
     * A value of -1 means no channel is awaiting selection. selectCategory and
     * cancelPendingSelection reset it to -1.
     */
    public int pendingPosition = -1;

    // ─── Data ────────────────────────────────────────────────────────────────
    public final ArrayList<CacheReference> categories =
            new ArrayList<CacheReference>();
    /**
     * Holds the channels of the current category and is rebuilt by selectCategory. startPlayback,
     * enterFullscreen and zapChannel all index into it, so a position is only meaningful until the
     * next category change.
     */
    public final ArrayList<Channel> channels =
            new ArrayList<Channel>();

    /**
     * Position in categories of the category on screen. Index 0 is always the Favoritos entry
     * added in onCreate, which toggleFavorite relies on to know when to reload the list.
     */
    public int categoryIndex = 0;
    /**
     * Cleared together with pendingPosition. cancelPendingSelection acts only when at least one of
     * the two is set.
     */
    public boolean selectionPending = false;

    // ─── Fullscreen overlay ──────────────────────────────────────────────────
    public LinearLayout overlayPanel;
    public TextView overlayTitle;
    public TextView overlayDescription;
    /**
     * Runs on the main looper, so the overlay hide task touches views on the UI thread. onDestroy
     * clears every callback queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by showOverlay with a 7000 ms delay and removed by hideFullscreen and by each new
     * showOverlay call, so at most one copy stays queued.
     */
    public final ErrorNotifier hideOverlayTask = new ErrorNotifier(6, this);

    // ─── Fullscreen player ───────────────────────────────────────────────────
    public FrameLayout playerContainer;          // container do player
    /**
     * Saved by enterFullscreen and used by hideFullscreen to put the container back. These three
     * fields are only valid while fullscreen is true or right after it ends.
     */
    public ViewGroup playerParent;
    public int playerIndex = -1;
    public ViewGroup.LayoutParams playerLayoutParams;

    // ─── Favorite / zap ──────────────────────────────────────────────────────
    public String currentChannelId = "";

    // ─── TextView da dica ──────────────────────────────────────────────────
    public TextView hintText;

    // ─── Fullscreen flag ─────────────────────────────────────────────────────
    public boolean fullscreen = false;

    // ─────────────────────────────────────────────────────────────────────────
    // onCreate
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // ToastHelper.applyFullscreen is called again in onResume, enterFullscreen and
        // hideFullscreen, so whatever window state it sets is reasserted after each of those
        // transitions.
        super.onCreate(savedInstanceState);
        ToastHelper.applyFullscreen(this);

        // Masking keeps only the device-type bits of uiMode. Night-mode bits would otherwise make
        // the equality test fail on a television.
        int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        boolean tv;
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            tv = true;
        } else {
            tv = false;
            // If the feature query throws, tv stays false and the phone or tablet layout is used.
            try {
                tv = getPackageManager().hasSystemFeature("android.software.leanback");
            } catch (Throwable ignored) {
            }
        }
        isLeanback = tv;

        // ── Root ──────────────────────────────────────────────────────────────
        root = ToastHelper.createBackground(this, R.drawable.bg_media);

        mainRow = new LinearLayout(this);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        if (isLeanback) {
            mainRow.setPadding(dp(18), dp(16), dp(18), dp(16));
        } else {
            mainRow.setPadding(dp(6), dp(6), dp(6), dp(6));
        }
        root.addView(mainRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ── Coluna 1: Categorias ──────────────────────────────────────────────
        LinearLayout catPanel = createPanel();
        TextView catHeader = createHeader("Categorias");
        catPanel.addView(catHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(isLeanback ? 54 : 38)));
        categoryList = createListView();
        catPanel.addView(categoryList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The three column weights add up to 1.0 in both modes: 0.27, 0.25 and 0.48 on leanback,
        // and 0.29, 0.31 and 0.40 otherwise. The columns therefore share the full row width
        // between them.
        mainRow.addView(catPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isLeanback ? 0.27f : 0.29f) {{
            rightMargin = dp(isLeanback ? 8 : 4);
        }});

        // ── Coluna 2: Canais ──────────────────────────────────────────────────
        LinearLayout chPanel = createPanel();
        channelsHeader = createHeader("Canais");
        chPanel.addView(channelsHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(isLeanback ? 54 : 38)));
        channelList = createListView();
        // Created before onCreate fills categories and selects one. selectCategory calls
        // notifyDataSetChanged on it, so it must exist by then.
        channelAdapter = new ListAdapter(this, 1);
        channelList.setAdapter(channelAdapter);
        chPanel.addView(channelList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── Dica ──────────────────────────────────────────────────────────────
        hintText = ToastHelper.createText(
                this,
                isLeanback
                        ? "OK: pré-visualizar / abrir • →: favorito"
                        : "Toque no ☆ no fim do canal para favoritar",
                isLeanback ? 13f : 10.5f,
                0xFFCCCCCC
        );
        hintText.setGravity(Gravity.CENTER);
        hintText.setSingleLine(true);

        chPanel.addView(hintText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(isLeanback ? 42 : 28)));

        mainRow.addView(chPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isLeanback ? 0.25f : 0.31f) {{
            rightMargin = dp(isLeanback ? 8 : 4);
        }});

        // ── Coluna 3: Player ──────────────────────────────────────────────────
        detailPanel = createPanel();

        // Container do player
        playerContainer = new FrameLayout(this);

        // The controller is turned off and the view is not focusable while docked, so D-pad focus
        // stays on the lists. enterFullscreen makes it focusable only while it fills the screen.
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setFocusable(false);
        playerView.setClickable(true);
        playerView.setBackgroundColor(Color.BLACK);

        playerContainer.setClickable(true);

        playerContainer.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // O mesmo listener atende cliques no player e no container.
        View.OnClickListener fullscreenToggle = new ClickRouter(1, this);
        playerView.setOnClickListener(fullscreenToggle);
        playerContainer.setOnClickListener(fullscreenToggle);

        // Starts hidden. startPlayback and zapChannel show it, and releasePlayer hides it again.
        loadingSpinner = new ProgressBar(this);
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setVisibility(View.GONE);
        FrameLayout.LayoutParams spinnerLp = new FrameLayout.LayoutParams(
                dp(isLeanback ? 64 : 42), dp(isLeanback ? 64 : 42));
        spinnerLp.gravity = Gravity.CENTER;
        playerContainer.addView(loadingSpinner, spinnerLp);

        // Height in dp for a 16:9 player based on the screen width. On leanback with screenWidthDp
        // 960: round(960*0.48)=461, minus 24 is 437, times 9/16 is 245.8, so 246. On a phone with
        // screenWidthDp 800: 320*9/16=180. The 320 and 220 floors set a minimum width before the
        // ratio is applied.
        int playerH = isLeanback
                ? Math.round(Math.max(320, Math.round(getResources().getConfiguration().screenWidthDp * 0.48f) - 24) * 9 / 16f)
                : Math.round(Math.max(220, Math.round(getResources().getConfiguration().screenWidthDp * 0.40f)) * 9 / 16f);
        // Caps the height by screen height. A phone with screenHeightDp 400 gets min(180, max(105,
        // 208)) = 180. A leanback screen with screenHeightDp 540 gets min(246, max(210, 290)) =
        // 246.
        if (!isLeanback) {
            playerH = Math.min(playerH, Math.max(105, Math.round(getResources().getConfiguration().screenHeightDp * 0.52f)));
        } else {
            playerH = Math.min(playerH, Math.max(210, getResources().getConfiguration().screenHeightDp - 250));
        }
        detailPanel.addView(playerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(playerH)));

        LinearLayout epgPanel = new LinearLayout(this);
        epgPanel.setOrientation(LinearLayout.VERTICAL);
        epgPanel.setPadding(dp(isLeanback ? 12 : 7), dp(isLeanback ? 8 : 4), dp(isLeanback ? 12 : 7), dp(isLeanback ? 8 : 4));
        nowLabel = createLabel("● Agora");
        nextLabel = createLabel("● Próximo");
        afterLabel = createLabel("● Depois");

        // Leanback gives each schedule row a fixed 58 dp. Other devices split the panel height
        // equally across the three rows.
        if (isLeanback) {
            epgPanel.addView(nowLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
            epgPanel.addView(nextLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
            epgPanel.addView(afterLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
            detailPanel.addView(epgPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            epgPanel.addView(nowLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            epgPanel.addView(nextLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            epgPanel.addView(afterLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            detailPanel.addView(epgPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        mainRow.addView(detailPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isLeanback ? 0.48f : 0.40f) {{
            rightMargin = dp(0);
        }});

        // ── Listeners ────────────────────────────────────────────────────────
        categoryList.setOnItemClickListener(new LiveItemClickListener(this, 0));
        // The second argument tells the shared listener class which list it serves: 0 for
        // categories and 1 for channels.
        channelList.setOnItemClickListener(new LiveItemClickListener(this, 1));
        channelList.setOnKeyListener(new LiveKeyListener(this));

        // ── Carrega categorias ────────────────────────────────────────────────
        categories.clear();
        // Favoritos is always inserted at index 0, ahead of the repository categories. The code
        // below therefore searches real categories from index 1 and treats 0 as the favorites
        // list.
        categories.add(new CacheReference("favorites", "★ Favoritos", "live"));
        categories.addAll(PXTVApp.instance.repository.listCategories("live"));
        categoryList.setAdapter(new ListAdapter(this, 0));

        // Sem último canal salvo, abre a primeira categoria real (ou Favoritos, se houver algum)
        int defaultCat = 1;
        // The last watched channel is read from the key last_live_ plus the profile id, so each
        // profile keeps its own last channel.
        CacheList profile = PXTVApp.instance.repository.currentAccount();
        SharedPreferences prefs = PXTVApp.instance.repository.store.prefs;
        String lastChId = prefs.getString("last_live_" + ProfileStore.profileId(profile), "");
        String lastCatId = "";
        // Finds the category of the last channel by scanning every live item. If the saved id no
        // longer exists, lastCatId stays empty and the favorites rule below decides instead.
        if (!lastChId.isEmpty()) {
            for (Channel ch : PXTVApp.instance.repository.listItems("live")) {
                if (lastChId.equals(ch.id)) {
                    lastCatId = ch.categoryId;
                    break;
                }
            }
        }
        // Category entries are matched on name, the same field selectCategory passes to
        // filterByCategory. If no category matches, defaultCat stays 1.
        if (!lastCatId.isEmpty()) {
            for (int i = 1; i < categories.size(); i++) {
                if (lastCatId.equals(categories.get(i).name)) {
                    defaultCat = i;
                    break;
                }
            }
        } else if (PXTVApp.instance.repository.loadFavorites("live").size() > 0) {
            defaultCat = 0;
        }
        // Covers a catalog with no real categories. categories then holds only Favoritos, and the
        // default of 1 is out of range, so index 0 is used.
        if (defaultCat >= categories.size()) {
            defaultCat = 0;
        }

        categoryIndex = defaultCat;
        categoryList.setSelection(defaultCat);
        // Loads the channels of the chosen category and restores the list position of the last
        // channel. No playback is started here.
        selectCategory(categories.get(defaultCat));
        categoryList.requestFocus();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Ciclo de vida
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public final void onResume() {
        super.onResume();
        ToastHelper.applyFullscreen(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Releasing in onStop means the stream does not keep playing in the background. Coming
        // back to the screen shows the lists with no player until a channel is picked again.
        releasePlayer();
    }

    @Override
    public final void onDestroy() {
        // Pending overlay hides are dropped before the views go away, so the delayed task cannot
        // run after destroy.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Tecla
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted in fullscreen. Key-up events and every key outside
        // fullscreen go through the normal dispatch.
        if (fullscreen && event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // Back leaves fullscreen instead of closing the activity, and the event is consumed.
            if (code == KeyEvent.KEYCODE_BACK) { hideFullscreen(); return true; }
            // Up goes to the previous channel and down to the next. zapChannel wraps at both ends
            // of the list.
            if (code == KeyEvent.KEYCODE_DPAD_UP) { zapChannel(-1); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) { zapChannel(1); return true; }
            // Any other key shows the overlay first. Center and enter are consumed so they don't
            // click the focused player view. Other keys still go on to super.
            showOverlay();
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Programação (EPG)
    // ─────────────────────────────────────────────────────────────────────────

    public static void setProgramLabel(TextView tv, String prefix, List<CacheStamp> programs, int index) {
        // An index past the end clears the label, so a schedule with fewer than three programs
        // leaves the later rows empty. A createdAt of 0 or less is treated as unknown and the time
        // is left out. Otherwise it is read as epoch seconds and multiplied by 1000 for Date.
        if (index >= programs.size()) {
            tv.setText("");
            return;
        }
        CacheStamp p = programs.get(index);
        String time = "";
        if (p.createdAt > 0) {
            time = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(p.createdAt * 1000L)) + " ";
        }
        // The prefix, two spaces, an optional "HH:mm " time and the program text are joined. For
        // example "● Agora", 20:30 and "Jornal" give "● Agora  20:30 Jornal".
        tv.setText(prefix + "  " + time + p.content);
    }

    // ═════════════════════════════════════════════════════════════════════
    // UI helpers
    // ═════════════════════════════════════════════════════════════════════

    public final TextView createLabel(String text) {
        // Schedule rows wrap to at most two lines and end in an ellipsis, so a long title can't
        // push the other rows out of their fixed or weighted height.
        TextView tv = ToastHelper.createText(this, text, isLeanback ? 15f : 11.5f, 0xFFFFFFFF);
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(dp(isLeanback ? 10 : 6), dp(isLeanback ? 6 : 2), dp(isLeanback ? 10 : 6), dp(isLeanback ? 6 : 2));
        return tv;
    }

    public final TextView createHeader(String text) {
        TextView tv = ToastHelper.createTitle(this, text);
        tv.setTextSize(isLeanback ? 20f : 15.5f);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(dp(4), 0, dp(4), 0);
        return tv;
    }

    public final LinearLayout createPanel() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundResource(R.drawable.panel_box);
        p.setPadding(dp(isLeanback ? 4 : 2), dp(isLeanback ? 4 : 2), dp(isLeanback ? 4 : 2), dp(isLeanback ? 4 : 2));
        return p;
    }

    public final ListView createListView() {
        ListView lv = new ListView(this);
        lv.setDividerHeight(dp(isLeanback ? 3 : 1));
        lv.setSelector(R.drawable.focus_outline);
        // The list gets focus but its row children don't. D-pad moves the list selection and OK
        // fires the item click listener.
        lv.setFocusable(true);
        lv.setItemsCanFocus(false);
        lv.setVerticalScrollBarEnabled(false);
        return lv;
    }

    /**
     * Called from onStop, onDestroy, selectCategory and startPlayback. The player can be released
     * at any of these points, including while fullscreen.
     */
    public final void releasePlayer() {
        // Se estiver em fullscreen, volta antes de liberar o player
        if (fullscreen) {
            // Leaving fullscreen first puts the container back into the layout, shows the lists
            // and restores focus before the player is detached from the view.
            hideFullscreen();
        }
        // Nulling the field matters: startPlayback, enterFullscreen and zapChannel test player for
        // null to decide whether a stream is active.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (playerView != null) {
            playerView.setKeepScreenOn(false);
            playerView.setPlayer(null);
        }
        // Clears the window flag that updateScreenOn may have set, so the screen can sleep once
        // nothing is playing.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
    }

    public final void updateScreenOn() {
        // The screen is kept on only while the player reports true from getPlayWhenReady() and its
        // getPlaybackState() is neither STATE_IDLE nor STATE_ENDED. The check is made again after
        // every start or zap.
        boolean on = player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED;
        // Both the view's keep-screen-on and the window flag follow the same value, so either one
        // alone cannot keep the screen awake after playback stops.
        if (playerView != null) playerView.setKeepScreenOn(on);
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Navegação por categorias
    // ═════════════════════════════════════════════════════════════════════

    public final void selectCategory(CacheReference cat) {
        // Pending selection is reset before the list changes, because a pending position would
        // point into the old channels list.
        selectionPending = false;
        pendingPosition = -1;
        channels.clear();
        // The favorites entry is recognized by its name "favorites" and loaded from the favorites
        // store. Every other entry is filtered from the live catalog by its name.
        if ("favorites".equals(cat.name)) {
            channels.addAll(PXTVApp.instance.repository.loadFavorites("live"));
        } else {
            channels.addAll(PXTVApp.instance.repository.filterByCategory("live", cat.name));
        }
        // The header shows the category label and count, for example "Esportes (12)".
        channelsHeader.setText(cat.value + " (" + channels.size() + ")");

        // Clearing the current id means the next enterFullscreen always starts playback, even for
        // the channel that was playing before.
        currentChannelId = "";
        channelAdapter.notifyDataSetChanged();
        // The player and schedule rows are cleared for every category change, including the
        // favorites reload done by toggleFavorite.
        releasePlayer();
        if (nowLabel != null) nowLabel.setText("");
        if (nextLabel != null) nextLabel.setText("");
        if (afterLabel != null) afterLabel.setText("");

        // Restaura última posição
        CacheList profile = PXTVApp.instance.repository.currentAccount();
        String last = PXTVApp.instance.repository.store.prefs.getString(
                "last_live_" + ProfileStore.profileId(profile),
                ""
        );
        // If a saved id exists but is not in this category, the selection is left as the list has
        // it. Position 0 is chosen only when nothing was saved.
        if (!last.isEmpty()) {
            for (int i = 0; i < channels.size(); i++) {
                if (last.equals(channels.get(i).id)) { channelList.setSelection(i); return; }
            }
        } else if (!channels.isEmpty()) channelList.setSelection(0);
    }

    // Cancela a seleção pendente e restaura a dica
    public final void cancelPendingSelection() {
        // Does nothing when there is no pending selection, so it can be called after every key or
        // click without resetting the hint.
        if (selectionPending || pendingPosition >= 0) {
            selectionPending = false;
            pendingPosition = -1;
            if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
            if (hintText != null) {
                hintText.setText(isLeanback
                        ? "OK: pré-visualizar / abrir • →: favorito"
                        : "Toque no ☆ no fim do canal para favoritar");
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Favoritos
    // ═════════════════════════════════════════════════════════════════════

    public final void toggleFavorite(Channel ch) {
        if (ch == null) return;
        // Toggles in the store for the current account. The state is then read back to pick the
        // toast text instead of being assumed from before the toggle.
        PXTVApp.instance.repository.store.toggleFavorite(
                PXTVApp.instance.repository.currentAccount(),
                ch
        );
        channelAdapter.notifyDataSetChanged();
        boolean isFav = PXTVApp.instance.repository.store.isFavorite(
                PXTVApp.instance.repository.currentAccount(),
                ch
        );
        ToastHelper.show(this, isFav ? "Adicionado aos favoritos" : "Removido dos favoritos");
        // When Favoritos is the category on screen, it is reloaded so an unfavorited channel
        // disappears. That reload also releases the player.
        if (categoryIndex == 0 && !categories.isEmpty()) {
            selectCategory(categories.get(0));
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Zap de canal
    // ═════════════════════════════════════════════════════════════════════

    public final void zapChannel(int direction) {
        // Zapping only works in fullscreen with a live player. The player is reused, so the
        // listener added in startPlayback stays attached.
        if (!fullscreen || player == null || channels.isEmpty()) return;

        // The current position comes from the playing channel's id. It falls back to the list
        // selection and then to 0 when that id is not in the list.
        int currentPos = -1;
        if (currentChannelId != null && !currentChannelId.isEmpty()) {
            for (int i = 0; i < channels.size(); i++) {
                if (currentChannelId.equals(channels.get(i).id)) {
                    currentPos = i;
                    break;
                }
            }
        }
        if (currentPos < 0 && channelList != null) {
            currentPos = channelList.getSelectedItemPosition();
        }
        if (currentPos < 0) currentPos = 0;

        // Wraps in both directions. With 5 channels, position 0 and direction -1 give -1 % 5 = -1,
        // plus 5 is 4, the last channel. Position 4 and direction 1 give 5 % 5 = 0.
        int nextPos = (currentPos + direction) % channels.size();
        if (nextPos < 0) nextPos += channels.size();

        Channel ch = channels.get(nextPos);
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
        // Swapping the media item on the running player avoids rebuilding it and moving the view,
        // so fullscreen and the overlay stay in place.
        player.setMediaItem(MediaItem.fromUri(PXTVApp.instance.repository.streamUrl(ch)));
        player.prepare();
        player.setPlayWhenReady(true);
        updateScreenOn();
        // Set after the new stream is prepared, so showOverlay below looks up the new channel. The
        // channel is also saved as last watched for the account.
        currentChannelId = ch.id;
        PXTVApp.instance.repository.store.saveLastLive(
                PXTVApp.instance.repository.currentAccount(),
                ch.id
        );
        if (channelList != null) channelList.setSelection(nextPos);
        loadSchedule(ch);
        // loadSchedule has just replaced the rows with the loading text, so the overlay first
        // shows that text. It shows the real schedule only when showOverlay runs again after the
        // rows are filled.
        updateOverlay(ch);
        showOverlay();
    }

    // ═════════════════════════════════════════════════════════════════════
    // Reprodução
    // ═════════════════════════════════════════════════════════════════════

    public final void startPlayback(int position) {
        // Precondition: position must be a valid index into channels. There is no bounds check,
        // unlike enterFullscreen.
        Channel ch = channels.get(position);
        // Any earlier player is released before a new one is built, which also leaves fullscreen
        // if it was active.
        releasePlayer();

        ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
        // A configuração só pode gerar um player
        player = builder.build();
        playerView.setPlayer(player);
        playerView.setUseController(false);
        loadingSpinner.setVisibility(View.VISIBLE);

        // The listener is added before prepare so it sees the first state changes of the new
        // stream.
        player.addListener(new PlayerListener(0, this));

        player.setMediaItem(MediaItem.fromUri(PXTVApp.instance.repository.streamUrl(ch)));
        player.prepare();
        player.setPlayWhenReady(true);
        updateScreenOn();

        // The id is recorded and saved as last live for the current account. This is the value
        // onCreate and selectCategory use to restore the channel.
        currentChannelId = ch.id;
        PXTVApp.instance.repository.store.saveLastLive(
                PXTVApp.instance.repository.currentAccount(),
                ch.id
        );
        loadSchedule(ch);
    }

    // ═════════════════════════════════════════════════════════════════════
    // EPG
    // ═════════════════════════════════════════════════════════════════════

    public final void loadSchedule(Channel channel) {
        // The schedule is cleared before the background load is queued, so rows from the previous
        // channel never show next to the new one.
        if (nowLabel != null) nowLabel.setText("");
        if (nextLabel != null) nextLabel.setText("");
        if (afterLabel != null) afterLabel.setText("");
        nowLabel.setText("Carregando programação...");

        CatalogCache catalog = PXTVApp.instance.repository;
        ResultCallback callback = new ResultCallback(this, channel);
        CacheList profile = catalog.currentAccount();
        // The load runs on the catalog executor, not on the UI thread. It receives the callback
        // built with this activity and the channel.
        catalog.executor.execute(new LoadTask(catalog, profile, channel, callback, 0));
    }

    // ═════════════════════════════════════════════════════════════════════
    // Fullscreen
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Entra em fullscreen movendo o container do player (playerContainer)
     * para o root. O pai, o índice e os LayoutParams originais são guardados
     * para a volta.
     */
    public final void enterFullscreen(int position) {
        if (position < 0 || position >= channels.size()) return;
        Channel channel = channels.get(position);

        // A different channel, or no player at all, starts playback first. If fullscreen was
        // already on, that restart leaves it, so the code below enters it again for the new
        // channel.
        if (player == null || !channel.id.equals(currentChannelId)) {
            startPlayback(position);
        }
        if (player == null || playerContainer == null) return;
        // Entering twice would save the root as the container's parent, and the later return would
        // then put it back into the root.
        if (fullscreen) return;

        playerParent = (ViewGroup) playerContainer.getParent();
        if (playerParent == null) return;

        playerIndex = playerParent.indexOfChild(playerContainer);
        playerLayoutParams = playerContainer.getLayoutParams();

        // Move o CONTAINER (não o playerView) para o root
        playerParent.removeView(playerContainer);
        // The lists are hidden, not removed, so hideFullscreen only has to make them visible
        // again.
        mainRow.setVisibility(View.GONE);

        FrameLayout.LayoutParams fsLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fsLp.gravity = Gravity.CENTER;
        // The container is added after mainRow, so it is drawn above it in the root FrameLayout.
        root.addView(playerContainer, fsLp);

        fullscreen = true;

        // playerView recebe foco para capturar teclas
        playerView.setFocusable(true);
        playerView.requestFocus();

        // Cria o overlay na primeira vez
        if (overlayPanel == null) {
            // The overlay is built once and added after the container, so it sits on top of the
            // video. Later entries reuse it and only refresh its text.
            overlayPanel = new LinearLayout(this);
            overlayPanel.setOrientation(LinearLayout.VERTICAL);
            overlayPanel.setPadding(dp(26), dp(12), dp(26), dp(14));
            overlayPanel.setBackgroundColor(0xB8000000);

            overlayTitle = ToastHelper.createText(this, "", 20f, 0xFFFFFFFF);
            overlayTitle.setSingleLine(true);
            overlayTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll without end. setSelected(true) is
            // needed for the marquee to run without focus.
            overlayTitle.setMarqueeRepeatLimit(-1);
            overlayTitle.setHorizontallyScrolling(true);
            overlayTitle.setSelected(true);

            overlayDescription = ToastHelper.createText(this, "", 15f, 0xFFCCCCCC);
            overlayDescription.setMaxLines(2);
            overlayDescription.setEllipsize(TextUtils.TruncateAt.END);

            overlayPanel.addView(overlayTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));
            overlayPanel.addView(overlayDescription, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            FrameLayout.LayoutParams overlayLp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(108));
            overlayLp.gravity = Gravity.BOTTOM;
            root.addView(overlayPanel, overlayLp);
        }

        // The overlay is filled before it is shown, using the current schedule row text.
        updateOverlay(channel);
        showOverlay();

        ToastHelper.applyFullscreen(this);
    }

    /**
     * Sai de fullscreen.
     * Remove o container do root e insere de volta no pai original
     * no índice salvo, limitado ao número de filhos do pai.
     */
    public final void hideFullscreen() {
        if (!fullscreen || playerContainer == null) return;

        // A queued hide is removed because the overlay is hidden right away. A late run would only
        // repeat that.
        handler.removeCallbacks(hideOverlayTask);
        if (overlayPanel != null) overlayPanel.setVisibility(View.GONE);

        ViewGroup rootParent = (ViewGroup) playerContainer.getParent();
        if (rootParent != null) {
            rootParent.removeView(playerContainer);
        }

        if (playerParent != null) {
            int insertAt = playerIndex;
            // A docked container in detailPanel has index 0. After removal only epgPanel remains,
            // so the child count is 1 and index 0 is used as saved. An index above the count is
            // replaced with the count, which appends at the end.
            if (insertAt < 0 || insertAt > playerParent.getChildCount()) {
                insertAt = playerParent.getChildCount();
            }
            playerParent.addView(playerContainer, insertAt, playerLayoutParams);
        }

        mainRow.setVisibility(View.VISIBLE);
        fullscreen = false;

        // Focus returns to the channel list so the D-pad keeps working once the player view is no
        // longer focusable.
        playerView.setFocusable(false);
        channelList.requestFocus();

        ToastHelper.applyFullscreen(this);
    }

    public final void updateOverlay(Channel channel) {
        // Returns before the overlay exists, so calls made before the first fullscreen entry
        // change nothing.
        if (overlayTitle == null || channel == null) return;
        overlayTitle.setText(channel.title);
        String now = nowLabel == null ? "" : nowLabel.getText().toString();
        String next = nextLabel == null ? "" : nextLabel.getText().toString();
        String description = now;
        // The now and next rows are joined with a bullet. For example "● Agora  20:00 A" and "●
        // Próximo  21:00 B" become "● Agora  20:00 A   •   ● Próximo  21:00 B". If both are empty,
        // the fallback text is shown.
        if (!next.isEmpty()) {
            description = description.isEmpty() ? next : description + "   •   " + next;
        }
        overlayDescription.setText(description.isEmpty() ? "Programação não disponível" : description);
    }

    public final void showOverlay() {
        if (!fullscreen || overlayPanel == null) return;
        Channel channel = null;
        // The playing channel is found again by id. If it is not in channels, null is passed and
        // updateOverlay keeps the previous text.
        if (currentChannelId != null) {
            for (Channel candidate : channels) {
                if (currentChannelId.equals(candidate.id)) {
                    channel = candidate;
                    break;
                }
            }
        }
        updateOverlay(channel);
        overlayPanel.setVisibility(View.VISIBLE);
        // Brings the panel above the player container, which was added to the root after the panel
        // on later fullscreen entries.
        overlayPanel.bringToFront();
        // Each call restarts the 7000 ms countdown, so repeated key presses keep the overlay
        // visible.
        handler.removeCallbacks(hideOverlayTask);
        handler.postDelayed(hideOverlayTask, 7000L);
    }

    /**
     * Converts a dp value to pixels through ToastHelper.dp with this activity as the context.
     * Every size in the layout goes through it.
     */
    private int dp(int dp) {
        return ToastHelper.dp(this, dp);
    }
}
