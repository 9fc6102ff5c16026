// Stand-in for an internal of the media player library that the app's build merged into its classes.
package events;
public class Subscription {
    public boolean cancelled, delivered;
    public java.util.HashSet flags;
    public Object listener;
}
