import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;

/**
 * A server-side program that CALLs a program that does not exist:
 *
 *   PROCEDURE DIVISION.
 *       CALL "NO-SUCH-SUB".
 */
public class WEB_CALLBAD implements VelteraCall {
    public Object call(Object[] argv) {
        Factory.call("NO-SUCH-SUB", null, new Object[0]);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
