/*
 * One Runnable type drives four player-screen timers, picked by taskId: 0 hides the title, 1 hides
 * the controls, 2 refreshes the progress UI, and any other value saves playback progress. Tasks 2
 * and default repost themselves on the activity's handler, every 500 ms and every 5000 ms, until
 * they are removed from it.
 */
package app.handlers;

import android.view.View;

import com.fennevan.pxtvplayer.ui.PlayerActivity;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerTimerTask implements Runnable {
   public final int taskId;
   public final PlayerActivity activity;

   public PlayerTimerTask(PlayerActivity activity, int taskId) {
      this.taskId = taskId;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.taskId) {
         case 0:
            if (activity.titleView != null) {
               ExoPlayer player = activity.player;
               // Hiding happens only while the player is playing, so paused playback keeps the
               // title and controls visible.
               if (player != null && player.isPlaying()) {
                  activity.titleView.setVisibility(View.GONE);
               }
            }
            break;
         case 1:
            if (activity.controlsLayout != null) {
               ExoPlayer player = activity.player;
               if (player != null && player.isPlaying()) {
                  activity.controlsLayout.setVisibility(View.GONE);
                  // Focus is moved back to the player view when the controls disappear.
                  activity.playerView.requestFocus();
               }
            }
            break;
         case 2:
            activity.updateProgressUi();
            activity.handler.postDelayed(this, 500L);
            break;
         default:
            activity.saveProgress();
            activity.handler.postDelayed(this, 5000L);
            break;
      }
   }
}
