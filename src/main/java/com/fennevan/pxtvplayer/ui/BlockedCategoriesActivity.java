/*
 * Full-screen screen for managing blocked categories, gated by a parental PIN. It finishes at once
 * when the repository has no current account. Otherwise it builds a list backed by a
 * ContentAdapter and an item-click listener, then shows a PIN dialog that cannot be cancelled. A
 * PinDialogShowListener wires the dialog's Entrar button once the dialog is shown.
 */
package com.fennevan.pxtvplayer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import java.util.ArrayList;

import app.handlers.ContentAdapter;
import app.handlers.ItemClickListener;
import app.handlers.PinDialogShowListener;
import app.handlers.SettingsDialogListener;

import app.util.ToastHelper;

public class BlockedCategoriesActivity extends Activity {
    public ListView listView;
    public final ArrayList items = new ArrayList();
    public ContentAdapter adapter;
    /**
     * Starts false; nothing in this file sets it.
     */
    public boolean pinVerified = false;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastHelper.applyFullscreen(this);
        // The return after finish stops the views and the PIN dialog from being built when no
        // account is active.
        if (PXTVApp.instance.repository.currentAccount() == null) {
            finish();
            return;
        }
        FrameLayout root = ToastHelper.createBackground(this, R.drawable.bg_media);
        TextView title = ToastHelper.createTitle(this, "BLOQUEAR CATEGORIAS");
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, 70f));
        titleParams.topMargin = ToastHelper.dp(this, 72f);
        root.addView(title, titleParams);

        listView = new ListView(this);
        listView.setSelector(R.drawable.focus_outline);
        listView.setDividerHeight(ToastHelper.dp(this, 3f));
        listView.setBackgroundResource(R.drawable.panel_box);
        adapter = new ContentAdapter(this, 0);
        listView.setAdapter(adapter);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(ToastHelper.dp(this, 900f), ToastHelper.dp(this, 650f));
        listParams.gravity = Gravity.CENTER;
        listParams.topMargin = ToastHelper.dp(this, 40f);
        root.addView(listView, listParams);
        // Index 0 selects the click behaviour inside the shared ItemClickListener class.
        listView.setOnItemClickListener(new ItemClickListener(this, 0));

        final EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("PIN");
        pin.setTextColor(Color.WHITE);
        pin.setHintTextColor(Color.GRAY);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Controle parental")
                .setMessage("Digite o PIN para gerenciar os bloqueios.")
                .setView(pin)
                .setCancelable(false)
                .setNegativeButton("Voltar", new SettingsDialogListener(this, 2))
                .setPositiveButton("Entrar", null)
                .create();
        dialog.setOnShowListener(new PinDialogShowListener(dialog, pin, this));
        dialog.show();
        // Focus goes to the PIN field after show so typing starts there.
        pin.requestFocus();
    }

    @Override public final void onResume() {
        super.onResume();
        // Fullscreen is applied again on each resume as well as in onCreate.
        ToastHelper.applyFullscreen(this);
    }
}
