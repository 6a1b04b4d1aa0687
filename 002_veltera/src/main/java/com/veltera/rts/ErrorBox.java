package com.veltera.rts;

/** Shows runtime errors. The runtime has no GUI here, so the "box" is printed on standard error. */
public class ErrorBox {

	/** a message with its title */
	public static void showError(String title, String msg) {
		System.err.println(title + ": " + msg);
		System.err.flush();
	}

	/** an error of a thread: the COBOL stack and, with .exception.dump, the dump */
	public static void show(Throwable t) {
		showDirect(new LayoutExceptionCobol(t, new DumpCreator()), false);
	}

	public static void showDirect(Throwable t) {
		showDirect(new LayoutExceptionCobol(t), false);
	}

	/** @param modal a box would wait to be closed; printing has nothing to wait for */
	public static void showDirect(LayoutExceptionCobol e, boolean modal) {
		e.printStackTrace(null);
		System.err.flush();
	}
}
