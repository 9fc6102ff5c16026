/*
 * Positions children from a fixed 1920x1080 design space, scaled to this layout's real width and
 * height. Only children with ScaledLayoutParams are measured again and placed this way. All other
 * children keep where FrameLayout put them.
 */
package app.handlers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ScaledFrameLayout extends FrameLayout {

        public ScaledFrameLayout(Context context) {
            super(context);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // X and Y scale separately, so a different aspect ratio stretches children. E.g. width
            // 1280 gives 0.6667, and design left 300 with width 600 becomes left 200, right 600.
            float scaleX = getWidth() / 1920f;
            float scaleY = getHeight() / 1080f;

            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                ViewGroup.LayoutParams rawParams = child.getLayoutParams();

                if (rawParams instanceof ScaledLayoutParams) {
                    ScaledLayoutParams params = (ScaledLayoutParams) rawParams;
                    int childLeft = Math.round(params.left * scaleX);
                    int childTop = Math.round(params.top * scaleY);
                    int childRight = childLeft + Math.round(params.designWidth * scaleX);
                    // The right and bottom edges are found by adding the rounded scaled size, so a
                    // child keeps its scaled size whatever its position.
                    int childBottom = childTop + Math.round(params.designHeight * scaleY);

                    // The base measure saw only the 1x1 placeholder size, so the child is measured
                    // again at the size it is laid out at.
                    child.measure(MeasureSpec.makeMeasureSpec(childRight - childLeft, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childBottom - childTop, MeasureSpec.EXACTLY));
                    child.layout(childLeft, childTop, childRight, childBottom);
                }
            }
        }
    }
