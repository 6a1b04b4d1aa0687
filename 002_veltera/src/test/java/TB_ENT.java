import com.veltera.rts.Factory;
import com.veltera.rts.WithEntryPoints;
import com.veltera.types.CobolVar;

/**
 * TB-SUB's procedure, plus:
 *   ENTRY "TB-ENT-A" USING LK-TEXT LK-COUNT.
 *       MOVE "ENTRY" TO LK-TEXT. MOVE WS-COUNT TO LK-COUNT. GOBACK.
 */
public class TB_ENT extends TB_SUB implements WithEntryPoints {
    public String[] getEntryPoints() {
        return new String[] {"TB_ENT_A"};
    }

    public Object call(int entryPoint, Object[] argv) {
        Factory.getStrLiteral("ENTRY").moveTo((CobolVar) argv[0]);
        WS_COUNT.moveTo((CobolVar) argv[1]);
        return null;
    }
}
