package com.veltera.so;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.FactoryData;
import com.veltera.rts.RtsUtil;
import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.types.CobolVar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * CALL of a routine in a shared library, through JNA. openAndLoad loads the library that the
 * CALL names into the run unit's list (FactoryData.libraries); call finds the routine of that
 * name in those libraries or in the process's own (the C library). Either fails with
 * VelteraRuntimeException, and CALL goes on to its next way.
 */
public class DynamicCall implements VelteraCall {
	private final String name;
	/** JNA's calling convention: .dll_convention 0 is C, any other value stdcall */
	private final int callFlags;
	/** the library that this CALL loaded (openAndLoad) */
	private NativeLibrary lib;
	/** the names of the calls found in lib */
	private final List<String> found = new ArrayList<String>();
	/** the routine that this CALL found */
	private Function func;

	public DynamicCall(String name, int callConvention) {
		this.name = name;
		this.callFlags = callConvention == 0 ? Function.C_CONVENTION : Function.ALT_CONVENTION;
	}

	/**
	 * Runs the routine: an item BY VALUE goes as its number, any other item as a pointer to a
	 * copy of its bytes, written back into the item after the call; anything else (a String, a
	 * number) as it is. Answers the routine's int result. A CALL of a loaded library does nothing.
	 */
	public Object call(Object[] argv) {
		if (lib != null)
			return null;
		if (func == null)
			func = find();
		Object[] args = new Object[argv == null ? 0 : argv.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = argv[i];
			if (argv[i] instanceof CobolVar) {
				CobolVar cv = (CobolVar) argv[i];
				if (cv.isByVal()) {
					long n = cv.tolong();
					args[i] = n == (int) n ? (Object) (int) n : (Object) n;
				}
				else {
					Memory m = new Memory(Factory.getVarLen(cv));
					m.write(0, cv.getMemory(), cv.getOffset(), (int) m.size());
					args[i] = m;
				}
			}
		}
		Integer result = func.invokeInt(args);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Memory) {
				CobolVar cv = (CobolVar) argv[i];
				((Memory) args[i]).read(0, cv.getMemory(), cv.getOffset(), (int) ((Memory) args[i]).size());
			}
		}
		return result;
	}

	/** The routine in the loaded libraries, else in the process's own. */
	private Function find() {
		FactoryData f = Factory.getd(true);
		try {
			synchronized (f.libraries) {
				for (DynamicCall d : f.libraries) {
					try {
						Function fn = d.lib.getFunction(name, callFlags);
						d.found.add(name);
						return fn;
					}
					catch (UnsatisfiedLinkError e) {
						// not in this library
					}
				}
			}
			return NativeLibrary.getProcess().getFunction(name, callFlags);
		}
		catch (LinkageError e) {
			throw new VelteraRuntimeException(2, name + " (" + e.getMessage() + ")");
		}
	}

	/**
	 * Loads the library that the name names, with or without its lib prefix and extension, from
	 * the code prefix or where the system loader looks.
	 */
	public Object openAndLoad(Object[] argv) {
		File file = new File(name);
		String base = file.getName();
		if (base.lastIndexOf('.') > 0)
			base = base.substring(0, base.lastIndexOf('.'));
		if (base.startsWith("lib"))
			base = base.substring(3);
		String mapped = new File(file.getParent(), System.mapLibraryName(base)).getPath();
		List<String> tries = new ArrayList<String>();
		for (String dir : RtsUtil.getPathList(Config.getProperty(".code_prefix", ""))) {
			tries.add(new File(dir, name).getPath());
			tries.add(new File(dir, mapped).getPath());
		}
		tries.add(name);
		tries.add(mapped);
		LinkageError err = null;
		for (String t : tries) {
			try {
				if (t.indexOf(File.separatorChar) < 0 || new File(t).isFile()) {
					lib = NativeLibrary.getInstance(t);
					FactoryData f = Factory.getd(true);
					synchronized (f.libraries) {
						f.libraries.add(this);
					}
					return null;
				}
			}
			catch (LinkageError e) {
				err = e;
			}
		}
		throw new VelteraRuntimeException(2, name + " (" + (err == null ? "not found" : err.getMessage()) + ")");
	}

	/**
	 * Unloads the library that CALL loaded under this name; answers the names to drop from the
	 * calls, one a line: the library's and those of the calls found in it ("" when none).
	 */
	public static String unload(String name) {
		FactoryData f = Factory.getd(true);
		synchronized (f.libraries) {
			for (DynamicCall d : f.libraries) {
				if (d.name.equals(name)) {
					f.libraries.remove(d);
					d.lib.close();
					StringBuilder names = new StringBuilder(name);
					for (String c : d.found)
						names.append('\n').append(c);
					return names.toString();
				}
			}
		}
		return "";
	}

	public void perform(int begin, int end) {
	}

	public void finalize() {
	}
}
