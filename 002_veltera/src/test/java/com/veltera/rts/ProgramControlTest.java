/*
 * Tests the runtime's program-control calls on Factory. The first test starts a thread program,
 * exchanges messages with it, stops it, then runs a program as a separate run unit and waits for
 * it to end through a MonitorNotifier callback. The STOP RUN test starts a child JVM, because that
 * path ends the process. The last test covers EXTERNAL items shared between programs. The called
 * programs are loaded by name, and the assertions state what each one is expected to do. num and
 * alpha build standalone items, each over its own new buffer.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.types.NumericVar;
import com.veltera.types.PicGAnyLength;
import com.veltera.types.PicX;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Threads, run units, STOP RUN with exit/error procedures, EXTERNAL items. */
class ProgramControlTest {

    /**
     * Builds a display numeric item of the given digits at offset 0 of its own new buffer, named
     * "N".
     */
    private static NumericVar num(int digits) {
        return Factory.getVarDisplayAcu(Factory.getMem(digits), 0, digits, false, null, null, null, "N",
                false, digits, 0, false, false, false);
    }

    /**
     * Builds an alphanumeric item of len bytes over its own new buffer, named "X". A shorter value
     * is space padded, so "HELLO" in an 8-byte item reads "HELLO   ".
     */
    private static PicX alpha(int len) {
        return Factory.getVarAlphanum(Factory.getMem(len), 0, len, false, null, null, null, "X", false, false);
    }

    /** CALL THREAD, RECEIVE with and without a timeout, WAIT FOR, STOP THREAD; CALL RUN. */
    @Test
    void threadsAndRunUnits() throws Exception {
        NumericVar h = num(5);
        PicX msg = alpha(8), status = alpha(2);
        NumericVar size = num(5);
        // An unknown program name makes callThread throw CallOverflowException. The same handle h
        // is then reused for the real worker.
        assertThrows(CallOverflowException.class, () -> Factory.callThread(h, "tt-nope", null, new Object[0]));
        // callThread stores the new thread's handle in h, so h.toint() is the key for its monitor.
        Factory.callThread(h, "tt-worker", null, new Object[0]);
        assertNotNull(Factory.getMonitorById(h.toint()));

        // With no timeout this blocks until the worker's message arrives. The 5-byte text is
        // padded into the 8-byte msg, size gets 5 and status gets "00".
        Factory.receive(h, msg, false, null, null, size, status);
        assertEquals("HELLO   ", msg.toString());
        assertEquals(5, size.toint());
        assertEquals("00", status.toString());

        // A wait of 5 hundredths of a second. No second message comes, so receive throws
        // ThreadException number 99 and also writes "99" into status.
        NumericVar hundredths = num(2);
        hundredths.set(5);
        ThreadException te = assertThrows(ThreadException.class,
                () -> Factory.receive(h, msg, false, hundredths, null, null, status));
        assertEquals(99, te.getNum());
        assertEquals("99", status.toString());
        // waitEnd with the same short wait fails the same way, so the worker has not ended by
        // itself at this point.
        te = assertThrows(ThreadException.class, () -> Factory.waitEnd(h, false, hundredths, null, null, status));
        assertEquals(99, te.getNum());

        // After stopThread, an untimed waitEnd returns "00" and the monitor for h is gone.
        Factory.stopThread(h);
        Factory.waitEnd(h, false, null, null, null, status);
        assertEquals("00", status.toString());
        assertNull(Factory.getMonitorById(h.toint()));

        // arg and ret go to the run unit by reference: it writes "RUN" into arg and 7 into ret.
        PicX arg = alpha(3);
        NumericVar ret = num(2);
        callRunAndWait(new Object[] {arg}, ret);
        assertEquals("RUN", arg.toString());
        assertEquals(7, ret.toint());
        // The run unit's program class is looked up by its Java name. Its static fields show it
        // was finalized when the run unit ended, and that its data object is not the one
        // Factory.getd(true) gives this thread.
        Class<?> prog = Class.forName("TT_RUNUNIT");
        assertTrue(prog.getField("finalized").getBoolean(null));
        assertNotSame(Factory.getd(true), prog.getField("data").get(null));
    }

    /** CALL RUN "tt-rununit" USING argv GIVING ret, and waits for the end of that run unit. */
    private static void callRunAndWait(Object[] argv, NumericVar ret) throws InterruptedException {
        // The latch is counted down by endThread, so the caller waits until the run unit ends. If
        // that takes more than 10 seconds the assertion fails.
        CountDownLatch end = new CountDownLatch(1);
        Factory.callRun("tt-rununit", null, argv, ret, new MonitorNotifier() {
            public void startThread() {
            }

            public void endThread() {
                end.countDown();
            }
        });
        assertTrue(end.await(10, TimeUnit.SECONDS));
    }

