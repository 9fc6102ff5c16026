// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.captions;
public class SeiParser { public Object outputs; }
