// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class o_2 {
    public t_2 w;
    public b2.RecyclerView q;
    public b2.e0_2 r;
}
