/*
 * Two-step search setup. Mode 0 pairs every item of the activity's content type with its
 * normalized title, stores the list and the searching flag on the activity, then posts mode 1 to
 * the main handler. Mode 1 re-runs the query currently typed, if the box holds text.
 */
package app.handlers;

import app.cache.Channel;

import com.fennevan.pxtvplayer.PXTVApp;
import com.fennevan.pxtvplayer.ui.SearchActivity;

import java.util.ArrayList;

import text.TextNormalizer;

public final class SearchTask implements Runnable {
	public final int mode;
	public final SearchActivity activity;
	public SearchTask(SearchActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public final void run() {
		switch (this.mode) {
			case 0:
				ArrayList<Channel> pool = PXTVApp.instance.repository.listItems(activity.contentType);
				ArrayList<SearchEntry> searchable = new ArrayList<>(pool.size());
				for (Channel channel : pool) {
					// Interruption is checked before each item. An interrupted build returns
					// without publishing, so cachedResults, searching and the follow-up post are
					// left untouched.
					if (Thread.currentThread().isInterrupted()) return;
					if (channel == null) continue;
					String normalized = TextNormalizer.normalize(channel.title);
					searchable.add(new SearchEntry(channel, normalized));
				}activity.cachedResults = searchable;
				activity.searching = true;
				activity.mainHandler.post(new SearchTask(activity, 1));
				break;
			default:
				if (activity.searchInput != null && activity.searchInput.getText() != null && activity.searchInput.getText().length() > 0) {
					activity.onQueryChanged(activity.searchInput.getText().toString());
				}
		}
	}
}
