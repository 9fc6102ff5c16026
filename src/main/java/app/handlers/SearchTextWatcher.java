/*
 * Passes each change of the search text to the activity's onQueryChanged; the before and after
 * callbacks do nothing.
 */
package app.handlers;

import android.text.Editable;
import android.text.TextWatcher;

import com.fennevan.pxtvplayer.ui.SearchActivity;

public final class SearchTextWatcher
implements TextWatcher {
    public final SearchActivity activity;

    public SearchTextWatcher(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // A null sequence is passed on as an empty string, so the activity never receives null.
        String text = charSequence == null ? "" : charSequence.toString();
        this.activity.onQueryChanged(text);
    }
}
