/*
 * Provides the byte-level primitives behind COBOL MOVE, fill and reference-modified moves. They
 * work either on raw byte arrays or on CobolVar items, each seen as a backing memory array plus an
 * offset. Plain moves copy left-aligned and pad with SPACE on the right, while the cpj variants
 * align right, padding on the left or dropping leading bytes. Fills write SPACE, zero, -1 or a
 * repeating pattern, using byte loops for short runs and chunked System.arraycopy from the shared
 * 1024-byte buffers for long ones. Substring moves check bounds according to substringCheck, size
 * the range with getSubLen, then write, and the error-procedure helpers keep one procedure name in
 * the thread data and call it with a message record built from the exception.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.PicX;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class Factory implements RuntimeErrorsNumbers, Serializable {

	/**
	 * Single byte written by every padding and space-fill loop here (cp, cpj, sps); taken once at
	 * class load from getStrLiteral(" ").
	 */
	public static final byte SPACE = getStrLiteral(" ").tobyte();
	/**
	 * Shared 1024-byte source buffer for the chunked fill spl; the chunked fills copy pieces of
	 * exactly 1024 bytes from their buffer, so its length must stay at least 1024. It is public
	 * and mutable, and whatever bytes it holds are what spl writes.
	 */
	public static byte[] spaces = new byte[1024];
	/**
	 * Source buffer for the chunked lvl fill; as allocated here it holds zeros.
	 */
	public static byte[] lowValues = new byte[1024];
	/**
	 * Source buffer for the chunked hvl fill, copied in the same 1024-byte pieces.
	 */
	public static byte[] highValues = new byte[1024];
	/**
	 * Selects substring bound checking in every subMv: 0 skips checkSubString entirely, 1 throws
	 * an VelteraRuntimeException on an out-of-range reference, -1 only logs it; other values call
	 * checkSubString but neither throw nor log.
	 */
	public static int substringCheck;
	/**
	 * When true (the default), a reference modification with a length of zero or less runs to the
	 * end of the item; when false it moves nothing. Read once at class load.
	 */
	public static final boolean substr0lenAll = Config.getProperty("veltera.substring.zero_len_all", true);
	/**
	 * When true, getSubLen bounds an explicit length by the bytes left in the whole backing memory
	 * instead of by the item length, so a reference can reach past the item's end; false by
	 * default.
	 */
	public static final boolean substrUnbound = Config.getProperty("veltera.substring.unbound", false);

	/**
	 * Copies lenSrc bytes left-aligned and then writes diff SPACE bytes right after them, e.g.
	 * lenSrc 3 and diff 2 at destPos 0 put the data at 0..2 and spaces at 3..4. Lengths 0 to 16
	 * use unrolled byte assignments and longer ones System.arraycopy; both leave destPos just past
	 * the copied bytes so the padding starts there.
	 */
	public final static void cp(byte[] source, int sourcePos, byte[] dest,
			int destPos, int lenSrc, int diff) {
		// sourcePos + lenSrc - 1 <= source.length -1   &&
		// lenSrc + diff >= 0 &&
		// dest.length >= destPos + lenSrc + diff
		switch (lenSrc) {
		case 0: break;
		case 1: dest[destPos++] = source[sourcePos++];
				break;
		case 2: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 3: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 4: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 5: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 6: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 7: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 8: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 9: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 10: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 11: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 12: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 13: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 14: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 15: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 16: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		default: System.arraycopy(source, sourcePos, dest, destPos, lenSrc);
			// destPos must be advanced here as the unrolled cases do, because the padding loop
			// below relies on it pointing past the data.
			destPos += lenSrc;
			break;
		}
		// diff is turned into the end index destPos + diff, so exactly diff bytes are padded; with
		// diff zero or negative the end is not past destPos and nothing is written.
		for (diff += destPos; destPos < diff; ++destPos) dest[destPos] = SPACE;
	}

	/**
	 * Right-justified counterpart of cp: writes diff SPACE bytes first and the lenSrc source bytes
	 * after them, e.g. lenSrc 3 and diff 2 at destPos 0 give spaces at 0..1 and the data at 2..4.
	 * Truncation on the left is done by the callers, which pick a later sourcePos and call the
	 * plain cp instead.
	 */
	public final static void cpj(byte[] source, int sourcePos, byte[] dest,
			int destPos, int lenSrc, int diff) {
		// sourcePos + lenSrc - 1 <= source.length -1   &&
		// lenSrc + diff >= 0 &&
		// dest.length >= destPos + lenSrc + diff
		for (diff += destPos; destPos < diff; ++destPos) dest[destPos] = SPACE;
		switch (lenSrc) {
		case 0: break;
		case 1: dest[destPos++] = source[sourcePos++];
				break;
		case 2: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 3: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 4: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 5: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 6: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 7: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 8: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 9: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 10: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 11: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 12: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 13: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 14: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 15: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 16: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		default: System.arraycopy(source, sourcePos, dest, destPos, lenSrc);
			destPos += lenSrc;
			break;
		}
	}

	/**
	 * Plain copy of exactly len bytes with no padding; the unrolled cases cover 0 to 16 and longer
	 * runs go to System.arraycopy. The truncating branches below use it, as do the same-array
	 * forms where source and dest are one array.
	 */
	public final static void cp(byte[] source, int sourcePos, byte[] dest, int destPos,
			int len) {
		switch (len) {
		case 0: break;
		case 1: dest[destPos++] = source[sourcePos++];
				break;
		case 2: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 3: dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				dest[destPos++] = source[sourcePos++];
				break;
		case 4: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 5: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 6: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 7: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 8: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 9: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 10: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 11: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 12: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 13: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 14: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 15: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		case 16: dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
		    	dest[destPos++] = source[sourcePos++];
				break;
		// No destPos update is needed since nothing follows the copy.
		default: System.arraycopy(source, sourcePos, dest, destPos, len);
		}
	}

	/**
	 * Single-byte move: only source[0] is written, so source must hold at least one byte.
	 */
	public final static void cp(byte[] source, byte[] dest, int destPos) {
		dest[destPos] = source[0];
	}

	/**
	 * Left-aligned move of a whole byte array into a field of destLen bytes, where diff = destLen
	 * - source.length picks truncating or padding. E.g. source length 2 and destLen 5 give diff 3,
	 * so both bytes plus three spaces; source length 6 and destLen 4 copy only the first 4 bytes.
	 */
	public final static void cp(byte[] source, byte[] dest, int destPos,
			int destLen) {
		int diff = destLen - source.length;
		if (diff <= 0) cp(source, 0, dest, destPos, destLen);
		else cp(source, 0, dest, destPos, source.length, diff);
	}

	/**
	 * Right-aligned move: when the source is longer, -diff leading bytes are skipped so the
	 * rightmost destLen bytes land, e.g. source length 6 and destLen 4 give diff -2 and copy
	 * source[2..5]; when shorter, cpj pads on the left. Equal lengths take the first branch and
	 * copy every byte from 0.
	 */
	public final static void cpj(byte[] source, byte[] dest, int destPos, int destLen) {
		int diff = destLen - source.length;
		if (diff <= 0) cp(source, -diff, dest, destPos, destLen);
		else cpj(source, 0, dest, destPos, source.length, diff);
	}

	/**
	 * Moves one byte within a single array.
	 */
	public final static void cp(byte[] source, int sourcePos, int destPos) {
		source[destPos] = source[sourcePos];
	}

	/**
	 * Same-array form that passes source as both source and destination of the plain copy.
	 */
	public final static void cp(byte[] source, int sourcePos, int destPos, int len) {
		cp(source, sourcePos, source, destPos, len);
	}

	public final static void cp(byte[] source, int sourcePos, int destPos,
			int len, int diff) {
		cp(source, sourcePos, source, destPos, len, diff);
	}

	public final static void cpj(byte[] source, int sourcePos, int destPos,
			int len, int diff) {
		cpj(source, sourcePos, source, destPos, len, diff);
	}

	/**
	 * Copies only the first byte of vSrc's storage to the first byte of vDst's storage, whatever
	 * the item lengths.
	 */
	public final static void cp(CobolVar vSrc, CobolVar vDst) {
		vDst.getMemory()[vDst.getOffset()] = vSrc.getMemory()[vSrc.getOffset()];
	}

	/**
	 * Passes each item's backing memory and offset so the copy lands directly in the items'
	 * storage; len must fit in both from their offsets.
	 */
	public final static void cp(CobolVar vSrc, CobolVar vDst, int len) {
		cp(vSrc.getMemory(), vSrc.getOffset(), vDst.getMemory(), vDst.getOffset(), len);
	}

	public final static void cp(CobolVar vSrc, CobolVar vDst, int lenSrc, int diff) {
		cp(vSrc.getMemory(), vSrc.getOffset(), vDst.getMemory(), vDst.getOffset(), lenSrc, diff);
	}

	/**
	 * With diff <= 0 the source is at least as long as the target, so the copy skips the first
	 * -diff source bytes and moves lenSrc + diff bytes, e.g. lenSrc 6 and diff -2 copy 4 bytes
	 * starting 2 past vSrc's offset. With diff > 0 it puts diff spaces in front of all lenSrc
	 * bytes.
	 */
	public final static void cpj(CobolVar vSrc, CobolVar vDst, int lenSrc, int diff) {
		if (diff <= 0) cp(vSrc.getMemory(), vSrc.getOffset() - diff, vDst.getMemory(), vDst.getOffset(), lenSrc + diff);
		else cpj(vSrc.getMemory(), vSrc.getOffset(), vDst.getMemory(), vDst.getOffset(), lenSrc, diff);
	}

	/**
	 * The byte-array-to-CobolVar forms mirror the byte-array ones, writing at vDst's offset in its
	 * backing memory.
	 */
	public final static void cp(byte[] bSrc, CobolVar vDst) {
		vDst.getMemory()[vDst.getOffset()] = bSrc[0];
	}

	/**
	 * Same choice as the byte-array cp: diff <= 0 keeps the leftmost destLen bytes of bSrc, diff >
	 * 0 copies all of bSrc and pads diff spaces after it.
	 */
	public final static void cp(byte[] bSrc, CobolVar vDst, int destLen) {
		int diff = destLen - bSrc.length;
		if (diff <= 0) cp(bSrc, 0, vDst.getMemory(), vDst.getOffset(), destLen);
		else cp(bSrc, 0, vDst.getMemory(), vDst.getOffset(), bSrc.length, diff);
	}

	/**
	 * As with the byte-array cpj, diff <= 0 keeps the rightmost destLen bytes of bSrc and diff > 0
	 * pads on the left.
	 */
	public final static void cpj(byte[] bSrc, CobolVar vDst, int destLen) {
		int diff = destLen - bSrc.length;
		if (diff <= 0) cp(bSrc, -diff, vDst.getMemory(), vDst.getOffset(), destLen);
		else cpj(bSrc, 0, vDst.getMemory(), vDst.getOffset(), bSrc.length, diff);
	}

	public final static void sps(byte[] dest, int destPos) {
		dest[destPos] = SPACE;
	}

	/**
	 * Writes SPACE one byte at a time; spLen is turned into an end index, so zero or a negative
	 * length writes nothing.
	 */
	public final static void sps(byte[] dest, int destPos, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = SPACE;
	}

	public final static void sps(CobolVar vDst) {
		vDst.getMemory()[vDst.getOffset()] = SPACE;
	}

	public final static void sps(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = SPACE;
	}

	/**
	 * Chunked space fill for long runs: full 1024-byte pieces are copied from spaces while more
	 * than 1024 remain, then the rest in one copy, e.g. spLen 2500 copies 1024, 1024 and then 452.
	 * Exactly 1024 goes in the final copy alone, and a negative spLen makes System.arraycopy
	 * throw.
	 */
	public final static void spl(byte[] dest, int destPos, int spLen) {
		for (; spLen > 1024; spLen -= 1024, destPos += 1024) System.arraycopy(spaces, 0, dest, destPos, 1024);
		System.arraycopy(spaces, 0, dest, destPos, spLen);
	}

	public final static void spl(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (; spLen > 1024; spLen -= 1024, destPos += 1024) System.arraycopy(spaces, 0, dest, destPos, 1024);
		System.arraycopy(spaces, 0, dest, destPos, spLen);
	}

	/**
	 * Loop form of the low-value fill, writing zero bytes.
	 */
	public final static void lvs(byte[] dest, int destPos, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = 0;
	}

	public final static void lvs(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = 0;
	}

	/**
	 * Same chunking as spl, copying from lowValues.
	 */
	public final static void lvl(byte[] dest, int destPos, int spLen) {
		for (; spLen > 1024; spLen -= 1024, destPos += 1024) System.arraycopy(lowValues, 0, dest, destPos, 1024);
		System.arraycopy(lowValues, 0, dest, destPos, spLen);
	}

	public final static void lvl(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (; spLen > 1024; spLen -= 1024, destPos += 1024) System.arraycopy(lowValues, 0, dest, destPos, 1024);
		System.arraycopy(lowValues, 0, dest, destPos, spLen);
	}

	/**
	 * Loop form of the high-value fill, writing -1, that is 0xFF, into each byte.
	 */
	public final static void hvs(byte[] dest, int destPos, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = -1;
	}

	public final static void hvs(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = -1;
	}

	/**
	 * Same chunking as spl, copying from highValues.
	 */
	public final static void hvl(byte[] dest, int destPos, int spLen) {
		for (; spLen > 1024; spLen -= 1024, destPos += 1024) System.arraycopy(highValues, 0, dest, destPos, 1024);
		System.arraycopy(highValues, 0, dest, destPos, spLen);
	}

	public final static void hvl(CobolVar vDst, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (; spLen > 1024; spLen -= 1024, destPos += 1024) System.arraycopy(highValues, 0, dest, destPos, 1024);
		System.arraycopy(highValues, 0, dest, destPos, spLen);
	}

	public final static void fl(byte[] dest, int destPos, byte[] source) {
		dest[destPos] = source[0];
	}

	/**
	 * Fills spLen bytes by repeating source, wrapping sourcePos back to 0 after its last byte,
	 * e.g. source "AB" and spLen 5 give ABABA. Each call restarts the pattern at source[0]; an
	 * empty source with spLen above zero throws on the first read.
	 */
	public final static void fl(byte[] dest, int destPos, byte[] source, int spLen) {
		int sourceLen = source.length, sourcePos = 0;
		for (spLen += destPos; destPos < spLen; ++destPos) {
			dest[destPos] = source[sourcePos];
			if (++sourcePos == sourceLen) sourcePos = 0;
		}
	}

	public final static void fl(CobolVar vDst, byte[] source) {
		vDst.getMemory()[vDst.getOffset()] = source[0];
	}

	/**
	 * CobolVar form of the pattern fill, starting at vDst's offset in its backing memory.
	 */
	public final static void fl(CobolVar vDst, byte[] source, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset(), sourceLen = source.length, sourcePos = 0;
		for (spLen += destPos; destPos < spLen; ++destPos) {
			dest[destPos] = source[sourcePos];
			if (++sourcePos == sourceLen) sourcePos = 0;
		}
	}

	public final static void fl(byte[] dest, int destPos, byte src) {
		dest[destPos] = src;
	}

	/**
	 * Fills spLen bytes with one repeated byte; zero or a negative length writes nothing.
	 */
	public final static void fl(byte[] dest, int destPos, byte src, int spLen) {
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = src;
	}

	public final static void fl(CobolVar vDst, byte src) {
		vDst.getMemory()[vDst.getOffset()] = src;
	}

	public final static void fl(CobolVar vDst, byte src, int spLen) {
		byte[] dest = vDst.getMemory();
		int destPos = vDst.getOffset();
		for (spLen += destPos; destPos < spLen; ++destPos) dest[destPos] = src;
	}

	/**
	 * Positions are 1-based: a reference is in range when start >= 1, subLen >= 0 and its last
	 * byte start + subLen - 1 is within len, so len 10, start 8, subLen 4 ends at 11 and is
	 * reported. Mode 1 throws runtime error number 1 with the message name(start:subLen) [len];
	 * mode -1 logs the same text and lets the move go on.
	 */
	public static final void checkSubString(String name, int len, int start,
			int subLen) {
		if (substringCheck == 1 && (start < 1 || subLen < 0 || start+subLen-1 > len)) {
			throw new VelteraRuntimeException(1, name
				+"("+start+":"+subLen+")"+" ["+len+"]");
		} else if (substringCheck == -1 && (start < 1 || subLen < 0 || start+subLen-1 > len)) {
 			log("CHECK SUBSTRING: detected index out of bound "+name+"("+start+":"+subLen+")"+" ["+len+"]");
		} 
	}

	/**
	 * Returns how many bytes a reference from 1-based start covers. toEnd takes the rest of the
	 * item, len - start + 1; a length of zero or less does the same when substr0lenAll is set and
	 * otherwise yields 0; a positive length is clamped to what is left. E.g. len 10, start 8,
	 * subLen 5 give min(5, 3) = 3, but with substrUnbound and memLen 20 they give min(5, 13) = 5.
	 * The result is never negative, so a start past the end gives 0.
	 */
	public static final int getSubLen(final int start, final int len, final int memLen, 
										 final int subLen, final boolean toEnd) {
		if (toEnd) {
			return Math.max(0, len - start + 1);
		} else if (subLen <= 0) {
			if (substr0lenAll) {
				return Math.max(0, len - start + 1);
			} else {
				return 0;
			}
		} else {
			return Math.max(0, Math.min(subLen, (substrUnbound ? memLen : len) - start + 1));
		}
	}

	/**
	 * Fills a reference-modified part of dst with one byte. The check sees the caller's dStart
	 * before it is raised to 1, so a start below 1 is still reported and then treated as 1.
	 * memory.length - dOffs is the room left in the backing memory from the item's start, which
	 * matters only when substrUnbound is set.
	 */
	public static final void subMv(byte src, CobolVar dst, int dStart,
										int dSubLen, boolean toEnd) {
		int dLen = dst.length(),
			dOffs = dst.getOffset(),
			subStart,
			subLen;
	
		if (substringCheck != 0)
			checkSubString(dst.getName(), dLen, dStart, dSubLen);
		if (dStart < 1)
			dStart = 1;
		subStart = dOffs + (dStart - 1);
		byte []memory = dst.getMemory();
		subLen = getSubLen(dStart, dLen, memory.length - dOffs, dSubLen, toEnd);
		// A zero length means nothing to write, which also covers a start beyond the item.
		if (subLen == 0)
			return;
		
		// -1 and 0 go to the chunked high- and low-value copies; any other byte goes through the
		// single-byte fill loop.
		switch(src) {
		case -1:
			hvl(memory, subStart, subLen);
			break;
		case 0:
			lvl(memory, subStart, subLen);
			break;
		default:
			fl(memory, subStart, src, subLen);
			break;
		}
	}

	/**
	 * Encodes src with CobolVar.encoding; if the JVM does not support that name it falls back to
	 * the platform default charset, so the moved bytes can differ between the two paths.
	 */
	public final static void subMv(String src, CobolVar dst, int dStart, int dSubLen, boolean toEnd) {
		byte[] bytes;
		try {
			bytes = src.getBytes(CobolVar.encoding);
		} catch(UnsupportedEncodingException ex) {
			bytes = src.getBytes();
		}
		subMv(bytes, dst, dStart, dSubLen, toEnd);
	}

	/**
	 * Moves bValue into the reference-modified range, repeating it when the range is longer, e.g.
	 * a 2-byte bValue into a 5-byte range writes bytes 0,1,0,1,0; a longer bValue is cut at
	 * subLen. An empty bValue with a non-zero range throws ArithmeticException from the modulo.
	 */
	public final static void subMv(byte[] bValue, CobolVar dst, int dStart, 
								   int dSubLen, boolean toEnd) {
		int i, j, 
			dLen = dst.length(), 
			dOffs = dst.getOffset(),
			subStart,
			subLen;

		if (substringCheck != 0)
		    checkSubString(dst.getName(), dLen, dStart, dSubLen);
		if (dStart < 1)
			dStart = 1;
		subStart = dOffs + (dStart - 1);
		byte[] bDst = dst.getMemory();
		subLen = getSubLen(dStart, dLen, bDst.length-dOffs, dSubLen, toEnd);
		if (subLen == 0)
			return;
		for(i = 0, j = subStart; i < subLen; i++, j++)
			bDst[j] = bValue[i % bValue.length];
	}

	/**
	 * Moves a reference-modified part of src into a reference-modified part of dst. Both starts
	 * are raised to 1 before checkSubString, so the checks report only negative lengths and
	 * overruns past the end. Each length is sized on its own by getSubLen, and the destination
	 * length decides how many bytes are written: a shorter source is padded with spaces and a
	 * longer one is cut.
	 */
	public final static void subMv(CobolVar src, int sStart, int sSubLen, boolean sToEnd,
									 CobolVar dst, int dStart, int dSubLen, boolean dToEnd) {
		int srcStart,
			dstLen = dst.length(),
			sLen = src.length(),
			sOffs = src.getOffset(),
			dOffs = dst.getOffset(),
			dstStart;

		if (sStart < 1)
			sStart = 1;
		if (dStart < 1)
			dStart = 1;
		if (substringCheck != 0) {
			checkSubString(src.getName(), sLen, sStart, sSubLen);
			checkSubString(dst.getName(), dstLen, dStart, dSubLen);
		}
		byte[] srcMemory = src.getMemory(),
			   dstMemory = dst.getMemory();

		sSubLen = getSubLen(sStart, sLen, srcMemory.length - sOffs, sSubLen, sToEnd);
		dSubLen = getSubLen(dStart, dstLen, dstMemory.length - dOffs, dSubLen, dToEnd);

		// An empty destination range leaves memory untouched even when the source range has bytes.
		if (dSubLen == 0)
			return;
	
		srcStart = sOffs + sStart - 1;
		dstStart = dOffs + dStart - 1;
		// a justified destination taken whole is padded on the left
		if (dst.isJustified() && dToEnd && dStart == 1) {
			// Taking the whole target makes dSubLen equal dstLen, so left padding fills the
			// difference, e.g. dstLen 8 and sSubLen 5 give three spaces followed by the five
			// source bytes.
			if (sSubLen < dSubLen) {
				spl(dstMemory, dstStart, dstLen - sSubLen);
				dstStart += dstLen - sSubLen;
				System.arraycopy(srcMemory, srcStart, dstMemory, dstStart, sSubLen);
			} else {
				// A longer source keeps its rightmost bytes, e.g. sSubLen 10 and dSubLen 8 start
				// the copy two bytes into the source range; since dSubLen equals dstLen here, the
				// destination start is dstStart itself.
				System.arraycopy(srcMemory, srcStart + sSubLen - dSubLen, dstMemory, dstStart + dstLen - dSubLen, dSubLen);
			}
		} else {
			// Ordinary case: source bytes go to the left and spaces fill the rest, e.g. sSubLen 3
			// into dSubLen 5 copies three bytes and pads two; a source as long or longer is cut to
			// dSubLen on the right.
			if (sSubLen < dSubLen) {
				System.arraycopy(srcMemory, srcStart, dstMemory, dstStart, sSubLen);
				dstStart += sSubLen;
				spl(dstMemory, dstStart, dSubLen - sSubLen);
			} else {
				System.arraycopy(srcMemory, srcStart, dstMemory, dstStart, dSubLen);
			}
		}
	}

	/**
	 * Registers or clears the error procedure kept in this thread's data. Flag 0 stores name; flag
	 * 1 clears it only when name matches the stored one, so clearing a different name keeps the
	 * current procedure; other flags do nothing.
	 */
	public static void setErrorProc(int flag, String name) {
		ThreadDependingData tdd = getd(true).getTdd();
		if (flag == 0) { /* on */
			tdd.errorProc = name;
		} else if (flag == 1) {/* off */
			if (name.equals(tdd.errorProc)) {
				tdd.errorProc = null;
			}
		}
	}
		
	/**
	 * Wraps e for the error layout and tries the registered procedure; when that overload reports
	 * the error as not handled, the error box is shown directly. Always returns true.
	 */
	public static boolean errorShow(Throwable e, boolean stopRun) {
		LayoutExceptionCobol lec =
			new LayoutExceptionCobol(e, new DumpCreator());
		if (!errorShow(lec, stopRun))
			ErrorBox.showDirect(lec, false);
		return true;
	}

    public static boolean errorShow(LayoutExceptionCobol e) {
        return errorShow(e, true);
    }
	
	/**
	 * With a registered procedure it calls it, shows any exception it throws in the error box, and
	 * calls stopRun(255) when stopRun is set. The result tells callers whether the error is fully
	 * handled: true unless the ".exception.dump" property is true, in which case the Throwable
	 * overload also shows the error box. Without a procedure it returns false.
	 */
	public static boolean errorShow(LayoutExceptionCobol e, boolean stopRun) {
		ThreadDependingData tdd = getd(true).getTdd(); 
		if (tdd.errorProc != null) {
			try {
				callErrorProc(e, tdd.errorProc);
			} catch (Exception ex) {
				ErrorBox.showDirect(ex);
			}
			if (stopRun) 
				stopRun(255);
			return !Config.getProperty(".exception.dump", false);
		}
		return false;
	}

	/**
	 * Calls the registered procedure for ex when one is set; unlike errorShow, exceptions from the
	 * procedure reach the caller, and nothing happens when no procedure is registered.
	 */
	public static void callErrorProc(Throwable ex) throws Exception {
		ThreadDependingData tdd = getd(true).getTdd();
		if (tdd.errorProc != null) {
			callErrorProc(new LayoutExceptionCobol(ex, new DumpCreator()), tdd.errorProc);
		}
	}

	/**
	 * Builds the single argument the procedure receives: a 325-byte alphanumeric ERROR item over
	 * fresh memory, with MESG over its first 324 bytes and STOPPER over the last byte, both
	 * sharing ERROR's storage. MESG gets a shortened stack trace and STOPPER a zero byte, and
	 * ERROR alone goes in argv.
	 */
	private static void callErrorProc(LayoutExceptionCobol e, String errorProc) 
		  throws Exception {
		PicX[] argv = new PicX[1]; 
		PicX ERROR = getVarAlphanum(getMem(325), 0, 325, false, null, null, null, "ERROR", false, false);
		PicX MESG = getVarAlphanum(ERROR, 0, 324, false, null, null, null, "MESG", false, false);
		PicX STOPPER = getVarAlphanum(ERROR, 324, 1, false, null, null, null, "STOPPER", false, false);
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		StringBuffer sb = sw.getBuffer();
		// keep only the first two lines of the stack trace
  		int i = sb.indexOf("\n");
  		if (i >= 0) {
			// Searching from i+1 finds the second newline and everything from it on is deleted,
			// e.g. "A\nB\nC" becomes "A\nB"; with only one newline the search returns -1 and the
			// text stays whole.
			i = sb.indexOf("\n", i+1);
			if (i > 0) {
	  			sb.delete(i, sb.length());
			}
		}
		MESG.set(sb.toString());
		STOPPER.set(new byte[] { 0 });
		argv[0] = ERROR;
		call(errorProc, null, argv);
	}
}
