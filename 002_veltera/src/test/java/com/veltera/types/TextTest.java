/*
 * Tests for alphanumeric and numeric items laid over one byte buffer from Factory.getMem. They
 * cover table elements reached through at, reference modification through sub and Factory.subMv,
 * INSPECT tallying, replacing and converting, STRING with delimiters, a pointer and overflow, and
 * a window over another block's address. checked turns the runtime's bounds checks on for one
 * block and restores all three flags afterwards. Every out-of-range case is therefore run inside
 * it and asserted with assertError1.
 */
package com.veltera.types;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Factory;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.types_n.MemoryByteArray;
import org.junit.jupiter.api.Test;

/** Table elements by subscript, reference modification, INSPECT and STRING. */
class TextTest {

    /**
     * Wraps a Java string as a literal item, so it can be the source of a move, INSPECT or STRING.
     */
    static PicX lit(String s) {
        return Factory.getStrLiteral(s);
    }

    /** Runs r with the runtime's array and substring checks on (veltera.array_check / substring_check = Y). */
    static void checked(Runnable r) {
        // The three flags are saved first so that the finally block can put them back even when an
        // assertion inside r throws; otherwise later tests would run with the checks still on.
        int a = CobolVar.arrayCheck, s = CobolVar.substringCheck, f = Factory.substringCheck;
        CobolVar.arrayCheck = CobolVar.substringCheck = Factory.substringCheck = 1;
        try {
            r.run();
        } finally {
            CobolVar.arrayCheck = a;
            CobolVar.substringCheck = s;
            Factory.substringCheck = f;
        }
    }

    static void assertError1(Runnable r) {
        // Every out-of-range subscript or reference modification in these tests must fail with
        // runtime error number 1, not merely throw.
        assertEquals(1, assertThrows(VelteraRuntimeException.class, r::run).getErrNum());
    }

    @Test
    void tableElementsBySubscript() {
        byte[] ws = Factory.getMem(24);
        // 01 T. 05 ROW OCCURS 2. 10 EL PIC X(2) VALUE "AB". 10 NU PIC 9(2) OCCURS 2 VALUE 7.
        PicX t = Factory.getVarAlphanum(ws, 0, 12, false, null, null, null, "T", false, false);
        // The arrays follow the layout in the comment above: one ROW is 6 bytes (EL's 2 plus NU's
        // 2 × 2), one NU is 2 bytes, and each OCCURS level has 2 occurrences.
        PicX el = Factory.getVarAlphanum(t, 0, 2, false, lit("AB"), new int[]{6}, new int[]{2}, "EL", false, false);
        NumericVar nu = Factory.getVarDisplayAcu(t, 2, 2, false, Factory.getNumLiteral(7, 2, 0, false),
            new int[]{6, 2}, new int[]{2, 2}, "NU", false, 2, 0, false, false, false);
        // VALUE fills every occurrence: row 1 is bytes 0–5 ("AB0707") and row 2 is bytes 6–11.
        assertEquals("AB0707AB0707", t.toString());
        // EL(2) starts at byte 0 + 6 = 6, so only the second "AB" changes.
        lit("XY").moveTo(el.at(2));
        // NU(2,2) = NU(1,1) + 35 = 7 + 35 = 42. It lies at byte 6 + 2 + 2 = 10, the last two bytes
        // of T.
        nu.at(new int[]{2, 2}).set(nu.at(new int[]{1, 1}).num().add(Factory.getNumLiteral(35, 2, 0, false).num()), false, false);
        assertEquals("AB0707XY0742", t.toString());
        assertEquals("42", nu.at(new int[]{2, 2}).toString());
        checked(() -> {
            // Subscript 3 is beyond OCCURS 2, in the single dimension and in the second dimension
            // alike.
            assertError1(() -> el.at(3));
            assertError1(() -> nu.at(new int[]{1, 3}));
        });
    }

