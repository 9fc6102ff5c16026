/*
 * Handles D-pad keys on the live channel list, with a favorite-marking state kept in the
 * activity's selectionPending and pendingPosition fields. RIGHT on a selected channel enters that
 * state. While it is on, OK toggles the favorite, UP and DOWN move the selection, and LEFT or BACK
 * leave the state. The adapter is redrawn after each change so the marked row follows
 * pendingPosition.
 */
package app.handlers;

import android.view.KeyEvent;
import android.view.View;

import com.fennevan.pxtvplayer.ui.LiveActivity;

import app.cache.Channel;

import java.util.ArrayList;

public final class LiveKeyListener implements View.OnKeyListener {

    public final LiveActivity activity;

    public LiveKeyListener(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        ArrayList<Channel> channels=activity.channels;
        // Only key-down events are handled. Returning false for the rest leaves them to the list.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // This can be -1 when the list has no selection, so every use below checks the range
        // first.
        final int selected=activity.channelList.getSelectedItemPosition();
        if (activity.selectionPending) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (selected >= 0 && selected < channels.size()) activity.toggleFavorite(channels.get(selected));
                // pendingPosition is updated even when the selection is out of range and nothing
                // was toggled.
                activity.pendingPosition = selected;
                activity.channelAdapter.notifyDataSetChanged();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                activity.cancelPendingSelection();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int delta = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // The move is clamped to the list: with 5 channels, DOWN at 4 stays at 4 and UP at
                // 0 stays at 0. With an empty list the clamp gives 0.
                int next = Math.max(0, Math.min(channels.size() - 1, selected + delta));
                if (next != selected) activity.channelList.setSelection(next);
                activity.pendingPosition = next;
                activity.channelAdapter.notifyDataSetChanged();
                return true;
            }
            // Every other key is consumed while marking, so focus cannot leave the channel list.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (selected >= 0 && selected < channels.size()) {
                activity.selectionPending = true; activity.pendingPosition = selected; activity.channelAdapter.notifyDataSetChanged();
                // The hint text is changed only when marking starts.
                activity.hintText.setText("Favorito selecionado \u2022 OK: marcar/desmarcar \u2022 \u2190: voltar ao canal");
                return true;
            }
        }
        // Outside marking, LEFT moves focus to the categories. RIGHT with no valid selection falls
        // through and is not consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { activity.categoryList.requestFocus(); return true; }
        return false;
    }
}
