/*
 * Runs embedded SQL through the Esql entry points with Object[] argument arrays, the way compiled
 * programs call them, against a PostgreSQL database named by system properties. Without a URL
 * every test is skipped by an assumption. Each test connects as "DEFAULT" beforehand and
 * disconnects all connections afterwards. Results are read straight from the 136-byte SQLCA:
 * SQLCODE, message text, SQLERRD(3) and SQLSTATE, each at a fixed offset. Cursor and statement
 * handles pass through HNDL, and host variables are bound by reference, so their values at
 * execution time are what count.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicX;
import java.sql.Connection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Embedded SQL through Esql as a compiled program calls it, against the PostgreSQL that .ci/run
 * starts (veltera.test.jdbc.url, .user, .password); skipped without it.
 */
class EsqlTest {
    private static final String URL = System.getProperty("veltera.test.jdbc.url");
    private static final String USER = System.getProperty("veltera.test.jdbc.user", "");
    private static final String PWD = System.getProperty("veltera.test.jdbc.password", "");

    /**
     * The whole SQLCA area is passed as one PicX; the fields below are views on its bytes.
     */
    private final byte[] ca = Factory.getMem(136);
    private final PicX SQLCA = Factory.getVarAlphanum(ca, 0, 136, false, null, null, null, "SQLCA", false, false);
    /**
     * SQLCODE is a 4-byte native binary at offset 12 and SQLERRD(3), the row count, one at offset
     * 104.
     */
    private final NumericVar SQLCODE = comp5(ca, 12, 4), SQLERRD3 = comp5(ca, 104, 4);
    /**
     * Holds the statement or cursor handle returned by DECLARE and filled in by PREPARE_QUERY;
     * calls that work on a statement get it through this variable.
     */
    private final ObjectVar HNDL = Factory.getVarObject(Factory.getMem(4), 0, 4, false, null, null, null, "HNDL",
            false, 10, 0, false, false, false);
    private final NumericVar ID = num(5), TYPE = num(1);
    private final PicX NAME = alpha(10);

    private static NumericVar comp5(byte[] m, int offs, int len) {
        // A 2-byte field is given 4 digits and any other length 9, the most decimal digits that
        // fit.
        return Factory.getVarNativeBinary(m, offs, len, false, null, null, null, "SQL", false, len == 2 ? 4 : 9, 0,
                true, false, false);
    }

    private static NumericVar num(int digits) {
        return Factory.getVarDisplayAcu(Factory.getMem(digits), 0, digits, false, null, null, null, "N",
                false, digits, 0, false, false, false);
    }

    private static PicX alpha(int len) {
        return Factory.getVarAlphanum(Factory.getMem(len), 0, len, false, null, null, null, "X", false, false);
    }

    private static PicX x(String s) {
        return Factory.getStrLiteral(s);
    }

    private static NumericVar n(int v) {
        return Factory.getNumLiteral(v, 9, 0, false);
    }

    private String state() {
        // SQLSTATE is the 5 bytes from offset 131.
        return new String(ca, 131, 5);
    }

    private int connect(String cid, String pwd) {
        // Argument layout: SQLCA, then pairs of a value and a number: an empty string, user,
        // password, connection id and URL. The id lets several connections exist side by side.
        Esql.CONNECT(new Object[] {SQLCA, x(""), n(0), x(USER), n(0), x(pwd), n(0), x(cid), n(0), x(URL)});
        return SQLCODE.toint();
    }

    private int exec(String sql) {
        Esql.EXECUTE_IMMEDIATE(new Object[] {SQLCA, x(sql)});
        return SQLCODE.toint();
    }

    private void param(NumericVar ord, Object value, String mode) {
        // SET_PARAM arguments: handle, host variable, type, ordinal, three unused slots and the
        // mode ("IN", "OUT" or null).
        Esql.SET_PARAM(new Object[] {HNDL, value, TYPE, ord, null, null, null, mode});
    }

