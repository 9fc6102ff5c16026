/*
 * Links the player's seek bar to the ExoPlayer. While the user drags, the time label shows a
 * preview position and the pending auto-hide of the controls is cancelled. The real seek happens
 * once, on release, and the controls are then shown again. Progress is read on a 0 to 1000 scale
 * of the duration.
 */
package app.handlers;

import android.widget.SeekBar;

import com.fennevan.pxtvplayer.ui.PlayerActivity;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {

   public final PlayerActivity activity;

   public PlayerSeekListener(PlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (!fromUser) {
         return;
      }
      ExoPlayer player = this.activity.player;
      if (player == null) {
         return;
      }
      long duration = player.getDuration();
      // An unknown or zero duration leaves the label as it is.
      if (duration <= 0L) {
         return;
      }
      // The product is computed in long because duration is long, so it can't overflow int. For
      // example, progress 250 on a 3,600,000 ms stream gives 900,000 ms.
      long preview = progress * duration / 1000L;
      activity.timeView.setText(PlayerActivity.formatTime(preview) + "  /  " + PlayerActivity.formatTime(duration));
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
      // The userSeeking flag stays true until release, which clears it.
      activity.userSeeking = true;
      activity.handler.removeCallbacks(activity.hideControlsRunnable);
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
      if (activity.player != null) {
         long duration = activity.player.getDuration();
         if (duration > 0L) {
            activity.player.seekTo(duration * seekBar.getProgress() / 1000L);
         }
      }

      activity.userSeeking = false;
      activity.showControls(false);
   }
}
