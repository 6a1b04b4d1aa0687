/*
 * Checks MOVE between items that Factory builds on fresh byte arrays: alphanumeric, national,
 * DISPLAY, packed, binary and numeric-edited. Most checks read the raw bytes through hex, so both
 * the exact storage layout and the toString view are pinned down. num supplies numeric literal
 * sources. Later moves in a test reuse items that earlier moves filled, so the order of the steps
 * matters.
 */
package com.veltera.types;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Factory;
import com.veltera.rts.VelteraRuntimeException;
import org.junit.jupiter.api.Test;

/** MOVE between data items, numeric-edited pictures and EXTERNAL declarations, built as a compiled program builds them. */
class MoveTest {

    /**
     * Writes each byte as two uppercase hex digits and puts a space before every byte but the
     * first, so {0x31, 0x4E} gives "31 4E".
     */
    static String hex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++) s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b[i]));
        return s.toString();
    }

    /**
     * Returns the literal as a NumericVar so it can serve as a MOVE source.
     */
    static NumericVar num(long unscaled, int intDigits, int decimals) {
        return Factory.getNumLiteral(unscaled, intDigits, decimals, false);
    }

    @Test
    void alphanumericPadsTruncatesAndJustifies() {
        byte[] ws = Factory.getMem(16);
        PicX x = Factory.getVarAlphanum(ws, 0, 6, false, Factory.getStrLiteral("ABCDEFGH"), null, null, "X", false, false);
        assertEquals("ABCDEF", x.toString());                                  // VALUE longer than the item: cut on the right
        Factory.getStrLiteral("AB").moveTo(x);
        assertEquals("AB    ", x.toString());                                  // shorter: padded with spaces
        // The last argument true gives the JUSTIFIED RIGHT behaviour the next assertions check.
        PicX j = Factory.getVarAlphanum(ws, 6, 5, false, null, null, null, "J", false, true);
        Factory.getStrLiteral("ABC").moveTo(j);
        assertEquals("  ABC", j.toString());                                   // JUSTIFIED RIGHT pads on the left
        Factory.getStrLiteral("ABCDEFG").moveTo(j);
        assertEquals("CDEFG", j.toString());                                   // and cuts on the left
        // ALL "XY" repeats to fill all six positions, and ZERO fills every position with '0'.
        Factory.getAllLiteral("XY").moveTo(x);
        assertEquals("XYXYXY", x.toString());
        Factory.getFigurativeZero(false).moveTo(x);
        assertEquals("000000", x.toString());
    }

    @Test
    void numericClassesMoveThereAndBack() {
        byte[] ws = Factory.getMem(48);
        // 01 D PIC S9(3)V99 VALUE -123.45.  01 P PIC S9(5)V99 COMP-3.  01 B PIC S9(9) COMP.  01 N PIC N(4).  01 X PIC X(6).
        NumericVar d = Factory.getVarDisplayAcu(ws, 0, 5, false, num(-12345, 3, 2), null, null, "D", false, 5, 2, true, false, false);
        NumericVar p = Factory.getVarPackedNoAcu(ws, 5, 4, false, null, null, null, "P", false, 7, 2, true, false, false);
        NumericVar b = Factory.getVarBinary(ws, 9, 4, false, null, null, null, "B", false, 9, 0, true, false, false);
        PicN n = Factory.getVarNational(ws, 13, 8, false, null, null, null, "N", false, false);
        PicX x = Factory.getVarAlphanum(ws, 21, 6, false, null, null, null, "X", false, false);
        assertEquals("31 32 33 34 4E", hex(ws, 0, 5));                         // trailing sign overpunched: -5 is 'N'
        // -123.45 into S9(5)V99 COMP-3 takes 7 digits, 0012345, plus the sign nibble D, giving 00
        // 12 34 5D.
        d.moveTo(p);
        assertEquals("00 12 34 5D", hex(ws, 5, 4));
        p.moveTo(b);
        // -123 in four bytes of two's complement is FFFFFF85.
        assertEquals("FF FF FF 85", hex(ws, 9, 4));                            // -123: decimals dropped
        assertEquals("-123", b.toString());
        d.moveTo(x);
        assertEquals("12345 ", x.toString());                                  // digits only, no sign or point
        // A national character takes two bytes, so N's 8 bytes hold the first four characters of
        // "12345 ".
        x.moveTo(n);
        assertEquals("00 31 00 32 00 33 00 34", hex(ws, 13, 8));               // UTF-16, cut to 4 characters
        // P still holds -123.45 as the digits 0012345, and only the first four, "0012", fit.
        p.moveTo(n);
        assertEquals("0012", n.toString());                                    // numeric to national: its 7 digits, cut
        Factory.getStrLiteralN("42").moveTo(n);
        // National "42" is read as the integer 42 and gets D's two decimals.
        n.moveTo(d);
        assertEquals("42.00", d.toString());
        n.moveTo(x);
        assertEquals("42    ", x.toString());
        b.moveTo(d);
        assertEquals("-123.00", d.toString());
        // back from binary and packed into display, each keeps the value
        Factory.getNumLiteral(-7, 1, 0, false).moveTo(b);
        b.moveTo(p);
        p.moveTo(d);
        assertEquals("-7.00", d.toString());
        // -7 packed into 7 digits is 0000007 with sign nibble D.
        assertEquals("00 00 70 0D", hex(ws, 5, 4));
    }

    @Test
    void numericTruncationAndSign() {
        byte[] ws = Factory.getMem(32);
        NumericVar u = Factory.getVarDisplayAcu(ws, 0, 3, false, null, null, null, "U", false, 3, 0, false, false, false);
        num(-12345, 3, 2).moveTo(u);
        assertEquals("31 32 33", hex(ws, 0, 3));                               // PIC 9(3): high digits, decimals and sign dropped
        // The source "1234567" is taken as an integer, and only the low three digits fit in U.
        Factory.getStrLiteral("1234567").moveTo(u);
        assertEquals("567", u.toString());                                     // alphanumeric source taken as an integer
        NumericVar b = Factory.getVarBinary(ws, 3, 2, false, null, null, null, "B", false, 4, 0, false, false, false);
        // Only the low four digits, 3456, are kept and the sign is dropped; 3456 is 0x0D80.
        num(-123456, 6, 0).moveTo(b);
        assertEquals("0D 80", hex(ws, 3, 2));                                  // PIC 9(4) COMP: 3456
        NumericVar lead = Factory.getVarDisplayAcu(ws, 5, 5, false, null, null, null, "L", false, 4, 3, true, true, true);
        // -12.34 into S9V999: the integer digit 1 is lost, the decimals become 340, and the '-'
        // sign takes its own leading byte.
        num(-1234, 2, 2).moveTo(lead);
        assertEquals("-2340", new String(ws, 5, 5));                           // S9V999 SIGN LEADING SEPARATE
        NumericVar pu = Factory.getVarPackedNoAcu(ws, 10, 3, false, null, null, null, "PU", false, 4, 1, false, false, false);
        // -987.65 becomes 987.6. Four digits plus the sign nibble fill five of the six nibbles, so
        // a leading 0 pads the field to 09 87 6F.
        num(-98765, 3, 2).moveTo(pu);
        assertEquals("09 87 6F", hex(ws, 10, 3));                              // unsigned packed: F nibble
        Factory.getFigurativeZero(false).moveTo(u);
        assertEquals("30 30 30", hex(ws, 0, 3));
    }

    @Test
    void numericEditedPictures() {
        // Each literal has 6 integer digits. For example "-123456" with 2 decimals is -1234.56 and
        // edits to "-1,234.56". "$$$,$$9.99" floats the $ next to the first significant digit.
        // ZZZ.ZZ with zero blanks every position. CR and DB print only for negative values.
        String[][] cases = { // picture, unscaled value, decimals, expected
            {"-Z,ZZ9.99", "-123456", "2", "-1,234.56"}, {"ZZZ9", "0", "0", "   0"}, {"$$$,$$9.99", "123456", "2", " $1,234.56"},
            {"***,**9.99", "1234", "2", "*****12.34"}, {"ZZ9.99CR", "-1234", "2", " 12.34CR"}, {"+ZZ9", "5", "0", "+  5"},
            {"ZZZ.ZZ", "0", "2", "      "}, {"99/99/99", "123199", "0", "12/31/99"}, {"ZZ9BDB", "-7", "0", "  7 DB"}};
        for (String[] c : cases) {
            byte[] ws = Factory.getMem(16);
            PicNumEdit e = Factory.getVarNumEdit(ws, 0, c[0].length(), false, null, null, null, "E", false, c[0]);
            num(Long.parseLong(c[1]), 6, Integer.parseInt(c[2])).moveTo(e);
            assertEquals(c[3], e.toString(), c[0]);
        }
        byte[] ws = Factory.getMem(32);
        // E starts at VALUE -1234.56, and moving it to D de-edits it back to the number.
        PicNumEdit e = Factory.getVarNumEdit(ws, 0, 9, false, num(-123456, 4, 2), null, null, "E", false, "-Z,ZZ9.99");
        NumericVar d = Factory.getVarDisplayAcu(ws, 9, 6, false, null, null, null, "D", false, 6, 2, true, false, false);
        e.moveTo(d);
        assertEquals("-1234.56", d.toString());                                // de-editing
        // The added true argument gives the BLANK WHEN ZERO result asserted below.
        PicNumEdit bz = Factory.getVarNumEdit(ws, 15, 6, false, null, null, null, "BZ", false, "ZZ9.99", true, '$');
        Factory.getFigurativeZero(false).moveTo(bz);
        assertEquals("      ", bz.toString());                                 // BLANK WHEN ZERO
    }

    @Test
    void externalItemsDeclaredTwiceShareStorage() {
        // Both items are EXTERNAL with the same name, so x2 shows x1's "ABCD" even though it got a
        // new buffer and no VALUE. The national and any-length declarations go further and return
        // the same object. Declaring the name again with length 6 instead of 4 fails with error
        // 18.
        PicX x1 = Factory.getVarAlphanum(Factory.getMem(8), 0, 4, true, Factory.getStrLiteral("ABCD"), null, null, "TA-EXT-X", false, false);
        PicX x2 = Factory.getVarAlphanum(Factory.getMem(8), 0, 4, true, null, null, null, "TA-EXT-X", false, false);
        assertEquals("ABCD", x2.toString());
        PicN n1 = Factory.getVarNational(Factory.getMem(8), 0, 4, true, null, null, null, "TA-EXT-N", false, false);
        assertSame(n1, Factory.getVarNational(Factory.getMem(8), 0, 4, true, null, null, null, "TA-EXT-N", false, false));
        PicGAnyLength g1 = Factory.getVarGAnyLength(Factory.getMem(8), 0, 4, true, null, null, null, "TA-EXT-GA", false, false);
        assertSame(g1, Factory.getVarGAnyLength(Factory.getMem(8), 0, 4, true, null, null, null, "TA-EXT-GA", false, false));
        VelteraRuntimeException e = assertThrows(VelteraRuntimeException.class,
            () -> Factory.getVarAlphanum(Factory.getMem(8), 0, 6, true, null, null, null, "TA-EXT-X", false, false));
        assertEquals(18, e.getErrNum());                                       // other length: error 18
    }

    @Test
    void negativeLiteralWithOnlyDecimalDigits() {
        NumericVar d = Factory.getVarDisplayAcu(Factory.getMem(3), 0, 3, false, null, null, null, "D", false, 3, 2, true, false, false);
        // The unscaled -5 with two decimals is -0.05, which toString shows without its leading
        // zero.
        d.setLitValue(-5, 2);
        assertEquals("-.05", d.toString());                                    // -5 with two decimals: -0.05
    }

    @Test
    void zeroToNationalThroughTheAlphanumericType() {
        byte[] ws = Factory.getMem(8);
        PicN n = Factory.getVarNational(ws, 0, 8, false, null, null, null, "N", false, false);
        // The cast to PicX does not change the result: each of the four characters is still the
        // national '0', 00 30.
        Factory.getFigurativeZero(false).moveTo((PicX) n);
        assertEquals("00 30 00 30 00 30 00 30", hex(ws, 0, 8));               // MOVE ZERO to PIC N(4): one character each
    }
}
