/*
 * Holds one blocked-categories row: a content type string and its category reference.
 */
package app.handlers;

import app.cache.CacheReference;

public final class BlockedItem {
    public final CacheReference category;
    public final String type;

    public BlockedItem(String type, CacheReference category) {
        this.type = type;
        this.category = category;
    }
}
