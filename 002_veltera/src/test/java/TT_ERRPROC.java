import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

/** Error procedure: LINKAGE 01 ERROR PIC X(325); shows its length, its last byte and its text. */
public class TT_ERRPROC implements VelteraCall {
    public Object call(Object[] argv) {
        PicX err = (PicX) argv[0];
        byte[] b = err.getBytes();
        Factory.displayUponSysOut(true, "ERRPROC " + err.length() + " " + b[b.length - 1] + " "
                + new String(b, 0, b.length - 1).trim().replace('\n', '|').replace('\r', ' '));
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
        Factory.displayUponSysOut(true, "ERRPROC FINALIZED");
    }
}
