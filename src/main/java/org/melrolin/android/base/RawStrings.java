package org.melrolin.android.base;

/** Character helpers for raw word lists. */
public class RawStrings {
	private static final String kAccented = "\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
			+ "\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00f1\u00e7\u00df";
	private static final String kPlain = "aaaaeeeeiiiioooouuuuncs";

	/** One character without its accent, with the mapping of VerbDatabase.translateAccents. */
	public static char translateAccentsChar(char c) {
		int i = kAccented.indexOf(c);
		return (i < 0) ? c : kPlain.charAt(i);
	}
}
