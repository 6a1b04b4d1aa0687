/*
 * Carries one error message across a data stream; writeExternal and readExternal move it with the
 * runtime's UTF helpers, in matching order.
 */
package com.veltera.debugger;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ErrorResponse implements DataExternalizable {
	private String message;

	public ErrorResponse(String m) {
		message = m;
	}
	public String getMessage() {
		return message;
	}
	public void readExternal(DataInput in) throws IOException {
		message = RtsUtil.readUTF(in);
	}
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTF(message, out);
	}
}
