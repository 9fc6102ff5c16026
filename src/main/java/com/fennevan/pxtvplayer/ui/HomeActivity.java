/*
 * Home menu screen drawn over a fixed background on a ScaledFrameLayout, where six invisible
 * focusable areas placed by ScaledLayoutParams each run a numbered HomeMenuRunnable. onCreate
 * checks that the application singleton and its repository and profile store exist, builds the
 * menu, loads the repository and starts the setup prompt; any failure replaces the screen with a
 * full-screen error text and leaves initialized false. Opening a section needs a current account,
 * else ProfilesActivity opens, and a full cache, else a loading overlay refreshes the repository
 * first. onResume repeats these checks and may post a delayed HomeMenuRunnable(0), which onPause
 * removes.
 */
package com.fennevan.pxtvplayer.ui;

import app.tasks.CallbackRunnable;
import callbacks.ErrorNotifier;
import app.tasks.ResultCallback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cache.CacheList;
import app.catalog.CatalogCache;
import app.catalog.UiTask;
import app.handlers.ClickListener;
import app.handlers.HomeMenuRunnable;
import app.handlers.PressFeedbackListener;
import app.handlers.ScaledFrameLayout;
import app.handlers.ScaledLayoutParams;

import app.dismiss.DismissTask;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.util.ToastHelper;

import java.io.File;

