/*
 * Feeds four list screens from one BaseAdapter: kind 0 the blocked-categories list, 1 the channel
 * list in the player, 2 search results, and any other kind series episodes. getCount, getItem and
 * getView each switch on kind and read the matching host's list, or ChannelNavigator's static
 * channel list for kind 1. Because of this, host must be the activity type that the kind expects.
 * Rows reuse convertView when it has the right view class and are otherwise built fresh, and data
 * is bound on every call.
 */
package app.handlers;

import android.app.Activity;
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
import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;
import com.fennevan.pxtvplayer.ui.PlayerActivity;
import com.fennevan.pxtvplayer.ui.SearchActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import app.cache.CacheList;
import app.cache.Channel;
import app.catalog.ProfileStore;
import m2.ChannelNavigator;
import m2.PosterCache;
import app.util.ToastHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * List adapter shared by four screens; kind selects the host activity and row layout.
 */
public final class ContentAdapter extends BaseAdapter {
    public final Activity host;
    /**
     * Also fixes which cast host must survive; kind 1 still needs a PlayerActivity for getView
     * even though its data comes from ChannelNavigator.
     */
    public final int kind;

    public ContentAdapter(Activity host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        switch (kind) {
            case 0: return ((BlockedCategoriesActivity) host).items.size();
            case 1: return ChannelNavigator.channels.size();
            case 2: return ((SearchActivity) host).results.size();
            default: return ((SeriesActivity) host).episodes.size();
        }
    }

    @Override
    public Object getItem(int p) {
        switch (kind) {
            case 0: return ((BlockedCategoriesActivity) host).items.get(p);
            case 1: return ChannelNavigator.channels.get(p);
            case 2: return ((SearchActivity) host).results.get(p);
            default: return ((SeriesActivity) host).episodes.get(p);
        }
    }

