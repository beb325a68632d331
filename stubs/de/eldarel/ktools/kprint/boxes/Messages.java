// Stand-in for the KPrint library class Messages, which no registry serves.
package de.eldarel.ktools.kprint.boxes;

import java.util.HashMap;
import java.util.Map;

/** The texts of this package, by key; an unknown key comes back as !key!. */
public class Messages {
	private static final Map<String, String> TEXTS = new HashMap<String, String>();
	static {
		TEXTS.put("PTable.0", "The table is wider than the page. ");
		TEXTS.put("PTable.1", "The columns that did not fit were left out.");
	}

	public static String getString(String key) {
		String text = TEXTS.get(key);
		return text != null ? text : '!' + key + '!';
	}
}
