/*
 * Performs a small UI action chosen by kind, where number carries the int that action needs: a
 * progress value, a category index, a search version or a listener flag. Kind 0 forwards refresh
 * progress, and kinds 1 and 2 select a category in the catalog or live screen and focus its list.
 * Kind 3 fills search results, and any other kind dispatches a player event to the subscriptions.
 */
package app.catalog;

import com.fennevan.pxtvplayer.ui.CatalogActivity;
import com.fennevan.pxtvplayer.ui.LiveActivity;
import com.fennevan.pxtvplayer.ui.SearchActivity;

import app.cache.CacheReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import events.Subscription;

import androidx.media3.common.C;
import androidx.media3.common.util.ListenerSet.Event;

public final class NumberedUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int number;
    public final Object data;

    public NumberedUiTask(Object target, int number, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.number = number;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            CatalogListener listener = (CatalogListener) target;
            String message = (String) data;
            listener.onLoaded(number, message);
            return;
        }
        case 1: {
            CatalogActivity activity = (CatalogActivity) target;
            CacheReference category = (CacheReference) data;
            activity.selectedIndex = number;
            activity.loadItems(category);
            activity.grid.requestFocus();
            return;
        }
        case 2: {
            LiveActivity activity = (LiveActivity) target;
            CacheReference categoryRef = (CacheReference) data;
            activity.categoryIndex = number;
            activity.selectCategory(categoryRef);
            activity.channelList.requestFocus();
            return;
        }
        case 3: {
            SearchActivity activity = (SearchActivity) target;
            ArrayList matches = (ArrayList) data;
            ArrayList list = activity.results;
            // A search that finishes after the screen closes is dropped before it touches any
            // view.
            if (activity.isFinishing()) {
                return;
            }
            // Results of an outdated search are dropped.
            if (number != activity.searchVersion.get()) {
                return;
            }
            list.clear();
            list.addAll(matches);
            // A single result takes the singular word; any other count, zero included, takes the
            // plural.
            activity.statusText.setText(list.size() + (list.size() == 1 ? " resultado" : " resultados"));
            activity.resultAdapter.notifyDataSetChanged();
            if (!list.isEmpty()) {
                activity.resultGrid.setSelection(0);
            }
            return;
        }
        default: {
            // Iteration runs over a snapshot, so subscriptions added or removed during dispatch do
            // not disturb this loop; cancelled ones are skipped.
            CopyOnWriteArraySet listeners = (CopyOnWriteArraySet) target;
            Event handler = (Event) data;
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Subscription sub = (Subscription) iterator.next();
                if (!sub.cancelled) {
                    // C.INDEX_UNSET means there is no flag to record; the subscription is still
                    // marked delivered and invoked.
                    int flag = number;
                    if (flag != C.INDEX_UNSET) {
                        sub.flags.add(flag);
                    }
                    sub.delivered = true;
                    handler.invoke(sub.listener);
                }
            }
        }
        }
    }
}
