package org.melrolin.android.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Html pages kept in one text file: each page starts with a line "@@@ name", and a page for one
 * language is named "language/name".
 */
public class HtmlArchive {
	private static Logger logger = Logger.getLogger("base");
	private static final String kMarker = "@@@ ";

	private final Map<String, byte[]> mPages = new HashMap<String, byte[]>();
	private final String mLanguage;

	public HtmlArchive(InputStream stream, String language) {
		mLanguage = language;
		String name = null;
		StringBuilder page = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith(kMarker)) {
					Add(name, page);
					name = line.substring(kMarker.length()).trim();
				} else {
					page.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			logger.severe("cannot read html archive " + e);
		}
		Add(name, page);
	}

	private void Add(String name, StringBuilder page) {
		if (name != null)
			mPages.put(name, page.toString().getBytes(StandardCharsets.UTF_8));
		page.setLength(0);
	}

	/** The page in the phone's language if there is one, else the plain page. */
	public byte[] getHtmlData(String name) {
		byte[] data = mPages.get(mLanguage + "/" + name);
		if (data == null)
			data = mPages.get(name);
		if (data == null)
			data = ("<h3>" + name + ": no such page</h3>").getBytes(StandardCharsets.UTF_8);
		return data;
	}
}
