package app.handlers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler. kind 0: pressed-state feedback with click on release
 * (CatalogActivity); otherwise focuses on touch and clicks on release
 * (HomeActivity).
 */
public final class PressFeedbackListener implements View.OnTouchListener {
    /**
     * 0 gives pressed feedback; any other value focuses and clicks.
     */
    public final int kind;

    public PressFeedbackListener(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (this.kind) {
            case 0:
                // A cancel clears the pressed state without clicking.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    view.performClick();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                }
                // Consuming every event means the view's own touch handling never runs, so clicks
                // come only from performClick here.
                return true;
            default:
                // Focus on DOWN, click on UP; moves and cancels are consumed and ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.requestFocus();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
        }
    }
}
