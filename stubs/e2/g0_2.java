// Stand-in for an internal of the media player library that the app's build merged into its classes.
package e2;
public class g0_2 { public static java.util.List n(int element) { return null; } }
