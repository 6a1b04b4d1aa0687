/*
 * Builds numeric display variables by pairing one of PicDisplay, PicDisplayLZ or PicDisplayWP with
 * a display kind number from 0 to 4. Every factory has two overloads: one places the variable at
 * an offset in a byte array, and the other places it at an offset inside a parent CobolVar. Only
 * the byte-array form accepts external variables, which are shared through a registry keyed by
 * name using getExtNumVar and setExt. The parent form rejects external variables with runtime
 * error 3. When a variable is newly built and an initial value is supplied, moveToTable copies
 * that value into it, starting at the first element of any table.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicDisplayLZ;
import com.veltera.types.PicDisplayWP;
import java.io.Serializable;

// Factory methods that create display-format numeric variables, either over a memory buffer
// or under a parent variable. External variables are looked up and registered by name.
public class Factory implements RuntimeErrorsNumbers, Serializable {

	/**
	 * Creates a PicDisplay variable of display kind 2 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMF(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// For an external variable the registry is checked first, so every call with the same name
		// returns the first instance built. That instance keeps the mem and offs of the first
		// call, and the mem and offs passed on later calls are ignored.
		NumericVar nVar;
		if (isExternal) {
			// The lookup receives the variable name, the name of the class this method builds, and
			// phisicLen. phisicLen is used nowhere else here, because the constructors take a
			// digit count derived from logicLen instead.
			nVar = getExtNumVar(name, PicDisplay.class.getName(), phisicLen);
			if (nVar == null) {
				// The third constructor argument is the number of integer digits, computed as
				// logicLen - decimals. For example, logicLen 7 with decimals 2 gives 5 integer
				// digits plus 2 decimal digits. The literal 2 placed before the sign flags selects
				// the display kind.
				nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 2, isSignSeparated, isSignLeading, pComma);
				// The instance is registered before the initial value is moved. From this point a
				// later call with the same name receives this object and skips both construction
				// and the value move.
				setExt(name, nVar);
				if (value != null) {
					// The index argument is a new zero-filled array with one slot per dimension,
					// or null for a scalar. For nDim {3, 4} it is {0, 0}, the first element of a
					// two-level table. nDim is passed alongside it so the move can cover the whole
					// table.
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			// Returns either the registered instance or the one just created. An instance found in
			// the registry never receives this call's value argument.
			return nVar;
		} else {
			// A non-external variable is never registered, so each call yields a new object over
			// mem, even if the same name is used again.
			nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 2, isSignSeparated, isSignLeading, pComma);
			// When value is null, the new variable is left with whatever bytes mem already holds
			// at offs.
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 2 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMF(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// This overload has no registry path. An external request fails with error number 3 and a
		// message ending in the variable name, before any object is built.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// The variable sits at offs inside parent rather than in a raw array. The digit split
			// and sign flags are the same as in the byte-array overload, and phisicLen plays no
			// part.
			NumericVar nVar = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 2, isSignSeparated, isSignLeading, pComma);
			// The initial value follows the same rule as the byte-array overload: it is moved only
			// when non-null, starting at index zero in every dimension.
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 0 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayAcuLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// Follows the same flow as the kind 2 PicDisplay factory, but uses PicDisplayLZ and
		// display kind 0.
		NumericVar nVar;
		if (isExternal) {
			// The lookup receives PicDisplayLZ's class name here, whereas the plain factories pass
			// PicDisplay's. The two families therefore hand different class names to the registry
			// for the same variable name.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				// With logicLen 5 and decimals 0, all 5 digits are integer digits. Kind 0 is the
				// only difference from the PicDisplayLZ calls in the other factories.
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 0, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// Builds an unregistered PicDisplayLZ of kind 0 over mem. No lookup is made, so an
			// existing registry entry with this name has no effect.
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 0, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 0 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayAcuLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// An external request fails here with error 3, exactly as in every other parent-based
		// overload.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// The parent-based PicDisplayLZ of kind 0 uses the same integer-digit derivation as
			// its byte-array twin.
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 0, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 1 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplay1LZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// Uses the same lookup, register and move sequence as the other LZ factories, with display
		// kind 1.
		NumericVar nVar;
		if (isExternal) {
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				// Registration and the initial move happen only on this branch, so the value
				// argument matters only on the first call for a given external name.
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 1, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 1, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 1 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplay1LZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		// Parent-based kind 1 variables cannot be external either, so the name is reported in the
		// error message instead.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 1, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 2 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMFLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// Differs from getVarDisplayMF only in the class name given to the lookup and in the
			// class constructed. Both use display kind 2.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 2, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// A scalar with value null skips the move entirely, so nDim is never read on that
			// path.
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 2, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 2 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMFLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 2, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 3 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMBP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// Uses PicDisplay with display kind 3, so this lookup passes the same class name as
			// the kind 2 and kind 4 PicDisplay factories.
			nVar = getExtNumVar(name, PicDisplay.class.getName(), phisicLen);
			if (nVar == null) {
				// If decimals exceeds logicLen, the integer-digit argument becomes negative. The
				// constructor receives it unchanged, since no check is made here.
				nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 3, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 3 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMBP(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 3 PicDisplay. Apart from the kind literal, the arguments match the
			// kind 2 parent overload.
			NumericVar nVar = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 3 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMBPLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayLZ with display kind 3. An entry found in the registry is returned as is,
			// whatever kind it was built with.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 3, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 3 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayMBPLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 3 PicDisplayLZ. Its value handling is identical to the other
			// parent overloads.
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 3, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 4 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayRea(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplay with display kind 4 follows the same external-first sequence as the other
			// factories.
			nVar = getExtNumVar(name, PicDisplay.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 4, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplay(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplay variable of display kind 4 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayRea(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 4 PicDisplay. phisicLen is accepted for a signature shared with
			// the byte-array overload but is never read.
			NumericVar nVar = new PicDisplay(parent, offs, logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 4 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayReaLZ(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayLZ with display kind 4. On the first call for a name the order is lookup,
			// construct, register, then move the value.
			nVar = getExtNumVar(name, PicDisplayLZ.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 4, isSignSeparated, isSignLeading, pComma);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayLZ(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
					nDim, name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayLZ variable of display kind 4 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayReaLZ(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 4 PicDisplayLZ. It throws before construction if isExternal is
			// set.
			NumericVar nVar = new PicDisplayLZ(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 4, isSignSeparated, isSignLeading, pComma);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 0 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayAcuWP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		// The WP factories take one extra parameter, pNum. The rest of the flow matches the LZ
		// factories, using PicDisplayWP and display kind 0.
		NumericVar nVar;
		if (isExternal) {
			nVar = getExtNumVar(name, PicDisplayWP.class.getName(), phisicLen);
			if (nVar == null) {
				// pNum is appended as the last constructor argument. It plays no part in the
				// external lookup, so two calls with the same name but different pNum values share
				// the first instance.
				nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 0, isSignSeparated, isSignLeading, pComma, pNum);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 0, isSignSeparated, isSignLeading, pComma, pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 0 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplayAcuWP(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		// Parent-based WP overloads reject external variables with the same error 3 as the other
		// families.
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// pNum is forwarded unchanged to the parent-based PicDisplayWP of kind 0.
			NumericVar nVar = new PicDisplayWP(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 0, isSignSeparated, isSignLeading, pComma,
					pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 1 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplay1WP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayWP with display kind 1. The lookup passes PicDisplayWP's class name along
			// with phisicLen.
			nVar = getExtNumVar(name, PicDisplayWP.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 1, isSignSeparated, isSignLeading, pComma, pNum);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// Non-external kind 1 WP variable. It is built fresh and filled from value only when
			// value is non-null.
			nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 1, isSignSeparated, isSignLeading, pComma, pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 1 under the given parent; external
	 * variables are not allowed here.
	 */
	public static NumericVar getVarDisplay1WP(CobolVar parent, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		if (isExternal) {
			throw new VelteraRuntimeException(3, "Invalid external variable:" + name);
		} else {
			// Parent-based kind 1 PicDisplayWP, with pNum again passed as the last argument.
			NumericVar nVar = new PicDisplayWP(parent, offs, logicLen - decimals, decimals,
					isSigned, szDim, nDim, name, 1, isSignSeparated, isSignLeading, pComma,
					pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

	/**
	 * Creates a PicDisplayWP variable of display kind 2 over the given memory; an external
	 * variable is reused if already registered under the same name.
	 */
	public static NumericVar getVarDisplayMFWP(byte[] mem, int offs,
			int phisicLen, boolean isExternal, NumericVar value, int[] szDim, int[] nDim,
			String name, boolean pComma, int logicLen, int decimals, boolean isSigned,
			boolean isSignSeparated, boolean isSignLeading, int pNum) {
		NumericVar nVar;
		if (isExternal) {
			// PicDisplayWP with display kind 2 follows the same lookup, register and move sequence
			// as the other byte-array WP factories.
			nVar = getExtNumVar(name, PicDisplayWP.class.getName(), phisicLen);
			if (nVar == null) {
				nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim,
						nDim, name, 2, isSignSeparated, isSignLeading, pComma, pNum);
				setExt(name, nVar);
				if (value != null) {
					value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
			return nVar;
		} else {
			// Non-external kind 2 WP variable over mem. Like every non-external path, it is never
			// added to the registry.
			nVar = new PicDisplayWP(mem, offs, logicLen - decimals, decimals, isSigned, szDim, nDim,
					name, 2, isSignSeparated, isSignLeading, pComma, pNum);
			if (value != null) {
				value.moveToTable(nVar, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
			return nVar;
		}
	}

}
