/*
 * Runs VisionFactory end to end in a JUnit temp directory: each test builds files through make and
 * filled, drives them with open, write, read, start, next, previous, rewrite, delete, info, rename
 * and remove, and checks each return value together with the errno left by getErrno. Two factories
 * given one FileTable act as two users of the same file, which is how record locks and exclusive
 * opens are checked.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.internals.KeyInfo;
import com.cymevel.vision4j.file.internals.LogicalAttributes;
import com.cymevel.vision4j.file.internals.PhysicalAttributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Drives VisionFactory as a caller does. Key 0: bytes 0..7, unique; key 1: bytes 8..11, duplicates. */
class VisionFactoryTest {
    @TempDir
    Path dir;

    /**
     * Shared receive buffer for walk; 60 is the largest record size make declares, so any record
     * fits.
     */
    private final byte[] b = new byte[60];

    /**
     * Sets the version on a fresh Config; handing the same FileTable to two factories makes them
     * see each other's opens and locks.
     */
    private static VisionFactory factory(int version, FileTable table) {
        Config config = new Config();
        config.V_VERSION.set(version);
        return new VisionFactory(config, table);
    }

    /**
     * Builds len bytes: the key as 8 zero-padded digits, the alternate key left-justified in 4
     * bytes, then '.' filler. Example: rec(3, "ODD", 30) gives "00000003ODD " followed by 18 dots;
     * rec(4, "", 30) leaves four spaces as the alternate key.
     */
    private static byte[] rec(int key, String alt, int len) {
        byte[] r = new byte[60];
        Arrays.fill(r, (byte) '.');
        byte[] s = String.format("%08d%-4s", key, alt).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, r, 0, s.length);
        return Arrays.copyOf(r, len);
    }

    /**
     * Decodes only the first len bytes, so bytes left in the shared buffer by a longer earlier
     * record are ignored.
     */
    private static String str(byte[] r, int len) {
        return new String(r, 0, len, StandardCharsets.US_ASCII);
    }

    private String make(VisionFactory f, String name) {
        String p = dir.resolve(name).toString();
        // The 20 and 60 come back from info(-1) as the minimum and maximum record sizes; a write
        // shorter than 20 fails with errno 2.
        assertTrue(f.make(p, new PhysicalAttributes(1, 2, 1), new LogicalAttributes(20, 60,
                new KeyInfo[]{new KeyInfo(false, 0, 8), new KeyInfo(true, 8, 4)}, 0), null));
        assertEquals(0, f.getErrno());
        return p;
    }

    /** Makes a file holding keys 1..5, alternate key ODD/EVEN, 30 bytes each; returns an I-O handle. */
    private int filled(VisionFactory f, String name) {
        int id = f.open(make(f, name), 2);
        assertTrue(id > 0);
        // Writes out of key order, so any ordered result later comes from the index; among
        // duplicate alternate keys, ODD holds 5, 1, 3 and EVEN holds 2, 4 in that write order.
        for (int k : new int[]{5, 1, 3, 2, 4}) {
            assertTrue(f.write(id, rec(k, k % 2 == 0 ? "EVEN" : "ODD", 30), 30, null));
        }
        return id;
    }

    /** Reads on with next (or previous) to the end of file; returns the primary keys read. */
    private String walk(VisionFactory f, int id, boolean forward) {
        StringBuilder sb = new StringBuilder();
        // next and previous return the record length, 30 here, while records remain, and 0 once
        // they run out.
        while ((forward ? f.next(id, b) : f.previous(id, b)) > 0) {
            // Appends the key as a number plus byte 8, the first letter of the alternate key: key
            // 3 with ODD adds "3O".
            sb.append(Integer.parseInt(str(b, 8))).append(str(b, 12).substring(8, 9));
        }
        // Running off the end leaves errno 8, the same value a read of a missing key gives.
        assertEquals(8, f.getErrno());
        return sb.toString();
    }

    /**
     * Version 3 makes no .vix file while versions 4 to 6 do; after reopening with mode 0,
     * info(-10) gives the version as three digits, such as "005", and the forward walk returns
     * keys in order despite the shuffled writes.
     */
    @ParameterizedTest
    @ValueSource(ints = {3, 4, 5, 6})
    void makeWriteAndReadBackEachVersion(int version) {
        VisionFactory f = factory(version, new FileTable(8));
        int id = filled(f, "v.dat");
        assertEquals(version > 3, Files.exists(dir.resolve("v.vix")));
        assertTrue(f.close(id, null));
        id = f.open(dir.resolve("v.dat").toString(), 0);
        assertEquals(String.format("%03d", version), str(f.info(id, -10, null), 3));
        assertEquals("1O2E3O4E5O", walk(f, id, true));
        assertTrue(f.close(id, null));
    }

    /**
     * Each listed mode opens and closes an empty file; 0x200 | 2 is the open that later refuses
     * other opens with errno 11. A missing file gives id 0 with errno 15, and closing that id 0
     * fails with errno 1.
     */
    @Test
    void openInEachModeAndClose() {
        VisionFactory f = factory(6, new FileTable(8));
        String p = make(f, "m.dat");
        for (int mode : new int[]{0, 1, 2, 3, 0x200 | 2, 0x100}) {
            int id = f.open(p, mode);
            assertTrue(id > 0, "mode " + mode);
            assertTrue(f.close(id, null));
        }
        int id = f.open(p, 3);
        assertTrue(f.write(id, rec(1, "A", 20), 20, null));
        assertEquals(0, f.next(id, b)); // no reads in extend (or output) mode
        assertEquals(4, f.getErrno());
        assertTrue(f.close(id, null));
        assertEquals(0, f.open(dir.resolve("none.dat").toString(), 0));
        assertEquals(15, f.getErrno());
        assertFalse(f.close(0, null)); // the id of a failed open
        assertEquals(1, f.getErrno());
    }

    /**
     * Duplicate primary key 3 is refused with errno 7; key 6 is written but reports errno 101
     * because ODD already exists; key 7 with a new alternate key gives 0. The count is 5 + 2 = 7,
     * and a 10-byte record, under the 20-byte minimum, fails with errno 2.
     */
    @Test
    void writeRefusesDuplicatePrimaryAndAcceptsDuplicateAlternate() {
        VisionFactory f = factory(6, new FileTable(8));
        int id = filled(f, "w.dat");
        assertFalse(f.write(id, rec(3, "NEW", 30), 30, null));
        assertEquals(7, f.getErrno());
        assertTrue(f.write(id, rec(6, "ODD", 30), 30, null));
        assertEquals(101, f.getErrno());
        assertTrue(f.write(id, rec(7, "NONE", 30), 30, null));
        assertEquals(0, f.getErrno());
        assertEquals(7, f.getFileInfo(id).getTotalRecords());
        assertFalse(f.write(id, rec(8, "X", 10), 10, null)); // below the minimum size
        assertEquals(2, f.getErrno());
    }

    /**
     * read's last argument picks the key, so key 1 with EVEN finds key 2, the first EVEN written.
     * start's last argument is the relation: traced from key 3, relation 0 begins at 3, 2 just
     * after it, 3 just before it and 4 at it, the last two read back with previous.
     */
    @Test
    void readByKeyThenStartWithEachRelation() {
        VisionFactory f = factory(6, new FileTable(8));
        int id = filled(f, "r.dat");
        assertEquals(30, f.read(id, rec(4, "", 30), 0));
        assertEquals(0, f.read(id, rec(9, "", 30), 0));
        assertEquals(8, f.getErrno());
        assertEquals(30, f.read(id, rec(0, "EVEN", 30), 1));

        assertTrue(f.start(id, rec(3, "", 30), 0, 0, 0));
        assertEquals("3O4E5O", walk(f, id, true));
        assertTrue(f.start(id, rec(3, "", 30), 0, 0, 2));
        assertEquals("4E5O", walk(f, id, true));
        assertTrue(f.start(id, rec(3, "", 30), 0, 0, 3));
        assertEquals("2E1O", walk(f, id, false));
        assertTrue(f.start(id, rec(3, "", 30), 0, 0, 4));
        assertEquals("3O2E1O", walk(f, id, false));
        // Relation 1 finds no key from 9 upward, so start fails with errno 8; from key 0 it lands
        // on the first record.
        assertFalse(f.start(id, rec(9, "", 30), 0, 0, 1));
        assertEquals(8, f.getErrno());

        assertTrue(f.start(id, rec(0, "EVEN", 30), 1, 0, 1));
        // The first EVEN returned is key 2.
        assertEquals(30, f.next(id, b));
        assertEquals(101, f.getErrno()); // another EVEN follows
        assertEquals("4E5O1O3O", walk(f, id, true)); // duplicates in the order written
        // The fourth argument 1 compares only the first byte of the alternate key, so "O" matches
        // the ODD group, read in write order.
        assertTrue(f.start(id, rec(0, "O", 30), 1, 1, 0)); // partial key
        assertEquals("5O1O3O", walk(f, id, true));
    }

    /**
     * Version 5 file. Growing record 1 from 30 to 60 bytes makes rewrite move it; after a reopen
     * the moved record reads back whole, Z included, and record 3 is untouched. A second delete of
     * key 4 fails with errno 8.
     */
    @Test
    void rewriteMovesAGrowingRecordAndDeleteRemovesIt() {
        VisionFactory f = factory(5, new FileTable(8));
        int id = filled(f, "d.dat");
        byte[] grown = rec(1, "EVEN", 60); // record 1 is followed by record 3 on disk
        grown[59] = 'Z';
        assertTrue(f.rewrite(id, grown, 60, null));
        assertTrue(f.delete(id, rec(4, "", 30), null));
        assertFalse(f.delete(id, rec(4, "", 30), null));
        assertEquals(8, f.getErrno());
        assertTrue(f.close(id, null));

        id = f.open(dir.resolve("d.dat").toString(), 0);
        byte[] r = rec(1, "", 60);
        assertEquals(60, f.read(id, r, 0));
        assertEquals(str(grown, 60), str(r, 60));
        assertEquals(30, f.read(id, rec(3, "", 30), 0));
        assertTrue(f.start(id, rec(0, "", 30), 0, 0, 1));
        // Key 4 is gone and key 1 now carries EVEN, so the primary walk shows E for key 1.
        assertEquals("1E2E3O5O", walk(f, id, true));
        assertTrue(f.start(id, rec(0, "EVEN", 30), 1, 0, 0));
        assertEquals("1E2E5O3O", walk(f, id, true)); // record 1 keeps its place among duplicates
        assertEquals("0000000004", str(f.info(id, -4, null), 10));
        assertEquals("0000000002", str(f.info(id, -11, null), 10)); // the deleted record and the old place of the moved one
    }

    /**
     * Version 4 file with keys 1 to 5. info(-1) lists maximum size, minimum size and key count,
     * info(-4) the record count, and info(1) carries key 1's duplicates flag 1, length 004 and
     * offset 0000000008. Only keys 0 and 1 exist, so info(2) returns null with errno 2.
     */
    @Test
    void infoDescribesTheFile() {
        VisionFactory f = factory(4, new FileTable(8));
        int id = filled(f, "i.dat");
        assertEquals("0000000060,0000000020,002", str(f.info(id, -1, null), 25));
        assertEquals("01,00000,01,000,0", str(f.info(id, -2, null), 17));
        assertEquals("0000000005", str(f.info(id, -4, null), 10));
        assertEquals("00001,00001", str(f.info(id, -7, null), 11));
        assertEquals("004", str(f.info(id, -10, null), 3));
        assertEquals("01,1,004,0000000008", str(f.info(id, 1, null), 19));
        assertNull(f.info(id, 2, null));
        assertEquals(2, f.getErrno());
        // With index segment 1, info(-8) returns the .vix path ending in a NUL byte; data segment
        // 2 does not exist and segment 0 is below the first number, so both give null.
        assertEquals(dir.resolve("i.vix") + "\0", str(f.info(id, -8, segment(0xFE, 1)), dir.resolve("i.vix").toString().length() + 1));
        assertNull(f.info(id, -8, segment(0xFF, 2)));
        assertNull(f.info(id, -8, segment(0xFF, 0)));
        FileInfoHelper fi = f.getFileInfo(id);
        assertEquals(5, fi.getTotalRecords());
        assertEquals(2, fi.getNumKeys());
        assertTrue(fi.getKey(1).isDuplicate());
    }

    /** The argument of info(-8): data (0xFF) or index (0xFE) segment, numbered from 1, in native byte order. */
    private static byte[] segment(int type, int number) {
        // allocate zero-fills, so every byte but the two shorts at 272 and 274 is 0.
        ByteBuffer arg = ByteBuffer.allocate(512).order(ByteOrder.nativeOrder());
        return arg.putShort(272, (short) type).putShort(274, (short) number).array();
    }

    /**
     * rename and remove act on the .dat and its .vix together; removing an already removed file
     * fails with errno 15, as opening a missing one does.
     */
    @Test
    void removeAndRenameEverySegment() {
        VisionFactory f = factory(6, new FileTable(8));
        String p = make(f, "a.dat");
        String q = dir.resolve("b.dat").toString();
        assertTrue(f.rename(p, q));
        assertFalse(Files.exists(dir.resolve("a.dat")) || Files.exists(dir.resolve("a.vix")));
        assertTrue(Files.exists(dir.resolve("b.dat")) && Files.exists(dir.resolve("b.vix")));
        assertTrue(f.remove(q));
        assertFalse(Files.exists(dir.resolve("b.dat")) || Files.exists(dir.resolve("b.vix")));
        assertFalse(f.remove(q));
        assertEquals(15, f.getErrno());
    }

    /**
     * f and g share one FileTable. A read by f locks only that record: g is refused key 3 with
     * errno 5 but reads key 2; unlock frees it. An open with 0x200 | 2 then makes g's open return
     * 0 with errno 11.
     */
    @Test
    void recordLockAndExclusiveOpenAreRefusedToASecondOpen() throws IOException {
        FileTable table = new FileTable(8);
        VisionFactory f = factory(6, table);
        VisionFactory g = factory(6, table);
        int a = filled(f, "l.dat");
        String p = dir.resolve("l.dat").toString();
        int c = g.open(p, 2);
        assertEquals(30, f.read(a, rec(3, "", 30), 0));
        assertEquals(0, g.read(c, rec(3, "", 30), 0));
        assertEquals(5, g.getErrno());
        assertEquals(30, g.read(c, rec(2, "", 30), 0));
        assertTrue(f.unlock(a));
        assertEquals(30, g.read(c, rec(3, "", 30), 0));
        assertTrue(f.rewrite(a, rec(1, "EVEN", 30), 30, null));
        assertEquals(30, f.read(a, rec(4, "", 30), 0)); // a read after a rewrite still locks
        assertEquals(0, g.read(c, rec(4, "", 30), 0));
        assertEquals(5, g.getErrno());
        assertTrue(f.close(a, null));
        assertTrue(g.close(c, null));

        a = f.open(p, 0x200 | 2);
        assertEquals(0, g.open(p, 2));
        assertEquals(11, g.getErrno());
        assertTrue(f.close(a, null));
        byte[] header = Files.readAllBytes(dir.resolve("l.dat")); // the refused open took back its open count
        // Combines the two bytes at OPEN_CNT high byte first; 0 after the last close shows no
        // count was left behind.
        assertEquals(0, header[Offset.OPEN_CNT.get(6)] << 8 | header[Offset.OPEN_CNT.get(6) + 1]);
    }

    /**
     * Config takes com.cymevel.vision4j.v_version when constructed; clearing it in finally right
     * away keeps later Configs from seeing it. Version 4 then shows in info(-10) and in the .vix
     * made.
     */
    @Test
    void settingFromSystemPropertyChoosesTheVersion() {
        System.setProperty("com.cymevel.vision4j.v_version", "4");
        Config config;
        try {
            config = new Config();
        } finally {
            System.clearProperty("com.cymevel.vision4j.v_version");
        }
        VisionFactory f = new VisionFactory(config, new FileTable(8));
        int id = f.open(make(f, "s.dat"), 0);
        assertEquals("004", str(f.info(id, -10, null), 3));
        assertTrue(Files.exists(dir.resolve("s.vix")));
    }

    /**
     * Putting a directory where x.vix was makes the index part fail, so open returns 0 with errno
     * 1.
     */
    @Test
    void anOpenRefusedByItsIndexPartReleasesTheDataPart() throws IOException {
        VisionFactory f = factory(6, new FileTable(8));
        String p = make(f, "x.dat");
        Files.delete(dir.resolve("x.vix"));
        Files.createDirectory(dir.resolve("x.vix"));
        assertEquals(0, f.open(p, 2));
        assertEquals(1, f.getErrno());
        // In one JVM, tryLock throws OverlappingFileLockException while an overlapping lock is
        // held, so a non-null lock on byte 0 shows the failed open let go of x.dat.
        try (FileChannel other = FileChannel.open(dir.resolve("x.dat"), StandardOpenOption.WRITE)) {
            assertNotNull(other.tryLock(0, 1, false));
        }
    }

    /**
     * r1.dat stays open while moved away on disk, so the table keeps an entry whose path no longer
     * exists; the exclusive open of x.dat must still refuse g with errno 11.
     */
    @Test
    void anExclusiveOpenIsKeptWhenAnotherOpenFileWasRenamed() throws IOException {
        FileTable table = new FileTable(8);
        VisionFactory f = factory(6, table);
        VisionFactory g = factory(6, table);
        int a = f.open(make(f, "r1.dat"), 2);
        Files.move(dir.resolve("r1.dat"), dir.resolve("r2.dat")); // its old name no longer exists
        String p = make(f, "x.dat");
        int x = f.open(p, 0x200 | 2);
        assertEquals(0, g.open(p, 2));
        assertEquals(11, g.getErrno());
        assertTrue(f.close(x, null));
        assertTrue(f.close(a, null));
    }

    /**
     * V_READ_AHEAD is read through the class and changes for every test, so its old value is saved
     * and put back in finally. With read-ahead on, a zero-length file is still refused with errno
     * 13.
     */
    @Test
    void anEmptyFileIsNotAVisionFileAlsoWithReadAhead() throws IOException {
        boolean readAhead = Config.V_READ_AHEAD.isOn();
        Config.V_READ_AHEAD.set(true);
        try {
            VisionFactory f = factory(6, new FileTable(8));
            assertEquals(0, f.open(Files.createFile(dir.resolve("e.dat")).toString(), 0));
            assertEquals(13, f.getErrno());
        } finally {
            Config.V_READ_AHEAD.set(readAhead);
        }
    }
}
