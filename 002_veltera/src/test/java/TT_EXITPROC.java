/*
 * Exit procedure: each call writes the line EXIT PROC to standard output and returns null; perform
 * and finalize do nothing.
 */
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;

/** Exit procedure: run by STOP RUN. */
public class TT_EXITPROC implements VelteraCall {
    public Object call(Object[] argv) {
        Factory.displayUponSysOut(true, "EXIT PROC");
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
