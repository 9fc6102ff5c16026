/*
 * Drives the settings screen and parental category blocking through real activities under
 * Robolectric. Each screen is reached by clicking a view and then building whichever activity the
 * captured Intent names. Dialogs are taken from ShadowAlertDialog's latest dialog, fields are
 * found by their text or hint, and messages are checked through ShadowToast. State shared between
 * screens lives in PXTVApp.instance (repository preferences and the profile store) and under the
 * app's files directory, so a fresh screen built later in a test sees earlier changes.
 */
package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;
import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.LiveActivity;
import com.fennevan.pxtvplayer.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.cache.CacheList;
import app.cache.CacheReference;
import app.cache.Channel;
import app.catalog.CatalogCache;
import app.util.ToastHelper;

/** The settings screen (CONFIGURAÇÕES) and parental blocking, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void streamFormatIsStoredShownAndUsedForLiveAddresses() {
        AppFixture.addActiveList();
        SettingsActivity settings = openSettings();
        assertEquals("Formato do fluxo: Padrão", settings.formatButton.getText().toString());
        Channel live = repo().listItems("live").get(0);
        // With the default "Padrão" format, a live address ends in "/<id>.ts", so the default
        // yields the same suffix as TS.
        assertTrue(repo().streamUrl(live).endsWith("/" + live.id + ".ts"));

        settings.formatButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In the format dialog, item 1 is HLS and item 2 is TS (used below).
        assertEquals("M3U8 / HLS", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Formato do fluxo: M3U8 / HLS", settings.formatButton.getText().toString());
        // The choice is stored under "flow_mode" as "m3u8" in the repository's preferences. That
        // is why a newly built settings screen on the next lines shows the same label.
        assertEquals("m3u8", repo().prefs.prefs.getString("flow_mode", null));
        assertTrue(repo().streamUrl(live).endsWith("/" + live.id + ".m3u8"));
        // openSettings() builds a new HomeActivity and SettingsActivity, so this label must come
        // from the stored value and not from the first screen's state.
        assertEquals("Formato do fluxo: M3U8 / HLS", openSettings().formatButton.getText().toString());

        settings.formatButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Formato do fluxo: TS / MPEG-TS", settings.formatButton.getText().toString());
        assertTrue(repo().streamUrl(live).endsWith(".ts"));
    }

    @Test
    public void parentalPinChangeChecksBothFieldsAndEveryPinCheckUsesTheNewPin() {
        AppFixture.addActiveList();
        SettingsActivity settings = openSettings();
        // The starting PIN is 0000, as the later successful change shows, so "1234" as the current
        // PIN is rejected first.
        click(settings.rootLayout, "Controle parental (PIN)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText current = (EditText) find(dialog.getWindow().getDecorView(), "PIN atual");
        EditText next = (EditText) find(dialog.getWindow().getDecorView(), "Novo PIN (4 números)");

        current.setText("1234");
        next.setText("4321");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN atual incorreto.", ShadowToast.getTextOfLatestToast());
        // A rejected entry keeps the dialog open, so the user can correct the fields without
        // reopening it.
        assertTrue(dialog.isShowing());
        current.setText("0000");
        // Three bad new PINs are tried: 3 digits, a non-digit and 5 digits. Each gets the same
        // message and leaves the dialog showing.
        for (String bad : new String[] {"432", "43a1", "43210"}) {
            next.setText(bad);
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals("O novo PIN precisa ter 4 números.", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        next.setText("4321");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN alterado.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // The blocking screen's PIN dialog now wants 4321, not 0000.
        BlockedCategoriesActivity blocked = openBlocked(settings);
        // enterPin reports whether the dialog closed. The old PIN leaves it open, and no rows load
        // until the new PIN is accepted.
        assertFalse(enterPin("0000"));
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertTrue(blocked.items.isEmpty());
        assertTrue(enterPin("4321"));
        // 8 rows: three TV, three Filmes and two Séries categories, as listed in the next test.
        assertEquals(8, blocked.items.size());

        // And so does a blocked category's dialog.
        toggle(blocked, "Filmes • Ação");
        boolean[] opened = {false};
        // Movie category "4" is Ação, which was just blocked, so the callback may run only after
        // the new PIN is accepted.
        ToastHelper.requireCategoryAccess(blocked, "movie", "4", () -> opened[0] = true);
        enterPin("0000");
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertFalse(opened[0]);
        // The dialog from the failed attempt is still open. This opens a second one, and enterPin
        // acts on the latest dialog.
        ToastHelper.requireCategoryAccess(blocked, "movie", "4", () -> opened[0] = true);
        enterPin("4321");
        assertTrue(opened[0]);
    }

    @Test
    public void blockedCategoriesAskThePinInCatalogAndLiveTv() {
        AppFixture.addActiveList();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BlockedCategoriesActivity blocked = openBlocked(openSettings(home));
        // Starting the blocking screen shows the PIN dialog at once.
        assertEquals("Controle parental", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Rows can't be toggled before the PIN.
        blocked.listView.performItemClick(null, 0, 0);
        assertFalse(enterPin("1111"));
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertTrue(enterPin("0000"));
        List<String> rows = rows(blocked);
        assertEquals(List.of("🔓 TV • Notícias", "🔓 TV • Esportes", "🔓 TV • Infantil", "🔓 Filmes • Ação",
                "🔓 Filmes • Comédia", "🔓 Filmes • Documentários", "🔓 Séries • Drama", "🔓 Séries • Aventura"), rows);
        toggle(blocked, "TV • Esportes");
        toggle(blocked, "Filmes • Comédia");
        toggle(blocked, "Séries • Drama");
        // Toggling the same row twice brings it back to unlocked, so each click flips the state.
        toggle(blocked, "Séries • Drama");
        rows = rows(blocked);
        assertEquals("🔒 TV • Esportes", rows.get(1));
        assertEquals("🔒 Filmes • Comédia", rows.get(4));
        assertEquals("🔓 Séries • Drama", rows.get(6));

        // Catalog (FILMES): an open category opens at once, the blocked one after the PIN.
        CatalogActivity catalog = (CatalogActivity) openArea(home, 1);
        // Ação ("4") is not blocked, so selecting it takes effect immediately.
        catalog.categoryList.performItemClick(null, indexOf(catalog.sections, "4"), 0);
        assertEquals(indexOf(catalog.sections, "4"), catalog.selectedIndex);
        int comedy = indexOf(catalog.sections, "5");
        catalog.categoryList.performItemClick(null, comedy, 0);
        assertEquals("Categoria bloqueada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The selection stays where it was while the PIN dialog waits.
        assertTrue(catalog.selectedIndex != comedy);
        enterPin("0000");
        assertEquals(comedy, catalog.selectedIndex);

        // Live TV: same for Esportes.
        LiveActivity live = (LiveActivity) openArea(home, 0);
        int sports = indexOf(live.categories, "2");
        live.categoryList.performItemClick(null, sports, 0);
        assertEquals("Categoria bloqueada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(live.categoryIndex != sports);
        enterPin("0000");
        assertEquals(sports, live.categoryIndex);

        // Voltar leaves the screen without the list.
        BlockedCategoriesActivity again = openBlocked(openSettings(home));
        // The negative button of the PIN dialog finishes the blocking screen without showing the
        // list.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void blockingRulesArePerListAndPerTypeAndCategory() {
        AppFixture.addActiveList();
        BlockedCategoriesActivity blocked = openBlocked(openSettings());
        enterPin("0000");
        toggle(blocked, "Filmes • Ação");
        boolean[] opened = {false, false, false};
        ToastHelper.requireCategoryAccess(blocked, "live", "4", () -> opened[0] = true);
        ToastHelper.requireCategoryAccess(blocked, "movie", "5", () -> opened[1] = true);
        // Blocking matches both type and category id: live "4" and movie "5" open without a PIN
        // even though movie "4" is blocked.
        assertTrue(opened[0] && opened[1]);

        // Another list has its own set: Ação is open there and its screen shows it unlocked.
        CacheList ana = repo().currentAccount();
        // The checks that follow show that saving this second profile makes it the current list,
        // whose blocked set is empty.
        PXTVApp.instance.profileStore.saveProfile(new CacheList(-1, "1111", ana.baseUrl, "outra", "x"));
        ToastHelper.requireCategoryAccess(blocked, "movie", "4", () -> opened[2] = true);
        assertTrue(opened[2]);
        assertEquals("🔓 Filmes • Ação", rows(blocked).get(3));
        // Switching back to the first list restores its own blocked set, which the row text then
        // reflects.
        repo().selectAccount(ana.index);
        assertEquals("🔒 Filmes • Ação", rows(blocked).get(3));
        // The callback throws if it runs, proving that a blocked category does not call it before
        // the PIN dialog.
        ToastHelper.requireCategoryAccess(blocked, "movie", "4", () -> { throw new AssertionError(); });
        assertEquals("Categoria bloqueada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void reloadListShowsOverlayAndDownloadsAgain() {
        AppFixture.addActiveList();
        SettingsActivity settings = openSettings();
        File cacheDir = new File(settings.getFilesDir(), "catalog_cache");
        // Empties each subdirectory of catalog_cache, keeping the directories, so hasFullCache
        // reports false before the reload.
        for (File dir : cacheDir.listFiles()) for (File f : dir.listFiles()) assertTrue(f.delete());
        assertFalse(repo().hasFullCache());
        // Read before the main looper runs, while the download's progress has not replaced the text.
        find(settings.rootLayout, "Recarregar lista").performClick();
        // The text's parent is the overlay, and the overlay must sit directly in rootLayout.
        View overlay = (View) find(settings.rootLayout, "Recarregando...").getParent();
        assertEquals(settings.rootLayout, overlay.getParent());
        // waitFor polls until the success toast appears. By then the cache must be complete again
        // and the overlay detached.
        AppFixture.waitFor(() -> "Lista atualizada.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(repo().hasFullCache());
        assertNull(overlay.getParent());
    }

    @Test
    public void reloadListWithoutListAsksToSelectOne() {
        SettingsActivity settings = openSettings();
        click(settings.rootLayout, "Recarregar lista");
        assertEquals("Selecione um usuário primeiro.", ShadowToast.getTextOfLatestToast());
        // Only the original child remains, so no overlay was added.
        assertEquals(1, settings.rootLayout.getChildCount());
        // Blocking needs a list too: the screen closes at once.
        click(settings.rootLayout, "Bloquear categorias");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Without a selected list, the blocking screen finishes during setup.
        assertTrue(Robolectric.buildActivity(BlockedCategoriesActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void logOutKeepsSavedListsAndHomeSaysNoListIsSelected() {
        AppFixture.addActiveList();
        SettingsActivity settings = openSettings();
        click(settings.rootLayout, "Sair do usuário");
        // Confirms the logout dialog.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertNull(repo().currentAccount());
        HomeActivity home = startedHome(settings);
        assertEquals("Nenhuma lista selecionada • abra USUÁRIO para adicionar ou escolher uma lista", home.infoView.getText().toString());
        // The selection is cleared, but the saved profile at index 0 ("ana") is still stored.
        assertEquals("ana", PXTVApp.instance.profileStore.loadProfile(0).name);
    }

    @Test
    public void restoreClearsListsSettingsAndCatalog() {
        AppFixture.addActiveList();
        SettingsActivity settings = openSettings();
        // Sets HLS and then blocks a category, so the restore below has both a preference and a
        // blocking rule to wipe.
        settings.formatButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        BlockedCategoriesActivity blocked = openBlocked(settings);
        assertTrue(enterPin("0000"));
        toggle(blocked, "TV • Notícias");
        click(settings.rootLayout, "Restaurar aplicativo");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertNull(PXTVApp.instance.profileStore.loadProfile(0));
        // Every preference is gone, flow_mode included.
        assertTrue(repo().prefs.prefs.getAll().isEmpty());
        assertFalse(new File(settings.getFilesDir(), "catalog_cache").exists());
        assertTrue(repo().listCategories("live").isEmpty());
        HomeActivity home = startedHome(settings);
        assertEquals("Nenhuma lista selecionada • abra USUÁRIO para adicionar ou escolher uma lista", home.infoView.getText().toString());
        // A settings screen opened after the restore falls back to the default format label.
        assertEquals("Formato do fluxo: Padrão", openSettings(home).formatButton.getText().toString());
    }

    // --- helpers ---

    private static CatalogCache repo() {
        // One shared repository instance, so changes made through any screen are visible to the
        // assertions here.
        return PXTVApp.instance.repository;
    }

    private static SettingsActivity openSettings() {
        return openSettings(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    /** Clicks the home's CONFIGURAÇÕES area (the fourth) and builds the screen it starts. */
    private static SettingsActivity openSettings(HomeActivity home) {
        return (SettingsActivity) openArea(home, 3);
    }

    /**
     * Areas are the rootLayout children that are both focusable and clickable, taken in child
     * order. The index picks one, and the Intent it starts is turned back into an activity by
     * class name.
     */
    private static Activity openArea(HomeActivity home, int area) {
        List<View> areas = new ArrayList<>();
        for (int i = 0; i < home.rootLayout.getChildCount(); i++) {
            View child = home.rootLayout.getChildAt(i);
            if (child.isFocusable() && child.isClickable()) areas.add(child);
        }
        areas.get(area).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            // The class name is resolved with Class.forName and narrowed with asSubclass, so any
            // started Activity type can be built with its Intent.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static BlockedCategoriesActivity openBlocked(SettingsActivity settings) {
        // click idles the main looper, so the started Intent is recorded before it is read.
        click(settings.rootLayout, "Bloquear categorias");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(BlockedCategoriesActivity.class, intent).setup().get();
    }

    private static HomeActivity startedHome(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is the home screen.
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Types a PIN into the latest dialog and presses its positive button; true when it closed. */
    private static boolean enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), "PIN")).setText(pin);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        return !dialog.isShowing();
    }

    private static List<String> rows(BlockedCategoriesActivity blocked) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < blocked.adapter.getCount(); i++) {
            // Each row view is built fresh with a null convertView and read as a TextView, giving
            // the text with its lock prefix.
            rows.add(((TextView) blocked.adapter.getView(i, null, blocked.listView)).getText().toString());
        }
        return rows;
    }

    /** Clicks the row whose text ends with the given "Tipo • Categoria". */
    private static void toggle(BlockedCategoriesActivity blocked, String row) {
        List<String> rows = rows(blocked);
        for (int i = 0; i < rows.size(); i++) {
            // The leading space skips the lock prefix. For example, "🔒 TV • Esportes" ends with "
            // TV • Esportes", whichever lock is shown.
            if (rows.get(i).endsWith(" " + row)) {
                // Passes the row index as both position and id.
                blocked.listView.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static int indexOf(List<?> categories, String id) {
        for (int i = 0; i < categories.size(); i++) {
            // The category's name field holds the id being compared, such as "4" or "5".
            if (((CacheReference) categories.get(i)).name.equals(id)) return i;
        }
        throw new AssertionError("no category " + id);
    }

    /** Clicks the view; a dialog it opens is shown (its show listener has run). */
    private static void click(View root, String text) {
        find(root, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view whose text or hint is the given one. */
    private static View find(View view, String text) {
        // Searches depth-first and returns the first view whose text or hint equals the string, or
        // null when none matches.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (text.equals(tv.getText().toString()) || (tv.getHint() != null && text.equals(tv.getHint().toString()))) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
