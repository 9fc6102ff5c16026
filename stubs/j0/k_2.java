// Stand-in for an internal of the media player library that the app's build merged into its classes.
package j0;
public class k_2 extends p.b1_2 {}
