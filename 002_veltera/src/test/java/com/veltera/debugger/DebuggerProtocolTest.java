/*
 * Tests for the debugger's wire format and evaluation that need no live engine. Commands are
 * serialised with DebugUtilities.writeCommand and compared as uppercase hex, or written into a
 * pipe, read back by a CommandListener thread and compared field by field. Responses are written
 * and reread through readExternal. Expressions, conditions and watches run against two real
 * runtime items, reached through a Debugger whose only override is findObjectVar. Hex dumps are
 * checked as the dollar-separated strings that buildValueString produces. Each test builds its own
 * items, so a move in one test cannot affect another.
 */
package com.veltera.debugger;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.debugger.commands.*;
import com.veltera.debugger.tree.Tree;
import com.veltera.debugger.tree.TreeNode;
import com.veltera.rts.Factory;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;
import java.io.*;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** The socket debugger's wire protocol, expressions, breakpoints, monitors and hex dumps (the engine runs in examples' DebuggerTest). */
class DebuggerProtocolTest {

    /**
     * Uppercase hex with no separators, so expected byte images can be written as plain strings in
     * assertEquals.
     */
    static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    /**
     * Serialises one command into memory exactly as it would be written to the socket, and returns
     * its bytes as hex.
     */
    static String cmdHex(DebugCommand c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DebugUtilities.writeCommand(c, new DataOutputStream(b));
        return hex(b.toByteArray());
    }

    /** Stands in for the engine's name lookup only: program items by name. */
    static Debugger lookup(Map<String, Object> items) {
        // Names are upper-cased before the lookup, so map keys must be upper case; an unknown name
        // yields null.
        return new Debugger() {
            public VelteraField findObjectVar(VarName vn) {
                Object v = items.get(vn.getName().toUpperCase());
                return v == null ? null : new VelteraField(vn, v, null);
            }
        };
    }

    /**
     * Each call makes a fresh 16-byte buffer. WS-NAME takes bytes 0 to 9 with value abcdefghij,
     * WS-NUM takes bytes 10 to 12 as three display digits with value 7, and bytes 13 to 15 are
     * unused.
     */
    static Object[] items() {
        byte[] ws = Factory.getMem(16);
        PicX name = Factory.getVarAlphanum(ws, 0, 10, false, Factory.getStrLiteral("abcdefghij"), null, null, "WS-NAME", false, false);
        NumericVar num = Factory.getVarDisplayAcu(ws, 10, 3, false, Factory.getNumLiteral(7, 1, 0, false), null, null, "WS-NUM", false, 3, 0, false, false, false);
        return new Object[] {name, num};
    }