    /** SELECT count(*) FROM table, a singleton through PREPARE_QUERY + EXECUTE_QUERY. */
    private int count(String table) {
        NumericVar c = num(5);
        // An empty statement name with the SQL text prepares an unnamed statement. Column 1 is
        // bound to c before EXECUTE_QUERY fills it, and the statement is closed after reading.
        Esql.PREPARE_QUERY(new Object[] {SQLCA, HNDL, null, "", "SELECT count(*) FROM " + table});
        Esql.BIND_COL(new Object[] {HNDL, c, TYPE, n(1)});
        Esql.EXECUTE_QUERY(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint());
        Esql.CLOSEPREPARED_STAT(new Object[] {SQLCA, HNDL});
        return c.toint();
    }

    @BeforeEach
    void connect() {
        // A failed assumption aborts the test rather than failing it.
        assumeTrue(URL != null, "no veltera.test.jdbc.url");
        assertEquals(0, connect("DEFAULT", PWD), this::toString);
        assertEquals("00000", state());
    }

    @AfterEach
    void disconnectAll() {
        // @AfterEach runs even when the assumption failed, hence the URL check; n(1) asks to
        // disconnect every connection.
        if (URL != null)
            Esql.DISCONNECT(new Object[] {SQLCA, n(1)});
    }

    @Override
    public String toString() {
        // Used as a lazy assertion message: SQLCODE, SQLSTATE and the trimmed message text from
        // offset 18.
        return SQLCODE.toint() + " " + state() + " " + new String(ca, 18, 70).trim();
    }

    /** CONNECT, DISCONNECT, a wrong password, and stopRun closing what a run unit left. */
    @Test
    void connectAndDisconnect() throws Exception {
        // CONNECT fills in the SQLCA eye-catcher in the first 8 bytes.
        assertEquals("SQLCA   ", new String(ca, 0, 8));
        Connection con = Esql.GET_CONNECTION(new Object[] {SQLCA});
        assertFalse(con.isClosed());
        Esql.DISCONNECT(new Object[] {SQLCA});
        assertEquals(0, SQLCODE.toint());
        assertTrue(con.isClosed());
        // A second DISCONNECT finds no connection: negative SQLCODE and 08003.
        Esql.DISCONNECT(new Object[] {SQLCA});
        assertTrue(SQLCODE.toint() < 0);
        assertEquals("08003", state());

        assertTrue(connect("DEFAULT", "wrong") < 0);
        // The message text comes from the driver, so only the word "password" is checked.
        assertTrue(new String(ca, 18, 70).contains("password"), this::toString);
        assertEquals(0, connect("DEFAULT", PWD));
        con = Esql.GET_CONNECTION(new Object[] {SQLCA});
        // stopRun closes the connections the run unit left open, as the closed Connection shows.
        EsqlRuntime.stopRun(Thread.currentThread());
        assertTrue(con.isClosed());
    }

    /** EXECUTE IMMEDIATE of DDL and DML; SQLERRD(3) counts the rows. */
    @Test
    void executeImmediate() {
        assertEquals(0, exec("CREATE TEMP TABLE ts_imm (id int PRIMARY KEY, name varchar(10))"));
        assertEquals(0, exec("INSERT INTO ts_imm SELECT g, 'n' || g FROM generate_series(1, 3) g"));
        // SQLERRD(3) is the row count: 3 rows inserted. Deleting id > 1 of ids 1 to 3 then removes
        // 2.
        assertEquals(3, SQLERRD3.toint());
        assertEquals(0, exec("DELETE FROM ts_imm WHERE id > 1"));
        assertEquals(2, SQLERRD3.toint());
    }

