import com.veltera.rts.Factory;
import com.veltera.types.NumericVar;
import com.veltera.types.PicGAnyLength;
import com.veltera.types.PicX;
import com.veltera.rts.VelteraCall;

/**
 * Second declarer of the EXTERNAL items TT-EXT-X PIC X(6), TT-EXT-N PIC 9(3), TT-EXT-G (graphic
 * any length 4): STRING TT-EXT-X "+B" INTO TT-EXT-X; ADD 1 TO TT-EXT-N.
 */
public class TT_EXTB implements VelteraCall {
    private final PicX EXT_X = Factory.getVarAlphanum(Factory.getMem(6), 0, 6, true, null, null, null,
            "TT-EXT-X", false, false);
    private final NumericVar EXT_N = Factory.getVarDisplayAcu(Factory.getMem(3), 0, 3, true, null, null,
            null, "TT-EXT-N", false, 3, 0, false, false, false);
    private final PicGAnyLength EXT_G = Factory.getVarGAnyLength(Factory.getMem(4), 0, 4, true, null, null,
            null, "TT-EXT-G", false, false);

    public Object call(Object[] argv) {
        EXT_X.set(EXT_X.toString().trim() + "+B");
        EXT_N.set(EXT_N.toint() + 1);
        return EXT_G;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
