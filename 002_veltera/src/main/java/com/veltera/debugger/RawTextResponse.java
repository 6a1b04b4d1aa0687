/*
 * Carries a single text string between debugger ends: writeExternal writes it with
 * RtsUtil.writeUTF, and readExternal fills an object made by the no-argument constructor with
 * RtsUtil.readUTF.
 */
package com.veltera.debugger;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RawTextResponse implements DataExternalizable {
	private String rawText;
	
	public RawTextResponse() {
	}
	public RawTextResponse(String t) {
		rawText = t;
	}
	public String getRawText() {
		return rawText;
	}
	public void readExternal(DataInput in) throws IOException {
		rawText = RtsUtil.readUTF(in);
	}
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTF(rawText, out);
	}
	
}
