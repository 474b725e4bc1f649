/*
 * Matches a whole text against a pattern by recursion over both positions; ignoreCase lowercases
 * both strings before matching.
 */
package org.melrolin.android.base;

/** Shell-style wildcards over a whole text: '*' matches any run of characters, '?' any one. */
public class Glob {
	public boolean match(String text, String pattern, boolean ignoreCase) {
		if (ignoreCase) {
			text = text.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		return match(text, 0, pattern, 0);
	}

	private boolean match(String text, int t, String pattern, int p) {
		if (p == pattern.length())
			return t == text.length();
		char c = pattern.charAt(p);
		if (c == '*') {
			// A star tries every split, from the empty run to the whole rest, so "a*" matches "a".
			for (int k = t; k <= text.length(); k++)
				if (match(text, k, pattern, p + 1))
					return true;
			return false;
		}
		return t < text.length() && (c == '?' || c == text.charAt(t)) && match(text, t + 1, pattern, p + 1);
	}
}
