package com.veltera.rts;

import java.util.GregorianCalendar;

/** The date and time programs see (CURRENT-DATE, ACCEPT FROM DATE/TIME). */
public class CurrentDate {

	public static GregorianCalendar get() {
		return new GregorianCalendar();
	}
}
