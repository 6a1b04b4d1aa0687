import com.veltera.rts.Factory;
import com.veltera.rts.FactoryData;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicX;

/**
 * Program run by CALL RUN: MOVE "RUN" TO its parameter (given a second parameter, STOP RUN 3
 * first); remembers its run unit's data and whether the end of the run unit finalized it.
 */
public class TT_RUNUNIT implements VelteraCall {
    public static volatile FactoryData data;
    public static volatile boolean finalized;

    public Object call(Object[] argv) {
        data = Factory.getd(true);
        if (argv.length > 1)
            Factory.stopRun(3); // STOP RUN 3: the MOVE and GOBACK below do not run
        ((PicX) argv[0]).set("RUN");
        return Factory.getNumLiteral(7, 1, 0, false);
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
        finalized = true;
    }
}
