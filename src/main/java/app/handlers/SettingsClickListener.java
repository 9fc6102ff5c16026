/*
 * Handles the settings screen's buttons by action: 0 picks the stream format, 1 changes the
 * parental PIN, 2 opens the blocked-categories screen, 3 reloads the current account's lists
 * behind a progress overlay, 4 asks to log out, and any other value asks to restore the app.
 * Dialog choices are handed to separate listener classes that carry out the chosen step.
 */
package app.handlers;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;
import com.fennevan.pxtvplayer.ui.SettingsActivity;

import app.dismiss.DismissTask;
import app.cache.CacheList;
import app.util.ToastHelper;

public final class SettingsClickListener
implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity settingsActivity, int action) {
        this.action = action;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                String[] labels = new String[]{"Padrão", "M3U8 / HLS", "TS / MPEG-TS"};
                // The dialog reports the picked row index and ProfileDialogListener receives
                // values, so labels and values must keep the same order and length.
                String[] values = new String[]{"default", "m3u8", "ts"};
                new AlertDialog.Builder(activity).setTitle("Formato do fluxo").setItems(labels, new ProfileDialogListener(activity, values, 1)).show();
                return;
            }
            case 1: {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(ToastHelper.dp(activity, 24.0f), 0, ToastHelper.dp(activity, 24.0f), 0);
                EditText currentPin = activity.createPinField("PIN atual");
                EditText newPin = activity.createPinField("Novo PIN (4 números)");
                layout.addView(currentPin);
                layout.addView(newPin);
                // Both buttons are added with null listeners, and PinChangeShowListener gets the
                // dialog and both fields once it shows.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Controle parental").setView(layout).setNegativeButton("Cancelar", null).setPositiveButton("Salvar", null).create();
                dialog.setOnShowListener(new PinChangeShowListener(activity, dialog, currentPin, newPin));
                dialog.show();
                // Focus is requested after show so the current-PIN field is focused in the visible
                // dialog.
                currentPin.requestFocus();
                return;
            }
            case 2: {
                activity.startActivity(new Intent(activity, BlockedCategoriesActivity.class));
                return;
            }
            case 3: {
                CacheList account = PXTVApp.instance.repository.currentAccount();
                // Reloading needs a selected account; without one only a toast is shown.
                if (account == null) {
                    ToastHelper.show(activity, "Selecione um usuário primeiro.");
                } else {
                    FrameLayout overlay = new FrameLayout(activity);
                    overlay.setBackgroundColor(-301989888);
                    TextView label = ToastHelper.createText(activity, "Recarregando...");
                    label.setGravity(Gravity.CENTER);
                    // The bar's range is 0 to 100.
                    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                    progressBar.setMax(100);
                    FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(activity, 80.0f));
                    labelParams.gravity = Gravity.CENTER;
                    // The label sits above centre and the bar below it, offset by the bottom and
                    // top margins, so the two stack in the middle of the overlay.
                    labelParams.bottomMargin = ToastHelper.dp(activity, 55.0f);
                    overlay.addView(label, labelParams);
                    FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ToastHelper.dp(activity, 640.0f), ToastHelper.dp(activity, 16.0f));
                    barParams.gravity = Gravity.CENTER;
                    barParams.topMargin = ToastHelper.dp(activity, 60.0f);
                    overlay.addView(progressBar, barParams);
                    // The overlay fills the root layout and covers the settings controls while the
                    // reload runs.
                    activity.rootLayout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // DismissTask is given the bar, label and overlay along with kind 6.
                    PXTVApp.instance.repository.refresh(true, new DismissTask(activity, progressBar, label, overlay, 6));
                }
                return;
            }
            case 4: {
                // Kind 1 of SettingsDialogListener logs out; kind 0 below restores the app.
                new AlertDialog.Builder(activity).setTitle("Sair").setMessage("Desconectar o usuário atual? As listas salvas continuarão disponíveis na tela Usuários.").setNegativeButton("Cancelar", null).setPositiveButton("Sair", new SettingsDialogListener(activity, 1)).show();
                return;
            }
            default: {
                // Restore is confirmed through SettingsDialogListener kind 0; cancel closes the
                // dialog with no further action.
                new AlertDialog.Builder(activity).setTitle("Restaurar aplicativo").setMessage("Isso apaga as listas salvas e o cache local deste aplicativo.").setNegativeButton("Cancelar", null).setPositiveButton("Restaurar", new SettingsDialogListener(activity, 0)).show();
                return;
            }
        }
    }
}
