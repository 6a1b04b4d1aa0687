package com.veltera.gui;

import com.veltera.rts.VelteraRuntimeException;

import java.io.IOException;

/** Access to the console (GuiFactory) and handling of its I/O errors. */
public class ScreenUtility {
	private static final GuiFactory guiFactory = new GuiFactory();

	public static GuiFactory getGuiFactory() {
		return guiFactory;
	}

	/** A console I/O error ends the statement with a runtime error. */
	public static void handleIOException(IOException e) {
		throw new VelteraRuntimeException(e);
	}
}
