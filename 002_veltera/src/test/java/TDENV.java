import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;

/**
 * Compiled-program shape of: CALL "TD-SUB". For each command-line word W, ACCEPT WS-V FROM
 * ENVIRONMENT W, DISPLAY W "=" WS-V. STOP RUN.
 */
public class TDENV implements VelteraCall {
    public Object call(Object[] argv) {
        Factory.call("TD-SUB", null, new Object[0]);
        for (Object w : argv)
            Factory.displayUponSysOut(false, w + "=" + Factory.acceptFromEnv((String) w));
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        TDENV p = new TDENV();
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
