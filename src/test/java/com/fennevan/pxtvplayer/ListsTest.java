/*
 * Covers a list's life against the account server and the screens. Adding a list is tested with
 * its error toasts and the loading overlay's steps, along with the three-list limit and choosing
 * and deleting saved lists. Refresh is tested on demand, before a section opens on an incomplete
 * cache, quietly after resume on an old cache, and against a stopped server. The parser's account
 * rules and its refusal of a bad catalog run against a small local HTTP server that answers from a
 * static map. Steps wait on the repository's refreshing flag or on the overlay leaving the view
 * tree, not on fixed delays.
 */
package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.CatalogParser;

import app.cache.CacheList;
import app.catalog.CatalogCache;
import app.catalog.CatalogListener;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.HomeActivity;
import com.fennevan.pxtvplayer.ui.ProfilesActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.AccountServer;

/** Lists: access code, login, catalog download, saved lists, refresh and the home info line. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * The expected info line for ana. Its date is formatted with the same dd/MM/yyyy pattern in
     * the default time zone, so the check holds in any zone.
     */
    private static final String ANA_LINE = "Usuário: ana   •   Vencimento: "
            + new SimpleDateFormat("dd/MM/yyyy").format(new Date(4102444800000L));

    private static CatalogCache repo() {
        return PXTVApp.instance.repository;
    }

    /** The home's six menu areas in the order they were added. */
    private static List<View> areas(HomeActivity home) {
        List<View> areas = new ArrayList<>();
        for (int i = 0; i < home.rootLayout.getChildCount(); i++) {
            View child = home.rootLayout.getChildAt(i);
            if (child.isFocusable() && child.isClickable()) areas.add(child);
        }
        return areas;
    }

    /**
     * Same steps as AppFixture.addList but on a given screen, so one screen can be submitted
     * several times.
     */
    private static AddProfileActivity submit(AddProfileActivity add, String code, String user, String password) {
        add.codeInput.setText(code);
        add.userInput.setText(user);
        add.passwordInput.setText(password);
        add.saveButton.performClick();
        // A login ends either with the screen finishing or with the button enabled again after an
        // error.
        AppFixture.waitFor(() -> add.isFinishing() || add.saveButton.isEnabled());
        return add;
    }

    /** The background thread clears the refreshing flag just after posting the end of a refresh. */
    private static void settle() {
        AppFixture.waitFor(() -> !repo().refreshing);
    }

    private static File cacheDir() {
        // The folder of the current list's cache files, found through the path of any file name
        // inside it.
        return repo().cacheFile(repo().currentAccount(), "x").getParentFile();
    }

    @Test
    public void addListFromHomeDownloadsCatalogAndShowsInfoLine() {
        AppFixture.server();
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // Area index 4 is USUÁRIO, which opens the saved lists screen.
        areas(home).get(4).performClick();
        Intent toProfiles = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), toProfiles.getComponent().getClassName());
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, toProfiles).setup().get();
        profiles.addButton.performClick();
        // Add is started for a result, so the lists screen can close once a list was added.
        Intent toAdd = shadowOf(profiles).getNextStartedActivityForResult().intent;
        AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class, toAdd).setup().get();

        // Empty fields fail with a toast before any request.
        add.saveButton.performClick();
        assertEquals("Preencha código, usuário e senha.", ShadowToast.getTextOfLatestToast());
        submit(add, "9999", "ana", "1234");
        assertEquals("Código de acesso não reconhecido.", ShadowToast.getTextOfLatestToast());
        submit(add, "1111", "ana", "0000");
        assertEquals("Usuário ou senha incorretos, vencidos ou sem autorização.", ShadowToast.getTextOfLatestToast());
        // Code 2222 with bruno is refused with the same message.
        submit(add, "2222", "bruno", "5678");
        assertEquals("Usuário ou senha incorretos, vencidos ou sem autorização.", ShadowToast.getTextOfLatestToast());
        assertTrue(add.saveButton.isEnabled());
        assertEquals("Salvar e entrar", add.saveButton.getText().toString());
        // None of the failed logins saved a list.
        assertNull(repo().currentAccount());

        add.codeInput.setText("1111");
        add.userInput.setText("ana");
        add.passwordInput.setText("1234");
        // The overlay's label and bar are watched from the moment the overlay is added.
        List<Integer> steps = new ArrayList<>();
        View[] seen = new View[1];
        // Set before the save so the listener sees the overlay when it is added: child 0 is the
        // label and child 1 is the bar.
        add.background.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewRemoved(View parent, View child) {}
            @Override public void onChildViewAdded(View parent, View child) {
                seen[0] = child;
                ProgressBar bar = (ProgressBar) ((ViewGroup) child).getChildAt(1);
                TextView label = (TextView) ((ViewGroup) child).getChildAt(0);
                assertEquals("Carregando lista...", label.getText().toString());
                label.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                    // Records the bar's value at each label change, one entry per loading step.
                    @Override public void afterTextChanged(Editable s) { steps.add(bar.getProgress()); }
                });
            }
        });
        add.saveButton.performClick();
        AppFixture.waitFor(add::isFinishing);
        ViewGroup overlay = (ViewGroup) seen[0];
        assertEquals("Lista pronta.", ((TextView) overlay.getChildAt(0)).getText().toString());
        // Nine steps, in the order they were reported, end at 100.
        assertEquals(Arrays.asList(3, 8, 20, 38, 50, 68, 80, 94, 100), steps);
        // The overlay is removed once the list is ready.
        assertNull(overlay.getParent());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(repo().hasFullCache());

        // Hands the OK result back to the lists screen, which then closes.
        shadowOf(profiles).receiveResult(toAdd, Activity.RESULT_OK, null);
        assertTrue(profiles.isFinishing());
        // Home rebuilds its info line on resume.
        homeController.pause().resume();
        assertEquals(ANA_LINE, home.infoView.getText().toString());
    }

    @Test
    public void threeSavedListsRefuseAnother() {
        String base = AppFixture.server().baseUrl();
        for (String code : new String[] {"1111", "2222", "3333"}) {
            // Three lists saved straight into the store without any login.
            PXTVApp.instance.profileStore.saveProfile(new CacheList(-1, code, base, "ana", "1234"));
        }
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        assertEquals(3, profiles.listContainer.getChildCount());
        profiles.addButton.performClick();
        // The fourth is refused with a toast, and no screen opens.
        assertEquals("O limite é de 3 listas. Exclua uma lista salva para adicionar outra.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profiles).getNextStartedActivity());
    }

    private static Button rowButton(ProfilesActivity profiles, int row, int button) {
        return (Button) ((ViewGroup) profiles.listContainer.getChildAt(row)).getChildAt(button);
    }

    @Test
    public void savedListIsSelectedWithDownloadAndDeleted() throws Exception {
        // The same account on a second server: its own cache folder, not downloaded yet.
        AccountServer own = AccountServer.start(0, new File("stubs/data"));
        String other = own.baseUrl();
        // Saved at index 1 before the active list is added, and the active list then takes index
        // 0.
        PXTVApp.instance.profileStore.saveProfile(new CacheList(1, "3333", other, "ana", "1234"));
        AppFixture.addActiveList();
        settle();
        assertEquals(0, PXTVApp.instance.profileStore.activeIndex());

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        assertEquals("● Lista 1 • ana", rowButton(profiles, 0, 0).getText().toString());
        assertEquals("Lista 2 • ana", rowButton(profiles, 1, 0).getText().toString());
        // Choosing a list with no downloaded catalog starts a download. The lists screen gains the
        // overlay as a second child and stays open until the download ends.
        rowButton(profiles, 1, 0).performClick();
        assertEquals(1, PXTVApp.instance.profileStore.activeIndex());
        assertFalse(profiles.isFinishing());
        assertEquals(2, profiles.rootLayout.getChildCount());
        AppFixture.waitFor(profiles::isFinishing);
        assertEquals(1, profiles.rootLayout.getChildCount());
        assertEquals(other, repo().currentAccount().baseUrl);
        assertTrue(repo().hasFullCache());
        // Six movies come from the second server's copy of the stub data.
        assertEquals(6, repo().listItems("movie").size());
        own.stop();

        profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        assertEquals("● Lista 2 • ana", rowButton(profiles, 1, 0).getText().toString());
        // A row's second button deletes the list after confirmation.
        rowButton(profiles, 1, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PXTVApp.instance.profileStore.loadProfile(1));
        // Deleting the active list leaves no list active, empties the repository's items and
        // clears its account key.
        assertEquals(-1, PXTVApp.instance.profileStore.activeIndex());
        assertNull(repo().currentAccount());
        assertTrue(repo().items.isEmpty());
        assertEquals("", repo().activeAccountKey);
        assertEquals(1, profiles.listContainer.getChildCount());
        assertEquals("Lista 1 • ana", rowButton(profiles, 0, 0).getText().toString());
    }

    @Test
    public void homeRefreshesOnDemandWhenIncompleteAndQuietlyWhenOld() throws Exception {
        AppFixture.addActiveList();
        settle();
        File meta = new File(cacheDir(), "meta.txt");
        // meta.txt set to "1000" makes the cache look old. Each refresh rewrites this file, which
        // is how the test sees that a download ran.
        CatalogCache.writeFile(meta, "1000");
        // Shown on the TV's screen, so out of touch mode as with a remote.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create().start().visible();
        HomeActivity home = controller.get();

        // ATUALIZAR: overlay, a new download, the overlay gone.
        areas(home).get(5).performClick();
        // The overlay is added as the root's last child.
        View overlay = home.rootLayout.getChildAt(home.rootLayout.getChildCount() - 1);
        assertTrue(overlay instanceof FrameLayout);
        AppFixture.waitFor(() -> overlay.getParent() == null);
        settle();
        // A new value in meta.txt proves the download ran.
        assertFalse("1000".equals(CatalogCache.readFile(meta)));

        // FILMES with an incomplete cache: download first, then the section opens.
        assertTrue(repo().cacheFile(repo().currentAccount(), "movie_all").delete());
        areas(home).get(1).performClick();
        // No screen opens yet, because the section waits for the download.
        assertNull(shadowOf(home).getNextStartedActivity());
        // The overlay takes the focus and the taps, so the menu underneath takes no second press.
        View loading = home.rootLayout.getChildAt(home.rootLayout.getChildCount() - 1);
        assertTrue(loading.isFocused());
        assertTrue(loading.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        AppFixture.waitFor(() -> repo().hasFullCache() && !repo().refreshing);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), opened.getComponent().getClassName());
        // Once the download ends, the section opens with the type movie.
        assertEquals("movie", opened.getStringExtra("type"));

        // On resume with a cache older than 30 minutes: a quiet refresh 30 s later.
        CatalogCache.writeFile(meta, "1000");
        controller.resume();
        // Cleared so the last check proves the line was written again after the refresh.
        home.infoView.setText("");
        // At 29 s nothing has run: no refresh is going and meta.txt is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(!repo().refreshing && "1000".equals(CatalogCache.readFile(meta)));
        // The 30th second starts the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppFixture.waitFor(() -> !"1000".equals(CatalogCache.readFile(meta)) && !repo().refreshing);
        assertEquals(ANA_LINE, home.infoView.getText().toString());
    }

    @Test
    public void serverDownKeepsPreviousCacheAndSaysWhy() throws Exception {
        AccountServer own = AccountServer.start(0, new File("stubs/data"));
        // Codes point at this test's own server, so stopping it leaves the shared server running.
        repo().repository.codesUrl = own.baseUrl() + "/codes";
        AddProfileActivity add = submit(Robolectric.buildActivity(AddProfileActivity.class).setup().get(), "1111", "ana", "1234");
        assertTrue(add.isFinishing());
        settle();
        Map<String, String> before = new HashMap<>();
        // Stores each cache file's content joined with its modification time, to show later that
        // none was rewritten.
        for (File f : cacheDir().listFiles()) before.put(f.getName(), CatalogCache.readFile(f) + f.lastModified());
        // From here on, every request to that server fails with a refused connection.
        own.stop();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        areas(home).get(5).performClick();
        View overlay = home.rootLayout.getChildAt(home.rootLayout.getChildCount() - 1);
        AppFixture.waitFor(() -> overlay.getParent() == null);
        String shown = ShadowToast.getTextOfLatestToast();
        // CatalogCache.describeError passes a refused connection's own message through.
        assertTrue(shown, shown.startsWith("Connection refused"));
        Map<String, String> after = new HashMap<>();
        for (File f : cacheDir().listFiles()) after.put(f.getName(), CatalogCache.readFile(f) + f.lastModified());
        // The failed refresh left every file as it was.
        assertEquals(before, after);
        // The info line still comes from the kept cache.
        assertEquals(ANA_LINE, home.infoView.getText().toString());
    }

    // ---- rules ----

    private static final Map<String, String> answers = new HashMap<>();

    /** A server that answers player_api.php by action from the answers map ("" is the account call). */
    private static String fakeServer() throws Exception {
        // Port 0 takes a free port, and the returned base URL carries it.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            String query = ex.getRequestURI().getQuery();
            // The action is everything after "action=" in the query, so it must be the last
            // parameter. A request without one is the account call, keyed by "".
            String action = query.contains("action=") ? query.substring(query.indexOf("action=") + 7) : "";
            // Actions with no answer set get an empty JSON array.
            byte[] body = answers.getOrDefault(action, "[]").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        return "http://127.0.0.1:" + fake.getAddress().getPort();
    }

    private static boolean valid(CacheList account, String userInfo) throws Exception {
        // Sets the account call's answer, then asks the parser. The map is static, so answers set
        // earlier carry over to later calls.
        answers.put("", "{\"user_info\": " + userInfo + "}");
        return CatalogParser.isAccountValid(account);
    }

    @Test
    public void accountRulesCodesAndRefusedCatalog() throws Exception {
        CacheList account = new CacheList(0, "1111", fakeServer(), "ana", "1234");
        assertTrue(valid(account, "{\"auth\": 1, \"status\": \"Active\", \"exp_date\": \"4102444800\"}"));
        // The accepted expiry is stored on the account as sent.
        assertEquals("4102444800", account.dueDate);
        // An empty, zero or null exp_date is accepted as no expiry, and zero formats as Sem
        // vencimento.
        assertTrue(valid(account, "{\"auth\": 1, \"status\": \"Active\", \"exp_date\": \"\"}"));
        assertTrue(valid(account, "{\"auth\": 1, \"status\": \"Active\", \"exp_date\": \"0\"}"));
        assertEquals("Sem vencimento", account.formatDueDate());
        assertTrue(valid(account, "{\"auth\": 1, \"status\": \"Active\", \"exp_date\": null}"));
        // This exp_date is refused while the larger one above is accepted; an Expired status or
        // auth 0 are refused too.
        assertFalse(valid(account, "{\"auth\": 1, \"status\": \"Active\", \"exp_date\": \"1577836800\"}"));
        assertFalse(valid(account, "{\"auth\": 1, \"status\": \"Expired\", \"exp_date\": \"4102444800\"}"));
        assertFalse(valid(account, "{\"auth\": 0}"));

        // Codes: downloaded from the setting's address, an unknown one resolves to "".
        String base = AppFixture.server().baseUrl();
        // Loads the code list from the address AppFixture.server set.
        repo().repository.loadCodes();
        assertEquals(base, repo().repository.resolveCode("1111"));
        assertEquals("", repo().repository.resolveCode("9999"));

        // A catalog that is not a JSON array is refused with a message and nothing is written.
        answers.put("get_live_streams", "{\"user_info\": {\"auth\": 0}}");
        // Saving makes this account current, so the refresh below asks the fake server, which
        // answers live streams with an object.
        PXTVApp.instance.profileStore.saveProfile(account);
        String[] error = new String[1];
        repo().refresh(false, new CatalogListener() {
            @Override public void onError(String message) { error[0] = message; }
            @Override public void onLoaded(int progress, String message) {}
        });
        AppFixture.waitFor(() -> error[0] != null);
        assertEquals("O servidor enviou o catálogo de canais em formato inválido.", error[0]);
        // No cache folder was created for the account.
        assertFalse(cacheDir().exists());
        // The refreshing flag is released after the error too.
        assertFalse(repo().refreshing);
    }
}
