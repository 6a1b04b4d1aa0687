package com.veltera.rts;

import com.veltera.types.CobolNum;

/** The view of a numeric data item; implemented by types.NumericVar. */
public interface INumericVar extends ICobolVar {
	CobolNum num();

	boolean set(long l);
}
