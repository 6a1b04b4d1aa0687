package com.veltera.io;

/** Placeholder for the Vision indexed-file engine ("vision"): not implemented yet, every call throws UnsupportedOperationException. */
public class DynamicVision extends DynamicJIsam {
}
