/*
 * Shows the saved lists (up to three profile slots) in a centered panel, with buttons to pick,
 * delete or add a list. onCreate builds the static panel sized to the screen, and refreshList
 * rebuilds the rows from the profile store on every onResume, so changes made in other screens
 * appear on return. ClickRouter and ProfilesClickListener handle the button actions. A result with
 * request code 1901 and RESULT_OK refreshes the list and closes this screen.
 */
package com.fennevan.pxtvplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.catalog.ProfileStore;
import app.handlers.ClickRouter;
import app.handlers.ProfilesClickListener;
import app.cache.CacheList;

import java.util.ArrayList;

import app.util.ToastHelper;

public class ProfilesActivity extends Activity {

    public LinearLayout listContainer;
    public Button addButton;
    public FrameLayout rootLayout;
    /**
     * Set in onCreate and read again in refreshList so the rows match the panel's smaller sizes.
     */
    public boolean compactLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastHelper.applyFullscreen(this);

        rootLayout = ToastHelper.createBackground(this, R.drawable.bg_profiles_lists);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density is clamped to at least 1, so screens below 1.0 are measured as if their pixels
        // were dp.
        float density = Math.max(1f, metrics.density);
        // Example: 720 px high at density 2 is 360 dp, so compact; at density 1 it is 720 dp, so
        // not compact.
        compactLayout = (metrics.heightPixels / density) < 480f;

        int outer = ToastHelper.dp(this, compactLayout ? 8 : 12);
        int availableWidth = Math.max(1, metrics.widthPixels - outer * 2);
        int availableHeight = Math.max(1, metrics.heightPixels - outer * 2);
        // The panel is capped at 760x640 dp but shrinks to the screen minus the outer margin on
        // each side; Math.max keeps the sizes at least 1 px on tiny screens.
        int boxWidth = Math.min(ToastHelper.dp(this, 760), availableWidth);
        int boxHeight = Math.min(ToastHelper.dp(this, 640), availableHeight);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = ToastHelper.dp(this, compactLayout ? 14 : 28);
        int vpad = ToastHelper.dp(this, compactLayout ? 10 : 24);
        box.setPadding(pad, vpad, pad, vpad);
        box.setBackgroundResource(R.drawable.panel_box);

        TextView title = ToastHelper.createTitle(this, "USUÁRIOS");
        title.setGravity(Gravity.CENTER);
        if (compactLayout) title.setTextSize(21);
        box.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compactLayout ? 44 : 62)));

        TextView info = ToastHelper.createText(this, "Escolha uma lista salva ou adicione uma nova. O endereço do servidor não é exibido.", compactLayout ? 12 : 15, 0xFFCCCCCC);
        info.setGravity(Gravity.CENTER);
        info.setMaxLines(2);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compactLayout ? 48 : 58));
        box.addView(info, infoParams);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.addView(listContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll area take all height left between the info
        // text and the add button.
        box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addButton = ToastHelper.createButton(this, "+ Adicionar lista");
        if (compactLayout) addButton.setTextSize(17);
        addButton.setOnClickListener(new ClickRouter(3, this));
        box.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compactLayout ? 54 : 66)));

        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(boxWidth, boxHeight);
        boxParams.gravity = Gravity.CENTER;
        rootLayout.addView(box, boxParams);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ToastHelper.applyFullscreen(this);
        refreshList();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1901 with RESULT_OK closes the screen; any other result leaves it open.
        if (requestCode == 1901 && resultCode == RESULT_OK) {
            refreshList();
            finish();
        }
    }

    public final void refreshList() {
        if (listContainer == null) return;
        // The list is cleared first because this runs on every onResume, and reused rows would
        // otherwise stack up.
        listContainer.removeAllViews();
        ProfileStore store = PXTVApp.instance.profileStore;
        ArrayList<CacheList> accounts;
        // Slots are read while holding the store's lock; only profiles that report complete become
        // rows.
        synchronized (store) {
            accounts = new ArrayList<>();
            // Saved lists occupy slots 0..2.
            for (int i = 0; i < 3; i++) {
                CacheList account = store.loadProfile(i);
                if (account != null && account.isComplete()) {
                    accounts.add(account);
                }
            }
        }
        int active = PXTVApp.instance.profileStore.activeIndex();
        Button firstFocusable = null;
        int rowHeight = ToastHelper.dp(this, compactLayout ? 58 : 72);
        int deleteWidth = ToastHelper.dp(this, compactLayout ? 96 : 130);

        for (CacheList account : accounts) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Labels use the slot number, not the row position. Example: if only slots 0 and 2 are
            // complete, the rows read "Lista 1" and "Lista 3". The active slot gets a bullet
            // prefix.
            String prefix = account.index == active ? "● " : "";
            Button selectButton = ToastHelper.createButton(this, prefix + "Lista " + (account.index + 1) + " • " + account.getDisplayName());
            selectButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            if (compactLayout) selectButton.setTextSize(15);
            // Both buttons share one listener class bound to the same account; mode 0 is given to
            // select and mode 1 to delete.
            selectButton.setOnClickListener(new ProfilesClickListener(this, account, 0));
            if (firstFocusable == null) firstFocusable = selectButton;

            Button deleteButton = ToastHelper.createButton(this, "Excluir");
            deleteButton.setTextSize(compactLayout ? 13 : 15);
            deleteButton.setOnClickListener(new ProfilesClickListener(this, account, 1));
            row.addView(selectButton, new LinearLayout.LayoutParams(0, rowHeight, 1f));
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(deleteWidth, rowHeight);
            deleteParams.leftMargin = ToastHelper.dp(this, compactLayout ? 5 : 10);
            row.addView(deleteButton, deleteParams);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight + ToastHelper.dp(this, compactLayout ? 4 : 6));
            listContainer.addView(row, rowParams);
        }

        // With no complete profile, a message row takes the place of the list.
        if (accounts.isEmpty()) {
            TextView empty = ToastHelper.createText(this, "Nenhuma lista salva.", compactLayout ? 16 : 20, -1);
            empty.setGravity(Gravity.CENTER);
            listContainer.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compactLayout ? 62 : 120)));
        }

        // Focus goes to the first list's select button, or to the add button when there are no
        // rows, so a D-pad user always starts on a control.
        if (firstFocusable != null) firstFocusable.requestFocus();
        else if (addButton != null) addButton.requestFocus();
    }

}
