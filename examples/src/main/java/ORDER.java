import com.veltera.rts.Factory;
import com.veltera.rts.HTTPHandler;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

/**
 * A server-side program (WebServer runs it for /ORDER) in the shape that the compiler emits:
 *
 *   WORKING-STORAGE SECTION.
 *   01 ORDER-REC IDENTIFIED BY "order".
 *      05 ITEM  PIC X(20)   IDENTIFIED BY "item".
 *      05 QTY   PIC 9(3)    IDENTIFIED BY "qty".
 *      05 PRICE PIC 9(4)V99 IDENTIFIED BY "price".
 *   01 WS-TOTAL  PIC 9(4)V99.
 *   01 WS-ANSWER PIC X(80).
 *   PROCEDURE DIVISION.
 *       the request's form or query parameters into ORDER-REC (cgiAccept),
 *       or its JSON or XML body (acceptEx)
 *       IF ITEM = SPACES
 *          redirect to "ORDER?item=tea&qty=1&price=2.50"
 *       ELSE
 *          COMPUTE WS-TOTAL = QTY * PRICE
 *          CALL "ADD-TAX" USING WS-TOTAL
 *          STRING ITEM DELIMITED BY SPACE ": " QTY " x " PRICE " = " WS-TOTAL
 *             DELIMITED BY SIZE INTO WS-ANSWER
 *          displayText WS-ANSWER
 *       END-IF.
 *       GOBACK.
 */
public class ORDER implements VelteraCall {
    private final byte[] $ws = Factory.getMem(115);
    private final PicX ORDER_REC = Factory.getVarAlphanum($ws, 0, 29, false, null, null, null, "ORDER-REC", false, false);
    private final PicX ITEM = Factory.getVarAlphanum(ORDER_REC, 0, 20, false, null, null, null, "ITEM", false, false);
    private final NumericVar QTY = Factory.getVarDisplayAcu(ORDER_REC, 20, 3, false, null, null, null,
            "QTY", false, 3, 0, false, false, false);
    private final NumericVar PRICE = Factory.getVarDisplayAcu(ORDER_REC, 23, 6, false, null, null, null,
            "PRICE", false, 6, 2, false, false, false);
    private final NumericVar WS_TOTAL = Factory.getVarDisplayAcu($ws, 29, 6, false, null, null, null,
            "WS-TOTAL", false, 6, 2, false, false, false);
    private final PicX WS_ANSWER = Factory.getVarAlphanum($ws, 35, 80, false, null, null, null, "WS-ANSWER", false, false);
    {
        ORDER_REC.setIdentifier(Factory.getStrLiteral("order"), false);
        ITEM.setIdentifier(Factory.getStrLiteral("item"), false);
        QTY.setIdentifier(Factory.getStrLiteral("qty"), false);
        PRICE.setIdentifier(Factory.getStrLiteral("price"), false);
    }

    public Object call(Object[] argv) {
        HTTPHandler http = HTTPHandler.get();
        if (http.getContentType().contains("json") || http.getContentType().contains("xml"))
            http.acceptEx(ORDER_REC);
        else
            HTTPHandler.cgiAccept(ORDER_REC);
        if (ITEM.toString().trim().isEmpty()) {
            http.redirect(Factory.getStrLiteral("ORDER?item=tea&qty=1&price=2.50"));
        } else {
            WS_TOTAL.set(QTY.num().multiply(PRICE.num()), false, false);
            Factory.call("ADD-TAX", null, new Object[] {WS_TOTAL});
            WS_ANSWER.set(ITEM.toString().trim() + ": " + QTY + " x " + PRICE + " = " + WS_TOTAL);
            http.displayText(WS_ANSWER);
        }
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }
}
