package com.veltera.agent;

import java.util.regex.Pattern;

import org.jacoco.core.runtime.WildcardMatcher;

/**
 * The classes the profiler and the coverage instrument: those the includes patterns match and the
 * excludes patterns do not (dots or slashes, separated by commas), never the JDK's, the agent's own,
 * ASM's or JaCoCo's.
 */
public class ClassFilter {

	private static final Pattern NEVER = Pattern.compile("(java|javax|jdk|sun|com/sun|com/veltera/(agent|profiler|coverage)|org/objectweb/asm|org/jacoco)/.*");

	private final WildcardMatcher includes, excludes;

	public ClassFilter(String includes, String excludes) {
		this.includes = new WildcardMatcher(includes == null || includes.isEmpty() ? "*" : includes.replace('/', '.').replace(',', ':'));
		this.excludes = new WildcardMatcher(excludes == null ? "" : excludes.replace('/', '.').replace(',', ':'));
	}

	/** @param className the internal name of the class being loaded (com/x/Y), null for a hidden class */
	public boolean accepts(String className) {
		if (className == null || NEVER.matcher(className).matches()) {
			return false;
		}
		String name = className.replace('/', '.');
		return includes.matches(name) && !excludes.matches(name);
	}
}
