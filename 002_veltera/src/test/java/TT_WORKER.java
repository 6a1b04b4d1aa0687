/*
 * Thread program that sends its five-byte message once, then keeps yielding and sleeping 300 ms
 * per round. The only way call returns normally is an interrupt of its thread.
 */
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

/**
 * Thread program: SEND WS-MSG TO LAST THREAD, then loops (yielding) until STOP THREAD.
 */
public class TT_WORKER implements VelteraCall {
    private final byte[] $ws = Factory.getMem(5);
    private final PicX WS_MSG = Factory.getVarAlphanum($ws, 0, 5, false,
            Factory.getStrLiteral("HELLO"), null, null, "WS-MSG", false, false);

    public Object call(Object[] argv) {
        Factory.send(null, WS_MSG, true);
        while (true) {
            Factory.yield();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // The interrupt ends the loop, and with it the program.
                return null;
            }
        }
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
