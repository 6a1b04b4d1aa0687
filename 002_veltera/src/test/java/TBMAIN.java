/*
 * Main program that shows its command-line words joined by commas, calls tb-sub with its two
 * working-storage items as parameters, then shows both items as the call left them. main pushes
 * the program as the active call, runs it, pops it in a finally block so the pop happens even if
 * call throws, and ends the run unit with code 3.
 */
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

/**
 * Compiled-program shape of:
 *   01 WS-TEXT PIC X(5). 01 WS-COUNT PIC 9(3).
 *   DISPLAY "ARGS=" command-line words. CALL "tb-sub" USING WS-TEXT WS-COUNT.
 *   DISPLAY WS-TEXT WS-COUNT. MOVE 3 TO RETURN-CODE. STOP RUN.
 */
public class TBMAIN implements VelteraCall {
    /**
     * Eight bytes shared by both items: WS-TEXT at offsets 0 to 4, WS-COUNT at 5 to 7.
     */
    private final byte[] $ws = Factory.getMem(8);
    private final PicX WS_TEXT = Factory.getVarAlphanum($ws, 0, 5, false, null, null, null, "WS-TEXT", false, false);
    private final NumericVar WS_COUNT = Factory.getVarDisplayAcu($ws, 5, 3, false, null, null, null,
            "WS-COUNT", false, 3, 0, false, false, false);

    public Object call(Object[] argv) {
        // The cast holds because main passes its own String[] as argv.
        Factory.displayUponSysOut(false, "ARGS=" + String.join(",", (String[]) argv));
        Factory.call("tb-sub", null, new Object[] {WS_TEXT, WS_COUNT});
        Factory.displayUponSysOut(false, WS_TEXT.toString() + WS_COUNT);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        TBMAIN p = new TBMAIN();
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(3);
    }
}
