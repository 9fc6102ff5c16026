/*
 * Serializable keyed content string with creation and expiry longs defaulting to zero.
 */
package app.cache;

import java.io.Serializable;

public class CacheStamp implements Serializable {
	public String key = "";
	public String content = "";
	public long createdAt = 0;
	public long expiresAt = 0;
}
