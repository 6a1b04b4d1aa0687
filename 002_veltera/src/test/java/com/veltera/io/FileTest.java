/*
 * Drives sequential, line sequential, relative and indexed files through Factory and the CobolFile
 * verbs, checking record contents and the two-character FILE STATUS after each verb. REC with its
 * ID and NM fields, FS, PATH and the relative key RK all sit in one working-storage byte array, so
 * every file a test opens reads into and writes from the same 20-byte record area. The helper st
 * runs one verb, absorbs the CobolIOException a failing verb raises, and copies the file's status
 * into FS. The helper put fills ID and NM and then writes the record. Open modes used here are 1
 * INPUT, 2 OUTPUT, 3 I-O and 6 EXTEND, and a third argument of 1 means WITH EXCLUSIVE.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Factory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * COBOL files as a compiled program uses them: FD record 01 REC (ID X(6), NM X(14)), built through
 * Factory.getFile*, the verbs of CobolFile, and a FILE STATUS item FS PIC XX moved from the file
 * after each verb (INVALID KEY / AT END / errors arrive as CobolIOException).
 */
class FileTest {
    /**
     * JUnit supplies a fresh temporary directory per test, and path(...) resolves every file name
     * inside it, so tests never see each other's files.
     */
    @TempDir Path dir;

    /**
     * The array is 146 bytes: REC at 0 to 19, FS at 20 to 21, PATH at 22 to 141 and RK at 142 to
     * 145, matching the offsets passed below.
     */
    final byte[] ws = Factory.getMem(20 + 2 + 120 + 4);
    final PicX rec = Factory.getVarAlphanum(ws, 0, 20, false, null, null, null, "REC", false, false);
    /**
     * ID and NM are declared on REC rather than on ws, so they overlay bytes 0 to 5 and 6 to 19 of
     * the record and change whenever a READ fills REC.
     */
    final PicX id = Factory.getVarAlphanum(rec, 0, 6, false, null, null, null, "ID", false, false);
    final PicX nm = Factory.getVarAlphanum(rec, 6, 14, false, null, null, null, "NM", false, false);
    final PicX fs = Factory.getVarAlphanum(ws, 20, 2, false, null, null, null, "FS", false, false);
    final PicX path = Factory.getVarAlphanum(ws, 22, 120, false, null, null, null, "PATH", false, false);
    /**
     * RK is a four-digit display numeric with no decimals, used as the RELATIVE KEY of the
     * relative files.
     */
    final NumericVar rk = Factory.getVarDisplayAcu(ws, 142, 4, false, null, null, null, "RK", false, 4, 0, false, false, false);

    /** Runs one verb and returns FILE STATUS. */
    String st(CobolFile f, Runnable verb) {
        // Only CobolIOException is caught, and the assertSame checks that the file kept that same
        // object as its last exception; any other exception still fails the test. The status is
        // copied even when nothing was thrown, so non-error codes such as 05 come back too.
        try {
            verb.run();
        } catch (CobolIOException e) {
            assertSame(e, f.getLastException());
        }
        fs.set(f.getFileStatus());
        return fs.toString();
    }

    /**
     * The name is resolved inside the temp directory and kept in PATH; later opens pass the same
     * PATH item so they reach that file again.
     */
    PicX path(String name) {
        path.set(dir.resolve(name).toString());
        return path;
    }

    /**
     * Both fields are set first because WRITE takes its data from REC, which they overlay.
     */
    void put(CobolFile f, String i, String n) {
        id.set(i);
        nm.set(n);
        f.write(false, 20);
    }

    /**
     * The primary key ID allows no duplicates (false), and the alternate key NM allows them
     * (true).
     */
    CobolFile indexed() {
        return Factory.getFileIndexed("CUST", 20, rec, 0, false, 3)
                .key(new CobolVar[] {id}, false).key(new CobolVar[] {nm}, true);
    }

    @Test
    void sequentialWritesExtendsAndReadsToEnd() {
        // A minimum record size of 10 lets the later 10-byte write produce a short record.
        CobolFile f = Factory.getFileSequential("SEQ", 20, rec, 10, false);  // RECORD 10 TO 20
        f.open(path("seq.dat"), 2, 0);
        put(f, "000001", "ANN");
        nm.set("BOB");
        id.set("000002");
        // Only the first 10 bytes of REC are written, ID "000002" and "BOB " of NM, which still
        // reads back as 000002BOB after trimming.
        f.write(false, 10);                                               // a short last record
        f.close();
        // EXTEND appends the third record after the two written under OUTPUT.
        f.open(path, 6, 0);
        put(f, "000003", "CID");
        f.close();
        f.open(path, 1, 0);
        StringBuilder got = new StringBuilder();
        // The loop stops at the first status other than "00", expected to be "10" AT END; each
        // accepted record adds its trimmed ID and NM.
        while (st(f, () -> f.readNext(false, null)).equals("00"))
            got.append(id.toString().trim()).append(nm.toString().trim()).append(' ');
        assertEquals("000001ANN 000002BOB 000003CID ", got.toString());  // EXTEND after it kept the slots
        assertEquals("10", fs.toString());
        // Another READ after AT END is a sequence error, 46, not a second 10.
        assertEquals("46", st(f, () -> f.readNext(false, null)));        // READ after AT END
        f.close();
        // A successful CLOSE sets the status back to 00 after the 46.
        assertEquals("00", f.getFileStatus());
    }

