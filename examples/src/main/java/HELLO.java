import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

/**
 * A compiled COBOL program in the shape that the compiler emits:
 *
 *   WORKING-STORAGE SECTION.
 *   01 WS-MSG   PIC X(13)    VALUE "HELLO, WORLD!".
 *   01 WS-PRICE PIC S9(3)V99 VALUE 12.50.
 *   01 WS-TOTAL PIC 9(4)V99  VALUE 0.
 *   PROCEDURE DIVISION.
 *       DISPLAY WS-MSG.
 *       MOVE WS-PRICE TO WS-TOTAL.
 *       ADD 7.25 TO WS-TOTAL.
 *       CALL "ADD-TAX" USING WS-TOTAL.
 *       DISPLAY "TOTAL " WS-TOTAL.
 *       STOP RUN.
 */
public class HELLO implements VelteraCall {
    private final byte[] $ws = Factory.getMem(24);
    private final PicX WS_MSG = Factory.getVarAlphanum($ws, 0, 13, false,
            Factory.getStrLiteral("HELLO, WORLD!"), null, null, "WS-MSG", false, false);
    private final NumericVar WS_PRICE = Factory.getVarDisplayAcu($ws, 13, 5, false,
            Factory.getNumLiteral(1250, 3, 2, false), null, null, "WS-PRICE", false, 5, 2, true, false, false);
    private final NumericVar WS_TOTAL = Factory.getVarDisplayAcu($ws, 18, 6, false,
            Factory.getNumLiteral(0, 1, 0, false), null, null, "WS-TOTAL", false, 6, 2, false, false, false);

    public Object call(Object[] argv) {
        Factory.displayUponSysOut(false, WS_MSG.toString());
        WS_PRICE.moveTo(WS_TOTAL);
        WS_TOTAL.set(WS_TOTAL.num().add(Factory.getNumLiteral(725, 1, 2, false).num()), false, false);
        Factory.call("ADD-TAX", null, new Object[] {WS_TOTAL});
        Factory.displayUponSysOut(false, "TOTAL " + WS_TOTAL.toString());
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        HELLO p = new HELLO();
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
