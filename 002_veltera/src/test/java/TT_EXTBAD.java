import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

/** Declares TT-EXT-X EXTERNAL as PIC X(8): does not match the PIC X(6) of the others. */
public class TT_EXTBAD implements VelteraCall {
    private final PicX EXT_X = Factory.getVarAlphanum(Factory.getMem(8), 0, 8, true, null, null, null,
            "TT-EXT-X", false, false);

    public Object call(Object[] argv) {
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