    /** DECLARE a cursor with a parameter, OPEN, FETCH into host variables until SQLCODE 100, CLOSE. */
    @Test
    void cursorWithParameter() {
        exec("CREATE TEMP TABLE ts_cur (id int PRIMARY KEY, name varchar(10))");
        exec("INSERT INTO ts_cur SELECT g, 'n' || g FROM generate_series(1, 4) g");
        Object owner = new Object();
        // The owner object and the name "C1" together identify the cursor; the same owner is
        // needed to look it up and to CLOSE it.
        HNDL.set(Esql.DECLARE_STMT(new Object[] {SQLCA, "C1", null,
                "SELECT id, name FROM ts_cur WHERE id > ? ORDER BY id", null, null, owner}).toint());
        // With the parameter set to 2, only ids 3 and 4 qualify. ID is both the input parameter
        // and column 1's target, so each FETCH overwrites it.
        ID.set(2);
        param(n(1), ID, null);
        Esql.BIND_COL(new Object[] {HNDL, ID, TYPE, n(1)});
        Esql.BIND_COL(new Object[] {HNDL, NAME, TYPE, n(2)});
        Esql.OPEN(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint(), this::toString);
        StringBuilder rows = new StringBuilder();
        // FETCH until SQLCODE is no longer 0; the end of data is 100 with SQLSTATE 02000.
        for (Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)}); SQLCODE.toint() == 0; Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)}))
            rows.append(ID.toint()).append(NAME.toString().trim()).append(' ');
        assertEquals(100, SQLCODE.toint());
        assertEquals("02000", state());
        assertEquals("3n3 4n4 ", rows.toString());
        assertEquals(HNDL.toint(), EsqlRuntime.get().getCursorHandle("C1", owner));
        Esql.CLOSE(new Object[] {SQLCA, "C1", null, owner});
        assertEquals(0, SQLCODE.toint());
        // After CLOSE, a FETCH on the old handle fails with SQLSTATE 34000.
        Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)});
        assertEquals("34000", state());
    }

    /** PREPARE a statement with host variable names, EXECUTE it twice with other values; it stays prepared. */
    @Test
    void prepareAndExecute() {
        exec("CREATE TEMP TABLE ts_prep (id int PRIMARY KEY, name varchar(10))");
        PicX stmt = alpha(60);
        // :ID and :NAME are host variable names in the text. PREPARE turns them into parameters
        // whose ordinals follow their order in the text.
        stmt.set("INSERT INTO ts_prep (id, name) VALUES (:ID, :NAME)");
        Esql.PREPARE(new Object[] {SQLCA, "S1", true, stmt});
        assertEquals(0, SQLCODE.toint(), this::toString);
        for (int id = 1; id <= 2; id++) {
            // An empty SQL text with the name "S1" reuses the prepared statement, so PREPARE runs
            // once for both inserts.
            Esql.PREPARE_QUERY(new Object[] {SQLCA, HNDL, null, "S1", ""});
            param(n(1), ID, null);
            param(n(2), NAME, null);
            // The values are set after SET_PARAM and still reach the row, so parameters are read
            // from the host variables at EXECUTE.
            ID.set(id);
            NAME.set("p" + id);
            Esql.EXECUTE(new Object[] {SQLCA, HNDL});
            assertEquals(0, SQLCODE.toint(), this::toString);
            assertEquals(1, SQLERRD3.toint());
            Esql.CLOSEPREPARED_STAT(new Object[] {SQLCA, HNDL});
        }
        assertEquals(2, count("ts_prep WHERE name LIKE 'p%'"));
        stmt.set("UPDATE ts_prep SET name=:NAME\nWHERE :ID=id");       // names also end at a line end and =
        Esql.PREPARE(new Object[] {SQLCA, "S2", true, stmt});
        Esql.PREPARE_QUERY(new Object[] {SQLCA, HNDL, null, "S2", ""});
        // In this UPDATE, NAME comes first in the text, so it is parameter 1 and ID parameter 2.
        param(n(1), NAME, null);
        param(n(2), ID, null);
        NAME.set("q1");
        ID.set(1);
        Esql.EXECUTE(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint(), this::toString);
        assertEquals(1, SQLERRD3.toint());
        Esql.CLOSEPREPARED_STAT(new Object[] {SQLCA, HNDL});
    }

    /** A DELETE that finds no row is no data (100, 02000), EXECUTEd or IMMEDIATE; an UPDATE counts its rows. */
    @Test
    void searchedNoRow() {
        exec("CREATE TEMP TABLE ts_none (id int PRIMARY KEY, name varchar(10))");
        exec("INSERT INTO ts_none SELECT g, 'n' || g FROM generate_series(1, 2) g");
        ID.set(9);
        Esql.PREPARE_QUERY(new Object[] {SQLCA, HNDL, null, "", "DELETE FROM ts_none WHERE id = ?"});
        param(n(1), ID, null);
        Esql.EXECUTE(new Object[] {SQLCA, HNDL});
        // A searched DELETE that matches nothing gives 100 and 02000, not 0, with a prepared
        // statement as with EXECUTE IMMEDIATE.
        assertEquals("100 02000", SQLCODE.toint() + " " + state());
        assertEquals(100, exec("DELETE FROM ts_none WHERE id = 9"));
        // An UPDATE with no WHERE touches both rows, so SQLERRD(3) is 2.
        assertEquals(0, exec("UPDATE ts_none SET name = 'x'"));
        assertEquals(2, SQLERRD3.toint());
    }

    /** COMMIT keeps a row, ROLLBACK takes the next one back. */
    @Test
    void commitAndRollback() {
        exec("CREATE TEMP TABLE ts_tx (id int PRIMARY KEY)");
        exec("INSERT INTO ts_tx VALUES (1)");
        Esql.COMMIT(new Object[] {SQLCA});
        assertEquals(0, SQLCODE.toint());
        exec("INSERT INTO ts_tx VALUES (2)");
        // The uncommitted second row is visible in the same transaction (count 2) and goes away on
        // ROLLBACK, leaving the committed row.
        assertEquals(2, count("ts_tx"));
        Esql.ROLLBACK(new Object[] {SQLCA});
        assertEquals(0, SQLCODE.toint());
        assertEquals(1, count("ts_tx"));
    }

    /** An updatable cursor: RS_UPDATE_COL + RS_UPDATE_ROW on the first row, RS_DELETE_ROW on the second. */
    @Test
    void updatableCursor() {
        exec("CREATE TEMP TABLE ts_upd (id int PRIMARY KEY, name varchar(10))");
        exec("INSERT INTO ts_upd SELECT g, 'n' || g FROM generate_series(1, 3) g");
        // DECLARE_UPDT opens an updatable cursor; only column 1 is bound, and the new name is
        // given by column name and ordinal 2.
        HNDL.set(Esql.DECLARE_UPDT(new Object[] {SQLCA, "CU", null, "SELECT id, name FROM ts_upd ORDER BY id",
                null, null, this}).toint());
        Esql.BIND_COL(new Object[] {HNDL, ID, TYPE, n(1)});
        Esql.OPEN(new Object[] {SQLCA, HNDL});
        Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)});
        NAME.set("changed");
        Esql.RS_UPDATE_COL(new Object[] {SQLCA, HNDL, "name", NAME, TYPE, n(2)});
        Esql.RS_UPDATE_ROW(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint(), this::toString);
        // The second FETCH moves to id 2, and RS_DELETE_ROW deletes that current row.
        Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)});
        assertEquals(2, ID.toint());
        Esql.RS_DELETE_ROW(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint(), this::toString);
        Esql.CLOSE(new Object[] {SQLCA, "CU", null, this});
        assertEquals(1, count("ts_upd WHERE id = 1 AND name = 'changed'"));
        assertEquals(0, count("ts_upd WHERE id = 2"));
    }

    /** A rowset cursor: RS_UPDATE_COL_ROWSET (no indicator) + RS_UPDATE_ROW_ROWSET on the current row. */
    @Test
    void updatableRowset() {
        exec("CREATE TEMP TABLE ts_rows (id int PRIMARY KEY, name varchar(10))");
        exec("INSERT INTO ts_rows SELECT g, 'n' || g FROM generate_series(1, 2) g");
        HNDL.set(Esql.DECLARE_UPDT(new Object[] {SQLCA, "CR", null, "SELECT id, name FROM ts_rows ORDER BY id",
                null, null, this}).toint());
        // OPEN_ROWSET opens the cursor for rowset updates. RS_UPDATE_COL_ROWSET is passed no
        // indicator, and RS_UPDATE_ROW_ROWSET gets n(0) as its extra argument.
        Esql.OPEN_ROWSET(new Object[] {SQLCA, HNDL});
        Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)});
        NAME.set("changed");
        Esql.RS_UPDATE_COL_ROWSET(new Object[] {SQLCA, HNDL, "name", NAME, TYPE, n(2)});
        Esql.RS_UPDATE_ROW_ROWSET(new Object[] {SQLCA, HNDL, n(0)});
        assertEquals(0, SQLCODE.toint(), this::toString);
        Esql.CLOSE(new Object[] {SQLCA, "CR", null, this});
        assertEquals(1, count("ts_rows WHERE id = 1 AND name = 'changed'"));
    }

    /** A call with IN and OUT parameters (SET_PARAM modes), and PROCEDURE with INOUT parameters. */
    @Test
    void procedureWithOutParameter() {
        exec("CREATE OR REPLACE FUNCTION ts_dbl(a numeric, OUT b numeric) AS $$ BEGIN b := a * 2; END $$ LANGUAGE plpgsql");
        exec("CREATE OR REPLACE PROCEDURE ts_inc(INOUT a numeric, INOUT b numeric) AS $$ BEGIN b := a + 1; END $$ LANGUAGE plpgsql");
        NumericVar a = num(3), b = num(3);
        a.set(21);
        // A JDBC call escape. With modes IN and OUT, OPEN runs the function and writes the OUT
        // value back: 21 * 2 = 42.
        HNDL.set(Esql.DECLARE_STMT(new Object[] {SQLCA, "CP", null, "{call ts_dbl(?, ?)}", null, null, this}).toint());
        param(n(1), a, "IN");
        param(n(2), b, "OUT");
        Esql.OPEN(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint(), this::toString);
        assertEquals(42, b.toint());
        // PROCEDURE takes the SQL text and the host variables in place; with both parameters
        // INOUT, b receives a + 1 = 22.
        Esql.PROCEDURE(new Object[] {SQLCA, "CALL ts_inc(?, ?)", null, a, b});
        assertEquals(0, SQLCODE.toint(), this::toString);
        assertEquals(22, b.toint());
    }

    /** Two connections by id: SET_CONNECTION sends the statements to one or the other. */
    @Test
    void twoConnections() {
        // The second connection becomes current, so the temporary table exists only in its
        // session.
        assertEquals(0, connect("SECOND", PWD));
        assertEquals(0, exec("CREATE TEMP TABLE ts_two (id int)"));
        Esql.SET_CONNECTION(new Object[] {SQLCA, x("DEFAULT")});
        assertEquals(0, SQLCODE.toint());
        // Back on DEFAULT the table is unknown, which gives 42P01; an INSERT that succeeded would
        // leave "" and fail the check.
        assertEquals("42P01", exec("INSERT INTO ts_two VALUES (1)") < 0 ? state() : "");
        Esql.SET_CONNECTION(new Object[] {SQLCA, x("SECOND")});
        assertEquals(0, exec("INSERT INTO ts_two VALUES (1)"));
        // An unknown connection id sets 08003.
        Esql.SET_CONNECTION(new Object[] {SQLCA, x("NONE")});
        assertEquals("08003", state());
    }

    /** A bad statement gives a negative SQLCODE and its SQLSTATE; after ROLLBACK the run goes on. */
    @Test
    void badStatement() {
        assertTrue(exec("SELEC 1") < 0);
        assertEquals("42601", state());
        // After an error PostgreSQL refuses further statements in the same transaction, so
        // ROLLBACK is needed before the run goes on.
        Esql.ROLLBACK(new Object[] {SQLCA});
        assertEquals(0, exec("CREATE TEMP TABLE ts_bad (id int)"));
    }

    /** Without a connection an INSERT with host variables gives -6 at EXECUTE and the program goes on. */
    @Test
    void statementWithoutConnection() {
        Esql.DISCONNECT(new Object[] {SQLCA, n(1)});
        Esql.PREPARE_QUERY(new Object[] {SQLCA, HNDL, null, "", "INSERT INTO ts_nocon VALUES (?)"});
        param(n(1), ID, null);
        Esql.EXECUTE(new Object[] {SQLCA, HNDL});
        // With no connection, the statement fails only at EXECUTE with -6 and 08003; closing the
        // statement still gives 0.
        assertEquals("-6 08003", SQLCODE.toint() + " " + state());
        Esql.CLOSEPREPARED_STAT(new Object[] {SQLCA, HNDL});
        assertEquals(0, SQLCODE.toint());
    }

    /** PREPARE INTO and DESCRIBE INPUT fill descriptors; OPEN and FETCH USING DESCRIPTOR go through their pointers. */
    @Test
    void descriptors() {
        exec("CREATE TEMP TABLE ts_da (id int NOT NULL, name varchar(10))");
        exec("INSERT INTO ts_da SELECT g, 'n' || g FROM generate_series(7, 8) g");
        // Descriptor layout: a 16-byte header, then 44 bytes per item. The capacity goes at offset
        // 12 (2 output items, 1 input item), and the item count comes back at offset 14.
        byte[] out = Factory.getMem(16 + 44 * 2), in = Factory.getMem(16 + 44);
        PicX OUT = Factory.getVarAlphanum(out, 0, out.length, false, null, null, null, "OUT", false, false);
        PicX IN = Factory.getVarAlphanum(in, 0, in.length, false, null, null, null, "IN", false, false);
        comp5(out, 12, 2).set(2);
        comp5(in, 12, 2).set(1);
        Esql.PREPARE_DB2_SQLDA(new Object[] {SQLCA, "SD", null, "SELECT id, name FROM ts_da WHERE id > ?", null, OUT});
        assertEquals(0, SQLCODE.toint(), this::toString);
        assertEquals(2, comp5(out, 14, 2).toint());
        // Each item starts with a type code: the NOT NULL id column gets 496 and the input
        // parameter 497. The second item starts at 16 + 44 = 60, with type 449, length 10 from
        // varchar(10), and its name length and name at 72 and 74.
        assertEquals(496, comp5(out, 16, 2).toint());
        assertEquals(449, comp5(out, 60, 2).toint());
        assertEquals(10, comp5(out, 62, 2).toint());
        assertEquals("name", new String(out, 74, comp5(out, 72, 2).toint()));
        Esql.DESCRIBE_DB2(new Object[] {SQLCA, "INPUT", "SD", IN});
        assertEquals(1, comp5(in, 14, 2).toint());
        assertEquals(497, comp5(in, 16, 2).toint());

        NumericVar min = num(5);
        min.set(7);
        // The data-pointer field of each item (at item offset 4) gets the address of the host
        // variable, so OPEN and FETCH read and write through those addresses. With min = 7, only
        // row 8 qualifies.
        comp5(in, 20, 4).set(min.getAddressAsLong());
        comp5(out, 20, 4).set(ID.getAddressAsLong());
        comp5(out, 64, 4).set(NAME.getAddressAsLong());
        HNDL.set(Esql.DECLARE(new Object[] {SQLCA, "CD", null, "SD", null, null, this}).toint());
        Esql.OPEN_DESCRIPTOR(new Object[] {SQLCA, "CD", HNDL, IN, this});
        assertEquals(0, SQLCODE.toint(), this::toString);
        Esql.FETCH_DESCRIPTOR(new Object[] {SQLCA, HNDL, OUT, n(1)});
        assertEquals("8 n8", ID.toint() + " " + NAME.toString().trim());
        Esql.FETCH_DESCRIPTOR(new Object[] {SQLCA, HNDL, OUT, n(1)});
        // The second FETCH finds no more rows: 100.
        assertEquals(100, SQLCODE.toint());
    }

    /** EXECUTE USING one descriptor INTO another: the row goes to the items of the INTO descriptor. */
    @Test
    void executeDescriptorInto() {
        exec("CREATE TEMP TABLE ts_dx (id int, name varchar(10))");
        exec("INSERT INTO ts_dx SELECT g, 'n' || g FROM generate_series(7, 8) g");
        byte[] out = Factory.getMem(16 + 44), in = Factory.getMem(16 + 44);
        // Only the item count at offset 14 is set here, 1 for each descriptor; the input item
        // points at ID (8) and the output item at NAME.
        comp5(out, 14, 2).set(1);
        comp5(in, 14, 2).set(1);
        comp5(out, 20, 4).set(NAME.getAddressAsLong());
        comp5(in, 20, 4).set(ID.getAddressAsLong());
        ID.set(8);
        Esql.PREPARE(new Object[] {SQLCA, "SX", true, x("SELECT name FROM ts_dx WHERE id = ?")});
        Esql.EXECUTE_DESCRIPTOR_DB2(new Object[] {SQLCA, "SX",
                Factory.getVarAlphanum(out, 0, out.length, false, null, null, null, "OUT", false, false),
                Factory.getVarAlphanum(in, 0, in.length, false, null, null, null, "IN", false, false)});
        assertEquals(0, SQLCODE.toint(), this::toString);
        assertEquals("n8", NAME.toString().trim());
    }

    /** A value the driver cannot bind gives a negative SQLCODE; the statement does not run with the last value. */
    @Test
    void parameterNotBound() {
        exec("CREATE TEMP TABLE ts_bind (name varchar(40))");
        ObjectVar v = Factory.getVarObject(Factory.getMem(4), 0, 4, false, null, null, null, "V", false, 10, 0,
                false, false, false);
        Esql.PREPARE(new Object[] {SQLCA, "SB", true, x("INSERT INTO ts_bind VALUES (:V)")});
        String codes = "";
        // "a" binds and inserts. A java.util.Date cannot be bound by the driver, which gives -1
        // and 07006; the final count of 1 shows the statement was not run again with "a".
        for (Object o : new Object[] {"a", new java.util.Date()}) {
            v.setId(o);
            Esql.PREPARE_QUERY(new Object[] {SQLCA, HNDL, null, "SB", ""});
            param(n(1), v, null);
            Esql.EXECUTE(new Object[] {SQLCA, HNDL});
            codes += SQLCODE.toint() + " " + state() + " ";
            Esql.CLOSEPREPARED_STAT(new Object[] {SQLCA, HNDL});
        }
        assertEquals("0 00000 -1 07006 ", codes);
        assertEquals(1, count("ts_bind"));
    }

    /** A NULL fetched into a binary PIC X with indicator and length: indicator -1, length 0. */
    @Test
    void nullIntoBinary() {
        exec("CREATE TEMP TABLE ts_bin (b bytea)");
        exec("INSERT INTO ts_bin VALUES (NULL)");
        PicX bin = alpha(4);
        // Marks the PicX as binary. BIND_COL then takes a length variable, preset to 9, and an
        // indicator. A NULL fetched into it sets the indicator to -1 and the length to 0.
        bin.setSqlBinary();
        NumericVar ind = comp5(Factory.getMem(2), 0, 2), len = comp5(Factory.getMem(2), 0, 2);
        len.set(9);
        HNDL.set(Esql.DECLARE_STMT(new Object[] {SQLCA, "CB", null, "SELECT b FROM ts_bin", null, null, this}).toint());
        Esql.BIND_COL(new Object[] {HNDL, bin, TYPE, n(1), len, null, ind});
        Esql.OPEN(new Object[] {SQLCA, HNDL});
        Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)});
        assertEquals("0 -1 0", SQLCODE.toint() + " " + ind.toint() + " " + len.toint());
    }

    /** A cursor over a PREPAREd CALL that returns rows fetches them. */
    @Test
    void preparedCallCursor() {
        exec("CREATE OR REPLACE FUNCTION ts_set() RETURNS SETOF int AS $$ SELECT generate_series(5, 6) $$ LANGUAGE sql");
        // A prepared call escape of a set-returning function works as a cursor source; the first
        // FETCH gets 5, the first value of the set.
        Esql.PREPARE(new Object[] {SQLCA, "SC", true, x("{call ts_set()}")});
        HNDL.set(Esql.DECLARE(new Object[] {SQLCA, "CC", null, "SC", null, null, this}).toint());
        Esql.BIND_COL(new Object[] {HNDL, ID, TYPE, n(1)});
        Esql.OPEN(new Object[] {SQLCA, HNDL});
        Esql.FETCH(new Object[] {SQLCA, HNDL, n(1)});
        assertEquals(0, SQLCODE.toint(), this::toString);
        assertEquals(5, ID.toint());
    }
}
