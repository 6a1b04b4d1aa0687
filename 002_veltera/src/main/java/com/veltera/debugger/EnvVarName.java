/*
 * Holds one property name taken as the next command-line token, and moves it to and from a data
 * stream through the runtime's UTF helpers.
 */
package com.veltera.debugger;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The name of a runtime property (an -env operand), as it appears in an expression.
 */
public class EnvVarName implements DataExternalizable {
	private static final long serialVersionUID = 1000003L;
	private String name;

	public EnvVarName() {
	}

	public EnvVarName(DebugTM tm) throws DebuggerException {
		name = tm.getToken();
		// Without a token the name is missing, so code 5 reports a syntax error.
		if (name == null) throw new DebuggerException(5);
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTFOptmz(name, out);
	}

	public void readExternal(DataInput in) throws IOException {
		name = RtsUtil.readUTFOptmz(in);
	}
}
