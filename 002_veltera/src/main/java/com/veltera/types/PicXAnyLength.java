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

		/** LINKAGE: share src's memory; its length unless src is a dynamic item of the same kind. */
		void link(CobolVar v, CobolVar src, Any srcAny) {
			v.memory = src.memory;
			v.curOffset = src.getOffset();
			len = src.getLen();
			fixed = srcAny == null || srcAny.fixed;
		}
	}

	private Any any;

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
		if (src == null)
			return super.link(src);
		any.link(this, src, src.getClass() == getClass() ? ((PicXAnyLength) src).any : null);
		return src;
	}

	protected void linkRecur(CobolVar src) {
	}

	protected boolean dynGroupLink(CobolVar src, int[] srcCurIdxs) {
		if (src.getClass() != getClass())
			return false;
		any.link(this, src, ((PicXAnyLength) src).any);
		return true;
	}
}