    @Test
    void lineSequentialWritesTrimmedLinesAndReadsThemPadded() throws Exception {
        CobolFile f = Factory.getFileLineSeq("LS", 20, rec, 0, false);
        f.open(path("ls.txt"), 2, 0);
        put(f, "AB", "");
        put(f, "CD", "E F");
        f.close();
        // Trailing blanks are dropped on write: "AB" plus 18 blanks becomes "AB", and "CD" padded
        // to the six-character ID keeps its four inner blanks before "E F".
        assertEquals("AB\nCD    E F\n", Files.readString(dir.resolve("ls.txt")));
        f.open(path, 1, 0);
        f.readNext(false, null);
        // Reading pads the short line back out to the full 20 characters of REC.
        assertEquals("AB                  ", rec.toString());
        f.readNext(false, null);
        assertEquals("E F", nm.toString().trim());
        assertEquals("10", st(f, () -> f.readNext(false, null)));
        f.close();
    }

    @Test
    void relativeByKeyStartRewriteDelete() {
        CobolFile f = Factory.getFileRelative("REL", 20, rec, 0, false, 3).relativeKey(rk);
        f.open(path("rel.dat"), 2, 0);
        // Slots 1, 2 and 5 are filled, leaving 3 and 4 empty for the not-found and START checks.
        for (int n : new int[] {1, 2, 5}) {
            rk.set(n);
            put(f, "00000" + n, "R" + n);
        }
        f.close();
        f.open(path, 3, 0);
        rk.set(2);
        f.readKey(null, false, null);
        assertEquals("R2", nm.toString().trim());
        rk.set(3);
        // Slot 3 was never written, so a keyed READ gives 23.
        assertEquals("23", st(f, () -> f.readKey(null, false, null)));   // empty slot
        rk.set(3);
        // Relation 7 is >=; slots 3 and 4 are empty, so the next READ lands on slot 5 and sets RK
        // to 5.
        f.start(null, 7, 0);                                              // START KEY >= 3
        f.readNext(false, null);
        assertEquals("R5", nm.toString().trim());
        assertEquals(5, rk.toint());
        nm.set("R5X");
        // REWRITE replaces the record just read in slot 5, with NM now "R5X".
        f.rewrite(false, 20);
        rk.set(2);
        // DELETE removes the slot that RK names, here 2, without a prior READ.
        f.delete();
        assertEquals("23", st(f, () -> f.readKey(null, false, null)));   // deleted
        rk.set(2);
        // After its deletion, slot 2 takes a new WRITE, while slot 1 still holds a record and
        // gives 22.
        assertEquals("00", st(f, () -> put(f, "000002", "NEW")));          // a freed slot is reused
        rk.set(1);
        assertEquals("22", st(f, () -> put(f, "000001", "AGAIN")));       // slot in use
        f.close();
        // Reopening for INPUT shows that the REWRITE reached the file.
        f.open(path, 1, 0);
        rk.set(5);
        f.readKey(null, false, null);
        assertEquals("R5X", nm.toString().trim());
        f.close();
    }

    @Test
    void relativeReadPreviousOverDeletedRecordsIsAtEnd() {
        CobolFile f = Factory.getFileRelative("REL", 20, rec, 0, false, 3).relativeKey(rk);
        f.open(path("rel.dat"), 2, 0);
        for (int n : new int[] {1, 2}) {
            rk.set(n);
            put(f, "00000" + n, "R" + n);
        }
        f.close();
        f.open(path, 3, 0);
        // Deleting slot 1 leaves slot 2 as the only live record.
        rk.set(1);
        f.delete();
        rk.set(2);
        f.readKey(null, false, null);
        assertEquals("10", st(f, () -> f.readPrev(false, null)));        // only a deleted record before 2
        f.close();
    }

