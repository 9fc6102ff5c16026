package app.handlers;

import com.fennevan.pxtvplayer.ui.PlayerActivity;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * taskId picks the job. 0 hides the title, 1 hides the controls, 2 refreshes progress and any
 * other value saves progress.
 */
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
            PlayerActivity activity = this.activity;
            // Hides only while playback is running, so a paused player keeps its overlay visible.
            if (activity.titleView != null) {
               ExoPlayer player = activity.player;
               if (player != null && player.isPlaying()) {
                  activity.titleView.setVisibility(8);
               }
            }
            break;
         case 1:
            PlayerActivity activity2 = this.activity;
            if (activity2.controlsLayout != null) {
               ExoPlayer player = activity2.player;
               if (player != null && player.isPlaying()) {
                  activity2.controlsLayout.setVisibility(8);
                  // Moves focus to the player view so it does not stay on a hidden control.
                  activity2.playerView.requestFocus();
               }
            }
            break;
         case 2:
            PlayerActivity activity3 = this.activity;
            int NONE = PlayerActivity.INITIAL_VALUE;
            activity3.updateProgressUi();
            // Reposts itself every 500 ms. It stops only when removed from the handler.
            activity3.handler.postDelayed(this, 500L);
            break;
         default:
            PlayerActivity activity4 = this.activity;
            int NONE_2 = PlayerActivity.INITIAL_VALUE;
            activity4.saveProgress();
            // Saves progress every 5000 ms using the same self-reposting pattern.
            activity4.handler.postDelayed(this, 5000L);
            break;
      }
   }
}
