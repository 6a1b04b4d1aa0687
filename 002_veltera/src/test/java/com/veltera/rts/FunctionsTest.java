/*
 * Checks intrinsic FUNCTION results the way generated code uses them: arguments are read from
 * byte-backed WORKING-STORAGE items, and numeric results are moved into WS-R, so their text shows
 * six decimal places. Each test covers one family: date conversions and CURRENT-DATE, string
 * functions (including national items), the NUMVAL forms, and numeric and statistical functions
 * with RANDOM seeding.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.types.CobolNum;
import com.veltera.types.NumericVar;
import com.veltera.types.PicN;
import com.veltera.types.PicX;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/**
 * FUNCTION calls as a compiled program makes them: WORKING-STORAGE items from Factory.getVar*,
 * arguments passed as items or item.num(), results moved (or COMPUTEd) into items.
 *
 *   01 WS-TEXT  PIC X(10).      01 WS-OUT  PIC X(10).
 *   01 WS-DATE  PIC 9(8).       01 WS-INT  PIC 9(8).
 *   01 WS-A     PIC S9(5)V99.   01 WS-B    PIC S9(5)V99.   01 WS-R  PIC S9(9)V9(6).
 */
class FunctionsTest {
    /**
     * All seven items share this 65-byte buffer back to back: WS-TEXT 0..9, WS-OUT 10..19, WS-DATE
     * 20..27, WS-INT 28..35, WS-A 36..42, WS-B 43..49 and WS-R 50..64. Any length change here must
     * shift every later offset.
     */
    private final byte[] $ws = Factory.getMem(65);
    private final PicX WS_TEXT = Factory.getVarAlphanum($ws, 0, 10, false, null, null, null, "WS-TEXT", false, false);
    private final PicX WS_OUT = Factory.getVarAlphanum($ws, 10, 10, false, null, null, null, "WS-OUT", false, false);
    private final NumericVar WS_DATE = num(20, 8, 0, false, "WS-DATE");
    private final NumericVar WS_INT = num(28, 8, 0, false, "WS-INT");
    private final NumericVar WS_A = num(36, 7, 2, true, "WS-A");
    private final NumericVar WS_B = num(43, 7, 2, true, "WS-B");
    private final NumericVar WS_R = num(50, 15, 6, true, "WS-R");

    /**
     * Builds a DISPLAY numeric item over $ws. len counts all digits, fraction digits included, so
     * S9(5)V99 is len 7 with dec 2.
     */
    private NumericVar num(int offs, int len, int dec, boolean signed, String name) {
        return Factory.getVarDisplayAcu($ws, offs, len, false, Factory.getNumLiteral(0, 1, 0, false),
                null, null, name, false, len, dec, signed, false, false);
    }

    /**
     * Turns a numeric literal string into the CobolNum value that function calls take as an
     * argument.
     */
    private static CobolNum lit(String v) {
        return Factory.getNumLiteral(v, false).num();
    }

    /** COMPUTE WS-R = FUNCTION f(...) */
    private String compute(NumericVar fn) {
        // Moving the result through WS-R fixes it to nine integer and six fraction digits. Its
        // text drops the leading zero, so one half reads .500000, and extra digits are cut, so the
        // square root of 2 shows 1.414213.
        WS_R.set(fn.num(), false, false);
        return WS_R.num().toString();
    }

