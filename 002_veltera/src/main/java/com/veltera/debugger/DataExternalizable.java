package com.veltera.debugger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * An object that the debugger sends over its socket: it writes itself to, and reads itself back
 * from, a big-endian data stream.
 */
public interface DataExternalizable extends Serializable {
	void writeExternal(DataOutput out) throws IOException;

	void readExternal(DataInput in) throws IOException;
}
