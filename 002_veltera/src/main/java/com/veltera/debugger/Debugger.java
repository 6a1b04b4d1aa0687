package com.veltera.debugger;

import com.veltera.rts.IDebuggerHelper;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The engine that runs debugger commands against a program. Placeholder: the session members throw
 * UnsupportedOperationException until the engine is written (its own issue).
 */
public class Debugger {
	/** Stands for a missing value; only its text is used. */
	public static final Object NULL_OBJECT = new Object() {
		public String toString() {
			return DebuggerConstants.NULL_VALUE;
		}
	};

	/**
	 * A variable found by name in a program, with the subscripts it was found with.
	 */
	public static class VelteraField {
		private final VarName varName;
		private final Class type;
		private final int[] indexes;
		private Object var;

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
			for (int i = 0; i < indexes.length; i++) {
				sb.append(i > 0 ? " " : "").append(indexes[i]);
			}
			return sb.append(")").toString();
		}

		public String toString() {
			return var != null ? var.toString() : NULL_OBJECT.toString();
		}
	}

	private static UnsupportedOperationException notYet() {
		return new UnsupportedOperationException("debugger engine not implemented yet");
	}

	public static void attach(InputStream in, OutputStream out, boolean remote) {
		throw notYet();
	}

	public static InputStream getDebugIn() {
		throw notYet();
	}

	public static boolean suspending() {
		throw notYet();
	}

	public static void writeResponse(DebugResponse resp) {
		throw notYet();
	}

	public static void unattach(boolean throwStopRun) {
		throw notYet();
	}

	public VelteraField findObjectVar(VarName vn) throws DebuggerException {
		throw notYet();
	}

	public Class getCurrClass() {
		throw notYet();
	}

	public IDebuggerHelper getHelper() {
		return DebugUtilities.getHelper(getCurrClass());
	}
}
