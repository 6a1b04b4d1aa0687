import static org.junit.jupiter.api.Assertions.*;

import com.veltera.debugger.DebugResponse;
import com.veltera.debugger.DebuggerException;
import com.veltera.debugger.ErrorResponse;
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
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The socket debugger through DebugClient, on DBGDEMO started with veltera.debug_port. */
@Timeout(60)
class DebuggerTest {
    private final List<Process> started = new ArrayList<>();
    private Path output;

    /** Starts DBGDEMO in its own JVM with the debugger settings, attaches and reads its first stop. */
    DebugClient session(DebugResponse[] first) throws Exception {
        int port;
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

    static Object ask(DebugClient c, String line) throws Exception {
        c.send(line);
        return c.read();
    }

    static DebugResponse stop(DebugClient c, String line) throws Exception {
        Object r = ask(c, line);
        assertInstanceOf(DebugResponse.class, r, DebugClient.text(r));
        return (DebugResponse) r;
    }

    static String value(DebugClient c, String line) throws Exception {
        return stop(c, line).getVarValue();
    }

    /** The program's output once it has run to its end. */
    String finish() throws Exception {
        Process p = started.get(started.size() - 1);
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
            assertEquals(List.of("DBGSUB", 8), List.of(r.getLastProgram(), r.getLine()), "the third pass did not stop");
            assertThrows(IOException.class, () -> ask(c, "continue"));
        }
        assertTrue(finish().contains("COUNT 30 Y"));
    }

    @Test
    void stepNextOverAPerformAndOutpar() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertEquals(15, stop(c, "next").getLine());
            assertEquals(16, stop(c, "next").getLine());
            assertEquals("3", value(c, "display WS-COUNT"));
            assertEquals(List.of("DBGSUB", 8), List.of(stop(c, "step").getLastProgram(), 8));
            assertEquals(17, stop(c, "outprog").getLine());
        }
        try (DebugClient c = session(new DebugResponse[1])) {
            assertEquals(22, stop(c, "step 2").getLine());
            assertEquals(23, stop(c, "step").getLine());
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
            assertEquals("574F524C442020202020", value(c, "display -x WS-NAME"));
            assertEquals("HI        ", value(c, "let WS-NAME = \"HI\""));
            assertEquals("<", value(c, "let -x WS-FLAG = 3c"));
            assertEquals("2", value(c, "display WS-ITEM (2)"));
            assertEquals("9", value(c, "let WS-ITEM OF WS-TABLE (2) = 9"));
            assertEquals("9", value(c, "display WS-ITEM(2)"));
            assertEquals("4", value(c, "offset WS-ITEM(3)"));
            assertEquals("2", value(c, "length WS-ITEM(2)"));
            assertTrue(stop(c, "display -tree WS-TABLE").getTree().toString().contains("WS-ITEM ( 3 ) = 3"));
            assertEquals("7", value(c, "let WS-COUNT = 7"));
            assertEquals("error: Bad value: abc", DebugClient.text(ask(c, "let WS-COUNT = abc")));
            assertEquals("false [<]", value(c, "display WS-DONE"));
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
            assertEquals(0, stop(c, "exit").getReturnCode());
        }
        String out = finish();
        assertEquals("HELLO WORLD     " + System.lineSeparator() + "COUNT 30 Y           " + System.lineSeparator(), out);
    }

    @Test
    void unknownCommandOrVariableGivesAnErrorAndTheSessionGoesOn() throws Exception {
        try (DebugClient c = session(new DebugResponse[1])) {
            assertEquals("Unknown command: 'xyz'", assertThrows(DebuggerException.class, () -> c.send("xyz")).getMessage());
            assertTrue(assertThrows(DebuggerException.class, () -> c.send("d WS-NAME")).getMessage().startsWith("Ambiguous command"));
            assertEquals("error: Unknown variable: NOPE", DebugClient.text(ask(c, "display NOPE")));
            assertEquals("error: Unknown variable: WS-ITEM OF WS-FLAG", DebugClient.text(ask(c, "display WS-ITEM OF WS-FLAG")));
            assertEquals("0", value(c, "display WS-COUNT"));
            assertEquals(15, stop(c, "step").getLine());
        }
    }

    @Test
    void stepIntoDebugStatusNamesTheProgramOfAnAttachedSession() throws Exception {
        Debugger.attach(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream(), false);
        PrintStream stdout = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Factory.activeCallsPush(new DBGDEMO(), new String[0]);
            Factory.setStepIntoDebugStatus();
            Factory.activeCallsPush(new ADD_TAX(), new String[0]);
            Factory.setStepIntoDebugStatus();
        } finally {
            System.setOut(stdout);
            Factory.activeCallsPop();
            Factory.activeCallsPop();
            Debugger.unattach(false);
        }
        assertEquals(String.join(System.lineSeparator(), "Current program: 'DBGDEMO'", "Current program: 'ADD_TAX'",
                "Warning: class 'ADD_TAX' has not debugging information", ""), seen.toString());
    }
}
