/*
 * Checks the runtime's numeric arithmetic and relation conditions on items that Factory lays out
 * at fixed offsets in shared working-storage byte arrays, the way a compiled program would. The
 * central call is set(value, rounded, sizeCheck). Its second argument chooses rounding over
 * truncation, and its third turns on ON SIZE ERROR. Its boolean result reports a size error, and
 * when one occurs the receiver keeps its old contents. Comparisons go through compareTo, where
 * only the sign of the result matters. The helpers lit and display shorten the building of
 * literals and DISPLAY items.
 */
package com.veltera.types;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Factory;
import org.junit.jupiter.api.Test;

/** ADD/SUBTRACT/MULTIPLY/DIVIDE/COMPUTE with ROUNDED and ON SIZE ERROR, and relation conditions. */
class ArithCompareTest {

    /**
     * Builds a literal from an unscaled long plus integer and decimal digit counts, so lit(-1235,
     * 2, 2) is -12.35, and returns its CobolNum for arithmetic.
     */
    static CobolNum lit(long unscaled, int intDigits, int decimals) {
        return Factory.getNumLiteral(unscaled, intDigits, decimals, false).num();
    }

    /**
     * Passes digits as both the byte length and the digit count, so each digit takes one byte and
     * there is no separate sign byte.
     */
    static NumericVar display(byte[] ws, int off, int digits, int decimals, boolean signed, String name) {
        return Factory.getVarDisplayAcu(ws, off, digits, false, null, null, null, name, false, digits, decimals, signed, false, false);
    }

    @Test
    void arithmeticRoundedAndSizeError() {
        byte[] ws = Factory.getMem(48);
        // D is S9(3)V99 and starts at 999.99 (99999 unscaled with two decimals), its largest
        // value, so adding 1 cannot fit.
        NumericVar d = Factory.getVarDisplayAcu(ws, 0, 5, false, Factory.getNumLiteral(99999, 3, 2, false), null, null, "D", false, 5, 2, true, false, false);
        // ADD 1 TO D ON SIZE ERROR: D keeps 999.99;  without the phrase the high digit is lost
        assertTrue(d.set(d.num().add(lit(1, 1, 0)), false, true));
        assertEquals("999.99", d.toString());
        // With no size check, 1000.99 loses its high digit and is stored as 000.99, which toString
        // shows as ".99".
        assertFalse(d.set(d.num().add(lit(1, 1, 0)), false, false));
        assertEquals(".99", d.toString());
        d.addToMe(5);
        d.subFromMe(7);
        // .99 + 5 - 7 = -1.01.
        assertEquals("-1.01", d.toString());                                   // ADD 5, SUBTRACT 7
        // S9(3)V9 COMP-3: MULTIPLY -12.34 BY 3 GIVING P ROUNDED
        NumericVar p = Factory.getVarPackedNoAcu(ws, 5, 3, false, null, null, null, "P", false, 4, 1, true, false, false);
        // -12.34 * 3 = -37.02, which rounds to -37.0 at P's one decimal.
        p.set(lit(-1234, 2, 2).multiply(lit(3, 1, 0)), true, false);
        assertEquals("-37.0", p.toString());
        p.set(lit(-1235, 2, 2), true, false);
        assertEquals("-12.4", p.toString());                                   // rounds away from zero
        p.set(lit(-1235, 2, 2), false, false);
        assertEquals("-12.3", p.toString());                                   // truncates without ROUNDED
        // DIVIDE, binary receiver S9(4) COMP
        NumericVar b = Factory.getVarBinary(ws, 8, 2, false, null, null, null, "B", false, 4, 0, true, false, false);
        // -7 / 2 = -3.5, which becomes -4 when rounded and -3 when truncated.
        b.set(lit(-7, 1, 0).divide(lit(2, 1, 0)), true, false);
        assertEquals("-4", b.toString());
        b.set(lit(-7, 1, 0).divide(lit(2, 1, 0)), false, false);
        assertEquals("-3", b.toString());
        assertTrue(b.set(lit(99995, 4, 1), true, true));                       // rounding makes 10000: size error
        assertEquals("-3", b.toString());
        assertFalse(b.set(lit(99994, 4, 1), true, true));
        assertEquals("9999", b.toString());
        // A zero divisor is reported through set's size-error result instead of an exception, and
        // B keeps 9999.
        assertTrue(b.set(lit(1, 1, 0).divide(lit(0, 1, 0)), false, true));     // DIVIDE BY ZERO: size error
        assertEquals("9999", b.toString());
        // COMPUTE C ROUNDED = (10 + 5) / 2 ** 2,  = -2 / 3,  = 2 ** .5
        NumericVar c = display(ws, 10, 6, 4, true, "C");
        // (10 + 5) / 2 ** 2 = 15 / 4 = 3.75, printed with C's four decimals.
        c.set(lit(10, 2, 0).add(lit(5, 1, 0)).divide(lit(2, 1, 0).pow(lit(2, 1, 0))), true, false);
        assertEquals("3.7500", c.toString());
        // -2 / 3 = -0.6666..., rounded to -.6667.
        c.set(lit(-2, 1, 0).divide(lit(3, 1, 0)), true, false);
        assertEquals("-.6667", c.toString());
        // lit(5, 1, 1) is 0.5, so this is the square root of 2, 1.41421..., rounded to four
        // places.
        c.set(lit(2, 1, 0).pow(lit(5, 1, 1)), true, false);
        assertEquals("1.4142", c.toString());
        // an unsigned receiver takes the absolute value
        NumericVar u = display(ws, 16, 3, 0, false, "U");
        u.set(lit(5, 1, 0).subtract(lit(8, 1, 0)), false, false);
        assertEquals("3", u.toString());
        // more than 18 digits
        NumericVar big = display(ws, 20, 20, 2, true, "BIG");
        // 123456789012345678.91 + .09 = 123456789012345679.00. Its unscaled value,
        // 12345678901234567900, has 20 digits and is past the long range.
        big.set(Factory.getNumLiteral("123456789012345678.91", false).num().add(lit(9, 1, 2)), false, false);
        assertEquals("123456789012345679.00", big.toString());
        // Times 10, the value needs 19 integer digits where BIG has 18, so set flags a size error
        // and BIG keeps its value. 123456789012345679 / 3 then gives 41152263004115226.333...,
        // stored as .33.
        assertTrue(big.set(big.num().multiply(lit(10, 2, 0)), false, true));
        big.set(big.num().divide(lit(3, 1, 0)), true, false);
        assertEquals("41152263004115226.33", big.toString());
    }

