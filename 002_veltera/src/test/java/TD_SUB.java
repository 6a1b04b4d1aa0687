import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;

/** Compiled-program shape of a subprogram: DISPLAY "IN SUB". EXIT PROGRAM. */
public class TD_SUB implements VelteraCall {
    public Object call(Object[] argv) {
        Factory.displayUponSysOut(false, "IN SUB");
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
