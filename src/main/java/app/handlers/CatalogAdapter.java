/*
 * Shows one catalog list in one of two layouts, fixed by mode at construction: text rows for the
 * activity's sections (mode 0) or poster tiles for its items (any other mode). Counts and data are
 * read from the activity's lists on every call, so after those lists change the adapter only needs
 * notifyDataSetChanged. A recycled view is reused only when it has the layout of the current mode.
 * Otherwise a new one is built.
 */
package app.handlers;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;
import com.fennevan.pxtvplayer.ui.CatalogActivity;

import app.cache.CacheReference;
import app.cache.Channel;
import m2.PosterCache;
import app.util.ToastHelper;

public final class CatalogAdapter extends BaseAdapter {

    // 0 = section rows, anything else = poster grid of items
    public final int mode;
    public final CatalogActivity activity;

    public CatalogAdapter(CatalogActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public int getCount() {
        // Mode 0 counts sections; every nonzero mode counts items.
        if (mode==0) return activity.sections.size();
        return activity.items.size();
    }

    @Override public Object getItem(int position) {
        if (mode==0) return activity.sections.get(position);
        return activity.items.get(position);
    }

    /**
     * The position is the id, so ids change whenever the list's order changes.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mode==0) {
            TextView row;
            if (convertView instanceof TextView) row = (TextView) convertView;
            else row = ToastHelper.createText(activity, "", activity.isTv ? 16f : 13.5f, Color.WHITE);
            // Size, background, padding and line settings are applied again on every bind,
            // including reuse, so each row ends up the same however its view was first made.
            row.setTextSize(activity.isTv ? 16f : 13.5f);
            row.setBackgroundResource(R.drawable.row_focus);
            row.setFocusable(false);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setPadding(ToastHelper.dp(activity, activity.isTv ? 10 : 7), ToastHelper.dp(activity, activity.isTv ? 6 : 3), ToastHelper.dp(activity, activity.isTv ? 10 : 7), ToastHelper.dp(activity, activity.isTv ? 6 : 3));
            // Favorites count the saved favorites for the activity's type. Continue counts
            // available movies when the type is "movie" and series otherwise. Any other section
            // uses its code. The count is appended only when it is above zero, e.g. value "Drama"
            // with code 12 gives "Drama (12)", and code 0 gives just "Drama".
            CacheReference s = (CacheReference) activity.sections.get(position); int count=0; if ("__favorites".equals(s.name)) count=PXTVApp.instance.repository.loadFavorites(activity.type).size(); else if("__continue".equals(s.name)){ count="movie".equals(activity.type)?PXTVApp.instance.repository.availableMovies().size():PXTVApp.instance.repository.availableSeries().size(); } else count = s.code; row.setText(s.value+(count>0?" ("+count+")":""));
            return row;
        } else {
            LinearLayout row;
            ImageView poster; TextView title;
            if (convertView instanceof LinearLayout) {
                // A reused tile is assumed to be one built below, with the poster as child 0 and
                // the title as child 1, so that order must be kept.
                row=(LinearLayout)convertView; poster=(ImageView)row.getChildAt(0); title=(TextView)row.getChildAt(1);
            } else {
                row=new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setBackgroundResource(R.drawable.row_focus); row.setFocusable(false); row.setPadding(ToastHelper.dp(activity,4),ToastHelper.dp(activity,4),ToastHelper.dp(activity,4),ToastHelper.dp(activity,4));
                // Height 0 with weight 1 gives the poster all the height left after the title's
                // fixed height.
                poster=new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); row.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
                // setLines(2) keeps every title two lines tall, even a short one, so the posters
                // in a grid line up.
                title=ToastHelper.createText(activity, "", activity.isTv?13f:10.2f, Color.WHITE); title.setGravity(Gravity.CENTER); title.setIncludeFontPadding(false); title.setMaxLines(2); title.setLines(2); title.setEllipsize(TextUtils.TruncateAt.END); row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ToastHelper.dp(activity, activity.isTv?48:40)));
            }

            Channel item=(Channel)activity.items.get(position);
            title.setText(item.title);
            // This runs on every bind, so a recycled tile is pointed at this item's poster URL,
            // not the one it showed before.
            PosterCache.INSTANCE.displayImage(poster,item.posterUrl,R.drawable.logo);
            title.setTextSize(activity.isTv ? 13f : 10.2f);
            // The height is set from activity.rowHeight on every bind, so a change to rowHeight
            // also reaches recycled tiles.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(activity, activity.rowHeight)));
            return row;
        }
    }
}
