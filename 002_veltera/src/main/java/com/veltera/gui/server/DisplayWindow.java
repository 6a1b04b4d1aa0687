package com.veltera.gui.server;

/** A window of the screen; the console runtime has none, so accepts name it null. */
public class DisplayWindow {
}
