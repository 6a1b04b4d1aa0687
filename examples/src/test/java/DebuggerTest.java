/*
 * Tests the socket debugger end to end. Each session starts DBGDEMO in a separate JVM with the
 * debug port set, attaches a DebugClient, and checks the answers to typed commands against
 * DBGDEMO's known course: WS-COUNT goes 1, 2, 3, then 30 after DBGSUB. Helpers send a line and
 * read one message, assert that it is a stop, or take its variable value. finish waits for the
 * child and returns its redirected standard output. Every child is recorded so that stopAll kills
 * it after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.veltera.debugger.DebugResponse;
import com.veltera.debugger.DebuggerException;
import com.veltera.debugger.DebugTM;
import com.veltera.debugger.DebugUtilities;
import com.veltera.debugger.ErrorResponse;
import com.veltera.debugger.ParagraphObject;
import com.veltera.debugger.RawTextResponse;
import com.veltera.debugger.VarName;
import com.veltera.debugger.commands.*;
import com.veltera.debugger.tree.TreeNode;
import com.veltera.debugger.Debugger;
import com.veltera.rts.Factory;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The socket debugger through DebugClient, on DBGDEMO started with veltera.debug_port. */
@Timeout(60)
class DebuggerTest {
    /**
     * Every child that session starts; finish uses the last one.
     */
    private final List<Process> started = new ArrayList<>();
    private Path output;
    /**
     * Debug port of the latest session, also used to show that a second client is refused.
     */
    private int port;

