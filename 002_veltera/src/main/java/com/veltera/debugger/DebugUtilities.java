/*
 * Helpers for the veltera debugger: render COBOL variables as display trees and typed value
 * strings, convert between bytes and hex text, and read metadata from compiled program classes by
 * reflection. buildTree starts from a variable and its optional indexes, and buildNode recurses
 * through getAllChildren to expand groups, redefines and OCCURS dimensions into named TreeNodes.
 * buildValueString packs a variable's type, occurs count, a windowed hex dump and its text into
 * one SEPARATOR-delimited string, which parseVarValue splits back into a VarValue. The reflective
 * getters call well-known static methods or fields of a program class and fall back to null or
 * defaults when they are absent. The write methods put an int tag before each payload on a
 * DataOutput.
 */
package com.veltera.debugger;

import com.veltera.debugger.commands.DebugCommand;
import com.veltera.debugger.tree.Tree;
import com.veltera.debugger.tree.TreeNode;
import com.veltera.rts.DebuggerHelper;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IDebuggerHelper;
import com.veltera.rts.INumericVar;
import com.veltera.rts.RtsUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Some utilities for the debugger.
 */
public class DebugUtilities {

	/**
	 * Byte value that readLine treats as the end of a line.
	 */
	public static final int LINE_SEPARATOR = 10;
	public static final String LINE_SEPARATOR_STRING = "\n";
	/**
	 * Platform line separator placed between hex dump rows, so a dump's row breaks depend on the
	 * host that built it.
	 */
	private static final String eol = System.getProperty("line.separator");

	/**
	 * Single shared helper that getHelper returns when a class supplies none of its own.
	 */
	private static final IDebuggerHelper defaultHelper = new DebuggerHelper();
	
	// Simple empty Enumeration object.
	private static class EmptyEnumeration implements Enumeration {
		public boolean hasMoreElements() { return false; }
		public Object nextElement() { throw new NoSuchElementException(); }
	}
	
	/**
	 * Decoded form of a string from buildValueString; parseVarValue fills it, and fields it cannot
	 * find keep 0 or the empty string.
	 */
	public static class VarValue
	{
		/**
		 * Type codes written as the first field of a value string; isGroupItem treats GROUP,
		 * WORKING_STORAGE, LINKAGE and FILE as groups.
		 */
		public static final int GROUP_TYPE = 1;
		public static final int OBJECT_REFERENCE_TYPE = 2;
		public static final int ALPHANUMERIC_TYPE = 3;
		public static final int DECIMAL_STORAGE_TYPE = 4;
		public static final int PACKED_DECIMAL_STORAGE_TYPE = 5;
		public static final int ASCII_STORAGE_TYPE = 6;
		public static final int BINARY_TYPE = 7;
		public static final int NUMERIC_EDITED_TYPE = 8;
		public static final int WORKING_STORAGE_TYPE = 9;
		public static final int LINKAGE_TYPE = 10;
		public static final int FILE_TYPE = 11;
		/**
		 * Field delimiter; empty fields show up as two adjacent separators.
		 */
		public static final String SEPARATOR = "$";
		public int type;
		public int occurs;
		public String hexDump = "";
		public String textValue = "";
	}
	
	/**
	 * Shared stateless instance; hasMoreElements is always false and nextElement always throws.
	 */
	public static final Enumeration EMPTY_ENUMERATION
		= new EmptyEnumeration();

	/**
	 * Builds a debug tree for {@code cv}
	 * @param name the name to display for {@code cv}
	 * @param cv the Cobol variable
	 * @param idxs the indexes, or {@code null} (or empty) if 
	 *        the variable is not indexed
	 * @param ex show extended information (if any)
	 */
	static Tree buildTree(String name, ICobolVar cv, int[] idxs, boolean ex) {
		TreeNode root = new TreeNode(name, null);
		Tree tree = new Tree(root, ex);
		// With indexes given, the root holds either the whole last dimension (when exactly one
		// index is still missing) or a single node for the exact element.
		if(idxs != null && idxs.length != 0) {
			int[] dims = cv.getDimensions();
			// Example: idxs {2} and dims {3,4} give four children at (2,1) through (2,4), each
			// read through intIAt.
			if(dims != null && dims.length == idxs.length + 1) {
				int[] newIdxs = new int[idxs.length + 1];
				System.arraycopy(idxs, 0, newIdxs, 0, idxs.length);
				// Indexes are 1-based, so the loop runs from 1 up to and including the dimension
				// size.
				for(int i = 1; i <= dims[idxs.length]; i++) {
					newIdxs[idxs.length] = i;
					root.addNode(buildNode(newIdxs, 
										   cv.intIAt(newIdxs), 
										   ex));
				}
			} else {
				root.addNode(buildNode(idxs, 
									   cv.intIAt(idxs), 
									   ex));
			}
		} else {
			int[] dims = cv.getDimensions();
			// An unindexed table shows one child per element of its first dimension only; deeper
			// dimensions are expanded by buildNode.
			if(dims != null && dims.length > 0) {
				for(int i = 1; i <= dims[0]; i++) {
					idxs = new int[] { i };
					root.addNode(buildNode(idxs, 
										   cv.intIAt(idxs), 
										   ex));
				}
			} else {			
				// idxs is null or empty here, so buildNode adds no index suffix for a null array;
				// an empty array still gets an empty " ( )" suffix.
				root.addNode(buildNode(idxs, 
									   cv, 
									   ex));
			}
		}
		return tree;
	}