    @Test
    void commandsCrossTheWireThroughTheTableAndTheListener() throws Exception {
        // the table maps each id to the class answering it, ids 1000/1001 and 43 beside the typed ones
        assertEquals(53, DebuggerConstants.commandClasses.size());
        // Builds each class through its no-argument constructor and checks that its getId equals
        // its table key; the class name serves as the failure message.
        for (Map.Entry<Integer, Class<? extends DebugCommand>> e : DebuggerConstants.commandClasses.entrySet())
            assertEquals(e.getKey(), e.getValue().getDeclaredConstructor().newInstance().getId(), e.getValue().getName());
        // The text command cont, parsed by DebugTM against the command table, must resolve to the
        // same id the typed ContinueCommand carries.
        assertEquals(ContinueCommand.ID, new DebugTM("cont", " ", DebuggerConstants.commands).getCommand());

        // Each image starts with a four-byte big-endian int, as DataOutputStream writes ints.
        // StepIntoCommand(1) appends its step count 1 as a second int.
        assertEquals("00000001", cmdHex(new ContinueCommand()));
        assertEquals("0000000300000001", cmdHex(new StepIntoCommand(1)));
        assertEquals("00000000" + "00" + "00000019" + "00000000" + "00" + "01" + "0009" + hex("hello.cbl".getBytes()) + "00" + "00" + "01" + "00",
                cmdHex(new SetBreakpointCommand(25, "hello.cbl", 0, null, true, null)));

        // The listener reads a 64 KiB pipe. All commands are written and flushed before any read,
        // so the buffer must hold them all without blocking the writer.
        PipedOutputStream po = new PipedOutputStream();
        CommandListener cl = new CommandListener(new DataInputStream(new PipedInputStream(po, 1 << 16)));
        cl.start();
        DataOutputStream out = new DataOutputStream(po);
        // The condition travels inside the breakpoint and must come back as the same text.
        Expression when = new Expression(new DebugTM("WS-NUM > 5"), true, false, false);
        DebugUtilities.writeCommand(new SetBreakpointCommand(12, "hello.cbl", 1, "HELLO", false, "/src/hello.cbl", when), out);
        // A composite must arrive as one queued command whose list keeps the order of its parts.
        DebugUtilities.writeCommand(new CompositeCommand(new Vector<>(List.of(new StepIntoCommand(2), new ContinueCommand()))), out);
        DebugUtilities.writeCommand(new RawTextCommand("abc"), out);
        out.flush();
        // The reads depend on the listener thread, so they run under a ten-second preemptive
        // timeout: a stuck read fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            SetBreakpointCommand b = (SetBreakpointCommand) cl.getDebugCommand();
            assertEquals(List.of(12, 1, "hello.cbl", "HELLO", "/src/hello.cbl", false, "WS-NUM > 5"),
                    List.of(b.getLineNumber(), b.getFileIndex(), b.getFilename(), b.getProgName(), b.getPath(), b.isEnabled(), b.getCondition().toString()));
            Vector<DebugCommand> batch = ((CompositeCommand) cl.getDebugCommand()).getCommandList();
            assertEquals(2, ((StepIntoCommand) batch.get(0)).getStepNumber());
            assertInstanceOf(ContinueCommand.class, batch.get(1));
            // raw text is not queued: the listener hands it to the program's console pipe
            assertEquals("abc", DebugUtilities.readLine(cl.getInputStream()).toString());
        });
    }

    @Test
    void handshakeAndResponsesCrossTheWire() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // A null response with the flag set writes the handshake: a fixed four-byte value, one
        // byte, then the default charset name as a two-byte length followed by its bytes.
        DebugUtilities.writeResponse(null, o, true);
        String cs = Charset.defaultCharset().name();
        assertEquals("000F4243" + "01" + String.format("%04X", cs.length()) + hex(cs.getBytes()), hex(b.toByteArray()));
        b.reset();
        DebugUtilities.writeResponse(new DebugResponse(0, ""), o, false);
        // An empty response serialises to exactly 107 bytes, so any change to the response's field
        // layout changes this count.
        assertEquals(107, b.size());

        TreeNode root = new TreeNode("WS-REC", null);
        root.addNode(new TreeNode("WS-NAME", "abc", 0, 4));
        Breakpoint bp = new Breakpoint(12, "hello.cbl", 0, "HELLO", new Expression(new DebugTM("WS-NUM > 5"), true, false, false), true);
        Watch w = new Watch("code_prefix", "/x", new Condition(new DebugTM("= 7"), false), true);
        // One response carries breakpoints, a watch and a variable tree, and the other carries
        // none of them, so both branches of the tree check below run.
        DebugResponse[] sent = {
            new DebugResponse(0, 12, new Breakpoint[] {bp}, new Watch[] {w}, null, 0, 100L, 50L, "hello.cbl", 0, "HELLO", 3, null, new Tree(root, false), "stopped"),
            new DebugResponse(0, 12, null, null, null, 0, 100L, 50L, "hello.cbl", 0, "HELLO", 3, null, (Tree) null, "no tree")};
        for (DebugResponse r : sent) {
            b.reset();
            DebugUtilities.writeResponse(r, o, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
            // Each response is preceded by the int 1, and available() of 0 afterwards proves
            // readExternal consumed exactly the bytes written.
            assertEquals(1, in.readInt());
            DebugResponse back = new DebugResponse();
            back.readExternal(in);
            assertEquals(0, in.available());
            assertEquals(List.of(12, "hello.cbl", 3, r.getMessage()), List.of(back.getLine(), back.getLastFile(), back.getLastCmd(), back.getMessage()));
            // Without a tree the reader returns an empty array rather than null, and the lists
            // after it are not checked.
            if (r.getTree() == null) {
                assertEquals(0, back.getTrees().length);
                continue;
            }
            assertEquals(bp, back.getBreakpoints()[0]);
            assertEquals("WS-NUM > 5", back.getBreakpoints()[0].getCondition().toString());
            assertEquals("veltera.code_prefix = /x", back.getMonitors()[0].toString());
            assertEquals("= 7", back.getMonitors()[0].getCondition().toString());
            // Only the child node is printed, as a dash, its name and its value; the root, built
            // with a null value, adds no text.
            assertEquals("- WS-NAME = abc" + System.lineSeparator(), back.getTree().toString());
        }
    }

    @Test
    void expressionsAndConditionsOverProgramItems() throws Exception {
        Object[] it = items();
        PicX name = (PicX) it[0];
        NumericVar num = (NumericVar) it[1];
        Debugger dbg = lookup(Map.of("WS-NAME", name, "WS-NUM", num));
        // WS-NUM is 7: 7 * 2 = 14 satisfies >= 14 and the name matches, so the && is true.
        assertEquals(Boolean.TRUE, new Expression(new DebugTM("WS-NUM * 2 >= 14 && WS-NAME = \"abcdefghij\""), true, false, false).evaluate(dbg, false, false));
        // (7 + 1) * 2 = 16, and 16 < 16 is false.
        assertEquals(Boolean.FALSE, new Expression(new DebugTM("(WS-NUM + 1) * 2 < 16"), true, false, false).evaluate(dbg, false, false));
        // With the hex flags set, the right side is read as hex digits and compared with the
        // item's ten bytes.
        assertEquals(Boolean.TRUE, new Expression(new DebugTM("WS-NAME = 6162636465666768696a"), true, false, true).evaluate(dbg, false, true));
        // Comparing the alphanumeric item with a number is refused with this exact message.
        assertEquals("Type mismatch in expression", assertThrows(DebuggerException.class,
                () -> new Expression(new DebugTM("WS-NAME > 3"), true, false, false).evaluate(dbg, false, false)).getMessage());

        // A Condition has no left side: evaluate supplies the item. With WS-NUM at 7, > 5 and <= 7
        // hold and != 7 fails.
        assertTrue(new Condition(new DebugTM("> 5"), false).evaluate(num));
        assertFalse(new Condition(new DebugTM("!= 7"), false).evaluate(num));
        assertTrue(new Condition(new DebugTM("<= 7"), false).evaluate(num));
        assertTrue(new Condition(new DebugTM("= \"abcdefghij\""), false).evaluate(name));
        assertTrue(new Condition(new DebugTM("= 6162636465666768696A"), true).evaluate(name));   // longer than a long
        // The hex comparison is ordered: the item's last byte 6A is below 6B, so the name compares
        // less.
        assertTrue(new Condition(new DebugTM("< 6162636465666768696B"), true).evaluate(name));
        // Invalid hex is rejected when the Condition is built, before any evaluation.
        assertThrows(DebuggerException.class, () -> new Condition(new DebugTM("= 6G"), true));
        assertFalse(DebugUtilities.checkHexString("Z0"));
    }

    @Test
    void breakpointsAndMonitors() throws Exception {
        Breakpoint a = new Breakpoint(10, "/src/HELLO.cbl", 0, "HELLO", true);
        // For line breakpoints, equality ignores the directory, the letter case of the file name
        // and the program name; the line number still counts.
        assertEquals(a, new Breakpoint(10, "hello.CBL", 0, null, true));
        assertNotEquals(a, new Breakpoint(11, "hello.cbl", 0, null, true));
        // getDebugCommand renders the breakpoint as the text command that would recreate it.
        assertEquals("break 10 \"/src/HELLO.cbl\" -fi 0 HELLO", a.getDebugCommand());
        Breakpoint p = new Breakpoint(0, null, -1, "SUB", true);
        p.setProgramBreakpoint(true);
        assertEquals("b0 SUB", p.getDebugCommand());
        // The comparand never had setProgramBreakpoint called, yet compares equal; in the last
        // check only the program name differs, and that makes them unequal.
        assertEquals(p, new Breakpoint(0, null, -1, "SUB", true));
        assertNotEquals(p, a);
        assertNotEquals(p, new Breakpoint(0, null, -1, "OTHER", true));

        Object[] it = items();
        PicX name = (PicX) it[0];
        NumericVar num = (NumericVar) it[1];
        Debugger dbg = lookup(Map.of("WS-NAME", name, "WS-NUM", num));
        VarName vn = new VarName(new DebugTM("WS-NUM"));
        // shouldNotifyChange reports true only when the value differs from the last one seen and
        // the condition holds; repeated calls without a change report false.
        Watch w = new Watch(new Debugger.VelteraField(vn, num, null), "WS-NUM", new Condition(new DebugTM("> 7"), false), "HELLO", false, true);
        assertFalse(w.shouldNotifyChange(dbg));                   // unchanged
        Factory.getNumLiteral(8, 1, 0, false).moveTo(num);
        assertTrue(w.shouldNotifyChange(dbg));                    // changed, and the condition holds
        assertFalse(w.shouldNotifyChange(dbg));                   // already seen
        Factory.getNumLiteral(5, 1, 0, false).moveTo(num);
        assertFalse(w.shouldNotifyChange(dbg));                   // changed, condition fails
        assertEquals("monitor -c HELLO WS-NUM when > 7", w.getDebugCommand());

        // a saved breakpoint's condition parses back to the same condition
        Expression e = new Expression(new DebugTM("(WS-NUM + 1) * 2 > 11 && WS-NAME = \"abcdefghij\""), true, false, false);
        // Every binary operation is fully parenthesised in the saved text, so the part after when
        // parses back without relying on precedence.
        String saved = new Breakpoint(10, "x.cbl", 0, null, e, true).getDebugCommand();
        assertEquals("break 10 \"x.cbl\" -fi 0 when (((WS-NUM + 1) * 2) > 11) && (WS-NAME = \"abcdefghij\")", saved);
        // The name is reset to its starting value first; WS-NUM is now 5, and (5 + 1) * 2 = 12 >
        // 11 holds.
        Factory.getStrLiteral("abcdefghij").moveTo(name);
        assertEquals(Boolean.TRUE, new Expression(new DebugTM(saved.substring(saved.indexOf(" when ") + 6)), true, false, false).evaluate(dbg, false, false));

        // This watch shows its value as hex, and with no condition any change is reported.
        Watch x = new Watch(new Debugger.VelteraField(new VarName(new DebugTM("WS-NAME")), name, null), "WS-NAME", null, "HELLO", true, true);
        assertEquals("6162636465666768696A", x.getValue());
        Factory.getStrLiteral("abcdefghiJ").moveTo(name);
        assertTrue(x.shouldNotifyChange(dbg));
        // Changing the last character from j to J turns the last hex pair from 6A into 4A;
        // toString adds the program name in brackets.
        assertEquals("WS-NAME [HELLO] = 6162636465666768694A", x.toString());
    }

    @Test
    void hexDumpOfItems() {
        // Forty bytes: two alphanumeric items at offsets 0 and 16, and a four-byte binary item at
        // offset 36.
        byte[] ws = Factory.getMem(40);
        PicX x16 = Factory.getVarAlphanum(ws, 0, 16, false, Factory.getStrLiteral("abcdefghijklmnop"), null, null, "X16", false, false);
        PicX x20 = Factory.getVarAlphanum(ws, 16, 20, false, Factory.getStrLiteral("abcdefghijklmnopqrst"), null, null, "X20", false, false);
        NumericVar bin = Factory.getVarBinary(ws, 36, 4, false, Factory.getNumLiteral(-2, 1, 0, false), null, null, "B", false, 9, 0, true, false, false);
        String eol = System.lineSeparator();
        // A dump row is a five-digit hex offset, sixteen bytes in four groups of four, then the
        // printable text in brackets.
        String row0 = "00000: 61626364 65666768 696A6B6C 6D6E6F70 [abcdefghijklmnop]";
        String v16 = DebugUtilities.buildValueString(x16, 1, 1024, 1, 2048, DebugUtilities.getHelper(null));
        // The string joins a type code, the occurs count, the dump and the text value with $.
        assertEquals("3$1$" + row0 + "$abcdefghijklmnop", v16);
        // Twenty bytes spill into a second row at offset 00010, which is 16. Both its hex and text
        // columns are padded with dashes, and the last argument, 10, cuts the text value to its
        // first ten characters.
        assertEquals("3$1$" + row0 + eol + "00010: 71727374 -------- -------- -------- [qrst------------]$abcdefghij",
                DebugUtilities.buildValueString(x20, 1, 1024, 1, 10, DebugUtilities.getHelper(null)));
        // The value -2 dumps as four bytes in big-endian two's complement, with non-printable
        // bytes shown as dots; its text is the number itself.
        assertEquals("7$1$00000: FFFFFFFE -------- -------- -------- [....------------]$-2",
                DebugUtilities.buildValueString(bin, 1, 1024, 1, 2048, DebugUtilities.getHelper(null)));
        // parseVarValue splits the same string back into its four parts.
        DebugUtilities.VarValue v = DebugUtilities.parseVarValue(v16);
        assertEquals(List.of(3, 1, row0, "abcdefghijklmnop"), List.of(v.type, v.occurs, v.hexDump, v.textValue));
    }

    @Test
    void dollarInAnItemKeepsItsDumpAndText() {
        // A dollar inside the value is the same character as the field separator, yet it must not
        // split the fields: the dump shows it as a dot and the text keeps it.
        PicX x = Factory.getVarAlphanum(Factory.getMem(4), 0, 4, false, Factory.getStrLiteral("a$bc"), null, null, "X", false, false);
        DebugUtilities.VarValue v = DebugUtilities.parseVarValue(DebugUtilities.buildValueString(x, 1, 1024, 1, 2048, DebugUtilities.getHelper(null)));
        assertEquals(List.of("00000: 61246263 -------- -------- -------- [a.bc------------]", "a$bc"), List.of(v.hexDump, v.textValue));
    }
}