    @Test
    void comparisons() {
        byte[] ws = Factory.getMem(48);
        PicX x = Factory.getVarAlphanum(ws, 0, 6, false, Factory.getStrLiteral("AB"), null, null, "X", false, false);
        assertEquals(0, x.compareTo(Factory.getStrLiteral("AB")));              // shorter operand padded with spaces
        assertEquals(0, Factory.getStrLiteral("AB").compareTo(x));
        // X holds "AB    ", and at the third position its space sorts below 'C'.
        assertTrue(x.compareTo(Factory.getStrLiteral("ABC")) < 0);
        assertTrue(x.compareTo(Factory.getFigurativeSpace()) > 0);
        // ALL "AB" expands to "ABABAB", and at the third position X's space sorts below 'A'.
        assertTrue(x.compareTo(Factory.getAllLiteral("AB")) < 0);
        Factory.getAllLiteral("AB").moveTo(x);
        assertEquals(0, x.compareTo(Factory.getAllLiteral("AB")));
        Factory.getFigurativeSpace().moveTo(x);
        assertEquals(0, x.compareTo(Factory.getFigurativeSpace()));
        Factory.getFigurativeZero(false).moveTo(x);
        assertEquals(0, x.compareTo(Factory.getFigurativeZero(false)));
        x.setHighValues();
        assertTrue(x.isHighValue());
        assertEquals(0, x.compareTo(Factory.getAllLiteralH("FF")));             // HIGH-VALUE
        x.setLowValues();
        assertTrue(x.isLowValue());
        assertEquals(0, x.compareTo(Factory.getAllLiteralH("00")));             // LOW-VALUE
        // LOW-VALUE bytes (00) sort below the space that SPACE supplies.
        assertTrue(x.compareTo(Factory.getFigurativeSpace()) < 0);
        // numeric: by value, whatever the usage
        NumericVar d = Factory.getVarDisplayAcu(ws, 6, 5, false, Factory.getNumLiteral(-12345, 3, 2, false), null, null, "D", false, 5, 2, true, false, false);
        NumericVar p = Factory.getVarPackedNoAcu(ws, 11, 3, false, Factory.getNumLiteral(-123, 3, 0, false), null, null, "P", false, 5, 0, true, false, false);
        // Both are compared by value: D is -123.45 and P is -123, so D is the smaller.
        assertTrue(d.compareTo(p) < 0);
        assertTrue(p.compareTo(d) > 0);
        assertEquals(0, d.compareTo(Factory.getNumLiteral(-12345, 3, 2, false)));
        assertTrue(d.compareTo(Factory.getFigurativeZero(false)) < 0);
        Factory.getFigurativeZero(false).moveTo(d);
        assertEquals(0, d.compareTo(Factory.getFigurativeZero(false)));
        assertEquals(0, d.compareTo(NumericVar.ZERO));
        // alphanumeric and national against numeric items of each usage: compared as the digits
        PicX ax = Factory.getVarAlphanum(ws, 14, 5, false, Factory.getStrLiteral("00123"), null, null, "AX", false, false);
        PicN an = Factory.getVarNational(ws, 19, 10, false, Factory.getStrLiteralN("00123"), null, null, "AN", false, false);
        NumericVar[] nums = {
            Factory.getVarDisplayAcu(ws, 29, 5, false, Factory.getNumLiteral(123, 5, 0, false), null, null, "ND", false, 5, 0, false, false, false),
            Factory.getVarPackedAcu(ws, 34, 3, false, Factory.getNumLiteral(123, 5, 0, false), null, null, "NP", false, 5, 0, false, false, false),
            Factory.getVarBinary(ws, 37, 4, false, Factory.getNumLiteral(123, 5, 0, false), null, null, "NB", false, 5, 0, false, false, false)};
        // "00123" in an alphanumeric or a national item equals 123 held as DISPLAY, packed or
        // binary, so each usage is compared as its digit string.
        for (NumericVar n : nums) {
            assertEquals(0, ax.compareTo(n), n.getName());
            assertEquals(0, an.compareTo(n), n.getName());
        }
        assertTrue(an.compareTo(Factory.getFigurativeZero(false)) > 0);
        assertTrue(an.compareTo(Factory.getFigurativeSpace()) > 0);
    }

