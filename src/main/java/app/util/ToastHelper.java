/*
 * Builds views in code with fixed sizes and colours, converts dp to pixels, switches windows to
 * immersive full screen and shows short toasts. requireCategoryAccess reads the blocked set for
 * the current account from the repository's preferences. For a blocked category it opens a PIN
 * dialog whose confirm button is handled by PinConfirmListener with the field, the pending action
 * and the activity.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.catalog.CatalogCache;
import app.catalog.ProfileStore;
import m2.PinConfirmListener;

import java.util.Set;

/**
 * View builders and window helpers shared by every screen.
 */
public final class ToastHelper {

    /**
     * A private constructor; the class holds only static helpers.
     */
    private ToastHelper() {}

    /** Converts dp to whole pixels for the context's screen density. */
    public static int dp(Context context, float value) {
        // The result is rounded, so 7 dp at density 2.75 gives 19.25 and then 19 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createText(Context context, String text) {
        // The defaults are 18 sp text in white.
        return createText(context, text, 18f, Color.WHITE);
    }

    public static TextView createText(Context context, String text, float size, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        // setTextSize with a float takes the size in sp.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public static TextView createTitle(Context context, String text) {
        TextView view = createText(context, text, 28f, Color.WHITE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** A focusable button whose outline shows focus and press. */
    public static Button createButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        // Without this, Button shows labels in capitals; here they keep the case they were written
        // in.
        button.setAllCaps(false);
        button.setTextSize(18f);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.focus_outline);
        button.setFocusable(true);
        return button;
    }

    /** Sets a full-screen frame with the given background drawable as the activity's content. */
    public static FrameLayout createBackground(Activity activity, int drawable) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundResource(drawable);
        // This replaces any earlier content view; callers add their children to the returned
        // frame.
        activity.setContentView(root);
        return root;
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment only. */
    @SuppressWarnings("deprecation")
    public static void applyFullscreen(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SettingsActivity calls this again in onResume, not only in onCreate.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void show(Context context, String text) {
        // A short toast on the given context; it may be called from any screen helper above.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs onAllowed at once unless "type:categoryId" is in the active list's blocked set; a
     * blocked category asks the parental PIN first.
     */
    public static void requireCategoryAccess(Activity activity, String type, String categoryId, Runnable onAllowed) {
        CatalogCache repository = PXTVApp.instance.repository;
        // The key is "blocked_" plus the current profile id, and entries read "type:categoryId",
        // for example "live:12"; a missing set means nothing is blocked.
        Set<String> blocked = repository.prefs.prefs.getStringSet("blocked_" + ProfileStore.profileId(repository.currentAccount()), null);
        if (blocked == null || !blocked.contains(type + ":" + categoryId)) {
            onAllowed.run();
            return;
        }
        EditText pin = new EditText(activity);
        // A number keypad with the digits masked as they are typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("PIN");
        pin.setTextColor(Color.WHITE);
        pin.setHintTextColor(Color.GRAY);
        // Cancel closes the dialog without running onAllowed; Abrir gives the field, onAllowed and
        // the activity to PinConfirmListener.
        new AlertDialog.Builder(activity).setTitle("Categoria bloqueada")
                .setMessage("Digite o PIN para abrir esta categoria.")
                .setView(pin)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Abrir", new PinConfirmListener(pin, onAllowed, activity))
                .show();
        // Focus goes to the field so typing or the remote reaches it at once.
        pin.requestFocus();
    }
}