    @Test
    void indexedAlternateDuplicatesNextPrevious() {
        CobolFile f = indexed();
        f.open(path("cust"), 2, 0);
        put(f, "000003", "SMITH");
        put(f, "000001", "JONES");
        put(f, "000002", "SMITH");                                        // alternate WITH DUPLICATES
        assertEquals("22", st(f, () -> put(f, "000001", "OTHER")));       // primary twice
        f.close();
        f.open(path, 3, 0);
        id.set("000002");
        f.readKey(new CobolVar[] {id}, false, null);
        assertEquals("SMITH", nm.toString().trim());
        nm.set("SMITH");
        // Reading by NM makes it the key of reference, so READ NEXT walks the SMITH duplicates:
        // 000003, then 000002, then AT END, then 46.
        f.readKey(new CobolVar[] {nm}, false, null);                      // first duplicate in write order
        assertEquals("000003", id.toString());
        f.readNext(false, null);
        assertEquals("000002", id.toString());                            // next duplicate
        assertEquals("10", st(f, () -> f.readNext(false, null)));
        assertEquals("46", st(f, () -> f.readNext(false, null)));
        nm.set("K");
        // JONES sorts before "K", so the first record at or above it is the earlier-written SMITH,
        // 000003, and READ PREVIOUS from there returns JONES.
        f.start(new CobolVar[] {nm}, 7, 0);                               // alternate key >= "K"
        f.readNext(false, null);
        assertEquals("000003", id.toString());
        f.readPrev(false, null);
        assertEquals("JONES", nm.toString().trim());
        id.set("000002");
        // Relation 6 is >, so ID 000002 positions on 000003, which REWRITE then changes to SMYTHE,
        // moving its alternate key.
        f.start(new CobolVar[] {id}, 6, 0);                               // primary key > 2
        f.readNext(false, null);
        assertEquals("000003", id.toString());
        nm.set("SMYTHE");
        f.rewrite(false, 20);
        id.set("000001");
        // DELETE uses the primary key now in ID, 000001; after it, both the keyed READ and a
        // second DELETE give 23.
        f.delete();
        assertEquals("23", st(f, () -> f.readKey(new CobolVar[] {id}, false, null)));
        assertEquals("23", st(f, () -> f.delete()));
        // Relation 1 is LAST, so READ PREVIOUS returns 000003, then 000002, then AT END because
        // 000001 is gone.
        f.start(new CobolVar[] {id}, 1, 0);                               // LAST
        f.readPrev(false, null);
        assertEquals("SMYTHE", nm.toString().trim());
        f.readPrev(false, null);
        assertEquals("000002", id.toString());
        assertEquals("10", st(f, () -> f.readPrev(false, null)));
        f.close();
        f.open(path, 1, 0);                                               // indexes rebuilt from the file
        StringBuilder got = new StringBuilder();
        while (st(f, () -> f.readNext(false, null)).equals("00"))
            got.append(id.toString()).append(nm.toString().trim()).append(' ');
        assertEquals("000002SMITH 000003SMYTHE ", got.toString());
        f.close();
        f.deleteFile(path);                                               // DELETE FILE
        assertFalse(Files.exists(dir.resolve("cust")));
    }

