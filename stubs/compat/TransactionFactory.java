// Stand-in for an internal of the media player library that the app's build merged into its classes.
package compat;
public final class TransactionFactory {
    public static android.view.SurfaceControl.Transaction create() { return null; }
}
