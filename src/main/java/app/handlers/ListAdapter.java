/*
 * Shows LiveActivity's category list (kind 0) or channel list (kind 1), reading the activity's
 * lists directly on every call. Nothing is cached, so changes to those lists appear once the list
 * view asks again. Each channel row reads the favourite state from the app's repository for the
 * current account at bind time. The star sends clicks to a ClickRouter of kind 2 that holds this
 * adapter.
 */
package app.handlers;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.R;
import com.fennevan.pxtvplayer.ui.LiveActivity;

import app.cache.CacheReference;
import app.cache.Channel;
import app.catalog.CatalogCache;
import app.util.ToastHelper;

/**
 * Live TV lists: kind 0 the categories, kind 1 the channels of the chosen category, each channel
 * row ending in a star that toggles the favourite on touch.
 */
public final class ListAdapter extends BaseAdapter {
    public final LiveActivity activity;
    public final int kind;

    public ListAdapter(LiveActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public int getCount() {
        // The size is read from the activity's list on every call.
        return kind == 0 ? activity.categories.size() : activity.channels.size();
    }

    @Override public Object getItem(int position) {
        return kind == 0 ? activity.categories.get(position) : activity.channels.get(position);
    }

    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // TV (isLeanback) gets larger text and padding; for example, 10 dp of horizontal padding
        // instead of 7.
        float size = activity.isLeanback ? 16f : 13.5f;
        int h = ToastHelper.dp(activity, activity.isLeanback ? 10 : 7), v = ToastHelper.dp(activity, activity.isLeanback ? 6 : 3);
        if (kind == 0) {
            // Only a TextView is reused here; a channel row LinearLayout is never used for a
            // category.
            TextView row = convertView instanceof TextView ? (TextView) convertView : ToastHelper.createText(activity, "", size, Color.WHITE);
            row.setBackgroundResource(R.drawable.row_focus);
            row.setFocusable(false);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setPadding(h, v, h, v);
            CacheReference category = activity.categories.get(position);
            // A positive code is appended, so name "Esportes" with code 12 shows "Esportes (12)";
            // a code of zero or less shows the name alone.
            row.setText(category.value + (category.code > 0 ? " (" + category.code + ")" : ""));
            return row;
        }
        LinearLayout row;
        TextView title, star;
        // A recycled row holds the title at child 0 and the star at child 1.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView; title = (TextView) row.getChildAt(0); star = (TextView) row.getChildAt(1);
        } else {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(false);
            row.setPadding(h, v, 0, v);
            title = ToastHelper.createText(activity, "", size, Color.WHITE);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Width 0 with weight 1 gives the title all the space the fixed-width star leaves.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            star = ToastHelper.createText(activity, "", size + 4f, 0xFFFFD54F);
            star.setGravity(Gravity.CENTER);
            star.setFocusable(false);
            star.setClickable(true);
            // The listener is created once per new row; the channel it acts on comes from the
            // star's tag, which is set again on every bind.
            star.setOnClickListener(new ClickRouter(2, this));
            row.addView(star, new LinearLayout.LayoutParams(ToastHelper.dp(activity, activity.isLeanback ? 48 : 36), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The star, tag and background below are set on every bind, so a recycled row never keeps
        // the previous channel's star or highlight.
        Channel channel = activity.channels.get(position);
        CatalogCache repository = PXTVApp.instance.repository;
        title.setText(channel.title);
        // Filled ★ for a favourite of the current account, hollow ☆ otherwise.
        star.setText(repository.store.isFavorite(repository.currentAccount(), channel) ? "★" : "☆");
        star.setTag(channel);
        // The row chosen for a favourite toggle stays highlighted until the choice ends.
        if (activity.selectionPending && position == activity.pendingPosition) row.setBackgroundColor(0x66FFB300);
        else row.setBackgroundResource(R.drawable.row_focus);
        // The returned row is the recycled one when possible, so all state must be set above.
        return row;
    }
}
