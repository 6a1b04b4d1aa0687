import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

/**
 * Compiled-program shape of:
 *   WORKING-STORAGE SECTION. 01 WS-COUNT PIC 9(3) VALUE 0.
 *   LINKAGE SECTION. 01 LK-TEXT PIC X(5). 01 LK-COUNT PIC 9(3).
 *   PROCEDURE DIVISION USING LK-TEXT LK-COUNT.
 *       ADD 1 TO WS-COUNT.
 *       IF LK-TEXT = "CANCL" CANCEL "TB-SUB".
 *       IF LK-TEXT = "RECUR" MOVE "X" TO LK-TEXT CALL "TB-SUB" USING LK-TEXT LK-COUNT GOBACK.
 *       MOVE "DONE" TO LK-TEXT. MOVE WS-COUNT TO LK-COUNT. GOBACK.
 */
public class TB_SUB implements VelteraCall {
    private final byte[] $ws = Factory.getMem(3);
    protected final NumericVar WS_COUNT = Factory.getVarDisplayAcu($ws, 0, 3, false,
            Factory.getNumLiteral(0, 1, 0, false), null, null, "WS-COUNT", false, 3, 0, false, false, false);

    public Object call(Object[] argv) {
        WS_COUNT.set(WS_COUNT.num().add(Factory.getNumLiteral(1, 1, 0, false).num()), false, false);
        if (argv[0].toString().equals("CANCL"))
            Factory.cancel("TB-SUB");
        if (argv[0].toString().equals("RECUR")) {
            Factory.getStrLiteral("X").moveTo((CobolVar) argv[0]);
            Factory.call("TB-SUB", null, argv);
            return null;
        }
        Factory.getStrLiteral("DONE").moveTo((CobolVar) argv[0]);
        WS_COUNT.moveTo((CobolVar) argv[1]);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
