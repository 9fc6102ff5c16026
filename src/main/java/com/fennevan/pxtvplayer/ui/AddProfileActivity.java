/*
 * Builds a form for adding a list account, with a numeric code field, a user field and a password
 * field in a centred panel sized to the screen. Pressing D-pad centre or Enter on a focused field
 * calls showKeyboard, which switches the window to keep the keyboard visible and posts focus tasks
 * to the field. submit checks that all three values are non-empty, hides the keyboard and locks
 * the save button. It then hands a LoginTask to the app repository's executor, with a
 * ResultCallback that points back at this activity. onCreate must run first, because submit and
 * showKeyboard read the fields it assigns.
 */
package com.fennevan.pxtvplayer.ui;

import app.tasks.ResultCallback;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;

import app.catalog.CatalogCache;
import app.catalog.LoginTask;

import app.handlers.AddProfileKeyListener;
import app.handlers.ClickListener;
import app.handlers.AddProfileFocusListener;
import app.handlers.AddProfileClickListener;
import app.handlers.SearchActionListener;
import app.handlers.KeyboardFocusTask;

import app.util.ToastHelper;

public class AddProfileActivity extends Activity {
    /**
     * Root frame from ToastHelper.createBackground; the scroll view holding the whole form is
     * added to it as the last step of onCreate.
     */
    public FrameLayout background;
    public EditText codeInput, userInput, passwordInput;
    public Button saveButton;
    /**
     * Set in onCreate before any createField call, because createField reads it for text size,
     * field height and margin; moving the assignment later would size every field as non-compact.
     */
    public boolean compact;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Clearing this flag lets the soft keyboard attach to this window's fields.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // The keyboard stays closed until a field asks, and the layout shrinks to fit it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        background = ToastHelper.createBackground(this, R.drawable.bg_profiles_lists);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Compact layout for screens shorter than 480dp
        compact = (metrics.heightPixels / Math.max(1f, metrics.density)) < 480f;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(ToastHelper.dp(this, 18f), ToastHelper.dp(this, 12f), ToastHelper.dp(this, 18f), ToastHelper.dp(this, 12f));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Subtracts the same 18-unit left and right padding given to content, and never goes below
        // 1 so the panel width stays positive on tiny screens.
        int maxPanelWidth = Math.max(1, metrics.widthPixels - ToastHelper.dp(this, 36f));
        // The panel takes the smaller of a fixed cap and the space left on screen. The compact cap
        // is the larger of the two caps, so short screens let the panel widen up to the screen
        // edge.
        int panelWidth = Math.min(ToastHelper.dp(this, compact ? 820f : 660f), maxPanelWidth);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(ToastHelper.dp(this, compact ? 16f : 28f), ToastHelper.dp(this, compact ? 12f : 22f), ToastHelper.dp(this, compact ? 16f : 28f), ToastHelper.dp(this, compact ? 12f : 22f));
        panel.setBackgroundResource(R.drawable.panel_box);
        content.addView(panel, new LinearLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = ToastHelper.createTitle(this, "ADICIONAR LISTA");
        title.setGravity(Gravity.CENTER);
        if (compact) title.setTextSize(22f);
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compact ? 44f : 58f)));
        TextView info = ToastHelper.createText(this, "Selecione um campo e pressione OK. O teclado usado é o teclado do próprio aparelho.", compact ? 12f : 15f, Color.LTGRAY);
        info.setGravity(Gravity.CENTER);
        // The info text sits in a row of fixed height, so anything beyond two lines is cut rather
        // than pushing the fields down.
        info.setMaxLines(2);
        panel.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compact ? 46f : 54f)));
        codeInput = createField("Código", true);
        // NEXT on the code and user fields and DONE on the password field set the keyboard's
        // action key; those actions reach the SearchActionListener instances attached below.
        codeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        userInput = createField("Usuário", false);
        userInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordInput = createField("Senha", false);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        panel.addView(codeInput);
        panel.addView(userInput);
        panel.addView(passwordInput);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = ToastHelper.createButton(this, "Cancelar");
        // The same listener class serves both buttons; the second argument tells them apart, 0 for
        // cancel and 1 for save.
        cancel.setOnClickListener(new AddProfileClickListener(this, 0));
        saveButton = ToastHelper.createButton(this, "Salvar e entrar");
        saveButton.setOnClickListener(new AddProfileClickListener(this, 1));
        int buttonHeight = ToastHelper.dp(this, compact ? 54f : 64f);
        // Zero width with weight 1 on both buttons splits the row evenly after the save button's
        // 10-unit left margin is taken out.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, buttonHeight, 1f));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, buttonHeight, 1f);
        saveParams.leftMargin = ToastHelper.dp(this, 10f);
        buttons.addView(saveButton, saveParams);
        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        background.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each field gets its own SearchActionListener with index 0, 1 or 2 in top-to-bottom
        // order, so the listener can tell which field raised the editor action.
        codeInput.setOnEditorActionListener(new SearchActionListener(this, 0));
        userInput.setOnEditorActionListener(new SearchActionListener(this, 1));
        passwordInput.setOnEditorActionListener(new SearchActionListener(this, 2));
        // The code field takes focus first, but the ALWAYS_HIDDEN input mode set above keeps the
        // keyboard closed until showKeyboard is called.
        codeInput.requestFocus();
    }

    /**
     * Builds one styled input whose click, focus and key listeners all receive the field itself.
     * Its layout params are attached here, so the plain panel.addView calls in onCreate keep the
     * height and bottom margin. The numeric flag picks a number-only input type; otherwise the
     * text class is combined with the visible-password variation and the no-suggestions flag.
     */
    public final EditText createField(String hint, boolean numeric) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.GRAY);
        field.setTextSize(compact ? 16f : 18f);
        field.setBackgroundResource(R.drawable.row_focus);
        field.setPadding(ToastHelper.dp(this, 16f), ToastHelper.dp(this, 8f), ToastHelper.dp(this, 16f), ToastHelper.dp(this, 8f));
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.setClickable(true);
        field.setShowSoftInputOnFocus(true);
        if (numeric) field.setInputType(InputType.TYPE_CLASS_NUMBER);
        else field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setOnClickListener(new ClickListener(this, field, 0));
        field.setOnFocusChangeListener(new AddProfileFocusListener(this, field));
        field.setOnKeyListener(new AddProfileKeyListener(this, field));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(this, compact ? 52f : 54f));
        params.bottomMargin = ToastHelper.dp(this, compact ? 8f : 10f);
        field.setLayoutParams(params);
        return field;
    }

    /**
     * Only the key-up of centre or Enter is caught, and only while an EditText has focus; the
     * event is then consumed. Key-downs, other keys and these keys on the buttons go through
     * super, so button clicks still work.
     */
    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                showKeyboard((EditText) focused);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Re-requests focus and flips the window from the hidden input mode set in onCreate to the
     * visible one. It then posts a KeyboardFocusTask (mode 0) to run after the field's pending
     * messages and another (mode 1) 220 ms later. A null field returns at once.
     */
    public final void showKeyboard(final EditText field) {
        if (field == null) return;
        field.setShowSoftInputOnFocus(true);
        field.requestFocus();
        Window w = getWindow();
        if (w != null) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Asks the window to keep the keyboard up.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no input method service the window mode has still been changed, but no focus tasks
        // are posted.
        if (imm == null) return;
        field.post(new KeyboardFocusTask(field, imm, 0));
        field.postDelayed(new KeyboardFocusTask(field, imm, 1), 220);
    }

    /**
     * Code and user are trimmed but the password is not, so surrounding spaces count in the
     * password. Example: a code of "  " trims to empty, shows the fill-in toast and returns before
     * anything else runs.
     */
    public final void submit() {
        String code = codeInput.getText().toString().trim();
        String user = userInput.getText().toString().trim();
        String senha = passwordInput.getText().toString();
        if (code.isEmpty() || user.isEmpty() || senha.isEmpty()) {
            ToastHelper.show(this, "Preencha código, usuário e senha.");
            return;
        }
        // The password field's window token stands for the whole window when hiding the keyboard;
        // any error from the input service is swallowed so the login still starts.
        View current = passwordInput;
        if (current != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
            } catch (Throwable ignored) {}
        }
        // The button is disabled and relabelled before the task is queued, so further presses do
        // nothing while validation runs.
        saveButton.setEnabled(false);
        saveButton.setText("Validando...");
        // Reads the repository that PXTVApp.onCreate built; this depends on that initialisation
        // having succeeded.
        CatalogCache repository = PXTVApp.instance.repository;
        // The task receives the trimmed code and user, the untrimmed password, and a
        // ResultCallback with code 4 that holds this activity for the reply.
        repository.executor.execute(new LoginTask(repository, code, user, senha, new ResultCallback(4, this)));
    }

    @Override public final void onResume() {
        super.onResume();
    }
}
