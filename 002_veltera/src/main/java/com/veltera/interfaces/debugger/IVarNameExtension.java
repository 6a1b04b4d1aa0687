/*
 * An interface with no methods; it only names a type.
 */
package com.veltera.interfaces.debugger;

public interface IVarNameExtension {
}
