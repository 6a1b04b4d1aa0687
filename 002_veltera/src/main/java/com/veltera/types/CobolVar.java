/*
 * Provides the common behaviour of a runtime data item that views a slice of a shared byte buffer,
 * given by a memory manager, a base offset and a declared length. Group items keep ordered
 * children and redefines lists, and link/linkRecur rebind a whole subtree to new memory,
 * recomputing each offset from offsetOrig. Table access (intAt, intAtNC, atNoClone, getOffset with
 * subscripts) turns 1-based subscripts into byte offsets through dimensions and dimensionsSize,
 * and checks bounds according to the static arrayCheck setting. The first dimension can follow a
 * dependingOn item, and group length shrinks through containedDepending; dynamic tables instead
 * keep per-element memory in nested Vectors inside DynamicTableMemory, with capacities pushed to
 * an optional capacity item. On top of this sit byte- and character-level move, compare, examine,
 * inspect, string, reference modification, search and hex-dump routines, all padding with the
 * encoded space byte held in fill.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.CobValue;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.FuzzyRegexp;
import com.veltera.rts.Handle;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.IPicAnyLength;
import com.veltera.rts.IPicNumEdit;
import com.veltera.rts.IXMLAttributes;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.Native;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@SuppressWarnings("unchecked")
public abstract class CobolVar implements CobValue, ICobolVar, RuntimeErrorsNumbers, Cloneable, Handle, Serializable {
	private static final long serialVersionUID = 123L;
	public static final int ALPHABETIC = 1;
	public static final int ALPHANUMERIC = 2;
	public static final int ALPHANUMERIC_EDITED = 3;
	public static final int NUMERIC = 4;
	public static final int NUMERIC_EDITED = 5;

	/**
	 * Window buf[offs..end) over a byte array, with end exclusive and len = end - offs; the
	 * inspect and string helpers work with absolute indexes into buf, so offs - 1 stands for "no
	 * AFTER delimiter" and end for "no BEFORE delimiter".
	 */
	final static class ByteBuffer {
		final byte[] buf;
		final int offs;
		final int end;
		final int len;

		ByteBuffer(byte[] b, int o, int e) {
			buf = b;
			offs = o;
			end = e;
			len = e - o;
		}
	}

	/**
	 * Leaf holder in a dynamic table's Vector tree; obj stays null until intDyAt first touches
	 * that element and allocates its memory.
	 */
	private static class Element implements Serializable {
		public MemMan obj;
	}

	/**
	 * Storage of one dynamic table: memory is a tree of Vectors with one level per dimension and
	 * Element leaves, length is the byte length of one element, and capacity[0] is the highest
	 * element number in use at the owner's level.
	 */
	private static class DynamicTableMemory implements Serializable {
		Vector memory;
		final int length;
		/**
		 * Kept as a one-element array so that link() can make two tables share the same counter
		 * object; a change through either table is then visible to both.
		 */
		int[] capacity = { 0 };
		final CobolVar capacityVar;
		final int upperLimit;
		final boolean initialized;
		int[] dimensions;

		DynamicTableMemory(int len, CobolVar cap, int uLimit, boolean init, int[] dim) {
			length = len;
			capacityVar = cap;
			upperLimit = uLimit;
			initialized = init;
			dimensions = dim;
			// Starts empty: initialize(null) creates the Vector and sets capacity to 0, writing
			// that 0 into capacityVar as well when it has memory.
			initialize(null);
		}

		/**
		 * With null subscripts the whole table is emptied; otherwise only the element or sub-table
		 * addressed by idxs (1-based) is dropped and the capacity may shrink.
		 */
		void initialize(int[] idxs) {
			if (idxs == null) {
				if (memory != null)
					memory.clear();
				else
					memory = new Vector();
				capacity[0] = 0;
				// A capacity item whose getMemory() is null is skipped, so tables can be reset
				// before that item is bound to storage.
				if (capacityVar != null && capacityVar.getMemory() != null) {
					capacityVar.set(capacity[0]);
				}
			} else {
				initialize(memory, 0, idxs);
			}
		}

		/**
		 * Returns the largest used size among the Vectors at the last dimension level below v,
		 * where d is the depth of v (1 for the top); vectorSize ignores trailing nulls, so cleared
		 * tail elements do not count. E.g. with two dimensions and rows holding 3 and 5 elements
		 * the result is 5.
		 */
		private int getMaxCapacity(Vector v, int d) {
			int size = vectorSize(v);
			if (d == dimensions.length) {
				return size;
			} else {
				int Return = 0;
				Object o;
				int r;
				for (int i = 0; i < size; i++)
					if ((o = v.elementAt(i)) instanceof Vector && (r = getMaxCapacity((Vector) o, d + 1)) > Return)
						Return = r;
				return Return;
			}
		}

		/**
		 * Walks idxs down the Vector tree and nulls the addressed slot; the capacity is then
		 * recomputed when the cleared slot was the last one counted or when idxs names a whole
		 * sub-table (fewer subscripts than dimensions).
		 */
		private void initialize(Vector m, int d, int[] idxs) {
			int idx = idxs[d] - 1;
			// The pre-increment both advances the depth passed to the recursion and tests whether
			// this subscript is the last one given.
			if (idxs.length == ++d) {
				if (idx < m.size())
					m.set(idx, null);
				if (idx == capacity[0] - 1 || idxs.length < dimensions.length) {
					boolean decrCapacity = false;
					// With several dimensions the capacity becomes the largest row size still in
					// use; with one dimension this branch is only reached for the last counted
					// element, so it drops by one, e.g. clearing element 4 of a 4-element table
					// leaves capacity 3.
					if (dimensions.length > 1) {
						int c = getMaxCapacity(memory, 1);
						if (c < capacity[0]) {
							capacity[0] = c;
							decrCapacity = true;
						}
					} else {
						capacity[0]--;
						decrCapacity = true;
					}
					if (decrCapacity && capacityVar != null && capacityVar.getMemory() != null) {
						capacityVar.set(capacity[0]);
					}
				}
			} else {
				// A missing intermediate Vector means nothing is stored below, so the walk stops
				// without creating nodes.
				if (idx < m.size()) {
					Vector n = (Vector) m.elementAt(idx);
					if (n != null) {
						initialize(n, d, idxs);
					}
				}
			}
		}

		/**
		 * Makes this table share src's capacity array and Vector tree, or with srcCurIdxs the
		 * sub-tree at those subscripts (created on demand by getVec); the capacity items are
		 * linked too when both sides have one.
		 */
		void link(DynamicTableMemory src, int[] srcCurIdxs) {
			capacity = src.capacity;
			if (capacityVar != null && src.capacityVar != null) {
				capacityVar.link(src.capacityVar);
			}
			if (srcCurIdxs != null) {
				memory = CobolVar.getVec(src.memory, 0, srcCurIdxs);
			} else {
				memory = src.memory;
			}
		}
	}

	/**
	 * Marker passed as the categories argument when dynamic elements are initialized in
	 * dynInitialize and dynInitializeToValue.
	 */
	final static int[] ALL_TO_VALUE = new int[0];

	public final static int INSP_ALL = 1;
	public final static int INSP_LEADING = 2;
	public final static int INSP_FIRST = 3;
	public final static int INSP_CHARACTERS = 4;
	/**
	 * Values returned by getFigurativeType; the base class returns FIG_NONE, and
	 * moveToTable(IPicAnyLength, ...) tests for FIG_SPACE.
	 */
	protected final static int FIG_NONE = -1;
	protected final static int FIG_SPACE = -2;
	protected final static int FIG_ZERO = -3;
	protected final static int FIG_QUOTE = -4;

	public static final int EXAM_ALL = 1;
	public static final int EXAM_LEADING = 2;
	public static final int EXAM_FIRST = 3;

	public static final int EXAM_UNTIL_FIRST = 4;

	/**
	 * Encoded space byte set once in the static block; it pads short moves and stands for the
	 * implied trailing characters of the shorter operand in comparisons.
	 */
	static final byte fill;

	/**
	 * Returns only the first byte of c in the configured encoding, so a character encoded as
	 * several bytes yields just its lead byte.
	 */
	public static byte getEncByte(String c) {
		try {
			return c.getBytes(encoding)[0];
		} catch (UnsupportedEncodingException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	/**
	 * Decodes exactly getLen() bytes from the current offset, so a table element or a group with a
	 * depending table yields only its current length.
	 */
	public String basicToString() {
		try {
			return new String(getMemory(), getOffset(), getLen(), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return basicToString();
	}

	public String toStringNoGui() {
		return basicToString();
	}

	public final static String FILLER = "FILLER";
	protected String name;
	private String linkName;
	/**
	 * Base offset of the item (the first element for a table) within memory; atNoClone and
	 * getOffset(idx) add subscript strides to it.
	 */
	private int offset;
	/**
	 * Declared offset relative to the parent, kept unchanged so every relink can recompute offset
	 * and curOffset from it.
	 */
	private int offsetOrig;
	protected MemMan memory;
	private CobolVar parent;
	/**
	 * When set, link(CobolVar) binds to a detached copy made by intCopy rather than to the
	 * source's own memory.
	 */
	protected boolean byValue;
	/**
	 * Offset of the element or position currently addressed; getOffset, getEnd and all byte
	 * routines read from here.
	 */
	protected int curOffset;
	/**
	 * Declared (maximum) length; getLen subtracts the unused bytes of contained depending tables
	 * from it.
	 */
	private int varLen;
	/**
	 * Element count per dimension, outermost first; when dependingOn is set, dimensions[0] is
	 * overwritten with the counter's value on each access.
	 */
	protected int[] dimensions;
	/**
	 * Byte stride per dimension: element offsets are offset plus the sum of (subscript - 1) *
	 * dimensionsSize[i].
	 */
	protected int[] dimensionsSize;
	protected boolean isDecPointComma;
	/**
	 * Decimal point byte, switched by the constructors to the comma byte when isDecPointComma is
	 * set.
	 */
	protected byte DPOINT = EncBytes.C_POINT;
	/**
	 * Subordinate items in declaration order; linkRecur walks both children and redefines so the
	 * whole group moves to new memory together.
	 */
	private Vector children;
	private Vector redefines;
	/**
	 * When true, set(byte[], ...) and moveTo(CobolVar) return without writing to this item.
	 */
	protected boolean isFinal;
	/**
	 * Right-justified target: set() places the source at the right, truncating or padding on the
	 * left.
	 */
	protected boolean isJustified;
	protected boolean isSqlBinary = false;
	/**
	 * Item whose value gives the current count of the first dimension; null for fixed-size tables.
	 */
	private CobolVar dependingOn;
	/**
	 * Descendants on the path to depending tables, used by getLen; a depending table itself holds
	 * an empty list.
	 */
	private Vector containedDepending;
	/**
	 * Declared count saved by intSetDepending from the last dimension entry; bounds checks on the
	 * first subscript of a depending table compare against it, and getDependingDelta multiplies
	 * its difference with the counter by the last stride.
	 */
	private int maxDimension;
	/**
	 * Only 1 (throw) and -1 (log through Factory.log) have an effect; any other value turns
	 * subscript checks off.
	 */
	protected static int arrayCheck;
	/**
	 * Same meaning as arrayCheck, applied to reference modification in sub().
	 */
	protected static int substringCheck;
	/**
	 * When true (default), a substring length of 0 or less takes the rest of the item; when false
	 * sub() returns an empty PicX.
	 */
	protected final static boolean substr0lenAll = Config.getProperty("veltera.substring.zero_len_all", true);
	/**
	 * Chooses which rule getBytes uses to decide whether it may return the backing array itself
	 * instead of a copy.
	 */
	protected final static boolean getBytesSharesLongerMemory = Config.getProperty("veltera.m30753", false);

	/**
	 * Charset for every byte/String conversion in this class; when veltera.encoding is unset it is
	 * the default encoding of an OutputStreamWriter.
	 */
	public final static String encoding = Config.getProperty("veltera.encoding",
			new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding());

	/**
	 * Non-null only on the item that owns a dynamic table (set by setDynamic); items inside it
	 * find the owner by walking parent links.
	 */
	private DynamicTableMemory dyMem;
	/**
	 * Marks the owner and items inside a dynamic table; element access then goes through intDyAt,
	 * and linkRecur keeps offsets relative to the element memory.
	 */
	protected boolean inDynamicTable;
	/**
	 * Dynamic-table owners registered under this group by addDynamicVar in declaration order;
	 * link, dynSet and compareTo pair them by position with the other group's list.
	 */
	private Vector dynamicVars;
	/**
	 * Value isDynamicDefault compares against; when null getDefaultValue (figurative space) is
	 * used.
	 */
	CobolVar dynValue;
	/**
	 * Subscripts of the element this instance addresses, or null for the item as a whole.
	 */
	private int[] curIdxs;
	private XMLAttributes xml;
	/**
	 * Cache of element views returned by intAt, keyed by linear element number; cleared on each
	 * relink since cached views refer to the previous memory.
	 */
	private ArrayCache cacheArray;

	static {
		// A setting starting with Y, S, T or 1 (any case) gives 1 and one starting with N, F or 0
		// gives 0; anything else is reread as an integer, which is how "-1" (log only) is
		// selected.
		char tmp = Config.getProperty("veltera.array_check", "N").charAt(0);
		if (tmp == 'Y' || tmp == 'y' || tmp == 'S' || tmp == 's' || tmp == 'T' || tmp == 't' || tmp == '1')
			arrayCheck = 1;
		else if (tmp == 'N' || tmp == 'n' || tmp == 'F' || tmp == 'f' || tmp == '0')
			arrayCheck = 0;
		else
			arrayCheck = Config.getProperty("veltera.array_check", 0);

		tmp = Config.getProperty("veltera.substring_check", "veltera.substring.check", "N").charAt(0);
		if (tmp == 'Y' || tmp == 'y' || tmp == 'S' || tmp == 's' || tmp == 'T' || tmp == 't' || tmp == '1')
			substringCheck = 1;
		else if (tmp == 'N' || tmp == 'n' || tmp == 'F' || tmp == 'f' || tmp == '0')
			substringCheck = 0;
		else
			substringCheck = Config.getProperty("veltera.substring_check", "veltera.substring.check", 0);
	}

	static {
		// Runs after encoding has been initialised, since static initialisers execute in textual
		// order.
		fill = getEncByte(" ");
	}

	/**
	 * Child constructor: registers with the parent and shares its memory manager, so offsets are
	 * positions in the same buffer as the parent's.
	 */
	public CobolVar(CobolVar p, int i, int l, int[] dimSize, int[] dim, String n, boolean dComma) {
		this(p, i, l, dimSize, dim, n, dComma, false);
	}

	public CobolVar(CobolVar p, int i, int l, int[] dimSize, int[] dim, String n, boolean dComma, boolean isJust) {
		this(i, l, dimSize, dim, n, dComma, isJust);
		parent = p;
		parent.addChild(this);
		memory = p.memory;
	}

	public CobolVar(byte[] m, int i, int l, int[] dimSize, int[] dim, String n, boolean dComma) {
		this(m, i, l, dimSize, dim, n, dComma, false);
	}

	/**
	 * Top-level item over its own byte array.
	 */
	public CobolVar(byte[] m, int i, int l, int[] dimSize, int[] dim, String n, boolean dComma, boolean isJust) {
		this(i, l, dimSize, dim, n, dComma, isJust);
		memory = new MemMan(m);
	}

	/**
	 * Shared field setup; for tables the element cache gets room for the product of the dimensions
	 * plus one, e.g. dimensions {3, 4} give 13 slots.
	 */
	private CobolVar(int i, int l, int[] dimSize, int[] dim, String n, boolean dComma, boolean isJust) {
		isJustified = isJust;
		offsetOrig = i;
		offset = i;
		curOffset = i;
		varLen = l;
		dimensionsSize = dimSize;
		dimensions = dim;
		if (dimensions != null) {
			int totSize = 1;
			for (int j = 0; j < dimensions.length; j++) {
				totSize *= dimensions[j];
			}
			totSize++;
			cacheArray = ArrayCache.getInstance(totSize);
		}
		// A null name or one equal to FILLER is replaced by the FILLER constant itself, which lets
		// initialize test child.getName() == FILLER by identity.
		if (n == null || n.equals(FILLER)) {
			name = FILLER;
		} else {
			name = n;
		}
		isDecPointComma = dComma;
		if (isDecPointComma) {
			DPOINT = EncBytes.C_COMMA;
		}
	}

	/**
	 * Literal constructor: the encoded bytes of str become the whole memory, offset 0, no parent.
	 */
	public CobolVar(String str) {
		try {
			byte[] mem = str.getBytes(encoding);
			memory = new MemManX(mem);
			varLen = mem.length;
			name = "$literal$";
		} catch (java.io.UnsupportedEncodingException e) {
			throw new VelteraRuntimeException(e);
		}
		isJustified = false;
	}

	public CobolVar(byte[] str) {
		byte[] mem = str;
		memory = new MemManX(mem);
		varLen = mem.length;
		name = "$literal$";
		isJustified = false;
	}

	/**
	 * One-byte literal; ch is narrowed to its low 8 bits.
	 */
	public CobolVar(int ch) {
		memory = new MemManX(new byte[] { (byte) ch });
		varLen = 1;
		name = "$all$";
		isJustified = false;
	}

	/**
	 * Replaces only this item's memory manager; offsets and children stay as they are, unlike
	 * link().
	 */
	public void useMemoryOf(CobolVar cv) {
		memory = cv.memory;
	}

	/**
	 * Constructor for reference-modified views made by sub(): shares m and starts at absolute
	 * offset i.
	 */
	protected CobolVar(MemMan m, int i, int l, boolean dComma) {
		memory = m;
		offset = i;
		curOffset = i;
		offsetOrig = i;
		varLen = l;
		name = "$sub$";
		isJustified = false;
		isDecPointComma = dComma;
		if (isDecPointComma) {
			DPOINT = EncBytes.C_COMMA;
		}
	}

	/**
	 * Registers dv on this group and on every ancestor, so linking, moving or comparing at any
	 * level sees all dynamic tables beneath it.
	 */
	protected void addDynamicVar(CobolVar dv) {
		if (dynamicVars == null)
			dynamicVars = new Vector();
		dynamicVars.addElement(dv);
		if (parent != null)
			parent.addDynamicVar(dv);
	}

	protected void addChild(CobolVar ch) {
		if (children == null) {
			children = new Vector();
		}
		children.addElement(ch);
	}

	/**
	 * Current length: varLen minus the unused bytes of contained depending tables. E.g. a 100-byte
	 * group holding a 10-entry table of 5-byte elements whose counter holds 7 reports 100 - 15 =
	 * 85; a delta larger than varLen leaves varLen.
	 */
	int getLen() {
		if (containedDepending != null) {
			int depDel = getDependingDelta(null);
			if (depDel <= varLen) {
				return varLen - depDel;
			}
		}
		return varLen;
	}

	/**
	 * Declared length, ignoring any depending-on shrinkage.
	 */
	public int getMaxLength() {
		return varLen;
	}

	/**
	 * Empty hook called after every change of curOffset or memory; overriding classes can refresh
	 * derived positions there.
	 */
	protected void updateEnd() {
	}

	/**
	 * Exclusive end index of the current value in the backing array.
	 */
	int getEnd() {
		return curOffset + getLen();
	}

	public ICobolVar intICopy() {
		return intCopy();
	}

	/**
	 * Detached copy: a clone with no parent, no dimensions and offset 0 whose memory is a new
	 * MemMan of getLen() bytes filled from the current bytes. When memory is absent the clone
	 * keeps the original manager; a CloneNotSupportedException leaves null.
	 */
	public CobolVar intCopy() {
		CobolVar Return = null;
		byte[] mem;
		int len;
		try {
			mem = getMemory();
			Return = (CobolVar) clone();
			Return.name = name + "$copy";
			Return.parent = null;
			Return.offsetOrig = 0;
			Return.curOffset = 0;
			Return.offset = 0;
			Return.updateEnd();
			Return.dimensionsSize = null;
			Return.dimensions = null;
			if (mem != null) {
				len = getLen();
				Return.memory = new MemMan(memory, len);
				Factory.myArraycopy(mem, curOffset, Return.memory.getMemory(), Return.curOffset, len);
			}
		} catch (CloneNotSupportedException e) {
		}
		return Return;
	}

	@Override
	public ICobolVar xmlClone() {
		try {
			CobolVar Return = intCopy();
			if(xml != null)
				Return.xml = xml.copy();
			return Return;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * A byte array rebinds this item and its subtree to a new MemMan over it, a CobolVar goes to
	 * link(CobolVar), null detaches memory, and any other type raises error 3.
	 */
	public CobolVar link(Object m) {
		if (m instanceof byte[]) {
			this.memory.getMemory();
			linkRecur(new MemMan((byte[]) m));
		} else if (m instanceof CobolVar) {
			return link((CobolVar) m);
		} else {
			if (m != null)
				throw new VelteraRuntimeException(3, "Unsupported SET: " + m.getClass().getName());
			this.memory.getMemory();
			this.memory = new MemMan((byte[]) m);
		}
		return this;
	}

	/**
	 * Rebinds to a raw array: every item in the subtree returns to its offsetOrig, as if the array
	 * started where the top item does, and cached element views are dropped.
	 */
	private void linkRecur(MemMan mm) {
		memory = mm;
		offset = offsetOrig;
		curOffset = offsetOrig;
		if (cacheArray != null) {
			cacheArray.clear();
		}
		updateEnd();
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) children.elementAt(i)).linkRecur(mm);
			}
		}
		if (redefines != null) {
			int size = redefines.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) redefines.elementAt(i)).linkRecur(mm);
			}
		}
	}

	/**
	 * Rebinds this item's subtree onto src's memory so each offset becomes offsetOrig plus
	 * src.curOffset, then links each dynamic table below this item to src's table at the same
	 * position. A null src detaches memory and returns null; the return value is src or its
	 * by-value copy.
	 */
	public CobolVar link(CobolVar src) {
		if (src == null) {
			memory = new MemMan((byte[]) null);
			return src;
		}
		linkName = src.name;
		// Links to a private copy so writes through this item do not reach the by-value source.
		if (src.byValue) {
			src = src.intCopy();
		}
		// Relinking is skipped when this item already uses src's array at the offset src's
		// position implies.
		if (src.memory.getMemory() != this.memory.getMemory() || this.offset != this.offsetOrig + src.curOffset
				|| this.curOffset != this.offsetOrig + src.curOffset) {
			linkRecur(src);
		}
		// This side having more dynamic tables than src, or a pair that dynGroupLink rejects,
		// raises error 33.
		if (this.dynamicVars != null && src.dynamicVars != null) {
			CobolVar o, p;
			String msg;

			int n = this.dynamicVars.size();
			if (n > src.dynamicVars.size()) {
				msg = this.name + " dyn count=";
				msg += n;
				msg += "; " + src.name + " dyn count=";
				msg += src.dynamicVars.size();
				throw new VelteraRuntimeException(33, msg);
			}
			for (int i = 0; i < n; i++) {
				if (!(o = (CobolVar) this.dynamicVars.elementAt(i)).dynGroupLink(
						p = (CobolVar) src.dynamicVars.elementAt(i), src.curIdxs)) {
					// The message names whichever attribute differs: dimension count for
					// same-class any-length items, class names for different classes, otherwise
					// current lengths.
					if (o instanceof IPicAnyLength) {
						if (o.getClass() == p.getClass()) {
							msg = o.name + " dim=";
							if (o.dimensions == null) {
								msg += "0";
							} else {
								msg += o.dimensions.length;
							}
							msg += "; " + p.name + " dim=";
							if (p.dimensions == null) {
								msg += "0";
							} else {
								msg += p.dimensions.length;
							}
						} else {
							msg = o.name + " type=";
							msg += o.getClass().getName();
							msg += "; " + p.name + " type=";
							msg += p.getClass().getName();
						}
					} else {
						msg = o.name + " length=";
						msg += o.getLen();
						msg += "; " + p.name + " length=";
						msg += p.getLen();
					}
					throw new VelteraRuntimeException(33, msg);
				}
			}
		}
		return src;
	}

	public ICobolVar link(ICobolVar src) {
		return link((CobolVar) src);
	}

	protected void linkRecur(CobolVar src) {
		memory = src.memory;
		// Items inside a dynamic table keep offsetOrig because their element memory is allocated
		// separately; other items shift by src.curOffset, e.g. a child at offsetOrig 4 linked to a
		// source at 20 gets 24.
		if (inDynamicTable) {
			offset = offsetOrig;
			curOffset = offsetOrig;
		} else {
			offset = offsetOrig + src.curOffset;
			curOffset = offsetOrig + src.curOffset;
		}
		if (cacheArray != null)
			cacheArray.clear();
		updateEnd();
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) children.elementAt(i)).linkRecur(src);
			}
		}
		if (redefines != null) {
			int size = redefines.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) redefines.elementAt(i)).linkRecur(src);
			}
		}
	}

	/**
	 * Succeeds only when both sides own dynamic memory with the same element length; this table
	 * then shares src's counter and element tree, or the sub-tree below srcCurIdxs.
	 */
	protected boolean dynGroupLink(CobolVar src, int[] srcCurIdxs) {
		if (dyMem != null && src.dyMem != null && dyMem.length == src.dyMem.length) {
			offset = 0;
			dyMem.link(src.dyMem, srcCurIdxs);
			return true;
		}
		return false;
	}

	public byte[] getMemory() {
		return memory.getMemory();
	}

	/**
	 * Setting an item from its own backing array is a no-op returning true.
	 */
	public boolean set(byte[] src) {
		if (src == this.getMemory())
			return true;
		return set(src, 0, src.length, true);
	}

	/**
	 * Like set(byte[]) but writes up to the declared maximum length rather than the current
	 * depending-on length.
	 */
	public boolean setUsingMaxLen(byte[] src) {
		if (src == this.getMemory())
			return true;
		return set(src, 0, src.length, getMaxLength(), true);
	}

	void setBytes(byte[] src, int srcStart, int srcLen) {
		set(src, srcStart, srcLen, true);
	}

	/**
	 * A source at least as long as the item fills it exactly without padding; a shorter one is
	 * copied and padded with spaces.
	 */
	public void sqlSetBytes(byte[] src) {
		if (src.length >= getLen()) {
			set(src, 0, getLen(), false);
		} else {
			set(src, 0, src.length, true);
		}
	}

	/**
	 * Uses dest's maximum length, so a depending destination is filled to its declared size
	 * whatever its counter holds.
	 */
	public CobolVar moveToDepOnGroupItem(CobolVar dest) {
		dest.set(getMemory(), getOffset(), getLen(), dest.getMaxLength(), true);
		return this;
	}

	public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
		return set(src, srcStart, srcLen, getLen(), filling);
	}

	/**
	 * Copies srcLen bytes into destLen bytes at the current offset and returns false on every
	 * path. A longer source keeps its leftmost bytes, or its rightmost when justified ("ABCDEFG"
	 * into 5 gives "CDEFG"); a shorter one goes left, or right when justified, and the rest is
	 * padded with fill only when filling is set, e.g. "AB" justified into 5 gives "   AB".
	 */
	public boolean set(byte[] src, int srcStart, int srcLen, int destLen, boolean filling) {
		byte[] mem = getMemory();
		int offs = getOffset();
		int end = offs + destLen;
		int diff = destLen - srcLen;

		if (isFinal)
			return false;
		if (diff <= 0) {
			if (isJustified) {
				Factory.myArraycopy(src, srcStart - diff, mem, offs, destLen);
			} else {
				Factory.myArraycopy(src, srcStart, mem, offs, destLen);
			}
			return false;
		} else {
			if (isJustified) {
				Factory.myArraycopy(src, srcStart, mem, offs + diff, srcLen);
				if (filling)
					Factory.myFill(mem, offs, end - srcLen, fill);
				return false;
			} else {
				Factory.myArraycopy(src, srcStart, mem, offs, srcLen);
				if (filling)
					Factory.myFill(mem, offs + srcLen, end, fill);
				return false;
			}
		}
	}

	public abstract boolean set(String value);

	/**
	 * Goes through the number's text and the subclass's set(String).
	 */
	public boolean set(CobolNum c) {
		return set(c.toString());
	}

	public boolean moveConv(CobolVar dest) {
		moveTo(dest);
		return false;
	}

	public boolean moveConv(NumericVar dest) {
		moveTo(dest);
		return false;
	}

	public abstract boolean set(Object obj);

	public abstract boolean set(boolean b);

	public abstract boolean set(byte b);

	public abstract boolean set(char c);

	public abstract boolean set(short s);

	public abstract boolean set(int i);

	public abstract boolean set(long l);

	public abstract boolean set(float f);

	public abstract boolean set(double d);

	public abstract boolean toboolean();

	public abstract byte tobyte();

	public abstract char tochar();

	public abstract short toshort();

	public abstract int toint();

	public abstract long tolong();

	public abstract float tofloat();

	public abstract double todouble();

	abstract void updateMemory(byte[] mem);

	public CobolVar eval() {
		return this;
	}

	public ICobolVar ieval() {
		return this;
	}

	public boolean set(char[] c, boolean filling) {
		return set(new String(c), filling);
	}

	/**
	 * Encoding happens before the byte-level set, so truncation and padding count bytes, not
	 * characters.
	 */
	public boolean set(String str, boolean filling) {
		try {
			byte[] src = str.getBytes(encoding);
			return set(src, 0, src.length, filling);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	/**
	 * Copies a fixed-size source table into this table element by element, adding one subscript
	 * per level until sIdx has the source's dimension count; each level visits only subscripts
	 * valid in both tables, e.g. 5 source rows and 3 destination rows copy rows 1 to 3.
	 */
	private void dynSet(CobolVar s, int[] sIdx, int[] dIdx) {
		if (sIdx.length == s.dimensions.length) {
			CobolVar tmp;
			tmp = intAt(dIdx);
			tmp.dynamicVars = null;
			s.intAt(sIdx).moveTo(tmp);
		} else {
			int l1 = sIdx.length, l2 = dIdx.length;
			int[] sIdx2 = new int[l1 + 1];
			System.arraycopy(sIdx, 0, sIdx2, 0, l1);
			int[] dIdx2 = new int[l2 + 1];
			System.arraycopy(dIdx, 0, dIdx2, 0, l2);
			int sn = s.dimensions[l1], dn = dimensions[l2];
			for (int i = 1; i <= sn && i <= dn; i++) {
				sIdx2[l1] = dIdx2[l2] = i;
				dynSet(s, sIdx2, dIdx2);
			}
		}
	}

	/**
	 * Variant for a dynamic source: counts per level come from the used size of the source Vector
	 * tree, and a larger destination level is cut down to that size first, so the destination ends
	 * up with the source's element counts.
	 */
	private void dynSet(CobolVar s, Vector sm, int[] sIdx, int sLen, Vector dm, int[] dIdx) {
		if (sIdx.length == sLen) {
			CobolVar tmp;
			tmp = intAt(dIdx);
			tmp.dynamicVars = null;
			s.intAt(sIdx).moveTo(tmp);
		} else {
			int l1 = sIdx.length, l2 = dIdx.length;
			int[] sIdx2 = new int[l1 + 1];
			System.arraycopy(sIdx, 0, sIdx2, 0, l1);
			int[] dIdx2 = new int[l2 + 1];
			System.arraycopy(dIdx, 0, dIdx2, 0, l2);
			Vector sv = vector(sm, sIdx), dv = vector(dm, dIdx);
			int sn = vectorSize(sv), dn = vectorSize(dv);
			if (dn > sn) {
				dv.setSize(sn);
				dn = sn;
			}
			for (int i = 1; i <= sn; i++) {
				sIdx2[l1] = dIdx2[l2] = i;
				dynSet(s, sm, sIdx2, sLen, dm, dIdx2);
			}
		}
	}

	/**
	 * Compares the common subscript range of two fixed tables element by element and returns the
	 * first non-zero result; rows beyond the shorter table are not compared.
	 */
	private int dynCompare(CobolVar s, int[] sIdx, int[] dIdx) {
		if (sIdx.length == s.dimensions.length) {
			CobolVar tmp;
			tmp = intAt(dIdx);
			tmp.dynamicVars = null;
			return tmp.compareTo(s.intAt(sIdx));
		} else {
			int l1 = sIdx.length, l2 = dIdx.length, r;
			int[] sIdx2 = new int[l1 + 1];
			System.arraycopy(sIdx, 0, sIdx2, 0, l1);
			int[] dIdx2 = new int[l2 + 1];
			System.arraycopy(dIdx, 0, dIdx2, 0, l2);
			int sn = s.dimensions[l1];
			int dn = dimensions[l2];
			for (int i = 1; i <= sn && i <= dn; i++) {
				sIdx2[l1] = dIdx2[l2] = i;
				if ((r = dynCompare(s, sIdx2, dIdx2)) != 0) {
					return r;
				}
			}
			return 0;
		}
	}

	/**
	 * Dynamic variant: at each level a different number of used elements decides first
	 * (destination minus source), so 3 rows rank above 2 regardless of contents.
	 */
	private int dynCompare(CobolVar s, Vector sm, int[] sIdx, int sLen, Vector dm, int[] dIdx) {
		if (sIdx.length == sLen) {
			CobolVar tmp;
			tmp = intAt(dIdx);
			tmp.dynamicVars = null;
			return tmp.compareTo(s.intAt(sIdx));
		} else {
			int l1 = sIdx.length, l2 = dIdx.length, r;
			int[] sIdx2 = new int[l1 + 1];
			System.arraycopy(sIdx, 0, sIdx2, 0, l1);
			int[] dIdx2 = new int[l2 + 1];
			System.arraycopy(dIdx, 0, dIdx2, 0, l2);
			Vector sv = vector(sm, sIdx);
			int sn = vectorSize(sv);
			Vector dv = vector(dm, dIdx);
			int dn = vectorSize(dv);
			if (dn != sn) {
				return dn - sn;
			}
			for (int i = 1; i <= sn; i++) {
				sIdx2[l1] = dIdx2[l2] = i;
				if ((r = dynCompare(s, sm, sIdx2, sLen, dm, dIdx2)) != 0) {
					return r;
				}
			}
			return 0;
		}
	}

	public void dynSet(ICobolVar cv) {
		dynSet((CobolVar) cv);
	}

	/**
	 * Copies each dynamic table under src into the table at the same position under this group,
	 * stopping at the shorter list. A pair is handled only when both own dynamic memory or neither
	 * does, and when both leave the same number of subscripts open after each group's curIdxs;
	 * other pairs are skipped.
	 */
	public void dynSet(CobolVar src) {
		if (this.dynamicVars == null || src.dynamicVars == null)
			return;
		Enumeration ed = this.dynamicVars.elements(), es = src.dynamicVars.elements();
		int dDimLen, sDimLen;
		// Items not addressed as table elements act as having zero current subscripts.
		int[] dCurIdxs = this.curIdxs != null ? this.curIdxs : new int[0];
		int[] sCurIdxs = src.curIdxs != null ? src.curIdxs : new int[0];
		while (ed.hasMoreElements() && es.hasMoreElements()) {
			CobolVar d = (CobolVar) ed.nextElement(), s = (CobolVar) es.nextElement();
			dDimLen = d.dimensions != null ? d.dimensions.length : 0;
			sDimLen = s.dimensions != null ? s.dimensions.length : 0;
			if (((d.dyMem != null ? 1 : 0) == (s.dyMem != null ? 1 : 0))
					&& (dDimLen - dCurIdxs.length == sDimLen - sCurIdxs.length)) {
				// Whole tables remain below the current subscripts, so they are copied element by
				// element.
				if (dCurIdxs.length < dDimLen) {
					if (sCurIdxs.length < sDimLen) {
						if (s.inDynamicTable) {
							CobolVar myDyVar;
							// inDynamicTable implies the item or an ancestor has dyMem, so this
							// walk stops at the owner.
							for (myDyVar = s; myDyVar.dyMem == null; myDyVar = myDyVar.parent);
							DynamicTableMemory sm = myDyVar.dyMem;
							for (myDyVar = d; myDyVar != null && myDyVar.dyMem == null; myDyVar = myDyVar.parent);
							if (myDyVar != null) {
								d.dynSet(s, sm.memory, sCurIdxs, sDimLen, myDyVar.dyMem.memory, dCurIdxs);
								int cap;
								// Afterwards the destination capacity is taken from its actual
								// contents for several dimensions, or from the source counter for
								// one, and written to the capacity item if there is one.
								if (dDimLen > 1) {
									cap = myDyVar.dyMem.getMaxCapacity(myDyVar.dyMem.memory, 1);
								} else {
									cap = sm.capacity[0];
								}
								myDyVar.dyMem.capacity[0] = cap;
								if (myDyVar.dyMem.capacityVar != null) {
									myDyVar.dyMem.capacityVar.set(cap);
								}
							}
						} else {
							d.dynSet(s, sCurIdxs, dCurIdxs);
						}
					}
				} else if (sCurIdxs.length == sDimLen) {
					if (dCurIdxs.length > 0) {
						CobolVar cvtmp = d.intAt(this.curIdxs);
						cvtmp.dynamicVars = null;
						if (sCurIdxs.length > 0)
							s.intAt(src.curIdxs).moveTo(cvtmp);
						else
							s.moveTo(cvtmp);
					} else if (sCurIdxs.length > 0) {
						CobolVar cvtmp = s.intAt(src.curIdxs);
						cvtmp.dynamicVars = null;
						cvtmp.moveTo(d);
					} else {
						// The source's dynamicVars list is detached for the move and restored
						// afterwards.
						Vector dvtmp = s.dynamicVars;
						s.dynamicVars = null;
						s.moveTo(d);
						s.dynamicVars = dvtmp;
					}
				}
			}
		}
	}

	public void updateCache() {
	}

	/**
	 * Compares bytes first; when equal and both carry dynamic tables, compares them pairwise under
	 * the same pairing rules as dynSet and stops at the first difference.
	 */
	public int compareTo(CobolVar other) {
		int Return;

		Return = compareTo(other.getMemory(), other.getOffset(), other.getLen());
		if (Return == 0 && this.dynamicVars != null && other.dynamicVars != null) {
			Enumeration ed = this.dynamicVars.elements(), es = other.dynamicVars.elements();
			int dDimLen, sDimLen;
			int[] dCurIdxs = this.curIdxs != null ? this.curIdxs : new int[0];
			int[] sCurIdxs = other.curIdxs != null ? other.curIdxs : new int[0];
			while (ed.hasMoreElements() && es.hasMoreElements()) {
				CobolVar d = (CobolVar) ed.nextElement(), s = (CobolVar) es.nextElement();
				dDimLen = d.dimensions != null ? d.dimensions.length : 0;
				sDimLen = s.dimensions != null ? s.dimensions.length : 0;
				if (((d.dyMem != null ? 1 : 0) == (s.dyMem != null ? 1 : 0))
						&& (dDimLen - dCurIdxs.length == sDimLen - sCurIdxs.length)) {
					if (dCurIdxs.length < dDimLen) {
						if (sCurIdxs.length < sDimLen) {
							if (s.inDynamicTable) {
								CobolVar dDyVar, sDyVar;
								for (dDyVar = d; dDyVar != null && dDyVar.dyMem == null; dDyVar = dDyVar.parent);
								if (dDyVar != null) {
									for (sDyVar = s; sDyVar.dyMem == null; sDyVar = sDyVar.parent);
									// Dynamic tables compare by capacity before contents; a
									// missing destination owner gives -1.
									Return = dDyVar.dyMem.capacity[0] - sDyVar.dyMem.capacity[0];
									if (Return != 0)
										break;
									Return = d.dynCompare(s, sDyVar.dyMem.memory, sCurIdxs, sDimLen, dDyVar.dyMem.memory,
											dCurIdxs);
								} else {
									Return = -1;
								}
							} else {
								Return = d.dynCompare(s, sCurIdxs, dCurIdxs);
							}
							if (Return != 0)
								break;
						}
					} else if (sCurIdxs.length == sDimLen) {
						if (dCurIdxs.length > 0) {
							CobolVar cvtmp = d.intAt(this.curIdxs);
							cvtmp.dynamicVars = null;
							if (sCurIdxs.length > 0)
								Return = cvtmp.compareTo(s.intAt(other.curIdxs));
							else
								Return = cvtmp.compareTo(s);
						} else {
							if (sCurIdxs.length > 0) {
								CobolVar cvtmp = s.intAt(other.curIdxs);
								cvtmp.dynamicVars = null;
								Return = d.compareTo(cvtmp);
							} else {
								Vector dvtmp = s.dynamicVars;
								s.dynamicVars = null;
								Return = d.compareTo(s);
								s.dynamicVars = dvtmp;
							}
						}
						if (Return != 0)
							break;
					}
				}
			}
		}
		return Return;
	}

	final int compareTo(byte[] val_mem, int c2, int val_len) {
		return compareTo(getMemory(), getOffset(), getLen(), val_mem, c2, val_len);
	}

	/**
	 * Byte comparison in which the shorter operand is treated as padded with fill, so "AB" equals
	 * "AB  ". Bytes are cast to char, so 0x41 against 0x42 gives -1, and a negative byte becomes a
	 * value from 0xFF80 upward that ranks above 0x00 to 0x7F.
	 */
	final static int compareTo(byte[] mem, int c1, int len, byte[] val_mem, int c2, int val_len) {
		int minLen = (len < val_len) ? len : val_len;
		int i = 0;
		while (i < minLen) {
			if (mem[c1] == val_mem[c2]) {
				i++;
				c1++;
				c2++;
			} else {
				return ((char) mem[c1]) - ((char) val_mem[c2]);
			}
		}
		if (len < val_len) {
			while (i < val_len) {
				if (fill == val_mem[c2]) {
					i++;
					c2++;
				} else {
					return ((char) fill) - ((char) val_mem[c2]);
				}
			}
		} else {
			while (i < len) {
				if (mem[c1] == fill) {
					i++;
					c1++;
				} else {
					return ((char) mem[c1]) - ((char) fill);
				}
			}
		}
		return 0;
	}

	public int compareTo(PicN val) {
		return -val.compareTo(this);
	}

	public abstract int compareTo(NumericVar num);

	/**
	 * Tries a numeric comparison of this item's text, turning a comma into a point when the
	 * decimal point is a comma; text that BigCobolDec rejects falls back to String comparison of
	 * both texts.
	 */
	public int compareTo(CobolNum cfrt) {
		try {
			String s = toString();
			if (isDecPointComma)
				s = s.replace(',', '.');
			BigCobolDec bd = new BigCobolDec(s);
			return bd.compareTo(cfrt.bigCobDecValue());
		} catch (NumberFormatException e) {
			return toString().compareTo(cfrt.toString());
		}
	}

	public int compareTo(LiteralAll cfrt) {
		return -cfrt.compareTo(this);
	}

	public int compareTo(NumericLiteralAll cfrt) {
		return -cfrt.compareTo(this);
	}

	public int compareTo(CobolVar val, int[] collSeq) {
		return compareTo(val.getMemory(), val.getOffset(), val.getLen(), collSeq);
	}

	/**
	 * Same padding rule as the byte compare, but each byte is mapped through collSeq, indexed by
	 * the unsigned byte value, and the mapped values are subtracted.
	 */
	final int compareTo(byte[] val_mem, int c2, int val_len, int[] collSeq) {
		int len = getLen();
		int minLen = (len < val_len) ? len : val_len;
		int c1 = getOffset();
		byte[] mem = getMemory();
		int d, f;

		int i = 0;
		while (i < minLen) {
			if ((d = collSeq[mem[c1] & 0xFF] - collSeq[val_mem[c2] & 0xFF]) == 0) {
				i++;
				c1++;
				c2++;
			} else {
				return d;
			}
		}
		f = collSeq[fill];
		if (len < val_len) {
			while (i < val_len) {
				if ((d = f - collSeq[val_mem[c2] & 0xFF]) == 0) {
					i++;
					c2++;
				} else {
					return d;
				}
			}
		} else {
			while (i < len) {
				if ((d = collSeq[mem[c1] & 0xFF] - f) == 0) {
					i++;
					c1++;
				} else {
					return d;
				}
			}
		}
		return 0;
	}

	public int compareTo(PicN val, int[] collSeq) {
		return -val.compareTo(this, collSeq);
	}

	public abstract int compareTo(NumericVar num, int[] collSeq);

	public int compareTo(LiteralAll cfrt, int[] collSeq) {
		return -cfrt.compareTo(this, collSeq);
	}

	public int compareTo(NumericLiteralAll cfrt, int[] collSeq) {
		return -cfrt.compareTo(this, collSeq);
	}

	public PicN subN(int start) {
		return null;
	}

	public PicN subN(int start, int subLen) {
		return null;
	}

	public int length() {
		return getLen();
	}

	public ICobolVar intISub(int start) {
		return sub(start);
	}

	public ICobolVar intISub(int start, int subLen) {
		return sub(start, subLen);
	}

	public int compare(ICobolVar cv) {
		return internalCompare(cv);
	}

	abstract int internalCompare(ICobolVar cv);

	VelteraRuntimeException indexOutOfBounds(int[] idx) {
		return new VelteraRuntimeException(1, getMsgIndexOutOfBound(idx));
	}

	VelteraRuntimeException indexOutOfBounds(int idx) {
		return indexOutOfBounds(new int[] { idx });
	}

	MemMan getMemMan() {
		return memory;
	}

	/**
	 * Returns 0 when start or subLen is below 1 or the range ends past len, else len; e.g. start
	 * 4, subLen 3, len 5 ends at 6 and gives 0. sub() uses it only to decide whether to report.
	 */
	protected int checkSubLen(int start, int subLen, int len) {
		if (start < 1 || subLen < 1 || (start + subLen - 1) > len) {
			return 0;
		}
		return len;
	}

	/**
	 * Takes the rest of the item: start 3 on a 10-byte item asks for 8 bytes.
	 */
	public PicX sub(int start) {
		return sub(start, getLen() - start + 1);
	}

	/**
	 * Builds a PicX view over the same memory manager, start - 1 bytes past the current offset. An
	 * out-of-range request is logged (-1) or thrown (1) per substringCheck and otherwise clamped:
	 * start below 1 becomes 1, and a positive length is cut to what fits, e.g. start 8 with length
	 * 5 on 10 bytes gives 3.
	 */
	public PicX sub(int start, int subLen) {
		PicX Return;
		int len = getLen();

		if (checkSubLen(start, subLen, len) <= 0) {
			switch (substringCheck) {
			case -1:
				Factory.log("CHECK SUBSTRING: detected index out of bound " + name + "(" + start + ":" + subLen + ") ["
						+ len + "]");
				break;
			case 1:
				throw new VelteraRuntimeException(1,
						name + "(" + start + ":" + subLen + ") [" + len + "]");
			}
		}
		if (start < 1) {
			start = 1;
		}
		if (!CobolVar.substr0lenAll && subLen <= 0) {
			Return = new PicX("");
		} else {
			if (subLen <= 0) {
				subLen = len - start + 1; // la parte di stringa che resta
			} else if (!(this instanceof IPicAnyLength)) {
				int maxLen = (!Factory.substrUnbound) ? len : (getMemory().length - getOffset());
				subLen = Math.max(0, Math.min(subLen, maxLen - start + 1));
			}
			Return = new PicX(getMemMan(), getOffset() + start - 1, subLen, isDecPointComma);
			if (memory.isDynamic())
				Return.memory = new MemMan(getMemory());
		}
		return Return;
	}

	public ICobolVar intIAt(int idxs) {
		return intAt(idxs);
	}

	/**
	 * View of element idx (1-based) of a one-dimensional table: a clone at offset + (idx - 1) *
	 * dimensionsSize[0] reading through a MemManAt on this table. Views are cached per element, so
	 * repeated calls return the same object; other dimension counts and array exceptions become
	 * error 1.
	 */
	public CobolVar intAt(int idx) {
		CobolVar Return;

		if (this.inDynamicTable)
			return intDyAt(new int[] { idx });
		else {
			int ix = idx - 1;
			if ((this.dimensions != null) && (this.dimensions.length == 1)) {
				try {
					if (this.cacheArray != null) {
						if ((Return = (CobolVar) this.cacheArray.get(ix)) != null) {
							return Return;
						}
						Return = (CobolVar) clone();
						this.cacheArray.put(Return, ix);
					} else {
						Return = (CobolVar) clone();
					}
					Return.curIdxs = new int[] { idx };
					Return.memory = new MemManAt(this);
					// The cached or new view starts from the table's base offset, not from the
					// element the table itself currently points at.
					Return.curOffset = offset;
					if (this.dependingOn != null) {
						this.dimensions[0] = this.dependingOn.toint();
						if (arrayCheck == 1 && (idx < 1 || idx > this.maxDimension)) {
							throw indexOutOfBounds(idx);
						} else if (arrayCheck == -1 && (idx < 1 || idx > this.maxDimension)) {
							Factory.log(getMsgIndexOutOfBound(Return.curIdxs));
						}
					} else {
						if (arrayCheck == 1 && (idx < 1 || idx > this.dimensions[0])) {
							throw indexOutOfBounds(Return.curIdxs);
						} else if (arrayCheck == -1 && (idx < 1 || idx > this.dimensions[0])) {
							Factory.log(getMsgIndexOutOfBound(Return.curIdxs));
						}
					}
					Return.curOffset += ix * this.dimensionsSize[0];
					Return.dependingOn = null;
					Return.containedDepending = null;
					Return.updateEnd();
				} catch (CloneNotSupportedException e) {
					Return = null;
				} catch (ArrayIndexOutOfBoundsException e) {
					throw indexOutOfBounds(idx);
				} catch (IndexOutOfBoundsException e) {
					throw indexOutOfBounds(idx);
				}
			} else {
				throw indexOutOfBounds(idx);
			}
		}

		return Return;
	}

	public ICobolVar intIAt(int[] idxs) {
		return intAt(idxs);
	}

	/**
	 * Needs one subscript per dimension. The cache key is row-major: dimensions {3, 4} and idxs
	 * {2, 3} give (3 - 1) + (2 - 1) * 4 = 6; the byte offset adds (idx - 1) * dimensionsSize[i]
	 * for each dimension. With dependingOn the first subscript is checked against maxDimension,
	 * the others against dimensions.
	 */
	public CobolVar intAt(int[] idxs) {
		CobolVar Return;
		int i;

		if (this.inDynamicTable)
			return intDyAt(idxs);
		else if ((this.dimensions != null) && (this.dimensions.length == idxs.length)) {
			int ix = 0;
			if (this.dependingOn != null) {
				this.dimensions[0] = this.dependingOn.toint();
			}
			// Walks from the last subscript outward, multiplying glob by each dimension passed.
			for (int glob = 1, ii = idxs.length - 1; ii >= 0; ii--) {
				ix += (idxs[ii] - 1) * glob;
				glob *= this.dimensions[ii];
			}
			try {
				if (this.cacheArray != null) {
					if ((Return = (CobolVar) this.cacheArray.get(ix)) != null) {
						return Return;
					}
					Return = (CobolVar) clone();
					this.cacheArray.put(Return, ix);
				} else {
					Return = (CobolVar) clone();
				}
				// Stores the caller's array itself, so that array must keep its values while the
				// view is used.
				Return.curIdxs = idxs;
				Return.memory = new MemManAt(this);
				Return.curOffset = offset;
				if (this.dependingOn != null) {
					if (arrayCheck == 1 && (idxs[0] < 1 || idxs[0] > this.maxDimension)) {
						throw indexOutOfBounds(idxs);
					} else if (arrayCheck == -1 && (idxs[0] < 1 || idxs[0] > this.maxDimension)) {
						Factory.log(getMsgIndexOutOfBound(idxs));
					}
					Return.curOffset += (idxs[0] - 1) * this.dimensionsSize[0];
					for (i = 1; i < this.dimensions.length; i++) {
						if (arrayCheck == 1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
							throw indexOutOfBounds(idxs);
						} else if (arrayCheck == -1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
							Factory.log(getMsgIndexOutOfBound(idxs));
						}
						Return.curOffset += (idxs[i] - 1) * this.dimensionsSize[i];
					}
				} else {
					for (i = 0; i < this.dimensions.length; i++) {
						if (arrayCheck == 1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
							throw indexOutOfBounds(idxs);
						} else if (arrayCheck == -1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
							Factory.log(getMsgIndexOutOfBound(idxs));
						}
						Return.curOffset += (idxs[i] - 1) * this.dimensionsSize[i];
					}
				}
				Return.dependingOn = null;
				Return.containedDepending = null;
				Return.updateEnd();
			} catch (CloneNotSupportedException e) {
				Return = null;
			} catch (ArrayIndexOutOfBoundsException e) {
				throw indexOutOfBounds(idxs);
			} catch (IndexOutOfBoundsException e) {
				throw indexOutOfBounds(idxs);
			}
		} else {
			throw indexOutOfBounds(idxs);
		}

		return Return;
	}

	/**
	 * Same bounds handling as intAt, but repositions this very object through atNoClone instead of
	 * creating a view, and clears the table's containedDepending list.
	 */
	protected CobolVar intAtNC(int idx) {
		int idxT[] = { idx };

		if (this.inDynamicTable)
			return intDyAt(new int[] { idx });
		else if ((this.dimensions != null) && (this.dimensions.length == 1)) {
			if (this.dependingOn != null) {
				this.dimensions[0] = this.dependingOn.toint();
				if (arrayCheck == 1 && (idx < 1 || idx > this.maxDimension)) {
					throw indexOutOfBounds(idx);
				} else if (arrayCheck == -1 && (idx < 1 || idx > this.maxDimension)) {
					Factory.log(getMsgIndexOutOfBound(idxT));
				}
			} else {
				if (arrayCheck == 1 && (idx < 1 || idx > this.dimensions[0])) {
					throw indexOutOfBounds(idx);
				} else if (arrayCheck == -1 && (idx < 1 || idx > this.dimensions[0])) {
					Factory.log(getMsgIndexOutOfBound(idxT));
				}
			}
			this.containedDepending = null;
			return atNoClone(idx);
		} else {
			throw indexOutOfBounds(idx);
		}
	}

	/**
	 * Multi-subscript form of intAtNC; with arrayCheck 1 it checks the later subscripts first and
	 * the first one against maxDimension last.
	 */
	protected CobolVar intAtNC(int[] idxs) {
		int i;

		if (this.inDynamicTable)
			return intDyAt(idxs);
		else if ((this.dimensions != null) && (this.dimensions.length == idxs.length)) {
			if (this.dependingOn != null) {
				this.dimensions[0] = this.dependingOn.toint();
				if (arrayCheck == 1) {
					for (i = this.dimensions.length - 1; i >= 1; i--) {
						if ((idxs[i] < 1) || (idxs[i] > this.dimensions[i])) {
							throw indexOutOfBounds(idxs);
						}
					}
					if (idxs[0] < 1 || idxs[0] > maxDimension) {
						throw indexOutOfBounds(idxs);
					}
				} else if (arrayCheck == -1) {
					for (i = this.dimensions.length - 1; i >= 1; i--) {
						if ((idxs[i] < 1) || (idxs[i] > this.dimensions[i])) {
							Factory.log(getMsgIndexOutOfBound(idxs));
						}
					}
					if (idxs[0] < 1 || idxs[0] > maxDimension) {
						Factory.log(getMsgIndexOutOfBound(idxs));
					}
				}
			} else {
				if (arrayCheck == 1) {
					for (i = this.dimensions.length - 1; i >= 0; i--) {
						if ((idxs[i] < 1) || (idxs[i] > this.dimensions[i])) {
							throw indexOutOfBounds(idxs);
						}
					}
				} else if (arrayCheck == -1) {
					for (i = this.dimensions.length - 1; i >= 0; i--) {
						if ((idxs[i] < 1) || (idxs[i] > this.dimensions[i])) {
							Factory.log(getMsgIndexOutOfBound(idxs));
						}
					}
				}
			}
			this.containedDepending = null;
			return atNoClone(idxs);
		} else {
			throw indexOutOfBounds(idxs);
		}
	}

	public ICobolVar intIAtNoClone(int[] idxs) {
		return atNoClone(idxs);
	}

	/**
	 * Moves this object to the addressed element with no bounds checks, e.g. strides {40, 8} and
	 * idxs {2, 3} give offset + 56; every later use of this object sees that element until it is
	 * moved again.
	 */
	public CobolVar atNoClone(int[] idxs) {
		int newOffset = offset;

		for (int i = 0; i < this.dimensions.length; i++) {
			newOffset += (idxs[i] - 1) * this.dimensionsSize[i];
		}
		if (newOffset != curOffset) {

			getMemory();
		}
		this.curIdxs = idxs;
		this.curOffset = newOffset;
		updateEnd();
		return this;
	}

	public CobolVar atNoClone(int idx) {
		int newOffset = offset;

		newOffset += (idx - 1) * this.dimensionsSize[0];
		if (newOffset != curOffset) {

			getMemory();
		}
		this.curIdxs = new int[] { idx };
		this.curOffset = newOffset;
		updateEnd();
		return this;
	}

	/**
	 * Clears containedDepending on the table and initializes one element in place through intAtNC.
	 */
	public final void atDefaultInitialize(int[] idxs) {
		this.containedDepending = null;
		intAtNC(idxs).defaultInitialize();
	}

	public final void atDefaultInitialize(int idx) {
		this.containedDepending = null;
		intAtNC(idx).defaultInitialize();
	}

	public boolean isFinal() {
		return isFinal;
	}

	public CobolVar setLitValue(String str) {
		set(str);
		return this;
	}

	/**
	 * Formats an unscaled integer with nDec implied decimals and passes the text to set(String):
	 * -12345 with 2 gives "-123.45", and 5 with 3 gives "0.005" because zeros follow the point
	 * until the digits fit. The point is "," when isDecPointComma.
	 */
	public CobolVar setLitValue(long val, int nDec) {
		String sign = (val < 0) ? "-" : "";
		String str = (val < 0) ? ("" + val).substring(1) : "" + val;
		StringBuffer zeros;
		String dPoint = (isDecPointComma) ? "," : ".";

		if (nDec > 0) {
			int strLen = str.length();
			if (nDec < strLen) {
				str = str.substring(0, strLen - nDec) + dPoint + str.substring(strLen - nDec, strLen);
			} else {
				zeros = new StringBuffer("0");
				zeros.append(dPoint);
				for (; nDec > strLen; nDec--) {
					zeros.append("0");
				}
				str = zeros.toString() + str;
			}
		}
		set(sign + str);
		return this;
	}

	/**
	 * A target with children is treated as a group and sent to moveTo(PicX), so such a target must
	 * be a PicX; others take the byte move of moveTo(CobolVar).
	 */
	public ICobolVar moveTo(ICobolVar cv) {

		if (((CobolVar) cv).children != null)

			return moveTo((PicX) cv);
		return moveTo((CobolVar) cv);
	}

	public ICobolVar moveTo(INumericVar nv) {
		return moveTo((NumericVar) nv);
	}

	public ICobolVar moveTo(IPicNumEdit ne) {
		return moveTo((PicNumEdit) ne);
	}

	abstract public CobolVar moveTo(PicNumEdit val);

	abstract public CobolVar moveTo(PicN val);

	public CobolVar moveTo(NumericVar val) {
		throw new UnsupportedOperationException();
	}

	public CobolVar moveTo(PicX val) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Copies the shorter of the two lengths and pads the rest of a longer target with fill: "ABC"
	 * into 5 bytes gives "ABC  ", into 2 gives "AB". A final target is left unchanged.
	 */
	public CobolVar moveTo(CobolVar val) {
		if (val.isFinal)
			return val;
		if (getLen() < val.getLen()) {
			Factory.myArraycopy(getMemory(), getOffset(), val.getMemory(), val.getOffset(), getLen());

			Factory.myFill(val.getMemory(), val.getOffset() + getLen(), val.getEnd(), fill);
		} else
			Factory.myArraycopy(getMemory(), getOffset(), val.getMemory(), val.getOffset(), val.getLen());
		return this;
	}

	/**
	 * Stores this value into every element of cv, recursing over the dimensions in nDim and
	 * filling idxs in place; nDim {2, 3} visits (1,1), (1,2), ... (2,3), and null nDim means cv is
	 * a single item.
	 */
	public void moveToTable(CobolVar cv, int[] idxs, int[] nDim, int dim) {
		if (nDim == null) {
			cv.internalSet(this);
		} else {
			for (int i = 1; i <= nDim[dim]; i++) {
				idxs[dim] = i;
				if (dim == nDim.length - 1) {
					cv.intAtNC(idxs).internalSet(this);
				} else {
					moveToTable(cv, idxs, nDim, dim + 1);
				}
			}
		}
	}

	/**
	 * Same walk, but each element receives the value through moveTo rather than internalSet.
	 */
	public void moveToTable(PicN cv, int[] idxs, int[] nDim, int dim) {
		if (nDim == null) {
			moveTo(cv);
		} else {
			for (int i = 1; i <= nDim[dim]; i++) {
				idxs[dim] = i;
				if (dim == nDim.length - 1) {
					moveTo((PicN) cv.intAtNC(idxs));
				} else {
					moveToTable(cv, idxs, nDim, dim + 1);
				}
			}
		}
	}

	/**
	 * A figurative SPACE source uses setSpace over the target's current length instead of the
	 * element walk.
	 */
	public void moveToTable(IPicAnyLength cv, int[] idxs, int[] nDim, int dim) {
		if (getFigurativeType() == FIG_SPACE) {
			((CobolVar) cv).setSpace();
		} else {
			moveToTable((CobolVar) cv, idxs, nDim, dim);
		}
	}

	public abstract void defaultInitialize();

	public void setValue(CobolVar src) {
		this.internalSet(src);
	}

	public void setValue(ICobolVar src) {
		this.internalSet((CobolVar) src);
	}

	abstract void internalSet(CobolVar src);

	/**
	 * Clamps a negative offs to 0 and len to the room left in dst; a resulting len of 0 or less
	 * copies nothing.
	 */
	public CobolVar moveTo(byte[] dst, int offs, int len) {
		if (offs < 0) {
			offs = 0;
		}
		if (offs + len > dst.length) {
			len = dst.length - offs;
		}
		if (len > 0) {
			Factory.myArraycopy(getMemory(), getOffset(), dst, offs, len);
		}
		return this;
	}

	/**
	 * Lengths under 8 go to Factory.sps, longer ones to Factory.spl, both given the current offset
	 * and length.
	 */
	public void setSpace() {
		int len = getLen();

		if (len < 8) {
			Factory.sps(getMemory(), curOffset, len);
		} else {
			Factory.spl(getMemory(), curOffset, len);
		}
	}

	public void setAllZero() {
		byte[] mem = getMemory();

		Factory.myFill(mem, curOffset, getEnd(), EncBytes.C_0);
	}

	/**
	 * Writes one zero character then spaces, e.g. 4 bytes become "0" followed by three spaces.
	 */
	public void setZero() {
		byte[] mem = getMemory();

		mem[curOffset] = EncBytes.C_0;
		Factory.myFill(mem, curOffset + 1, getEnd(), fill);
	}

	public void setLowValues() {
		byte[] mem = getMemory();

		Factory.myFill(mem, curOffset, getEnd(), (byte) 0x00);
	}

	public void setHighValues() {
		byte[] mem = getMemory();

		Factory.myFill(mem, curOffset, getEnd(), (byte) 0xFF);
	}

	public final int getOffset() {
		return curOffset;
	}

	/**
	 * Byte offset of element idx computed without creating a view, with the same bounds handling
	 * as intAt; dynamic tables instead materialise the element through intDyAt and return its
	 * offset.
	 */
	public int getOffset(int idx) {
		int idxT[] = { idx };

		if (this.inDynamicTable) {
			return intDyAt(new int[] { idx }).getOffset();
		} else {
			int Return = offset;

			if (this.dependingOn != null) {
				this.dimensions[0] = this.dependingOn.toint();
				if (arrayCheck == 1 && (idx < 1 || idx > maxDimension)) {
					throw indexOutOfBounds(idx);
				} else if (arrayCheck == -1 && (idx < 1 || idx > maxDimension)) {
					Factory.log(getMsgIndexOutOfBound(idxT));
				}
				Return += (idx - 1) * this.dimensionsSize[0];
			} else {
				if (arrayCheck == 1 && (idx < 1 || idx > this.dimensions[0])) {
					throw indexOutOfBounds(idx);
				} else if (arrayCheck == -1 && (idx < 1 || idx > this.dimensions[0])) {
					Factory.log(getMsgIndexOutOfBound(idxT));
				}
				Return += (idx - 1) * this.dimensionsSize[0];
			}
			return Return;
		}
	}

	public int getOffset(int[] idxs) {

		if (this.inDynamicTable) {
			return intDyAt(idxs).getOffset();
		} else {
			int Return = offset;

			if (this.dependingOn != null) {
				this.dimensions[0] = this.dependingOn.toint();
				if (arrayCheck == 1 && (idxs[0] < 1 || idxs[0] > maxDimension)) {
					throw indexOutOfBounds(idxs);
				} else if (arrayCheck == -1 && (idxs[0] < 1 || idxs[0] > maxDimension)) {
					Factory.log(getMsgIndexOutOfBound(idxs));
				}
				Return += (idxs[0] - 1) * this.dimensionsSize[0];
				for (int i = 1; i < this.dimensions.length; i++) {
					if (arrayCheck == 1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
						throw indexOutOfBounds(idxs);
					} else if (arrayCheck == -1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
						Factory.log(getMsgIndexOutOfBound(idxs));
					}
					Return += (idxs[i] - 1) * this.dimensionsSize[i];
				}
			} else {
				for (int i = 0; i < this.dimensions.length; i++) {
					if (arrayCheck == 1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
						throw indexOutOfBounds(idxs);
					} else if (arrayCheck == -1 && (idxs[i] < 1 || idxs[i] > this.dimensions[i])) {
						Factory.log(getMsgIndexOutOfBound(idxs));
					}
					Return += (idxs[i] - 1) * this.dimensionsSize[i];
				}
			}
			return Return;
		}
	}

	/**
	 * Returns 0 while memory is unassigned, otherwise the current length.
	 */
	public int getLength() {
		if (getMemory() == null) {
			return 0;
		} else {
			return getLen();
		}
	}

	public int getMemoryLength() {
		byte[] m;

		if ((m = getMemory()) == null) {
			return 0;
		} else {
			return m.length;
		}
	}

	public String getName() {
		return name;
	}

	public String getLinkName() {
		return linkName;
	}

	public CobolVar getParent() {
		return parent;
	}

	public ICobolVar getIParent() {
		return parent;
	}

	/**
	 * Returns a VoidEnumeration instead of null when there are no children.
	 */
	public Enumeration getChildren() {
		if (this.children != null) {
			return this.children.elements();
		} else {
			return new VoidEnumeration();
		}
	}

	public boolean hasChildren() {
		return this.children != null && !this.children.isEmpty();
	}

	public Enumeration getRedefines() {
		if (this.redefines != null) {
			return this.redefines.elements();
		} else {
			return new VoidEnumeration();
		}
	}

	public boolean isInteger() {
		return false;
	}

	public boolean isPositive() {
		return false;
	}

	public boolean isNegative() {
		return false;
	}

	public boolean isNumeric() {
		return false;
	}

	public boolean isAlphabetic() {
		return false;
	}

	public boolean isAlphabeticUpper() {
		return false;
	}

	public boolean isAlphabeticLower() {
		return false;
	}

	public boolean isDecimalPointComma() {
		return isDecPointComma;
	}

	/**
	 * Checks each byte in the current range; a zero-length item counts as low value.
	 */
	public boolean isLowValue() {
		byte[] vm = getMemory();

		for (int i = getOffset(), ve = getEnd(); i < ve; i++) {
			if (vm[i] != (byte) 0x00)
				return false;
		}
		return true;
	}

	public boolean isHighValue() {
		byte[] vm = getMemory();

		for (int i = getOffset(), ve = getEnd(); i < ve; i++) {
			if (vm[i] != (byte) 0xFF)
				return false;
		}
		return true;
	}

	abstract protected void initialize(int[] categories, CobolVar[] src);

	/**
	 * Resets dynamic data at idxs (null for all): an owner clears its Vector tree, a group passes
	 * the call to each child, and an elementary item inside a dynamic table either reinitializes
	 * the stored element when fully subscripted or clears the sub-table in the nearest owner when
	 * one subscript short.
	 */
	public void dynInitialize(int[] idxs) {
		CobolVar myDyVar;

		if (this.dyMem != null) {
			this.dyMem.initialize(idxs);
		}
		if (this.children != null && this.children.size() > 0) {
			for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
				((CobolVar) e.nextElement()).dynInitialize(idxs);
			}
		} else {
			int[] dim;
			// Elements never allocated are left absent, since get is called with create set to
			// false.
			if ((dim = getDimensions()) != null && idxs != null && idxs.length >= dim.length - 1) {
				for (myDyVar = this.parent; myDyVar != null; myDyVar = myDyVar.parent) {
					if (myDyVar.dyMem != null) {
						if (dim.length == idxs.length) {
							Element o = get(myDyVar.dyMem.memory, 0, idxs, false);
							if (o != null) {
								MemMan mm = o.obj;
								try {
									CobolVar cv;
									(cv = (CobolVar) clone()).curIdxs = idxs;
									cv.memory = mm;
									cv.curOffset = this.offset;
									cv.updateEnd();
									cv.initialize(ALL_TO_VALUE, null);
								} catch (CloneNotSupportedException e) {
								}
							}
						} else {
							myDyVar.dyMem.initialize(myDyVar.dyMem.memory, 0, idxs);
						}
						break;
					}
				}
			}
		}
	}

	public void initialize(int[] categories, ICobolVar[] src, boolean withFiller) {
		initialize(categories, (CobolVar[]) src, withFiller);
	}

	/**
	 * A dynamic owner resets through dynInitialize; a group visits children in order, skipping
	 * elementary FILLER items unless withFiller, expanding tables element by element through
	 * atNoClone; an item without children goes to the abstract initialize(int[], CobolVar[]).
	 */
	public void initialize(int[] categories, CobolVar[] src, boolean withFiller) {
		CobolVar child;
		int childrenLen;

		if (this.dyMem != null) {
			dynInitialize(this.curIdxs);
			return;
		}
		if (this.children != null && (childrenLen = this.children.size()) != 0) {
			if (this.inDynamicTable) {
				dynInitialize(this.curIdxs);
			} else {

				for (int i = 0; i < childrenLen; i++) {
					child = (CobolVar) this.children.elementAt(i);
					if (!withFiller) {
						// The identity test against FILLER relies on the constructor storing the
						// constant itself for filler names.
						if ((child.children == null || child.children.size() <= 0) && child.getName() == FILLER) {
							continue;
						}
					}
					if (this.curIdxs == null) {
						if (child.dyMem != null) {
							child.dynInitialize(null);
						} else if (child.dimensions != null) {
							int newIdxs[] = new int[1];
							// A depending child is initialized up to its declared maximum, not the
							// counter's current value.
							int maxDim = (child.dependingOn != null) ? child.maxDimension : child.dimensions[0];

							newIdxs[0] = 1;
							while (newIdxs[0] <= maxDim) {
								child.atNoClone(newIdxs).initialize(categories, src, withFiller);

								newIdxs[0]++;
							}
						} else {
							child.initialize(categories, src, withFiller);
						}
					} else {
						// Inside an element, one more subscript is appended to the parent's: a
						// parent at (2) with a child of dimensions {3, 4} visits (2,1) to (2,4).
						int parDimSize = this.curIdxs.length;
						if (child.dimensions != null && child.dimensions.length > parDimSize) {
							int newIdxs[] = new int[parDimSize + 1];
							Factory.myArraycopy(this.curIdxs, 0, newIdxs, 0, parDimSize);
							newIdxs[parDimSize] = 1;
							while (newIdxs[parDimSize] <= child.dimensions[parDimSize]) {
								child.atNoClone(newIdxs).initialize(categories, src, withFiller);

								newIdxs[parDimSize]++;
							}
						} else {
							child.atNoClone(this.curIdxs).initialize(categories, src, withFiller);
						}
					}
				}
			}
		} else {
			initialize(categories, src);
		}
	}

	/**
	 * Counts occurrences of the first character of cv in this item's text: all of them, a leading
	 * run, or those before the first occurrence (EXAM_UNTIL_FIRST). An empty cv counts 0, except
	 * UNTIL FIRST, which then counts every character; other types count 0.
	 */
	public int examine(CobolVar cv, int type) {
		String s = cv.basicToString();
		boolean emptyTarget = s.length() == 0;
		char tChar = emptyTarget ? (char) 0 : s.charAt(0);
		char[] source = basicToString().toCharArray();
		int i, Return = 0;

		switch (type) {
		case EXAM_ALL:
			if (!emptyTarget) {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						Return++;
					}
				}
			}
			break;
		case EXAM_LEADING:
			if (!emptyTarget) {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						Return++;
					} else {
						break;
					}
				}
			}
			break;
		case EXAM_UNTIL_FIRST:
			if (emptyTarget) {
				Return = source.length;
			} else {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						break;
					} else {
						Return++;
					}
				}
			}
		}

		return Return;
	}

	/**
	 * Same scans, also replacing each scanned match with the first character of tal (NUL when tal
	 * is empty) and writing the text back through set(String). EXAM_FIRST replaces only the first
	 * match and never counts; the count is 0 unless tallying.
	 */
	public int examine(CobolVar cv, CobolVar tal, int type, boolean tallying) {
		String s = cv.basicToString();
		boolean emptyTarget = s.length() == 0;
		char tChar = emptyTarget ? (char) 0 : s.charAt(0);
		s = tal.basicToString();
		char rChar = (s.length() > 0) ? s.charAt(0) : 0;
		char[] source = basicToString().toCharArray();
		int i, Return = 0;

		switch (type) {
		case EXAM_ALL:
			if (!emptyTarget) {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						source[i] = rChar;
						if (tallying) {
							Return++;
						}
					}
				}
			}
			break;
		case EXAM_LEADING:
			if (!emptyTarget) {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						source[i] = rChar;
						if (tallying) {
							Return++;
						}
					} else {
						break;
					}
				}
			}
			break;
		case EXAM_FIRST:
			if (!emptyTarget) {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						source[i] = rChar;
						break;
					}
				}
			}
			break;
		case EXAM_UNTIL_FIRST:
			if (emptyTarget) {
				for (i = 0; i < source.length; i++) {
					source[i] = rChar;
				}
				if (tallying) {
					Return = source.length;
				}
			} else {
				for (i = 0; i < source.length; i++) {
					if (source[i] == tChar) {
						break;
					} else {
						source[i] = rChar;
						if (tallying) {
							Return++;
						}
					}
				}
			}
		}

		set(new String(source));
		return Return;
	}

	/**
	 * Byte form of examine over the raw bytes from the current offset to getEnd().
	 */
	public int examineByte(CobolVar cv, int type) {
		boolean emptyTarget = cv.getLen() == 0;
		byte tByte = emptyTarget ? (byte) 0 : cv.getMemory()[cv.getOffset()];
		byte[] source = getMemory();
		int offs = getOffset();
		int en = getEnd();
		int i, Return = 0;

		switch (type) {
		case EXAM_ALL:
			if (!emptyTarget) {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						Return++;
					}
				}
			}
			break;
		case EXAM_LEADING:
			if (!emptyTarget) {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						Return++;
					} else {
						break;
					}
				}
			}
			break;
		case EXAM_UNTIL_FIRST:
			if (emptyTarget) {
				Return = en - offs;
			} else {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						break;
					} else {
						Return++;
					}
				}
			}
		}
		return Return;
	}

	/**
	 * Byte form that replaces in place in the backing array, so there is no set() call or encoding
	 * round trip.
	 */
	public int examineByte(CobolVar cv, CobolVar tal, int type, boolean tallying) {
		boolean emptyTarget = cv.getLen() == 0;
		byte tByte = emptyTarget ? (byte) 0 : cv.getMemory()[cv.getOffset()];
		byte rByte = (tal.getLen() > 0) ? tal.getMemory()[tal.getOffset()] : 0;
		byte[] source = getMemory();
		int offs = getOffset();
		int en = getEnd();
		int i, Return = 0;

		switch (type) {
		case EXAM_ALL:
			if (!emptyTarget) {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						source[i] = rByte;
						if (tallying) {
							Return++;
						}
					}
				}
			}
			break;
		case EXAM_LEADING:
			if (!emptyTarget) {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						source[i] = rByte;
						if (tallying) {
							Return++;
						}
					} else {
						break;
					}
				}
			}
			break;
		case EXAM_FIRST:
			if (!emptyTarget) {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						source[i] = rByte;
						break;
					}
				}
			}
			break;
		case EXAM_UNTIL_FIRST:
			if (emptyTarget) {
				for (i = offs; i < en; i++) {
					source[i] = rByte;
				}
				if (tallying) {
					Return = en - offs;
				}
			} else {
				for (i = offs; i < en; i++) {
					if (source[i] == tByte) {
						break;
					} else {
						source[i] = rByte;
						if (tallying) {
							Return++;
						}
					}
				}
			}
		}

		return Return;
	}

	/**
	 * Uses the same counter for every clause.
	 */
	public void inspect(NumericVar counter, int[] type, CobolVar[] comp_val, CobolVar[] bef_delim, CobolVar[] aft_delim) {
		NumericVar[] counters = new NumericVar[comp_val.length];
		for (int i = 0; i < comp_val.length; i++) {
			counters[i] = counter;
		}

		inspect(counters, type, comp_val, bef_delim, aft_delim, null);
	}

	public void inspect(NumericVar counter, int[] type, CobolVar[] comp_val, CobolVar[] bef_delim, CobolVar[] aft_delim,
			boolean[] isTrailingDelim) {
		NumericVar[] counters = new NumericVar[comp_val.length];
		for (int i = 0; i < comp_val.length; i++) {
			counters[i] = counter;
		}

		inspect(counters, type, comp_val, bef_delim, aft_delim, isTrailingDelim);
	}

	/**
	 * Tallies several clauses over this item's text. At each position the clauses are tried in
	 * order and the first whose BEFORE/AFTER window holds the position and whose value matches
	 * there wins; the scan then jumps past the matched text. CHARACTERS clauses count every
	 * position in their window.
	 */
	public void inspect(NumericVar[] counters, int[] type, CobolVar[] comp_val, CobolVar[] bef_delim,
			CobolVar[] aft_delim, boolean[] isTrailingDelim) {

		String src = basicToString();
		char[] source = src.toCharArray();
		int[] counts = new int[counters.length];
		int i, idx, j, tLen, tmpIdx;
		int[] lead = new int[comp_val.length];
		String[] cv = new String[comp_val.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];
		boolean match = false, trail;

		for (i = 0; i < comp_val.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			lead[i] = 0;
			cv[i] = myToString(comp_val[i]);
			// The window is the open interval between aftIdxs (last character of the AFTER
			// delimiter, -1 when absent) and befIdxs (start of the BEFORE delimiter, text length
			// when absent); an AFTER delimiter not found puts aftIdxs at the text length, so that
			// clause matches nothing.
			befIdxs[i] = beforeIndex(src, myToString(bef_delim[i]), trail);
			aftIdxs[i] = afterIndex(src, myToString(aft_delim[i]), trail);
		}

		for (idx = 0; idx < source.length; idx++) {
			match = false;
			for (j = 0; j < comp_val.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				if (match && type[j] != INSP_CHARACTERS) {
					tmpIdx = idx;
					for (i = 0, tLen = cv[j].length(); i < tLen && match; i++) {
						match = match && tmpIdx < source.length && source[tmpIdx] == cv[j].charAt(i);
						// lead[j] counts characters this LEADING clause has consumed, so a match
						// must start exactly at aftIdxs + 1 + lead; over "AAB" with target "A" and
						// no AFTER, positions 0 and 1 match and position 2 fails.
						if (type[j] == INSP_LEADING)
							match = match && tmpIdx == aftIdxs[j] + 1 + lead[j]++;
						tmpIdx++;
					}
					if (match) {
						idx = tmpIdx - 1;
					}
				}
				if (match) {
					counts[j]++;
				}
			}
		}

		updateInspectCounters(counters, counts);
	}

	/**
	 * Adds counts to counters, merging runs of adjacent clauses that share one counter object, so
	 * counters {a, a, b} with counts {1, 2, 4} add 3 to a and 4 to b.
	 */
	private static void updateInspectCounters(NumericVar[] counters, int[] counts) {
		if (counters.length > 0) {
			NumericVar counterVar = counters[0];
			int counter = counts[0];
			for (int i = 1; i < counters.length; i++) {
				if (counters[i] == counterVar) {
					counter += counts[i];
				} else {
					counterVar.set(counter + counterVar.toint());
					counterVar = counters[i];
					counter = counts[i];
				}
			}
			counterVar.set(counter + counterVar.toint());
		}
	}

	public void inspectByte(NumericVar counter, int[] type, CobolVar[] comp_val, CobolVar[] bef_delim,
			CobolVar[] aft_delim, boolean[] isTrailingDelim) {
		NumericVar[] counters = new NumericVar[comp_val.length];
		for (int i = 0; i < comp_val.length; i++) {
			counters[i] = counter;
		}

		inspectByte(counters, type, comp_val, bef_delim, aft_delim, isTrailingDelim);
	}

	/**
	 * Byte form of the tallying scan; indexes are absolute in the backing array, so an absent
	 * BEFORE becomes mem.end and an absent AFTER mem.offs - 1.
	 */
	public void inspectByte(NumericVar[] counters, int[] type, CobolVar[] comp_val, CobolVar[] bef_delim,
			CobolVar[] aft_delim, boolean[] isTrailingDelim) {

		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		int[] counts = new int[counters.length];
		int i, idx, j, tmpIdx;
		int[] lead = new int[comp_val.length];
		ByteBuffer[] cv = new ByteBuffer[comp_val.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];
		boolean match = false, trail;

		for (i = 0; i < comp_val.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			lead[i] = 0;
			cv[i] = comp_val[i] != null
					? new ByteBuffer(comp_val[i].getMemory(), comp_val[i].getOffset(), comp_val[i].getEnd())
					: null;
			if (bef_delim[i] != null) {
				befIdxs[i] = beforeIndex(mem,
						new ByteBuffer(bef_delim[i].getMemory(), bef_delim[i].getOffset(), bef_delim[i].getEnd()),
						trail);
			} else {
				befIdxs[i] = mem.end;
			}
			if (aft_delim[i] != null) {
				aftIdxs[i] = afterIndex(mem,
						new ByteBuffer(aft_delim[i].getMemory(), aft_delim[i].getOffset(), aft_delim[i].getEnd()),
						trail);
			} else {
				aftIdxs[i] = mem.offs - 1;
			}
		}

		for (idx = mem.offs; idx < mem.end; idx++) {
			match = false;
			for (j = 0; j < comp_val.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				if (match && type[j] != INSP_CHARACTERS) {
					tmpIdx = idx;
					for (i = cv[j].offs; i < cv[j].end && match; i++) {
						match = match && tmpIdx < mem.end && mem.buf[tmpIdx] == cv[j].buf[i];
						if (type[j] == INSP_LEADING)
							match = match && tmpIdx == aftIdxs[j] + 1 + lead[j]++;
						tmpIdx++;
					}
					if (match) {
						idx = tmpIdx - 1;
					}
				}
				if (match) {
					counts[j]++;
				}
			}
		}

		updateInspectCounters(counters, counts);
	}

	/**
	 * Single-clause path without delimiters: CHARACTERS adds the item length; otherwise
	 * non-overlapping occurrences of comp_val are counted, LEADING ones only while contiguous from
	 * the start. A null comp_val leaves the inner loop empty, so each position counts. The total
	 * is added to the counter's value.
	 */
	public final void inspectByteOpt(NumericVar counter, int type, CobolVar comp_val) {
		byte[] srcMem = getMemory();
		int i, idx, tmpIdx, count = 0, cvOffs, cvEnd;
		int srcOffs = getOffset();
		int srcEnd = getEnd();
		int lead = 0;
		boolean match;
		byte[] cvMem;

		if (comp_val != null) {
			cvMem = comp_val.getMemory();
			cvOffs = comp_val.getOffset();
			cvEnd = comp_val.getEnd();
		} else {
			cvMem = null;
			cvOffs = 0;
			cvEnd = 0;
		}

		if (type == INSP_CHARACTERS) {
			count += srcEnd - srcOffs;
		} else {
			for (idx = srcOffs; idx < srcEnd; idx++) {
				match = true;
				tmpIdx = idx;
				for (i = cvOffs; i < cvEnd && match; i++) {
					match &= tmpIdx < srcEnd && srcMem[tmpIdx] == cvMem[i]
							&& ((type != INSP_LEADING) || tmpIdx == srcOffs + lead++);
					tmpIdx++;
				}
				if (match) {
					idx = tmpIdx - 1;
					count++;
				}
			}
		}
		counter.set(count + counter.toint());
	}

	public final void inspect(NumericVar counter, CobolVar comp_value) {
		inspectTrailing(counter, comp_value, null, null, false);
	}

	/**
	 * Adds to the counter the length of the run of the one-character comp_value that ends just
	 * before the BEFORE delimiter, or at the end: "AB000" with "0" adds 3. A comp_value that is
	 * not exactly one character raises error 10.
	 */
	public final void inspectTrailing(NumericVar counter, CobolVar comp_value, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim) {
		String s = myToString(comp_value);
		if (s.length() != 1) {
			throw new VelteraRuntimeException(10, s);
		}
		char cv = s.charAt(0);
		int count = counter.toint();
		String src = basicToString();
		char[] srcC = src.toCharArray();

		int befIdx = beforeIndex(src, myToString(bef_delim), false);
		int idx = befIdx - 1;

		while (idx >= 0) {
			if (srcC[idx--] != cv) {
				break;
			}
			count++;
		}
		counter.set(count);
	}

	public final void inspectByte(NumericVar counter, CobolVar comp_value) {
		inspectByteTrailing(counter, comp_value, null, null, false);
	}

	/**
	 * Byte form of the trailing tally; the run is counted backward from the BEFORE position down
	 * to the item's first byte.
	 */
	public final void inspectByteTrailing(NumericVar counter, CobolVar comp_value, CobolVar bef_delim,
			CobolVar aft_delim, boolean isTrailingDelim) {
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());

		if (comp_value.getLen() != 1) {
			throw new VelteraRuntimeException(10, comp_value.toString());
		}
		byte cv = comp_value.getMemory()[comp_value.getOffset()];
		int count = counter.toint();
		int befIdx;
		if (bef_delim != null)
			befIdx = beforeIndex(mem, new ByteBuffer(bef_delim.getMemory(), bef_delim.getOffset(), bef_delim.getEnd()),
					false);
		else
			befIdx = mem.end;
		int idx = befIdx - 1;
		while (idx >= mem.offs) {
			if (mem.buf[idx--] != cv) {
				break;
			}
			count++;
		}
		counter.set(count);
	}

	public void allocMemory(int dim) {
	}

	public void inspect(int[] type, CobolVar[] targ, CobolVar[] repl, CobolVar[] bef_delim, CobolVar[] aft_delim) {
		inspect(type, targ, repl, bef_delim, aft_delim, null);
	}

	/**
	 * Resolves each clause's target, replacement and delimiter window as in the tallying form,
	 * then runs the character replacement scan and writes the result back.
	 */
	public void inspect(int[] type, CobolVar[] targ, CobolVar[] repl, CobolVar[] bef_delim, CobolVar[] aft_delim,
			boolean[] isTrailingDelim) {
		String src = basicToString();
		char[] source = src.toCharArray();
		String[] t = new String[targ.length];
		String[] r = new String[repl.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];

		boolean trail;

		for (int i = 0; i < targ.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			t[i] = myToString(targ[i]);
			r[i] = myToString(repl[i]);
			befIdxs[i] = beforeIndex(src, myToString(bef_delim[i]), trail);
			aftIdxs[i] = afterIndex(src, myToString(aft_delim[i]), trail);
		}

		inspect(source, type, t, r, befIdxs, aftIdxs, isTrailingDelim);
	}

	/**
	 * The byte scan returns the index of a clause whose replacement length cannot be applied,
	 * which becomes error 10 naming that replacement.
	 */
	public void inspectByte(int[] type, CobolVar[] targ, CobolVar[] repl, CobolVar[] bef_delim, CobolVar[] aft_delim,
			boolean[] isTrailingDelim) {
		int ret;
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		ByteBuffer[] t = new ByteBuffer[targ.length];
		ByteBuffer[] rep = new ByteBuffer[repl.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];

		boolean trail;

		for (int i = 0; i < targ.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			t[i] = targ[i] != null ? new ByteBuffer(targ[i].getMemory(), targ[i].getOffset(), targ[i].getEnd()) : null;
			rep[i] = repl[i] != null ? new ByteBuffer(repl[i].getMemory(), repl[i].getOffset(), repl[i].getEnd())
					: null;
			if (bef_delim[i] != null) {
				befIdxs[i] = beforeIndex(mem,
						new ByteBuffer(bef_delim[i].getMemory(), bef_delim[i].getOffset(), bef_delim[i].getEnd()),
						trail);
			} else {
				befIdxs[i] = mem.end;
			}
			if (aft_delim[i] != null) {
				aftIdxs[i] = afterIndex(mem,
						new ByteBuffer(aft_delim[i].getMemory(), aft_delim[i].getOffset(), aft_delim[i].getEnd()),
						trail);
			} else {
				aftIdxs[i] = mem.offs - 1;
			}
		}

		if ((ret = inspectByte(mem, type, t, rep, befIdxs, aftIdxs, isTrailingDelim)) >= 0)
			throw new VelteraRuntimeException(10, repl[ret].toString());
	}

	/**
	 * Single-clause replacing path: a one-byte replacement is repeated over the matched length
	 * (once for CHARACTERS, where targLen0 is 1), a longer one must equal the target's length or
	 * error 10 is raised. FIRST returns after one replacement; otherwise scanning resumes right
	 * after the replaced bytes.
	 */
	public final void inspectByteOpt(int type, CobolVar targCv, CobolVar replCv) {
		byte[] srcMem = getMemory();
		int i, idx, tmpIdx, y;
		int srcOffs = getOffset();
		int srcEnd = getEnd();
		byte[] targMem, replMem;
		int targOffs, targEnd, replOffs, replEnd, targLen, targLen0, replLen;

		if (targCv != null) {
			targMem = targCv.getMemory();
			targOffs = targCv.getOffset();
			targEnd = targCv.getEnd();
			targLen = targEnd - targOffs;
			targLen0 = targLen;
		} else {
			targMem = null;
			targOffs = 0;
			targEnd = 0;
			targLen = 0;
			targLen0 = 1;
		}

		if (replCv != null) {
			replMem = replCv.getMemory();
			replOffs = replCv.getOffset();
			replEnd = replCv.getEnd();
			replLen = replEnd - replOffs;
		} else {
			replMem = null;
			replOffs = 0;
			replEnd = 0;
			replLen = 0;
		}

		int lead = 0;
		boolean match;
		for (idx = srcOffs; idx < srcEnd; idx++) {
			match = true;
			tmpIdx = idx;
			if (type != INSP_CHARACTERS) {
				for (i = targOffs; i < targEnd && match; i++) {
					match &= tmpIdx < srcEnd && srcMem[tmpIdx] == targMem[i]
							&& ((type != INSP_LEADING) || tmpIdx == srcOffs + lead++);
					tmpIdx++;
				}
			}
			if (match) {
				if (replLen != 1) {
					if (targCv != null && targLen == replLen) {
						for (y = replOffs; y < replEnd; y++) {
							srcMem[idx] = replMem[y];
							idx++;
						}
					} else {
						throw new VelteraRuntimeException(10, replCv.toString());
					}
				} else {
					for (y = 0; y < targLen0; y++) {
						srcMem[idx] = replMem[replOffs];
						idx++;
					}
				}
				if (type == INSP_FIRST)
					return;
				idx--;
			}
		}
	}

	/**
	 * At each position the first applicable clause replaces the matched characters in place and
	 * scanning continues after them; first[] makes a FIRST clause stop after its first success. A
	 * one-character replacement fills the matched length and a longer one needs the target's
	 * length, e.g. ALL "AB" by "XY" turns "ABAB" into "XYXY".
	 */
	private void inspect(char[] source, int[] type, String[] targ, String[] repl, int[] befIdxs, int[] aftIdxs,
			boolean[] isTrailingDelim) {
		int i, idx, j, tLen = 0, tmpIdx, y;
		int[] lead = new int[targ.length];
		boolean[] first = new boolean[targ.length];
		boolean match = false;

		for (i = 0; i < lead.length; i++) {
			lead[i] = 0;
			first[i] = true;
		}

		for (idx = 0; idx < source.length; idx++) {
			match = false;
			for (j = 0; j < targ.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				tmpIdx = idx;
				tLen = 0;
				if (match && type[j] != INSP_CHARACTERS) {
					for (i = 0, tLen = targ[j].length(); i < tLen && match; i++) {
						match = match && tmpIdx < source.length && source[tmpIdx] == targ[j].charAt(i);
						if (type[j] == INSP_LEADING) {
							match = match && tmpIdx == aftIdxs[j] + 1 + lead[j]++;
						} else if (type[j] == INSP_FIRST) {
							match = match && first[j];
						}
						tmpIdx++;
					}
					if (type[j] == INSP_FIRST && i == tLen && match) {
						first[j] = false;
					}
				}
				if (match) {
					// CHARACTERS clauses have no target text and replace one character.
					if (targ[j] == null) {
						tLen = 1;
					}
					if (repl[j].length() != 1) {
						if (tLen == repl[j].length()) {
							for (y = 0; y < tLen; y++) {
								source[idx] = repl[j].charAt(y);
								idx++;
							}
							idx--;
						} else {
							throw new VelteraRuntimeException(10, repl[j]);
						}
					} else {
						for (y = 0; y < tLen; y++) {
							source[idx] = repl[j].charAt(0);
							idx++;
						}
						idx--;
					}
				}
			}
		}
		setInspectReplacingValue(source);
	}

	/**
	 * Writes the re-encoded text over getLen() bytes with filling off, so when it encodes to fewer
	 * bytes than the item the remaining bytes keep their old values.
	 */
	protected void setInspectReplacingValue(char[] source) {
		try {
			byte[] b = new String(source).getBytes(encoding);
			set(b, 0, b.length, getLen(), false);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	/**
	 * Byte replacement scan mirroring the character form; returns -1 when done, or the index of
	 * the first clause whose replacement length differs from its target, after earlier
	 * replacements have already been written.
	 */
	private int inspectByte(ByteBuffer mem, final int[] type, final ByteBuffer[] targ, final ByteBuffer[] repl,
			final int[] befIdxs, final int[] aftIdxs, boolean[] isTrailingDelim) {
		int i, idx, j, tLen, tmpIdx, y;
		int[] lead = new int[targ.length];
		boolean[] first = new boolean[targ.length];
		boolean match = false;

		for (i = 0; i < lead.length; i++) {
			lead[i] = 0;
			first[i] = true;
		}

		for (idx = mem.offs; idx < mem.end; idx++) {
			match = false;
			for (j = 0; j < targ.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				tmpIdx = idx;
				if (match && type[j] != INSP_CHARACTERS) {
					for (i = targ[j].offs; i < targ[j].end && match; i++) {
						match = match && tmpIdx < mem.end && mem.buf[tmpIdx] == targ[j].buf[i];
						if (type[j] == INSP_LEADING) {
							match = match && tmpIdx == aftIdxs[j] + 1 + lead[j]++;
						} else if (type[j] == INSP_FIRST) {
							match = match && first[j];
						}
						tmpIdx++;
					}
					if (type[j] == INSP_FIRST && i == targ[j].end && match) {
						first[j] = false;
					}
				}
				if (match) {
					if (repl[j].len != 1) {
						if (targ[j] != null && targ[j].len == repl[j].len) {
							for (y = repl[j].offs; y < repl[j].end; y++) {
								mem.buf[idx] = repl[j].buf[y];
								idx++;
							}
							idx--;
						} else {
							return j;
						}
					} else {
						for (y = 0, tLen = targ[j] == null ? 1 : targ[j].len; y < tLen; y++) {
							mem.buf[idx] = repl[j].buf[repl[j].offs];
							idx++;
						}
						idx--;
					}
				}
			}
		}
		return -1;
	}

	public final void inspect(CobolVar target, CobolVar replace) {
		inspectTrailing(target, replace, null, null, false);
	}

	/**
	 * Replaces the run of the target character that ends just before the BEFORE delimiter (or the
	 * end) with the replacement character: "AB000" replacing "0" by "*" gives "AB***". Both must
	 * be one character, otherwise error 10.
	 */
	public final void inspectTrailing(CobolVar target, CobolVar replace, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim) {
		String s = myToString(target);
		String r = myToString(replace);
		if (s.length() == 1 && r.length() == 1) {
			char targ = s.charAt(0);
			char repl = r.charAt(0);
			String src = basicToString();
			char[] srcC = src.toCharArray();

			int befIdx = beforeIndex(src, myToString(bef_delim), false);

			int idx = befIdx - 1;

			while (idx >= 0) {
				if (srcC[idx] != targ) {
					break;
				}
				srcC[idx--] = repl;
			}

			setInspectReplacingValue(srcC);

		} else {
			throw new VelteraRuntimeException(10, r);
		}
	}

	public final void inspectByte(CobolVar target, CobolVar replace) {
		inspectByteTrailing(target, replace, null, null, false);
	}

	public final void inspectByteTrailing(CobolVar target, CobolVar replace, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim) {
		byte t = target.getMemory()[target.getOffset()];
		byte r = replace.getMemory()[replace.getOffset()];
		int befIdx;
		if (target.getLen() == 1 && replace.getLen() == 1) {
			ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());

			if (bef_delim != null) {
				befIdx = beforeIndex(mem,
						new ByteBuffer(bef_delim.getMemory(), bef_delim.getOffset(), bef_delim.getEnd()), false);
			} else {
				befIdx = mem.end;
			}

			int idx = befIdx - 1;

			while (idx >= mem.offs) {
				if (mem.buf[idx] != t) {
					break;
				}
				mem.buf[idx--] = r;
			}
		} else {
			throw new VelteraRuntimeException(10, replace.toString());
		}
	}

	public void inspect(CobolVar comp_chars, CobolVar conv_chars, CobolVar bef_delim, CobolVar aft_delim) {
		inspect(comp_chars, conv_chars, bef_delim, aft_delim, false);
	}

	public void inspect(CobolVar comp_chars, CobolVar conv_chars, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim) {
		inspect(comp_chars, conv_chars, bef_delim, aft_delim, isTrailingDelim, false);
	}

	public void transform(CobolVar comp_chars, CobolVar conv_chars) {
		inspect(comp_chars, conv_chars, null, null, false, true);
	}

	/**
	 * Each character inside the window that occurs in comp_chars is replaced by the character at
	 * the same position of conv_chars, or by conv_chars' first character when conv_chars is
	 * shorter; the first position in comp_chars wins. Converting "ABC" to "xyz" turns "CAB" into
	 * "zxy". Outside transform, a conv_chars longer than one character must match comp_chars in
	 * length.
	 */
	private void inspect(CobolVar comp_chars, CobolVar conv_chars, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim, boolean transform) {
		if (!transform) {
			if (conv_chars.getLength() > 1 && comp_chars.getLength() != conv_chars.getLength()) {
				throw new VelteraRuntimeException(10, myToString(conv_chars));
			}
		}
		String src = basicToString();
		char[] source = src.toCharArray();
		String s = myToString(comp_chars);
		char[] comp = s.toCharArray();
		s = myToString(conv_chars);
		char[] conv = s.toCharArray();

		int befIdx = beforeIndex(src, myToString(bef_delim), isTrailingDelim);
		int aftIdx = afterIndex(src, myToString(aft_delim), isTrailingDelim);
		int srcLen = src.length();

		boolean match = false;
		for (int idx = 0; idx < srcLen; idx++) {
			match = false;
			for (int j = 0; j < comp.length && !match; j++) {
				match = idx < befIdx && idx > aftIdx && source[idx] == comp[j];
				if (match) {
					if (j < conv.length) {
						source[idx] = conv[j];
					} else if (conv.length > 0) {
						source[idx] = conv[0];
					}
				}
			}
		}

		setInspectReplacingValue(source);
	}

	public void transformByte(CobolVar comp_chars, CobolVar conv_chars) {
		inspectByte(comp_chars, conv_chars, null, null, false, true);
	}

	public void inspectByte(CobolVar comp_chars, CobolVar conv_chars, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim) {
		inspectByte(comp_chars, conv_chars, bef_delim, aft_delim, isTrailingDelim, false);
	}

	/**
	 * Converting fast path over raw bytes with no delimiters; the inner break makes the first
	 * matching position in comp_chars win.
	 */
	public final void inspectByteOpt(CobolVar comp_chars, CobolVar conv_chars) {
		byte[] targMem = comp_chars.getMemory();
		int targOffs = comp_chars.getOffset();
		int targEnd = comp_chars.getEnd();
		int targLen = targEnd - targOffs;

		byte[] replMem = conv_chars.getMemory();
		int replOffs = conv_chars.getOffset();
		int replEnd = conv_chars.getEnd();
		int replLen = replEnd - replOffs;

		if (replLen > 1 && targLen != replLen) {
			throw new VelteraRuntimeException(10, conv_chars.toString());
		}

		byte[] srcMem = getMemory();
		int idx, j;
		int srcOffs = getOffset();
		int srcEnd = getEnd();

		for (idx = srcOffs; idx < srcEnd; idx++) {
			for (j = 0; j < targLen; j++) {
				if (srcMem[idx] == targMem[j + targOffs]) {
					if (j < replLen) {
						srcMem[idx] = replMem[j + replOffs];
					} else if (replLen > 0) {
						srcMem[idx] = replMem[replOffs];
					}
					break;
				}
			}
		}
	}

	private void inspectByte(CobolVar comp_chars, CobolVar conv_chars, CobolVar bef_delim, CobolVar aft_delim,
			boolean isTrailingDelim, boolean transform) {
		ByteBuffer targ = new ByteBuffer(comp_chars.getMemory(), comp_chars.getOffset(), comp_chars.getEnd());
		ByteBuffer repl = new ByteBuffer(conv_chars.getMemory(), conv_chars.getOffset(), conv_chars.getEnd());
		if (!transform) {
			if (repl.len > 1 && targ.len != repl.len) {
				throw new VelteraRuntimeException(10, conv_chars.toString());
			}
		}
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		int idx, j;

		int befIdx;
		if (bef_delim != null) {
			befIdx = beforeIndex(mem, new ByteBuffer(bef_delim.getMemory(), bef_delim.getOffset(), bef_delim.getEnd()),
					isTrailingDelim);
		} else {
			befIdx = mem.end;
		}
		int aftIdx;
		if (aft_delim != null) {
			aftIdx = afterIndex(mem, new ByteBuffer(aft_delim.getMemory(), aft_delim.getOffset(), aft_delim.getEnd()),
					isTrailingDelim);
		} else {
			aftIdx = mem.offs - 1;
		}

		boolean match = false;
		for (idx = mem.offs; idx < mem.end; idx++) {
			match = false;
			for (j = 0; j < targ.len && !match; j++) {
				match = idx < befIdx && idx > aftIdx && mem.buf[idx] == targ.buf[j + targ.offs];
				if (match) {
					if (j < repl.len) {
						mem.buf[idx] = repl.buf[j + repl.offs];
					} else if (repl.len > 0) {
						mem.buf[idx] = repl.buf[repl.offs];
					}
				}
			}
		}
	}

	/**
	 * A null result tells beforeIndex and afterIndex that the delimiter is absent.
	 */
	String myToString(final CobolVar cv) {
		return (cv != null) ? cv.basicToString() : null;
	}

	public final boolean string(CobolVar[] src, CobolVar[] delims, boolean[] trailing, NumericVar pointer) {
		return string(src, delims, trailing, pointer, true);
	}

	/**
	 * Builds the result in a buffer: the text before the 1-based pointer is kept, and each source
	 * is appended whole or up to its delimiter (for trailing, the start of a closing run of the
	 * delimiter's first character). The result is written without padding or justification, so
	 * bytes past it keep old values. Returns true on overflow, or when the pointer is below 1 or
	 * past a fixed-length item.
	 */
	public final boolean string(CobolVar[] src, CobolVar[] delims, boolean[] trailing, NumericVar pointer, boolean cudc) {
		StringBuffer source = new StringBuffer();
		int i, d, idx, ptr = 0;
		String dlm, s, str;
		int len;
		boolean isJust;
		char c;

		str = basicToString();
		len = str.length();
		if (pointer != null) {
			ptr = pointer.integer();
			if (ptr < 1) {
				return true;
			}
			d = ptr - len;
			boolean anyLen;
			// An any-length target can grow: a pointer past its end is reached by appending pad
			// characters (U+3000 for PicGAnyLength), e.g. a 3-character value with pointer 6 gets
			// two pads, and the length limit is lifted.
			if (anyLen = this instanceof IPicAnyLength) {
				len = Integer.MAX_VALUE;
			}
			if (d > 0) {
				if (anyLen) {
					source.append(str);
					if (d > 1) {
						c = (this instanceof PicGAnyLength) ? 0x3000 : ' ';
						for (i = 1; i < d; i++) {
							source.append(c);
						}
					}
				} else {
					return true;
				}
			} else {
				source.append(str.substring(0, ptr - 1));
			}
		}

		for (i = 0; i < src.length; i++) {
			dlm = myToString(delims[i]);
			s = src[i].basicToString();
			if (dlm == null) {
				source.append(s);
			} else {
				if (trailing[i]) {
					idx = trailIndexOf(s, dlm);
				} else {
					idx = s.indexOf(dlm);
				}
				if (idx != -1) {
					source.append(s.substring(0, idx));
				} else {
					source.append(s);
				}
			}
		}

		if (pointer != null) {
			pointer.set(Math.min(len, source.length()) + 1);
		}
		isJust = isJustified;
		isJustified = false;
		set(source.toString(), false);
		isJustified = isJust;
		return len < source.length();
	}

	public boolean stringByte(CobolVar[] src, CobolVar[] delims, boolean[] trailing, NumericVar pointer) {
		return stringByte(src, delims, trailing, pointer, true);
	}

	/**
	 * Byte form of string that writes straight into memory. ptr holds the absolute index plus one,
	 * so ptr - 1 is the next byte to write; each copy is cut to the room left and flags overflow,
	 * and the pointer ends at the next free 1-based position.
	 */
	public boolean stringByte(CobolVar[] src, CobolVar[] delims, boolean[] trailing, NumericVar pointer, boolean cudc) {
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		int i, idx, ptr;
		boolean overflow = false;

		if (pointer != null) {
			ptr = pointer.toint();
			if (ptr < 1 || ptr > mem.len) {
				return true;
			}
			ptr += mem.offs;
		} else {
			ptr = mem.offs + 1;
		}

		for (i = 0; i < src.length; i++) {
			ByteBuffer s = new ByteBuffer(src[i].getMemory(), src[i].getOffset(), src[i].getEnd());
			if (delims[i] == null) {
				int tmp, copyLen;

				tmp = mem.end - ptr + 1;
				if (s.len <= tmp) {
					copyLen = s.len;
				} else {
					copyLen = tmp;
					overflow = true;
				}

				Factory.myArraycopy(s.buf, s.offs, mem.buf, ptr - 1, copyLen);
				ptr += copyLen;
			} else {
				if (trailing[i]) {
					// A trailing delimiter is matched by its first byte only.
					idx = trailIndexOf(s, delims[i].getMemory()[delims[i].getOffset()]);
				} else {
					idx = indexOf(s, new ByteBuffer(delims[i].getMemory(), delims[i].getOffset(), delims[i].getEnd()));
				}

				int tmp1, tmp2, copyLen;
				if (idx != -1) {
					tmp1 = idx - s.offs;
					tmp2 = mem.end - ptr + 1;
					if (tmp1 <= tmp2) {
						copyLen = tmp1;
					} else {
						copyLen = tmp2;
						overflow = true;
					}

					Factory.myArraycopy(s.buf, s.offs, mem.buf, ptr - 1, copyLen);
				} else {
					int tmp = mem.end - ptr + 1;

					if (s.len <= tmp) {
						copyLen = s.len;
					} else {
						copyLen = tmp;
						overflow = true;
					}

					Factory.myArraycopy(s.buf, s.offs, mem.buf, ptr - 1, copyLen);
				}

				ptr += copyLen;
			}
		}

		if (pointer != null) {
			pointer.set(ptr - mem.offs);
		}
		updateCache();
		return overflow;
	}

	/**
	 * Start of the run of target bytes that closes the buffer, or -1 when the last byte differs;
	 * "AB  " with a space gives offs + 2.
	 */
	private static int trailIndexOf(ByteBuffer mem, byte target) {
		int i = mem.end - 1;
		if (i >= mem.offs && mem.buf[i--] == target) {
			while (i >= mem.offs && mem.buf[i] == target) {
				i--;
			}
			return i + 1;
		}
		return -1;
	}

	/**
	 * Character form of trailIndexOf, using the first character of dlm.
	 */
	private static int trailIndexOf(String s, String dlm) {
		char[] src = s.toCharArray();
		int idx = src.length - 1;
		char targ = dlm.charAt(0);

		if (idx >= 0 && src[idx] == targ) {
			idx--;
			while (idx >= 0 && src[idx] == targ) {
				idx--;
			}
			return idx + 1;
		}
		return -1;
	}

	/**
	 * Earliest position of any delimiter, with delimIdx[0] naming which one; on equal positions
	 * the lower index stays since only a strictly smaller position replaces it. None found gives
	 * -1 with delimIdx[0] at 0.
	 */
	static int indexOf(String source, String[] delims, int[] delimIdx) {
		int Return = -1;
		int tmp;
		delimIdx[0] = 0;
		for (int j = 0; j < delims.length; j++) {
			tmp = source.indexOf(delims[j]);
			if (tmp >= 0 && (tmp < Return || Return == -1)) {
				Return = tmp;
				delimIdx[0] = j;
			}
		}
		return Return;
	}

	/**
	 * Byte form starting at fromIdx; results are absolute indexes into mem.buf.
	 */
	static int indexOf(ByteBuffer mem, int fromIdx, ByteBuffer[] delims, int[] delimIdx) {
		int Return = -1;
		int tmp;
		delimIdx[0] = 0;
		for (int j = 0; j < delims.length; j++) {
			tmp = indexOf(mem, fromIdx, delims[j]);
			if (tmp >= fromIdx && (tmp < Return || Return == -1)) {
				Return = tmp;
				delimIdx[0] = j;
			}
		}
		return Return;
	}

	/**
	 * True when dlm's bytes occur at fromIdx; an empty dlm always matches.
	 */
	static boolean startsWith(ByteBuffer mem, int fromIdx, ByteBuffer dlm) {
		if (mem.end - fromIdx < dlm.len)
			return false;

		int j = fromIdx;
		for (int i = dlm.offs; i < dlm.end && j < mem.end; i++, j++) {
			if (mem.buf[j] != dlm.buf[i])
				return false;
		}
		return true;
	}

	static int indexOf(ByteBuffer mem, ByteBuffer dlm) {
		return indexOf(mem, mem.offs, dlm);

	}

	/**
	 * Straight search from fromIdx returning an absolute index; an empty dlm is never found.
	 */
	static int indexOf(ByteBuffer mem, int fromIdx, ByteBuffer dlm) {
		int i1, j1, i2;
		boolean match;

		if (dlm.len == 0)
			return -1;

		for (i1 = fromIdx; i1 < mem.end; i1++) {
			match = mem.buf[i1] == dlm.buf[dlm.offs];
			for (j1 = dlm.offs + 1, i2 = i1 + 1; (match && j1 < dlm.end); j1++) {
				match &= i2 < mem.end && mem.buf[i2] == dlm.buf[j1];
				i2++;
			}
			if (match) {
				return i1;
			}
		}
		return -1;
	}

	/**
	 * Index of the last byte of the AFTER delimiter, or end when it is absent from the data so
	 * nothing lies after it; "XY" found at 10 gives 11.
	 */
	private static int afterIndex(ByteBuffer mem, ByteBuffer dlm, boolean trailing) {
		int Return;

		if (trailing) {
			Return = trailIndexOf(mem, dlm.buf[dlm.offs]);
		} else {
			Return = indexOf(mem, dlm);
		}

		if (Return == -1) {
			Return = mem.end;
		} else {
			Return += dlm.end - dlm.offs - 1;
		}

		return Return;
	}

	/**
	 * Start of the BEFORE delimiter, or end when not found, leaving the rest of the item in the
	 * window.
	 */
	private static int beforeIndex(ByteBuffer mem, ByteBuffer dlm, boolean trailing) {
		int Return;

		if (trailing) {
			Return = trailIndexOf(mem, dlm.buf[dlm.offs]);
		} else {
			Return = indexOf(mem, dlm);
		}
		if (Return == -1) {
			Return = mem.end;
		}
		return Return;
	}

	/**
	 * String form; a null delimiter gives -1, so every position lies after it.
	 */
	private static int afterIndex(String str, String dlm, boolean trailing) {
		int Return = -1;

		if (dlm != null) {
			if (trailing) {
				Return = trailIndexOf(str, dlm);
			} else {
				Return = str.indexOf(dlm);
			}
			if (Return == -1) {
				Return = str.length();
			} else {
				Return += dlm.length() - 1;
			}
		}
		return Return;
	}

	private static int beforeIndex(String str, String dlm, boolean trailing) {
		int Return;

		if (dlm != null) {
			if (trailing) {
				Return = trailIndexOf(str, dlm);
			} else {
				Return = str.indexOf(dlm);
			}
			if (Return == -1) {
				Return = str.length();
			}
		} else {
			Return = str.length();
		}
		return Return;
	}

	/**
	 * Inside a dynamic table returns a new array of current capacities collected from the owners
	 * up the parent chain; otherwise the declared array itself, shared with this item.
	 */
	public int[] getDimensions() {
		if (this.inDynamicTable && dimensions != null) {
			int[] Return = new int[dimensions.length];

			getDyDimensions(Return, Return.length - 1);
			return Return;
		} else {
			return dimensions;
		}
	}

	public int getLastDimension() {
		if (this.inDynamicTable && dimensions != null) {
			int[] Return = new int[dimensions.length];

			getDyDimensions(Return, Return.length - 1);
			return Return[Return.length - 1];
		}
		if (dimensions.length == 1 && dependingOn != null) {
			dimensions[0] = dependingOn.toint();
		}
		return dimensions[dimensions.length - 1];
	}

	/**
	 * 0 while memory is unassigned, otherwise the id obtained from ObjectVar.ssetId(this).
	 */
	public long getAddressAsLong() {
		return (getMemory() != null ? ObjectVar.ssetId(this) : 0);
	}

	public ICobolVar setByVal(boolean bv) {
		byValue = bv;
		return this;
	}

	public boolean isByVal() {
		return byValue;
	}

	public boolean isMemoryAllocated() {
		return memory != null;
	}

	/**
	 * Returns the backing array itself when the item starts at 0 and covers it (or, for any-length
	 * items, a prefix of it); with veltera.m30753 set, any item at offset 0 that fits qualifies.
	 * Otherwise a copy of getMaxLength() bytes is returned, so writing into the result may change
	 * this item in the first cases only.
	 */
	public byte[] getBytes() {
		byte[] mem;
		int offs = getOffset();
		int len = getMaxLength();

		mem = getMemory();
		if (!CobolVar.getBytesSharesLongerMemory) {
			if (offs == 0 && (len == mem.length || (len < mem.length && this instanceof IPicAnyLength))) {
				return mem;
			} else {
				byte[] Return = new byte[len];

				Factory.myArraycopy(mem, offs, Return, 0, len);
				return Return;
			}
		} else {
			if (offs == 0 && len <= mem.length) {
				return mem;
			} else {
				byte[] Return = new byte[len];

				Factory.myArraycopy(mem, offs, Return, 0, len);
				return Return;
			}
		}
	}

	public void getBytes(byte[] dest, int len) {
		Factory.myArraycopy(getMemory(), getOffset(), dest, 0, len);
	}

	public final void setPrivateMem() {
		memory = new MemManX(this.memory);
	}

	private final void setMemSync(MemManSync mms) {
		memory = mms;
		if (children != null) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				((CobolVar) e.nextElement()).setMemSync(mms);
			}
			if (redefines != null) {
				for (Enumeration e = redefines.elements(); e.hasMoreElements();) {
					((CobolVar) e.nextElement()).setMemSync(mms);
				}
			}
		}
	}

	/**
	 * Applied from the top-level ancestor so the whole record shares one MemManSync.
	 */
	public final void setMemSync() {
		if (parent != null) {
			parent.setMemSync();
		} else {
			setMemSync(new MemManSync(memory));
		}
	}

	/**
	 * Moves this item from the parent's children to its redefines list, so initialize and dump no
	 * longer visit it while linkRecur still rebinds it.
	 */
	public CobolVar setAsRedefines() {
		CobolVar cv;

		if (this.parent != null) {
			if (this.parent.children != null) {
				int i = 0;
				for (Enumeration e = this.parent.children.elements(); e.hasMoreElements();) {
					if ((cv = (CobolVar) e.nextElement()) == this) {
						this.parent.children.removeElementAt(i);
						break;
					} else {
						i++;
					}
				}
			}
			if (this.parent.redefines == null) {
				this.parent.redefines = new Vector();
			}
			this.parent.redefines.addElement(this);
		}
		return this;
	}

	/**
	 * Current offset of the top-level ancestor.
	 */
	public int getStartOffset() {
		if (parent == null)
			return curOffset;
		else
			return parent.getStartOffset();
	}

	/**
	 * 1-based position within the record, e.g. offset 12 in a record starting at 0 gives 13.
	 */
	public NumericVar getRecordPosition() {
		return NumericVar.literal(curOffset - getStartOffset() + 1, 10, 0, false);
	}

	@Override
	public int type() {
		return 8;
	};

	public static interface SearchEvaluator {
		int evaluate();
	};

	public static interface SearchComparator {
		int compareTo();
	};

	public static interface SearchObject extends SearchComparator, SearchEvaluator {
	};

	public static int search(final int length, final NumericVar index, final NumericVar index2, SearchObject so) {
		return search(length, index, index2, (SearchEvaluator) so);
	}

	/**
	 * Linear search from the index's current value up to length: returns the first evaluate()
	 * result above -1, otherwise advances index (and index2 in step) and finally returns -1. The
	 * evaluator reads the index itself, so the index is updated before each next call.
	 */
	public static int search(final int length, final NumericVar index, final NumericVar index2, SearchEvaluator so) {
		int i;
		int i2;
		int retVal = -1;

		for (i = index.toint(), i2 = (index2 != null) ? index2.toint() : 0; i <= length; i++) {
			retVal = so.evaluate();
			if (retVal > -1) {
				return retVal;
			}
			index.set(i + 1);
			if (index2 != null) {
				index2.set(i2 + 1);
				i2++;
			}
		}
		return -1;
	}

	public static boolean searchAll(final int length, final NumericVar index, SearchObject so) {
		return searchAll(length, index, (SearchComparator) so);
	}

	/**
	 * Binary search over 1..length, writing each midpoint into index before compareTo; a positive
	 * result searches lower and a negative one higher, e.g. length 10 probes 5, then 2 or 8. On
	 * failure index holds the last midpoint.
	 */
	public static boolean searchAll(final int length, final NumericVar index, SearchComparator so) {
		int low = 1;
		int high = length;
		int mid = (low + high) / 2;
		int retVal = 0;

		index.set(mid);
		while (low <= high) {
			retVal = so.compareTo();
			if (retVal == 0) {
				return true;
			} else if (retVal > 0) {
				high = mid - 1;
			} else if (retVal < 0) {
				low = mid + 1;
			}
			mid = (low + high) / 2;
			index.set(mid);
		}
		return false;
	}

	/**
	 * Unused bytes of this table: (maxDimension - counter) * last stride, e.g. 10, 7 and 5 give
	 * 15; 0 without a counter or while its memory is unassigned.
	 */
	public int getDependingDelta() {
		return dependingOn != null && dependingOn.memory.memory != null
				? (maxDimension - dependingOn.toint()) * dimensionsSize[dimensionsSize.length - 1]
				: 0;
	}

	/**
	 * Sums the unused bytes of contained depending tables; called from a parent, a depending table
	 * scales nested deltas by its current count and adds its own unused entries, while a plain
	 * array whose dimension count differs from the parent's multiplies by its last dimension.
	 */
	private int getDependingDelta(CobolVar par) {
		int Return = 0;
		int dod;

		if (containedDepending != null) {
			int end = containedDepending.size();
			for (int i = 0; i < end; i++) {
				Return += ((CobolVar) containedDepending.elementAt(i)).getDependingDelta(this);
			}
		}
		if (par != null) {
			if (dependingOn != null && dependingOn.memory.memory != null) {
				dod = dependingOn.toint();
				Return = (maxDimension - dod) * dimensionsSize[dimensionsSize.length - 1] + dod * Return;
			} else if (dimensions != null
					&& (par.dimensions == null || par.dimensions.length != this.dimensions.length)) {
				Return *= dimensions[dimensions.length - 1];
			}
		}
		return Return;
	}

	/**
	 * Adds cd once and propagates upward, so each ancestor lists its child on the path to a
	 * depending table.
	 */
	private void setContainedDepending(CobolVar cd) {
		if (containedDepending == null) {
			containedDepending = new Vector();
			containedDepending.addElement(cd);
		} else {
			int i;
			for (i = containedDepending.size() - 1; i >= 0; i--) {
				if (cd == containedDepending.elementAt(i))
					break;
			}
			if (i < 0)
				containedDepending.addElement(cd);
		}
		if (parent != null) {
			parent.setContainedDepending(this);
		}
	}

	/**
	 * Records depOn as the count source, keeps the declared count in maxDimension and registers
	 * ancestors so their getLen shrinks; items without dimensions are left unchanged.
	 */
	public CobolVar intSetDepending(CobolVar depOn) {
		if (dimensions != null && dimensions.length > 0) {
			maxDimension = dimensions[dimensionsSize.length - 1];
			dependingOn = depOn;
			if (containedDepending == null) {
				containedDepending = new Vector();
			}
			if (parent != null) {
				parent.setContainedDepending(this);
			}
		}
		return this;
	}

	public ICobolVar getDependingOn() {
		return dependingOn;
	}

	public int getMaxDimension() {
		return maxDimension;
	}

	public final void setDynamic(CobolVar cap, int uLimit, boolean init) {
		setDynamic(cap, uLimit, init, null);
	}

	/**
	 * Makes this item the owner of a dynamic table: each element gets getLen() bytes on first
	 * access, offsets become element-relative (0), and ancestors record it in dynamicVars.
	 */
	public final void setDynamic(CobolVar cap, int uLimit, boolean init, CobolVar dynValue) {
		dyMem = new DynamicTableMemory(getLen(), cap, uLimit, init, dimensions);
		curOffset = 0;
		offset = 0;
		setInDynamic(dynValue);
		if (parent != null)
			parent.addDynamicVar(this);
	}

	public final void setInDynamic() {
		setInDynamic(null);
	}

	public final void setInDynamic(CobolVar dynValue) {
		inDynamicTable = true;
		this.dynValue = dynValue;
	}

	public boolean isDynamicLength() {
		return dynamicVars != null && !dynamicVars.isEmpty();
	}

	/**
	 * Walks or builds the Vector path for idxs, enlarging each level with setSize; with create
	 * false it returns null at the first missing node, and the null slots added by enlarging are
	 * ignored by vectorSize.
	 */
	private static Element get(final Vector b, final int d, final int[] idxs, boolean create) {
		int idx = idxs[d] - 1;
		Element Return = null;
		if (b.size() <= idx)
			b.setSize(idx + 1);
		if (idxs.length - 1 == d) {
			if ((Return = (Element) b.elementAt(idx)) == null) {
				if (!create) {
					return null;
				}
				b.set(idx, Return = new Element());
			}
		} else {
			Vector n;
			if ((n = (Vector) b.elementAt(idx)) == null) {
				if (!create) {
					return null;
				}
				b.set(idx, n = new Vector());
			}
			Return = get(n, d + 1, idxs, create);
		}
		return Return;
	}

	/**
	 * Like get, but the leaf is a Vector created when missing; link uses it to share a sub-table.
	 */
	private static Vector getVec(final Vector b, final int d, final int[] idxs) {
		int idx = idxs[d] - 1;
		Vector Return = null;
		if (b.size() <= idx)
			b.setSize(idx + 1);
		if (idxs.length - 1 == d) {
			if ((Return = (Vector) b.elementAt(idx)) == null) {
				b.set(idx, Return = new Vector());
			}
		} else {
			Vector n;
			if ((n = (Vector) b.elementAt(idx)) == null) {
				b.set(idx, n = new Vector());
			}
			Return = getVec(n, d + 1, idxs);
		}
		return Return;
	}

	/**
	 * Initializes a newly allocated element: each elementary descendant that does not own a
	 * dynamic table gets a clone bound to the element memory at its own offset, which runs
	 * initialize(ALL_TO_VALUE, null).
	 */
	private void dynInitializeToValue(MemMan memory, int[] idxs) {
		CobolVar child;

		if (this.children != null && this.children.size() > 0) {
			for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
				child = (CobolVar) e.nextElement();
				if (child.dyMem == null)
					child.dynInitializeToValue(memory, idxs);
			}
		} else {
			try {
				CobolVar cv;
				(cv = (CobolVar) this.clone()).curIdxs = idxs;
				cv.memory = memory;
				cv.curOffset = this.offset;
				cv.updateEnd();
				cv.initialize(ALL_TO_VALUE, null);
			} catch (CloneNotSupportedException e) {
			}
		}
	}

	public boolean isInDynamicTable() {
		return this.inDynamicTable;
	}

	/**
	 * True when the last subscript is within the used size of the level fixed by the others, e.g.
	 * (2, 5) exists when row 2 holds at least 5 entries.
	 */
	public boolean existsDynamicElement(final int[] idxs) {
		final int[] idxs2 = new int[idxs.length - 1];
		System.arraycopy(idxs, 0, idxs2, 0, idxs2.length);
		return getDynamicCapacity(idxs2, false) >= idxs[idxs.length - 1];
	}

	/**
	 * Always false outside dynamic tables.
	 */
	public final boolean isDynamicDefault(NumericVar cv) {
		boolean Return;

		if (this.inDynamicTable) {
			final CobolVar val = dynValue != null ? dynValue : getDefaultValue();
			Return = val.compareTo(cv) == 0;
		} else
			Return = false;
		return Return;
	}

	public final boolean isDynamicDefault(CobolVar cv) {
		boolean Return;

		if (this.inDynamicTable) {
			final CobolVar val = dynValue != null ? dynValue : getDefaultValue();
			Return = val.compareTo(cv) == 0;
		} else
			Return = false;
		return Return;
	}

	CobolVar getDefaultValue() {
		return Factory.getFigurativeSpace();
	}

	public int getDynamicCapacity(final int[] idxs) {
		return getDynamicCapacity(idxs, false);
	}

	/**
	 * Used size of the level selected by idxs in the owning table; with recur, owners listed in
	 * dynamicVars also count and the largest size wins. Too many subscripts is an index error
	 * unless recur found a nested owner, and items outside dynamic tables raise one too.
	 */
	public int getDynamicCapacity(final int[] idxs, boolean recur) {
		CobolVar cv;
		int Return = 0, i, r;
		boolean recurOk = false;
		int size;
		CobolVar myDyVar;

		if (!this.inDynamicTable)
			throw indexOutOfBounds(idxs);
		else {
			for (myDyVar = this; myDyVar.dyMem == null; myDyVar = myDyVar.parent)
				;
			if (recur && dynamicVars != null) {
				size = dynamicVars.size();
				for (i = 0; i < size && !recurOk; i++) {
					cv = (CobolVar) dynamicVars.elementAt(i);
					if (cv.dyMem != null)
						recurOk = true;
				}
			}
			if (idxs.length > myDyVar.dyMem.dimensions.length - 1) {
				if (!recurOk)
					throw indexOutOfBounds(idxs);
			} else {
				Return = vectorSize(myDyVar.dyMem.memory, idxs);
			}
			if (recurOk) {
				size = dynamicVars.size();
				for (i = 0; i < size; i++) {
					cv = (CobolVar) dynamicVars.elementAt(i);
					if (cv.dyMem != null && (r = vectorSize(cv.dyMem.memory, idxs)) > Return)
						Return = r;
				}
			}
			return Return;
		}
	}

	private final static int vectorSize(Vector v, final int[] idxs) {
		return vectorSize(vector(v, idxs));
	}

	/**
	 * Follows idxs down the tree; a subscript beyond a level's size yields null, which vectorSize
	 * treats as empty.
	 */
	private final static Vector vector(Vector v, final int[] idxs) {
		int i = 0;
		for (; i < idxs.length && v != null; i++) {
			if (idxs[i] > v.size())
				return null;
			else
				v = (Vector) v.elementAt(idxs[i] - 1);
		}
		return v;
	}

	/**
	 * Size ignoring trailing null slots, so cleared or never-filled tail positions do not count.
	 */
	private final static int vectorSize(Vector v) {
		int size;
		if (v != null) {
			for (size = v.size(); size > 0 && v.elementAt(size - 1) == null; size--)
				;
		} else
			size = 0;
		return size;
	}

	/**
	 * Extends the owner's tree to idxs, allocates element memory of the owner's element length on
	 * first use (initialized to values when the table was set up that way) and returns a clone
	 * reading it at this item's offset within the element. Capacities up the chain are raised to
	 * cover idxs; a subscript above an upper limit is thrown or logged per arrayCheck after the
	 * element is allocated.
	 */
	protected CobolVar intDyAt(final int[] idxs) {
		CobolVar myDyVar;
		for (myDyVar = this; myDyVar.dyMem == null; myDyVar = myDyVar.parent)
			;
		final DynamicTableMemory myDyMem = myDyVar.dyMem;
		Element e = get(myDyMem.memory, 0, idxs, true);
		if (e.obj == null) {
			e.obj = new MemMan(memory, myDyMem.length);
			if (myDyMem.initialized) {
				myDyVar.dynInitializeToValue(e.obj, idxs);
			}
		}

		CobolVar Return;
		try {
			(Return = (CobolVar) this.clone()).curIdxs = idxs;
			Return.memory = e.obj;
			Return.curOffset = offset;
			Return.updateEnd();
			boolean outOfBound;
			outOfBound = updateCapacity(idxs, idxs.length - 1, true);
			if (arrayCheck == 1 && outOfBound) {
				throw indexOutOfBounds(idxs);
			} else if (arrayCheck == -1 && outOfBound) {
				Factory.log(getMsgIndexOutOfBound(idxs));
			}
		} catch (CloneNotSupportedException ex) {
			Return = null;
		}
		return Return;
	}

	/**
	 * Raises each owner's capacity to its subscript, consuming subscripts from the innermost
	 * outward as owners are met up the parent chain, and reports whether any subscript exceeds an
	 * owner's upperLimit (0 meaning none).
	 */
	protected boolean updateCapacity(final int[] idxs, int idx, boolean updateParent) {
		boolean Return = false;
		int dim = idxs[idx];
		if (dyMem != null) {
			if (dyMem.capacity[0] < dim) {
				dyMem.capacity[0] = dim;
				if (dyMem.capacityVar != null) {
					dyMem.capacityVar.set(dyMem.capacity[0]);
				}
			}
			if (dyMem.upperLimit > 0 && dyMem.upperLimit < dim)
				Return = true;
			idx--;
		}
		if (updateParent && idx >= 0 && parent != null) {
			// *no* shortcut evaluation!
			return parent.updateCapacity(idxs, idx, updateParent) | Return;
		} else
			return Return;
	}

	/**
	 * Fills idxs from the innermost position outward with the capacity of each owner met up the
	 * parent chain.
	 */
	protected void getDyDimensions(final int[] idxs, int idx) {
		if (dyMem != null) {
			idxs[idx] = dyMem.capacity[0];
			idx--;
		}
		if (idx >= 0 && parent != null) {
			parent.getDyDimensions(idxs, idx);
		}
	}

	public Object getOId() {
		return ObjectVar.getId(toint());
	}

	public void setOId(Object obj) {
		set((long) ObjectVar.ssetId(obj));
	}

	/**
	 * Namespace set on this item or the nearest ancestor that has one.
	 */
	private CobolVar getNamespace() {
		if (xml != null && xml.namespace != null)
			return xml.namespace;

		if (parent != null)
			return parent.getNamespace();

		return null;
	}

	private XMLAttributes getxml() {
		if (xml == null)
			xml = new XMLAttributes();
		return xml;
	}

	/**
	 * Captures the namespace in effect now, so a later setNamespace on an ancestor does not change
	 * what this item stores.
	 */
	public void setIdentifier(CobolVar identifier, boolean using) {
		XMLAttributes xml = getxml();
		xml.identifier = identifier;
		xml.namespace = getNamespace();
	}

	public void setNamespace(CobolVar namespace, boolean using) {
		XMLAttributes xml = getxml();
		xml.namespace = namespace;
		xml.explicitNs = true;
		xml.nsUsing = using;
	}

	public void setCount(CobolVar count) {
		XMLAttributes xml = getxml();
		xml.count = count;
	}

	/**
	 * An attribute drops an inherited namespace unless one was set explicitly on this item.
	 */
	public void setAttribute(boolean isAttr) {
		XMLAttributes xml = getxml();
		xml.attribute = isAttr;
		if (!xml.explicitNs)
			xml.namespace = null;
	}

	public void setProcessingInstruction(boolean pi) {
		XMLAttributes xml = getxml();
		xml.processingInstruction = pi;
	}

	public void setRaw(boolean isRaw) {
		XMLAttributes xml = getxml();
		xml.raw = isRaw;
	}

	public void setBase64Binary(boolean b) {
		XMLAttributes xml = getxml();
		xml.base64Binary = b;
	}

	public void setNullable(boolean b) {
		XMLAttributes xml = getxml();
		xml.nullable = b;
	}

	public void setHexBinary(boolean b) {
		XMLAttributes xml = getxml();
		xml.hexBinary = b;
	}

	public void setBoolean(boolean b) {
		XMLAttributes xml = getxml();
		xml.bool = b;
	}

	/**
	 * Uses the shared XMLAttributes.CDATA instance only when no attributes exist yet; clearing
	 * removes only that shared instance and leaves other attributes untouched.
	 */
	public void setCDATA(boolean isCDATA) {
		if (isCDATA) {
			if (this.xml == null) {
				this.xml = XMLAttributes.CDATA;
			}
		} else if (this.xml == XMLAttributes.CDATA) {
			this.xml = null;
		}
	}

	public XMLAttributes getXMLAttributes() {
		return xml;
	}

	public IXMLAttributes getIXMLAttributes() {
		return xml;
	}

	/**
	 * Appends a hex dump of this item, expanding tables so each element of each elementary
	 * descendant is listed.
	 */
	public void dump(StringBuffer out, String eol) {
		if (dimensions != null) {
			redump(out, eol, 0, new int[dimensions.length]);
		} else {
			redump(out, eol, 0, null);
		}
	}

	/**
	 * Leaves call atNoClone on the item itself, so after dumping a table item points at its last
	 * element.
	 */
	public void redump(StringBuffer out, String eol, int d, int[] idxs) {
		int i;
		CobolVar cv;

		if (children == null) {
			if (idxs == null) {
				dumpMem(idxs, this, out, eol);
			} else if (d == idxs.length) {
				dumpMem(idxs, this.atNoClone(idxs), out, eol);
			} else {
				for (i = 0; i < this.dimensions[d]; i++) {
					idxs[d] = i + 1;
					redump(out, eol, d + 1, idxs);
				}
			}
		} else {
			for (i = 0; i < this.children.size(); i++) {
				int[] newIdxs = idxs;
				cv = (CobolVar) this.children.elementAt(i);
				if (cv.dimensions != null && (idxs == null || idxs.length < cv.dimensions.length)) {
					newIdxs = new int[cv.dimensions.length];
				}
				cv.redump(out, eol, d, newIdxs);
			}
		}
	}

	private static String toHex(byte b) {

		char c = (char) (b & 0xFF);

		if (c < '\020') {
			return "0" + Integer.toHexString(c);
		} else {
			return Integer.toHexString(c);
		}
	}

	/**
	 * Writes a header with level, name, subscripts, offset and length (plus the value for numeric
	 * items), then 16 bytes per line in hex followed by their characters in quotes, control
	 * characters shown as dots; the last line is padded with three spaces per missing byte.
	 */
	private static void dumpMem(final int[] idxs, final CobolVar cv, StringBuffer out, String eol) {
		char c;
		byte mem[];
		StringBuffer chars = new StringBuffer(16);
		int i, j, len, offs;

		level(cv, out);
		out.append(cv.name);
		if (idxs != null) {
			out.append("(");
			for (i = 0; i < idxs.length - 1; i++) {
				out.append(idxs[i]);
				out.append(" ");
			}
			out.append(idxs[i]);
			out.append(")");
		}
		out.append(",offset=");
		out.append(offs = cv.getOffset());
		out.append(",length=");
		out.append(len = cv.getLen());

		if ((mem = cv.getMemory()) == null) {
			out.append(" Unassigned LINKAGE");
			out.append(eol);
			return;
		}
		if (cv instanceof NumericVar) {
			out.append(", value=");
			out.append(cv.toString());
		}
		out.append(eol);
		for (i = 0, j = offs; i < len; j++) {
			out.append(toHex(mem[j]));
			out.append(" ");
			c = (char) (mem[j] & 0xFF);
			chars.append(Character.isISOControl(c) ? (char) 0x2e : c);
			if (++i % 16 == 0) {
				out.append("\"");
				out.append(chars);
				out.append("\"");
				chars.setLength(0);
				out.append(eol);
			}
		}
		if (i % 16 != 0) {
			while (i++ % 16 != 0) {
				out.append("   ");
			}
			out.append("\"");
			out.append(chars);
			out.append("\"");
			out.append(eol);
		}
		out.append(eol);
	}

	/**
	 * One dash per level, then ">" and a two-digit level, e.g. a child of a top-level item prints
	 * "-->02 ".
	 */
	public static void level(CobolVar cv, StringBuffer out) {
		int lev = 1;

		while (cv.parent != null) {
			cv = cv.parent;
			lev++;
		}
		out.append("-");
		for (int i = 1; i < lev; i++) {
			out.append("-");
		}
		out.append(">");
		if (lev < 10) {
			out.append("0");
		}
		out.append(lev);
		out.append(" ");
	}

	/**
	 * Maps the concrete class and its sign flags to an integer code; numeric classes not listed
	 * and non-justified non-numeric items both give 16.
	 */
	public int getType() {
		if (this instanceof NumericVar) {
			NumericVar n = (NumericVar) this;

			if (n instanceof PicNativeDouble || n instanceof PicNativeFloat) {
				return 15;
			} else if ((n instanceof Native)) {
				if (n.isSigned()) {
					return 13;
				} else {
					return 14;
				}
			} else if (n instanceof PicDisplay) {
				if (n.isSigned()) {
					if (((PicDisplay) n).isSignLeading()) {
						if (((PicDisplay) n).isSignSeparated()) {
							return 4;
						} else {
							return 5;
						}
					} else {
						if (((PicDisplay) n).isSignSeparated()) {
							return 2;
						} else {
							return 3;
						}
					}
				} else {
					return 1;
				}
			} else if (n instanceof Pic9Comp_2) {
				if (n.isSigned()) {
					return 6;
				} else {
					return 7;
				}
			} else if (n instanceof Pic9Comp_3) {
				if (n.isSigned()) {
					return 8;
				} else {
					return 9;
				}
			} else if (n instanceof Pic9Comp_6) {
				return 10;
			} else if ((n instanceof PicBinary) || (n instanceof PicShort) || (n instanceof PicInt)
					|| (n instanceof PicLong)) {
				if (n.isSigned()) {
					return 11;
				} else {
					return 12;
				}
			} else {
				return 16;
			}
		} else if (this instanceof PicNumEdit) {
			return 0;
		} else if (this instanceof PicAlphaEdit) {
			return 20;
		} else {
			if (isJustified) {
				return 17;
			} else {
				return 16;
			}
		}
	}

	public CobolVar moveToX2UD(NumericVar dest) {
		throw new VelteraRuntimeException(3, "Unsupported moveToX2UD: " + getClass().getName());
	}

	public CobolVar moveToX2UD(PicNumEdit dest) {
		throw new VelteraRuntimeException(3, "Unsupported moveToX2UD: " + getClass().getName());
	}

	public CobolVar moveTo92UD(PicNumEdit dest) {
		throw new VelteraRuntimeException(3, "Unsupported moveToX2UD: " + getClass().getName());
	}

	/**
	 * Right-aligned copy: a shorter destination keeps the rightmost bytes ("12345" into 3 gives
	 * "345"), a longer one gets Factory.ZERO bytes before the source, e.g. two of them before
	 * "123" in 5 bytes.
	 */
	public CobolVar moveToZeroFill(NumericVar dest) {
		int offs1 = getOffset();
		int offs2 = dest.getOffset();
		int len1 = getLen();
		int len2 = dest.getLen();
		byte[] mem1 = getMemory();
		byte[] mem2 = dest.getMemory();
		int mlen;

		if (len2 > len1) {
			for (int i = len2 - len1; i > 0; i--)
				mem2[offs2++] = Factory.ZERO;
			mlen = len1;
		} else {
			offs1 += len1 - len2;
			mlen = len2;
		}
		for (int i = 0; i < mlen; i++) {
			mem2[offs2++] = mem1[offs1++];
		}
		return this;
	}

	/**
	 * Bits 2 and 4 of flg choose left trim, right trim or both; bit 1 is the case flag read by
	 * isLike.
	 */
	private final String getLikeStr(int flg) {
		String Return;

		switch (flg & 6) {
		case 2:
			Return = Factory.leftTrim(toString());
			break;
		case 4:
			Return = Factory.rightTrim(toString());
			break;
		case 6:
			Return = toString().trim();
			break;
		default:
			Return = toString();
			break;
		}
		return Return;
	}

	/**
	 * The pattern is right-trimmed, and FuzzyRegexp decides whether the text lies within approx
	 * distance of it.
	 */
	public boolean isLike(CobolVar rgx, int flg, int approx) {
		boolean ci = (flg & 1) == 1;
		final String regex = Factory.rightTrim(rgx.toString());
		final String input = getLikeStr(flg);
		final FuzzyRegexp re = new FuzzyRegexp(regex, ci);
		return re.isInDistance(approx, input);
	}

	/**
	 * Whole-text match with java.util.regex, case-insensitive with Unicode case when bit 1 is set;
	 * an invalid pattern yields false instead of an exception.
	 */
	public boolean isLike(CobolVar rgx, int flg) {
		int flags = ((flg & 1) == 1) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		final String regex = Factory.rightTrim(rgx.toString());
		final String input = getLikeStr(flg);
		try {
			return Pattern.compile(regex, flags).matcher(input).matches();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	public void setSqlBinary() {
		isSqlBinary = true;
	}

	public boolean isSqlBinary() {
		return isSqlBinary;
	}

	public final boolean isJustified() {
		return isJustified;
	}

	public boolean isAll() {
		return false;
	}

	public boolean isNull() {
		return getMemory() == null;
	}

	protected int getFigurativeType() {
		return CobolVar.FIG_NONE;
	}

	/**
	 * Moves this object directly to an absolute offset, without cloning or checks.
	 */
	public CobolVar intOffsNC(int newOffset) {
		curOffset = newOffset;
		updateEnd();
		return this;
	}

	public ICobolVar intIOffs(int newOffset) {
		return intOffs(newOffset);
	}

	/**
	 * Clone at an absolute offset sharing memory through MemManAt; an IndexOutOfBoundsException
	 * becomes error 1 naming the offset.
	 */
	public CobolVar intOffs(int newOffset) {
		CobolVar Return;

		try {
			Return = (CobolVar) this.clone();
			Return.memory = new MemManAt(this);
			Return.curOffset = newOffset;
			Return.updateEnd();
		} catch (CloneNotSupportedException e) {
			Return = null;
		} catch (IndexOutOfBoundsException e) {
			String msg = name + "byte=" + newOffset;
			throw new VelteraRuntimeException(1, msg);
		}
		return Return;
	}

	/**
	 * E.g. item TAB with subscripts {2, 5} and dimensions {3, 4} gives "CHECK ARRAY: detected
	 * index out of bound TAB(2 5) [3 4]".
	 */
	public String getMsgIndexOutOfBound(int[] idx) {
		int i;

		String msg = "CHECK ARRAY: detected index out of bound " + name + "(";
		if (idx != null && idx.length > 0) {
			for (i = 0; i < idx.length; i++) {
				msg += idx[i];
				if (i < idx.length - 1) {
					msg += " ";
				} else {
					break;
				}
			}
		}
		msg += ")";
		if (dimensions != null && dimensions.length > 0) {
			msg += " [";
			for (i = 0; i < dimensions.length; i++) {
				msg += dimensions[i];
				if (i < dimensions.length - 1) {
					msg += " ";
				} else {
					break;
				}
			}
			msg += "]";
		}
		return msg;
	}

	public int[] getCurIdxs() {
		return this.curIdxs;
	}

	/**
	 * Copies len bytes, or the whole current length when len is 0, negative or not smaller than
	 * it.
	 */
	public byte[] getMyMemory(int len) {
		byte[] Return = new byte[len > 0 && len < getLen() ? len : getLen()];

		System.arraycopy(getMemory(), getOffset(), Return, 0, len > 0 && len < getLen() ? len : getLen());

		return Return;
	}
}
