/*
 * An interface with no members; it requires nothing of implementers.
 */
package com.veltera.interfaces.debugger;

public interface IDebugInfoExtension2 {
}
