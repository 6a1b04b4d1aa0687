/*
 * Checks the exact bytes produced by print files, string files and a sort declaration, all built
 * through Factory. Printer files turn ADVANCING and LINAGE into newline, carriage return and form
 * feed sequences. A name beginning with -P or -Q sends the output to a command or a spooler queue
 * at CLOSE instead of a disk file. String files keep their records in a working-storage item VS
 * rather than on disk, and REC, FS, PATH and VS share one byte array.
 */
package com.veltera.io;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.types.PicX;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Print files (ADVANCING, LINAGE, printers), string files and a sort file declaration, as a compiled
 * program uses them through Factory: FD record 01 REC PIC X(20), a FILE STATUS item FS.
 */
class PrinterFileTest {
    @TempDir Path dir;

    /**
     * The array is 202 bytes: REC at 0 to 19, FS at 20 to 21, PATH at 22 to 141 and VS at 142 to
     * 201.
     */
    final byte[] ws = Factory.getMem(20 + 2 + 120 + 60);
    final PicX rec = Factory.getVarAlphanum(ws, 0, 20, false, null, null, null, "REC", false, false);
    final PicX fs = Factory.getVarAlphanum(ws, 20, 2, false, null, null, null, "FS", false, false);
    final PicX path = Factory.getVarAlphanum(ws, 22, 120, false, null, null, null, "PATH", false, false);
    final PicX vs = Factory.getVarAlphanum(ws, 142, 60, false, null, null, null, "VS", false, false);

    /**
     * Unlike FileTest, the name is stored as given, so callers pass either an absolute path or a
     * printer name such as "-P command".
     */
    PicX path(String name) {
        path.set(name);
        return path;
    }

    /** WRITE REC FROM text, ADVANCING as type (1 AFTER, 2 PAGE) and lines say; returns END-OF-PAGE. */
    boolean put(CobolFile f, String text, int type, int lines) {
        // The type values used here are 0 BEFORE n lines, 1 AFTER n lines, 2 BEFORE PAGE and 3
        // AFTER PAGE.
        rec.set(text);
        return f.writeAdvancing(type, lines, false, 20, 0);
    }

    @Test
    void advancingLinesAndPageGiveLineEndsAndFormFeeds() throws Exception {
        CobolFile f = Factory.getFilePrinter("PRN", 20, rec, 0, false);
        f.open(path(dir.resolve("prn.txt").toString()), 2, 0);
        put(f, "T1", 2, 0);                                               // BEFORE PAGE
        rec.set("L1");
        assertFalse(f.write(false, 20));                                  // no ADVANCING: BEFORE 1
        put(f, "L2", 0, 2);                                               // BEFORE 2 LINES
        put(f, "L3", 1, 1);                                               // AFTER 1 LINE
        put(f, "__", 1, 0);                                               // AFTER 0 LINES: overprint
        put(f, "P2", 3, 0);                                               // AFTER PAGE
        f.close();
        // Traced: T1 then a form feed for BEFORE PAGE; L1 and a newline; L2 and two newlines;
        // AFTER 1 puts a newline before L3; AFTER 0 puts a carriage return before "__" so it
        // overprints L3; AFTER PAGE puts a form feed before P2; CLOSE ends the last line.
        assertEquals("T1\fL1\nL2\n\n\nL3\r__\fP2\n", Files.readString(dir.resolve("prn.txt")));
    }

