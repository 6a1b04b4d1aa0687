/*
 * Builds the runtime objects for numeric data items. Each static method picks one storage class
 * (PicDisplayWP, Pic9Comp_2 to Pic9Comp_5, PicNativeFloat or PicNativeDouble) and constructs it
 * over either a raw byte array or a parent CobolVar at a given offset. If an initial value is
 * supplied, it then passes the new object to that value's moveToTable. Byte-array overloads also
 * handle external items: they first ask getExtNumVar for a variable under the name, class name and
 * physical length, and only when none comes back do they build one, hand it to setExt and apply
 * the initial value. Parent overloads reject external items with an VelteraRuntimeException, and
 * the class keeps no state of its own.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.Pic9Comp_2;
import com.veltera.types.Pic9Comp_3;
import com.veltera.types.Pic9Comp_4;
import com.veltera.types.Pic9Comp_5;
import com.veltera.types.PicDisplayWP;
import com.veltera.types.PicNativeDouble;
import com.veltera.types.PicNativeFloat;
import java.io.Serializable;

/**
 * Factory methods that build numeric variables from storage, either as external variables or as plain ones.
 */
public class Factory implements RuntimeErrorsNumbers, Serializable {

	/**
	 * Builds a PicDisplayWP over the parent's storage with 2 as the constant ninth constructor
	 * argument. The MBPWP and ReaWP builders pass 3 and 4 there and otherwise follow the same
	 * steps.
	 */
	public static NumericVar getVarDisplayMFWP(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{
		// An item placed inside a parent cannot be external here. The check runs first, so a
		// failing call constructs nothing and moves no value.
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);

		// The integer-digit count is logicLen minus decimals. For logicLen 7 and decimals 2, the
		// constructor receives 5 integer digits and 2 decimal digits.
		NumericVar retVal=new PicDisplayWP(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,2,
				isSignSeparated,isSignLeading,pComma,pNum);
		// The move happens only when an initial value is given. For a table item, the index
		// argument is a new int array with one zero per dimension, so an nDim of length 2 gives
		// {0,0}. For a scalar item, both the index array and nDim are null, and the last argument
		// is always 0.
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array MBPWP builder, with the constant 3 where getVarDisplayMFWP passes 2. Unlike the
	 * parent overloads, it accepts external items.
	 */
	public static NumericVar getVarDisplayMBPWP(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{

		NumericVar retVal;
		if (isExternal) {
			// The lookup key is the name, the PicDisplayWP class name and phisicLen. When the
			// lookup returns a variable, that object is returned as is and value is not moved into
			// it, so the initial value is applied only on the call that creates the external item.
			if ((retVal=getExtNumVar(name,PicDisplayWP.class.getName(),phisicLen))==null) {
				retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
						szDim,nDim,name,3,
						isSignSeparated,isSignLeading,pComma,pNum);
				// Registration comes before the move, so the object handed to setExt is the same
				// instance that then receives the initial value and is returned.
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			// Non-external items are always built fresh over mem at offs, with no lookup and no
			// registration.
			retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
					szDim,nDim,name,3,
					isSignSeparated,isSignLeading,pComma,pNum);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based MBPWP builder. It takes the same steps as getVarDisplayMFWP but passes the
	 * constant 3.
	 */
	public static NumericVar getVarDisplayMBPWP(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);

		NumericVar retVal=new PicDisplayWP(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,3,
				isSignSeparated,isSignLeading,pComma,pNum);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array ReaWP builder, identical in flow to the byte-array MBPWP one except for the
	 * constant 4. Its external lookup also uses PicDisplayWP's class name, so in that lookup only
	 * the name and phisicLen separate it from the MBPWP kind.
	 */
	public static NumericVar getVarDisplayReaWP(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{

		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,PicDisplayWP.class.getName(),phisicLen))==null) {
				retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
						szDim,nDim,name,4,
						isSignSeparated,isSignLeading,pComma,pNum);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new PicDisplayWP(mem,offs,logicLen-decimals,decimals,isSigned,
					szDim,nDim,name,4,
					isSignSeparated,isSignLeading,pComma,pNum);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based ReaWP builder with the constant 4. It rejects external items like the other
	 * parent overloads.
	 */
	public static NumericVar getVarDisplayReaWP(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,int pNum)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);

		NumericVar retVal=new PicDisplayWP(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,4,
				isSignSeparated,isSignLeading,pComma,pNum);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	//standard binary
	public static NumericVar getVarBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		// Standard binary builds a Pic9Comp_4. Unlike the display builders, it passes phisicLen to
		// the constructor along with the integer and decimal digit counts, and it passes the
		// caller's lenInBytes straight through.
		NumericVar retVal;
		if (isExternal) {
			// The external lookup uses Pic9Comp_4's class name with the item's name and phisicLen.
			// A returned variable is used without moving value into it.
			if ((retVal=getExtNumVar(name,Pic9Comp_4.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,logicLen-decimals,
						decimals,szDim,nDim,name,pComma,lenInBytes);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,logicLen-decimals,
					decimals,szDim,nDim,name,pComma,lenInBytes);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_4 builder. It uses the same constructor argument order as the
	 * byte-array one and rejects external items first.
	 */
	public static NumericVar getVarBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_4(parent,offs,phisicLen,isSigned,logicLen-decimals,
				decimals,szDim,nDim,name,pComma,lenInBytes);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	public static NumericVar getVarBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// This overload has no lenInBytes parameter and otherwise matches the one above. The
		// constructor always receives false for that flag.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_4.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,
						logicLen-decimals,decimals,szDim,nDim,name,pComma,false);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_4(mem,offs,phisicLen,isSigned,
					logicLen-decimals,decimals,szDim,nDim,name,pComma,false);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_4 builder without lenInBytes. It always passes false for that flag.
	 */
	public static NumericVar getVarBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_4(parent,offs,phisicLen,isSigned,
				logicLen-decimals,decimals,szDim,nDim,name,pComma,false);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	//native binary
	public static NumericVar getVarNativeBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		// Native binary mirrors the standard binary builders one for one, but it constructs a
		// Pic9Comp_5 and uses Pic9Comp_5's class name in the external lookup.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_5.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
						decimals,szDim,nDim,name,pComma,lenInBytes);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
					decimals,szDim,nDim,name,pComma,lenInBytes);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_5 builder with the caller's lenInBytes. It rejects external items
	 * before constructing anything.
	 */
	public static NumericVar getVarNativeBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading,boolean lenInBytes)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_5(parent,offs,phisicLen,isSigned,logicLen-decimals,
				decimals,szDim,nDim,name,pComma,lenInBytes);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array Pic9Comp_5 builder without lenInBytes. The constructor always receives false for
	 * that flag.
	 */
	public static NumericVar getVarNativeBinary(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_5.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
						decimals,szDim,nDim,name,pComma,false);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_5(mem,offs,phisicLen,isSigned,logicLen-decimals,
					decimals,szDim,nDim,name,pComma,false);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_5 builder that always passes false for lenInBytes.
	 */
	public static NumericVar getVarNativeBinary(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_5(parent,offs,phisicLen,isSigned,logicLen-decimals,
				decimals,szDim,nDim,name,pComma,false);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}

	//float
	public static NumericVar getVarFloat(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// Builds a PicNativeFloat with a fixed size argument of 4 and no digit counts. The
		// external lookup still keys on phisicLen together with the name and class name.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,PicNativeFloat.class.getName(),phisicLen))==null) {
				retVal=new PicNativeFloat(mem,offs,4,szDim,nDim,name,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new PicNativeFloat(mem,offs,4,szDim,nDim,name,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	public static NumericVar getVarFloat(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		// Parent-based float builder, also with a fixed size of 4. It rejects external items
		// first.
		NumericVar retVal=new PicNativeFloat(parent,offs,4,szDim,nDim,name,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	//double
	public static NumericVar getVarDouble(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// The double builders follow the float ones step for step but construct a PicNativeDouble
		// with a fixed size argument of 8.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,PicNativeDouble.class.getName(),phisicLen))==null) {
				retVal=new PicNativeDouble(mem,offs,8,szDim,nDim,name,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new PicNativeDouble(mem,offs,8,szDim,nDim,name,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	public static NumericVar getVarDouble(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		// Parent-based PicNativeDouble builder with size 8. It throws for external items before
		// any construction.
		NumericVar retVal=new PicNativeDouble(parent,offs,8,szDim,nDim,name,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Builds a Pic9Comp_2 with the constant 0 as its ninth argument. The NoAcu builders differ
	 * only in passing 10 there, and both kinds use Pic9Comp_2's class name in the external lookup.
	 */
	public static NumericVar getVarDecimalStorageAcu(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		NumericVar retVal;

		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_2.class.getName(),phisicLen))==null) {
				// For a Pic9Comp_2, the digit counts come before the sign flag, unlike the
				// Pic9Comp_4 and Pic9Comp_5 builders, where phisicLen and isSigned come first.
				retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
						0,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		}else {
			retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
					0,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	public static NumericVar getVarDecimalStorageAcu(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		// Parent-based Pic9Comp_2 builder with the constant 0. External items are refused before
		// the variable is built.
		NumericVar retVal=new Pic9Comp_2(parent,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
				0,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;
	}
	/**
	 * Byte-array Pic9Comp_2 builder with the constant 10 in place of 0. The lookup, registration
	 * and initial-value steps are the same as in the Acu variant.
	 */
	public static NumericVar getVarDecimalStorageNoAcu(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_2.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,
						szDim,nDim,name,10,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		} else {
			retVal=new Pic9Comp_2(mem,offs,logicLen-decimals,decimals,isSigned,
					szDim,nDim,name,10,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
	/**
	 * Parent-based Pic9Comp_2 builder with the constant 10. It rejects external items, then builds
	 * the variable and applies any initial value.
	 */
	public static NumericVar getVarDecimalStorageNoAcu(CobolVar parent,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		if (isExternal)
			throw new VelteraRuntimeException(3,"Invalid external variable:"+name);
		NumericVar retVal=new Pic9Comp_2(parent,offs,logicLen-decimals,decimals,isSigned,
				szDim,nDim,name,10,pComma);
		if (value != null) {
			value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
		}
		return retVal;		
	}
	//packed
	public static NumericVar getVarPackedAcu(byte[] mem,int offs,
			int phisicLen,boolean isExternal,NumericVar value,int[] szDim,int[] nDim, 
			String name,boolean pComma, int logicLen, int decimals,boolean isSigned,
			boolean isSignSeparated,boolean isSignLeading)	{
		// Packed storage builds a Pic9Comp_3 with the constant 0. It follows the same external
		// lookup, registration and initial-value order as the other byte-array builders, keyed on
		// Pic9Comp_3's class name.
		NumericVar retVal;
		if (isExternal) {
			if ((retVal=getExtNumVar(name,Pic9Comp_3.class.getName(),phisicLen))==null) {
				retVal=new Pic9Comp_3(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
						0,pComma);
				setExt(name,retVal);
				if (value != null) {
					value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
				}
			}
		}else {
			retVal=new Pic9Comp_3(mem,offs,logicLen-decimals,decimals,isSigned,szDim,nDim,name,
					0,pComma);
			if (value != null) {
				value.moveToTable(retVal,(nDim!=null)? new int[nDim.length]:null,nDim,0);
			}
		}
		return retVal;
	}
}
