package com.veltera.types;

import com.veltera.rts.IPicAnyLength;

import java.io.Serializable;
import java.util.Arrays;

/**
 * PIC X ANY LENGTH: the item has a buffer of its own whose length follows the value moved into it; linked to a
 * fixed-length item it takes that item's memory and length.
 */
public class PicXAnyLength extends PicX implements IPicAnyLength {
	private static final long serialVersionUID = 123L;

	/** Length state shared by the three any-length classes. */
	static final class Any implements Serializable {
		private static final long serialVersionUID = 123L;
		boolean fixed;
		int len;

		/** Gives v an empty buffer of its own and lists it among its parent's dynamic items. */
		static Any init(CobolVar v) {
			v.memory = new MemManX(new byte[0]);
			v.curOffset = 0;
			if (v.getParent() != null)
				v.getParent().addDynamicVar(v);
			return new Any();
		}

		int len(CobolVar v) {
			return fixed ? len : v.memory.memory == null ? 0 : v.memory.memory.length;
		}

		/** A new value of its own length, unless linked to a fixed-length item. */
		boolean set(CobolVar v, byte[] src, int start, int l) {
			if (fixed || v.isFinal)
				return false;
			v.memory.memory = Arrays.copyOfRange(src, start, start + l);
			return true;
		}

		/** The length state of an any-length item, null for other items. */
		static Any of(CobolVar v) {
			return v instanceof PicXAnyLength ? ((PicXAnyLength) v).any
					: v instanceof PicNAnyLength ? ((PicNAnyLength) v).any
							: v instanceof PicGAnyLength ? ((PicGAnyLength) v).any : null;
		}

		/** LINKAGE: share src's memory; its length unless src is a dynamic item of the same kind. */
		CobolVar link(CobolVar v, CobolVar src) {
			Any a = src.getClass() == v.getClass() ? of(src) : null;
			v.memory = src.memory;
			v.curOffset = src.getOffset();
			len = src.getLen();
			fixed = a == null || a.fixed;
			return src;
		}

		/** Group LINKAGE: an item of the same kind in the linked group. */
		boolean dynLink(CobolVar v, CobolVar src) {
			if (src.getClass() != v.getClass())
				return false;
			link(v, src);
			return true;
		}
	}

	Any any;

	public PicXAnyLength(byte[] m, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(m, offs, l, dimSize, dim, n, pComma, isJust);
		any = Any.init(this);
	}

	public PicXAnyLength(CobolVar p, int offs, int l, int[] dimSize, int[] dim, String n, boolean pComma, boolean isJust) {
		super(p, offs, l, dimSize, dim, n, pComma, isJust);
		any = Any.init(this);
	}

	int getLen() {
		return any.len(this);
	}

	public boolean set(byte[] src, int srcStart, int srcLen, boolean filling) {
		return any.set(this, src, srcStart, srcLen) ? false : super.set(src, srcStart, srcLen, filling);
	}

	public CobolVar link(CobolVar src) {
		return src == null ? super.link(src) : any.link(this, src);
	}

	protected void linkRecur(CobolVar src) {
	}

	protected boolean dynGroupLink(CobolVar src, int[] srcCurIdxs) {
		return any.dynLink(this, src);
	}
}
