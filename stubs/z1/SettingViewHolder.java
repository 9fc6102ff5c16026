// Stand-in for an internal of the media player library that the app's build merged into its classes.
package z1;
public class SettingViewHolder {
    public PlayerControlView controls;
    public b2.RecyclerView ownerRecyclerView;
    public b2.Adapter bindingAdapter;
}
