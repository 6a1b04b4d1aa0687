/*
 * Reruns FileTest's indexed-file tests with the index engine property set to vision. It then
 * checks that vision4j can read a file written this way, that an @host: name works through
 * vconnector, and that transactions behave alike on the jisam and vision engines. Each test sets
 * the engine before it runs, and both engine properties are cleared after it.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.*;

import com.cymevel.vision4j.file.FileTable;
import com.cymevel.vision4j.file.VisionFactory;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.types.CobolVar;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * FileTest's indexed-file jobs again with veltera.file.index=vision (the sequential, line
 * sequential and relative ones use no indexed engine), the file vision4j then reads; and
 * transactions on each indexed engine; an @host: name on vconnector.
 */
class VisionFileTest extends FileTest {
    /**
     * This runs before every inherited and local test, so the inherited indexed tests use vision.
     */
    @BeforeEach
    void vision() {
        Config.setProperty(".file.index", "vision");
    }

    @AfterEach
    void jisam() {
        // Both the global setting and the CUST-specific setting used by the vconnector test are
        // removed.
        Config.unsetProperty(".file.index");
        Config.unsetProperty(".file.index.cust");
    }

    /**
     * The sequential, line sequential and relative tests get empty bodies, since they would only
     * repeat FileTest.
     */
    @Override
    void sequentialWritesExtendsAndReadsToEnd() {
    }

    @Override
    void lineSequentialWritesTrimmedLinesAndReadsThemPadded() {
    }

    @Override
    void relativeByKeyStartRewriteDelete() {
    }

    /** The records in key order, read from an INPUT open. */
    String all(CobolFile f) {
        // This opens whatever name PATH last held, reads by primary key until the status is not
        // 00, and closes the file again.
        f.open(path, 1, 0);
        StringBuilder got = new StringBuilder();
        while (st(f, () -> f.readNext(false, null)).equals("00"))
            got.append(id.toString()).append(nm.toString().trim()).append(' ');
        f.close();
        return got.toString();
    }

    @Test
    void startRelationsAndTheFileVision4jOpens() {
        CobolFile f = indexed();
        f.open(path("cust"), 2, 0);
        put(f, "000002", "SMITH");
        put(f, "000001", "JONES");
        put(f, "000003", "ADAMS");
        f.close();
        f.open(path, 6, 0);                                                         // EXTEND
        put(f, "000004", "BAKER");
        f.close();
        f.open(path, 1, 0);
        CobolVar[] byId = {id};
        // Each pair is a relation code and the ID that READ NEXT should return: 5 (=) gives
        // 000002, 8 (<) gives 000001, 9 (<=) gives 000002.
        for (int[] rel : new int[][] {{5, 2}, {8, 1}, {9, 2}}) {                  // =, <, <= "000002"
            id.set("000002");
            f.start(byId, rel[0], 0);
            f.readNext(false, null);
            assertEquals("00000" + rel[1], id.toString());
        }
        id.set("000009");
        assertEquals("23", st(f, () -> f.start(byId, 5, 0)));
        // Relation 0 is FIRST, here on NM, so ADAMS comes first.
        f.start(new CobolVar[] {nm}, 0, 0);                                         // FIRST by name
        f.readNext(false, null);
        assertEquals("ADAMS", nm.toString().trim());
        f.close();

        VisionFactory vf = new VisionFactory(new com.cymevel.vision4j.file.Config(), new FileTable(4));
        // PATH is blank-padded to 120 bytes, so it is trimmed before vision4j opens it. next
        // returns 20 for each record in primary-key order, and errno 8 is expected once it stops.
        int h = vf.open(path.toString().trim(), 0);
        byte[] r = new byte[20];
        StringBuilder got = new StringBuilder();
        while (vf.next(h, r) == 20)
            got.append(new String(r, 0, 6)).append(' ');
        assertEquals("000001 000002 000003 000004 ", got.toString());
        assertEquals(8, vf.getErrno());
        assertTrue(vf.close(h, null));
    }

    @Test
    void vconnectorServesAnAtHostNameFromThisMachine() {
        Config.setProperty(".file.index.cust", "vconnector");                   // BaseFile leaves @ names to it
        CobolFile f = indexed();
        // The @localhost: prefix routes the open through vconnector to the file in the temp
        // directory, which appears on disk as cust.vix.
        path.set("@localhost:" + dir.resolve("cust"));
        f.open(path, 2, 0);
        put(f, "000001", "ANN");
        f.close();
        assertEquals("000001ANN ", all(f));
        assertTrue(Files.exists(dir.resolve("cust.vix")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jisam", "vision"})
    void rollbackUndoesWhatCommitKeepsAndLocksHoldTillTheEnd(String engine) {
        // For this run, the engine given by the parameter replaces the one set by the @BeforeEach.
        Config.setProperty(".file.index", engine);
        CobolFile f = indexed(), other = indexed();
        f.open(path("cust"), 2, 0);
        put(f, "000001", "ANN");
        put(f, "000002", "BOB");
        Factory.beginTrans();
        put(f, "000009", "ZED");
        // Rolling back on an OUTPUT open drops 000009, so the first pass of the loop starts from
        // 000001 and 000002 only.
        Factory.rollback();                                        // on OUTPUT too
        f.close();
        other.open(path, 3, 0);
        CobolVar[] byId = {id};
        // Rollback runs first so that the commit pass starts again from ANN and BOB; in the other
        // order, the WRITE of 000003 would meet an existing key.
        for (boolean commit : new boolean[] {false, true}) {
            f.open(path, 3, 0);
            Factory.beginTrans();
            put(f, "000003", "CID");
            id.set("000001");
            f.readKey(byId, true, null);
            nm.set("ANNA");
            f.rewrite(false, 20);                                  // would release its lock
            id.set("000002");
            f.delete();
            f.unlock();
            // Locks taken inside the transaction outlast the REWRITE, the UNLOCK and the CLOSE, so
            // other gets 99 until commit or rollback ends the transaction.
            f.close();                                             // waits for the end
            id.set("000001");
            assertEquals("99", st(other, () -> other.readKey(byId, true, null)));
            if (commit)
                Factory.commit(0);
            else
                Factory.rollback();
            id.set("000001");
            assertEquals("00", st(other, () -> other.readKey(byId, true, null)));
            other.unlock();
            // Rollback restores ANN and BOB and drops CID; commit keeps ANNA and CID and the
            // deletion of 000002.
            assertEquals(commit ? "000001ANNA 000003CID " : "000001ANN 000002BOB ", all(f));
        }
        other.close();
    }
}
