/*
 * Presents a fixed-length window onto a byte array as Memory, either over a new array it allocates
 * and registers for a handle, or over a block already registered and reached through a 64-bit
 * address. Every read, write, fill and copy adds the window's start to the caller's offset, and
 * one of the init methods must run before any of them.
 */
package com.veltera.types_n;

import com.veltera.rts.HandlesManager;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.Memory;

public class MemoryByteArray extends Memory {

	private static final long serialVersionUID = 123L;

	/**
	 * Shared by all instances; init(long, ...) looks up the upper half of an address here, and
	 * allocating instances register here.
	 */
	private static HandlesManager memBlocks = new HandlesManager(128);

	private byte[] memory;
	// upper 32 bits: handle of the memory block, lower 32 bits: offset inside it
	private long address;
	/**
	 * Start of this window inside memory; zero for allocating instances.
	 */
	private int displ;
	private boolean isAllocated;
	private boolean optimized;

	public void init(long addr, int sz, boolean optmzd) {
		address = addr;
		memory = (byte[]) memBlocks.getObject((int) (address >>> 32));
		if (memory == null) {
			throw new VelteraRuntimeException(133, "Invalid address: "
					+ address);
		}
		// Lower 32 bits become the window start, so an address with offset 16 makes get(0) read
		// memory[16].
		displ = (int) (address & 0x00000000FFFFFFFFL);
		length = sz;
		isAllocated = false;
		optimized = optmzd;
	}

	public void init(int sz, boolean optmzd) {
		memory = new byte[sz];
		length = sz;
		address = memBlocks.newHandle(memory);
		// Puts the handle in the upper half with offset zero, so handle 5 gives address 5 << 32.
		address <<= 32;
		displ = 0;
		isAllocated = true;
		optimized = optmzd;
	}

	public void init(byte[] val, boolean optmzd) {
		init(val.length, optmzd);
		System.arraycopy(val, 0, memory, 0, length);
	}

	public long getBaseAddress() {
		return address;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public byte get(int offset) {
		return memory[displ + offset];
	}

	public void put(int offset, byte val) {
		memory[displ + offset] = val;
	}

	public void fill(byte value) {
		for (int i = displ + length - 1; i >= displ; i--) {
			memory[i] = value;
		}
	}

	public void fill(int offset, int end, byte value) {
		for (int i = displ + offset, e = displ + end; i < e; i++) {
			memory[i] = value;
		}
	}

	/**
	 * len counts bytes; each char is written as two bytes, high byte first, so 0x0041 becomes
	 * 0x00, 0x41.
	 */
	public void fill(int offset, int len, char value) {
		final int end = offset + displ + len;
		for (int i = offset + displ; i < end; i++) {
			memory[i++] = (byte) ((value & 0xff00) >> 8);
			memory[i] = (byte) (value & 0x00ff);
		}
	}

	public void set(int dstOffset, byte[] src, int srcOffset, int len) {
		for (int l = dstOffset + displ, i = 0; i < len; l++, i++, srcOffset++) {
			memory[l] = src[srcOffset];
		}
	}

	public void copy(int srcOffset, Memory dst, int dstOffset, int len) {
		// The destination's set does the writing, so its own window start applies.
		dst.set(dstOffset, memory, displ + srcOffset, len);
	}

	public void finalize() {
		// Only instances that allocated their block release its handle; windows opened by address
		// leave it registered.
		if (isAllocated) {
			memBlocks.removeHandle((int) (address >>> 32));
			isAllocated = false;
		}
	}

	public String toString() {
		return new String(toByteArray(0, length));
	}

	public byte[] toByteArray(int offs, int len) {
		// When the window covers the whole array, the array itself is returned, so changes to it
		// reach this memory.
		if (displ == 0 && len == length && length == memory.length)
			return memory;

		byte[] Return = new byte[len];
		for (int i = 0, l = offs + displ; i < len; i++, l++) {
			Return[i] = memory[l];
		}
		return Return;
	}

}
