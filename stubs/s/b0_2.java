// Stand-in for an internal of the media player library that the app's build merged into its classes.
package s;
public class b0_2 { public a_2 g, h, i, j; }
