// Stand-in for an internal of the media player library that the app's build merged into its classes.
package p;
public class y0_2 { public y0_2(x0_2 group, java.util.List trackIndices) {} }