public class HomeActivity extends Activity {
    public FrameLayout rootLayout;
    public TextView infoView;
    public View firstFocusView;
    public boolean initialized = false;
    /**
     * Guards promptSetupIfNeeded so the setup task starts at most once per activity instance.
     */
    public boolean autoLoadStarted = false;
    /**
     * Bound to the main looper, so the delayed runnable posted in onResume runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Throws rather than returning null. onCreate and onResume catch the exception and show it as
     * text.
     */
    public static CatalogCache getRepository() {
        PXTVApp app = PXTVApp.instance;
        if (app == null || app.repository == null) throw new IllegalStateException("Repositório indisponível");
        return app.repository;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ToastHelper.applyFullscreen(this);
            // Each check throws, so the catch below shows the fault on screen instead of crashing.
            // The repository and profile store check carries the stored initError as its cause.
            if (PXTVApp.instance == null) throw new IllegalStateException("Application não inicializada");
            if (PXTVApp.instance.repository == null || PXTVApp.instance.profileStore == null) {
                throw new IllegalStateException("Falha na inicialização interna", PXTVApp.instance.initError);
            }
            buildLayout();
            // A load failure is ignored so the menu still opens. updateInfoText then reports
            // whatever account state is present.
            try { PXTVApp.instance.repository.ensureLoaded(); } catch (Throwable ignored) {}
            updateInfoText();
            // Set only after everything above succeeds; onResume does nothing more while it is
            // false.
            initialized = true;
            promptSetupIfNeeded();
        } catch (Throwable t) {
            initialized = false;
            FrameLayout fallback = new FrameLayout(this);
            fallback.setBackgroundColor(Color.BLACK);
            TextView error = new TextView(this);
            error.setTextColor(Color.WHITE);
            error.setTextSize(20);
            error.setGravity(Gravity.CENTER);
            error.setPadding(ToastHelper.dp(this, 40), ToastHelper.dp(this, 40), ToastHelper.dp(this, 40), ToastHelper.dp(this, 40));
            error.setText("PXTV Player\n\nO aplicativo abriu, mas encontrou uma falha na inicialização.\n\n" + describeError(t) + "\n\nBUILD005");
            fallback.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(fallback);
            // The error frame becomes rootLayout, so later code that adds views still has a
            // parent.
            rootLayout = fallback;
        }
    }

    public static String describeError(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String msg = root.getMessage();
        // A null or blank message repeats the class name, as in "NullPointerException:
        // NullPointerException".
        if (msg == null || msg.trim().isEmpty()) msg = root.getClass().getSimpleName();
        return root.getClass().getSimpleName() + ": " + msg;
    }

    public final void buildLayout() {
        ScaledFrameLayout scaled = new ScaledFrameLayout(this);
        scaled.setBackgroundColor(Color.BLACK);
        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.bg_home);
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        scaled.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The content view is set before the other children are added, and rootLayout must be
        // assigned before addFocusArea uses it.
        setContentView(scaled);
        rootLayout = scaled;

        ImageView qr = new ImageView(this);
        qr.setImageResource(R.drawable.suporte_qrcode_whatsapp);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rootLayout.addView(qr, new ScaledLayoutParams(1705, 800, 185, 230));

        // The area added first becomes firstFocusView and receives focus at the end of
        // buildLayout.
        addFocusArea(282, 410, 320, 360, new HomeMenuRunnable(this, 1));
        addFocusArea(627, 410, 320, 360, new HomeMenuRunnable(this, 2));
        addFocusArea(971, 410, 320, 360, new HomeMenuRunnable(this, 3));
        addFocusArea(1315, 410, 320, 360, new HomeMenuRunnable(this, 4));
        addFocusArea(48, 915, 236, 130, new HomeMenuRunnable(this, 5));
        addFocusArea(820, 850, 280, 90, new HomeMenuRunnable(this, 6));

        infoView = ToastHelper.createText(this, "", 14, Color.LTGRAY);
        infoView.setGravity(Gravity.CENTER);
        infoView.setSingleLine(true);
        infoView.setEllipsize(null);
        infoView.setIncludeFontPadding(true);
        rootLayout.addView(infoView, new ScaledLayoutParams(470, 948, 980, 90));
        if (firstFocusView != null) firstFocusView.requestFocus();
    }

    public final void addFocusArea(int x, int y, int w, int h, Runnable action) {
        View area = new View(this);
        area.setFocusable(true);
        // A touch does not move focus here; the tap goes straight to the click listener.
        area.setFocusableInTouchMode(false);
        area.setClickable(true);
        area.setBackgroundResource(R.drawable.home_focus_outline);
        area.setOnClickListener(new ClickListener(this, action, 1));
        area.setOnTouchListener(new PressFeedbackListener(1));
        ScaledLayoutParams lp = new ScaledLayoutParams(x, y, w, h);
        rootLayout.addView(area, lp);
        // Only the first area is recorded; later calls leave it unchanged.
        if (firstFocusView == null) firstFocusView = area;
    }

    public final void updateInfoText() {
        // Returns quietly when called before buildLayout has created infoView.
        if (infoView == null) return;
        CacheList active = getRepository().currentAccount();
        if (active == null) {
            infoView.setText("Nenhuma lista selecionada • abra USUÁRIO para adicionar ou escolher uma lista");
            return;
        }
        String username = active.name;
        String expire = active.formatDueDate();
        infoView.setText("Usuário: " + username + "   •   Vencimento: " + expire);
    }

    public final void openSectionWhenReady(String type) {
        // Without an account the profiles screen opens instead of the section.
        if (getRepository().currentAccount() == null) { startActivity(new Intent(this, ProfilesActivity.class)); return; }
        if (!getRepository().hasFullCache()) {
            // The runnable carries the requested type and goes to the overlay as its onDone.
            showLoadingOverlay(new CallbackRunnable(this, type, 13));
            return;
        }
        openSection(type);
    }

    public final void openSection(String type) {
        // Only "live" opens LiveActivity, without extras. Any other value, including null, opens
        // CatalogActivity with the type in the "type" extra.
        Intent intent = "live".equals(type) ? new Intent(this, LiveActivity.class) : new Intent(this, CatalogActivity.class);
        if (!"live".equals(type)) intent.putExtra("type", type);
        startActivity(intent);
    }

    public final void promptSetupIfNeeded() {
        if (autoLoadStarted || isFinishing()) return;
        CacheList active = getRepository().currentAccount();
        // The key is trimmed, so a blank key such as "  " counts as empty. Any non-empty key ends
        // the method on the next line.
        String key = active == null ? "" : (active.key == null ? "" : active.key.trim());
        if (active == null || !key.isEmpty()) return;
        autoLoadStarted = true;
        CatalogCache repository = getRepository();
        ResultCallback callback = new ResultCallback(6, this);
        CacheList account = repository.currentAccount();
        if (account == null) {
            // Reached if the second currentAccount call returns null. The error notifier is posted
            // to the repository's main handler instead of starting the task.
            repository.mainHandler.post(new ErrorNotifier(5, callback));
            return;
        }
        repository.executor.execute(new UiTask(repository, account, callback, 3));
    }

    public final void showLoadingOverlay(Runnable onDone) {
        FrameLayout overlay = new FrameLayout(this);
        // ARGB color: black at alpha 0xDD (221 of 255, about 87%), so the menu shows faintly
        // underneath.
        overlay.setBackgroundColor(0xDD000000);
        TextView label = ToastHelper.createTitle(this, "Preparando o PXTV Player...");
        label.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 70));
        // Both views are centered, and the label's bottom margin and the bar's top margin keep
        // them apart.
        labelLp.gravity = Gravity.CENTER; labelLp.bottomMargin = ToastHelper.dp(this, 60); overlay.addView(label, labelLp);
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(ToastHelper.dp(this, 640), ToastHelper.dp(this, 14)); progressLp.gravity = Gravity.CENTER; progressLp.topMargin = ToastHelper.dp(this, 70); overlay.addView(progress, progressLp);
        rootLayout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus moves onto the overlay, away from the menu areas underneath, and taps stop at it.
        overlay.setFocusable(true);
        overlay.setClickable(true);
        overlay.requestFocus();
        // The true argument is passed to refresh. DismissTask updates the bar and label and
        // then runs onDone.
        getRepository().refresh(true, new DismissTask(this, progress, label, overlay, onDone));
    }

    /**
     * The menu is resumed only after a successful onCreate, and errors are shown in infoView
     * instead of crashing. The delayed refresh runnable is posted only with an account, a full
     * cache, a catalog timestamp not fresh and no refresh running. The timestamp comes from
     * meta.txt under catalog_cache/<accountKey>, and a read or parse failure counts as not fresh.
     * A stamp 29 minutes old is fresh; one 31 minutes old is not.
     */
    @Override public final void onResume() { super.onResume(); ToastHelper.applyFullscreen(this); if (!initialized) return; try { CatalogCache repo = getRepository(); repo.ensureLoaded(); updateInfoText(); promptSetupIfNeeded(); if (repo.currentAccount() != null && repo.hasFullCache() && !repoIsMetaFresh()) { if (!repo.refreshing) handler.postDelayed(new HomeMenuRunnable(this, 0), 30000); } } catch (Throwable t) { if (infoView != null) infoView.setText("PXTV Player aberto • aviso: " + describeError(t)); } }
    // Cache do catálogo gravado há no máximo 30 minutos.
    private boolean repoIsMetaFresh() { try { CatalogCache repo = getRepository(); CacheList active = repo.currentAccount(); if (active == null) return false; File meta = new File(new File(repo.context.getFilesDir(), "catalog_cache/" + CatalogCache.accountKey(active)), "meta.txt"); long stamp = Long.parseLong(CatalogCache.readFile(meta).trim()); return System.currentTimeMillis() - stamp <= 30L * 60L * 1000L; } catch (Exception ignored) { return false; } }
    /**
     * Removes every pending callback, including the 30 s runnable, so it cannot fire while paused.
     * Each resume may post a new one.
     */
    @Override public final void onPause() { super.onPause(); handler.removeCallbacksAndMessages(null); }
}
