package com.veltera.so;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.CallOverflowException;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CALL of C routines as a compiled program makes it:
 *   01 WS-TEXT PIC X(10). 01 WS-NUM PIC 9(3) VALUE 21.
 *   CALL "strlen" USING WS-TEXT. CALL "sprintf" USING WS-TEXT "%d-%s" BY VALUE WS-NUM "XY".
 *   CALL "tnlib". CALL "tn_twice" USING BY VALUE WS-NUM. CANCEL "tnlib".
 */
class DynamicCallTest {
    private final byte[] $ws = Factory.getMem(13);
    private final PicX WS_TEXT = Factory.getVarAlphanum($ws, 0, 10, false, null, null, null, "WS-TEXT", false, false);
    private final NumericVar WS_NUM = Factory.getVarDisplayAcu($ws, 10, 3, false,
            Factory.getNumLiteral(21, 2, 0, false), null, null, "WS-NUM", false, 3, 0, false, false, false);

    @Test
    void cLibraryRoutine() {
        Factory.getStrLiteral("HELLO").moveTo(WS_TEXT);
        $ws[5] = 0; // MOVE LOW-VALUE TO WS-TEXT(6:1)
        assertEquals(5, Factory.call("strlen", null, new Object[] {WS_TEXT}));
        assertEquals(5, Factory.call("sprintf", null, new Object[] {WS_TEXT, "%d-%s", WS_NUM.byVal(), "XY"}));
        assertEquals("21-XY\0    ", WS_TEXT.toString());
    }

    @Test
    void ownLibrary(@TempDir Path dir) throws Exception {
        Path src = Path.of(getClass().getResource("tntwice.c").toURI());
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", dir.resolve("libtnlib.so").toString(),
                src.toString()).inheritIO().start().waitFor());
        Config.setProperty(".code_prefix", dir.toString());
        try {
            assertNull(Factory.call("tnlib", null, new Object[0]));
            assertEquals(42, Factory.call("tn_twice", null, new Object[] {WS_NUM.byVal()}));
            assertTrue(Factory.unloadNative("tnlib"));
            assertEquals("JAVA", Factory.call("tn_twice", null, new Object[] {WS_NUM}));
            assertThrows(CallOverflowException.class, () -> Factory.call("tn-nope", null, new Object[0]));
        } finally {
            Config.unsetProperty(".code_prefix");
        }
    }
}
