/*
 * Checks program start and CALL/CANCEL in the runtime by calling Factory the way compiled code
 * does. An 8-byte working storage holds a 5-character text and a 3-digit count, and both are
 * passed BY REFERENCE to each callee; the text and count the callee leaves behind show how often
 * its own storage was bumped. Tests that depend on which programs are loaded run their body
 * through inNewRunUnit, so counts start over. startProgram instead launches a separate JVM so it
 * can see exit codes. Config properties set by a test are unset in finally, so later tests see the
 * defaults.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.types.NumericVar;
import com.veltera.types.PicX;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting a program (Factory.main) and CALL/CANCEL as a compiled program makes them:
 *   01 WS-TEXT PIC X(5). 01 WS-COUNT PIC 9(3).
 *   MOVE text TO WS-TEXT. CALL name USING WS-TEXT WS-COUNT.
 * The programs are TB_SUB (counts its calls in WORKING-STORAGE), TB_INIT (the same, IS INITIAL),
 * TB_ENT (the same, with ENTRY "TB-ENT-A") and TBMAIN (a main program calling tb-sub).
 */
class CallTest {
    /**
     * WS-TEXT takes bytes 0 to 4 and WS-COUNT bytes 5 to 7, so 5 + 3 = 8 fills the area exactly;
     * widening either field needs a larger getMem.
     */
    private final byte[] $ws = Factory.getMem(8);
    private final PicX WS_TEXT = Factory.getVarAlphanum($ws, 0, 5, false, null, null, null, "WS-TEXT", false, false);
    /**
     * Display numeric at offset 5 with length 3 and 3 integer digits, 0 decimals; the length and
     * the digit count have to agree.
     */
    private final NumericVar WS_COUNT = Factory.getVarDisplayAcu($ws, 5, 3, false, null, null, null,
            "WS-COUNT", false, 3, 0, false, false, false);

    /** CALL name USING WS-TEXT WS-COUNT; answers what the callee left in both. */
    private String call(String name, String text) {
        // The commands "CANCL" and "RECUR" are exactly 5 characters, so they fill WS-TEXT; the
        // callee reacts to them as the tests below show.
        Factory.getStrLiteral(text).moveTo(WS_TEXT);
        // The array order is the USING order; the callee writes into the same PicX and NumericVar
        // objects, which is how its result reaches call's return value.
        Factory.call(name, null, new Object[] {WS_TEXT, WS_COUNT});
        // An expected value such as "DONE 1" is the text the callee left in WS-TEXT followed by
        // the string form of WS-COUNT.
        return WS_TEXT.toString() + WS_COUNT;
    }

