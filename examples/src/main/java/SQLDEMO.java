import com.veltera.rts.Esql;
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraCall;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicX;

/**
 * A compiled COBOL program with embedded SQL, in the shape that the compiler emits (run it with
 * the JDBC driver on the class path and -Dveltera.jdbc.url=...):
 *
 *   WORKING-STORAGE SECTION.
 *       EXEC SQL INCLUDE SQLCA END-EXEC.
 *   01 WS-ID    PIC 9(4).
 *   01 WS-NAME  PIC X(10).
 *   01 WS-MIN   PIC 9(4)     VALUE 2.
 *   01 WS-STMT  PIC X(80)    VALUE "CREATE TEMP TABLE sqldemo (id int PRIMARY KEY, name varchar(10))".
 *   PROCEDURE DIVISION.
 *       EXEC SQL CONNECT END-EXEC.
 *       DISPLAY "CONNECT SQLCODE " SQLCODE.
 *       EXEC SQL EXECUTE IMMEDIATE :WS-STMT END-EXEC.
 *       DISPLAY "CREATE SQLCODE " SQLCODE.
 *       PERFORM VARYING WS-ID FROM 1 BY 1 UNTIL WS-ID > 3
 *           STRING "name-" WS-ID DELIMITED BY SIZE INTO WS-NAME
 *           EXEC SQL INSERT INTO sqldemo VALUES (:WS-ID, :WS-NAME) END-EXEC
 *           DISPLAY "INSERT SQLCODE " SQLCODE
 *       END-PERFORM.
 *       EXEC SQL DECLARE C1 CURSOR FOR
 *           SELECT id, name FROM sqldemo WHERE id >= :WS-MIN ORDER BY id END-EXEC.
 *       EXEC SQL OPEN C1 END-EXEC.
 *       DISPLAY "OPEN SQLCODE " SQLCODE.
 *       PERFORM UNTIL SQLCODE NOT = 0
 *           EXEC SQL FETCH C1 INTO :WS-ID, :WS-NAME END-EXEC
 *           DISPLAY "FETCH SQLCODE " SQLCODE
 *           IF SQLCODE = 0 DISPLAY "ROW " WS-ID " " WS-NAME END-IF
 *       END-PERFORM.
 *       EXEC SQL CLOSE C1 END-EXEC.
 *       DISPLAY "CLOSE SQLCODE " SQLCODE.
 *       EXEC SQL COMMIT END-EXEC.
 *       DISPLAY "COMMIT SQLCODE " SQLCODE.
 *       EXEC SQL DISCONNECT END-EXEC.
 *       DISPLAY "DISCONNECT SQLCODE " SQLCODE.
 *       STOP RUN.
 */
public class SQLDEMO implements VelteraCall {
    private final byte[] $sqlca = Factory.getMem(136);
    private final PicX SQLCA = Factory.getVarAlphanum($sqlca, 0, 136, false, null, null, null, "SQLCA", false, false);
    private final NumericVar SQLCODE = Factory.getVarNativeBinary($sqlca, 12, 4, false, null, null, null,
            "SQLCODE", false, 9, 0, true, false, false);
    private final byte[] $ws = Factory.getMem(102);
    private final NumericVar WS_ID = Factory.getVarDisplayAcu($ws, 0, 4, false, null, null, null, "WS-ID",
            false, 4, 0, false, false, false);
    private final PicX WS_NAME = Factory.getVarAlphanum($ws, 4, 10, false, null, null, null, "WS-NAME", false, false);
    private final NumericVar WS_MIN = Factory.getVarDisplayAcu($ws, 14, 4, false, Factory.getNumLiteral(2, 1, 0,
            false), null, null, "WS-MIN", false, 4, 0, false, false, false);
    private final PicX WS_STMT = Factory.getVarAlphanum($ws, 18, 80, false, Factory.getStrLiteral(
            "CREATE TEMP TABLE sqldemo (id int PRIMARY KEY, name varchar(10))"), null, null, "WS-STMT", false, false);
    private final ObjectVar $hndl = Factory.getVarObject($ws, 98, 4, false, null, null, null, "$HNDL", false, 10, 0,
            false, false, false);
    private final NumericVar $type = Factory.getNumLiteral(0, 1, 0, false);

    private void displayCode(String what) {
        Factory.displayUponSysOut(false, what + " SQLCODE " + SQLCODE.toint());
    }

    public Object call(Object[] argv) {
        Esql.CONNECT(new Object[] {SQLCA, Factory.getStrLiteral(""), $type, Factory.getStrLiteral(""), $type,
                Factory.getStrLiteral(""), $type});
        displayCode("CONNECT");
        Esql.EXECUTE_IMMEDIATE(new Object[] {SQLCA, WS_STMT, true});
        displayCode("CREATE");
        Esql.PREPARE_QUERY(new Object[] {SQLCA, $hndl, null, "", "INSERT INTO sqldemo VALUES (?, ?)"});
        Esql.SET_PARAM(new Object[] {$hndl, WS_ID, $type, Factory.getNumLiteral(1, 1, 0, false)});
        Esql.SET_PARAM(new Object[] {$hndl, WS_NAME, $type, Factory.getNumLiteral(2, 1, 0, false)});
        for (WS_ID.set(1); WS_ID.toint() <= 3; WS_ID.set(WS_ID.toint() + 1)) {
            WS_NAME.set("name-" + WS_ID.toString());
            Esql.EXECUTE(new Object[] {SQLCA, $hndl});
            displayCode("INSERT");
        }
        Esql.CLOSEPREPARED_STAT(new Object[] {SQLCA, $hndl});
        $hndl.set(Esql.DECLARE_STMT(new Object[] {SQLCA, "C1", null,
                "SELECT id, name FROM sqldemo WHERE id >= ? ORDER BY id", null, null, this}).toint());
        Esql.SET_PARAM(new Object[] {$hndl, WS_MIN, $type, Factory.getNumLiteral(1, 1, 0, false)});
        Esql.BIND_COL(new Object[] {$hndl, WS_ID, $type, Factory.getNumLiteral(1, 1, 0, false)});
        Esql.BIND_COL(new Object[] {$hndl, WS_NAME, $type, Factory.getNumLiteral(2, 1, 0, false)});
        Esql.OPEN(new Object[] {SQLCA, $hndl});
        displayCode("OPEN");
        while (SQLCODE.toint() == 0) {
            Esql.FETCH_INTO(new Object[] {SQLCA, $hndl, Factory.getNumLiteral(1, 1, 0, false), this});
            displayCode("FETCH");
            if (SQLCODE.toint() == 0)
                Factory.displayUponSysOut(false, "ROW " + WS_ID.toString() + " " + WS_NAME.toString());
        }
        Esql.CLOSE(new Object[] {SQLCA, "C1", null, this});
        displayCode("CLOSE");
        Esql.COMMIT(new Object[] {SQLCA});
        displayCode("COMMIT");
        Esql.DISCONNECT(new Object[] {SQLCA});
        displayCode("DISCONNECT");
        return null;
    }

    public void perform(int begin, int end) {
    }

    public void finalize() {
    }

    public static void main(String[] args) {
        SQLDEMO p = new SQLDEMO();
        Factory.activeCallsPush(p, args);
        try {
            p.call(args);
        } finally {
            Factory.activeCallsPop();
        }
        Factory.stopRun(0);
    }
}
