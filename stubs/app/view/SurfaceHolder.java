// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.view;
public class SurfaceHolder {
    public android.graphics.SurfaceTexture texture;
    public android.view.Surface surface;
    public java.util.concurrent.CopyOnWriteArrayList listeners;
}
