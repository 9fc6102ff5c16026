package com.fennevan.pxtvplayer;

import static org.junit.Assert.assertTrue;

import com.fennevan.pxtvplayer.ui.AddProfileActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.AccountServer;

/** Shared test setup: the in-process account server and a list added through the app. */
public final class AppFixture {
    private static AccountServer server;

    /**
     * Starts the server on first use but points the app at it on every call, since each
     * Robolectric test gets a fresh application.
     */
    public static synchronized AccountServer server() {
        try {
            // Port 0 lets the system pick a free port; the one server is shared by all tests.
            if (server == null) server = AccountServer.start(0, new File("stubs/data"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The access-code list's address is a setting; the tests point it at this machine's server.
        PXTVApp.instance.repository.repository.codesUrl = server.baseUrl() + "/codes";
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's background thread works. */
    public static void waitFor(BooleanSupplier condition) {
        // Counted in real sleeps: Robolectric's clock stands still while the main looper is paused.
        for (int slept = 0; !condition.getAsBoolean(); slept++) {
            // 3000 rounds of a 10 ms sleep: about 30 s before the test fails.
            assertTrue("timed out", slept < 3000);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One more pass for messages posted while the condition turned true.
        ShadowLooper.idleMainLooper();
    }

    /** Fills AddProfileActivity and presses "Salvar e entrar"; returns the screen once the login ended. */
    public static AddProfileActivity addList(String code, String user, String password) {
        server();
        AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class).setup().get();
        add.codeInput.setText(code);
        add.userInput.setText(user);
        add.passwordInput.setText(password);
        add.saveButton.performClick();
        // The login has ended when the screen closes or the save button is enabled again.
        waitFor(() -> add.isFinishing() || add.saveButton.isEnabled());
        return add;
    }

    /** The active test list: ana / 1234, code 1111, its catalog downloaded. */
    public static AddProfileActivity addActiveList() {
        AddProfileActivity add = addList("1111", "ana", "1234");
        // A closed screen means the login went through.
        assertTrue(add.isFinishing());
        // The download's thread lets go of its refresh flag just after the screen closed.
        waitFor(() -> !PXTVApp.instance.repository.refreshing);
        return add;
    }

    private AppFixture() {}
}
