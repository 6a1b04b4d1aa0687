import com.veltera.rts.VelteraCall;

/** The Java program TN-TWICE, named as the C routine of DynamicCallTest's library. */
public class TN_TWICE implements VelteraCall {
    public Object call(Object[] argv) {
        return "JAVA";
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