    @Test
    void linageBreaksThePageAndCountsLines() throws Exception {
        // Each literal is a one-digit integer, giving 5, 4, 1 and 1.
        CobolFile f = Factory.getFilePrinter("PRN", 20, rec, 0, false).setLinage(Factory.getNumLiteral(5, 1, 0, false),
                Factory.getNumLiteral(4, 1, 0, false), Factory.getNumLiteral(1, 1, 0, false),
                Factory.getNumLiteral(1, 1, 0, false));                  // LINAGE 5 FOOTING 4 TOP 1 BOTTOM 1
        f.open(path(dir.resolve("lin.txt").toString()), 2, 0);
        StringBuilder got = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            rec.set("L" + i);
            // Each write adds E for END-OF-PAGE or -, followed by LINAGE-COUNTER after that write.
            got.append(f.write(false, 20) ? "E" : "-").append(f.linageCounter());
        }
        // After Ln the counter is n+1, since each write advances one line after printing. L3
        // brings it to 4, the FOOTING line, so END-OF-PAGE holds from there on. L5 fills the page
        // and wraps the counter to 1, and L6 is on page two.
        assertEquals("-2-3E4E5E1-2", got.toString());                    // END-OF-PAGE from FOOTING on
        assertFalse(put(f, "P3", 3, 0));                                  // AFTER PAGE
        assertEquals(1, f.getLinageCounter().toint());
        // AFTER PAGE padded page two with four empty linage lines after L6 plus the BOTTOM line,
        // and page three ends right after P3 at CLOSE.
        f.close();
        // pages of TOP 1 + LINAGE 5 + BOTTOM 1 lines
        assertEquals("\nL1\nL2\nL3\nL4\nL5\n\n" + "\nL6\n\n\n\n\n\n" + "\nP3\n", Files.readString(dir.resolve("lin.txt")));
    }

    @Test
    void printersGetThePagesAtClose() throws Exception {
        // The spooler setting runs the stub script with the jobs directory as its argument; the
        // assertions below find each job there by a file-name prefix.
        Path jobs = Files.createDirectory(dir.resolve("jobs"));
        Config.setProperty(".print.spooler", "sh " + new File("../stubs/lp").getAbsolutePath() + " " + jobs);
        CobolFile f = Factory.getFilePrinter("PRN", 20, rec, 0, false);
        // A -P name is a shell command, and the pages are piped to it when the file closes, here
        // into out.txt.
        f.open(path("-P cat > " + dir.resolve("out.txt")), 2, 0);
        put(f, "HELLO", 0, 1);
        put(f, "P2", 3, 0);
        f.close();
        assertEquals("HELLO\n\fP2\n", Files.readString(dir.resolve("out.txt")));

        CobolFile q = Factory.getFileLineSeq("LS", 20, rec, 0, false);
        // A -Q name queues the output under PRN1. Reopening the same file as -P SPOOLER sends it
        // to the default queue, as the two job files show.
        q.open(path("-Q PRN1"), 2, 0);
        rec.set("QUEUED");
        q.write(false, 20);
        q.close();
        q.open(path("-P SPOOLER"), 2, 0);                                 // the same file: its own name decides
        rec.set("SPOOLED");
        q.write(false, 20);
        q.close();
        assertEquals("QUEUED\n", Files.readString(only(jobs, "PRN1-")));
        assertEquals("SPOOLED\n", Files.readString(only(jobs, "default-")));

        // A command exiting with 3 makes CLOSE raise CobolIOException with status 30, and the file
        // is left closed.
        f.open(path("-P exit 3"), 2, 0);                                  // the command fails
        try {
            f.close();
        } catch (CobolIOException e) {
            fs.set(f.getFileStatus());
        }
        assertEquals("30", fs.toString());
        assertFalse(f.isOpen());
    }

    @Test
    void assignExternalOpensTheFileItsSettingNames() throws Exception {
        Files.writeString(dir.resolve("ext.txt"), "OLD\n");
        // With setAssignExt(true), the name PRNEXT is looked up as the property ".prnext", and its
        // value is used as the file name.
        Config.setProperty(".prnext", dir.resolve("ext.txt").toString());  // ASSIGN TO EXTERNAL PRNEXT
        try {
            CobolFile f = Factory.getFilePrinter("PRN", 20, rec, 0, false).setAssignExt(true);
            f.open(path("PRNEXT"), 6, 0);                                 // EXTEND
            put(f, "NEW", 0, 1);
            f.close();
            assertEquals("OLD\nNEW\n", Files.readString(dir.resolve("ext.txt")));
            Config.setProperty(".prnext", "-P cat > " + dir.resolve("p.txt"));
            f.open(path("PRNEXT"), 2, 0);                                 // a printer name, as if given directly
            put(f, "HELLO", 0, 1);
            f.close();
            assertEquals("HELLO\n", Files.readString(dir.resolve("p.txt")));
        } finally {
            // The setting is unset in finally so that later tests don't pick it up, even when an
            // assertion fails.
            Config.unsetProperty(".prnext");
        }
    }

    /**
     * Exactly one file must match: a second match fails through reduce, and none makes get throw
     * NoSuchElementException.
     */
    static Path only(Path jobs, String prefix) throws Exception {
        try (var s = Files.list(jobs)) {
            return s.filter(p -> p.getFileName().toString().startsWith(prefix)).reduce((a, b) -> fail("two jobs")).get();
        }
    }

    @Test
    void stringFilesWriteAndReadBackBothRecordForms() {
        // With ls true, the records in VS are separated by newlines; with false, they are fixed
        // 20-byte records back to back.
        for (boolean ls : new boolean[] {true, false}) {
            // VS starts as "OLD", which shows that OPEN OUTPUT clears it.
            vs.set("OLD");
            CobolFile f = Factory.getFileString("STR", 20, rec, 0, false, vs, ls);
            f.open(path("STR"), 2, 0);                                    // OPEN OUTPUT empties VS
            rec.set("AB");
            f.write(false, 20);
            f.close();
            f.open(path, 6, 0);                                           // EXTEND appends
            rec.set("CD    E F");
            f.write(false, 20);
            f.close();
            // VS is 60 bytes, so its trailing blanks are trimmed before comparing.
            assertEquals(ls ? "AB\nCD    E F\n" : "AB                  CD    E F", Factory.rightTrim(vs.toString()));
            f.open(path, 1, 0);
            f.readNext(false, null);
            assertEquals("AB                  ", rec.toString());
            f.readNext(false, null);
            assertEquals("CD    E F           ", rec.toString());
            try {
                // The third READ finds no more records in VS and throws AtEndException, and status
                // 10 is then taken from the file.
                f.readNext(false, null);
            } catch (AtEndException e) {
                fs.set(f.getFileStatus());
            }
            assertEquals("10", fs.toString());
            f.close();
        }
    }

    @Test
    void aProgramDeclaringASortFileStarts() {
        assertNotNull(Factory.getSort("SRT", null, rec, 0, fs));
    }
}
