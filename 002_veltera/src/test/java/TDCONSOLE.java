import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;

/**
 * Compiled-program shape of:
 *   01 WS-LINE PIC X(20). 01 WS-DATE PIC 9(6). 01 WS-DAY PIC 9(5). 01 WS-TIME PIC 9(8).
 *   01 WS-DOW PIC 9. 01 WS-SYS PIC X(68). 01 WS-ENV PIC X(10).
 *   ACCEPT WS-LINE. DISPLAY "IN=" WS-LINE.
 *   ACCEPT WS-LINE FROM COMMAND-LINE. DISPLAY "CMD=" WS-LINE.
 *   DISPLAY "OOPS" UPON SYSERR.
 *   ACCEPT WS-DATE FROM DATE ... WS-DOW FROM DAY-OF-WEEK. DISPLAY them.
 *   DISPLAY "TD-VAR" UPON ENVIRONMENT-NAME. DISPLAY "set  " UPON ENVIRONMENT-VALUE.
 *   ACCEPT WS-ENV FROM ENVIRONMENT "TD-VAR". DISPLAY "ENV=" WS-ENV.
 *   ACCEPT WS-SYS FROM SYSTEM-INFORMATION. DISPLAY "SYS=" WS-SYS.
 *   STOP RUN.
 */
public class TDCONSOLE implements VelteraCall {
    private final byte[] $ws = Factory.getMem(118);
    private final PicX WS_LINE = Factory.getVarAlphanum($ws, 0, 20, false, null, null, null, "WS-LINE", false, false);
    private final NumericVar WS_DATE = Factory.getVarDisplayAcu($ws, 20, 6, false, null, null, null, "WS-DATE", false, 6, 0, false, false, false);
    private final NumericVar WS_DAY = Factory.getVarDisplayAcu($ws, 26, 5, false, null, null, null, "WS-DAY", false, 5, 0, false, false, false);
    private final NumericVar WS_TIME = Factory.getVarDisplayAcu($ws, 31, 8, false, null, null, null, "WS-TIME", false, 8, 0, false, false, false);
    private final NumericVar WS_DOW = Factory.getVarDisplayAcu($ws, 39, 1, false, null, null, null, "WS-DOW", false, 1, 0, false, false, false);
    private final PicX WS_SYS = Factory.getVarAlphanum($ws, 40, 68, false, null, null, null, "WS-SYS", false, false);
    private final PicX WS_ENV = Factory.getVarAlphanum($ws, 108, 10, false, null, null, null, "WS-ENV", false, false);
    private String[] cmd;

    public Object call(Object[] argv) {
        Factory.acceptFromConsole().moveTo(WS_LINE);
        Factory.displayUponSysOut(false, "IN=" + WS_LINE);
        Factory.acceptFromCommandLine(cmd).moveTo(WS_LINE);
        Factory.displayUponSysOut(false, "CMD=" + WS_LINE);
        Factory.displayUponSysErr(true, "OOPS");
        Factory.acceptFromDate().moveTo(WS_DATE);
        Factory.acceptFromDay().moveTo(WS_DAY);
        Factory.acceptFromTime().moveTo(WS_TIME);
        Factory.acceptFromDayOfWeek().moveTo(WS_DOW);
        Factory.displayUponSysOut(false, "DATE=" + WS_DATE + " DAY=" + WS_DAY + " TIME=" + WS_TIME + " DOW=" + WS_DOW);
        Factory.displayUponEnvName("TD-VAR", false);
        Factory.displayUponEnvValue("set  ", false);
        WS_ENV.set(Factory.acceptFromEnv("TD-VAR"));
        Factory.displayUponSysOut(false, "ENV=" + WS_ENV);
        Factory.acceptFromSystemInfo().moveTo(WS_SYS);
        Factory.displayUponSysOut(false, "SYS=" + WS_SYS);
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        TDCONSOLE p = new TDCONSOLE();
        p.cmd = args;
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
