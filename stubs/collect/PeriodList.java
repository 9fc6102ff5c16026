// Stand-in for an internal of the media player library that the app's build merged into its classes.
package collect;
public class PeriodList { public ReadOnlyList snapshot() { return null; } }
