/*
 * Counts calls and measures total and self time per method. transform rewrites each accepted class
 * with ASM so that every method with code calls enter(id) on entry and exit(id) on each exit, the
 * thrown ones included. The id is the method's position in the shared stats list, assigned by
 * register as methods are rewritten. enter pushes a per-thread frame; exit pops it, adds the time
 * to the method and charges it to the caller's frame. shutdownAndPrintReports lists the called
 * methods by descending total time.
 */
package com.veltera.profiler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.veltera.agent.ClassFilter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Counts the calls of the included methods and times them (total and self time);
 * the txt, xml and html reports are written by shutdownAndPrintReports.
 * With no report given, the txt report goes to profiler.txt.
 */
public class Profiler implements ClassFileTransformer {

	private static Profiler instance;
	/**
	 * Shared by all threads and guarded by locking the list itself. An id is an index into it, and
	 * entries are never removed.
	 */
	private static final List<Stat> stats = new ArrayList<>();
	/**
	 * Each frame is {start nanoTime, nanoseconds spent in callees}, one stack per thread.
	 */
	private static final ThreadLocal<ArrayDeque<long[]>> frames = ThreadLocal.withInitial(ArrayDeque::new);

	private final File htmlDir, xmlFile, txtFile;
	private final ClassFilter filter;

	static class Stat {
		final String name;
		/**
		 * Atomic because several threads can update the same method's counters.
		 */
		final AtomicLong calls = new AtomicLong(), total = new AtomicLong(), self = new AtomicLong();
		Stat(String name) { this.name = name; }
	}

	private Profiler(File htmlDir, File xmlFile, File txtFile, String includes, String excludes) {
		this.htmlDir = htmlDir;
		this.xmlFile = xmlFile;
		// profiler.txt is the default only when no output is given at all.
		this.txtFile = (htmlDir == null && xmlFile == null && txtFile == null) ? new File("profiler.txt") : txtFile;
		this.filter = new ClassFilter(includes, excludes);
	}

	public static synchronized Profiler getSharedInstance(File htmlDir, File xmlFile, File txtFile, String includes, String excludes) {
		if (instance == null) {
			instance = new Profiler(htmlDir, xmlFile, txtFile, includes, excludes);
		}
		return instance;
	}

	public static Profiler getProfiler() {
		return instance;
	}

	public ClassFileTransformer getTransformer() {
		return this;
	}

	/** Called on entry of an instrumented method. */
	public static void enter(int id) {
		stat(id).calls.incrementAndGet();
		frames.get().push(new long[] { System.nanoTime(), 0 });
	}

	/** Called on every exit of an instrumented method, a thrown exception included. */
	public static void exit(int id) {
		ArrayDeque<long[]> stack = frames.get();
		// Relies on every enter being paired with exactly one exit on the same thread, which the
		// catch-all handler keeps for exceptions.
		long[] f = stack.pop();
		long elapsed = System.nanoTime() - f[0];
		Stat s = stat(id);
		s.total.addAndGet(elapsed);
		// Self time excludes callees. For example, a 10 ms call whose callees took 3 ms adds 10 to
		// total and 7 to self.
		s.self.addAndGet(elapsed - f[1]);
		if (!stack.isEmpty()) {
			// The caller's frame is charged with the whole of this call, so the caller's own self
			// time excludes it.
			stack.peek()[1] += elapsed;
		}
	}

	private static Stat stat(int id) {
		// register may be appending from another thread's class loading, and ArrayList is not safe
		// for concurrent use.
		synchronized (stats) {
			return stats.get(id);
		}
	}

