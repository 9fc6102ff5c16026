// Stand-in for an internal of the media player library that the app's build merged into its classes.
package w;
public class b0_2 extends p.f_2 {
    public p.b1_2 G() { return null; }
    public void T(p.b1_2 parameters) {}
}
