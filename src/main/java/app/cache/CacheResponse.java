/*
 * Serializable wrapper holding a single Channel page, created empty.
 */
package app.cache;

import java.io.Serializable;

public class CacheResponse implements Serializable {
	public Channel page = new Channel();
}