    @Test
    void referenceModification() {
        byte[] ws = Factory.getMem(16);
        PicX g = Factory.getVarAlphanum(ws, 0, 12, false, lit("AB07XY07AB12"), null, null, "G", false, false);
        // Positions are 1-based: start 3, length 4 covers positions 3–6, which hold "07XY".
        assertEquals("07XY", g.sub(3, 4).toString());
        // With no length, the slice runs to the end: positions 11–12.
        assertEquals("12", g.sub(11).toString());
        // The one-byte source is padded with spaces to the slice length of 3. Positions 5–7 become
        // "Q  " and position 8 keeps its '7'.
        lit("Q").moveTo(g.sub(5, 3));                                          // MOVE "Q" TO G(5:3)
        assertEquals("AB07Q  7AB12", g.toString());
        Factory.subMv(lit("-").getBytes(), g, 11, 2, false);                     // MOVE ALL "-" TO G(11:2)
        assertEquals("AB07Q  7AB--", g.toString());
        // A length of 0 with the final true stands for G(9:). That is positions 9–12, which take
        // the four bytes "AB07".
        Factory.subMv(g, 1, 4, false, g, 9, 0, true);                          // MOVE G(1:4) TO G(9:)
        assertEquals("AB07Q  7AB07", g.toString());
        // A source longer than the slice is cut to its length, so only "xy" is moved.
        Factory.subMv("xyz", g, 1, 2, false);
        assertEquals("xy07Q  7AB07", g.toString());
        checked(() -> {
            // Start 0 is below 1, and 11 + 3 − 1 = 13 passes the 12 bytes of G.
            assertError1(() -> g.sub(0, 2));
            assertError1(() -> g.sub(11, 3));
            assertError1(() -> Factory.checkSubString("G", 12, 10, 4));
            assertError1(() -> Factory.subMv("Z", g, 0, 2, false));
            assertError1(() -> Factory.subMv(g, 12, 2, false, g, 1, 2, false));
            assertError1(() -> Factory.subMv(g, 1, 2, false, g, 0, 2, false));  // start 0 of either side is reported too
            assertError1(() -> Factory.subMv(g, 0, 2, false, g, 1, 2, false));
            // G(11:2) to G(1:2) is within bounds, so it must not throw. The two bytes "07" it
            // copies are checked after the block.
            Factory.subMv(g, 11, 2, false, g, 1, 2, false);
        });
        assertEquals("07", g.sub(1, 2).toString());
    }

    @Test
    void inspectTallyingReplacingConverting() {
        byte[] ws = Factory.getMem(16);
        // The 8-byte value is padded with spaces to 10: "AABAXXAB  ".
        PicX x = Factory.getVarAlphanum(ws, 0, 10, false, lit("AABAXXAB"), null, null, "X", false, false);
        NumericVar cnt = Factory.getVarDisplayAcu(ws, 10, 3, false, null, null, null, "CNT", false, 3, 0, false, false, false);
        // A one-element array holding null means the single clause has no BEFORE or AFTER phrase.
        CobolVar[] none = {null};
        cnt.setZero();
        // "AABAXXAB" holds A at positions 1, 2, 4 and 7, so the count is 4.
        x.inspect(cnt, new int[]{CobolVar.INSP_ALL}, new CobolVar[]{lit("A")}, none, none);
        assertEquals(4, cnt.toint());
        // LEADING counts only the run of A at the start, which is 2, so the counter goes from 4 to
        // 6.
        x.inspect(cnt, new int[]{CobolVar.INSP_LEADING}, new CobolVar[]{lit("A")}, none, none);
        assertEquals(6, cnt.toint());                                          // TALLYING adds to the counter
        cnt.setZero();
        x.inspect(cnt, new int[]{CobolVar.INSP_CHARACTERS}, none, new CobolVar[]{lit("X")}, none);
        // The first X is at position 5, so 4 characters come before it.
        assertEquals(4, cnt.toint());                                          // CHARACTERS BEFORE INITIAL "X"
        cnt.setZero();
        // After the first B (position 3) the rest is "AXXAB  ", which holds 2 A's.
        x.inspectByte(cnt, new int[]{CobolVar.INSP_ALL}, new CobolVar[]{lit("A")}, none, new CobolVar[]{lit("B")}, null);
        assertEquals(2, cnt.toint());                                          // ALL "A" AFTER INITIAL "B"
        // Only the A's before the first X are replaced, so the A at position 7 stays.
        x.inspect(new int[]{CobolVar.INSP_ALL}, new CobolVar[]{lit("A")}, new CobolVar[]{lit("z")}, new CobolVar[]{lit("X")}, none);
        assertEquals("zzBzXXAB  ", x.toString());
        // The "AB" at positions 2–3 was already changed, so FIRST replaces the one at positions
        // 7–8.
        x.inspect(new int[]{CobolVar.INSP_FIRST}, new CobolVar[]{lit("AB")}, new CobolVar[]{lit("ab")}, none, none);
        assertEquals("zzBzXXab  ", x.toString());
        x.inspect(new int[]{CobolVar.INSP_LEADING}, new CobolVar[]{lit("z")}, new CobolVar[]{lit("0")}, none, none);
        assertEquals("00BzXXab  ", x.toString());
        // Every character after the first X (positions 6–10, trailing spaces included) becomes
        // '#'.
        x.inspect(new int[]{CobolVar.INSP_CHARACTERS}, none, new CobolVar[]{lit("#")}, none, new CobolVar[]{lit("X")});
        assertEquals("00BzX#####", x.toString());
        // Each character of the first string maps to the one at the same place in the second: X→x
        // and #→-.
        x.inspect(lit("X#"), lit("x-"), null, null);                           // CONVERTING "X#" TO "x-"
        assertEquals("00Bzx-----", x.toString());
    }