    @Test
    void divideRemainder() {
        // DIVIDE 7 BY 2 GIVING Q REMAINDER R, Q an integer: 7 - 3 * 2, also for a COMP-2 dividend
        assertEquals("1", lit(7, 1, 0).remainder(lit(2, 1, 0)).toString());
        assertEquals("1", new CobolDouble(7).remainder(lit(2, 1, 0)).toString());
    }

    @Test
    void unscaledLongOfADoubleWithTheErrorFlag() {
        // a COMP-2 value gives its integer part, as without the flag, and sets the flag when that overflows a long
        boolean[] err = {false};
        // For 12.75 the integer part 12 comes back with the flag unset. 1E20 is above
        // Long.MAX_VALUE (about 9.22E18), so the result is capped and the flag is set.
        assertEquals(12, new CobolDouble(12.75).getUnscaledLong(err));
        assertFalse(err[0]);
        assertEquals(Long.MAX_VALUE, new CobolDouble(1E20).getUnscaledLong(err));
        assertTrue(err[0]);
    }

    @Test
    void packedNumericTestsTheLastDigit() {
        // IF P NUMERIC, P PIC S9(4) COMP-3 (3 bytes) whose last digit nibble is A
        byte[] ws = Factory.getMem(3);
        NumericVar p = Factory.getVarPackedNoAcu(ws, 0, 3, false, Factory.getNumLiteral(1234, 4, 0, false), null, null, "P", false, 4, 0, true, false, false);
        assertTrue(p.isNumeric());
        // In the 3-byte packed form 01 23 4C, the last byte holds the digit 4 in its high nibble
        // and the sign in its low nibble. Replacing that digit with A keeps the sign but makes IF
        // NUMERIC false.
        ws[2] = (byte) (0xA0 | ws[2] & 0x0F);
        assertFalse(p.isNumeric());
    }
}
