import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraClass;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

/**
 * A compiled program whose CALL fails:
 *
 *   WORKING-STORAGE SECTION.
 *   01 WS-PROG PIC X(8) VALUE "TE-NOPE".
 *   01 WS-CNT  PIC 9(3) VALUE 7.
 *   PROCEDURE DIVISION.
 *   MAIN-PARA.
 *       ADD 1 TO WS-CNT.
 *       PERFORM CALL-PARA.
 *   CALL-PARA.
 *       CALL WS-PROG.
 */
public class TEERR implements VelteraCall, VelteraClass {
    private final byte[] $ws = Factory.getMem(11);
    private final PicX WS_PROG = Factory.getVarAlphanum($ws, 0, 8, false,
            Factory.getStrLiteral("TE-NOPE"), null, null, "WS-PROG", false, false);
    private final NumericVar WS_CNT = Factory.getVarDisplayAcu($ws, 8, 3, false,
            Factory.getNumLiteral(7, 1, 0, false), null, null, "WS-CNT", false, 3, 0, false, false, false);

    public Object call(Object[] argv) {
        MAIN_PARA();
        return null;
    }

    public void MAIN_PARA() {
        WS_CNT.set(WS_CNT.num().add(Factory.getNumLiteral(1, 1, 0, false).num()), false, false);
        CALL_PARA();
    }

    public void CALL_PARA() {
        Factory.call(WS_PROG.toString(), null, new Object[0]);
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public int velteraVersion() {
        return 262;
    }

    public int velteraRequired() {
        return 261;
    }
}
