import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.rts.VelteraRuntimeException;

/**
 * Main program: sets an exit and an error procedure, then fails; the compiled main hands the
 * error to Factory.errorShow, which calls the error procedure and STOP RUNs with 255.
 */
public class TT_STOPMAIN implements VelteraCall {
    public Object call(Object[] argv) {
        Factory.setExitProc(0, "TT-EXITPROC", 0);
        Factory.setErrorProc(0, "TT-ERRPROC");
        throw new VelteraRuntimeException(2, "TT-BOOM");
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
        Factory.displayUponSysOut(true, "MAIN FINALIZED");
    }

    public static void main(String[] a) {
        TT_STOPMAIN p = new TT_STOPMAIN();
        Factory.activeCallsPush(p, a);
        try {
            p.call(a);
        } catch (RuntimeException e) {
            Factory.errorShow(e, true);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
