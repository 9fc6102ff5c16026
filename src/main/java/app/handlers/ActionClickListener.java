/*
 * Handles two kinds of click with one listener, casting its four Object slots according to kind.
 * For kind 0 the slots hold the settings screen, the current and new PIN inputs, and the PIN
 * dialog. The click checks the current PIN against the stored one, requires exactly four digits
 * for the new one, saves it and closes the dialog. For any other kind the slots hold a track
 * adapter, the player, a track group and a track entry. The click forces that track through the
 * player's track selection parameters, updates the settings summary and closes the settings
 * window.
 */
package app.handlers;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.SettingsActivity;

import app.catalog.ProfileStore;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.BasePlayer;
import app.util.ToastHelper;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import z1.TrackSelectionAdapter;
import z1.TrackInformation;
import com.google.common.collect.ImmutableList;

/**
 * kind 0: confirms a parental PIN change; otherwise handles a track row click
 * in the player settings.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick and so how the four Object fields must be cast; a kind that does
     * not match the stored objects throws ClassCastException on click.
     */
    public final int kind;
    public final Object activity;
    public final Object firstField;
    public final Object secondField;
    public final Object dialog;

    public ActionClickListener(Object activity, Object firstField, Object secondField, Object dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                EditText currentPinInput = (EditText) this.firstField;
                EditText newPinInput = (EditText) this.secondField;
                AlertDialog alertDialog = (AlertDialog) this.dialog;
                // The stored PIN is read from the repository's preferences, with a built-in
                // default when none is saved. A mismatch returns early with a toast and leaves the
                // dialog open for another try.
                if (!PXTVApp.instance.repository.store.prefs.getString("parental_pin", "0000").equals(currentPinInput.getText().toString())) {
                    ToastHelper.show(settingsActivity, "PIN atual incorreto.");
                    return;
                }
                String newPin = newPinInput.getText().toString();
                // matches() tests the whole string, so "123", "12345" and "12a4" are rejected
                // while "0427" passes.
                if (!newPin.matches("\\d{4}")) {
                    ToastHelper.show(settingsActivity, "O novo PIN precisa ter 4 números.");
                    return;
                }
                ProfileStore store = PXTVApp.instance.repository.store;
                if (newPin.length() == 4) {
                    store.prefs.edit().putString("parental_pin", newPin).apply();
                }
                alertDialog.dismiss();
                ToastHelper.show(settingsActivity, "PIN alterado.");
                return;
            default:
                TrackSelectionAdapter trackAdapter = (TrackSelectionAdapter) this.activity;
                Player player = (Player) this.firstField;
                TrackGroup trackGroup = (TrackGroup) this.secondField;
                TrackInformation trackInfo = (TrackInformation) this.dialog;
                BasePlayer basePlayer = (BasePlayer) player;
                // Without COMMAND_SET_TRACK_SELECTION_PARAMETERS nothing is changed and the menu
                // stays open.
                if (basePlayer.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                    ExoPlayer exoPlayer = (ExoPlayer) basePlayer;
                    // The cast requires the player's parameters to be
                    // DefaultTrackSelector.Parameters; any other parameters type fails here.
                    DefaultTrackSelector.Parameters parameters = (DefaultTrackSelector.Parameters) exoPlayer.getTrackSelectionParameters();
                    DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
                    // The override selects exactly one track, trackInfo.trackIndex, inside
                    // trackGroup, and replaces any earlier override for that track type.
                    builder.setOverrideForType(new TrackSelectionOverride(trackGroup, ImmutableList.of(trackInfo.trackIndex)));
                    // Re-enables the chosen entry's track type in case it had been disabled, so
                    // the override can take effect.
                    builder.setTrackTypeDisabled(trackInfo.trackGroup.getMediaTrackGroup().type, false);
                    exoPlayer.setTrackSelectionParameters(builder.build());
                    String trackName = trackInfo.trackName;
                    // The adapter's summary text changes only when its kind is 0.
                    switch (trackAdapter.kind) {
                        case 0:
                            trackAdapter.controls.settingsAdapter.subTexts[1] = trackName;
                            break;
                        default:
                            break;
                    }
                    trackAdapter.owner.settingsWindow.dismiss();
                    return;
                }
                return;
        }
    }
}
