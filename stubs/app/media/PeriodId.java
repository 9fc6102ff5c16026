// Stand-in for an internal of the media player library that the app's build merged into its classes.
package app.media;
public class PeriodId {
    public Object uid;
    public boolean sameAs(PeriodId other) { return false; }
    public boolean isAd() { return false; }
}
