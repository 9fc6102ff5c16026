/*
 * Serializable holder of a header Channel and Channel lists grouped by page number.
 */
package app.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CacheIndex implements Serializable {
	public Channel header = new Channel();
	public LinkedHashMap<Integer, List<Channel>> pagesByNumber = new LinkedHashMap<Integer, List<Channel>>();

	/**
	 * Copies the keys into a new list, in map insertion order.
	 */
	public final List<Integer> getPageNumbers() {
		return new ArrayList<Integer>(pagesByNumber.keySet());
	}
}
