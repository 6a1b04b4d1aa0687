package com.veltera.io;

import com.veltera.rts.OSValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list of paths (file prefixes, template directories) on ';', spaces and, except on
 * Windows, ':'. A part in double quotes is kept whole, without the quotes.
 */
public class PathTokenizer {
	private final List<String> tokens = new ArrayList<>();
	private int next;

	public PathTokenizer(String paths) {
		String seps = OSValidator.isWindows() ? "; " : ";: ";
		StringBuilder sb = null;
		boolean quoted = false;
		for (int i = 0; i < paths.length(); i++) {
			char c = paths.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				if (sb == null)
					sb = new StringBuilder();
			} else if (!quoted && seps.indexOf(c) >= 0) {
				if (sb != null)
					tokens.add(sb.toString());
				sb = null;
			} else {
				if (sb == null)
					sb = new StringBuilder();
				sb.append(c);
			}
		}
		if (sb != null)
			tokens.add(sb.toString());
	}

	public int countTokens() {
		return tokens.size() - next;
	}

	public String nextToken() {
		return tokens.get(next++);
	}
}
