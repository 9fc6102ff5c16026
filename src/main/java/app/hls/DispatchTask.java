/*
 * Runnable that delivers one boolean to one of two targets, chosen by the constructor used. The
 * repository form reloads the HLS stream state when the value is true and no load is pending. The
 * owner form copies the value into the player controller's skipSilenceEnabled and notifies its
 * listeners.
 */
package app.hls;

import app.tasks.CatalogRepository;
import app.tasks.StreamState;

import java.io.IOException;

import session.Owner;

import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;

import util.Utils;

import player.Callback;
import player.Controller;
import player.StateEvent;

public final class DispatchTask implements Runnable {
   public final boolean value;
   public final int kind;
   public final Object payload;

   public DispatchTask(CatalogRepository repository, IOException error, boolean value) {
      this.kind = 0;
      this.payload = repository;
      this.value = value;
   }

   public DispatchTask(Owner owner, boolean value) {
      this.kind = 1;
      this.payload = owner;
      this.value = value;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      boolean value = this.value;
      Object payload = this.payload;
      switch (kind) {
         case 0:
            CatalogRepository repository = (CatalogRepository)payload;
            // The repository's target must be an HlsPlaylistLoader, or the cast throws
            // ClassCastException. The getClass() call throws NullPointerException if its
            // playlistHolder is unset.
            CatalogRepository holder = ((HlsPlaylistLoader)repository.target).playlistHolder;
            holder.getClass();
            StreamState state = (StreamState)holder.target;
            // checkState throws IllegalStateException unless the stream state is still active, so
            // this task must not run after that state is deactivated.
            Assertions.checkState(state.active);
            if (value && state.pendingLoad == null) {
               state.reload();
            }

            return;
         default:
            Owner owner = (Owner)payload;
            Callback callback = owner.callback;
            String tag = Utils.TAG;
            Controller controller = callback.player;
            // Event 23 is sent only when skipSilenceEnabled actually changes, so redundant
            // dispatches produce no listener events.
            if (controller.skipSilenceEnabled != value) {
               controller.skipSilenceEnabled = value;
               controller.listeners.sendEvent(Player.EVENT_SKIP_SILENCE_ENABLED_CHANGED, new StateEvent(1, value));
            }
      }
   }
}