    /** STOP RUN inside CALL RUN ends that run unit there; the caller's GIVING item gets its code. */
    @Test
    void stopRunEndsTheRunUnitOfCallRun() throws Exception {
        PicX arg = alpha(3);
        NumericVar ret = num(2);
        // With "STOP" as a second argument, arg stays all spaces and ret gets 3, unlike "RUN" and
        // 7 after a normal end.
        callRunAndWait(new Object[] {arg, "STOP"}, ret);
        assertEquals("   ", arg.toString());
        assertEquals(3, ret.toint());
    }

    /** A thread whose run unit got its first monitor from another thread still gets its messages. */
    @Test
    void messageToAThreadThatAnotherThreadPreceded() throws Exception {
        String[] got = new String[1];
        Thread runner = new Thread(() -> {
            // Dropping this thread's environment and calling getd(true) gives the runner a fresh
            // run unit. Its monitors are then first created by the separate thread first, and the
            // receive below must still find them.
            VelteraSystem.destroyEnv(Thread.currentThread()); // a run unit of its own
            Factory.getd(true);
            Thread first = new Thread(Factory::getMonitors);
            first.start();
            try {
                first.join();
                NumericVar h = num(5), wait = num(3);
                PicX msg = alpha(8), status = alpha(2);
                Factory.callThread(h, "tt-worker", null, new Object[0]);
                Thread.sleep(500); // the worker has sent
                // 200 hundredths bounds the receive at two seconds, so a lost message ends as
                // exception text in got[0] instead of a hang.
                wait.set(200);
                Factory.receive(h, msg, false, wait, null, null, status);
                got[0] = msg.toString();
                Factory.stopThread(h);
            } catch (Exception e) {
                // Any failure is stored as text so the assertion on the test thread shows it.
                got[0] = e.toString();
            }
        });
        runner.start();
        // The join is bounded at 10 seconds; if the runner hangs, got[0] stays null and the
        // assertion fails.
        runner.join(10000);
        assertEquals("HELLO   ", got[0]);
    }

    /** STOP RUN through the error path: error procedure, exit procedure, finalize, exit code. */
    @Test
    void stopRunWithExitAndErrorProcedures() throws Exception {
        // Runs Factory's main on TT_STOPMAIN in a child JVM with this JVM's java binary and class
        // path. Stderr is discarded and stdout is captured.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-cp", System.getProperty("java.class.path"), "com.veltera.rts.Factory", "TT_STOPMAIN")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stdout is read to its end before waitFor, so the child cannot block on a full pipe.
        p.getInputStream().transferTo(out);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String s = out.toString();
        // The expected exit code is 255; the captured output is the failure message.
        assertEquals(255, p.exitValue(), s);
        // (?s) lets . cross newlines. The ERRPROC line with 325 0 and output naming TT-BOOM must
        // come before the "EXIT PROC" line, so the error procedure runs before the exit procedure.
        assertTrue(s.matches("(?s)ERRPROC 325 0 \\S.*TT-BOOM.*\nEXIT PROC\n.*"), s);
        assertTrue(s.contains("\nERRPROC FINALIZED\n"), s);
        assertTrue(s.contains("\nMAIN FINALIZED\n"), s);
    }

    /** Two programs declaring the same EXTERNAL items share them; another length is error 18. */
    @Test
    void externalItems() {
        // Unlike the other items in this file, these pass true as the fourth argument and carry
        // TT-EXT-* names. x starts from the literal "A".
        PicX x = Factory.getVarAlphanum(Factory.getMem(6), 0, 6, true, Factory.getStrLiteral("A"), null, null,
                "TT-EXT-X", false, false);
        NumericVar n = Factory.getVarDisplayAcu(Factory.getMem(3), 0, 3, true, null, null, null, "TT-EXT-N",
                false, 3, 0, false, false, false);
        PicGAnyLength g = Factory.getVarGAnyLength(Factory.getMem(4), 0, 4, true, null, null, null, "TT-EXT-G",
                false, false);
        n.set(41);
        // tt-extb works on the same storage: it returns g itself, changes x to "A+B" and adds 1 to
        // n, 41 to 42.
        assertSame(g, Factory.call("tt-extb", null, new Object[0]));
        assertEquals("A+B   ", x.toString());
        assertEquals(42, n.toint());
        VelteraRuntimeException e = assertThrows(VelteraRuntimeException.class,
                () -> Factory.call("tt-extbad", null, new Object[0]));
        assertEquals(18, e.getErrNum());
    }
}
