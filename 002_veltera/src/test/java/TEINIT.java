import com.veltera.rts.Factory;
import com.veltera.rts.IsInitial;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

/**
 *   PROGRAM-ID. TEINIT IS INITIAL.
 *   WORKING-STORAGE SECTION.
 *   01 WS-PROG PIC X(8) VALUE "TE-NOPE".
 *   PROCEDURE DIVISION.
 *   CALL-PARA.
 *       CALL WS-PROG.
 */
public class TEINIT implements VelteraCall, IsInitial {
    private final byte[] $ws = Factory.getMem(8);
    private final PicX WS_PROG = Factory.getVarAlphanum($ws, 0, 8, false,
            Factory.getStrLiteral("TE-NOPE"), null, null, "WS-PROG", false, false);

    public Object call(Object[] argv) {
        CALL_PARA();
        return null;
    }

    public void CALL_PARA() {
        Factory.call(WS_PROG.toString(), null, new Object[0]);
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
