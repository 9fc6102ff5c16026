/*
 * Routes clicks for the catalog, live and profiles screens and for the player controls; kind picks
 * one of nine actions and how target is cast. The catalog and profile kinds open search or the
 * add-profile screen, and the live kinds enter or leave fullscreen or toggle a favourite. The
 * player kinds change track selection by rebuilding the player's TrackSelectionParameters and
 * setting them back, then dismiss the settings popup. Other player kinds open the speed or audio
 * submenu from a settings row, or run the overflow show and hide animations.
 */
package app.handlers;

import android.content.Intent;
import android.view.View;

import static androidx.recyclerview.widget.RecyclerView.NO_POSITION;

import b2.RecyclerView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;
import com.fennevan.pxtvplayer.ui.AddProfileActivity;
import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.LiveActivity;
import com.fennevan.pxtvplayer.ui.ProfilesActivity;
import com.fennevan.pxtvplayer.ui.SearchActivity;

import java.util.ArrayList;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Player;
import androidx.media3.common.BasePlayer;
import app.util.ToastHelper;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.common.C;
import j0.ParametersBuilder;
import z1.PlayerControlView;
import z1.TrackSelectionAdapter;
import z1.SettingViewHolder;
import z1.SettingsAdapter;
import z1.PlaybackSpeedAdapter;
import z1.ControlViewLayoutManager;
import b2.Adapter;
import app.cache.Channel;

/**
 * Click handler for several screens and the player controls; kind selects the action.
 */
public final class ClickRouter implements View.OnClickListener {
    /**
     * Chooses the branch and the runtime type that target must have; a mismatch throws
     * ClassCastException when the view is clicked.
     */
    public final int kind;
    public final Object target;

