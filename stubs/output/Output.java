// Stand-in for an internal of the media player library that the app's build merged into its classes.
package output;
public class Output {}
