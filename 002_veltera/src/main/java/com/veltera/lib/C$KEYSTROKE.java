package com.veltera.lib;

/**
 * KEYSTROKE settings (DISPLAY ... UPON ENVIRONMENT "KEYSTROKE"), such as "Exception=27 ^[".
 * They are for the screen ACCEPT; the console runtime reads whole lines and applies none.
 */
public class C$KEYSTROKE {

	public static void set(String value) {
	}
}
