// Stand-in for an internal of the media player library that the app's build merged into its classes.
package s;
public class a_2 { public void a() {} }
