/*
 * Pairs a channel with the title text that search matching compares against.
 */
package app.handlers;

import app.cache.Channel;

public final class SearchEntry {
    public final Channel channel;
    public final String title;

    public SearchEntry(Channel channel, String title) {
        this.channel = channel;
        this.title = title;
    }
}
