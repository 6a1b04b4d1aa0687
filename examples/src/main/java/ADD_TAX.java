import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;

/**
 * The second program that HELLO calls:
 *
 *   LINKAGE SECTION.
 *   01 LK-AMOUNT PIC 9(4)V99.
 *   PROCEDURE DIVISION USING LK-AMOUNT.
 *       COMPUTE LK-AMOUNT ROUNDED = LK-AMOUNT * 1.1.
 *       GOBACK.
 */
public class ADD_TAX implements VelteraCall {
    public Object call(Object[] argv) {
        NumericVar lkAmount = (NumericVar) argv[0];
        lkAmount.set(lkAmount.num().multiply(Factory.getNumLiteral(11, 1, 1, false).num()), true, false);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
