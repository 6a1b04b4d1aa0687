package com.veltera.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * KEYSTROKE settings (DISPLAY ... UPON ENVIRONMENT "KEYSTROKE"), such as "Exception=27 ^[".
 * They are kept for the screen ACCEPT; the console runtime reads whole lines and applies none.
 */
public class C$KEYSTROKE {
	private static final List<String> settings = new ArrayList<>();

	public static synchronized void set(String value) {
		settings.add(value);
	}
}