	/**
	 * Returns a flat list of the direct children in order, each one followed right away by every
	 * item that redefines it, so redefinitions appear as siblings.
	 */
	static List getAllChildren(ICobolVar cv) {
		ArrayList result = new ArrayList();
		Enumeration children = cv.getChildren();
		while(children.hasMoreElements()) {
			ICobolVar child = (ICobolVar) children.nextElement();
			result.add(child);
			// Only the redefines of direct children are gathered here; deeper levels get theirs
			// when buildNode recurses.
			Enumeration redefines = child.getRedefines();
			while(redefines.hasMoreElements()) {
				result.add(redefines.nextElement());
			}
		}
		return result;
	}

	/**
	 * Returns a node for {@code cv}, with its children built recursively.
	 * 
	 * @param idxs the indexes of {@code cv}, or {@code null}
	 * @param cv the Cobol variable
	 * @param ex show extended information (if any)
	 * @return the node
	 */
	private static TreeNode buildNode(int[] idxs, 
									  ICobolVar cv, 
									  boolean ex) {
		// The node label is the variable name plus its indexes, e.g. name FIELD with idxs {2,1}
		// gives "FIELD ( 2 1 )".
		StringBuffer name = new StringBuffer(cv.getName());
		// Add indexes to node name.
		if(idxs != null) {
			name.append(" ( ");
			for(int i = 0; i < idxs.length; i++) {
				name.append(idxs[i] + " ");
			}
			name.append(")");
		}
		String value = null;
		
		// If this is an Elementary Variable
		List children = getAllChildren(cv);
		// A variable with no children and no redefines is a leaf that carries a value; in extended
		// mode the value is the hex of its bytes instead of toString.
		if(children.isEmpty()) {
			// shows hexadecimal representation if extended
			try {
				if(ex) {
					value = DebugUtilities.toHexString(cv);
				} else {
					value = cv.toString();
				}
			} catch (Exception e) {
				// When reading the value throws, the label gets "<null>" and the node value stays
				// null instead of the error propagating.
				name.append("<null>");
			}
			return new TreeNode(name.toString(), value);
		}
		
		TreeNode node = new TreeNode(name.toString(), null);
		
		ListIterator it = children.listIterator();
		
		// for each child build the node and add it to
		// current node; the subchildren are built as
		// well recursively
		while(it.hasNext()) {
			ICobolVar child = (ICobolVar) it.next();
			
			// if parent does not contain indexes
			// check that child does not contain
			// indexes either
			if(idxs == null) {
				
				// Under an unindexed parent, an indexed child is expanded over its first dimension
				// with a single index, e.g. dims {5} gives five nodes (1) to (5).
				if(child.getDimensions() != null) {
					// build nodes for indexed children
					int[] newIdxs = new int[1];
					newIdxs[0] = 1;
					// getDimensions is called again on each pass; the bound is its first entry.
					while(newIdxs[0] <= child.getDimensions()[0]) {
						node.addNode(buildNode(newIdxs, 
											   child.intIAt(newIdxs), ex));
						newIdxs[0]++;
					}
				} else {
					node.addNode(buildNode(idxs, child, ex));
				}
				continue;
			}
			
			// if parent contains indexes then
			// a child may contain indexes as well
			int parDimSize = idxs.length;
			int[] dims = child.getDimensions();
			// if there are enough indexes
			if(dims != null && dims.length > parDimSize) {				
				int[] newIdxs = new int[parDimSize + 1];
				System.arraycopy(idxs, 0, newIdxs, 0, parDimSize);
				newIdxs[parDimSize] = 1;
				// Example: parent idxs {2} and child dims {3,4} produce nodes (2,1) to (2,4); the
				// array is overwritten in place for each element.
				while(newIdxs[parDimSize] <= dims[parDimSize]) {
					node.addNode(buildNode(newIdxs, 
										   child.intIAt(newIdxs), 
										   ex));
					newIdxs[parDimSize]++;
				}				
			} else {
				// Not enough indexes
				node.addNode(buildNode(idxs, 
									   child.intIAt(idxs), 
									   ex));
			}
		}
		return node;
	}
	
	
	/**
	 * Asks the program class for its own helper through a static no-argument get$DebuggerHelper
	 * method; a null class, a missing method or any error during the call yields the shared
	 * default.
	 */
	static IDebuggerHelper getHelper(Class cls) {
		if(cls != null) {
			try {
				return (IDebuggerHelper) cls.getMethod("get$DebuggerHelper")
											.invoke(null);
			} catch (Throwable e) { }
		}
		return defaultHelper;
	}
	
