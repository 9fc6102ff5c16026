package handlers;

import android.view.MotionEvent;
import android.view.View;

import com.fennevan.pxtvplayer.ui.PlayerActivity;

/**
 * A touch on the video shows the controls (the top bar in live mode); the touch still goes on to
 * the click listener.
 */
public final class PlayerTouchListener implements View.OnTouchListener {
    public final PlayerActivity activity;

    public PlayerTouchListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Only the start of a touch acts; moves and the lift do nothing here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.showControls(false);
            activity.showTopBar();
        }
        // The event is not consumed, so the view still reports the click.
        return false;
    }
}
