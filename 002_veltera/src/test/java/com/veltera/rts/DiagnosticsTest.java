/*
 * Checks how runtime errors from compiled programs are reported, and the tools that read COBOL
 * line maps. The TEERR test class is rewritten with ASM to carry a text map or one of several
 * binary map formats. A custom class loader feeds that class to Factory.call, and
 * LayoutExceptionCobol and DumpCreator must then print COBOL file and line positions and a memory
 * dump. Other tests run SMAPReader and Version as command-line programs in a child JVM, check the
 * version gate, and check the invoke and univInvoke bridges into plain Java classes.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/** Error report with COBOL positions and dump, the SMAPReader and Version command lines, Java interop. */
public class DiagnosticsTest {
	@TempDir
	Path tmp;

	/** line L of TEERR.java is line 99+L of TEERR.cbl */
	static final String SMAP = "SMAP\nTEERR.java\nvelteRa\n*S velteRa\n*F\n0 TEERR.cbl,0\n*L\n100,400:1\n*E\n";

	/** TEERR.class as a compiler leaves it: with the COBOL line map */
	static byte[] programWithSmap(String smap) throws Exception {
		// The bytes come from the TEERR.class test resource; only the SourceDebugExtension is
		// replaced, through visitSource. Flags 0 are enough because no code changes.
		byte[] b;
		try (InputStream in = DiagnosticsTest.class.getResourceAsStream("/TEERR.class")) {
			b = in.readAllBytes();
		}
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9, cw) {
			@Override
			public void visitSource(String source, String debug) {
				super.visitSource(source, smap);
			}
		}, 0);
		return cw.toByteArray();
	}

	/**
	 * Finds the line of the first TEERR frame in method, so the test expects whatever line the
	 * class really has; a missing frame fails with the method name.
	 */
	static int javaLine(Throwable e, String method) {
		for (StackTraceElement s : e.getStackTrace())
			if (s.getClassName().equals("TEERR") && s.getMethodName().equals(method))
				return s.getLineNumber();
		throw new AssertionError(method);
	}

	@Test
	void runtimeErrorShowsCobolPositionAndDump() throws Exception {
		byte[] prog = programWithSmap(SMAP);
		// programs are loaded through the context loader; this one serves the class with its map
		ClassLoader ld = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(n)) {
					if (!n.equals("TEERR"))
						return super.loadClass(n, r);
					Class<?> c = findLoadedClass(n);
					return c != null ? c : defineClass(n, prog, 0, prog.length);
				}
			}

			@Override
			public InputStream getResourceAsStream(String n) {
				return n.equals("TEERR.class") ? new ByteArrayInputStream(prog) : super.getResourceAsStream(n);
			}
		};
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// The old context loader is restored in finally so later tests load the unmodified
		// classes.
		t.setContextClassLoader(ld);
		Config.setProperty(".exception.dump", "true");
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> Factory.call("teerr", null, new Object[0]));
			StringWriter sw = new StringWriter();
			new LayoutExceptionCobol(e, new DumpCreator()).printStackTrace(new PrintWriter(sw));
			String out = sw.toString();
			// The frame where the error happened is prefixed "  in"; callers are indented with
			// spaces. Each shows the COBOL source and the mapped line.
			assertTrue(out.contains("  in TEERR.CALL_PARA(TEERR.cbl:" + (99 + javaLine(e, "CALL_PARA")) + ")"), out);
			assertTrue(out.contains("     TEERR.MAIN_PARA(TEERR.cbl:" + (99 + javaLine(e, "MAIN_PARA")) + ")"), out);
			assertTrue(out.contains("=== Program: TEERR, compiled: 262, requires: 261"), out);
			// The dump shows WS-CNT at offset 8 with length 3 as value 8 and as the hex bytes 30
			// 30 38, which are the ASCII digits "008".
			assertTrue(out.contains("WS-CNT,offset=8,length=3, value=8") && out.contains("30 30 38"), out);
			// With the dump property unset, the same exception prints its COBOL frames but no "===
			// Dump" section.
			Config.unsetProperty(".exception.dump");
			sw = new StringWriter();
			new LayoutExceptionCobol(e, new DumpCreator()).printStackTrace(new PrintWriter(sw));
			assertTrue(sw.toString().contains("  in TEERR.CALL_PARA") && !sw.toString().contains("=== Dump"), sw.toString());
		} finally {
			Config.unsetProperty(".exception.dump");
			t.setContextClassLoader(old);
		}
	}

	@Test
	void dumpOfAnInitialProgram() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> Factory.call("teinit", null, new Object[0]));
		PrintStream out = System.out;
		// stdout is captured to show that the dump goes into getDumpInfo and is not printed.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		Config.setProperty(".exception.dump", "true");
		try {
			DumpCreator dc = new DumpCreator();
			new LayoutExceptionCobol(e, dc);
			// its instance is not kept: the dump names it but has no memory to show
			assertTrue(dc.getDumpInfo().contains("=== Program: TEINIT"), dc.getDumpInfo());
			assertEquals("", bo.toString());
		} finally {
			Config.unsetProperty(".exception.dump");
			System.setOut(out);
		}
	}

	/** A frame whose class cannot be loaded (a lambda, a generated class) keeps the COBOL frames of the error. */
	@Test
	void frameOfAClassThatCannotBeLoaded() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> Factory.call("teinit", null, new Object[0]));
		// A made-up lambda frame is put on top; it has no file and line -1, and its class cannot
		// be loaded.
		StackTraceElement[] st = e.getStackTrace(), more = new StackTraceElement[st.length + 1];
		more[0] = new StackTraceElement("TEINIT$$Lambda$1/0x1", "run", null, -1);
		System.arraycopy(st, 0, more, 1, st.length);
		e.setStackTrace(more);
		StringWriter sw = new StringWriter();
		new LayoutExceptionCobol(e).printStackTrace(new PrintWriter(sw));
		// The COBOL frame below the lambda frame is still reported.
		assertTrue(sw.toString().contains("     TEINIT.CALL_PARA(Unknown Source)"), sw.toString());
		Config.setProperty(".exception.java", "true");
		Config.setProperty(".exception.message", "3");
		try {
			// Even with Java exceptions and message level 3 turned on, the name comes from the
			// first COBOL frame, TEINIT.
			assertEquals("TEINIT", new LayoutExceptionCobol(e).getName());
		} finally {
			Config.unsetProperty(".exception.java");
			Config.unsetProperty(".exception.message");
		}
	}

	/**
	 * Runs a main class in a child JVM on the same class path and returns its merged output. Any
	 * exit code other than 0 fails with that output.
	 */
	static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void smapReaderAndVersionCommandLinesAndVersionCheck() throws Exception {
		Path cls = tmp.resolve("TEERR.class");
		Files.write(cls, programWithSmap(SMAP));
		// The text map is printed back as stored, so the output starts with the SMAP string.
		assertTrue(run("com.veltera.rts.SMAPReader", cls.toString()).startsWith(SMAP));
		// The output has the runtime version, each Veltera class's compiled and required build,
		// and a note for a class that is not a Veltera program.
		String out = run("com.veltera.rts.Version", "TEERR.class", "java.lang.Object");
		assertTrue(out.contains(Version.getVersion() + System.lineSeparator()), out);
		assertTrue(out.contains("TEERR version#262 require#261"), out);
		assertTrue(out.contains("java.lang.Object not Veltera object"), out);
		// programs compiled before build 261 or requiring a later build than this runtime are refused
		Version.checkVersion(compiled(261, 261));
		// Error 13 for a program compiled before build 261, and for one that requires a later
		// build than this runtime.
		assertEquals(13, errNum(() -> Version.checkVersion(compiled(260, 200))));
		assertEquals(13, errNum(() -> Version.checkVersion(compiled(300, 262))));
	}

	/**
	 * Builds a VelteraClass that only reports the two build numbers; this compiles because the
	 * anonymous class implements all the methods it needs.
	 */
	static VelteraClass compiled(int version, int required) {
		return new VelteraClass() {
			public int velteraVersion() {
				return version;
			}

			public int velteraRequired() {
				return required;
			}
		};
	}

	/** TEERR.class with a binary line map of the given format (1: deflated, 2..5: length + deflated) */
	static byte[] programWithBinarySmap(int format) throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DataOutputStream d = new DataOutputStream(new DeflaterOutputStream(z))) {
			d.writeInt(2); // lines: cobLine, file, repeat, javaLine
			d.writeInt(10); d.writeShort(0); d.writeShort(3); d.writeInt(20);
			d.writeInt(5); d.writeShort(1); d.writeShort(2); d.writeInt(30);
			d.writeInt(1); // COPY statements
			d.writeUTF("TECOPY"); d.writeInt(4); d.writeUTF("TECOPY.cpy"); d.writeShort(5); d.writeShort(2);
			d.writeInt(2); d.writeUTF("TEB.cbl"); d.writeUTF("TECOPY.cpy"); // sources
			if (format >= 3) {
				d.writeInt(1); d.writeUTF("TECOPY.cpy"); d.writeInt(2); d.write(new byte[] { 'O', 'K' });
			}
			if (format >= 5)
				d.writeLong(1234567L);
		}
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		// From format 2 on, the deflated block is preceded by its compressed length as an int.
		if (format > 1)
			new DataOutputStream(a).writeInt(z.size());
		z.writeTo(a);
		byte[] attr = a.toByteArray();
		// Format 1 and the later formats are read from differently named class attributes; the
		// later names end with the format number.
		String name = format == 1 ? "velteRaSourceDebugExtension" : "isCOBOLSourceDebugExtension" + format;
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(DiagnosticsTest.class.getResourceAsStream("/TEERR.class")).accept(cw, 0);
		cw.visitAttribute(new Attribute(name) {
			@Override
			protected ByteVector write(ClassWriter w, byte[] code, int len, int maxStack, int maxLocals) {
				// The attribute body is the raw prepared bytes; ClassWriter adds the name and
				// length header.
				return new ByteVector().putByteArray(attr, 0, attr.length);
			}
		});
		return cw.toByteArray();
	}

	@Test
	void textAndBinaryLineMaps() throws Exception {
		// The text map in format 0 holds the same entries as the binary formats, so every format
		// has to produce the same answers.
		for (int format : new int[] { 0, 1, 5 }) {
			SMAPReader r = new SMAPReader(new ByteArrayInputStream(format == 0
					? programWithSmap("SMAP\nTEERR.java\nvelteRa\n*S velteRa\n*F\n0 TEB.cbl,0\n1 TECOPY.cpy,1\n*L\n"
							+ "10,3:20\n5#1,2:30\n*C\nTECOPY,4,TECOPY.cpy,5,2\n*E\n")
					: programWithBinarySmap(format)));
			assertEquals(format, r.getSmapFormat());
			assertEquals("TEB.cbl", r.getFileName());
			SMAPReader.CobolInfo ci = r.getLineInfo(21);
			assertEquals("TEB.cbl:11", ci.fileName + ":" + ci.line);
			ci = r.getLineInfo(31);
			assertEquals("TECOPY.cpy:6", ci.fileName + ":" + ci.line);
			// Java 25 falls after the first entry's three lines (20 to 22), so the answer is that
			// entry's last COBOL line, 12.
			ci = r.getLineInfo(25); // between two entries: the last line of the one before
			assertEquals("TEB.cbl:12", ci.fileName + ":" + ci.line);
			assertEquals("TECOPY", r.getCopyStatements().get(0)[0]);
			// Only format 5 carries a timestamp and, of the formats tested here, copy resources;
			// the others give 0 and null.
			assertEquals(format == 5 ? 1234567L : 0L, r.getTimestamp());
			byte[] res = r.getCopyResources().get("TECOPY.cpy");
			assertEquals(format == 5 ? "OK" : null, res == null ? null : new String(res));
		}
		Path cls = tmp.resolve("TEERR.class");
		Files.write(cls, programWithBinarySmap(5));
		String out = run("com.veltera.rts.SMAPReader", cls.toString());
		// Even a binary map is printed in the text form, "cobLine#file,repeat:javaLine".
		assertTrue(out.contains("TEB.cbl") && out.contains("10#0,3:20") && out.contains("5#1,2:30"), out);
	}

	/** a Java class named by a program */
	public static class TEJava {
		public int twice(int n) {
			return 2 * n;
		}

		public int len(CharSequence s) {
			return s.length();
		}

		public String greet(String s) {
			return "hi " + s.trim();
		}

		public void fail() throws java.io.IOException {
			throw new java.io.IOException("te");
		}
	}

	/**
	 * Runs r, expects a VelteraRuntimeException and returns its error number.
	 */
	static int errNum(Runnable r) {
		return assertThrows(VelteraRuntimeException.class, r::run).getErrNum();
	}

	@Test
	void invokeAndUnivInvokeCallJava() {
		// The class name is trimmed; "new" calls a constructor. Errors: 5 when the class is not
		// found, 6 when no method matches the arguments, 7 when the method itself throws (here
		// NumberFormatException).
		assertEquals(12, Factory.invoke("java.lang.Integer  ", "valueOf", new Object[] { "12" }));
		assertEquals("ab", Factory.invoke("java.lang.StringBuilder", "new", new Object[] { "ab" }).toString());
		assertEquals("ba", Factory.invoke((Object) new StringBuilder("ab"), "reverse", new Object[0]).toString());
		assertEquals(5, errNum(() -> Factory.invoke("te.Nope", "x", null)));
		assertEquals(6, errNum(() -> Factory.invoke("java.lang.Math", "abs", new Object[] { 1 })));
		assertEquals(7, errNum(() -> Factory.invoke("java.lang.Integer", "valueOf", new Object[] { "x" })));

		TEJava j = new TEJava();
		// A numeric literal is converted to int (21 gives 42) and an alphanumeric literal to
		// String, blanks kept until greet trims them. "x" cannot become an int (6), and an
		// exception thrown by the method gives 7.
		assertEquals(42, Factory.univInvoke(j, "twice", new Object[] { Factory.getNumLiteral(21, 2, 0, false) }));
		assertEquals("hi ab", Factory.univInvoke(j, "greet", new Object[] { Factory.getStrLiteral("ab ") }));
		assertEquals(3, Factory.univInvoke(j, "len", new Object[] { "abc" }));
		assertEquals(6, errNum(() -> Factory.univInvoke(j, "twice", new Object[] { "x" })));
		assertEquals(7, errNum(() -> Factory.univInvoke(j, "fail", null)));
	}
}
