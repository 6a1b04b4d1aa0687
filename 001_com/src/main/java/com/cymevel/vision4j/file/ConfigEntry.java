/*
 * Keeps one named setting as both an int and a boolean, and the two set methods keep them in step.
 * The starting value comes from the system property named BASE_PACKAGE + "." + name (for example
 * com.cymevel.vision4j.v_version). If that property is absent or unparseable, the default is used.
 * Every int that is stored, including the 1 or 0 from set(boolean), first passes through the
 * optional validator.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.IConfigValidator;

public class ConfigEntry {

	private static final String BASE_PACKAGE = "com.cymevel.vision4j";

	private final String name;
	private int integerValue;
	private int defaultIntegerValue;
	private IConfigValidator configValidator;
	private boolean on;
	private boolean defaultBooleanValue;

	public boolean isOff() {
		return !on;
	}

	public boolean is(final int value) {
		return integerValue == value;
	}

	// VALUE INTERPRETING

	private int stringToInteger(final String string) {
		if (string == null) {
			return defaultIntegerValue;
		}
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException ignored) {
			return defaultIntegerValue;
		}
	}

	/**
	 * Accepts single characters 1/y/Y/t/T and 0/n/N/f/F, and the case-insensitive words
	 * on/yes/true and off/no/false. Anything else yields defaultBooleanValue, which stays false
	 * for entries built with the int constructor.
	 */
	private boolean stringToBoolean(final String string) {
		if (string == null) {
			return defaultBooleanValue;
		}
		if (string.length() == 1) {
			char c = string.charAt(0);
			switch (c) {
				case '1':
				case 'y':
				case 'Y':
				case 't':
				case 'T':
					return true;
				case '0':
				case 'n':
				case 'N':
				case 'f':
				case 'F':
					return false;
				default:
					return defaultBooleanValue;
			}
		}
		if ("on".equalsIgnoreCase(string)
				|| "yes".equalsIgnoreCase(string)
				|| "true".equalsIgnoreCase(string)) {
			return true;
		}
		if ("off".equalsIgnoreCase(string)
				|| "no".equalsIgnoreCase(string)
				|| "false".equalsIgnoreCase(string)) {
			return false;
		}
		return defaultBooleanValue;
	}

	// SETTERS

	public void parse(final String val) {
		// Integer parsing is tried first, so "1" takes the validated int path and "on" the boolean
		// path. A null argument leaves the current value untouched.
		if (val != null) {
			try {
				set(Integer.parseInt(val));
			} catch (NumberFormatException ignored) {
				set(stringToBoolean(val));
			}
		}
	}

	public void set(final int val) {
		// on follows the validated value, so V_COMPRESS_FACTOR set(-3) is clamped to 0 and reads
		// as off.
		integerValue = configValidator != null ? configValidator.validate(val) : val;
		on = integerValue != 0;
	}

	public void set(final boolean val) {
		on = val;
		final int tmp = val ? 1 : 0;
		// on keeps the given flag even when the validator rewrites the int. For example,
		// V_INDEX_BLOCK_PERCENT set(false) stores 1 while isOn() returns false.
		integerValue = configValidator != null ? configValidator.validate(tmp) : tmp;
	}

	// CONSTRUCTORS

	public ConfigEntry(final String name, final int defaultValue, final IConfigValidator configValidator) {
		this.name = name;
		this.defaultIntegerValue = defaultValue;
		this.configValidator = configValidator;
		// An unparseable property falls back to defaultValue through stringToInteger, and the
		// result is still validated.
		final String envVal = System.getProperty(BASE_PACKAGE + "." + name);
		if (envVal == null) {
			set(defaultValue);
		} else {
			set(stringToInteger(envVal));
		}
	}

	public ConfigEntry(final String name, final boolean defaultValue) {
		this.name = name;
		this.defaultBooleanValue = defaultValue;
		// This constructor sets no validator, so configValidator stays null and set stores 1 or 0
		// directly.
		final String envVal = System.getProperty(BASE_PACKAGE + "." + name);
		set(envVal == null ? defaultValue : stringToBoolean(envVal));
	}

	// GETTERS

	public String getName() {
		return name;
	}

	public int getIntegerValue() {
		return integerValue;
	}

	public boolean isOn() {
		return on;
	}

}
