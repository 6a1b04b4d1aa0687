/*
 * Builds the runtime objects that stand for numeric and object data items, one static method per
 * storage format, each picking a concrete type (Pic9Comp_3, Pic9Comp_6, Pic9Comp_9, Pic9Comp_X,
 * Pic9Comp_N, Pic9Comp_1, PicShort or ObjectVar) and passing it the digit layout. Most formats
 * come in two overloads: one places the item inside a parent CobolVar at an offset, the other over
 * a raw byte array. Only the byte-array overloads accept external items. They first ask
 * getExtNumVar or getExtObjVar for an instance by name, and only when that returns null do they
 * build a new one and register it with setExt. A newly built item then receives an optional
 * initial value through moveToTable, starting at the first table element.
 */
package com.veltera.rts;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.Pic9Comp_1;
import com.veltera.types.Pic9Comp_3;
import com.veltera.types.Pic9Comp_6;
import com.veltera.types.Pic9Comp_9;
import com.veltera.types.Pic9Comp_N;
import com.veltera.types.Pic9Comp_X;
import com.veltera.types.PicShort;
import java.io.Serializable;

/**
 * Holds no fields. Every member is a static factory, and all of them take the same parameter
 * order: storage or parent, offset, physical length, external flag, initial value, table sizes and
 * counts, name, comma flag, logical length, decimals and sign flags.
 */
public class Factory implements RuntimeErrorsNumbers, Serializable {

