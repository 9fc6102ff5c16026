/*
 * Robolectric tests that drive the live-TV screen the way a user does: they open it from the home
 * menu, click rows, send remote keys and then read LiveActivity's package-visible fields. Each
 * test first loads the fixture's active list and then reaches the screen through openLive, which
 * clicks the home menu, takes the intent home recorded and builds LiveActivity from it. Playback
 * and guide loading run off the main thread, so AppFixture.waitFor polls until they are done, and
 * ShadowLooper moves the main-thread clock for the overlay timeouts. Favourites and the last
 * channel watched outlive one LiveActivity, so the later part of a test reopens the screen to
 * check what was saved.
 */
package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.LiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Home → TV AO VIVO: categories, channels, preview with guide, fullscreen and zap, favourites. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /** Opens the live screen the way the user does: TV AO VIVO on the home menu. */
    private static ActivityController<LiveActivity> openLive() {
        // setup() runs create, start and resume, so rootLayout already holds the menu entries
        // before any of them is clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup root = home.rootLayout;
        // Only the first child that is both focusable and clickable is clicked; if another entry
        // came first, the class-name check below fails instead of a wrong screen being tested.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.isFocusable() && child.isClickable()) { child.performClick(); break; }
        }
        // Robolectric records started intents instead of launching them, so the live screen is
        // built from this same intent and gets whatever extras home put in it.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class, started).setup();
        // Runs the main-thread work that setup posted, such as filling the lists, before the
        // caller reads them.
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Category rows are plain TextViews, while a channel row is a ViewGroup with the name at child
     * 0 and the star at child 1, joined by a space, e.g. "Jornal 24 Horas ☆". A null convertView
     * makes the adapter build a fresh row from its current state.
     */
    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        return v instanceof TextView ? text(v) : text(((ViewGroup) v).getChildAt(0)) + " " + text(((ViewGroup) v).getChildAt(1));
    }

    private static void clickChannel(LiveActivity live, int i) {
        // Position and id are both passed as i and go through the list's item-click listener, as a
        // tap would.
        live.channelList.performItemClick(live.channelList.getAdapter().getView(i, null, live.channelList), i, i);
    }

    private static void key(LiveActivity live, int code) {
        // Both down and up are sent so that a handler acting on either one sees the key.
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void liveTvPlaysChannelWithGuideThenFullscreenZapAndFavourite() {
        AppFixture.addActiveList();
        ActivityController<LiveActivity> c = openLive();
        LiveActivity live = c.get();
        // Favoritos first, then the server's categories; no channel watched yet: the first real one.
        assertEquals("★ Favoritos", row(live.categoryList, 0));
        assertEquals("Notícias (2)", row(live.categoryList, 1));
        // Four rows: Favoritos plus the three server categories that the tests later reach at
        // positions 1, 2 and 3.
        assertEquals(4, live.categoryList.getAdapter().getCount());
        // Index 1 is the first server category, because Favoritos is still empty at this point.
        assertEquals(1, live.categoryIndex);
        assertEquals("Notícias (2)", text(live.channelsHeader));
        assertEquals("Jornal 24 Horas ☆", row(live.channelList, 0));

        clickChannel(live, 0);
        // Checked at once after the click, before waitFor gives the player time to prepare.
        assertEquals(View.VISIBLE, live.loadingSpinner.getVisibility());
        // Both conditions are needed because the player state and the guide text are filled
        // asynchronously and in no fixed order.
        AppFixture.waitFor(() -> live.player.getPlaybackState() == Player.STATE_READY && text(live.nowLabel).startsWith("● Agora"));
        assertEquals(View.GONE, live.loadingSpinner.getVisibility());
        assertTrue(text(live.nowLabel), text(live.nowLabel).endsWith("Jornal 24 Horas"));
        assertTrue(text(live.nextLabel).endsWith("Previsão do Tempo"));
        assertTrue(text(live.afterLabel).endsWith("Entrevista da Noite"));

        // The playing channel clicked again: fullscreen with its name, now and next.
        clickChannel(live, 0);
        assertTrue(live.fullscreen);
        assertEquals(View.GONE, live.mainRow.getVisibility());
        assertEquals("Jornal 24 Horas", text(live.overlayTitle));
        assertTrue(text(live.overlayDescription).contains("Previsão do Tempo"));
        assertEquals(View.VISIBLE, live.overlayPanel.getVisibility());
        // Hidden 7 s after the last key.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        key(live, KeyEvent.KEYCODE_DPAD_LEFT);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, live.overlayPanel.getVisibility());
        // The ← key restarted the timer: 5 s after it the panel is still up, and 5 s + 2.1 s = 7.1
        // s after it, just past 7 s, it is gone.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, live.overlayPanel.getVisibility());

        // Notícias holds two channels, so ↓ goes from 101 to 102, ↓ again wraps back to 101, and ↑
        // from 101 wraps to 102; each zap shows the overlay again.
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("102", live.currentChannelId);
        assertEquals(View.VISIBLE, live.overlayPanel.getVisibility());
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("101", live.currentChannelId);
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("102", live.currentChannelId);
        // The overlay title and guide text for the new channel arrive asynchronously after the
        // zap.
        AppFixture.waitFor(() -> text(live.overlayTitle).equals("Notícias Brasil") && text(live.overlayDescription).contains("Economia em Foco"));
        key(live, KeyEvent.KEYCODE_BACK);
        assertFalse(live.fullscreen);
        assertEquals(View.VISIBLE, live.mainRow.getVisibility());
        // A click on the player view is a second way into fullscreen, and it keeps the channel
        // that was zapped to.
        live.playerView.performClick();
        assertTrue(live.fullscreen);
        assertEquals("Notícias Brasil", text(live.overlayTitle));
        key(live, KeyEvent.KEYCODE_BACK);
        assertFalse(live.fullscreen);

        // Touch screen: the ☆ at the row end toggles the favourite.
        View star = ((ViewGroup) live.channelList.getAdapter().getView(1, null, live.channelList)).getChildAt(1);
        // The star has its own click handler, separate from the row's item click, so it toggles
        // the favourite without starting playback.
        star.performClick();
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals("Notícias Brasil ★", row(live.channelList, 1));
        // A null view is enough here, because the category listener acts on the position alone.
        live.categoryList.performItemClick(null, 0, 0);
        assertEquals("★ Favoritos (1)", text(live.channelsHeader));
        assertEquals("Notícias Brasil ★", row(live.channelList, 0));

        // Pausing and stopping the screen releases the player and clears the field.
        c.pause().stop();
        assertNull(live.player);
    }

    @Test
    @Config(qualifiers = "television")
    public void tvFavouriteMarkingKeysAndFavouritesCategory() {
        AppFixture.addActiveList();
        ActivityController<LiveActivity> c = openLive();
        LiveActivity live = c.get();
        // The television qualifier makes the screen take its TV mode, which shows a remote-key
        // hint instead of touch controls.
        assertTrue(live.isLeanback);
        assertEquals("OK: pré-visualizar / abrir • →: favorito", text(live.hintText));
        live.categoryList.performItemClick(null, 2, 2);
        assertEquals("Esportes (2)", text(live.channelsHeader));
        // Picking a category moves focus to the channel list, so the next → acts on a channel.
        assertTrue(live.channelList.hasFocus());

        // → enters marking on the channel under the cursor; ↑/↓ move the mark, clamped to the list.
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(live.selectionPending);
        assertEquals(0, live.pendingPosition);
        assertTrue(text(live.hintText).startsWith("Favorito selecionado"));
        // The marked row is shown by a ColorDrawable background, and the next checks see it move.
        assertTrue(live.channelAdapter.getView(0, null, live.channelList).getBackground() instanceof ColorDrawable);
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        // Esportes holds two channels, so the second ↓ stays on the last row (position 1) instead
        // of wrapping around.
        assertEquals(1, live.pendingPosition);
        assertFalse(live.channelAdapter.getView(0, null, live.channelList).getBackground() instanceof ColorDrawable);
        assertTrue(live.channelAdapter.getView(1, null, live.channelList).getBackground() instanceof ColorDrawable);
        // OK toggles the marked channel and stays in marking; ← leaves.
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals("Futebol Ao Vivo ★", row(live.channelList, 1));
        assertEquals("Esporte Total ☆", row(live.channelList, 0));
        assertTrue(live.selectionPending);
        // Toggling in marking mode never starts playback, so no player exists yet.
        assertNull(live.player);
        key(live, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(live.selectionPending);
        // -1 means that no row is marked.
        assertEquals(-1, live.pendingPosition);
        assertEquals("OK: pré-visualizar / abrir • →: favorito", text(live.hintText));
        assertTrue(live.channelList.hasFocus());
        // Back leaves marking without leaving the screen.
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(live, KeyEvent.KEYCODE_BACK);
        assertFalse(live.selectionPending);
        // Back is used up by leaving marking, so the activity is not finishing.
        assertFalse(live.isFinishing());
        // Destroying the screen keeps the favourite saved above, so the reopened screen starts
        // from it.
        c.pause().stop().destroy();

        // No channel watched but a favourite: the screen opens on Favoritos; removing it empties the list.
        live = openLive().get();
        assertEquals(0, live.categoryIndex);
        assertEquals("★ Favoritos (1)", text(live.channelsHeader));
        // Focus is set on the channel list so that → enters marking, as it did after a category
        // click above.
        live.channelList.requestFocus();
        key(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        // ENTER toggles the marked channel just as DPAD_CENTER did above.
        key(live, KeyEvent.KEYCODE_ENTER);
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals("★ Favoritos (0)", text(live.channelsHeader));
    }

    @Test
    public void guideLabelsLastChannelCategoryAndBlockedCategory() {
        AppFixture.addActiveList();
        ActivityController<LiveActivity> c = openLive();
        LiveActivity live = c.get();
        // A guide that arrives after the category changed is not shown.
        clickChannel(live, 0);
        live.categoryList.performItemClick(null, 2, 2);
        // An empty task is queued on the repository executor and awaited, as a point by which the
        // guide request from the click is expected to have been handled.
        Future<?> guideDone = PXTVApp.instance.repository.executor.submit(() -> { });
        AppFixture.waitFor(guideDone::isDone);
        // The guide belonged to a channel of the previous category, so it was dropped and all
        // three labels stay empty.
        assertEquals("", text(live.nowLabel) + text(live.nextLabel) + text(live.afterLabel));
        clickChannel(live, 1);
        AppFixture.waitFor(() -> text(live.nowLabel).startsWith("● Agora"));
        // Removing the whole expected pattern leaves "" only if the label matches it exactly,
        // whatever the HH:MM is.
        assertEquals("", text(live.nowLabel).replaceAll("● Agora  \\d\\d:\\d\\d Futebol Ao Vivo: Santos x Grêmio", ""));
        // Now, next and after carry the start times of the entries (0, 60 and 75 min into the hour).
        assertEquals((minutes(text(live.nowLabel)) + 60) % 1440, minutes(text(live.nextLabel)));
        assertEquals((minutes(text(live.nowLabel)) + 75) % 1440, minutes(text(live.afterLabel)));
        assertTrue(text(live.nextLabel).startsWith("● Próximo  ") && text(live.nextLabel).endsWith(" Pós-Jogo"));
        assertTrue(text(live.afterLabel).startsWith("● Depois  ") && text(live.afterLabel).endsWith(" Bahia x Fortaleza"));
        // The last channel watched, from Esportes, is saved, and the reopened screen reads it
        // back.
        c.pause().stop().destroy();

        // Opening again: the category of the last channel watched.
        LiveActivity again = openLive().get();
        assertEquals(2, again.categoryIndex);
        assertEquals("Esportes (2)", text(again.channelsHeader));

        // A channel without guide leaves the rows empty, and the overlay says so.
        again.categoryList.performItemClick(null, 3, 3);
        clickChannel(again, 0);
        // Waits until the "Carregando" placeholder is replaced, which happens whether a guide came
        // or not.
        AppFixture.waitFor(() -> !text(again.nowLabel).startsWith("Carregando"));
        assertEquals("", text(again.nowLabel) + text(again.nextLabel) + text(again.afterLabel));
        // A second click on the playing channel opens fullscreen, where the overlay shows the
        // fallback text.
        clickChannel(again, 0);
        assertEquals("Programação não disponível", text(again.overlayDescription));
        // Infantil holds a single channel, so ↓ stays on 105.
        key(again, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("105", again.currentChannelId);
        key(again, KeyEvent.KEYCODE_BACK);

        // Infantil blocked in the settings: the category asks for the PIN first.
        BlockedCategoriesActivity blocked = Robolectric.buildActivity(BlockedCategoriesActivity.class).setup().get();
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(pinDialog.getWindow().getDecorView()).setText("0000");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Row 2 of the settings list blocks the category that the live screen lists at position 3.
        blocked.listView.performItemClick(null, 2, 2);
        // Category 1 is picked first, so the refused attempt can be seen to leave the index at 1.
        again.categoryList.performItemClick(null, 1, 1);
        again.categoryList.performItemClick(null, 3, 3);
        // A blocked category is not selected until its PIN is accepted; the click only opens the
        // prompt.
        assertEquals(1, again.categoryIndex);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Categoria bloqueada", shadowOf(ask).getTitle().toString());
        findEdit(ask.getWindow().getDecorView()).setText("1111");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, again.categoryIndex);
        // Every attempt opens a new dialog, so the latest one is fetched again.
        again.categoryList.performItemClick(null, 3, 3);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(ask.getWindow().getDecorView()).setText("0000");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, again.categoryIndex);
        assertEquals("Infantil (1)", text(again.channelsHeader));
    }

    /**
     * Takes the first HH:MM in the label and returns minutes since midnight, e.g. "● Próximo
     * 21:00 Pós-Jogo" gives 21 * 60 + 0 = 1260.
     */
    private static int minutes(String label) {
        String[] hm = label.replaceAll("^\\D*(\\d\\d:\\d\\d).*$", "$1").split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
