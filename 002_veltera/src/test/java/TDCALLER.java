import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;

/** Compiled-program shape of: CALL "TD-SUB". STOP RUN. */
public class TDCALLER implements VelteraCall {
    public Object call(Object[] argv) {
        Factory.call("TD-SUB", null, new Object[0]);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        TDCALLER p = new TDCALLER();
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
