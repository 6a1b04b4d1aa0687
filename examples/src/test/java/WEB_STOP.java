import com.veltera.rts.Factory;
import com.veltera.rts.HTTPHandler;
import com.veltera.rts.VelteraCall;

/**
 * A server-side program that answers, then ends its run unit:
 *
 *   PROCEDURE DIVISION.
 *       displayText "STOPPED".
 *       STOP RUN.
 *       displayText "NOT REACHED".
 */
public class WEB_STOP implements VelteraCall {
    public Object call(Object[] argv) {
        HTTPHandler.get().displayText(Factory.getStrLiteral("STOPPED"));
        Factory.stopRun(0);
        HTTPHandler.get().displayText(Factory.getStrLiteral("NOT REACHED"));
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
