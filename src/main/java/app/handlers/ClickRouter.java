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
import j0.j_2;
import z1.t_2;
import z1.i;
import z1.o_2;
import z1.p_2;
import z1.m_2;
import z1.y_2;
import b2.e0_2;
import app.cache.Channel;

/**
 * Click handler for several screens and the player controls; kind selects the action.
 */
public final class ClickRouter implements View.OnClickListener {
    /**
     * Each value expects a different target type; see the case comments.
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
                intent.putExtra("type", catalogActivity.type);
                catalogActivity.startActivity(intent);
                return;
            }
            case 1: {
                LiveActivity liveActivity = (LiveActivity) this.target;
                // While the list is shown, the button only closes it.
                if (liveActivity.fullscreen) {
                    liveActivity.hideFullscreen();
                    return;
                }
                ArrayList channels = liveActivity.channels;
                String lastId = liveActivity.currentChannelId;
                // Nothing happens before a channel has played or without a player.
                if (lastId == null || lastId.isEmpty() || liveActivity.player == null) {
                    return;
                }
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
                // Rows carry their Channel in the view tag; untagged views are ignored.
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
                // A negative free slot means every slot is taken, three as the message states.
                if (PXTVApp.instance.profileStore.firstFreeSlot() < 0) {
                    ToastHelper.show(profilesActivity, "O limite é de 3 listas. Exclua uma lista salva para adicionar outra.");
                    return;
                } else {
                    // 1901 is the request code the profile screen waits for in its result.
                    profilesActivity.startActivityForResult(new Intent(profilesActivity, AddProfileActivity.class), 1901);
                    return;
                }
            }
            case 4: {
                t_2 controls = (t_2) this.target;
                // Flips controls.r0 by passing its inverse to o.
                controls.o(!controls.r0);
                return;
            }
            case 5: {
                // Cases 5 and 7 take the controls from the track adapter's f.
                t_2 controls = ((i) this.target).f;
                Player player = controls.q0;
                if (player != null) {
                    BasePlayer basePlayer = (BasePlayer) player;
                    // Without COMMAND_SET_TRACK_SELECTION_PARAMETERS the click is ignored and the menu stays open.
                    if (basePlayer.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                        TrackSelectionParameters current = ((ExoPlayer) controls.q0).getTrackSelectionParameters();
                        Player currentPlayer = controls.q0;
                        DefaultTrackSelector.Parameters parameters = (DefaultTrackSelector.Parameters) current;
                        DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
                        builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                        builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
                        TrackSelectionParameters updated = builder.build();
                        ((ExoPlayer) currentPlayer).setTrackSelectionParameters(updated);
                        p_2 settingsAdapter = controls.m;
                        String string = controls.getResources().getString(R.string.exo_track_selection_auto);
                        // Summary slot 1 shows the "auto" label after this selection.
                        settingsAdapter.d[1] = string;
                        controls.r.dismiss();
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                o_2 holder = (o_2) this.target;
                t_2 owner = holder.w;
                // Position stays NO_POSITION unless the holder is still bound to its RecyclerView's current
                // adapter; then it falls to the dismiss branch.
                int position = NO_POSITION;
                if (holder.r != null) {
                    RecyclerView recyclerView = holder.q;
                    if (recyclerView != null) {
                        e0_2 adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            int adapterPosition = holder.q.D(holder);
                            if (adapterPosition != NO_POSITION && holder.r == adapter) {
                                position = adapterPosition;
                            }
                        }
                    }
                }
                View anchor = owner.G;
                // Row 0 opens the speed menu, row 1 the track menu, anything else closes the
                // popup.
                if (position == 0) {
                    m_2 speedAdapter = owner.n;
                    owner.e(speedAdapter, anchor);
                    return;
                } else if (position == 1) {
                    i trackAdapter = owner.p_3;
                    owner.e(trackAdapter, anchor);
                    return;
                } else {
                    owner.r.dismiss();
                    return;
                }
            }
            case 7: {
                t_2 controls = ((i) this.target).f;
                Player player = controls.q0;
                if (player != null) {
                    BasePlayer basePlayer = (BasePlayer) player;
                    if (basePlayer.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                        TrackSelectionParameters current = ((ExoPlayer) controls.q0).getTrackSelectionParameters();
                        Player currentPlayer = controls.q0;
                        DefaultTrackSelector.Parameters parameters = (DefaultTrackSelector.Parameters) current;
                        j_2 builder = new j_2(parameters);
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                        builder.d();
                        builder.f();
                        builder.h();
                        TrackSelectionParameters updated = builder.build();
                        ((ExoPlayer) currentPlayer).setTrackSelectionParameters(updated);
                        controls.r.dismiss();
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                y_2 overflow = (y_2) this.target;
                // g() runs before either animation starts, whichever button was pressed.
                overflow.g();
                if (view.getId() == R.id.exo_overflow_show) {
                    overflow.r.start();
                    return;
                } else if (view.getId() == R.id.exo_overflow_hide) {
                    overflow.s.start();
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
