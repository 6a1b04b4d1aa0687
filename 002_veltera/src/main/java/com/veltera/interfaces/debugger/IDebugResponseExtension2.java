/*
 * An empty interface: implementing classes need provide no methods.
 */
package com.veltera.interfaces.debugger;

public interface IDebugResponseExtension2 {
}
