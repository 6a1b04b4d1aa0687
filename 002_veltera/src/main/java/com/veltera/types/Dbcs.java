package com.veltera.types;

import java.io.UnsupportedEncodingException;

/** Double-byte characters for PIC G items: ideographic space, full-width zero, closing quote, full-width forms. */
final class Dbcs {
	static final byte[] fillBA = toBytes('\u3000');
	static final byte[] zeroBA = toBytes('\uff10');
	static final byte[] quoteBA = toBytes('\u201d');
	/** Full-width form of each single-byte character (veltera.national.acu_compatibility). */
	static final String[] dbcs_str = new String[256];

	static {
		for (int c = 0; c < 256; c++) {
			if (c == ' ')
				dbcs_str[c] = "\u3000";
			else if (c > ' ' && c < 0x7f)
				dbcs_str[c] = String.valueOf((char) (c + 0xfee0));
			else
				dbcs_str[c] = String.valueOf((char) c);
		}
	}

	private Dbcs() {
	}

	/** The character in the runtime encoding; a DBCS character takes two bytes, so UTF-16 where the encoding differs. */
	static byte[] toBytes(char c) {
		byte[] b;
		try {
			b = String.valueOf(c).getBytes(CobolVar.encoding);
		} catch (UnsupportedEncodingException e) {
			b = new byte[0];
		}
		if (b.length != 2)
			b = new byte[] { (byte) (c >> 8), (byte) c };
		return b;
	}
}
