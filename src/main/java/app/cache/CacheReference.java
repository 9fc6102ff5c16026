/*
 * Serializable name, value and type strings, with null arguments stored as empty; code stays zero.
 */
package app.cache;

import java.io.Serializable;

public class CacheReference implements Serializable {
	public String name;
	public String value;
	public String type;
	public int code;

	public CacheReference(String name, String value, String type) {
		this.name = name == null ? "" : name;
		this.value = value == null ? "" : value;
		this.type = type == null ? "" : type;
	}
}
