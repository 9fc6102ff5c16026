/*
 * Robolectric tests that play movies and episodes in PlayerActivity on an ExoPlayer, fed by the
 * fixture's in-process server. A test opens a details, catalog or series screen and presses its
 * button, and startPlayer then builds the player from the intent that screen recorded, optionally
 * switching the item's container so that a request fails. advanceUntil moves the system clock in
 * 50 ms steps, so the player's own thread makes progress while waitFor polls. Watch progress lives
 * in the repository's prefs: seedProgress writes it directly, the player saves it, and the details
 * and catalog screens read it back on resume.
 */
package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.media3.common.Player;

import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.DetailsActivity;
import com.fennevan.pxtvplayer.ui.PlayerActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.cache.Channel;
import app.catalog.CatalogCache;
import app.catalog.ProfileStore;

/** Movies and episodes play in PlayerActivity on a real ExoPlayer from the in-process server (issue 5, job 1). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void movieFromDetailsPlaysWithControls() {
        AppFixture.addActiveList();
        Channel movie = item("movie", "203");
        DetailsActivity details = details(movie);
        assertEquals("▶ Assistir", details.watchButton.getText().toString());
        // The watch button is clicked and the player is built from the intent it started.
        ActivityController<PlayerActivity> screen = startPlayer(details, details.watchButton);
        PlayerActivity p = screen.get();
        advanceUntil(() -> p.player.isPlaying());

        // The URL the repository builds for the item is the one the player actually loaded.
        String url = PXTVApp.instance.repository.streamUrl(movie);
        assertEquals(AppFixture.server().baseUrl() + "/movie/ana/1234/203.mp4", url);
        assertEquals(url, p.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        assertEquals("O Último Resgate", p.controlsTitle.getText().toString());
        // The bar's range is 0 to 1000 over the clip's length, so on this 3 s clip one step is 3
        // ms.
        assertEquals(1000, p.seekBar.getMax());
        assertEquals("00:00  /  00:03", p.timeView.getText().toString());
        assertEquals("❚❚", p.playPauseButton.getText().toString());
        ViewGroup buttons = (ViewGroup) p.playPauseButton.getParent();
        // Children 1 and 3 of the button row are the 10 s back and forward buttons.
        Button back = (Button) buttons.getChildAt(1), forward = (Button) buttons.getChildAt(3);
        assertEquals("↶ 10s", back.getText().toString());
        assertEquals("10s ↷", forward.getText().toString());

        // Paused, the controls stay up.
        p.playPauseButton.performClick();
        assertEquals("▶", p.playPauseButton.getText().toString());
        // 6 s is longer than the 5 s hide delay, yet the controls stay up while paused.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());

        // Dragging the bar previews the time; the release seeks there.
        int half = p.seekBar.getPaddingLeft() + (p.seekBar.getWidth() - p.seekBar.getPaddingLeft() - p.seekBar.getPaddingRight()) / 2;
        long before = p.player.getCurrentPosition();
        p.seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, half));
        p.seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, half));
        assertEquals(500, p.seekBar.getProgress());
        // While dragging, the time label follows the bar: 500 / 1000 × 3000 ms = 1500 ms, shown as
        // 00:01.
        assertEquals("00:01  /  00:03", p.timeView.getText().toString());
        // A drag alone does not seek.
        assertEquals(before, p.player.getCurrentPosition());
        p.seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, half));
        // The release seeks to the previewed 1500 ms.
        assertEquals(1500, p.player.getCurrentPosition());
        forward.performClick();
        // Forward 10 s from 1.5 s is held at the clip's end, about 3000 ms.
        assertTrue(p.player.getCurrentPosition() >= 2999);
        back.performClick();
        back.performClick();
        // Two 10 s jumps back from about 3000 ms are held at 0.
        assertEquals(0, p.player.getCurrentPosition());

        p.playPauseButton.performClick();
        advanceUntil(() -> p.player.isPlaying());
        assertEquals("❚❚", p.playPauseButton.getText().toString());
        // The clip lasts 3 s: its playback thread is held while the controls' 5 s pass.
        ShadowLooper playback = shadowOf(p.player.getPlaybackLooper());
        playback.pause();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, p.controlsLayout.getVisibility());
        // A key shows them (OK only shows them, it does not press the focused ❚❚), and so does a touch.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        // playWhenReady is still true, which shows that OK did not press the focused pause button.
        assertTrue(p.player.getPlayWhenReady());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, p.controlsLayout.getVisibility());
        // A touch at x = 10 on the player view brings the controls back, just as the key did.
        p.playerView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        // The playback looper is released before teardown, so the player's thread can finish its
        // work.
        playback.unPause();
        screen.pause().stop().destroy();
    }

    @Test
    public void resumeThresholdAndProgressReadBackByDetailsAndCatalog() {
        AppFixture.addActiveList();
        CatalogCache repository = PXTVApp.instance.repository;
        // 10 s saved: the movie starts from the beginning.
        Channel movie = item("movie", "203");
        seedProgress(movie, 10_000);
        // clicked presses watch on the details screen; a null extension keeps the item as it is.
        ActivityController<PlayerActivity> first = startPlayer(clicked(details(movie)), (String) null);
        PlayerActivity p = first.get();
        advanceUntil(() -> p.player.isPlaying());
        // 10 s saved is below the resume threshold, so playback starts near 0.
        assertTrue(p.player.getCurrentPosition() < 1000);
        // Saved every 5 s while the screen is open.
        advanceUntil(() -> p.player.getPlaybackState() == Player.STATE_ENDED);
        // After the clip ends, the 5 s save period passes once, and the stored value equals the
        // final position.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(p.player.getCurrentPosition(), repository.prefs.getProgress(repository.currentAccount(), movie));
        first.pause().stop().destroy();

        // 40 s saved: "continue watching" and "▶ Continuar" offer it, and the player resumes (at the clip's end).
        Channel other = item("movie", "204");
        // 40 s is longer than the 3 s clip, so the resume lands on the clip's end.
        seedProgress(other, 40_000);
        ActivityController<CatalogActivity> catalogScreen = Robolectric.buildActivity(CatalogActivity.class, new Intent().putExtra("type", "movie")).setup();
        CatalogActivity catalog = catalogScreen.get();
        assertEquals("FILMES • ▶ Continuar assistindo (1)", catalog.title.getText().toString());
        catalog.grid.performItemClick(null, 0, 0);
        ActivityController<DetailsActivity> detailsScreen = Robolectric.buildActivity(DetailsActivity.class, shadowOf(catalog).getNextStartedActivity()).setup();
        DetailsActivity details = detailsScreen.get();
        AppFixture.waitFor(() -> details.progressBar.getVisibility() == View.GONE);
        assertEquals("▶ Continuar", details.watchButton.getText().toString());
        ActivityController<PlayerActivity> second = startPlayer(details, details.watchButton);
        PlayerActivity resumed = second.get();
        // The resume position is held at the clip's end, about 3000 ms.
        assertTrue(resumed.player.getCurrentPosition() >= 2999);
        advanceUntil(() -> resumed.player.getPlaybackState() == Player.STATE_ENDED);
        // Watched to the end and left: the position saved on stop is what both screens read back.
        second.pause().stop().destroy();
        // pause().resume() makes each screen read the saved progress again in its resume step.
        detailsScreen.pause().resume();
        assertEquals("▶ Assistir", details.watchButton.getText().toString());
        catalogScreen.pause().resume();
        assertEquals("FILMES • ▶ Continuar assistindo (0)", catalog.title.getText().toString());
    }

    @Test
    public void endedEpisodePlaysTheNextQueuedOneUntilTheQueueEnds() {
        AppFixture.addActiveList();
        ActivityController<SeriesActivity> seriesScreen = Robolectric.buildActivity(SeriesActivity.class, new Intent().putExtra("item", item("series", "301"))).setup();
        SeriesActivity series = seriesScreen.get();
        AppFixture.waitFor(() -> series.progressBar.getVisibility() == View.GONE);
        assertEquals(View.GONE, series.continueButton.getVisibility());
        // Grid position 2 is "A Tempestade", the last episode of season 1.
        series.episodeGrid.performItemClick(null, 2, 0);
        ActivityController<PlayerActivity> first = startPlayer(series, (String) null);
        PlayerActivity p = first.get();
        assertEquals("A Tempestade", p.controlsTitle.getText().toString());
        // The last episode of season 1 ends: the queue goes on with season 2.
        advanceUntil(() -> "3021".equals(p.currentItem.id) && p.player.isPlaying());
        assertEquals("Nova Estação", p.controlsTitle.getText().toString());
        assertEquals(AppFixture.server().baseUrl() + "/series/ana/1234/3021.mp4", p.player.getCurrentMediaItem().localConfiguration.uri.toString());
        first.pause().stop().destroy();

        // "⏵ Continuar" takes up the episode left; after the queue's last one nothing follows.
        seriesScreen.pause().resume();
        assertEquals(View.VISIBLE, series.continueButton.getVisibility());
        ActivityController<PlayerActivity> second = startPlayer(series, series.continueButton);
        PlayerActivity q = second.get();
        assertEquals("3021", q.currentItem.id);
        // 3022 is the last queued episode, so it is played to its end.
        advanceUntil(() -> "3022".equals(q.currentItem.id) && q.player.getPlaybackState() == Player.STATE_ENDED);
        // Five more seconds change nothing: no next item starts, and the controls stay up with ▶.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("3022", q.currentItem.id);
        assertEquals(Player.STATE_ENDED, q.player.getPlaybackState());
        assertEquals(View.VISIBLE, q.controlsLayout.getVisibility());
        assertEquals("▶", q.playPauseButton.getText().toString());
        second.pause().stop().destroy();
    }

    @Test
    public void failingUltraHdMovieRetriesTheCompatibleVersionOnce() {
        AppFixture.addActiveList();
        // The server has 201 only as .mp4: asked for .mkv it answers 404 and playback fails.
        ActivityController<PlayerActivity> first = startPlayer(clicked(details(item("movie", "201"))), "mkv");
        PlayerActivity p = first.get();
        advanceUntil(() -> "202".equals(p.currentItem.id) && p.player.isPlaying());
        assertEquals("Tentando versão compatível...", ShadowToast.getTextOfLatestToast());
        assertEquals("Viagem ao Mar FHD", p.controlsTitle.getText().toString());
        // The fallback succeeded, so no error message is shown.
        assertEquals(View.GONE, p.messageView.getVisibility());
        first.pause().stop().destroy();

        // Any other failure shows the reason and retries nothing.
        ActivityController<PlayerActivity> second = startPlayer(clicked(details(item("movie", "202"))), "mkv");
        PlayerActivity q = second.get();
        advanceUntil(() -> q.messageView.getVisibility() == View.VISIBLE);
        assertEquals("Não foi possível reproduzir este conteúdo.\nSource error", q.messageView.getText().toString());
        assertEquals("202", q.currentItem.id);
        // The one toast is the retry notice from the first part; this second failure adds none.
        assertEquals(1, ShadowToast.shownToastCount());
        second.pause().stop().destroy();
    }

    private static Channel item(String type, String id) {
        // Linear search over the repository's items of that type; an unknown id fails the test
        // with the id as its message.
        for (Channel c : PXTVApp.instance.repository.listItems(type)) if (c.id.equals(id)) return c;
        throw new AssertionError(id);
    }

    private static void seedProgress(Channel item, long ms) {
        CatalogCache repository = PXTVApp.instance.repository;
        // Writes progress under the key progress_<profile>_<type>_<id>. apply() updates the
        // in-memory SharedPreferences at once, so a screen opened right after it reads the value.
        repository.prefs.prefs.edit().putLong("progress_" + ProfileStore.profileId(repository.currentAccount()) + "_" + item.type + "_" + item.id, ms).apply();
    }

    private static DetailsActivity details(Channel movie) {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("item", movie)).setup().get();
        // Waits for loading to end, so the watch button text reflects the saved progress.
        AppFixture.waitFor(() -> details.progressBar.getVisibility() == View.GONE);
        return details;
    }

    private static Activity clicked(DetailsActivity details) {
        details.watchButton.performClick();
        return details;
    }

    /**
     * Clicks the button that starts the player, then builds the player from the intent it
     * recorded.
     */
    private static ActivityController<PlayerActivity> startPlayer(Activity from, View button) {
        button.performClick();
        return startPlayer(from, (String) null);
    }

    /** The player the screen started; with an extension, its item is asked for in that container. */
    private static ActivityController<PlayerActivity> startPlayer(Activity from, String extension) {
        // getNextStartedActivity takes the intent out of the recorded queue, so each started
        // player is read exactly once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        if (extension != null) {
            // The extra is read back as a Channel, changed, and put again, which replaces the old
            // extra in the intent.
            Channel item = (Channel) intent.getSerializableExtra("item");
            item.extension = extension;
            intent.putExtra("item", item);
        }
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is 5 and no meta keys are held.
        return MotionEvent.obtain(now, now, action, x, 5, 0);
    }

    /** Lets the clock run in 50 ms steps (the player's thread follows it) until the condition holds. */
    private static void advanceUntil(BooleanSupplier done) {
        // The condition is checked before each 50 ms step, so the clock never moves past a state
        // that already holds; waitFor decides how long to keep trying.
        AppFixture.waitFor(() -> {
            if (done.getAsBoolean()) return true;
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return false;
        });
    }
}