    @Test
    void dateFunctions() {
        WS_DATE.set(lit("20000101"), false, false);
        WS_INT.set(Functions.integerOfDate(WS_DATE.num()).num(), false, false);
        // Day 1 is 1601-01-01, as checked below, so 2000-01-01 comes out as day 145732.
        assertEquals(145732, WS_INT.integer());
        WS_DATE.set(lit("20240229"), false, false);
        WS_INT.set(Functions.integerOfDate(WS_DATE.num()).num(), false, false);
        assertEquals(154557, WS_INT.integer());
        // The round trip back from the integer proves that the leap day 29 February 2024 is kept.
        WS_DATE.set(Functions.dateOfInteger(WS_INT.num()).num(), false, false);
        assertEquals(20240229, WS_DATE.integer());
        // The day-of-year form is YYYYDDD: 31 days of January plus 29 of February make 29 February
        // day 060.
        assertEquals(2024060, Functions.dayOfInteger(WS_INT.num(), false).integer());
        assertEquals(154557, Functions.integerOfDay(lit("2024060"), false).integer());
        // This is 306 days after day 154557: 2024 has 366 days, minus the 60 up to 29 February,
        // which lands on 31 December.
        assertEquals(20241231, Functions.dateOfInteger(lit("154863")).integer());
        assertEquals(1, Functions.integerOfDate(lit("16010101")).integer());
        assertEquals(16010101, Functions.dateOfInteger(lit("1")).integer());

        // The CURRENT-DATE text is 16 digits of date and time down to hundredths, followed by a
        // sign and the hhmm offset from UTC.
        String now = Functions.currentDate().toString();
        assertTrue(now.matches("\\d{16}[+-]\\d{4}"), now);
        TimeZone tz = TimeZone.getDefault();
        // The offset follows the JVM default time zone. The default is restored in finally so that
        // other tests keep their own zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertTrue(Functions.currentDate().toString().endsWith("-0330"));
        } finally {
            TimeZone.setDefault(tz);
        }
        // Today's date, taken from the same CURRENT-DATE text, must come back unchanged after
        // INTEGER-OF-DATE and then DATE-OF-INTEGER.
        int today = Integer.parseInt(now.substring(0, 8));
        assertEquals(today, Functions.dateOfInteger(Functions.integerOfDate(lit(now.substring(0, 8))).num()).integer());
    }

    @Test
    void stringFunctions() {
        // The 7-character literal is padded with three spaces in X(10), giving "  abc d   ".
        Factory.getStrLiteral("  abc d").moveTo(WS_TEXT);
        Functions.upperCase(WS_TEXT).moveTo(WS_OUT);
        assertEquals("  ABC D   ", WS_OUT.toString());
        Functions.trim(WS_TEXT).moveTo(WS_OUT);
        assertEquals("abc d     ", WS_OUT.toString());
        // The TRIM variants are results, not items. TRAILING keeps the two leading blanks and
        // yields 7 characters; LEADING keeps the three trailing blanks.
        assertEquals("  abc d", Functions.trimr(WS_TEXT).toString());
        assertEquals("abc d   ", Functions.triml(WS_TEXT).toString());
        Functions.reverse(WS_TEXT).moveTo(WS_OUT);
        assertEquals("   d cba  ", WS_OUT.toString());
        // LENGTH of the item counts its padding (10); LENGTH of the trimmed result counts only the
        // 5 remaining characters.
        assertEquals(10, Functions.length(WS_TEXT).integer());
        assertEquals(5, Functions.length(Functions.trim(WS_TEXT)).integer());

        // 01 WS-N1 PIC N(3) VALUE N"日本".  01 WS-N2 PIC N(3) VALUE N"abc".  FUNCTION MAX/MIN stay national
        byte[] $nat = Factory.getMem(12);
        // Each PIC N(3) item takes 6 bytes. The first value has two characters and is padded to
        // three, so MAX and MIN both give a 3-character national result.
        PicN[] nat = { Factory.getVarNational($nat, 0, 6, false, Factory.getStrLiteralN("\u65e5\u672c"), null, null, "WS-N1", false, false),
                Factory.getVarNational($nat, 6, 6, false, Factory.getStrLiteralN("abc"), null, null, "WS-N2", false, false) };
        assertEquals(3, Functions.length(Functions.max(nat)).integer());
        assertEquals(3, Functions.length(Functions.min(nat)).integer());
        assertEquals("abc", Functions.min(nat).toString());
    }

    @Test
    void numval() {
        // Leading and trailing spaces are ignored, and the sign may stand before or after the
        // digits.
        Factory.getStrLiteral("  -12.50 ").moveTo(WS_TEXT);
        assertEquals("-12.500000", compute(Functions.numVal(WS_TEXT)));
        Factory.getStrLiteral("12.5-").moveTo(WS_TEXT);
        assertEquals("-12.500000", compute(Functions.numVal(WS_TEXT)));
        // CR marks the value as negative; the currency sign and the comma grouping are skipped.
        Factory.getStrLiteral("$1,234.5CR").moveTo(WS_TEXT);
        assertEquals("-1234.500000", compute(Functions.numValC(WS_TEXT)));
        Factory.getStrLiteral("#1,234.5").moveTo(WS_TEXT);
        // The second argument names the currency sign to skip in place of the default.
        assertEquals("1234.500000", compute(Functions.numValC(WS_TEXT, Factory.getStrLiteral("#"))));
        // DECIMAL-POINT IS COMMA: the item's pComma swaps the roles of '.' and ','
        PicX dpc = Factory.getVarAlphanum(Factory.getMem(10), 0, 10, false, Factory.getStrLiteral("$1.234,5"), null, null, "WS-DPC", true, false);
        // With the roles of '.' and ',' swapped, "$1.234,5" reads as 1234.5.
        assertEquals("1234.500000", compute(Functions.numValC(dpc)));
    }

    @Test
    void numericAndStatistical() {
        WS_A.set(lit("-8"), false, false);
        WS_B.set(lit("6"), false, false);
        // MOD takes the divisor's sign and REM the dividend's. For -8 and 6, the quotient
        // truncates to -1, so REM is -8+6 = -2; MOD floors to -2, giving -8+12 = 4. Likewise, 10
        // MOD -3 is -2.
        assertEquals("4.000000", compute(Functions.mod(WS_A.num(), WS_B.num())));
        assertEquals("-2.000000", compute(Functions.rem(WS_A.num(), WS_B.num())));
        assertEquals("3.000000", compute(Functions.rem(lit("11"), lit("4"))));
        assertEquals("1.500000", compute(Functions.rem(lit("11.5"), lit("2.5"))));
        assertEquals("-2.000000", compute(Functions.mod(lit("10"), lit("-3"))));
        // 01 WS-D COMP-2 VALUE -7.5: a floating quotient has no scale to cut, REM and MOD must truncate it
        NumericVar wsD = Factory.getVarDouble(Factory.getMem(8), 0, 8, false, Factory.getNumLiteral("-7.5", false), null, null, "WS-D", false, 0, 0, true, false, false);
        // -7.5/2 = -3.75. REM truncates this to -3, leaving -1.5; MOD floors it to -4, leaving
        // 0.5.
        assertEquals("-1.500000", compute(Functions.rem(wsD.num(), lit("2"))));
        assertEquals(".500000", compute(Functions.mod(wsD.num(), lit("2"))));
        // an 18-digit quotient leaves no room for its fraction: INTEGER(arg1 / arg2) must not lose it
        assertEquals(".2", Functions.mod(lit("-99999999999999999.1"), lit("0.3")).num().toString());

        NumericVar[] items = { WS_A, WS_B };
        // MAX and MIN over items compare values: WS-A holds -8 and WS-B holds 6.
        assertEquals("6.000000", compute(Functions.max(items)));
        assertEquals("-8.000000", compute(Functions.min(items)));
        CobolNum[] nums = { lit("3"), lit("1"), lit("4"), lit("1.5") };
        assertEquals("4.000000", compute(Functions.max(nums, false)));
        assertEquals("1.000000", compute(Functions.min(nums, false)));
        // The mean is 9.5/4 = 2.375. The median of the sorted values 1, 1.5, 3, 4 averages the
        // middle pair to 2.25, while an odd count takes the middle value.
        assertEquals("2.375000", compute(Functions.mean(nums, false)));
        assertEquals("2.250000", compute(Functions.median(nums, false)));
        assertEquals("3.000000", compute(Functions.median(new CobolNum[] { lit("5"), lit("3"), lit("1") }, false)));
        assertEquals("1.414213", compute(Functions.sqrt(lit("2"), false)));
        assertEquals("120.000000", compute(Functions.factorial(lit("5"), false)));
        assertEquals("1.000000", compute(Functions.factorial(lit("0"), false)));
        // 22! has 22 digits, too many for WS-R, so it is read from the function's own result.
        assertEquals("1124000727777607680000", Functions.factorial(lit("22"), false).num().toString()); // PIC 9(31) result

        // decimal arguments give decimal results: no binary rounding below the last digit of WS-A
        WS_A.set(Functions.mean(new CobolNum[] { lit("0.1"), lit("0.2"), lit("0.3") }, false).num(), false, false);
        // 0.6/3 comes out exactly as .20 in WS-A's two decimals.
        assertEquals(".20", WS_A.num().toString());
        WS_A.set(Functions.median(new CobolNum[] { lit("0.7"), lit("0.1") }, false).num(), false, false);
        assertEquals(".40", WS_A.num().toString());
        // A single 18-digit argument is its own median, with every digit kept.
        assertEquals("123456789012345678", Functions.median(new CobolNum[] { lit("123456789012345678") }, false).num().toString());

        // Seed 7 starts a sequence that the unseeded call continues. Seeding with 7 again replays
        // both values in the same order.
        double r1 = Functions.random(lit("7")).num().doubleValue();
        double r2 = Functions.random().num().doubleValue();
        assertTrue(r1 >= 0 && r1 < 1 && r2 >= 0 && r2 < 1);
        assertEquals(r1, Functions.random(lit("7")).num().doubleValue());
        assertEquals(r2, Functions.random().num().doubleValue());
    }
}
