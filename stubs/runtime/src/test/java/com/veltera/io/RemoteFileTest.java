package com.veltera.io;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Factory;
import com.veltera.types.CobolVar;
import com.veltera.types.PicX;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A program that names its files isf://localhost:path: FD record 01 REC (ID X(6), NM X(14)). */
class RemoteFileTest {
    @TempDir Path dir;

    final byte[] ws = Factory.getMem(20 + 120);
    final PicX rec = Factory.getVarAlphanum(ws, 0, 20, false, null, null, null, "REC", false, false);
    final PicX id = Factory.getVarAlphanum(rec, 0, 6, false, null, null, null, "ID", false, false);
    final PicX nm = Factory.getVarAlphanum(rec, 6, 14, false, null, null, null, "NM", false, false);
    final PicX path = Factory.getVarAlphanum(ws, 20, 120, false, null, null, null, "PATH", false, false);

    /** Writes two records, then reads them back in order. */
    String writeAndReadBack(CobolFile f) {
        f.open(path, 2, 0);
        id.set("000002");
        nm.set("BOB");
        f.write(false, 20);
        id.set("000001");
        nm.set("ANN");
        f.write(false, 20);
        f.close();
        f.open(path, 1, 0);
        StringBuilder got = new StringBuilder();
        try {
            for (;;) {
                f.readNext(false, null);
                got.append(id.toString()).append(nm.toString().trim()).append(' ');
            }
        } catch (AtEndException e) {
            f.close();
        }
        return got.toString();
    }

    @Test
    void isfFilesAreServedFromThisMachineByTheirKindsEngine() throws Exception {
        path.set("isf://localhost:" + dir.resolve("cust"));
        CobolFile f = Factory.getFileIndexed("CUST", 20, rec, 0, false, 3).key(new CobolVar[] {id}, false);
        assertEquals("000001ANN 000002BOB ", writeAndReadBack(f));
        assertTrue(Files.exists(dir.resolve("cust")));
        path.set("isf://localhost:10997:" + dir.resolve("seq.dat"));
        CobolFile s = Factory.getFileSequential("SEQ", 20, rec, 0, false);
        assertEquals("000002BOB 000001ANN ", writeAndReadBack(s));
        assertEquals(40, Files.size(dir.resolve("seq.dat")));
    }
}
