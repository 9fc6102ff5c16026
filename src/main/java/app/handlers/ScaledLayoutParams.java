package app.handlers;

import android.widget.FrameLayout;

/**
 * Holds a position and size in a 1920x1080 design space; ScaledFrameLayout measures and lays out
 * the child at that size scaled, not at the 1x1 size passed to super.
 */
public final class ScaledLayoutParams extends FrameLayout.LayoutParams {
        public final int left;
        public final int top;
        public final int designWidth;
        public final int designHeight;

        public ScaledLayoutParams(int left, int top, int width, int height) {
            super(1, 1);

            this.left = left;
            this.top = top;
            this.designWidth = width;
            this.designHeight = height;
        }
    }
