/*
 * Drives the movie and series screens end to end under Robolectric against the in-process account
 * server. Each flow first adds the active list through AppFixture and opens a catalog from a home
 * menu area. It then follows every intent a screen records by building the next activity from it.
 * Helpers read category rows, grid titles and the screen title. They also write favourites,
 * progress, blocked categories and series state straight into the store's preferences under the
 * list's profile id. Those are the keys the screens read, so watched or blocked state is staged
 * without playing anything.
 */
package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.DetailsActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.PlayerActivity;
import com.fennevan.pxtvplayer.ui.SearchActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.cache.CacheList;
import app.cache.Channel;
import app.catalog.ProfileStore;
import app.handlers.SearchEntry;
import m2.ChannelNavigator;
import m2.PosterCache;

/** Movies and series from the home menu: catalog screen, search, movie details, series details. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Test
    public void catalogListsCategoriesFillsGridAndOpensItems() {
        CatalogActivity movies = openCatalog(2);
        // With no favourites or progress yet, the rows list favourites and continue watching
        // uncounted, then the server's categories with their item counts. The screen opens on the
        // first category.
        assertEquals(List.of("★ Favoritos", "▶ Continuar assistindo", "Ação (2)", "Comédia (2)", "Documentários (2)"), rows(movies));
        assertEquals("FILMES • Ação (2)", title(movies));
        assertEquals(List.of("O Último Resgate", "Perseguição na Serra"), titles(movies.items));

        // A poster shows the logo until the server's image is loaded (kept in poster_cache_v1 and in memory).
        String url = AppFixture.server().baseUrl() + "/img/o_ultimo_resgate.png";
        // Waits for the first load so the file cache holds the image, then empties the memory
        // cache so the next view starts from the placeholder.
        AppFixture.waitFor(() -> PosterCache.INSTANCE.memoryCache.get(url) != null);
        PosterCache.INSTANCE.memoryCache.evictAll();
        ImageView poster = (ImageView) ((ViewGroup) movies.gridAdapter.getView(0, null, movies.grid)).getChildAt(0);
        assertEquals(url, poster.getTag());
        Drawable placeholder = poster.getDrawable();
        // The placeholder logo is 96 px wide and the loaded poster 120 px, so the width tells the
        // two drawables apart.
        assertEquals(96, ((BitmapDrawable) placeholder).getBitmap().getWidth());
        AppFixture.waitFor(() -> poster.getDrawable() != placeholder);
        assertEquals(120, ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(movies.getCacheDir(), "poster_cache_v1").list().length > 0);

        // Row 3 is Comédia, since rows 0 and 1 are always favourites and continue watching.
        clickRow(movies, 3);
        assertEquals("FILMES • Comédia (2)", title(movies));
        movies.grid.performItemClick(null, 1, 1);
        assertEquals("206", item(next(movies, DetailsActivity.class)).id);

        // Area 3 is SÉRIES. A series item opens SeriesActivity, not DetailsActivity.
        CatalogActivity series = openCatalog(3);
        assertEquals(List.of("★ Favoritos", "▶ Continuar assistindo", "Drama (2)", "Aventura (1)"), rows(series));
        assertEquals("SÉRIES • Drama (2)", title(series));
        series.grid.performItemClick(null, 0, 0);
        assertEquals("301", item(next(series, SeriesActivity.class)).id);
    }

    @Test
    public void blockedCategoryOpensOnlyWithTheParentalPin() {
        CatalogActivity movies = openCatalog(2);
        // Blocked as the settings' blocked-categories screen stores it: "type:categoryId" per list.
        prefs().putStringSet("blocked_" + list(), Set.of("movie:5")).apply();
        // Row 4 opens without a PIN while row 3 asks for one, so the blocked id 5 is the Comédia
        // row's category.
        clickRow(movies, 4);
        assertEquals("FILMES • Documentários (2)", title(movies));
        clickRow(movies, 3);
        // 1234 is the account password, not the PIN, so it is refused and the title stays on the
        // category that was open.
        enterPin("1234");
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        assertEquals("FILMES • Documentários (2)", title(movies));
        clickRow(movies, 3);
        // 0000 is accepted while no parental_pin is stored.
        enterPin("0000");
        assertEquals("FILMES • Comédia (2)", title(movies));

        // A PIN changed in the settings (stored as "parental_pin") replaces the default one.
        prefs().putString("parental_pin", "4321").apply();
        // Leaving for row 4 and coming back to row 3 brings up the PIN dialog again.
        clickRow(movies, 4);
        clickRow(movies, 3);
        // Once a PIN is stored, the former default 0000 is refused.
        enterPin("0000");
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast());
        clickRow(movies, 3);
        enterPin("4321");
        assertEquals("FILMES • Comédia (2)", title(movies));
    }

    @Test
    public void searchFindsTitlesClearsAndOpensResults() {
        // openSearch clicks the view beside the category list that starts SearchActivity, then
        // waits until the titles are prepared.
        SearchActivity search = openSearch(openCatalog(2));
        type(search, "viagem");
        assertEquals("2 resultados", search.statusText.getText().toString());
        assertEquals(List.of("Viagem ao Mar 4K", "Viagem ao Mar FHD"), titles(search.results));
        // Both sides are normalized, so the query "Perseguiçao" and the title "Perseguição" both
        // become "perseguicao".
        type(search, "Perseguiçao");
        assertEquals("1 resultado", search.statusText.getText().toString());
        assertEquals(1, search.resultGrid.getAdapter().getCount());
        // Checked without the type helper's wait: an empty query answers at once with 0 results
        // and an empty grid.
        search.searchInput.setText("");
        assertEquals("0 resultados", search.statusText.getText().toString());
        assertEquals(0, search.resultGrid.getAdapter().getCount());
        type(search, "resgate");
        search.resultGrid.performItemClick(null, 0, 0);
        // The result holds item 203, the same movie the catalog grid showed first.
        assertEquals("203", item(next(search, DetailsActivity.class)).id);

        SearchActivity seriesSearch = openSearch(openCatalog(3));
        type(seriesSearch, "cosa");          // a four-letter word already takes one wrong letter
        assertEquals(List.of("A Casa da Colina"), titles(seriesSearch.results));
        seriesSearch.resultGrid.performItemClick(null, 0, 0);
        assertEquals("301", item(next(seriesSearch, SeriesActivity.class)).id);
    }

    @Test
    public void searchToleratesOneWrongMissingOrExtraLetterFromFourLetters() {
        SearchActivity search = openSearch(openCatalog(2));
        type(search, "viajem");              // one wrong letter
        assertEquals(2, search.results.size());
        // With several words, each must match on its own: "viagm" uses its one-letter tolerance,
        // while "ao" and "mar" match exactly.
        type(search, "viagm ao mar");        // one missing letter
        assertEquals(2, search.results.size());
        type(search, "viaggem");             // one extra letter
        assertEquals(2, search.results.size());
        type(search, "FERIAS família");      // case and accents do not count
        assertEquals(List.of("Férias em Família"), titles(search.results));
        type(search, "viajm");               // two mistakes
        assertEquals("0 resultados", search.statusText.getText().toString());
        // "mal" is one letter from "mar" but has only three letters, so no tolerance applies.
        type(search, "mal");                 // under four letters: no tolerance
        assertEquals(0, search.results.size());
        type(search, "mar");
        assertEquals(2, search.results.size());
        type(search, "viagem resgate");      // every word must match
        assertEquals(0, search.results.size());

        // At most 98 results, however many titles match.
        List<SearchEntry> many = new ArrayList<>();
        // Builds titles "filme 0" to "filme 149", which all contain the word "filme"; the ids 90
        // to 9149 keep them distinct.
        for (int i = 0; i < 150; i++) many.add(new SearchEntry(item("movie", "9" + i), "filme " + i));
        // Replaces the titles prepared when the screen opened, so the search runs over these 150
        // entries only.
        search.cachedResults = many;
        type(search, "filme");
        // 150 matches are cut to 98 in the status line.
        assertEquals("98 resultados", search.statusText.getText().toString());
    }

    @Test
    public void detailsShowServerInfoPlayContinueAndFavourite() {
        ActivityController<CatalogActivity> catalog = catalogController(2);
        CatalogActivity movies = catalog.get();
        movies.grid.performItemClick(null, 0, 0);
        // A controller is kept so that pause and resume can rerun the screen's resume step later.
        ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, next(movies, DetailsActivity.class)).setup();
        DetailsActivity details = controller.get();
        assertEquals("O Último Resgate", details.titleView.getText().toString());
        // The summary, cast and rating arrive from the server in the background; the hidden
        // progress bar marks their arrival.
        AppFixture.waitFor(() -> details.progressBar.getVisibility() == View.GONE);
        // Year, genre and rating are joined by bullets.
        assertEquals("2020 • Ação • ★ 7.4", details.subtitleView.getText().toString());
        assertTrue(details.summaryView.getText().toString().startsWith("Um piloto de helicóptero aposentado"));
        assertEquals("Elenco: Rafael Moura, Carla Dias, Jorge Lins", details.castView.getText().toString());
        assertEquals(AppFixture.server().baseUrl() + "/img/o_ultimo_resgate.png", details.posterView.getTag());

        assertEquals("▶ Assistir", details.watchButton.getText().toString());
        // Watch plays the item itself: the player receives the same id with the type movie.
        details.watchButton.performClick();
        Channel played = item(next(details, PlayerActivity.class));
        assertEquals("203", played.id);
        assertEquals("movie", played.type);
        // Only more than 30 s watched turns the button into "Continuar".
        saveProgress(played, 30000);
        // Pause and resume make the screen reread the stored position: 30 000 ms is not over 30 s,
        // while 30 001 is.
        controller.pause().resume();
        assertEquals("▶ Assistir", details.watchButton.getText().toString());
        saveProgress(played, 30001);
        controller.pause().resume();
        assertEquals("▶ Continuar", details.watchButton.getText().toString());

        details.favoriteButton.performClick();
        assertEquals("★ Favoritado", details.favoriteButton.getText().toString());
        // The catalog rereads favourites on resume, which puts the count on the first row.
        catalog.pause().resume();
        assertEquals("★ Favoritos (1)", rows(movies).get(0));
        clickRow(movies, 0);
        assertEquals("FILMES • ★ Favoritos (1)", title(movies));
        assertEquals(List.of("O Último Resgate"), titles(movies.items));
        // A second press removes the favourite again.
        details.favoriteButton.performClick();
        assertEquals("☆ Favoritar", details.favoriteButton.getText().toString());
    }

    @Test
    public void catalogStartsOnContinueThenFavouritesThenFirstCategoryPerList() {
        AppFixture.addActiveList();
        CacheList list = PXTVApp.instance.repository.currentAccount();
        ProfileStore store = PXTVApp.instance.repository.store;
        // Another list's favourites and progress do not show on this one.
        CacheList other = new CacheList(1, "2222", "http://outro.servidor", "ana", "1234");
        store.toggleFavorite(other, item("movie", "204"));
        // Progress written under the other list's profile id.
        prefs().putLong("progress_" + ProfileStore.profileId(other) + "_movie_204", 60000).apply();
        CatalogActivity movies = openCatalog(2);
        assertEquals("FILMES • Ação (2)", title(movies));
        // Neither row gains a count from the other list's data, so the screen falls back to the
        // first category.
        assertEquals(List.of("★ Favoritos", "▶ Continuar assistindo"), rows(movies).subList(0, 2));

        store.toggleFavorite(list, item("movie", "204"));
        // The series favourite does not count on the movie screen, which shows one favourite.
        store.toggleFavorite(list, item("series", "302"));
        assertEquals("FILMES • ★ Favoritos (1)", title(openCatalog(2)));

        // In progress: 30 s or more and, with a known duration, under 95 % of it.
        String key = "progress_" + list() + "_movie_205";
        // 100 000 of 100 000 ms is over 95 %, so the movie is not in progress and favourites still
        // open first.
        prefs().putLong(key, 100000).putLong(key + "_dur", 100000).apply();
        assertEquals("FILMES • ★ Favoritos (1)", title(openCatalog(2)));
        // 94 000 of 100 000 ms is 94 %, under 95 % and past 30 s, so the movie is in progress.
        // Continue watching now wins over favourites.
        prefs().putLong(key, 94000).apply();
        movies = openCatalog(2);
        assertEquals("FILMES • ▶ Continuar assistindo (1)", title(movies));
        assertEquals(List.of("Casamento Atrapalhado"), titles(movies.items));
        assertEquals(List.of("★ Favoritos (1)", "▶ Continuar assistindo (1)"), rows(movies).subList(0, 2));

        // Series: favourites first; a watched episode puts its series under "continue watching".
        assertEquals("SÉRIES • ★ Favoritos (1)", title(openCatalog(3)));
        // A series_last entry for series 303 is enough to list it; no progress key is written.
        prefs().putString("series_last_" + list() + "_303", "3041|1|1").apply();
        CatalogActivity shows = openCatalog(3);
        assertEquals("SÉRIES • ▶ Continuar assistindo (1)", title(shows));
        assertEquals(List.of("Segredos do Porto"), titles(shows.items));
    }

    @Test
    public void seriesShowSeasonsEpisodesAndPlayWithTheQueue() {
        CatalogActivity shows = openCatalog(3);
        shows.grid.performItemClick(null, 0, 0);
        ActivityController<SeriesActivity> controller = Robolectric.buildActivity(SeriesActivity.class, next(shows, SeriesActivity.class)).setup();
        SeriesActivity series = controller.get();
        assertEquals("A Casa da Colina", series.titleView.getText().toString());
        AppFixture.waitFor(() -> series.progressBar.getVisibility() == View.GONE);
        // Two seasons give two buttons, and season 1 is the one shown first.
        assertEquals(2, series.seasonRow.getChildCount());
        assertEquals("Temporada 2", ((Button) series.seasonRow.getChildAt(1)).getText().toString());
        assertEquals("Temporada 1 • 3 episódios", series.seasonLabel.getText().toString());
        assertEquals(List.of("O Retorno", "Cartas Antigas", "A Tempestade"), titles(series.episodes));
        // An episode view holds its title in its second child.
        assertEquals("Cartas Antigas", ((TextView) ((ViewGroup) series.episodeAdapter.getView(1, null, series.episodeGrid)).getChildAt(1)).getText().toString());
        series.seasonRow.getChildAt(1).performClick();
        assertEquals("Temporada 2 • 2 episódios", series.seasonLabel.getText().toString());

        // Position 1 of season 2, which is open after the switch.
        series.episodeGrid.performItemClick(null, 1, 1);
        Channel played = item(next(series, PlayerActivity.class));
        assertEquals("3022", played.id);
        assertEquals("episode", played.type);
        // The queue holds every episode of every season in order, not only the open season, so
        // 3022 sits at index 4.
        assertEquals(List.of("3011", "3012", "3013", "3021", "3022"),
                ((List<?>) ChannelNavigator.episodes).stream().map(o -> ((Channel) o).id).collect(Collectors.toList()));
        assertEquals(4, ChannelNavigator.episodeIndex);
        // Play starts from the queue's first episode and resets the index to 0.
        series.playButton.performClick();
        assertEquals("3011", item(next(series, PlayerActivity.class)).id);
        assertEquals(0, ChannelNavigator.episodeIndex);

        // "Continuar" appears once the player stored an episode of this series, and resumes that one.
        assertEquals(View.GONE, series.continueButton.getVisibility());
        // Series 301's stored last episode is 3013, the third of season 1 in the queue.
        prefs().putString("series_last_" + list() + "_301", "3013|1|3").apply();
        // Pause and resume make the screen read the entry and show Continuar.
        controller.pause().resume();
        assertEquals(View.VISIBLE, series.continueButton.getVisibility());
        series.continueButton.performClick();
        assertEquals("3013", item(next(series, PlayerActivity.class)).id);
        // Continuar sets the queue index to the stored episode: 3013 is at index 2.
        assertEquals(2, ChannelNavigator.episodeIndex);

        series.favoriteButton.performClick();
        assertEquals("★ Favoritado", series.favoriteButton.getText().toString());
        assertEquals("★ Favoritos (1)", rows(openCatalog(3)).get(0));
    }

    @Test
    public void seriesTheServerDoesNotKnowShowsTheError() {
        AppFixture.addActiveList();
        // Series 399 is unknown to the server.
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class,
                new Intent(PXTVApp.instance, SeriesActivity.class).putExtra("item", item("series", "399"))).setup().get();
        AppFixture.waitFor(() -> series.progressBar.getVisibility() == View.GONE);
        // The server's 404 reaches the screen as a toast. No season buttons are built, and Play
        // then starts nothing.
        assertEquals("O servidor respondeu com erro 404.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, series.seasonRow.getChildCount());
        series.playButton.performClick();
        assertNull(shadowOf(series).getNextStartedActivity());
    }

    private static CatalogActivity openCatalog(int area) { return catalogController(area).get(); }

    /** Adds the active list (once), clicks home area 2 (FILMES) or 3 (SÉRIES) and opens the screen it starts. */
    private static ActivityController<CatalogActivity> catalogController(int area) {
        // Adds the list only while there is no current account, so one test can open several
        // catalogs.
        if (PXTVApp.instance.repository.currentAccount() == null) AppFixture.addActiveList();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<View> areas = new ArrayList<>();
        // Home areas are the root's clickable children in order, so area 2 sits at index 1.
        for (int i = 0; i < home.rootLayout.getChildCount(); i++) {
            if (home.rootLayout.getChildAt(i).isClickable()) areas.add(home.rootLayout.getChildAt(i));
        }
        areas.get(area - 1).performClick();
        // Robolectric does not run the started activity itself, so it is built from the intent the
        // home recorded.
        return Robolectric.buildActivity(CatalogActivity.class, next(home, CatalogActivity.class)).setup();
    }

    private static SearchActivity openSearch(CatalogActivity catalog) {
        ((ViewGroup) catalog.categoryList.getParent()).getChildAt(0).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next(catalog, SearchActivity.class)).setup().get();
        AppFixture.waitFor(() -> search.searching);   // titles prepared off the main thread
        return search;
    }

    /** Types the query, lets the 180 ms pause pass and waits for the background search's answer. */
    private static void type(SearchActivity search, String query) {
        search.searchInput.setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Waits until the status line shows a count; the pattern matches both "1 resultado" and "N
        // resultados".
        AppFixture.waitFor(() -> search.statusText.getText().toString().matches("\\d+ resultados?"));
    }

    private static void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Categoria bloqueada", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        // The toast is reset first, so a wrong-PIN toast read afterwards comes from this entry.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button posted to the main looper before the test reads the title.
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // once. A different screen fails the test here.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> rows(CatalogActivity catalog) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < catalog.categoryList.getAdapter().getCount(); i++)
            out.add(((TextView) catalog.categoryList.getAdapter().getView(i, null, catalog.categoryList)).getText().toString());
        return out;
    }

    private static void clickRow(CatalogActivity catalog, int position) { catalog.categoryList.performItemClick(null, position, position); }

    private static String title(CatalogActivity catalog) { return catalog.title.getText().toString(); }

    private static List<String> titles(List<?> items) { return items.stream().map(o -> ((Channel) o).title).collect(Collectors.toList()); }

    private static Channel item(Intent intent) { return (Channel) intent.getSerializableExtra("item"); }

    /**
     * Builds a bare item whose title equals its id. Favourite and progress keys need only the type
     * and the id.
     */
    private static Channel item(String type, String id) {
        Channel c = new Channel();
        c.type = type;
        c.id = c.title = id;
        return c;
    }

    /** Writes as PlayerActivity.saveProgress does: the position in ms under the list's key. */
    private static void saveProgress(Channel item, long position) {
        prefs().putLong("progress_" + list() + "_" + item.type + "_" + item.id, position).apply();
    }

    /**
     * Edits the store's own preferences, so the screens read what the tests write; callers must
     * still call apply.
     */
    private static SharedPreferences.Editor prefs() { return PXTVApp.instance.repository.store.prefs.edit(); }

    /**
     * The current list's profile id, used as the prefix of progress, blocked and series keys.
     */
    private static String list() { return ProfileStore.profileId(PXTVApp.instance.repository.currentAccount()); }
}