    public ClickRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CatalogActivity catalogActivity = (CatalogActivity) this.target;
                Intent intent = new Intent(catalogActivity, SearchActivity.class);
                // Search receives the catalog's current type under the "type" extra.
                intent.putExtra("type", catalogActivity.type);
                catalogActivity.startActivity(intent);
                return;
            }
            case 1: {
                LiveActivity liveActivity = (LiveActivity) this.target;
                // The same button works as a toggle: in fullscreen it only leaves fullscreen.
                if (liveActivity.fullscreen) {
                    liveActivity.hideFullscreen();
                    return;
                }
                ArrayList channels = liveActivity.channels;
                String lastId = liveActivity.currentChannelId;
                // Without a current channel id or a player, the click does nothing.
                if (lastId == null || lastId.isEmpty() || liveActivity.player == null) {
                    return;
                }
                // Linear search for the current channel's index; enterFullscreen gets the first
                // match, and if no channel matches the loop ends without entering fullscreen. For
                // example, with ids [a, b, c] and current id b, enterFullscreen(1) is called.
                int i = 0;
                while (true) {
                    if (i >= channels.size()) {
                        break;
                    } else if (liveActivity.currentChannelId.equals(((Channel) channels.get(i)).id)) {
                        liveActivity.enterFullscreen(i);
                        break;
                    } else {
                        i++;
                    }
                }
                return;
            }
            case 2: {
                ListAdapter channelAdapter = (ListAdapter) this.target;
                Object tag = view.getTag();
                // The favourite button carries its channel as the view tag; a view with any other
                // tag, or none, is ignored.
                if (tag instanceof Channel) {
                    LiveActivity liveActivity = channelAdapter.activity;
                    Channel channel = (Channel) tag;
                    liveActivity.toggleFavorite(channel);
                    return;
                }
                return;
            }
            case 3: {
                ProfilesActivity profilesActivity = (ProfilesActivity) this.target;
                // A negative free slot means no profile slot is free; the toast text names a limit
                // of three lists.
                if (PXTVApp.instance.profileStore.firstFreeSlot() < 0) {
                    ToastHelper.show(profilesActivity, "O limite é de 3 listas. Exclua uma lista salva para adicionar outra.");
                    return;
                } else {
                    // The result comes back to the profiles screen under request code 1901.
                    profilesActivity.startActivityForResult(new Intent(profilesActivity, AddProfileActivity.class), 1901);
                    return;
                }
            }
            case 4: {
                PlayerControlView controls = (PlayerControlView) this.target;
                // Flips the fullscreen state.
                controls.updateIsFullscreen(!controls.isFullscreen);
                return;
            }
            case 5: {
                // Cases 5 and 7 take the controls from the track adapter.
                PlayerControlView controls = ((TrackSelectionAdapter) this.target).controls;
                Player player = controls.player;
                // A null player ignores the click, as does a player that lacks the track selection
                // command.
                if (player != null) {
                    BasePlayer basePlayer = (BasePlayer) player;
                    // Without COMMAND_SET_TRACK_SELECTION_PARAMETERS the click is ignored and the
                    // menu stays open.
                    if (basePlayer.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                        TrackSelectionParameters current = ((ExoPlayer) controls.player).getTrackSelectionParameters();
                        Player currentPlayer = controls.player;
                        DefaultTrackSelector.Parameters parameters = (DefaultTrackSelector.Parameters) current;
                        DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
                        // Case 5 is the audio "auto" row. It removes any audio override and
                        // re-enables audio so the selector chooses again, then shows the auto
                        // label in the summary.
                        builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
                        TrackSelectionParameters updated = builder.build();
                        ((ExoPlayer) currentPlayer).setTrackSelectionParameters(updated);
                        SettingsAdapter settingsAdapter = controls.settingsAdapter;
                        String string = controls.getResources().getString(R.string.exo_track_selection_auto);
                        // Index 1 of subTexts is the audio row's summary, the same slot
                        // ActionClickListener fills with a chosen track name.
                        settingsAdapter.subTexts[1] = string;
                        controls.settingsWindow.dismiss();
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                SettingViewHolder holder = (SettingViewHolder) this.target;
                PlayerControlView owner = holder.controls;
                // Position stays NO_POSITION unless the holder is still bound to its RecyclerView's current
                // adapter; then it falls to the dismiss branch.
                int position = NO_POSITION;
                if (holder.bindingAdapter != null) {
                    RecyclerView recyclerView = holder.ownerRecyclerView;
                    if (recyclerView != null) {
                        Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            int adapterPosition = holder.ownerRecyclerView.getAdapterPositionInRecyclerView(holder);
                            if (adapterPosition != NO_POSITION && holder.bindingAdapter == adapter) {
                                position = adapterPosition;
                            }
                        }
                    }
                }
                View anchor = owner.settingsButton;
                // Row 0 opens the playback speed list and row 1 the audio track list, both
                // anchored to the settings button. Any other row, or an unresolved position, only
                // closes the window.
                if (position == 0) {
                    PlaybackSpeedAdapter speedAdapter = owner.playbackSpeedAdapter;
                    owner.displaySettingsWindow(speedAdapter, anchor);
                    return;
                } else if (position == 1) {
                    TrackSelectionAdapter trackAdapter = owner.audioTrackSelectionAdapter;
                    owner.displaySettingsWindow(trackAdapter, anchor);
                    return;
                } else {
                    owner.settingsWindow.dismiss();
                    return;
                }
            }
            case 7: {
                PlayerControlView controls = ((TrackSelectionAdapter) this.target).controls;
                Player player = controls.player;
                if (player != null) {
                    BasePlayer basePlayer = (BasePlayer) player;
                    if (basePlayer.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                        TrackSelectionParameters current = ((ExoPlayer) controls.player).getTrackSelectionParameters();
                        Player currentPlayer = controls.player;
                        DefaultTrackSelector.Parameters parameters = (DefaultTrackSelector.Parameters) current;
                        // Case 7 clears text-track overrides through ParametersBuilder and applies
                        // its further builder calls before build. Unlike case 5, it updates no
                        // summary text.
                        ParametersBuilder builder = new ParametersBuilder(parameters);
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                        builder.d();
                        builder.f();
                        builder.h();
                        TrackSelectionParameters updated = builder.build();
                        ((ExoPlayer) currentPlayer).setTrackSelectionParameters(updated);
                        controls.settingsWindow.dismiss();
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                // The default kind serves the overflow buttons; a click from any other view id
                // only resets the hide callbacks.
                ControlViewLayoutManager overflow = (ControlViewLayoutManager) this.target;
                // resetHideCallbacks() runs before either animation starts, whichever button was
                // pressed.
                overflow.resetHideCallbacks();
                if (view.getId() == R.id.exo_overflow_show) {
                    overflow.overflowShowAnimator.start();
                    return;
                } else if (view.getId() == R.id.exo_overflow_hide) {
                    overflow.overflowHideAnimator.start();
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