    @Override
    public long getItemId(int p) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return p;
    }

    @Override
    public View getView(int p, View v, ViewGroup parent) {
        switch (kind) {
            case 0:
                return blockedView((BlockedCategoriesActivity) host, p, v);
            case 1:
                return playerView((PlayerActivity) host, p, v);
            case 2:
                return searchView((SearchActivity) host, p, v);
            default:
                return seriesView((SeriesActivity) host, p, v);
        }
    }

    private static View blockedView(BlockedCategoriesActivity a, int p, View v) {
        // A recycled TextView is reused; otherwise a new one comes from ToastHelper.createText at
        // size 17.
        TextView row = v instanceof TextView ? (TextView) v : ToastHelper.createText(a, "", 17, -1);
        row.setBackgroundResource(R.drawable.row_focus);
        row.setFocusable(false);
        BlockedItem it = (BlockedItem) a.items.get(p);
        CacheList active = PXTVApp.instance.repository.currentAccount();
        ProfileStore profiles = PXTVApp.instance.repository.store;
        // A category is blocked when "type:name" is in the active list's blocked set.
        Set<String> stringSet = profiles.prefs.getStringSet("blocked_" + ProfileStore.profileId(active), new HashSet<>());
        // The returned set is copied before contains, and a null result becomes an empty set, so
        // nothing shows as blocked. For type live and category name 7, the key checked is
        // "live:7".
        boolean hidden = (stringSet == null ? new HashSet<String>() : new HashSet<>(stringSet))
                .contains(it.type + ":" + it.category.name);
        // Any type other than live or movie, including null, is labelled as series.
        String typeLabel = "live".equals(it.type) ? "TV" : ("movie".equals(it.type) ? "Filmes" : "Séries");
        // The label shows category.value, while the blocked key uses category.name.
        row.setText((hidden ? "🔒 " : "🔓 ") + typeLabel + " • " + it.category.value);
        return row;
    }

    private static View playerView(PlayerActivity a, int p, View v) {
        TextView row = v instanceof TextView ? (TextView) v : ToastHelper.createText(a, "", 17, -1);
        row.setPadding(ToastHelper.dp(a, 18), ToastHelper.dp(a, 10), ToastHelper.dp(a, 18), ToastHelper.dp(a, 10));
        Channel ch = (Channel) ChannelNavigator.channels.get(p);
        // Only the row at ChannelNavigator.currentIndex gets a play marker before its title; with
        // currentIndex 2, only row 2 is marked.
        row.setText((p == ChannelNavigator.currentIndex ? "▶ " : "") + ch.title);
        row.setFocusable(false);
        return row;
    }

    private static View searchView(SearchActivity a, int p, View v) {
        LinearLayout card;
        ImageView poster;
        TextView tvTitle;
        // A recycled card must hold the poster at child 0 and the title at child 1, the order in
        // which the else branch adds them.
        if (v instanceof LinearLayout) {
            card = (LinearLayout) v;
            poster = (ImageView) card.getChildAt(0);
            tvTitle = (TextView) card.getChildAt(1);
        } else {
            card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.row_focus);
            card.setPadding(ToastHelper.dp(a, 3), ToastHelper.dp(a, 3), ToastHelper.dp(a, 3), ToastHelper.dp(a, 3));
            poster = new ImageView(a);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Height 0 with weight 1 lets the poster take whatever height the card has left after
            // the title.
            card.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            tvTitle = a.isLeanback
                    ? ToastHelper.createText(a, "", 12, -1)
                    : ToastHelper.createText(a, "", 10.5f, -1);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setIncludeFontPadding(false);
            tvTitle.setMaxLines(2);
            // setLines(2) keeps the title two lines tall even for short titles, and longer ones
            // are cut with an ellipsis at the end.
            tvTitle.setLines(2);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            // The title height comes from titleHeight, and the card height below from
            // cardHeight.
            card.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(a, a.titleHeight)));
        }

        Channel ch = (Channel) a.results.get(p);
        tvTitle.setText(ch.title);
        // Text size is reset on every bind, not only on creation, so recycled cards follow the
        // current isLeanback value.
        tvTitle.setTextSize(a.isLeanback ? 12 : 10.5f);
        PosterCache.INSTANCE.displayImage(poster, ch.posterUrl, R.drawable.logo);

        // Card height is applied again on every bind from the host's cardHeight, converted to dp.
        card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(a, a.cardHeight)));
        return card;
    }

    private static View seriesView(SeriesActivity a, int p, View v) {
        LinearLayout card;
        ImageView poster;
        TextView tvName;
        if (v instanceof LinearLayout) {
            card = (LinearLayout) v;
            poster = (ImageView) card.getChildAt(0);
            tvName = (TextView) card.getChildAt(1);
        } else {
            card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.row_focus);
            card.setPadding(ToastHelper.dp(a, 3), ToastHelper.dp(a, 3), ToastHelper.dp(a, 3), ToastHelper.dp(a, 3));
            poster = new ImageView(a);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            tvName = a.isLeanback
                    ? ToastHelper.createText(a, "", 13, -1)
                    : ToastHelper.createText(a, "", 10.5f, -1);
            tvName.setGravity(Gravity.CENTER);
            // Episode titles get a fixed band of 40 dp on leanback and 28 dp otherwise, below a
            // poster that takes the rest.
            card.addView(tvName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(a, a.isLeanback ? 40 : 28)));
        }
        Channel ch = (Channel) a.episodes.get(p);
        tvName.setText(ch.title);
        PosterCache.INSTANCE.displayImage(poster, ch.posterUrl, R.drawable.logo);
        tvName.setTextSize(a.isLeanback ? 13 : 10.5f);
        // Card height is 180 dp on leanback and 122 dp otherwise. A 122 dp card with a 28 dp title
        // band and 6 dp of vertical padding leaves 88 dp for the poster.
        card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToastHelper.dp(a, a.isLeanback ? 180 : 122)));
        return card;
    }
}