    @Test
    void stringWithDelimitersPointerAndOverflow() {
        byte[] ws = Factory.getMem(32);
        // T is filled with asterisks so that the bytes STRING leaves untouched can be seen.
        PicX t = Factory.getVarAlphanum(ws, 0, 12, false, lit("************"), null, null, "T", false, false);
        PicX f1 = Factory.getVarAlphanum(ws, 12, 6, false, lit("JOHN"), null, null, "F1", false, false);
        PicX f2 = Factory.getVarAlphanum(ws, 18, 6, false, lit("SMITH"), null, null, "F2", false, false);
        NumericVar ptr = Factory.getVarDisplayAcu(ws, 24, 2, false, Factory.getNumLiteral(1, 1, 0, false), null, null, "PTR", false, 2, 0, false, false, false);
        CobolVar sp = Factory.getFigurativeSpace();
        // STRING F1 DELIMITED BY SPACE "," DELIMITED BY SIZE F2 DELIMITED BY SPACE INTO T WITH POINTER PTR
        assertFalse(t.string(new CobolVar[]{f1, lit(","), f2}, new CobolVar[]{sp, null, sp}, new boolean[3], ptr));
        assertEquals("JOHN,SMITH**", t.toString());                            // the rest of T is left as it was
        // 4 + 1 + 5 = 10 bytes were written starting at 1, so the pointer moves to 11.
        assertEquals(11, ptr.toint());
        // From position 11 only 2 bytes remain. "JO" is written, the rest does not fit, and string
        // returns true for overflow.
        assertTrue(t.string(new CobolVar[]{f1}, new CobolVar[]{null}, new boolean[1], ptr));   // ON OVERFLOW
        assertEquals("JOHN,SMITHJO", t.toString());
        assertEquals(13, ptr.toint());
        lit("************").moveTo(t);
        // "JOHN" stops before its "H" and "SMITH" before its "I". With a null pointer the writing
        // starts at position 1, giving "JOSM".
        assertFalse(t.stringByte(new CobolVar[]{f1, f2}, new CobolVar[]{lit("H"), lit("I")}, new boolean[2], null));
        assertEquals("JOSM********", t.toString());
    }

    @Test
    void memoryWindowByAddressShowsOnlyItsBytes() {
        MemoryByteArray block = new MemoryByteArray(), window = new MemoryByteArray();
        block.init("ABCDEFGH".getBytes(), false);
        // The window covers the block's first 3 bytes by address and shows nothing beyond them.
        window.init(block.getBaseAddress(), 3, false);
        assertEquals("ABC", window.toString());
    }
}
