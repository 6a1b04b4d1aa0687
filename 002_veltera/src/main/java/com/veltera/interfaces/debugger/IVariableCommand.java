package com.veltera.interfaces.debugger;

/**
 * A debugger command that names a variable.
 */
public interface IVariableCommand {
	IVarNameExtension getVarName();
}