	/**
	 * Creates a packed item inside a parent and passes 0 as the option argument of Pic9Comp_3. The
	 * integer digit count is logicLen minus decimals, so logicLen 7 with decimals 2 gives 5
	 * integer digits and 2 fraction digits.
	 */
	public static NumericVar getVarPackedAcu(CobolVar parent, int offs,
											  int phisicLen,
											  boolean isExternal,
											  NumericVar value,
											  int[] szDim, int[] nDim,
											  String name,
											  boolean pComma,
											  int logicLen, int decimals,
											  boolean isSigned,
											  boolean isSignSeparated,
											  boolean isSignLeading) {
		// External items are handled only by the byte-array overloads. Here the flag is refused
		// with runtime error 3 and the item name, before anything is built.
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		// The argument after name is this method's fixed option value. The NoAcu forms forward opt
		// in this position and the NCR forms pass 3.
		NumericVar Return = new Pic9Comp_3(parent,
				offs,
				logicLen - decimals, decimals,
				isSigned, szDim, nDim, name,
				0,
				pComma);
		// moveToTable gets a fresh all-zero index array as long as nDim, so copying starts at the
		// first element of every dimension: an nDim of length 2 gives {0, 0}. For a scalar item
		// nDim is null, and null is passed as the index array too. With no value the item keeps
		// whatever its memory already holds.
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array packed item that fills in 10 as the option value and hands everything except the
	 * two sign-position flags to the overload that takes opt.
	 */
	public static NumericVar getVarPackedNoAcu(byte[] mem, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		// Delegating keeps the external lookup and initial-value logic in one place for every
		// caller that uses the default option.
		return getVarPackedNoAcu(mem, offs, phisicLen, isExternal, value, szDim, nDim, name, pComma, logicLen, decimals, isSigned, 10);
	}

	/**
	 * Shared body for the byte-array packed items. opt is forwarded unchanged to Pic9Comp_3, which
	 * is how these items differ from the NCR ones.
	 */
	public static NumericVar getVarPackedNoAcu(byte[] mem, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned, int opt) {
		NumericVar Return;
		if (isExternal) {
			// The lookup is given the name, the Pic9Comp_3 class name and the physical length. The
			// code treats a null result as meaning no instance exists yet, and then builds one
			// here.
			Return = getExtNumVar(name, Pic9Comp_3.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_3(mem, offs,
						logicLen - decimals, decimals, isSigned,
						szDim, nDim, name, opt,
						pComma);
				// The new item is registered before the initial value is moved in, so the shared
				// instance is the same object that receives that data.
				setExt(name, Return);
				// The initial value is applied only when this call created the external item. When
				// an existing instance comes back from the lookup, its contents are left
				// untouched, so a second declaration does not overwrite data already stored.
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			// Non-external items are always built new and never registered, so two calls with the
			// same name give independent objects over the given memory.
			Return = new Pic9Comp_3(mem, offs,
					logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, opt,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		// The result is either the shared external instance or a freshly built item, and the
		// caller cannot tell which from the return value.
		return Return;
	}

	/**
	 * Parent-based form that, like its byte-array twin, supplies 10 as the option value.
	 */
	public static NumericVar getVarPackedNoAcu(CobolVar parent, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		return getVarPackedNoAcu(parent, offs, phisicLen, isExternal, value, szDim, nDim, name, pComma, logicLen, decimals, isSigned, 10);

	}

	/**
	 * Parent-based counterpart of the shared packed body. It uses the same digit split and
	 * forwards opt the same way, but external items raise error 3 instead of being looked up.
	 */
	public static NumericVar getVarPackedNoAcu(CobolVar parent, int offs,
												int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned, int opt) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		// The parent and offset locate the item inside the enclosing record rather than at a
		// position in a standalone byte array.
		NumericVar Return = new Pic9Comp_3(parent,
				offs,
				logicLen - decimals, decimals,
				isSigned, szDim, nDim, name,
				opt,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array packed item that always passes 3 as the option argument. Otherwise it follows the
	 * same order as the NoAcu form: external lookup, creation, registration, then initial value.
	 */
	public static NumericVar getVarPackedNCR(byte[] mem, int offs,
											  int phisicLen,
											  boolean isExternal,
											  NumericVar value,
											  int[] szDim, int[] nDim,
											  String name,
											  boolean pComma,
											  int logicLen, int decimals,
											  boolean isSigned,
											  boolean isSignSeparated,
											  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// The NCR items share the Pic9Comp_3 class name in the lookup with the other packed
			// forms.
			Return = getExtNumVar(name, Pic9Comp_3.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_3(mem, offs,
						logicLen - decimals, decimals, isSigned,
						szDim, nDim, name, 3,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_3(mem, offs,
					logicLen - decimals, decimals, isSigned,
					szDim, nDim, name, 3,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based form of the fixed-option-3 packed item. An external flag raises error 3 here
	 * just as in the other parent overloads.
	 */
	public static NumericVar getVarPackedNCR(CobolVar parent, int offs,
											  int phisicLen,
											  boolean isExternal,
											  NumericVar value,
											  int[] szDim, int[] nDim,
											  String name,
											  boolean pComma,
											  int logicLen, int decimals,
											  boolean isSigned,
											  boolean isSignSeparated,
											  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_3(parent,
				offs,
				logicLen - decimals, decimals,
				isSigned, szDim, nDim, name,
				3,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_6, whose constructor takes no sign or option argument. Digits are still
	 * split as logicLen minus decimals.
	 */
	public static NumericVar getVarPackedUnsignedAcu(byte[] mem, int offs,
													  int phisicLen,
													  boolean isExternal,
													  NumericVar value,
													  int[] szDim, int[] nDim,
													  String name,
													  boolean pComma,
													  int logicLen, int decimals,
													  boolean isSigned,
													  boolean isSignSeparated,
													  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// External unsigned packed items are looked up under the Pic9Comp_6 class name, not
			// the Pic9Comp_3 one.
			Return = getExtNumVar(name, Pic9Comp_6.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
						szDim, nDim, name, pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
					szDim, nDim, name, pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based Pic9Comp_6 item. Only the byte-array overload can produce a shared external
	 * instance.
	 */
	public static NumericVar getVarPackedUnsignedAcu(CobolVar parent, int offs,
													  int phisicLen,
													  boolean isExternal,
													  NumericVar value,
													  int[] szDim, int[] nDim,
													  String name,
													  boolean pComma,
													  int logicLen, int decimals,
													  boolean isSigned,
													  boolean isSignSeparated,
													  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_6(parent, offs, logicLen - decimals, decimals, szDim, nDim, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Constructs exactly what getVarPackedUnsignedAcu constructs for byte arrays: the same type,
	 * the same lookup key and the same digit split, so both names give items with the same layout.
	 */
	public static NumericVar getVarPackedUnsignedNoAcu(byte[] mem, int offs,
														int phisicLen,
														boolean isExternal,
														NumericVar value,
														int[] szDim, int[] nDim,
														String name,
														boolean pComma,
														int logicLen, int decimals,
														boolean isSigned,
														boolean isSignSeparated,
														boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			Return = getExtNumVar(name, Pic9Comp_6.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
						szDim, nDim, name, pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_6(mem, offs, logicLen - decimals, decimals,
					szDim, nDim, name, pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based twin of getVarPackedUnsignedAcu, with an identical constructor call.
	 */
	public static NumericVar getVarPackedUnsignedNoAcu(CobolVar parent, int offs,
														int phisicLen,
														boolean isExternal,
														NumericVar value,
														int[] szDim, int[] nDim,
														String name,
														boolean pComma,
														int logicLen, int decimals,
														boolean isSigned,
														boolean isSignSeparated,
														boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_6(parent, offs, logicLen - decimals, decimals, szDim, nDim, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_9 inside a parent. Unlike Pic9Comp_3, this constructor takes the sign flag
	 * but no option value.
	 */
	public static NumericVar getVarOrderedPacked(CobolVar parent, int offs,
												  int phisicLen,
												  boolean isExternal,
												  NumericVar value,
												  int[] szDim, int[] nDim,
												  String name,
												  boolean pComma,
												  int logicLen, int decimals,
												  boolean isSigned,
												  boolean isSignSeparated,
												  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_9(parent, offs,
				logicLen - decimals, decimals, isSigned,
				szDim, nDim, name,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	public static NumericVar getVarOrderedPacked(byte[] mem, int offs,
												  int phisicLen,
												  boolean isExternal,
												  NumericVar value,
												  int[] szDim, int[] nDim,
												  String name,
												  boolean pComma,
												  int logicLen, int decimals,
												  boolean isSigned,
												  boolean isSignSeparated,
												  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// The class name given to the lookup is Pic9Comp_9's, so external ordered-packed items
			// are requested separately from packed ones.
			Return = getExtNumVar(name, Pic9Comp_9.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_9(mem, offs,
						logicLen - decimals, decimals, isSigned,
						szDim, nDim, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_9(mem, offs,
					logicLen - decimals, decimals, isSigned,
					szDim, nDim, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_X, which gets both the physical byte length and the logical digit count
	 * instead of an integer/fraction split. The sign argument is always false and the argument
	 * after logicLen is always 0, whatever isSigned and decimals hold.
	 */
	public static NumericVar getVarCompX(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			Return = getExtNumVar(name, Pic9Comp_X.class.getName(), phisicLen);
			if (Return == null) {
				// Passes the same fixed arguments as the non-external branch, so shared and
				// private comp-X items are laid out identically.
				Return = new Pic9Comp_X(mem, offs, phisicLen, logicLen, 0, szDim, nDim, false, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_X(mem, offs, phisicLen, logicLen, 0, szDim, nDim, false, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based comp-X item, again always built unsigned and with 0 after logicLen.
	 */
	public static NumericVar getVarCompX(CobolVar parent, int offs,
										  int phisicLen, boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_X(parent, offs, phisicLen, logicLen, 0, szDim, nDim, false, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Index items are built as plain integer items: every argument, including isSigned, goes
	 * unchanged to getVarInt.
	 */
	public static NumericVar getVarIndex(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		return getVarInt(mem, offs, phisicLen, isExternal,
				value,
				szDim, nDim, name, pComma,
				logicLen, decimals, isSigned, isSignSeparated, isSignLeading);
	}

	/**
	 * Differs from the byte-array index form in one argument: it always passes false for the sign,
	 * whatever isSigned holds.
	 */
	public static NumericVar getVarIndex(CobolVar parent, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		return getVarInt(parent, offs, phisicLen, isExternal, value,
				szDim, nDim, name, pComma,
				logicLen, decimals, false, isSignSeparated, isSignLeading);
	}

	/**
	 * Builds a Pic9Comp_N from the physical and logical lengths. Unlike the comp-X factory it
	 * forwards isSigned, while the argument after logicLen is still fixed at 0.
	 */
	public static NumericVar getVarCompN(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			Return = getExtNumVar(name, Pic9Comp_N.class.getName(), phisicLen);
			if (Return == null) {
				// The constructor arguments match the non-external branch, so the sign flag also
				// reaches shared instances.
				Return = new Pic9Comp_N(mem, offs, phisicLen, logicLen, 0,
						szDim, nDim, isSigned, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_N(mem, offs, phisicLen, logicLen, 0, szDim,
					nDim, isSigned, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based Pic9Comp_N item. It refuses the external flag with error 3 and otherwise
	 * mirrors the byte-array branch.
	 */
	public static NumericVar getVarCompN(CobolVar parent, int offs,
										  int phisicLen, boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_N(parent, offs, phisicLen,
				logicLen, 0, szDim,
				nDim, isSigned, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Builds a Pic9Comp_1 from the physical length and the integer/fraction split: logicLen 4 with
	 * decimals 0 gives 4 integer digits and no fraction.
	 */
	public static NumericVar getVarShortBinary(byte[] mem, int offs, int phisicLen,
												boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// External short-binary items are keyed under the Pic9Comp_1 class name together with
			// the physical length.
			Return = getExtNumVar(name, Pic9Comp_1.class.getName(), phisicLen);
			if (Return == null) {
				Return = new Pic9Comp_1(mem, offs, phisicLen,
						logicLen - decimals, decimals, szDim, nDim, isSigned, name,
						pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new Pic9Comp_1(mem, offs, phisicLen,
					logicLen - decimals, decimals, szDim, nDim, isSigned, name,
					pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Parent-based Pic9Comp_1 item with the same physical length and digit split as the byte-array
	 * form.
	 */
	public static NumericVar getVarShortBinary(CobolVar parent, int offs,
												int phisicLen, boolean isExternal,
												NumericVar value,
												int[] szDim, int[] nDim,
												String name,
												boolean pComma,
												int logicLen, int decimals,
												boolean isSigned,
												boolean isSignSeparated,
												boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new Pic9Comp_1(parent, offs, phisicLen,
				logicLen - decimals, decimals, szDim, nDim, isSigned, name,
				pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * ObjectVar is given only the parent, offset, table sizes, counts and name. The initial value
	 * still arrives as a NumericVar and is moved in with moveToTable like the numeric items.
	 */
	public static ObjectVar getVarObject(CobolVar parent, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		ObjectVar Return = new ObjectVar(parent, offs, szDim, nDim, name);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array ObjectVar, the only overload that returns ObjectVar and supports external
	 * sharing.
	 */
	public static ObjectVar getVarObject(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		ObjectVar Return;
		if (isExternal) {
			// Uses getExtObjVar instead of the numeric lookup, because the result is assigned to
			// an ObjectVar. The request still carries the class name and physical length.
			Return = getExtObjVar(name, ObjectVar.class.getName(), phisicLen);
			if (Return == null) {
				Return = new ObjectVar(mem, offs, szDim, nDim, name);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new ObjectVar(mem, offs, szDim, nDim, name);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

	/**
	 * Builds a PicShort from logicLen alone. Physical length, decimals and sign are not handed to
	 * its constructor.
	 */
	public static NumericVar getVarShort(CobolVar parent, int offs,
										  int phisicLen, boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		if (isExternal) {
			throw new VelteraRuntimeException(3,
					"Invalid external variable:" + name);
		}
		NumericVar Return = new PicShort(parent, offs, logicLen, szDim, nDim, name, pComma);
		if (value != null) {
			value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
		}
		return Return;
	}

	/**
	 * Byte-array PicShort item with the same external lookup, registration and initial-value order
	 * as the other byte-array factories.
	 */
	public static NumericVar getVarShort(byte[] mem, int offs, int phisicLen,
										  boolean isExternal,
										  NumericVar value,
										  int[] szDim, int[] nDim,
										  String name,
										  boolean pComma,
										  int logicLen, int decimals,
										  boolean isSigned,
										  boolean isSignSeparated,
										  boolean isSignLeading) {
		NumericVar Return;
		if (isExternal) {
			// The physical length is part of the lookup even though the PicShort constructor never
			// receives it.
			Return = getExtNumVar(name, PicShort.class.getName(), phisicLen);
			if (Return == null) {
				Return = new PicShort(mem, offs, logicLen, szDim, nDim, name, pComma);
				setExt(name, Return);
				if (value != null) {
					value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
				}
			}
		} else {
			Return = new PicShort(mem, offs, logicLen, szDim, nDim, name, pComma);
			if (value != null) {
				value.moveToTable(Return, nDim != null ? new int[nDim.length] : null, nDim, 0);
			}
		}
		return Return;
	}

}