    /** Runs body in a thread of a run unit of its own (new VelteraSystem environment, new FactoryData). */
    private static void inNewRunUnit(Runnable body) throws Throwable {
        // A one-element array lets the lambda hand a failure back, because a lambda cannot assign
        // to a local of the enclosing method.
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            // Drops any environment bound to the new thread, so the body starts a run unit of its
            // own and no program loaded by an earlier test carries over.
            VelteraSystem.destroyEnv(Thread.currentThread());
            try {
                body.run();
            } catch (Throwable e) {
                // Throwable is caught so that assertion failures, which are Errors, are also
                // captured; otherwise they would end only the worker thread and the test would
                // pass.
                err[0] = e;
            }
        });
        t.start();
        // join comes before err[0] is read; it also makes the worker's write visible to this
        // thread.
        t.join();
        if (err[0] != null)
            throw err[0];
    }

    /** java com.veltera.rts.Factory progAndArgs in a JVM of its own; answers exit code and output. */
    private static String[] launch(String... progAndArgs) throws Exception {
        // Uses the running JVM's java binary and the same class path, so the child sees the
        // runtime and the test programs.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.veltera.rts.Factory"));
        cmd.addAll(List.of(progAndArgs));
        // stderr is merged into stdout so exception text shows up in the captured output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes a lot cannot block on a full
        // pipe; readAllBytes returns once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes());
        // waitFor with a timeout returns false if the child is still running after 60 seconds,
        // which fails the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[] {String.valueOf(p.exitValue()), out};
    }

    @Test
    void startProgram() throws Exception {
        // "b c" is a single argument: TBMAIN echoes it intact as ARGS=a,b c and the process exits
        // with code 3. The third argument to assertEquals is the failure message, here the whole
        // output.
        String[] r = launch("TBMAIN", "a", "b c");
        assertEquals("3", r[0], r[1]);
        assertTrue(r[1].lines().anyMatch("ARGS=a,b c"::equals), r[1]);
        assertTrue(r[1].lines().anyMatch("DONE 1"::equals), r[1]);
        // An unknown program ends the JVM with code 1, and the output names the normalised class
        // name TB_NOPE.
        r = launch("TB_NOPE");
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("ClassNotFoundException: TB_NOPE"), r[1]);
    }

    @Test
    void callAndCancel() throws Throwable {
        inNewRunUnit(() -> {
            // Each CALL bumps the callee's WORKING-STORAGE count (1, then 2). After CANCEL the
            // next CALL starts again at 1, even with the name spelled in upper case.
            assertEquals("DONE 1", call("tb-sub", "X"));
            assertEquals("DONE 2", call("tb-sub", "X"));
            Factory.cancel("tb-sub");
            assertEquals("DONE 1", call("TB-SUB", "X"));
            // The IS INITIAL program gets fresh storage on every CALL, so it answers 1 each time.
            assertEquals("DONE 1", call("tb-init", "X"));
            assertEquals("DONE 1", call("tb-init", "X"));
            // A program that cannot be found raises CallOverflowException with error number 2, and
            // the message uses the normalised name.
            VelteraRuntimeException e = assertThrows(CallOverflowException.class, () -> call("tb-nope", "X"));
            assertEquals(2, e.getErrNum());
            assertTrue(e.getMessage().contains("TB_NOPE"), e.getMessage());
        });
    }

    @Test
    void callNamesEntryPointsAndActiveCancel() throws Throwable {
        // ".cbl" is dropped, '-' becomes '_' and letters become upper case; a leading digit gets a
        // '$' prefix; a blank ends the name; '/' becomes a directory separator and only the last
        // segment is normalised.
        assertEquals("MY_PROG", Factory.prepareCallName("my-prog.cbl"));
        assertEquals("$3RD", Factory.prepareCallName("3rd"));
        assertEquals("TB", Factory.prepareCallName("tb sub"));
        assertEquals("lib" + File.separator + "PAY_ROLL", Factory.prepareCallName("lib/pay-roll"));
        inNewRunUnit(() -> {
            // CANCEL of the running program itself leaves it loaded; a recursive CALL shares its data
            assertEquals("DONE 1", call("tb-sub", "CANCL"));
            // RECUR makes the program CALL itself. Both levels bump the same storage, 1 to 2 to 3,
            // and the following X answers 4, so the earlier self-CANCEL dropped nothing.
            assertEquals("DONE 3", call("tb-sub", "RECUR"));
            assertEquals("DONE 4", call("tb-sub", "X"));
            // an ENTRY runs in the loaded program; CANCEL of the entry does nothing, of the program drops it
            assertEquals("DONE 1", call("tb-ent", "X"));
            assertEquals("ENTRY1", call("tb-ent-a", "X"));
            Factory.cancel("tb-ent-a");
            // The count goes on from 1 to 2, so the CANCEL of the entry name left the program
            // loaded; the entry's own counter also goes on, ENTRY1 then ENTRY2.
            assertEquals("DONE 2", call("tb-ent", "X"));
            assertEquals("ENTRY2", call("tb-ent-a", "X"));
            Factory.cancel("tb-ent");
            // Once the program is cancelled, its ENTRY name is unknown until the program is called
            // by its own name again.
            assertThrows(CallOverflowException.class, () -> call("tb-ent-a", "X"));
            assertEquals("DONE 1", call("tb-ent", "X"));
        });
    }

    @Test
    void recursionDataPerLevel() throws Throwable {
        // With per-level recursion data, RECUR answers 1 because the nested level starts from
        // fresh storage. The next X answers 3, so the outer level's own count still moved to 2
        // during RECUR.
        Config.setProperty(".recursion_data_global", "false");
        try {
            inNewRunUnit(() -> {
                assertEquals("DONE 1", call("tb-sub", "X"));
                assertEquals("DONE 1", call("tb-sub", "RECUR"));
                assertEquals("DONE 3", call("tb-sub", "X"));
                assertEquals("DONE 4", call("tb-sub", "CANCL"));
                Factory.cancel("tb-sub");
                assertEquals("DONE 1", call("tb-sub", "X"));
            });
        } finally {
            Config.unsetProperty(".recursion_data_global");
        }
    }

    /** The CALL/CANCEL hook of veltera.call_cancel.hook. */
    public static class Hook implements CallHandler {
        /**
         * Static, because the runtime creates the hook from its class name; the log is never
         * cleared, so the expected list at the end assumes this is the only test that runs with
         * the hook.
         */
        static final List<String> log = new ArrayList<>();
        static boolean veto;

        public void beforeCall(VelteraCall c, Object[] argv) {
            log.add("call " + c.getClass().getName());
        }

        public void afterCall(VelteraCall c, Object[] argv) {
            log.add("called");
        }

        public boolean beforeCancel(VelteraCall c) {
            log.add("cancel " + c.getClass().getName());
            // Returning false vetoes the CANCEL: the log then shows "cancel" without "cancelled"
            // and the program keeps its storage.
            return !veto;
        }

        public void afterCancel(VelteraCall c) {
            log.add("cancelled");
        }

        public boolean beforeCancelAll() {
            log.add("cancelAll");
            return true;
        }

        public void afterCancelAll() {
            log.add("cancelledAll");
        }
    }

    @Test
    void callCancelHook() throws Throwable {
        // The hook is named by class, so Hook must stay a public static class that the runtime can
        // load by that name.
        Config.setProperty("veltera.call_cancel.hook", Hook.class.getName());
        try {
            inNewRunUnit(() -> {
                assertEquals("DONE 1", call("tb-sub", "X"));
                Hook.veto = true;
                Factory.cancel("tb-sub");
                assertEquals("DONE 2", call("tb-sub", "X"));
                Hook.veto = false;
                Factory.cancel("tb-sub");
                assertEquals("DONE 1", call("tb-sub", "X"));
                Factory.cancelAll();
                assertEquals("DONE 1", call("tb-sub", "X"));
            });
        } finally {
            Config.unsetProperty("veltera.call_cancel.hook");
        }
        // Trace: call and return (count 1); vetoed cancel; call (count 2); allowed cancel; call
        // (count 1); cancelAll; call (count 1). The logged names are the loaded class name TB_SUB,
        // not the CALL name.
        assertEquals(List.of("call TB_SUB", "called", "cancel TB_SUB", "call TB_SUB", "called",
                "cancel TB_SUB", "cancelled", "call TB_SUB", "called", "cancelAll", "cancelledAll",
                "call TB_SUB", "called"), Hook.log);
    }

    /**
     * Writes a minimal VelteraCall whose call returns result and compiles it into dir with the
     * system compiler on the test class path; run returns 0 on success. The JVM has to be a JDK,
     * since a JRE has no system compiler.
     */
    private static void compile(Path dir, String cls, String result) throws Exception {
        Files.createDirectories(dir);
        Path src = Files.writeString(dir.resolve(cls + ".java"), "public class " + cls
                + " implements com.veltera.rts.VelteraCall { public Object call(Object[] a) { return \"" + result
                + "\"; } public void perform(int b, int e) {} public void finalize() {} }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), src.toString()));
    }

    @Test
    void codePrefix(@TempDir Path dir) throws Throwable {
        compile(dir, "TB_NEAR", "NEAR");
        compile(dir.resolve("tbdir"), "TB_FAR", "FAR");
        // .code_prefix is the root under which program classes are looked up.
        Config.setProperty(".code_prefix", dir.toString());
        try {
            Config.setProperty(".apply_code_path", "true");
            // With .apply_code_path true, both a plain name and a relative path such as
            // "tbdir/tb-far" resolve below the prefix.
            inNewRunUnit(() -> {
                assertEquals("NEAR", Factory.call("tb-near", null, new Object[0]));
                assertEquals("FAR", Factory.call("tbdir/tb-far", null, new Object[0]));
            });
            Config.setProperty(".apply_code_path", "false");
            // With .apply_code_path false, a full path still loads the class. A new run unit is
            // used so the program loaded in the previous block is not reused.
            inNewRunUnit(() -> assertEquals("FAR", Factory.call(dir + "/tbdir/tb-far", null, new Object[0])));
        } finally {
            Config.unsetProperty(".code_prefix");
            Config.unsetProperty(".apply_code_path");
        }
    }
}
