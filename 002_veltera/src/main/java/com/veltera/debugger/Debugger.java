/*
 * Runs an interactive debugging session for debug-compiled COBOL programs. A ConnectionListener
 * accepts a client, and attach starts a CommandListener on that connection. Each program thread
 * calls statement before every statement. The hook records the thread's call stack of programs,
 * checks monitors, breakpoints, suspend requests and stepping modes, and on a stop reports the
 * reason and runs client commands in commandLoop until one lets the program run. Session state is
 * shared: static fields guarded by attachLock and outLock hold the connection and output, and one
 * engine instance, locked for the whole of at, holds breakpoints, watches, threads and the
 * stepping state.
 */
package com.veltera.debugger;

import com.veltera.debugger.commands.*;
import com.veltera.debugger.tree.Tree;
import com.veltera.debugger.tree.TreeNode;
import com.veltera.interfaces.debugger.IVariableCommand;
import com.veltera.logger.LoggerFactory;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IDebuggerHelper;
import com.veltera.rts.INumericVar;
import com.veltera.types.CobolNum;
import com.veltera.types.CobolVar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine that runs debugger commands against a program. The setting veltera.debug_port starts
 * a ConnectionListener when Factory starts a program; a debug-compiled program calls
 * {@link #statement} at each statement, and there the program stops and takes commands from the
 * client.
 */
public class Debugger {
	/** Stands for a missing value; only its text is used. */
	public static final Object NULL_OBJECT = new Object() {
		// VelteraField.toString prints this text when its variable can no longer be found.
		public String toString() {
			return DebuggerConstants.NULL_VALUE;
		}
	};

	/**
	 * A variable found by name in a program, with the subscripts it was found with.
	 */
	public static class VelteraField {
		/**
		 * Kept so refresh can resolve the same name again and describe can fill in its value,
		 * type, length and offset for the reply.
		 */
		private final VarName varName;
		/**
		 * Taken from the first value found and left unchanged by refresh.
		 */
		private final Class type;
		/**
		 * The evaluated subscripts, or null when the name had none; getVariables lists table
		 * elements only when this is null.
		 */
		private final int[] indexes;
		private Object var;
		/** The item a reference modification (start:length) was taken of; null when none. */
		private ICobolVar base;

		/**
		 * var must not be null because its class is read here; findObjectVar builds one only for
		 * an item it has found.
		 */
		VelteraField(VarName varName, Object var, int[] indexes) {
			this.varName = varName;
			this.var = var;
			this.type = var.getClass();
			this.indexes = indexes;
		}

		public Object getVar() {
			return var;
		}

		public Class getType() {
			return type;
		}

		/**
		 * Looks the variable up again by its name; null if it is no longer found.
		 */
		public Object refresh(Debugger dbg) {
			// findObjectVar resolves against the frame that is selected now, so after up, down or
			// thread the same name can resolve to another program's item; an ambiguous name or a
			// bad subscript also gives null.
			try {
				VelteraField f = dbg.findObjectVar(varName);
				var = f != null ? f.var : null;
			} catch (DebuggerException e) {
				var = null;
			}
			return var;
		}

		/**
		 * @return the subscripts as "(2 1)", or null if there are none
		 */
		public String indexesToString() {
			if (indexes == null || indexes.length == 0) {
				return null;
			}
			StringBuilder sb = new StringBuilder("(");
			// For indexes {2, 1}, the loop appends "2" and then " 1", which gives "(2 1)".
			for (int i = 0; i < indexes.length; i++) {
				sb.append(i > 0 ? " " : "").append(indexes[i]);
			}
			return sb.append(")").toString();
		}

		public String toString() {
			return var != null ? var.toString() : NULL_OBJECT.toString();
		}
	}

	/** How the program runs until it stops again. */
	private static final int RUN = 0, STEP = 1, NEXT = 2, OUTPAR = 3, OUTPROG = 4, TO = 5, PROG = 6, AUTO = 7;

	/**
	 * The single instance statement() uses; at is synchronized on it, so while one thread stands
	 * at a stop, other threads block at their next statement.
	 */
	private static final Debugger engine = new Debugger();
	/**
	 * Guards cl and waitClient, and is the monitor a program waits on for its first client.
	 */
	private static final Object attachLock = new Object();
	/**
	 * Serializes every write to out, including lines from the redirected System.out, so responses
	 * never interleave.
	 */
	private static final Object outLock = new Object();
	/**
	 * Set once by start; statement() does nothing while it is null.
	 */
	private static ConnectionListener listener;
	/**
	 * Volatile because it is read without a lock by probe, suspending, redirect and commandLoop.
	 */
	private static volatile CommandListener cl;
	/**
	 * What ConnectionListener reads when a second client comes: 0 while a session is attached (the
	 * new client is refused), -1 when none is. It takes no byte from the client's commands.
	 */
	private static final InputStream probe = new InputStream() {
		// Never blocks and never touches the client's stream.
		public int read() {
			return cl != null ? 0 : -1;
		}
	};
	/**
	 * Null between sessions; every writer checks it under outLock.
	 */
	private static DataOutputStream out;
	/** The first statement waits for a client; after a session ends the program runs freely. */
	private static boolean waitClient;
	/**
	 * suspend is set by attach and suspending and consumed by stopReason; stopRunOnExit is set by
	 * unattach and ends the run unit with Factory.stopRun(0) at the next statement or when
	 * commandLoop sees the session end.
	 */
	private static volatile boolean suspend, stopRunOnExit;
	/** The program's console while _setredirectstreams sends it to the client. */
	private static PrintStream stdout;
	/**
	 * Restored together with stdout when redirection is turned off.
	 */
	private static InputStream stdin;

	/** A program on a thread's call stack, and where it stands. */
	private static class Frame {
		/**
		 * Compared by identity in at to find where a program sits on the thread's stack.
		 */
		final Object prog;
		/**
		 * Updated each time this program reaches a statement, so an outer frame shows where its
		 * call was made.
		 */
		int line, fileIdx;
		DebugParagraph par;

		Frame(Object prog) {
			this.prog = prog;
		}
	}

	/** A thread that runs debug-compiled programs: its programs, the calling one first. */
	private static class ThreadState {
		final ThreadObject to;
		/**
		 * Index 0 is the outermost program; selected() and listThreads count from the end, so the
		 * innermost is 0 there.
		 */
		final List<Frame> frames = new ArrayList<>();

		ThreadState(Thread t) {
			// The ThreadObject is kept and filled with the stack each time listThreads answers.
			to = ThreadObject.getVelteraThreadObject(t);
		}
	}

	/**
	 * setBreakpoint removes an equal breakpoint before adding, so a repeated definition replaces
	 * the old one; the first match in list order names the stop.
	 */
	private final List<Breakpoint> breakpoints = new ArrayList<>();
	private final List<Watch> watches = new ArrayList<>();
	/**
	 * Insertion order keeps threads listed in the order they first reached a statement.
	 */
	private final Map<Thread, ThreadState> threads = new LinkedHashMap<>();
	/** The thread and the frame (0: the innermost) that display, list and infostack look at. */
	private ThreadState sel;
	/**
	 * Counts frames back from the innermost; 0 is the innermost and sel.frames.size() - 1 the
	 * outermost caller.
	 */
	private int up;
	/** Source files: the folders searched, the line last shown, the list size, the last find. */
	private final List<String> sourceDirs = new ArrayList<>(Arrays.asList(Config.getProperty(".debug.code_prefix", "").split(File.pathSeparator)));
	/**
	 * listLine is 0 when nothing has been listed since the last stop; findDir is 1 for forwards
	 * and -1 for backwards.
	 */
	private int listLine, listSize = 10, findDir;
	private String findText;
	/** Commands of a session file answer nothing. */
	private boolean quiet;
	/**
	 * Filled lazily per program class by paragraphOf and isParagraph.
	 */
	private final Map<Class, DebugParagraph[]> paragraphs = new HashMap<>();
	/** Where the program stands. */
	private Object prog;
	/**
	 * depth is the Java stack depth of the thread at its last statement, the measure the stepping
	 * modes compare.
	 */
	private int line, fileIdx, depth;
	private DebugParagraph par;
	/** The stepping in course, and where it started. */
	private int mode, steps, startDepth, toLine, toFile, lastCmd = -1;
	/**
	 * Recorded by commandLoop when a command lets the program run; OUTPROG, PROG and OUTPAR
	 * compare against them.
	 */
	private Object startProg;
	private DebugParagraph startPar;
	/**
	 * In seconds; commandLoop turns it into milliseconds, so 1.0 waits 1000 ms for a command.
	 */
	private double autoDelay = 1.0;

	/**
	 * Starts the listener when the setting veltera.debug_port names a port (veltera.debug_remote
	 * accepts clients from other hosts); the program then waits at its first statement for a
	 * client. Without the setting nothing happens.
	 */
	public static synchronized void start() {
		String port = Config.getProperty(".debug_port", null);
		// Only the first call with the setting creates a listener; later calls change nothing.
		if (port != null && listener == null) {
			waitClient = true;
			// A port that is not a number makes Integer.parseInt throw.
			listener = new ConnectionListener(Integer.parseInt(port.trim()), Config.getProperty(".debug_remote", false));
			listener.start();
		}
	}

	/**
	 * The hook a debug-compiled program calls before each statement (when
	 * Factory.mustExecuteDebugCode() says so): the program, the COBOL line and the index of its
	 * file in get$Filenames.
	 */
	public static void statement(Object program, int line, int fileIndex) {
		// Without a listener the hook returns at once and takes no lock.
		if (listener != null) {
			engine.at(program, line, fileIndex);
		}
	}

	/**
	 * Opens a session on a new connection: it first writes a null response with the flag true,
	 * before the listener thread can produce anything. It then installs a new CommandListener and
	 * sets suspend so the program stops at its next statement. Finally it wakes a program waiting
	 * in at for its first client.
	 */
	public static void attach(InputStream is, OutputStream os, boolean remote) {
		DataInputStream in = new DataInputStream(is);
		synchronized (outLock) {
			out = new DataOutputStream(os);
			DebugUtilities.writeResponse(null, out, true);
			flush();
		}
		synchronized (attachLock) {
			// a listener of a connection that ConnectionListener has closed ends by itself
			CommandListener c = new CommandListener(in);
			cl = c;
			suspend = true;
			c.start();
			attachLock.notifyAll();
		}
	}

	/**
	 * ConnectionListener reads this to tell whether a session is attached, as the comment on probe
	 * describes.
	 */
	public static InputStream getDebugIn() {
		return probe;
	}

	/** Asks the program to stop at its next statement; true when a session will see it stop. */
	public static boolean suspending() {
		// Without a session the flag stays set, since at returns before stopReason, so the program
		// stops at the first statement after a client attaches.
		suspend = true;
		return cl != null;
	}

	/**
	 * Responses are dropped silently when no session is attached.
	 */
	public static void writeResponse(DebugResponse resp) {
		synchronized (outLock) {
			if (out != null) {
				DebugUtilities.writeResponse(resp, out, false);
				flush();
			}
		}
	}

	private static void writeError(String msg) {
		synchronized (outLock) {
			if (out != null) {
				DebugUtilities.writeErrorMessage(out, msg);
				flush();
			}
		}
	}

	/**
	 * Every caller holds outLock and has checked that out is not null; write errors are ignored
	 * here.
	 */
	private static void flush() {
		try {
			out.flush();
		} catch (java.io.IOException e) {
		}
	}

	/** The session has ended: the program runs on, or stops when the client asked for it. */
	public static void unattach(boolean throwStopRun) {
		synchronized (attachLock) {
			// A listener thread of an older connection must not end the session of the current
			// one.
			if (Thread.currentThread() instanceof CommandListener && Thread.currentThread() != cl) {
				return; // the end of an older connection
			}
			cl = null;
			stopRunOnExit = throwStopRun;
			// Only the first statement waits for a client; after a session ends, the program runs
			// freely until another client attaches.
			waitClient = false;
		}
		synchronized (outLock) {
			// out is cleared before the streams are restored, so the redirected output writer
			// finds no connection and drops any late lines.
			out = null;
			redirect(false);
		}
		// Read once into a local so the null check and the call see the same listener.
		ConnectionListener l = listener;
		if (l != null) {
			l.endConnection();
		}
	}

	/**
	 * Records where program p stands on this thread, then decides whether to stop; while stopped,
	 * commandLoop runs on this thread under the engine lock.
	 */
	private synchronized void at(Object p, int l, int fi) {
		synchronized (attachLock) {
			// Waits only while waitClient is true, that is before the first session; an interrupt
			// returns without recording the position.
			while (cl == null && waitClient) {
				try {
					attachLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		// No session: the program runs on, unless the last client asked for the run unit to stop
		// on exit.
		if (cl == null) {
			if (stopRunOnExit) {
				stopRunOnExit = false;
				Factory.stopRun(0);
			}
			return;
		}
		// For step over started at depth 40, a CALL runs at deeper depths such as 48 without
		// stopping, and the first statement back at depth 40 or less stops.
		int d = (int) (long) StackWalker.getInstance().walk(s -> s.count());
		Object oldProg = prog;
		prog = p;
		line = l;
		fileIdx = fi;
		depth = d;
		par = paragraphOf(p.getClass(), l);
		// One ThreadState per thread, created at its first statement.
		ThreadState ts = threads.computeIfAbsent(Thread.currentThread(), ThreadState::new);
		int i = 0;
		// Finds p by identity, searching from the caller end.
		while (i < ts.frames.size() && ts.frames.get(i).prog != p) {
			i++;
		}
		// Programs after p have returned and are dropped. With frames [A, B, C], a statement in B
		// gives i = 1 and leaves [A, B]; a statement in a new program D gives i = 3, clears
		// nothing and appends D.
		ts.frames.subList(Math.min(i + 1, ts.frames.size()), ts.frames.size()).clear();
		if (i == ts.frames.size()) {
			ts.frames.add(new Frame(p));
		}
		Frame f = ts.frames.get(i);
		f.line = l;
		f.fileIdx = fi;
		f.par = par;
		// Each statement selects this thread and its innermost frame, so a stop always shows the
		// program that stopped.
		sel = ts;
		up = 0;
		// Decided after the position is updated; oldProg lets program breakpoints see that the
		// program changed.
		String why = stopReason(oldProg);
		if (why == null) {
			return;
		}
		// Reset so the next list is centred on the new line.
		listLine = 0;
		// Any stop ends a stepping command, even when a breakpoint stops it early; only autostep
		// carries on.
		if (mode != AUTO) {
			mode = RUN;
		}
		writeResponse(response(lastCmd, null, null, why));
		commandLoop();
	}

	/**
	 * Gives the text that names why the program stops, or null to run on. Monitors are checked
	 * first, then breakpoints, then a suspend request, then the stepping mode.
	 */
	private String stopReason(Object oldProg) {
		String changed = null;
		for (Watch w : watches) {
			// shouldNotifyChange comes before the changed == null test, so it is asked of every
			// watch for this program at each statement, though only the first change is reported.
			if ((w.getClassname() == null || w.getClassname().equalsIgnoreCase(prog.getClass().getName()))
					&& w.shouldNotifyChange(this) && changed == null) {
				changed = "Monitor " + w;
			}
		}
		if (changed != null) {
			return changed;
		}
		// A breakpoint stops only if it is enabled, matches the position and its condition holds.
		for (Breakpoint b : breakpoints) {
			if (b.isEnabled() && hits(b, oldProg) && holds(b.getCondition())) {
				return "Breakpoint " + b;
			}
		}
		if (suspend) {
			suspend = false;
			return "Suspended";
		}
		switch (mode) {
		case STEP:
			// After stepinto 3, steps goes 2, 1 and then 0, so the program stops at the third
			// statement.
			return --steps <= 0 ? "Step" : null;
		case NEXT:
			return depth <= startDepth ? "Step" : null;
		case OUTPAR:
			// Stops when a shallower frame is reached, or when the program is at the same depth in
			// another paragraph.
			return depth < startDepth || depth == startDepth && par != startPar ? "Step" : null;
		case OUTPROG:
			// Needs both a different program and a shallower stack, so calls made into other
			// programs do not stop.
			return prog != startProg && depth < startDepth ? "Step" : null;
		case TO:
			return line == toLine && (toFile < 0 || toFile == fileIdx) ? "Step" : null;
		case PROG:
			return prog != startProg ? "Step" : null;
		case AUTO:
			return "Autostep";
		default:
			return null;
		}
	}

	/**
	 * Program names are compared case-insensitively with the class name; a breakpoint without a
	 * program matches any program.
	 */
	private boolean hits(Breakpoint b, Object oldProg) {
		String name = prog.getClass().getName();
		if (b.getProgram() != null && !b.getProgram().equalsIgnoreCase(name)) {
			return false;
		}
		if (b.isProgramBreakpoint()) {
			// A program breakpoint hits when the statement belongs to a different program object
			// than the previous statement on any thread.
			return prog != oldProg;
		}
		if (b.getLine() > 0) {
			// A file index below 0 accepts the line in any file.
			return b.getLine() == line && (b.getFileIndex() < 0 || b.getFileIndex() == fileIdx);
		}
		// A paragraph breakpoint hits only at the paragraph's first statement, by paragraph name
		// or by method name.
		return par != null && line == firstLine(prog.getClass(), par)
				&& (b.getParagraph().equalsIgnoreCase(par.getParagraphName()) || b.getParagraph().equalsIgnoreCase(par.getMethodName()));
	}

	/**
	 * No condition always holds; a condition that fails to evaluate counts as false, so it never
	 * stops the program.
	 */
	private boolean holds(Expression cond) {
		try {
			return cond == null || Boolean.TRUE.equals(cond.evaluate(this, false, cond.isHex()));
		} catch (DebuggerException | RuntimeException e) {
			return false;
		}
	}

	/** The paragraph a line belongs to: the last one that starts at or before it. */
	private DebugParagraph paragraphOf(Class c, int l) {
		DebugParagraph[] ps = paragraphs.computeIfAbsent(c, DebugUtilities::getParagraphs);
		DebugParagraph found = null;
		for (int i = 0; ps != null && i < ps.length; i++) {
			if (ps[i].getLineNumber() <= l && (found == null || ps[i].getLineNumber() > found.getLineNumber())) {
				found = ps[i];
			}
		}
		return found;
	}

	/** The first statement of a paragraph. */
	private static int firstLine(Class c, DebugParagraph p) {
		int first = 0;
		DebugLine[] lines = DebugUtilities.getLines(c);
		for (int i = 0; lines != null && i < lines.length; i++) {
			int l = lines[i].getLineNumber();
			if (l > p.getLineNumber() && (first == 0 || l < first)) {
				first = l;
			}
		}
		return first;
	}

	/** Takes commands while the program stands, until one lets it run. */
	private void commandLoop() {
		for (;;) {
			CommandListener c = cl;
			// In autostep it waits autoDelay for a command; otherwise it passes 0.
			DebugCommand cmd = c == null ? null : c.getDebugCommand(mode == AUTO ? (long) (autoDelay * 1000) : 0);
			if (cmd == null) {
				// No command while the listener is alive: autostep runs to the next statement,
				// which stops again as Autostep, and other modes keep waiting.
				if (c != null && !c.isCanceled()) {
					if (mode == AUTO) {
						return; // the autostep delay has passed
					}
					continue;
				}
				// The listener is gone or canceled: the session has ended, so the program runs on
				// or the run unit stops.
				if (stopRunOnExit) {
					stopRunOnExit = false;
					Factory.stopRun(0);
				}
				return;
			}
			// Sent with the next stop response so the client knows which command led to it.
			lastCmd = cmd.getId();
			try {
				if (execute(cmd)) {
					// Without this, a suspend that arrived while the program stood would stop it
					// again at the very next statement.
					suspend = false; // a pause while the program stood
					// The start point the stepping modes in stopReason measure against.
					startProg = prog;
					startPar = par;
					startDepth = depth;
					return;
				}
			} catch (DebuggerException e) {
				writeError(e.getMessage());
			} catch (RuntimeException e) {
				writeError(e.toString());
			}
		}
	}

	/**
	 * Runs one command; true when the program is to run on.
	 */
	private boolean execute(DebugCommand cmd) throws DebuggerException {
		// Dispatches on the command id; commands that only report answer the client and return
		// false, while run and step commands set mode and return true.
		int id = cmd.getId();
		switch (id) {
		case SetBreakpointCommand.ID:
			return setBreakpoint((SetBreakpointCommand) cmd);
		case ClearBreakpointCommand.ID:
			ClearBreakpointCommand cb = (ClearBreakpointCommand) cmd;
			if (cb.isClearAll()) {
				breakpoints.clear();
			} else if (!breakpoints.remove(breakpoint(cb, true, null))) {
				throw new DebuggerException(37, cb.getParagraph() != null ? cb.getParagraph() : "line " + cb.getLineNumber());
			}
			return listBreakpoints(id);
		case ProgramBreakpointCommand.ID:
			ProgramBreakpointCommand pb = (ProgramBreakpointCommand) cmd;
			Breakpoint b = new Breakpoint(0, null, -1, pb.getProgName(), pb.getCondition(), pb.isEnabled());
			b.setProgramBreakpoint(true);
			breakpoints.add(b);
			return listBreakpoints(id);
		case MethodBreakpointCommand.ID:
			MethodBreakpointCommand mb = (MethodBreakpointCommand) cmd;
			String m = mb.getMethodName();
			// "PROG.PARA" gives paragraph PARA in program PROG; "PARA" (dot -1) and ".PARA" (dot
			// 0) give no program, so any program matches.
			int dot = m.lastIndexOf('.');
			breakpoints.add(new Breakpoint(m.substring(dot + 1), null, dot > 0 ? m.substring(0, dot) : null, mb.getCondition(), mb.isEnabled()));
			return listBreakpoints(id);
		case ContinueCommand.ID:
		case RunCommand.ID:
			mode = RUN;
			return true;
		case StepIntoCommand.ID:
			mode = STEP;
			// A step count of 0 or less still steps once.
			steps = Math.max(1, ((StepIntoCommand) cmd).getStepNumber());
			return true;
		case StepOverCommand.ID:
			mode = NEXT;
			return true;
		case StepOutParagraphCommand.ID:
			mode = OUTPAR;
			return true;
		case StepOutProgramCommand.ID:
			mode = OUTPROG;
			return true;
		case StepToNextProgramCommand.ID:
			mode = PROG;
			return true;
		case StepToCommand.ID:
			StepToCommand st = (StepToCommand) cmd;
			toLine = st.getLineNumber();
			// Without a file name the target line is in the current file.
			toFile = st.getFilename() == null ? fileIdx : fileIndex(st.getFilename(), st.getFileIndex());
			mode = TO;
			return true;
		case AutoOnCommand.ID:
			AutoOnCommand ao = (AutoOnCommand) cmd;
			// A get only reports and a set changes the delay and reports; a plain autostep also
			// takes the delay and starts running.
			if (!ao.isGet()) {
				autoDelay = ao.getDelay();
			}
			if (ao.isGet() || ao.isSet()) {
				reply(response(id, null, null, "autostep delay " + autoDelay));
				return false;
			}
			mode = AUTO;
			return true;
		case AutoOffCommand.ID:
			// Leaves the program stopped; the next run or step command sets a new mode.
			mode = RUN;
			reply(response(id, null, null, null));
			return false;
		case JumpCommand.ID:
			// Jumping is always refused, with the program's class name.
			throw new DebuggerException(38, prog.getClass().getName());
		case QuitCommand.ID:
			reply(response(id, null, null, "Program stopped"));
			// The reply goes out before the run unit is stopped.
			Factory.stopRun(0);
			return true;
		case DisplayCommand.ID:
			return display((DisplayCommand) cmd);
		case LetCommand.ID:
			return let((LetCommand) cmd);
		case LengthCommand.ID:
		case OffsetCommand.ID:
			// The value sent back is the asked number, and length and offset are filled in as
			// well.
			VarName vn = (VarName) ((IVariableCommand) cmd).getVarName();
			VelteraField vf = find(vn);
			ICobolVar cv = cobolVar(vf);
			int v = id == LengthCommand.ID ? cv.length() : offset(vf);
			vn.setValue(String.valueOf(v));
			vn.setLength(cv.length());
			vn.setOffset(offset(vf));
			reply(response(id, vn, null, null));
			return false;
		case EnvCommand.ID:
			String name = ((EnvCommand) cmd).getEnvName();
			reply(response(id, new VarName(name, getHelper().acceptFromEnv(name)), null, null));
			return false;
		case GetInfoCommand.ID:
			GetInfoCommand gi = (GetInfoCommand) cmd;
			// GetInfo takes the named class or the current program's class; error 39 when the name
			// is not found.
			Class c = gi.getClassName() != null ? DebugUtilities.getVelteraClass(gi.getClassName()) : prog.getClass();
			if (c == null) {
				throw new DebuggerException(39, gi.getClassName());
			}
			DebugResponse r = response(id, null, null, null);
			r.setInfo(info(c, gi.getCode()));
			reply(r);
			return false;
		case SetMonitorCommand.ID:
			return monitor((SetMonitorCommand) cmd);
		case ClearMonitorCommand.ID:
			ClearMonitorCommand cm = (ClearMonitorCommand) cmd;
			if (cm.isClearAll()) {
				watches.clear();
			} else {
				// The key matches the watch to remove through compareTo, either by variable name
				// or by environment name.
				Watch key = cm.getEnvName() != null ? new Watch(cm.getEnvName(), null, null, true)
						: new Watch(cm.getVarName(), null, className(cm.getClassName()), cm.getPropertyName(), false, true);
				if (!watches.removeIf(w -> w.compareTo(key) == 0)) {
					throw new DebuggerException(44, cm.getEnvName() != null ? cm.getEnvName() : key.getFullName());
				}
			}
			return listWatches(id);
		case StackInfoCommand.ID:
			// Either every live thread or just the selected one.
			List<ThreadState> shown = ((StackInfoCommand) cmd).isAllInfos() ? liveThreads() : List.of(sel);
			return listThreads(id, shown, true);
		case UpCommand.ID:
		case DownCommand.ID:
			// Up moves toward callers and down toward the innermost; error 45 outside 0 to frames
			// - 1.
			int to = up + (id == UpCommand.ID ? 1 : -1);
			if (to < 0 || to >= sel.frames.size()) {
				throw new DebuggerException(45);
			}
			up = to;
			listLine = 0;
			reply(response(id, null, null, selected().prog.getClass().getName()));
			return false;
		case ThreadCommand.ID:
			ThreadCommand tc = (ThreadCommand) cmd;
			if (!tc.isListing()) {
				// Matched by exact thread name; selecting a thread also selects its innermost
				// frame.
				ThreadState t = liveThreads().stream().filter(x -> x.to.getName().equals(tc.getThreadName())).findFirst()
						.orElseThrow(() -> new DebuggerException(46, tc.getThreadName()));
				sel = t;
				up = 0;
				listLine = 0;
			}
			return listThreads(id, liveThreads(), false);
		case ListCommand.ID:
			return list((ListCommand) cmd);
		case ShowLineCommand.ID:
		case CurrentLineCommand.ID:
			return show(id, selected().line);
		case FirstLineCommand.ID:
			return show(id, 1);
		case LastLineCommand.ID:
			return show(id, source(null).size());
		case FirstExLineCommand.ID:
			DebugLine[] lines = DebugUtilities.getLines(selected().prog.getClass());
			// The smallest statement line in the selected frame's file, or 1 when it has none.
			return show(id, Arrays.stream(lines).filter(x -> x.getFileIndex() == selected().fileIdx).mapToInt(DebugLine::getLineNumber).min().orElse(1));
		case FindForwardsCommand.ID:
			// Forward and backward searches start next to the cursor, so repeating a find moves on
			// past the last hit.
			return find(id, ((FindForwardsCommand) cmd).getText(), 1, cursor() + 1);
		case FindBackwardsCommand.ID:
			return find(id, ((FindBackwardsCommand) cmd).getText(), -1, cursor() - 1);
		case FindFromTopCommand.ID:
			return find(id, ((FindFromTopCommand) cmd).getText(), 1, 1);
		case RepeatFindCommand.ID:
			if (findText == null) {
				throw new DebuggerException(47, "");
			}
			// Repeats the last text in the last direction; error 47 with an empty text when no
			// search has been made.
			return find(id, findText, findDir, cursor() + findDir);
		case DirectoryCommand.ID:
			String dir = ((DirectoryCommand) cmd).getDirectory();
			if (dir != null) {
				// Added at the front, so a new folder is searched first; without a folder the list
				// is only shown.
				sourceDirs.add(0, dir);
			}
			reply(response(id, null, null, String.join(File.pathSeparator, sourceDirs)));
			return false;
		case GetFileCommand.ID:
			reply(response(id, null, null, String.join("\n", source(((GetFileCommand) cmd).getPath()))));
			return false;
		case SaveCommand.ID:
			List<String> session = new ArrayList<>();
			// Breakpoints and then monitors are written as command lines, which load reads back
			// through CommandParser.
			breakpoints.forEach(x -> session.add(x.getDebugCommand()));
			watches.forEach(x -> session.add(x.getDebugCommand()));
			try {
				Files.write(Path.of(sessionFile(((SaveCommand) cmd).getFilename())), session);
			} catch (IOException e) {
				throw new DebuggerException(48, e.getMessage());
			}
			reply(response(id, null, null, String.join("\n", session)));
			return false;
		case LoadCommand.ID:
			return readSession(id, sessionFile(((LoadCommand) cmd).getFilename()));
		case SetRedirectStreamsCommand.ID:
			// Taken because the replacement System.out also writes to out under outLock.
			synchronized (outLock) {
				redirect(((SetRedirectStreamsCommand) cmd).getValue());
			}
			reply(response(id, null, null, null));
			return false;
		case TraceOnCommand.ID:
			TraceOnCommand tr = (TraceOnCommand) cmd;
			LoggerFactory.setTraceLevel(tr.getTraceLevel(), tr.getLogfileName());
			// fall through
		case TraceOffCommand.ID:
			if (id == TraceOffCommand.ID) {
				LoggerFactory.setTraceLevel(LoggerFactory.TR_NONE, null);
			}
			// the CALL trace goes through the run unit's logger, taken when the run unit started
			Factory.getCurrent().log = LoggerFactory.get(LoggerFactory.TR_C_STACK);
			Factory.getCurrent().traceLib = LoggerFactory.get(LoggerFactory.TR_LIB_STACK) != null;
			reply(response(id, null, null, "trace level " + LoggerFactory.getTraceLevel()));
			return false;
		case GCCommand.ID:
			// Runs a collection, then falls through to the memory report.
			System.gc();
			// fall through
		case MemoryCommand.ID:
			Runtime rt = Runtime.getRuntime();
			DebugResponse mr = response(id, null, null, "total " + rt.totalMemory() + ", free " + rt.freeMemory());
			mr.setTotalMemory(rt.totalMemory());
			mr.setFreeMemory(rt.freeMemory());
			reply(mr);
			return false;
		case HelpCommand.ID:
			return help(id, ((HelpCommand) cmd).getCommand());
		case GetVariablesCommand.ID:
			return getVariables((GetVariablesCommand) cmd);
		// Runs its commands in order and stops at the first that lets the program run; the ones
		// after it are not run.
		case 1000: // CompositeCommand
			for (DebugCommand c1 : ((CompositeCommand) cmd).getCommandList()) {
				if (execute(c1)) {
					return true;
				}
			}
			return false;
		default:
			// Error 33 names the command text.
			throw new DebuggerException(33, cmd.getStringId());
		}
	}

	/**
	 * An environment monitor holds the variable's current value, and a variable monitor holds the
	 * item found now; an equal monitor (compareTo 0) is replaced.
	 */
	private boolean monitor(SetMonitorCommand sm) throws DebuggerException {
		if (!sm.isListing()) {
			Watch w;
			if (sm.getEnvName() != null) {
				w = new Watch(sm.getEnvName(), getHelper().acceptFromEnv(sm.getEnvName()), sm.getCondition(), sm.isEnabled());
			} else {
				VarName vn = sm.getVarName();
				w = new Watch(find(vn), vn.getFullName(), sm.getCondition(), className(sm.getClassName()), sm.isHexadecimal(), sm.isEnabled());
			}
			watches.removeIf(x -> x.compareTo(w) == 0);
			watches.add(w);
		}
		return listWatches(sm.getId());
	}

	/** The program a monitor belongs to: the one named, else the selected one. */
	private String className(String given) {
		return given != null ? given : selected().prog.getClass().getName();
	}

	private boolean listWatches(int id) {
		StringBuilder sb = new StringBuilder();
		for (Watch w : watches) {
			sb.append(sb.length() > 0 ? "\n" : "").append(w.isEnabled() ? "" : "(disabled) ").append(w);
		}
		DebugResponse r = response(id, null, null, sb.toString());
		r.setMonitors(watches.toArray(new Watch[0]));
		reply(r);
		return false;
	}

	/**
	 * Drops dead threads, except the selected one, which selected() still needs.
	 */
	private List<ThreadState> liveThreads() {
		threads.keySet().removeIf(t -> !t.isAlive() && threads.get(t) != sel);
		return new ArrayList<>(threads.values());
	}

	/** Answers with the threads, each with its programs (the innermost first); stacks: as text too. */
	private boolean listThreads(int id, List<ThreadState> shown, boolean stacks) {
		StringBuilder sb = new StringBuilder();
		ThreadObject[] tos = new ThreadObject[shown.size()];
		for (int t = 0; t < tos.length; t++) {
			ThreadState ts = shown.get(t);
			List<Frame> fs = ts.frames;
			ParagraphObject[] ps = new ParagraphObject[fs.size()];
			for (int i = 0; i < ps.length; i++) {
				Frame f = fs.get(fs.size() - 1 - i);
				Class c = f.prog.getClass();
				ps[i] = new ParagraphObject(fileName(c, f.fileIdx), f.fileIdx, f.par != null ? f.par.getParagraphName() : null, i == 0, c,
						f.prog, null, null, null, fs.size(), 0, f.line, false, f.par != null ? f.par.getParagraphNumber() : 0);
			}
			tos[t] = ts.to;
			tos[t].setParStack(ps);
			tos[t].setDescription(ps.length > 0 ? ps[0].toString() : null);
			sb.append(sb.length() > 0 ? "\n" : "").append(ts == sel ? "* " : "  ").append(tos[t]);
			for (int i = 0; stacks && i < ps.length; i++) {
				sb.append("\n  ").append(ts == sel && i == up ? "> " : "  ").append(ps[i]);
			}
		}
		DebugResponse r = response(id, null, null, sb.toString());
		r.setThreads(tos);
		r.setCurThreadIdx(shown.indexOf(sel));
		reply(r);
		return false;
	}

	/** The lines of a source file, looked up as named, then in the source folders. */
	private List<String> source(String name) throws DebuggerException {
		Frame f = selected();
		if (name == null) {
			name = fileName(f.prog.getClass(), f.fileIdx);
		}
		for (String dir : sourceDirs) {
			File file = dir.isEmpty() ? new File(name) : new File(dir, name);
			if (file.isFile()) {
				try {
					return Files.readAllLines(file.toPath());
				} catch (IOException e) {
					throw new DebuggerException(48, e.getMessage());
				}
			}
		}
		// A name that exists as given outside the folders makes "" a permanent folder entry, and
		// the retry then finds it.
		if (new File(name).isFile() && !sourceDirs.contains("")) {
			sourceDirs.add("");
			return source(name);
		}
		throw new DebuggerException(49, name);
	}

	/** The line last shown, or the selected frame's line. */
	private int cursor() {
		return listLine > 0 ? listLine : selected().line;
	}

	private boolean list(ListCommand lc) throws DebuggerException {
		if (lc.isSet()) {
			listSize = lc.getListSize();
		}
		if (lc.isGet() || lc.isSet()) {
			reply(response(lc.getId(), null, null, "list size " + listSize));
			return false;
		}
		if (lc.isFileList()) {
			reply(response(lc.getId(), null, null, String.join("\n", DebugUtilities.getFilenames(selected().prog.getClass()))));
			return false;
		}
		List<String> src = source(lc.getFileName());
		int from = lc.getFromLine() > 0 ? lc.getFromLine() : listLine > 0 ? listLine + 1 : Math.max(1, selected().line - listSize / 2);
		// The end is clipped to the file, so a start past the end gives error 50.
		int to = Math.min(src.size(), lc.getToLine() > 0 ? lc.getToLine() : from + listSize - 1);
		if (from > to) {
			throw new DebuggerException(50, String.valueOf(from));
		}
		listLine = to;
		reply(response(lc.getId(), null, null, lines(src, from, to)));
		return false;
	}

	private boolean show(int id, int n) throws DebuggerException {
		List<String> src = source(null);
		if (n < 1 || n > src.size()) {
			throw new DebuggerException(50, String.valueOf(n));
		}
		listLine = n;
		reply(response(id, null, null, lines(src, n, n)));
		return false;
	}

	/** Lines from-to, numbered, the selected frame's line marked with '>'. */
	private String lines(List<String> src, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int n = from; n <= to; n++) {
			sb.append(n > from ? "\n" : "").append(String.format("%5d%s %s", n, n == selected().line ? ">" : " ", src.get(n - 1)));
		}
		return sb.toString();
	}

	/**
	 * Case-insensitive substring search; it stops at either end of the file without wrapping, and
	 * remembers text and direction even when nothing is found.
	 */
	private boolean find(int id, String text, int dir, int start) throws DebuggerException {
		findText = text;
		findDir = dir;
		List<String> src = source(null);
		for (int n = start; n >= 1 && n <= src.size(); n += dir) {
			if (src.get(n - 1).toUpperCase().contains(text.toUpperCase())) {
				return show(id, n);
			}
		}
		throw new DebuggerException(47, text);
	}

	private static String sessionFile(String name) throws DebuggerException {
		if (name == null) {
			throw new DebuggerException(5, "missing file name");
		}
		return name;
	}

	/** Runs the commands of a session file (breakpoints and monitors), then lists them. */
	private boolean readSession(int id, String file) throws DebuggerException {
		List<String> errors = new ArrayList<>();
		List<String> lines;
		try {
			lines = Files.readAllLines(Path.of(file));
		} catch (IOException e) {
			throw new DebuggerException(48, e.getMessage());
		}
		quiet = true;
		try {
			for (String l : lines) {
				try {
					DebugCommand c = CommandParser.parse(l);
					if (c != null) {
						execute(c);
					}
				} catch (DebuggerException e) {
					errors.add(l + ": " + e.getMessage());
				}
			}
		} finally {
			// quiet is reset even when a command throws something other than a DebuggerException.
			quiet = false;
		}
		DebugResponse r = response(id, null, null, String.join("\n", errors));
		r.setBreakpoints(breakpoints.toArray(new Breakpoint[0]));
		r.setMonitors(watches.toArray(new Watch[0]));
		reply(r);
		return false;
	}

	/** Sends the program's standard output to the client as raw text, and feeds its standard input from it. */
	private static void redirect(boolean on) {
		if (on && stdout == null && cl != null) {
			stdout = System.out;
			stdin = System.in;
			System.setOut(new DebugOutputStream(line -> {
				synchronized (outLock) {
					if (out != null) {
						DebugUtilities.writeRawText(out, line);
						flush();
					}
				}
			}));
			System.setIn(cl.getInputStream());
		} else if (!on && stdout != null) {
			System.setOut(stdout);
			System.setIn(stdin);
			stdout = null;
		}
	}

	private boolean help(int id, String word) throws DebuggerException {
		StringBuilder sb = new StringBuilder();
		// Without a word every command's short description is listed; with one, DebugTM picks the
		// command id and only that command is shown, with its usage.
		int cid = word == null ? -1 : new DebugTM(word, " ", DebuggerConstants.commands).getCommand(word);
		for (DebugCommand c : DebuggerConstants.commands) {
			if (cid < 0) {
				sb.append(c.getStringId()).append(c.getShortDescription()).append("\n");
			} else if (c.getId() == cid) {
				sb.append(c.getStringId()).append(c.getShortDescription()).append("\n").append(c.getUsage());
			}
		}
		reply(response(id, null, null, sb.toString()));
		return false;
	}

	/** Each variable as a tree node whose value is DebugUtilities.buildValueString's; with its children if asked. */
	private boolean getVariables(GetVariablesCommand gv) throws DebuggerException {
		List<Tree> trees = new ArrayList<>();
		for (VarName vn : gv.getVariablesNames()) {
			VelteraField f = findObjectVar(vn);
			TreeNode node = new TreeNode(vn.getFullName(), f == null ? null : valueString(f.getVar(), gv));
			if (gv.getGetChildren() && f != null && f.getVar() instanceof ICobolVar) {
				ICobolVar cv = (ICobolVar) f.getVar();
				int[] dims = f.indexes == null ? cv.getDimensions() : null;
				if (dims != null && dims.length > 0) {
					// For an unsubscripted table, elements run from startArrayOffset up to the
					// first dimension and at most maxArrayLength of them; start 1, max 5 and 3
					// elements give 1 to 3.
					for (int i = gv.getStartArrayOffset(); i <= dims[0] && i < gv.getStartArrayOffset() + gv.getMaxArrayLength(); i++) {
						node.addNode(new TreeNode(cv.getName() + "(" + i + ")", valueString(cv.intIAt(new int[] {i}), gv)));
					}
				} else {
					for (Object child : DebugUtilities.getAllChildren(cv)) {
						node.addNode(new TreeNode(((ICobolVar) child).getName(), valueString(child, gv)));
					}
				}
			}
			trees.add(new Tree(node, false));
		}
		reply(response(gv.getId(), null, trees.toArray(new Tree[0]), null));
		return false;
	}

	/**
	 * Passes the size of the last dimension, or 0 for an item that is not a table.
	 */
	private String valueString(Object var, GetVariablesCommand gv) {
		int[] dims = var instanceof ICobolVar ? ((ICobolVar) var).getDimensions() : null;
		return DebugUtilities.buildValueString(var, dims != null && dims.length > 0 ? dims[dims.length - 1] : 0,
				gv.getMaxHexDumpLength(), gv.getStartHexDumpOffset(), gv.getMaxTextLength(), getHelper());
	}

	/**
	 * A line or paragraph is checked only when its program's class is found; otherwise it is added
	 * unchecked.
	 */
	private boolean setBreakpoint(SetBreakpointCommand sb) throws DebuggerException {
		if (!sb.isListing()) {
			Breakpoint b = breakpoint(sb, sb.isEnabled(), sb.getCondition());
			Class c = DebugUtilities.getVelteraClass(b.getProgram());
			if (b.getLine() > 0 && c != null && !isLine(c, b.getLine(), b.getFileIndex())) {
				throw new DebuggerException(36, "line " + b.getLine());
			}
			if (b.getParagraph() != null && c != null && !isParagraph(c, b.getParagraph())) {
				throw new DebuggerException(36, b.getParagraph());
			}
			breakpoints.remove(b);
			breakpoints.add(b);
		}
		return listBreakpoints(sb.getId());
	}

	/** The breakpoint a command names; file and program default to where the program stands. */
	private Breakpoint breakpoint(BreakpointCommand bc, boolean enabled, Expression cond) {
		String file = bc.getFilename();
		String p = bc.getProgName() != null ? bc.getProgName()
				: file != null ? DebugUtilities.getVelteraClassName(file) : prog.getClass().getName();
		int fi = file == null ? fileIdx : fileIndex(file, bc.getFileIndex());
		if (file == null) {
			file = fileName(prog.getClass(), fileIdx);
		}
		return bc.getParagraph() != null ? new Breakpoint(bc.getParagraph(), file, p, cond, enabled)
				: new Breakpoint(bc.getLineNumber(), file, fi, p, cond, enabled);
	}

	private boolean listBreakpoints(int id) {
		StringBuilder sb = new StringBuilder();
		for (Breakpoint b : breakpoints) {
			sb.append(sb.length() > 0 ? "\n" : "").append(b.isEnabled() ? "" : "(disabled) ").append(b.getDebugCommand());
		}
		DebugResponse r = response(id, null, null, sb.toString());
		r.setBreakpoints(breakpoints.toArray(new Breakpoint[0]));
		reply(r);
		return false;
	}

	/**
	 * A file index below 0 accepts the line in any of the class's files.
	 */
	private static boolean isLine(Class c, int l, int fi) {
		DebugLine[] lines = DebugUtilities.getLines(c);
		for (int i = 0; lines != null && i < lines.length; i++) {
			if (lines[i].getLineNumber() == l && (fi < 0 || lines[i].getFileIndex() == fi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks paragraph names only, not method names.
	 */
	private boolean isParagraph(Class c, String name) {
		DebugParagraph[] ps = paragraphs.computeIfAbsent(c, DebugUtilities::getParagraphs);
		for (int i = 0; ps != null && i < ps.length; i++) {
			if (name.equalsIgnoreCase(ps[i].getParagraphName())) {
				return true;
			}
		}
		return false;
	}

	/** The index of a file among the program's files; the given index when it is not one of them. */
	private int fileIndex(String file, int given) {
		String[] files = DebugUtilities.getFilenames(prog.getClass());
		for (int i = 0; files != null && i < files.length; i++) {
			if (Filename.getBaseName(files[i]).equalsIgnoreCase(Filename.getBaseName(file))) {
				return i;
			}
		}
		return given;
	}

	/**
	 * An index outside the file table falls back on the class's source file.
	 */
	private static String fileName(Class c, int fi) {
		String[] files = DebugUtilities.getFilenames(c);
		return files != null && fi >= 0 && fi < files.length ? files[fi] : DebugUtilities.getSourcefile(c);
	}

	/**
	 * A mask of 0 sends every part; otherwise each bit selects file names, lines, paragraphs or
	 * copy files.
	 */
	private static DebugResponse.DebugInfo info(Class c, int mask) {
		boolean all = mask == 0;
		return new DebugResponse.DebugInfo(c.getName(),
				all || (mask & DebugResponse.FILENAMES_INFO) != 0 ? DebugUtilities.getFilenames(c) : null,
				all || (mask & DebugResponse.LINES_INFO) != 0 ? DebugUtilities.getLines(c) : null,
				all || (mask & DebugResponse.PARAGRAPH_INFO) != 0 ? DebugUtilities.getParagraphs(c) : null,
				all || (mask & DebugResponse.COPYFILES_INFO) != 0 ? DebugUtilities.getCopyfiles(c) : null,
				DebugUtilities.getSourcefile(c), DebugUtilities.getCopyPath(c), DebugUtilities.getTimestamp(c), false,
				DebugUtilities.getCompilerOptions(c), DebugUtilities.getFileSeparators(c), null, null, mask);
	}

	/** A response that tells where the program (its selected frame) stands. */
	private DebugResponse response(int cmd, VarName vn, Tree[] trees, String msg) {
		Frame f = selected();
		Class c = f.prog.getClass();
		return new DebugResponse(0, f.line, null, null, null, -1, 0, 0, fileName(c, f.fileIdx), f.fileIdx, c.getName(),
				DebugUtilities.getTimestamp(c), cmd, vn, trees, msg);
	}

	private void reply(DebugResponse r) {
		if (!quiet) {
			writeResponse(r);
		}
	}

	/**
	 * With frames [A, B, C] and up 1, this gives B.
	 */
	private Frame selected() {
		return sel.frames.get(sel.frames.size() - 1 - up);
	}

	/**
	 * Answers with class info, an environment value, a property, a tree, a hex dump or the plain
	 * text; describe then fills vn for the reply.
	 */
	private boolean display(DisplayCommand dc) throws DebuggerException {
		if (dc.displayClassInfo()) {
			reply(response(dc.getId(), null, null, Factory.info(selected().prog)));
			return false;
		}
		if (dc.getEnvName() != null) {
			reply(response(dc.getId(), new VarName(dc.getEnvName(), getHelper().acceptFromEnv(dc.getEnvName())), null, null));
			return false;
		}
		VarName vn = dc.getVarName();
		VelteraField f = find(vn);
		Object var = f.getVar();
		Tree[] trees = null;
		String value;
		if (dc.getPropertyName() != null) {
			value = DebugUtilities.inquireProp(null, dc.getPropertyName(), prog.getClass());
		} else if (dc.displayAsTree()) {
			trees = new Tree[] {DebugUtilities.buildTree(vn.getFullName(), cobolVar(f), f.indexes, dc.displayAsHex())};
			value = null;
		} else if (dc.displayAsHex() && var instanceof ICobolVar) {
			value = DebugUtilities.toHexString((ICobolVar) var);
		} else {
			value = var.toString();
		}
		describe(f, value);
		reply(response(dc.getId(), vn, trees, null));
		return false;
	}

	/**
	 * An environment variable is set through Factory and read back for the reply. Level 88 items
	 * take only true or false, ignoring case. Numbers accept a comma as the decimal point, so
	 * "1,5" sets 1.5; other items take the text as it is.
	 */
	private boolean let(LetCommand lc) throws DebuggerException {
		String value = lc.getNewValue();
		if (lc.getEnvName() != null) {
			Factory.setEnv(lc.getEnvName(), value);
			reply(response(lc.getId(), new VarName(lc.getEnvName(), getHelper().acceptFromEnv(lc.getEnvName())), null, null));
			return false;
		}
		VarName vn = lc.getVarName();
		VelteraField f = find(vn);
		Object var = f.getVar();
		if (lc.getPropertyName() != null) {
			DebugUtilities.modifyProp(null, lc.getPropertyName(), value, prog.getClass());
		} else if (var instanceof Level88) {
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				throw new DebuggerException(40, value);
			}
			((Level88) var).setValue(Boolean.parseBoolean(value.toLowerCase()));
		} else if (lc.acceptAsHex()) {
			if (!DebugUtilities.checkHexString(value) || !DebugUtilities.setValueAsHex((ICobolVar) var, value)) {
				throw new DebuggerException(40, value);
			}
		} else if (var instanceof INumericVar) {
			BigDecimal n;
			try {
				n = new BigDecimal(value.trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				throw new DebuggerException(40, value);
			}
			((ICobolVar) var).set(CobolNum.noo(n));
		} else {
			((ICobolVar) var).set(value);
		}
		describe(f, var.toString());
		reply(response(lc.getId(), vn, null, null));
		return false;
	}

	/**
	 * The type is parsed from a value string built with the smallest limits, only for its type.
	 */
	private void describe(VelteraField f, String value) throws DebuggerException {
		VarName vn = f.varName;
		vn.setValue(value);
		if (f.var instanceof ICobolVar) {
			ICobolVar cv = (ICobolVar) f.var;
			vn.setType(DebugUtilities.parseVarValue(DebugUtilities.buildValueString(cv, 0, 1, 1, 1, getHelper())).type);
			vn.setLength(cv.length());
			vn.setOffset(offset(f));
		}
	}

	/** The offset of an item in its record; of a reference-modified item, its base item's plus start - 1. */
	private int offset(VelteraField f) throws DebuggerException {
		ICobolVar cv = f.base != null ? f.base : (ICobolVar) f.var;
		ICobolVar top = cv;
		// Climbs to the top group item; its offset is the record's start.
		while (top.getIParent() != null) {
			top = top.getIParent();
		}
		return cv.getOffset() - top.getOffset() + (f.base != null ? number(f.varName.getLeftPos()) - 1 : 0);
	}

	/**
	 * Like findObjectVar, but a name that is not found is error 41.
	 */
	private VelteraField find(VarName vn) throws DebuggerException {
		VelteraField f = findObjectVar(vn);
		if (f == null) {
			throw new DebuggerException(41, vn.getFullName());
		}
		return f;
	}

	/**
	 * Error 35 when the value found is not a COBOL item.
	 */
	private static ICobolVar cobolVar(VelteraField f) throws DebuggerException {
		if (!(f.getVar() instanceof ICobolVar)) {
			throw new DebuggerException(35, f.varName.getFullName());
		}
		return (ICobolVar) f.getVar();
	}

	/**
	 * Finds a data item of the program by its COBOL name: the items the program holds in its
	 * fields and all their children, qualified by OF/IN, then subscripted and reference-modified;
	 * null when no item has that name.
	 */
	public VelteraField findObjectVar(VarName vn) throws DebuggerException {
		// Names resolve in the program of the selected frame; without a selection or a name,
		// nothing is found.
		Object p = sel != null ? selected().prog : null;
		if (p == null || vn == null || vn.getName() == null) {
			return null;
		}
		List<Object> found = new ArrayList<>();
		// Only an unqualified name is also matched against the Java field names.
		String javaName = vn.getNAncestors() == 0 ? DebugUtilities.getJavaNameUpper(vn.getName()) : null;
		// Fields of every superclass up to Object are searched as well.
		for (Class c = p.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field fd : c.getDeclaredFields()) {
				// Primitive fields are skipped, and so are static fields unless they hold an item
				// or a level 88.
				if (fd.getType().isPrimitive() || Modifier.isStatic(fd.getModifiers())
						&& !ICobolVar.class.isAssignableFrom(fd.getType()) && fd.getType() != Level88.class) {
					continue;
				}
				try {
					fd.setAccessible(true);
					Object v = fd.get(p);
					// a LINKAGE item is the caller's item, found by the name of the field that holds it
					if (fd.getName().equals(javaName) && (v instanceof ICobolVar || v instanceof Level88) && !contains(found, v)) {
						found.add(v);
					}
					// The field's value and all items under it are searched by COBOL name and
					// qualifiers.
					collect(v, vn, found);
				} catch (ReflectiveOperationException | RuntimeException e) {
					// not an item the debugger can read
				}
			}
		}
		if (found.isEmpty()) {
			return null;
		}
		// Two distinct items with the name are ambiguous; error 42 asks for qualification.
		if (found.size() > 1) {
			throw new DebuggerException(42, vn.getFullName());
		}
		Object var = found.get(0);
		ICobolVar base = null;
		int[] idx = null;
		try {
			if (vn.hasSubscript()) {
				idx = new int[vn.getNSubscripts()];
				for (int i = 0; i < idx.length; i++) {
					// Each subscript is an expression evaluated to an integer by number.
					idx[i] = number(vn.getSubscript(i));
				}
				var = var instanceof Level88 ? ((Level88) var).intAt(idx) : ((ICobolVar) var).intIAt(idx);
			}
			// A reference modification is taken only of a CobolVar; base keeps the whole item so
			// offset can add the start.
			if (vn.hasSubvalue() && var instanceof CobolVar) {
				int start = number(vn.getLeftPos());
				base = (ICobolVar) var;
				var = vn.getSubLen() != null ? ((CobolVar) var).intISub(start, number(vn.getSubLen()))
						: ((CobolVar) var).intISub(start);
			}
		} catch (RuntimeException e) {
			throw new DebuggerException(43, vn.getFullName());
		}
		VelteraField f = new VelteraField(vn, var, idx);
		f.base = base;
		return f;
	}

	/**
	 * Evaluates numerically and drops any fraction, so 2.7 gives 2.
	 */
	private int number(Expression e) throws DebuggerException {
		return ((BigDecimal) e.evaluate(this, true, false)).intValue();
	}

	/** Adds v, or the items under it, whose name and qualifiers match; each item once. */
	private static void collect(Object v, VarName vn, List<Object> found) {
		if (v instanceof Level88) {
			Level88 l = (Level88) v;
			if (l.getName().equalsIgnoreCase(vn.getName()) && qualified(l.getParent(), vn) && !contains(found, v)) {
				found.add(v);
			}
		} else if (v instanceof ICobolVar) {
			ICobolVar cv = (ICobolVar) v;
			if (vn.getName().equalsIgnoreCase(cv.getName()) && qualified(cv.getIParent(), vn) && !contains(found, v)) {
				found.add(v);
			}
			for (Enumeration e = cv.getChildren(); e.hasMoreElements();) {
				collect(e.nextElement(), vn, found);
			}
		}
	}

	/**
	 * Compares by identity, so distinct items that are equal are still counted twice.
	 */
	private static boolean contains(List<Object> found, Object v) {
		for (Object o : found) {
			if (o == v) {
				return true;
			}
		}
		return false;
	}

	/** Each OF/IN name is an ancestor, in order, starting at parent. */
	private static boolean qualified(ICobolVar parent, VarName vn) {
		for (int i = 0; i < vn.getNAncestors(); i++) {
			while (parent != null && !vn.getAncestor(i).equalsIgnoreCase(parent.getName())) {
				parent = parent.getIParent();
			}
			if (parent == null) {
				return false;
			}
			parent = parent.getIParent();
		}
		return true;
	}

	public Class getCurrClass() {
		return sel != null ? selected().prog.getClass() : null;
	}

	/**
	 * The helper for the selected program's class, or for null when no thread is selected.
	 */
	public IDebuggerHelper getHelper() {
		return DebugUtilities.getHelper(getCurrClass());
	}
}
