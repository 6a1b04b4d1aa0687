package com.veltera.io;

/**
 * Stand-in for the client of the maker's remote Vision file server ("vconnector"), which cannot be
 * had: it sends nothing over the network and serves the file from this machine through DynamicVision.
 * It stays in this module because FileTypeManager and BaseFile name its class.
 */
public class DynamicVConnector extends DynamicVision {
}
