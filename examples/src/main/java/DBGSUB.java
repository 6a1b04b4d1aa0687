/*
 * Multiplies the one number it is passed by ten, calling the debugger before and after that
 * statement when debug code must run; the static get$ methods list its source file, line entries
 * and paragraph for the debugger.
 */
import com.veltera.debugger.Debugger;
import com.veltera.debugger.VelteraDebugger;
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;

/**
 * DBGSUB.cbl (beside this file), the program DBGDEMO calls, compiled for debugging like DBGDEMO.
 */
public class DBGSUB implements VelteraCall, VelteraDebugger {
    private NumericVar LK_COUNT;

    public static String[] get$Filenames() {
        return new String[] {"DBGSUB.cbl"};
    }

    public static String[] get$Lines() {
        return new String[] {"8 0", "9 0"};
    }

    public static String[] get$Paragraphs() {
        return new String[] {"SUB-PARA 7 0"};
    }

    public static String get$Sourcefile() {
        return "DBGSUB.cbl";
    }

    /**
     * Reports statement n to the debugger only when Factory.mustExecuteDebugCode() is true.
     */
    private void line(int n) {
        if (Factory.mustExecuteDebugCode()) {
            Debugger.statement(this, n, 0);
        }
    }

    public Object call(Object[] argv) {
        LK_COUNT = (NumericVar) argv[0];
        line(8);
        // For example, an LK_COUNT of 7 becomes 70.
        LK_COUNT.set(LK_COUNT.num().multiply(Factory.getNumLiteral(10, 2, 0, false).num()), false, false);
        line(9);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
