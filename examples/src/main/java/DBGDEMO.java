/*
 * Runs the DBGDEMO COBOL program as Java. Thirty bytes of working storage hold every data item.
 * call runs the main paragraph's statements in order, and perform dispatches paragraph numbers to
 * their methods. Before each statement, line reports its COBOL line so that a debugger can stop
 * there, and the static get$ methods give the file, line and paragraph tables that those reports
 * refer to.
 */
import com.veltera.debugger.Debugger;
import com.veltera.debugger.Level88;
import com.veltera.debugger.VelteraDebugger;
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

/**
 * DBGDEMO.cbl (beside this file) compiled for debugging: the statics the debugger reads
 * (get$Filenames, get$Lines, get$Paragraphs, get$Sourcefile, get$Timestamp) and, before each
 * statement, the call of Debugger.statement with its COBOL line, when
 * Factory.mustExecuteDebugCode() says so. Paragraphs are run through perform(begin, end).
 */
public class DBGDEMO implements VelteraCall, VelteraDebugger {
    /**
     * Thirty bytes: WS-NAME at 0–9, WS-COUNT at 10–12, WS-TABLE at 13–18, WS-FLAG at 19 and
     * WS-ANSWER at 20–29; the items below are views on these bytes at those offsets.
     */
    private final byte[] $ws = Factory.getMem(30);
    private final PicX WS_NAME = Factory.getVarAlphanum($ws, 0, 10, false,
            Factory.getStrLiteral("WORLD"), null, null, "WS-NAME", false, false);
    private final NumericVar WS_COUNT = Factory.getVarDisplayAcu($ws, 10, 3, false,
            Factory.getNumLiteral(0, 1, 0, false), null, null, "WS-COUNT", false, 3, 0, false, false, false);
    private final PicX WS_TABLE = Factory.getVarAlphanum($ws, 13, 6, false, null, null, null, "WS-TABLE", false, false);
    /**
     * Three two-byte occurrences that fill WS-TABLE's six bytes, indexed from 1 through at.
     */
    private final NumericVar WS_ITEM = Factory.getVarDisplayAcu(WS_TABLE, 13, 2, false, null, new int[] {2},
            new int[] {3}, "WS-ITEM", false, 2, 0, false, false, false);
    private final PicX WS_FLAG = Factory.getVarAlphanum($ws, 19, 1, false,
            Factory.getStrLiteral("N"), null, null, "WS-FLAG", false, false);
    private final Level88 WS_DONE = new Level88("WS-DONE", WS_FLAG).addInterval(Factory.getStrLiteral("Y"), null);
    private final PicX WS_ANSWER = Factory.getVarAlphanum($ws, 20, 10, false, null, null, null, "WS-ANSWER", false, false);

    public static String[] get$Filenames() {
        return new String[] {"DBGDEMO.cbl"};
    }

    public static String[] get$Lines() {
        // Each number here matches a line() call; the paragraph headers, 13 and 21, carry no
        // statement and are left out.
        return new String[] {"14 0", "15 0", "16 0", "17 0", "18 0", "19 0", "20 0", "22 0", "23 0"};
    }

    public static String[] get$Paragraphs() {
        return new String[] {"MAIN-PARA 13 0", "FILL-ITEM 21 0"};
    }

    public static String get$Sourcefile() {
        return "DBGDEMO.cbl";
    }

    public static Long get$Timestamp() {
        return 1766016000000L;
    }

    private void line(int n) {
        if (Factory.mustExecuteDebugCode()) {
            Debugger.statement(this, n, 0);
        }
    }

    public Object call(Object[] argv) {
        line(14);
        Factory.displayUponSysOut(false, "HELLO " + WS_NAME.toString());
        line(15);
        // PERFORM FILL-ITEM 3 TIMES; after the loop WS-COUNT is 3, and DBGSUB then multiplies it
        // to 30.
        for (int i = 0; i < 3; i++) {
            perform(1, 1);
        }
        line(16);
        Factory.call("DBGSUB", null, new Object[] {WS_COUNT});
        line(17);
        Factory.getStrLiteral("Y").moveTo(WS_FLAG);
        line(18);
        Factory.acceptFromConsole().moveTo(WS_ANSWER);
        line(19);
        Factory.displayUponSysOut(false, "COUNT " + WS_COUNT + " " + WS_FLAG + " " + WS_ANSWER);
        line(20);
        Factory.stopRun(0);
        return null;
    }

    /** FILL-ITEM. */
    private void FILL_ITEM() {
        line(22);
        WS_COUNT.set(WS_COUNT.num().add(Factory.getNumLiteral(1, 1, 0, false).num()), false, false);
        line(23);
        // The count just incremented is the 1-based index, so pass 2 writes 2 into item 2 and the
        // table ends as 1, 2, 3.
        WS_COUNT.moveTo(WS_ITEM.at(WS_COUNT.toint()));
    }

    /**
     * Paragraph 1 is FILL-ITEM; any other number in the range is passed over.
     */
    public void perform(int begin, int end) {
        for (int p = begin; p <= end; p++) {
            if (p == 1) {
                FILL_ITEM();
            }
        }
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        DBGDEMO p = new DBGDEMO();
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
