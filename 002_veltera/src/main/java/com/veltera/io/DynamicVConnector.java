package com.veltera.io;

/** Placeholder for the remote Vision engine ("vconnector"): not implemented yet, every call throws UnsupportedOperationException. */
public class DynamicVConnector extends DynamicVision {
}
