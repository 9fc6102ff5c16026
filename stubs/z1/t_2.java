// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class t_2 {
    public boolean r0;
    public androidx.media3.common.Player q0;
    public p_2 m;
    public m_2 n;
    public i p_3;
    public android.widget.PopupWindow r;
    public android.view.View G;
    public void o(boolean show) {}
    public void e(b2.e0_2 adapter, android.view.View anchor) {}
    public android.content.res.Resources getResources() { return null; }
}
