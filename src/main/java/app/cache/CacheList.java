/*
 * Holds one list's connection details. The full constructor trims input, maps null to empty and
 * strips trailing slashes from the base URL, while helpers check completeness and build display
 * text.
 */
package app.cache;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CacheList implements Serializable {

	public int index;
	public String url = "";
	public String baseUrl = "";
	public String name = "";
	public String key = "";
	public String dueDate = "";

	public CacheList() {
	}

	public CacheList(int index, String url, String baseUrl, String name, String key) {
		this.index = index;
		this.url = url == null ? "" : url.trim();
		this.baseUrl = trimTrailingSlashes(baseUrl);
		this.name = name == null ? "" : name.trim();
		// Unlike the other strings, key keeps its surrounding whitespace.
		this.key = key == null ? "" : key;
	}

	public static String trimTrailingSlashes(String value) {
		if (value == null)
			return "";

		String out = value.trim();
		while (out.endsWith("/")) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}

	public final boolean isComplete() {
		return !baseUrl.isEmpty() && !name.isEmpty() && !key.isEmpty();
	}

	/**
	 * index is zero-based, so index 0 with no name shows "Lista 1".
	 */
	public final String getDisplayName() {
		if (name.isEmpty())
			return "Lista " + (index + 1);
		else
			return name;
	}

	/**
	 * Empty or literal "null" means not informed; zero or negative numbers mean no due date.
	 */
	public final String formatDueDate() {
		String value = dueDate == null ? "" : dueDate.trim();
		if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
			return "Não informado";
		}

		if ("0".equals(value)) {
			return "Sem vencimento";
		}

		try
		{
			long timestamp = Long.parseLong(value);

			if (timestamp <= 0)
				return "Sem vencimento";

			// aceita epoch em segundos
			if (timestamp <= 100000000000L) {
				// Values up to 100000000000 count as seconds, so 1700000000 becomes 1700000000000
				// milliseconds.
				timestamp = timestamp * 1000L;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
			return sdf.format(new Date(timestamp));
		}
		catch (Exception ignored)
		{
			// Non-numeric text shaped like yyyy-MM-dd, even with a time suffix, is reordered to
			// dd/MM/yyyy; otherwise the trimmed text is returned.
			if (value.length() >= 10 && value.charAt(4) == '-' && value.charAt(7) == '-') {
				return value.substring(8, 10) + "/" + value.substring(5, 7) + "/" + value.substring(0, 4);
			}

			return value;
		}
	}

}
