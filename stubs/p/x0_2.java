// Stand-in for an internal of the media player library that the app's build merged into its classes.
package p;
public class x0_2 { public int c; }
