// Stand-in for an internal of the media player library that the app's build merged into its classes.
package j0;
public class j_2 {
    public j_2(k_2 parameters) {}
    public p.b1_2 a() { return null; }
    public void b(int type) {}
    public void d() {}
    public void e(p.y0_2 override) {}
    public void f() {}
    public void h() {}
    public void i(int type, boolean disabled) {}
}
