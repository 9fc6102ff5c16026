// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class ControlViewLayoutManager {
    public android.animation.ValueAnimator overflowShowAnimator, overflowHideAnimator;
    public void resetHideCallbacks() {}
}
