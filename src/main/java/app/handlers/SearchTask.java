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
		// Mode 0 builds the normalized search list, then posts mode 1, which reruns the current
		// query on the main handler.
		switch (this.mode) {
			case 0:
				SearchActivity a0 = this.activity;
				int DEFAULT_INDEX = SearchActivity.DEFAULT_INDEX;
				ArrayList<Channel> pool = PXTVApp.instance.repository.listItems(a0.contentType);
				ArrayList<SearchEntry> searchable = new ArrayList<>(pool.size());
				for (Channel channel : pool) {
					// Stops without publishing when interrupted, so a cancelled build leaves the
					// previous cached results in place.
					if (Thread.currentThread().isInterrupted()) return;
					if (channel == null) continue;
					String normalized = TextNormalizer.normalize(channel.title);
					searchable.add(new SearchEntry(channel, normalized));
				}a0.cachedResults = searchable;
				a0.searching = true;
				// Results are published before the post, so the rerun sees the new list.
				a0.mainHandler.post(new SearchTask(a0, 1));
				break;
			default:
				SearchActivity a1 = this.activity;
				if (a1.searchInput != null && a1.searchInput.getText() != null && a1.searchInput.getText().length() > 0) {
					a1.onQueryChanged(a1.searchInput.getText().toString());
				}
		}
	}
}