	/**
	 * Converts a string containing {@code val} in hexadecimal
	 * format and stores this value into {@code cv}.
	 * If the string is not valid hexadecimal returns {@code false}.
	 * An odd-length value is padded with a leading zero.
	 * 
	 * @param val the new value; value is expected to contain
	 *            a string containing an Hexadecimal value
	 * @return true iff successful
	 */
	static boolean setValueAsHex(ICobolVar cv, String val) {
		// An empty input counts as success and leaves cv untouched.
		if (val.length() == 0) {
			return true;
		}
		val = val.toUpperCase();
		// Example: "abc" becomes "ABC", is padded to "0ABC" and decodes to the two bytes 0x0A and
		// 0xBC.
		if (val.length() % 2 == 1) {
			val = "0" + val;
		}
		// A null result means some pair was not valid hex, and cv is then not modified.
		byte[] b = hexToBytes(val);
		if(b == null) return false;
		cv.set(b, 0, b.length, false);
		return true;
	}

	/**
	 * Checks if a string contains only hexadecimal
	 * digits (case insensitive).
	 * @param s the string to check
	 * @return true if all characters are accepted
	 */
	public static boolean checkHexString(String s) {
		// Letters are checked against A to F after uppercasing, and an empty string returns true.
		char[] cs = s.toUpperCase().toCharArray();
		for(int i = 0; i < cs.length; i++) {
			if(cs[i] < '0' || cs[i] > '9') {
				if(cs[i] < 'A' || cs[i] > 'F') {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Converts a cobol variable into an hexadecimal string
	 * representation.
	 * @param cv the Cobol variable
	 * @return the hexadecimal string
	 */
	public static String toHexString(ICobolVar cv) {
		// Dumps the first cv.length() bytes of cv.getBytes().
		return bytesToHex(cv.getBytes(), cv.length());
	}
	
	/**
	 * Converts a bytes array into an hexadecimal string
	 * representation.
	 * @param b the bytes
	 * @param len the number of bytes to convert
	 * @return the hexadecimal string
	 */
	public static String bytesToHex(byte[] b, int len) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < len; i++) {
			// Integer.toHexString sign-extends negative bytes, e.g. (byte)0xAB gives "ffffffab",
			// so only the last two digits are kept; a single digit such as "5" is padded to "05".
			String hex = Integer.toHexString(b[i]).toUpperCase();
			if(hex.length() < 2) {
				hex = "0" + hex;
			} else if(hex.length() > 2) {
				hex = hex.substring(hex.length() - 2);
			}
			result.append(hex);
		}
		return result.toString();
	}
	
	/**
	 * Converts a string containing {@code s} in hexadecimal
	 * format into a byte array.
	 * An odd-length value is padded with a leading zero.
	 * 
	 * @param s the encoded string; value is expected to contain
	 *            a string containing only Hexadecimal digits
	 * @return the array or null if {@code s} is not a 
	 *            hexadecimal value
	 */
	public static byte[] hexToBytes(String s) {
		// Padding makes the pair loop below cover every character; e.g. "F" becomes "0F" and
		// yields one byte 0x0F.
		if (s.length() % 2 == 1) {
			s = "0" + s;
		}
		if (!checkHexString(s)) {
			return null;
		}
		try {
			byte[] result = new byte[s.length() / 2];
			for (int i = 0, j = 0; i < s.length(); i += 2, j += 1) {
				// Each pair is parsed in radix 16 and narrowed to a byte, so "FF" gives -1.
				result[j] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
			}
			return result;			
		} catch(NumberFormatException ex) {
			// Any pair that Integer.parseInt rejects makes the whole conversion return null rather
			// than a partial array.
			return null;
		}
	}
	
	/**
	 * Converts a Cobol Variable Name to a Java Name.
	 * <ul>
	 * <li>If the first char is digit a "_" is prepend;</li>
	 * <li>"-" is converted in "_"</li>
	 * <li>other chars are left untouched</li>
	 * </ul> 
	 * @param vn the Cobol Variable Name
	 * @return The Java Name
	 */
	static String getJavaName(String vn) {
		// prepend _ if name starts with numeric char
		// c- to c_
		// other chars are left untouchd
		String result = vn;
		// vn must be non-empty, since charAt(0) throws on an empty string; e.g. "1-ABC" becomes
		// "_1_ABC".
		if(Character.isDigit(result.charAt(0))) {
			result = "_" + result;
		}
		// Every hyphen is replaced, not just the first.
		result = result.replace('-', '_');
		return result;
	}

	/**
	 * Converts a Cobol Variable Name to an uppercase Java Name.
	 * @see getJavaName(String) for details.
	 * 
	 * @param vn the Cobol Variable Name
	 * @return The Java Name
	 */
	static String getJavaNameUpper(String vn) {
		// Uppercases after the conversion, e.g. "1-abc" becomes "_1_ABC".
		return getJavaName(vn).toUpperCase();
	}
	/**
	 * Returns the class name for the file name {@code fn}:
	 * upper case base name without extension, "-" converted in "_".
	 */
	public static String getVelteraClassName(String fn) {
		// The name is uppercased before the base name is taken, so the result is uppercase
		// whatever the input case.
		if(fn == null) return null;
		String className = fn;
		className = Filename.getBaseName(fn.toUpperCase());
		int idx;
		// Only the text after the last dot is cut, so a base name MY-PROG.V2.CBL becomes
		// MY_PROG_V2.
		if((idx = className.lastIndexOf('.')) >= 0) {
			className = className.substring(0, idx);
		}
		className = className.replace('-', '_');
		return className;
	}

	/**
	 * Returns true for an empty name, since the loop never runs; otherwise the first character
	 * must be a letter or digit and the rest may also be '-' or '_'.
	 */
	static boolean isValidCobolIdentifierName(String dataName) {
		char[] c = dataName.toCharArray();
		for(int i = 0; i < c.length; i++) {
			if(i == 0) {
				// first char
				if(!isValidCobolIdentifierStart(c[i])) {
					return false;
				}
			} else {
				// other chars
				if(!isValidCobolIdentifierPart(c[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Character.isLetter and isDigit accept Unicode letters and digits, not only ASCII.
	 */
	static boolean isValidCobolIdentifierPart(char c) {
		return Character.isLetter(c) || Character.isDigit(c)
				|| c == '-' || c == '_';
	}

	static boolean isValidCobolIdentifierStart(char c) {
		return Character.isLetter(c) || Character.isDigit(c);
	}

	/**
	 * Returns the loaded class, or null when fn is null or both lookups fail.
	 */
	static Class getVelteraClass(String fn) {
		if(fn == null) return null;
		Class result = null;
		String className = fn;
		int idx;
		// The first try cuts at the first dot and keeps the original case, e.g. "prog.cbl" is
		// tried as class "prog".
		if((idx = fn.indexOf('.')) >= 0) {
			className = fn.substring(0, idx);
		}
		try {
			result = Class.forName(className);
		} catch (Throwable e1) {
			// The fallback uses the uppercased, hyphen-free name cut at the last dot, e.g.
			// "prog.cbl" becomes "PROG"; any Throwable from either lookup is swallowed.
			className = getVelteraClassName(fn);
			try {
				result = Class.forName(className);
			} catch (Throwable e) { }
		}
		return result;
	}

	static String inquireProp(INumericVar handleVar, 
			String propName,
			Class progClass) {
		return "null";
	}

	static void modifyProp(INumericVar handleVar, 
			String propName, 
			String propValue,
			Class progClass) {
	}
	

	/**
	 * Reads a line from an input stream
	 * @param in the input stream
	 * @return the bytes read, or null at end of stream or on error
	 */	
	static ByteArrayOutputStream readLine(InputStream in) {
		// Bytes are collected up to, but not including, the newline byte, and no carriage return
		// is stripped.
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			int b;
			while((b = in.read()) != LINE_SEPARATOR) {
				// End of stream before a newline returns null, so a final line without a
				// terminating newline is not returned.
				if(b == -1) return null;
				result.write(b);
			}
		} catch (IOException e) {
			return null;
		}
		return result;
	}

	/**
	 * Writes the command id first so the reader can tell which command payload follows;
	 * IOExceptions are printed and not passed to the caller.
	 */
	public static void writeCommand(DebugCommand cmd, DataOutput out) {
		try {
			out.writeInt(cmd.getId());
			cmd.writeExternal(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void writeResponse(DebugResponse resp, 
							  DataOutput out,
							  boolean first) {
		// The first call writes only a fixed int header and the name of this JVM's default
		// charset, and resp is not used; later calls write tag 1 then the response payload.
		if(first) {
			try {
				out.writeInt(1000003);
				RtsUtil.writeUTFOptmz(Charset.defaultCharset()
						.name(), out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				out.writeInt(1);
				resp.writeExternal(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tag 2 marks an ErrorResponse payload carrying msg; write errors are only printed.
	 */
	static void writeErrorMessage(DataOutput out, String msg) {
		ErrorResponse er = new ErrorResponse(msg);
		try {
			out.writeInt(2);
			er.writeExternal(out);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Tag 3 marks a RawTextResponse payload carrying msg; write errors are only printed.
	 */
	static void writeRawText(DataOutput out, String msg) {
		RawTextResponse rtr = new RawTextResponse(msg);
		try {
			out.writeInt(3);
			rtr.writeExternal(out);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Calls the class's static get$Filenames; any failure, including a missing method, yields
	 * null.
	 */
	static String[] getFilenames(Class cls) {
		try {
			Method m = cls.getMethod("get$Filenames");
			return (String[]) m.invoke(null);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Without get$FileSeparators the host's File.separator and File.pathSeparator are returned, in
	 * that order.
	 */
	static String[] getFileSeparators(Class cls) {
		try {
			Method m = cls.getMethod("get$FileSeparators");
			return (String[]) m.invoke(null);
		} catch (Exception ex) {
			return new String[] {File.separator, File.pathSeparator};
		}
	}

	/**
	 * Any failure in either path, including a malformed entry, makes the whole result null instead
	 * of a partial array.
	 */
	static com.veltera.debugger.DebugParagraph[] getParagraphs(Class cls) {
		try {
			DebugParagraph[] r;
			try {
				// Prefers ready-made DebugParagraph objects and falls back to parsing strings only
				// when that method does not exist.
				Method m = cls.getMethod("get$DebugParagraphs");
				return (DebugParagraph[]) m.invoke(null);
			} catch(NoSuchMethodException ex) {
				Method m = cls.getMethod("get$Paragraphs");
				String [] tmp = (String[]) m.invoke(null);
				r = new DebugParagraph[tmp.length];
				for (int i = 0; i < tmp.length; i++) {
					// Each entry is whitespace-separated: a name then two integers, e.g. "MAIN 10
					// 42" gives DebugParagraph("MAIN", 10, 42).
					StringTokenizer stn = new StringTokenizer(tmp[i]);
					r[i] = new DebugParagraph(stn.nextToken(), 
							Integer.parseInt(stn.nextToken()), 
							Integer.parseInt(stn.nextToken()));
				}
				return r;
			}
		} catch (Exception ex) {
			return null;
		}		
	}

	/**
	 * Reads the public static field $comp_flags$; null when it is missing or not a String array.
	 */
	static String[] getCompilerOptions(Class cls) {
		try {
			Field f = cls.getField("$comp_flags$");
			return (String[]) f.get(null);
		} catch (Exception ex) {
			return null;
		}		
	}

	/**
	 * Returns -1 when get$Timestamp is missing, fails or returns null.
	 */
	static long getTimestamp(Class cls) {
		try {
			Method m = cls.getMethod("get$Timestamp");
			return ((Long) m.invoke(null)).longValue();
		} catch (Exception ex) {
			return -1L;
		}		
	}

	/**
	 * Returns the decoded value of the named constant, "" for a name with no value, or null when
	 * it is not found or anything fails.
	 */
	static String findConstant(String constName, Object program) {
		String result = null;
		try {
			// Unlike the other getters, get$Constants is called on the program instance, not
			// statically.
			Method m = program.getClass().getMethod("get$Constants");
			String constants = (String)m.invoke(program);
			StringTokenizer stn0 = new StringTokenizer(constants,";");		
			// Entries are separated by ';' and a name is split from its value by ','; the first
			// case-insensitive match wins because the loop stops once result is set.
			while (stn0.hasMoreTokens() && result == null) {
				StringTokenizer stn1 = new StringTokenizer(stn0.nextToken(),",");
				String name = stn1.nextToken();
				if(name.equalsIgnoreCase(constName)) {
					if (stn1.hasMoreTokens()) {
						StringBuffer sb = new StringBuffer();
						String value = stn1.nextToken();
						// The value is hex pairs, one char each, e.g. "4142" gives "AB"; an odd
						// length or a bad pair throws, and the method then returns null.
						for (int i = 0; i < value.length(); i+=2) {
							sb.append((char)Integer.parseInt(value.substring(i,i+2),16));
						}
						result = sb.toString();
					} else {
						result = "";
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * Same fallback as getParagraphs: DebugLine objects first, otherwise each string holds two
	 * whitespace-separated integers.
	 */
	static DebugLine[] getLines(Class cls) {
		try {
			try {
				Method m = cls.getMethod("get$DebugLines");
				return (DebugLine[]) m.invoke(null);
			} catch(NoSuchMethodException ex) {
				Method m = cls.getMethod("get$Lines");
				String[] tmp = (String[]) m.invoke(null);
				DebugLine[] r = new DebugLine[tmp.length];
				for(int i = 0; i < tmp.length; i++) {
					StringTokenizer stn = new StringTokenizer(tmp[i]);
					r[i] = new DebugLine(Integer.parseInt(stn.nextToken()), 
							Integer.parseInt(stn.nextToken()));
				}
				return r;
			}
		} catch (Exception ex) {
			return null;
		}		
	}

	/**
	 * Returns null when the class cannot be loaded or has no source file method.
	 */
	static String getSourcefile(String classname) {
		try {
			return getSourcefile(Class.forName(classname));
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns null on any failure, including a missing get$Sourcefile.
	 */
	static String getSourcefile(Class cls) {
		try {
			Method m = cls.getMethod("get$Sourcefile");
			return (String)m.invoke(null);
		} catch (NoSuchMethodException ex) {
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns null on any failure, including a missing get$CopyPath.
	 */
	static String getCopyPath(Class cls) {
		try {
			Method m = cls.getMethod("get$CopyPath");
			return (String)m.invoke(null);
		} catch (NoSuchMethodException ex) {
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Tries three static sources in order, get$DebugCopyfiles, get$CopyfilesObj and get$Copyfiles,
	 * moving on only when the method does not exist.
	 */
	static DebugCopyFile[] getCopyfiles(Class cls) {
		try {
			DebugCopyFile[] result;
			try {
				Method m = cls.getMethod("get$DebugCopyfiles");
				return (DebugCopyFile[]) m.invoke(null);
			} catch(NoSuchMethodException ex) {
				try {
					// Each row is read as (String, Integer, String), and a row of any other shape
					// makes the whole result null.
					Method m = cls.getMethod("get$CopyfilesObj");
					Object[][] tmp = (Object[][])m.invoke(null);
					result = new DebugCopyFile[tmp.length];
					for (int i = 0; i < tmp.length; i++) {
						result[i] = new DebugCopyFile((String)tmp[i][0],
								((Integer)tmp[i][1]).intValue(),
								(String)tmp[i][2]);
					}
				} catch(NoSuchMethodException ex1) {
					// String form: a name, an integer and a third token, split on whitespace, so
					// the third token cannot contain spaces.
					Method m=cls.getMethod("get$Copyfiles");
					String[] tmp = (String[]) m.invoke(null);
					result = new DebugCopyFile[tmp.length];
					for (int i = 0; i < tmp.length; i++) {
						StringTokenizer stn = new StringTokenizer(tmp[i]);
						result[i] = new DebugCopyFile(stn.nextToken(), 
								Integer.parseInt(stn.nextToken()), 
								stn.nextToken());
					}
				}
			}
			return result;
		} catch (Exception ex) {
			return null;
		}		
	}

	/**
	 * Builds a string containing information about {@code var}:
	 * type, occurs, hex dump and text value, separated by
	 * {@link VarValue#SEPARATOR}.
	 * @param occurs the occurs count
	 * @param maxHexDumpLength the maximum number of bytes to dump
	 * @param startHexDumpOffset the 1-based dump offset used when
	 *        the variable is longer than {@code maxHexDumpLength}
	 * @param maxTextLength the maximum length of the text value
	 * @param helper the debugger helper
	 * @return the value string
	 */
	static String buildValueString(Object var, 
			int occurs, 
			int maxHexDumpLength,
			int startHexDumpOffset,
			int maxTextLength, 
			IDebuggerHelper helper) 
	{
		StringBuffer buf = new StringBuffer();
		byte[] mem;
		int memLength;
		String stringValue;
		// A non-COBOL object yields type 2 followed by three separators, leaving occurs and the
		// hex dump empty, then its toString or "null".
		if (!(var instanceof ICobolVar)) {
			buf.append(DebugUtilities.VarValue.OBJECT_REFERENCE_TYPE);
			buf.append(DebugUtilities.VarValue.SEPARATOR).
				append(DebugUtilities.VarValue.SEPARATOR).
				append(DebugUtilities.VarValue.SEPARATOR);
			stringValue = var != null ? var.toString() : "null";
		} else {
			ICobolVar cvar = (ICobolVar) var;
			// The order of these checks decides the type when more than one test holds; a variable
			// that fails them all is reported as a group.
			if (helper.isNumericEdited(cvar)) {
				buf.append(DebugUtilities.VarValue.NUMERIC_EDITED_TYPE);
			} else if (helper.isBinary(cvar)) {
				buf.append(DebugUtilities.VarValue.BINARY_TYPE);
			} else if (helper.isDecimalStorage(cvar)) {
				buf.append(DebugUtilities.VarValue.DECIMAL_STORAGE_TYPE);
			} else if (helper.isPackedDecimalStorage(cvar)) {
				buf.append(DebugUtilities.VarValue.PACKED_DECIMAL_STORAGE_TYPE);
			} else if (helper.isAsciiStorage(cvar)) {
				buf.append(DebugUtilities.VarValue.ASCII_STORAGE_TYPE);
			} else if (helper.isAlphanumeric(cvar)) {
				buf.append(DebugUtilities.VarValue.ALPHANUMERIC_TYPE);
			} else {
				buf.append(DebugUtilities.VarValue.GROUP_TYPE);
			}
			buf.append(DebugUtilities.VarValue.SEPARATOR);
			buf.append(occurs);
			buf.append(DebugUtilities.VarValue.SEPARATOR);
			// If reading memory fails, a one-byte zero buffer and the text "null" are used so the
			// dump can still be built.
			try {
				mem = cvar.getBytes();
				memLength = cvar.getLength();
				stringValue = cvar.toString();
			} catch (Exception ex) {
				mem = new byte[1];
				memLength = 1;
				stringValue = "null";
			}
			int startIdx, end;
			int l;
			StringBuffer text = new StringBuffer();
			// Only a window of at most maxHexDumpLength bytes is dumped; for longer variables it
			// starts at the 1-based startHexDumpOffset, pulled back so that it fits.
			if (memLength <= maxHexDumpLength) {
				startIdx = 0;
				l = memLength;
			} else {
				// Example: length 40, max 32, offset 20 gives start min(19, 8) = 8, so bytes 8 to
				// 39 are shown.
				startIdx = Math.min(startHexDumpOffset - 1, 
						memLength - maxHexDumpLength);
				l = maxHexDumpLength;
			}
			for (int i = startIdx; i < startIdx + l; i++) {
				// Printable ASCII bytes (32 to 126) other than the separator show as themselves in
				// the text column; all others show as '.'.
				if (mem[i] >= 32 && mem[i] <= 126
						&& mem[i] != DebugUtilities.VarValue.SEPARATOR.charAt(0)) {
					text.append((char)mem[i]);
				} else {
					text.append(".");
				}
			}
			end = startIdx + l;
			int byteIdx = 0, lastTextIdx = 0;
			for (int i = startIdx; i < end; byteIdx++, i++) {
				// Each row holds 16 bytes; a new row first closes the previous one with its text
				// in brackets, then adds the platform line separator.
				if (byteIdx % 16 == 0) {
					if (byteIdx > 0) {
						buf.append(" [");
						buf.append(text.substring(lastTextIdx, byteIdx));
						buf.append("]");
						lastTextIdx = byteIdx;
					}
					if (byteIdx > 0) {
						buf.append(eol);
					}
					// The row label is the absolute byte offset in hex, zero-padded to five
					// digits, e.g. 16 gives "00010:".
					StringBuffer lineNumber = new StringBuffer(Integer.toHexString(i).toUpperCase());
					l = lineNumber.length();
					if (l < 5) {
						for (int j = 0; j < 5 - l; j++) {
							lineNumber.insert(0, '0');
						}
					}
					buf.append(lineNumber);
					buf.append(":");				
				}
				if (byteIdx % 4 == 0) {
					buf.append(" ");
				}
				// Bytes are grouped by four with a space and shown as two hex digits, keeping the
				// last two digits of a sign-extended negative value.
				String num = Integer.toHexString(mem[i]).toUpperCase();
				if (num.length() < 2) {
					buf.append('0');
				} else if (num.length() > 2) {
					num = num.substring(num.length() - 2);
				}
				buf.append(num);
			}
			// Pads the last row with "--" per missing byte and '-' in its text column; e.g. 20
			// bytes leave 4 on the second row, so 12 placeholders follow.
			int r = (16 - byteIdx % 16) % 16;
			StringBuffer text2 = new StringBuffer().append(text);
			if (r > 0) {
				for (int i = 0; i < r; i++, byteIdx++) {
					if (byteIdx % 4 == 0) {
						buf.append(" ");
					}
					buf.append("--");
					text2.append("-");
				}
			}
			// Closes the last row with its text, taken from the start of that row in the padded
			// copy.
			buf.append(" [");
			buf.append(text2.substring(lastTextIdx));
			buf.append("]");
			buf.append(DebugUtilities.VarValue.SEPARATOR);
		}
		if (stringValue.length() > maxTextLength) {
			stringValue = stringValue.substring(0, maxTextLength);
		}
		buf.append(stringValue);
		// The text is cut to maxTextLength; only the hex digits are uppercased, the text keeps its case.
		return buf.toString();
	}

	/**
	 * True for the plain group type and the three section types.
	 */
	public static boolean isGroupItem(int type) {
		switch (type)
		{
			case DebugUtilities.VarValue.GROUP_TYPE:
			case DebugUtilities.VarValue.WORKING_STORAGE_TYPE:
			case DebugUtilities.VarValue.LINKAGE_TYPE:
			case DebugUtilities.VarValue.FILE_TYPE:			
				return true;
			default:
				return false;					
		}
	}

	/**
	 * A null input gives type 0, occurs 0 and empty strings.
	 */
	public static VarValue parseVarValue(String value) {
		VarValue result = new VarValue();
		if (value == null) {
			return result;
		}
		try {
			// A bare number such as "3" sets only the type.
			result.type = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Delimiters are returned as tokens so empty fields can be detected, e.g. "2$$$X"
			// gives type 2, occurs 0, empty hex dump and text "X".
			StringTokenizer stn = new StringTokenizer(value,
					DebugUtilities.VarValue.SEPARATOR,
					true);
			if (stn.hasMoreTokens()) {
				String tk = stn.nextToken();
				// After a non-empty field the next token is its separator and is skipped; an input
				// that ends early throws NoSuchElementException.
				if (tk.equals(DebugUtilities.VarValue.SEPARATOR)) {
					result.type = 0;
				} else {
					result.type = Integer.parseInt(tk);
					stn.nextToken();
				}			
				tk = stn.nextToken();
				if (tk.equals(DebugUtilities.VarValue.SEPARATOR)) {
					result.occurs = 0;
				} else {
					result.occurs = Integer.parseInt(tk);
					stn.nextToken();
				}
				tk = stn.nextToken();
				if (tk.equals(DebugUtilities.VarValue.SEPARATOR)) {
					result.hexDump = "";
				} else {
					result.hexDump = tk;
					stn.nextToken();
				}
				// The text is the rest of the string, separators included.
				if (stn.hasMoreTokens()) {
					result.textValue = stn.nextToken("");
				} else {
					result.textValue = "";
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the string representation of an object.
	 * 
	 * @param variable the object
	 * @return the string representation
	 */
	static public String toString(Object variable) {
		return variable.toString();
	}
	
	/**
	 * Returns the string representation of an object;
	 * {@code maxLen} is not applied.
	 * 
	 * @param variable the object
	 * @param maxLen the maximum length
	 * @return the string representation
	 */
	public static String toString(Object variable, int maxLen) {
		return variable.toString();
	}
	
	/**
	 * Returns the Dimension of a Cobol Variable. Exceptions thrown by
	 * {@code getLastDimension()} are ignored.
	 * @param cv the Cobol Variable
	 * @return the dimensions array
	 */
	public static int[] getDimensions(ICobolVar cv) {
		try {
			// Any exception thrown by getLastDimension is swallowed before the dimensions are
			// read.
			cv.getLastDimension();
		} catch (Exception e) { }
		return cv.getDimensions();
	}

}