    @Test
    void openModeAndSequenceErrors() {
        CobolFile f = Factory.getFileSequential("SEQ", 20, rec, 0, false);
        // A missing file that is not OPTIONAL fails with 35 and stays closed, so the CLOSE and
        // READ that follow are sequence errors 42 and 47.
        assertEquals("35", st(f, () -> f.open(path("none.dat"), 1, 0)));  // missing, not OPTIONAL
        assertFalse(f.isOpen());
        assertEquals("42", st(f, () -> f.close()));                       // CLOSE a closed file
        assertEquals("47", st(f, () -> f.readNext(false, null)));         // READ a closed file
        f.open(path("seq.dat"), 2, 0);
        // These failing verbs leave the file open in its mode, which is why the WRITE after them
        // succeeds under OUTPUT.
        assertEquals("41", st(f, () -> f.open(path, 2, 0)));              // OPEN an open file
        assertEquals("47", st(f, () -> f.readNext(false, null)));         // READ on OUTPUT
        put(f, "000001", "ANN");
        f.close();
        f.open(path, 1, 0);
        assertEquals("48", st(f, () -> put(f, "000002", "BOB")));          // WRITE on INPUT
        assertEquals("49", st(f, () -> f.rewrite(false, 20)));            // REWRITE on INPUT
        assertEquals("49", st(f, () -> f.delete()));                      // DELETE on INPUT
        f.close();
        f.open(path, 3, 0);
        // In I-O mode REWRITE needs a successful READ first, so here it gives 43.
        assertEquals("43", st(f, () -> f.rewrite(false, 20)));            // REWRITE without a READ
        f.close();

        // A last argument of true makes the file OPTIONAL: a missing INPUT file opens with 05, and
        // its first READ is AT END.
        CobolFile o = Factory.getFileSequential("OPT", 20, rec, 0, true);
        assertEquals("05", st(o, () -> o.open(path("opt.dat"), 1, 0)));  // OPTIONAL input missing
        assertEquals("10", st(o, () -> o.readNext(false, null)));
        o.close();
        CobolFile x = Factory.getFileIndexed("OPTX", 20, rec, 0, true, 3).key(new CobolVar[] {id}, false);
        assertEquals("05", st(x, () -> x.open(path("optx"), 3, 0)));     // OPTIONAL I-O missing: created
        put(x, "000001", "ANN");
        x.close();
        assertTrue(Files.exists(dir.resolve("optx")));

        CobolFile k = indexed();
        // This creates CUST with 20-byte records and two keys, the layout that the next two
        // declarations contradict.
        k.open(path("cust"), 2, 0);
        k.close();
        CobolFile shorter = Factory.getFileIndexed("CUST", 18, rec, 0, false, 3)
                .key(new CobolVar[] {id}, false).key(new CobolVar[] {nm}, true);
        // A declaration with 18-byte records gets 39 with extended status 02, and one that lists
        // only the primary key gets 39 with extended status 04.
        assertEquals("39", st(shorter, () -> shorter.open(path, 1, 0)));  // record size differs
        assertEquals("02", shorter.getExtendedStatus());
        CobolFile oneKey = Factory.getFileIndexed("CUST", 20, rec, 0, false, 3).key(new CobolVar[] {id}, false);
        assertEquals("39", st(oneKey, () -> oneKey.open(path, 1, 0)));    // fewer keys than the file
        assertEquals("04", oneKey.getExtendedStatus());
        assertFalse(oneKey.isOpen());
    }

    @Test
    void recordLocksAndExclusiveOpens() {
        // Two file objects on the same path act as two users, and both read into the same REC.
        CobolFile a = indexed(), b = indexed();
        a.open(path("cust"), 2, 0);
        put(a, "000001", "ANN");
        a.close();
        a.open(path, 3, 0);
        b.open(path, 3, 0);
        id.set("000001");
        // A second argument of true is WITH LOCK; while a holds the record, b's locking READ and
        // its REWRITE both get 99.
        a.readKey(new CobolVar[] {id}, true, null);                      // READ WITH LOCK
        assertEquals("99", st(b, () -> b.readKey(new CobolVar[] {id}, true, null)));
        assertEquals("99", st(b, () -> b.rewrite(false, 20)));
        // a's REWRITE frees the lock, so b can now lock the record, and a gets 99 until b unlocks.
        a.rewrite(false, 20);                                             // REWRITE releases the lock
        assertEquals("00", st(b, () -> b.readKey(new CobolVar[] {id}, true, null)));
        assertEquals("99", st(a, () -> a.readKey(new CobolVar[] {id}, true, null)));
        b.unlock();
        assertEquals("00", st(a, () -> a.readKey(new CobolVar[] {id}, true, null)));
        b.close();
        a.close();
        // While a holds the file WITH EXCLUSIVE, b's open fails with 93 both as exclusive I-O and
        // as plain OUTPUT, leaving b closed.
        a.open(path, 3, 1);                                               // WITH EXCLUSIVE
        assertEquals("93", st(b, () -> b.open(path, 3, 1)));
        assertEquals("93", st(b, () -> b.open(path, 2, 0)));
        assertFalse(b.isOpen());
        a.close();

        // The same lock and exclusive-open checks are repeated on a relative file, keyed by slot 1
        // through RK.
        CobolFile r = Factory.getFileRelative("REL", 20, rec, 0, false, 3).relativeKey(rk);
        CobolFile s = Factory.getFileRelative("REL", 20, rec, 0, false, 3).relativeKey(rk);
        r.open(path("rel.dat"), 2, 0);
        rk.set(1);
        put(r, "000001", "ANN");
        r.close();
        r.open(path, 3, 0);
        s.open(path, 3, 0);
        // RK is set again before each verb because every relative verb on either file goes through
        // the one RK item.
        rk.set(1);
        r.readKey(null, true, null);
        rk.set(1);
        assertEquals("99", st(s, () -> s.readKey(null, true, null)));
        r.rewrite(false, 20);
        rk.set(1);
        assertEquals("00", st(s, () -> s.readKey(null, true, null)));
        s.close();
        r.close();
        r.open(path, 3, 1);
        assertEquals("93", st(s, () -> s.open(path, 3, 1)));
        assertEquals("93", st(s, () -> s.open(path, 2, 0)));
        r.close();
    }
}