	private static int register(String name) {
		synchronized (stats) {
			stats.add(new Stat(name));
			return stats.size() - 1;
		}
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (!filter.accepts(className)) {
			return null;
		}
		try {
			ClassReader reader = new ClassReader(classfileBuffer);
			// COMPUTE_MAXS recomputes stack sizes for the injected pushes. Frames are not
			// computed, which is why the handler writes its own.
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				// ASM calls visit before any visitMethod, so the class file version is known when
				// methods are rewritten.
				int version;

				public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
					this.version = version;
					super.visit(version, access, name, signature, superName, interfaces);
				}

				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
					// Abstract and native methods have no code to instrument.
					if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
						return mv;
					}
					String args = Arrays.stream(Type.getArgumentTypes(desc)).map(Type::getClassName).collect(Collectors.joining(","));
					// The name reads like Hello.square(int). Frames are needed from class file
					// major version 50 on; that version is held in the low 16 bits.
					return new MethodProfiler(mv, access, name, desc, register(className.replace('/', '.') + "." + name + "(" + args + ")"), (version & 0xFFFF) >= Opcodes.V1_6);
				}
			}, ClassReader.EXPAND_FRAMES);
			return writer.toByteArray();
		} catch (Throwable t) {
			System.err.println("Profiler: " + className + ": " + t);
			return null;
		}
	}

	/** Calls enter(id) on entry and exit(id) on every exit, through a catch-all handler for exceptions. */
	static class MethodProfiler extends AdviceAdapter {
		private static final String PROFILER = "com/veltera/profiler/Profiler";
		private final int id;
		private final boolean withFrames;
		/**
		 * Placed after the enter call, so the handler covers the body but not enter itself.
		 */
		private final Label start = new Label();
		/**
		 * The handler is added only after onMethodEnter has emitted the enter call, so no exit
		 * runs without a matching enter.
		 */
		private boolean entered;

		MethodProfiler(MethodVisitor mv, int access, String name, String desc, int id, boolean withFrames) {
			super(Opcodes.ASM9, mv, access, name, desc);
			this.id = id;
			this.withFrames = withFrames;
		}

		protected void onMethodEnter() {
			push(id);
			visitMethodInsn(INVOKESTATIC, PROFILER, "enter", "(I)V", false);
			visitLabel(start);
			entered = true;
		}

		protected void onMethodExit(int opcode) {
			// Exits by ATHROW are left to the catch-all handler; also calling exit here would pop
			// two frames for one call.
			if (opcode != ATHROW) {
				push(id);
				visitMethodInsn(INVOKESTATIC, PROFILER, "exit", "(I)V", false);
			}
		}

		/**
		 * visitMaxs comes after the last instruction, so the handler is appended at the end of the
		 * code.
		 */
		public void visitMaxs(int maxStack, int maxLocals) {
			if (entered) {
				Label handler = new Label();
				visitLabel(handler);
				// A null type catches every Throwable thrown anywhere from start up to the
				// handler.
				visitTryCatchBlock(start, handler, handler, null);
				if (withFrames) {
					// At the handler there are no locals, and the stack holds only the caught
					// Throwable.
					visitFrame(F_NEW, 0, new Object[0], 1, new Object[] { "java/lang/Throwable" });
				}
				push(id);
				visitMethodInsn(INVOKESTATIC, PROFILER, "exit", "(I)V", false);
				// The same exception is rethrown after the exit is recorded, so the method's
				// behaviour is unchanged.
				visitInsn(ATHROW);
			}
			super.visitMaxs(maxStack, maxLocals);
		}
	}

	public void shutdownAndPrintReports() throws IOException {
		List<Stat> rows = new ArrayList<>();
		synchronized (stats) {
			for (Stat s : stats) {
				// Methods that were never called, such as an unused constructor, are not listed.
				if (s.calls.get() > 0) {
					rows.add(s);
				}
			}
		}
		rows.sort((a, b) -> Long.compare(b.total.get(), a.total.get()));
		if (txtFile != null) {
			try (PrintWriter out = new PrintWriter(txtFile, "UTF-8")) {
				out.printf(Locale.ROOT, "%10s %14s %14s  %s%n", "calls", "total ms", "self ms", "method");
				for (Stat s : rows) {
					// Nanoseconds / 1e6 gives milliseconds. Locale.ROOT keeps '.' as the decimal
					// mark whatever the default locale.
					out.printf(Locale.ROOT, "%10d %14.3f %14.3f  %s%n", s.calls.get(), s.total.get() / 1e6, s.self.get() / 1e6, s.name);
				}
			}
		}
		if (xmlFile != null) {
			try (PrintWriter out = new PrintWriter(xmlFile, "UTF-8")) {
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<profile>");
				for (Stat s : rows) {
					out.printf(Locale.ROOT, "  <method name=\"%s\" calls=\"%d\" totalms=\"%.3f\" selfms=\"%.3f\"/>%n", escape(s.name), s.calls.get(), s.total.get() / 1e6, s.self.get() / 1e6);
				}
				out.println("</profile>");
			}
		}
		if (htmlDir != null) {
			htmlDir.mkdirs();
			try (PrintWriter out = new PrintWriter(new File(htmlDir, "index.html"), "UTF-8")) {
				out.println("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Profiler</title></head><body>");
				out.println("<table border=\"1\"><tr><th>calls</th><th>total ms</th><th>self ms</th><th>method</th></tr>");
				for (Stat s : rows) {
					out.printf(Locale.ROOT, "<tr><td>%d</td><td>%.3f</td><td>%.3f</td><td>%s</td></tr>%n", s.calls.get(), s.total.get() / 1e6, s.self.get() / 1e6, escape(s.name));
				}
				out.println("</table></body></html>");
			}
		}
	}

	private static String escape(String s) {
		// '&' is replaced first; otherwise the '&' of the entities added next would be escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
