/*
 * Routes a list-item click to one of four screens chosen by kind: 0 toggles a category's blocked
 * state for the current profile, 1 switches the player to a channel, 2 opens a search result, and
 * any other value plays a series episode. Each branch casts the stored activity to the screen its
 * kind expects, so the kind given to the constructor must match that activity or the cast fails.
 * Every branch ignores positions outside its list.
 */
package app.handlers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.BlockedCategoriesActivity;
import com.fennevan.pxtvplayer.ui.DetailsActivity;
import com.fennevan.pxtvplayer.ui.PlayerActivity;
import com.fennevan.pxtvplayer.ui.SearchActivity;
import com.fennevan.pxtvplayer.ui.SeriesActivity;

import app.cache.CacheList;
import app.cache.Channel;
import app.catalog.CatalogCache;
import app.catalog.ProfileStore;
import m2.ChannelNavigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class ItemClickListener
implements AdapterView.OnItemClickListener {
    /**
     * Selects the branch in onItemClick; every value other than 0, 1 and 2 takes the episode
     * branch.
     */
    public final int kind;
    public final Activity activity;

    public ItemClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                BlockedCategoriesActivity blockedActivity = (BlockedCategoriesActivity) activity;
                ArrayList items = blockedActivity.items;
                // Toggling works only after the PIN dialog has set pinVerified; until then clicks
                // on rows do nothing.
                if (blockedActivity.pinVerified && position >= 0 && position < items.size()) {
                    BlockedItem blockedItem = (BlockedItem) items.get(position);
                    CatalogCache repository = PXTVApp.instance.repository;
                    ProfileStore profileStore = repository.prefs;
                    CacheList account = repository.currentAccount();
                    String type = blockedItem.type;
                    String categoryId = blockedItem.category.name;
                    // The blocked set is stored per profile, under a key built from the current
                    // account's profile id.
                    Set<String> stringSet = profileStore.prefs.getStringSet("blocked_" + ProfileStore.profileId(account), new HashSet<String>());
                    // The stored set is copied before editing because a set returned by
                    // SharedPreferences must not be modified in place.
                    HashSet<String> blocked;
                    if (stringSet == null) {
                        blocked = new HashSet<String>();
                    } else {
                        blocked = new HashSet<String>(stringSet);
                    }
                    // Entries are the type and the category name joined by a colon, for example
                    // live and News give live:News; a second click on the same row removes the
                    // entry again.
                    String key = type + ":" + categoryId;
                    if (blocked.contains(key)) {
                        blocked.remove(key);
                    } else {
                        blocked.add(key);
                    }
                    // apply writes the new set asynchronously, then the adapter is told to redraw
                    // its rows.
                    profileStore.prefs.edit().putStringSet("blocked_" + ProfileStore.profileId(account), blocked).apply();
                    blockedActivity.adapter.notifyDataSetChanged();
                }
                return;
            }
            case 1: {
                PlayerActivity playerActivity = (PlayerActivity) activity;
                if (position >= 0) {
                    ArrayList channels = ChannelNavigator.channels;
                    if (position < channels.size()) {
                        // The shared navigator index is set before loading so it points at the
                        // channel now playing.
                        ChannelNavigator.currentIndex = position;
                        playerActivity.loadItem((Channel) channels.get(position), false);
                        View channelList = playerActivity.channelList;
                        if (channelList != null) {
                            // Hiding the list returns focus to the player.
                            channelList.setVisibility(View.GONE);
                            playerActivity.playerView.requestFocus();
                        }
                    }
                }
                return;
            }
            case 2: {
                SearchActivity searchActivity = (SearchActivity) activity;
                ArrayList<Channel> results = searchActivity.results;
                if (position >= 0 && position < results.size()) {
                    // Series results open the series screen and every other content type opens the
                    // details screen, with the chosen channel passed as the item extra.
                    Intent intent = new Intent(searchActivity, "series".equals(searchActivity.contentType) ? SeriesActivity.class : DetailsActivity.class);
                    intent.putExtra("item", results.get(position));
                    searchActivity.startActivity(intent);
                }
                return;
            }
            default: {
                SeriesActivity seriesActivity = (SeriesActivity) activity;
                ArrayList<Channel> episodes = seriesActivity.episodes;
                if (position >= 0 && position < episodes.size()) {
                    seriesActivity.playEpisode(episodes.get(position));
                }
                return;
            }
        }
    }
}