    /** Starts DBGDEMO in its own JVM with the debugger settings, attaches and reads its first stop. */
    DebugClient session(DebugResponse[] first) throws Exception {
        // Binding port 0 gets a free port; the socket is closed at once so the child can take it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        output = Files.createTempFile("dbgdemo", ".out");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dveltera.use_for_debugging=true",
                "-Dveltera.debug_port=" + port, "com.veltera.rts.Factory", "DBGDEMO")
                .redirectOutput(output.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        started.add(p);
        // Retries while the child JVM starts, with 100 ms between attempts; the 102nd failed
        // attempt is rethrown.
        for (int i = 0;; i++) {
            try {
                DebugClient c = new DebugClient("127.0.0.1", port);
                first[0] = (DebugResponse) c.read();
                return c;
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Reads exactly one message, so it suits commands that get a single answer.
     */
    static Object ask(DebugClient c, String line) throws Exception {
        c.send(line);
        return c.read();
    }

    static DebugResponse stop(DebugClient c, String line) throws Exception {
        Object r = ask(c, line);
        // Fails with the message's text when the answer is an error or raw text.
        assertInstanceOf(DebugResponse.class, r, DebugClient.text(r));
        return (DebugResponse) r;
    }

    static String value(DebugClient c, String line) throws Exception {
        return stop(c, line).getVarValue();
    }

    /** The program's output once it has run to its end. */
    String finish() throws Exception {
        Process p = started.get(started.size() - 1);
        // The child must end within 30 s with exit code 0.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return Files.readString(output);
    }

    @AfterEach
    void stopAll() {
        started.forEach(Process::destroyForcibly);
    }

    @Test
    void attachGivesTheFirstStatementAndGetinfoTheTables() throws Exception {
        DebugResponse[] first = new DebugResponse[1];
        try (DebugClient c = session(first)) {
            assertEquals(1000003, c.version);
            assertEquals(List.of("DBGDEMO", "DBGDEMO.cbl", 14), List.of(first[0].getLastProgram(), first[0].getLastFile(), first[0].getLine()));
            // Only one session is allowed: a second connection is closed at once, so its first
            // read gives end of stream.
            try (java.net.Socket second = new java.net.Socket("127.0.0.1", port)) {
                second.setSoTimeout(5000);
                assertEquals(-1, second.getInputStream().read(), "a second client is refused while a session is attached");
            }
            DebugResponse.DebugInfo info = stop(c, "_getinfo").getInfo();
            assertEquals(9, info.getLines().length);
            assertEquals(22, info.getLines()[7].getLineNumber());
            assertEquals("FILL-ITEM", info.getParagraphs()[1].getParagraphName());
            assertEquals("DBGSUB", stop(c, "_getinfo DBGSUB").getInfo().getClassName());
        }
    }

    @Test
    void lineBreakpointThenContinueStopsThere() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertEquals(1, stop(c, "break 16").getBreakpoints().length);
            assertInstanceOf(ErrorResponse.class, ask(c, "break 21"), "no statement on a paragraph header");
            DebugResponse r = stop(c, "continue");
            assertEquals(16, r.getLine());
            assertEquals("3", value(c, "display WS-COUNT"));
            stop(c, "clear 16");
            assertEquals(0, stop(c, "break -l").getBreakpoints().length);
            stop(c, "break SUB-PARA DBGSUB.cbl");
            DebugResponse r2 = stop(c, "continue");
            assertEquals(List.of("DBGSUB", 8), List.of(r2.getLastProgram(), r2.getLine()));
        }
    }

    @Test
    void conditionalBreakpointStopsOnlyWhenItsConditionHolds() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            stop(c, "break 23 when WS-COUNT = 2");
            assertEquals(23, stop(c, "continue").getLine());
            assertEquals("2", value(c, "display WS-COUNT"));
            stop(c, "b0 DBGSUB");
            DebugResponse r = stop(c, "continue");
            // On the third pass WS-COUNT is 3 and the condition fails, so the next stop is in
            // DBGSUB.
            assertEquals(List.of("DBGSUB", 8), List.of(r.getLastProgram(), r.getLine()), "the third pass did not stop");
            // The program runs on to STOP RUN and the connection closes, so the read fails.
            assertThrows(IOException.class, () -> ask(c, "continue"));
        }
        assertTrue(finish().contains("COUNT 30 Y"));
    }

    @Test
    void stepNextOverAPerformAndOutpar() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertEquals(15, stop(c, "next").getLine());
            // next steps over the three performs, from 15 straight to 16.
            assertEquals(16, stop(c, "next").getLine());
            assertEquals("3", value(c, "display WS-COUNT"));
            DebugResponse into = stop(c, "step");
            assertEquals(List.of("DBGSUB", 8), List.of(into.getLastProgram(), into.getLine()));
            // outprog runs the rest of DBGSUB and stops at the caller's next statement.
            assertEquals(17, stop(c, "outprog").getLine());
        }
        try (DebugClient c = session(new DebugResponse[1])) {
            // From 14, the two steps reach 15 and then 22 inside FILL-ITEM.
            assertEquals(22, stop(c, "step 2").getLine());
            assertEquals(23, stop(c, "step").getLine());
            // outpar runs the remaining passes, so the stop comes after the loop, at 16.
            DebugResponse r = stop(c, "outpar");
            assertEquals(16, r.getLine());
            assertEquals("3", value(c, "display WS-COUNT"));
            assertEquals(18, stop(c, "to 18").getLine());
        }
    }

    @Test
    void displayAndLetOnItemsTableElementsAndLevel88() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            stop(c, "break 17");
            stop(c, "continue");
            assertEquals("WORLD     ", value(c, "display WS-NAME"));
            // -x gives each of the ten bytes as two hex digits.
            assertEquals("574F524C442020202020", value(c, "display -x WS-NAME"));
            assertEquals("HI        ", value(c, "let WS-NAME = \"HI\""));
            // With -x, let takes the new value as hex bytes.
            assertEquals("<", value(c, "let -x WS-FLAG = 3c"));
            assertEquals("2", value(c, "display WS-ITEM (2)"));
            assertEquals("9", value(c, "let WS-ITEM OF WS-TABLE (2) = 9"));
            assertEquals("9", value(c, "display WS-ITEM(2)"));
            // Offsets count from 0 within the item: element 3 of the two-byte items starts at 4,
            // and position 4 of WS-NAME is offset 3.
            assertEquals("4", value(c, "offset WS-ITEM(3)"));
            assertEquals("3", value(c, "offset WS-NAME(4:2)"));
            assertEquals("2", value(c, "length WS-ITEM(2)"));
            assertTrue(stop(c, "display -tree WS-TABLE").getTree().toString().contains("WS-ITEM ( 3 ) = 3"));
            assertEquals("7", value(c, "let WS-COUNT = 7"));
            // A non-numeric value for a numeric item is refused, and the session goes on.
            assertEquals("error: Bad value: abc", DebugClient.text(ask(c, "let WS-COUNT = abc")));
            // A level-88 shows whether its condition holds, with its parent's bytes in brackets;
            // here that is the < set above.
            assertEquals("false [<]", value(c, "display WS-DONE"));
            // Setting WS-DONE to true moves its value Y into WS-FLAG.
            assertEquals("true [Y]", value(c, "let WS-DONE = true"));
            assertEquals("HI", value(c, "display WS-NAME(1:2)"));
            assertEquals("x", value(c, "let -env my-key = x"));
            assertEquals("x", value(c, "env my-key"));
            ask(c, "exit");
        }
        String out = finish();
        assertTrue(out.contains("HELLO WORLD"), out);
        assertTrue(out.contains("COUNT 7 Y"), out);
    }

    @Test
    void exitLetsTheProgramRunToItsEnd() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            stop(c, "break 22");
            // exit runs to the end without stopping at the breakpoint on 22.
            assertEquals(0, stop(c, "exit").getReturnCode());
        }
        String out = finish();
        // Both DISPLAYs show their items at full width; WS-ANSWER stays blank.
        assertEquals("HELLO WORLD     " + System.lineSeparator() + "COUNT 30 Y           " + System.lineSeparator(), out);
    }

    @Test
    void unknownCommandOrVariableGivesAnErrorAndTheSessionGoesOn() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            // CommandParser rejects these before anything is written, so the socket carries no
            // message for them.
            assertEquals("Unknown command: 'xyz'", assertThrows(DebuggerException.class, () -> c.send("xyz")).getMessage());
            // d matches more than one command.
            assertTrue(assertThrows(DebuggerException.class, () -> c.send("d WS-NAME")).getMessage().startsWith("Ambiguous command"));
            assertEquals("error: Unknown variable: NOPE", DebugClient.text(ask(c, "display NOPE")));
            // An OF qualifier must name a group that contains the item.
            assertEquals("error: Unknown variable: WS-ITEM OF WS-FLAG", DebugClient.text(ask(c, "display WS-ITEM OF WS-FLAG")));
            assertEquals("0", value(c, "display WS-COUNT"));
            assertEquals(15, stop(c, "step").getLine());
        }
    }

    @Test
    void stepIntoDebugStatusNamesTheProgramOfAnAttachedSession() throws Exception {
        // Attaches in-process to empty streams, so the status lines written to System.out can be
        // captured below.
        Debugger.attach(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream(), false);
        PrintStream stdout = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Factory.activeCallsPush(new DBGDEMO(), new String[0]);
            Factory.setStepIntoDebugStatus();
            Factory.activeCallsPush(new ADD_TAX(), new String[0]);
            // For ADD_TAX the expected output adds a warning that it has no debugging information.
            Factory.setStepIntoDebugStatus();
        } finally {
            System.setOut(stdout);
            // The pops and detach run even when a step above throws, so later tests see no
            // leftover calls or session.
            Factory.activeCallsPop();
            Factory.activeCallsPop();
            Debugger.unattach(false);
        }
        assertEquals(String.join(System.lineSeparator(), "Current program: 'DBGDEMO'", "Current program: 'ADD_TAX'",
                "Warning: class 'ADD_TAX' has not debugging information", ""), seen.toString());
    }

    @Test
    void monitorStopsWhereTheItemChanges() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertEquals(1, stop(c, "monitor WS-COUNT when = 2").getMonitors().length);
            DebugResponse r = stop(c, "continue");
            assertEquals(23, r.getLine());
            assertEquals("Monitor WS-COUNT [DBGDEMO] = 2", r.getMessage());
            assertEquals(0, stop(c, "unmonitor WS-COUNT").getMonitors().length);
            stop(c, "monitor WS-DONE");
            assertEquals(18, stop(c, "continue").getLine(), "SET WS-DONE TO TRUE on line 17");
            assertEquals("Y", value(c, "display WS-FLAG"));
        }
    }

    @Test
    void infostackInTheCalledProgramAndUpReadsTheCaller() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            stop(c, "break 8 DBGSUB.cbl");
            stop(c, "continue");
            ParagraphObject[] stack = stop(c, "infostack").getCurrentThread().getParStack();
            // The innermost program comes first: DBGSUB at 8 in SUB-PARA, then DBGDEMO at its CALL
            // on 16.
            assertEquals(List.of("DBGSUB", 8, "SUB-PARA", "DBGDEMO", 16, "MAIN-PARA"), List.of(stack[0].getProgName(),
                    stack[0].getLine(), stack[0].getName(), stack[1].getProgName(), stack[1].getLine(), stack[1].getName()));
            // up moves to the caller, whose items can then be read; a second up finds no caller
            // and gives an error.
            assertEquals(16, stop(c, "up").getLine());
            assertEquals("WORLD     ", value(c, "display WS-NAME"));
            assertInstanceOf(ErrorResponse.class, ask(c, "up"));
            assertEquals(8, stop(c, "down").getLine());
            // Back in DBGSUB, LK-COUNT shows DBGDEMO's count before the multiply.
            assertEquals("3", value(c, "display LK-COUNT"));
        }
    }

    @Test
    void listShowsTheSourceLinesAndFindsText() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertInstanceOf(ErrorResponse.class, ask(c, "list"), "DBGDEMO.cbl is not in the working folder");
            // The path is relative to the test's working directory, where DBGDEMO.cbl lies.
            stop(c, "directory src/main/java");
            // list 13,15 gives three lines, with > on the current line, 14.
            String[] lines = stop(c, "list 13,15").getMessage().split("\n");
            assertEquals(List.of("   13         MAIN-PARA.", "   14>            DISPLAY \"HELLO \" WS-NAME."),
                    List.of(lines[0], lines[1]));
            assertEquals(3, lines.length);
            // ff searches forward and ignores case; each f repeats it from the last match, going
            // 16, 19, 22.
            assertEquals("   16             CALL \"DBGSUB\" USING WS-COUNT.", stop(c, "ff ws-count").getMessage());
            assertEquals("   19             DISPLAY \"COUNT \" WS-COUNT \" \" WS-FLAG \" \" WS-ANSWER.", stop(c, "f").getMessage());
            assertEquals("   22             ADD 1 TO WS-COUNT.", stop(c, "f").getMessage());
            // fb searches backward from the last match; nothing after 15 contains PERFORM, so the
            // forward search gives an error.
            assertEquals("   15             PERFORM FILL-ITEM 3 TIMES.", stop(c, "fb PERFORM").getMessage());
            assertInstanceOf(ErrorResponse.class, ask(c, "ff PERFORM"));
            assertEquals("   14>            DISPLAY \"HELLO \" WS-NAME.", stop(c, "line").getMessage());
        }
    }

    @Test
    void writesessionThenReadsessionRestoresABreakpoint() throws Exception {
        Path saved = Files.createTempFile("dbgdemo", ".session");
        try (DebugClient c = session(new DebugResponse[1])) {
            stop(c, "break 23 when WS-COUNT = 2");
            // The saved session holds both the conditional breakpoint and the monitor.
            stop(c, "monitor -d WS-FLAG");
            stop(c, "writesession " + saved);
            ask(c, "exit");
        }
        // The first child must end with exit code 0 before the second session starts.
        finish();
        try (DebugClient c = session(new DebugResponse[1])) {
            // A new DBGDEMO gets both back, and the condition again picks the second pass.
            DebugResponse r = stop(c, "readsession " + saved);
            assertEquals("", r.getMessage());
            assertEquals(List.of(1, 1), List.of(r.getBreakpoints().length, r.getMonitors().length));
            assertEquals(23, stop(c, "continue").getLine());
            assertEquals("2", value(c, "display WS-COUNT"));
        }
    }

    @Test
    void redirectedStreamsSendDisplayAsRawTextAndFeedAccept() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            // Once streams are redirected, DISPLAY output comes back as raw text and lines sent
            // with > feed ACCEPT.
            stop(c, "_setredirectstreams");
            c.send("continue");
            assertEquals("HELLO WORLD     ", ((RawTextResponse) c.read()).getRawText());
            c.send(">yes");
            assertEquals("COUNT 30 Y yes       ", ((RawTextResponse) c.read()).getRawText());
            // The program has ended, so the connection closes.
            assertThrows(IOException.class, c::read);
        }
        // Nothing reached the child's own standard output while redirected.
        assertEquals("", finish());
    }

    @Test
    void helpGivesTheUsageOfACommand() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertTrue(stop(c, "help break").getMessage().endsWith(SetBreakpointCommand.USAGE));
            // ? lists every command with a short description.
            assertTrue(stop(c, "?").getMessage().contains("readsession : load debugger session"));
        }
    }

    @Test
    void memoryTraceGetVariablesAndComposite() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertTrue(stop(c, "memory").getTotalMemory() > 0);
            assertEquals("trace level 2", stop(c, "tron 2").getMessage());
            assertEquals("trace level 0", stop(c, "troff").getMessage());
            stop(c, "break 16");
            stop(c, "continue");
            // GetVariables has no typed form, so the object is written directly; it answers with a
            // tree of the three occurrences.
            c.write(new GetVariablesCommand(new VarName(new DebugTM("WS-ITEM"))));
            TreeNode[] items = ((DebugResponse) c.read()).getTree().getRoot().getChildren();
            assertEquals(3, items.length);
            assertEquals("2", DebugUtilities.parseVarValue(items[1].getVarValue()).textValue);
            // One composite message gets one response per command, in order: the display, then the
            // stop in DBGSUB.
            c.write(new CompositeCommand(new Vector<>(List.of(new DisplayCommand(new VarName(new DebugTM("WS-COUNT")), false),
                    new StepIntoCommand(1)))));
            assertEquals("3", ((DebugResponse) c.read()).getVarValue());
            assertEquals("DBGSUB", ((DebugResponse) c.read()).getLastProgram());
        }
    }

    @Test
    void tronWithAFileTracesTheCallIntoIt() throws Exception {
        Path log = Files.createTempFile("dbgdemo", ".log");
        try (DebugClient c = session(new DebugResponse[1])) {
            stop(c, "break 17");
            stop(c, "tron 2 " + log);
            stop(c, "continue");
            stop(c, "troff");
        }
        String trace = Files.readString(log);
        assertTrue(trace.contains("VELTERA ") && trace.contains("ENTER PROGRAM 'DBGSUB'"), trace);
    }
}
