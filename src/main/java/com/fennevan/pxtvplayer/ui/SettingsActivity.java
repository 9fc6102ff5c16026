/*
 * Builds the settings panel entirely in code: a centred box inside a scroll view, sized from the
 * screen, with six buttons. Each button's index in the label array is passed as the kind of its
 * SettingsClickListener. The button at index 0 is kept as formatButton, and refreshOptions writes
 * the stored flow_mode into its label. For this reason refreshOptions can only run after the loop
 * has assigned that button, and it can be called again later to refresh the label. createPinField
 * gives a masked numeric field for PIN entry.
 */
package com.fennevan.pxtvplayer.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.handlers.SettingsClickListener;
import app.util.ToastHelper;

/**
 * Settings: one button per SettingsClickListener kind, in kind order. The stream format button
 * shows the stored format.
 */
public class SettingsActivity extends Activity {

    public FrameLayout rootLayout;
    public Button formatButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is set before the content is created, and it is set again in onResume.
        ToastHelper.applyFullscreen(this);
        rootLayout = ToastHelper.createBackground(this, R.drawable.bg_media);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screens shorter than 480 dp use a compact layout, as in the other panel screens.
        boolean compact = (metrics.heightPixels / Math.max(1f, metrics.density)) < 480f;
        int outer = ToastHelper.dp(this, compact ? 8 : 12);
        // The box is at most 700 dp wide and never wider than the screen minus the outer margin on
        // both sides, with at least 1 px.
        int boxWidth = Math.min(ToastHelper.dp(this, 700), Math.max(1, metrics.widthPixels - outer * 2));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = ToastHelper.dp(this, compact ? 14 : 28);
        int vpad = ToastHelper.dp(this, compact ? 10 : 24);
        box.setPadding(pad, vpad, pad, vpad);
        box.setBackgroundResource(R.drawable.panel_box);

        TextView title = ToastHelper.createTitle(this, "CONFIGURAÇÕES");
        title.setGravity(Gravity.CENTER);
        if (compact) title.setTextSize(21);
        box.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compact ? 44 : 62)));

        // Label 0 is empty because refreshOptions fills it; the index is the listener's kind, so
        // moving a label changes which action its button runs.
        String[] labels = {"", "Controle parental (PIN)", "Bloquear categorias", "Recarregar lista", "Sair do usuário", "Restaurar aplicativo"};
        int buttonHeight = ToastHelper.dp(this, compact ? 50 : 62);
        for (int kind = 0; kind < labels.length; kind++) {
            Button button = ToastHelper.createButton(this, labels[kind]);
            if (compact) button.setTextSize(15);
            button.setOnClickListener(new SettingsClickListener(this, kind));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
            params.topMargin = ToastHelper.dp(this, compact ? 4 : 8);
            box.addView(button, params);
            // Kept so that refreshOptions and the initial focus can reach this button.
            if (kind == 0) formatButton = button;
        }
        // This must come after the loop, because formatButton is null before it.
        refreshOptions();

        ScrollView scroll = new ScrollView(this);
        // The scroll view lets compact screens reach the lower buttons.
        scroll.setFillViewport(true);
        scroll.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(boxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.gravity = Gravity.CENTER;
        rootLayout.addView(scroll, scrollParams);
        // The first button takes focus, so remote control navigation starts at the top.
        formatButton.requestFocus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Full screen is applied again each time the screen comes back.
        ToastHelper.applyFullscreen(this);
    }

    /** Shows the stored stream format ("default", "m3u8" or "ts") on its button. */
    public final void refreshOptions() {
        String mode = PXTVApp.instance.repository.prefs.prefs.getString("flow_mode", "default");
        // Any stored value other than "m3u8" or "ts" is shown as "Padrão".
        String label = "m3u8".equals(mode) ? "M3U8 / HLS" : "ts".equals(mode) ? "TS / MPEG-TS" : "Padrão";
        formatButton.setText("Formato do fluxo: " + label);
    }

    /** A numeric field that masks the typed PIN. */
    public final EditText createPinField(String hint) {
        EditText field = new EditText(this);
        // The same masked numeric input used by the category PIN dialog.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint(hint);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.GRAY);
        return field;
    }
}
