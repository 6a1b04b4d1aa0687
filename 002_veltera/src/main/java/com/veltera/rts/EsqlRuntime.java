package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The embedded SQL runtime over JDBC, one per run unit: connections by connection id, cursors by
 * name and owner (or by handle), prepared statements by name, and the SQLCA of each statement.
 * <p>
 * SQLCA (136 bytes): SQLCAID X(8), SQLCABC S9(9) COMP-5, SQLCODE S9(9) COMP-5, SQLERRML S9(4)
 * COMP-5, SQLERRMC X(70), SQLERRP X(8), SQLERRD S9(9) COMP-5 OCCURS 6, SQLWARN X(11), SQLSTATE X(5).
 * SQLCODE is 0, {@link Esql#getSqlcode100()} when no row is found, or negative: the driver's error
 * code (-1 when the driver gives none) or, for the runtime's own errors, minus their number.
 * <p>
 * SQLDA (descriptor verbs): SQLDAID X(8), SQLDABC S9(9) COMP-5, SQLN S9(4) COMP-5, SQLD S9(4) COMP-5,
 * SQLVAR OCCURS SQLN, 44 bytes each: SQLTYPE S9(4) COMP-5, SQLLEN S9(4) COMP-5, SQLDATA and SQLIND
 * 4-byte pointers (what ADDRESS OF gives: the item's handle; SQLIND 0 for none), SQLNAMEL S9(4)
 * COMP-5, SQLNAMEC X(30). SQLTYPE has DB2's codes, +1 when the column takes NULL.
 */
public class EsqlRuntime {
	/** above 0: DB2 rows longer than this are read as bytes */
	public static int db2DataRowAsByteThreshold = 0;
	/** PIC X host variables: 0 as text, 1 as bytes (PICXBYTE), 2 mixed (PICXMIXED) */
	public static int picXHandling = 0;

	/** the runtime's own errors by number: SQLSTATE, text */
	private static final String[][] ERRORS = { {"HY000", "ESQL error"}, {"HY000", "ESQL error"},
			{"34000", "Invalid cursor name"}, {"24000", "Invalid cursor state"}, {"42S22", "Column not found"},
			{"26000", "Invalid SQL statement name"}, {"08003", "Connection does not exist"},
			{"07003", "Statement not prepared"}, {"08002", "Connection name in use"},
			{"07002", "Descriptor item without data"} };
	/** SQLTYPE of a JDBC type, in pairs */
	private static final int[] SQLTYPES = { Types.CHAR, 452, Types.VARCHAR, 448, Types.LONGVARCHAR, 456,
			Types.DECIMAL, 484, Types.NUMERIC, 484, Types.INTEGER, 496, Types.SMALLINT, 500, Types.BIGINT, 492,
			Types.REAL, 480, Types.FLOAT, 480, Types.DOUBLE, 480, Types.DATE, 384, Types.TIME, 388,
			Types.TIMESTAMP, 392, Types.BLOB, 404, Types.CLOB, 408, Types.BINARY, 912, Types.VARBINARY, 908 };
	/** outcomes of a statement other than its row count */
	private static final int NOT_FOUND = -1, TRUNCATED = -2, NULL_NO_IND = -3;

	private interface Job {
		int run() throws SQLException;
	}

	private final Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL);
	private final Hashtable<String, Connection> connections = new Hashtable<String, Connection>();
	private String current;
	private final Vector<EsqlCursor> cursors = new Vector<EsqlCursor>();
	private final Hashtable<String, EsqlPrepare> prepared = new Hashtable<String, EsqlPrepare>();
	/** CREATETYPE values by parameter ordinal, for the next PROCEDURE */
	private final Hashtable<Integer, Object> types = new Hashtable<Integer, Object>();

	static {
		VelteraSystem.setLoaded(EsqlRuntime.class);
	}

	public static EsqlRuntime get() {
		EsqlRuntime r = (EsqlRuntime) VelteraSystem.get(EsqlRuntime.class);
		if (r == null)
			VelteraSystem.set(EsqlRuntime.class, r = new EsqlRuntime());
		return r;
	}

	/** Closes the cursors and connections that the run unit of thread t left open. */
	public static void stopRun(Thread t) {
		EsqlRuntime r = (EsqlRuntime) VelteraSystem.getIfExists(EsqlRuntime.class, t);
		if (r != null)
			r.disconnect(null, true);
	}

	public static PreparedStatement getStatement(Connection con, String query, int type, int holdability)
			throws SQLException {
		return getStatement(con, query, type, holdability, false);
	}

	/** type and holdability are JDBC's ResultSet constants; others give forward-only, the connection's. */
	public static PreparedStatement getStatement(Connection con, String query, int type, int holdability,
			boolean updt) throws SQLException {
		int t = type == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_SCROLL_SENSITIVE ? type
				: ResultSet.TYPE_FORWARD_ONLY;
		int c = updt ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
		int h = holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
				|| holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT ? holdability : con.getHoldability();
		return isCall(query) ? con.prepareCall(query, t, c, h) : con.prepareStatement(query, t, c, h);
	}

	/** The first word of a statement, upper case, or its first character when it starts with no letter. */
	private static String verb(String query) {
		String q = query.trim();
		int i = 0;
		while (i < q.length() && Character.isLetter(q.charAt(i)))
			i++;
		return i == 0 ? q.substring(0, Math.min(1, q.length())) : q.substring(0, i).toUpperCase();
	}

	/** A statement that gives no result set (INSERT, UPDATE, DDL, ...). */
	public static boolean isStatNoData(String query) {
		String v = verb(query);
		return !(v.equals("SELECT") || v.equals("WITH") || v.equals("VALUES") || v.equals("(") || isCall(query));
	}

	/** CALL or a JDBC call escape {call ...}, {? = call ...}. */
	public static boolean isCall(String query) {
		String v = verb(query);
		return v.equals("CALL") || v.equals("{");
	}

	/** The rows a statement without result set changed: none for an UPDATE, DELETE or INSERT is no data. */
	private static int changed(String query, int rows) {
		String v = verb(query);
		return rows == 0 && (v.equals("UPDATE") || v.equals("DELETE") || v.equals("INSERT")) ? NOT_FOUND : rows;
	}

	public static void esqlError(int err, String msg) throws SQLException {
		String[] e = ERRORS[err > 0 && err < ERRORS.length ? err : 0];
		throw new SQLException(e[1] + msg, e[0], err);
	}

	public static void fillHostVars(CallableStatement stmt, Vector<EsqlHostVar> params) throws SQLException {
		for (int i = 1; i < params.size(); i++)
			if (params.get(i) != null)
				params.get(i).toVar(i, stmt, 1);
	}

	/** A NULL came back into a host variable without indicator. */
	public static boolean searchNullWithoutInd(Vector<EsqlHostVar> params) {
		for (EsqlHostVar hv : params)
			if (hv != null && hv.isResultNull())
				return true;
		return false;
	}

	/** Sets the parameters from their host variables; a CallableStatement also gets its OUT ones registered. */
	public static void setParams(PreparedStatement stmt, Vector<EsqlHostVar> params) throws SQLException {
		int trimType = Config.getProperty(".jdbc.kept_spaces", EsqlHostVar.TRIM_LEAVE1);
		for (int i = 1; i < params.size(); i++) {
			EsqlHostVar hv = params.get(i);
			if (hv != null) {
				hv.fromVar(i, stmt, trimType);
				if (stmt instanceof CallableStatement)
					hv.regOutVar(i, (CallableStatement) stmt);
			}
		}
	}

	/** Runs a statement and writes its outcome into the SQLCA (when there is one). */
	private void run(CobolVar sqlca, Job job) {
		try {
			int r = job.run();
			if (r == NOT_FOUND)
				setSqlca(sqlca, Esql.getSqlcode100(), "02000", "", 0, false);
			else if (r == NULL_NO_IND)
				setSqlca(sqlca, -305, "22002", "NULL value without indicator", 0, false);
			else
				setSqlca(sqlca, 0, r == TRUNCATED ? "01004" : "00000", "", r == TRUNCATED ? 1 : r, r == TRUNCATED);
		} catch (SQLException e) {
			int code = e.getErrorCode() > 0 ? -e.getErrorCode() : e.getErrorCode() == 0 ? -1 : e.getErrorCode();
			if (log != null)
				log.info("ESQL error " + code + " " + e.getSQLState() + ": " + e.getMessage());
			setSqlca(sqlca, code, e.getSQLState() == null ? "HY000" : e.getSQLState(), e.getMessage(), 0, false);
		}
	}

	/** For the verbs without SQLCA: an error stops the program. */
	private static void unchecked(Job job) {
		try {
			job.run();
		} catch (SQLException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	private static void setSqlca(CobolVar sqlca, int code, String state, String msg, int rows, boolean trunc) {
		if (sqlca == null)
			return;
		byte[] m = sqlca.getMemory();
		int o = sqlca.getOffset();
		msg = msg == null ? "" : msg.replaceAll("\\s+", " ");
		msg = msg.length() > 70 ? msg.substring(0, 70) : msg;
		text(m, o, 8, "SQLCA");
		comp5(m, o + 8, 4).set(136);
		comp5(m, o + 12, 4).set(code);
		comp5(m, o + 16, 2).set(msg.length());
		text(m, o + 18, 70, msg);
		text(m, o + 88, 8, "JDBC");
		for (int i = 0; i < 6; i++)
			comp5(m, o + 96 + 4 * i, 4).set(i == 2 ? rows : 0);
		text(m, o + 120, 11, trunc ? "WW" : "");
		text(m, o + 131, 5, state);
	}

	private static NumericVar comp5(byte[] m, int offs, int len) {
		return Factory.getVarNativeBinary(m, offs, len, false, null, null, null, "SQL", false, len == 2 ? 4 : 9, 0,
				true, false, false);
	}

	/** A COMP-5 field of a descriptor */
	private static NumericVar da(CobolVar descr, int offs, int len) {
		return comp5(descr.getMemory(), descr.getOffset() + offs, len);
	}

	/** Writes the select list (or the parameters) of a prepared statement into a descriptor. */
	private void describe(String name, boolean selectList, CobolVar descr) throws SQLException {
		EsqlPrepare p = prepared.get(name);
		if (p == null)
			esqlError(5, ": " + name);
		ResultSetMetaData rm = selectList ? p.getHstmt().getMetaData() : null;
		ParameterMetaData pm = selectList ? null : p.getHstmt().getParameterMetaData();
		int n = selectList ? (rm == null ? 0 : rm.getColumnCount()) : pm.getParameterCount(), sqln = da(descr, 12, 2).toint();
		text(descr.getMemory(), descr.getOffset(), 8, "SQLDA");
		da(descr, 8, 4).set(16 + 44 * sqln);
		da(descr, 14, 2).set(n);
		for (int i = 1; i <= n && i <= sqln; i++) {
			int v = 16 + 44 * (i - 1), type = selectList ? rm.getColumnType(i) : pm.getParameterType(i), t = 448;
			for (int j = 0; j < SQLTYPES.length; j += 2)
				if (SQLTYPES[j] == type)
					t = SQLTYPES[j + 1];
			int nulls = selectList ? rm.isNullable(i) : pm.isNullable(i);
			da(descr, v, 2).set(t + (nulls == ResultSetMetaData.columnNoNulls ? 0 : 1));
			int prec = selectList ? rm.getPrecision(i) : pm.getPrecision(i);
			if (t == 484) {
				descr.getMemory()[descr.getOffset() + v + 2] = (byte) Math.min(prec, 255);
				descr.getMemory()[descr.getOffset() + v + 3] = (byte) (selectList ? rm.getScale(i) : pm.getScale(i));
			} else
				da(descr, v + 2, 2).set(Math.min(prec, 9999));
			String label = selectList ? rm.getColumnLabel(i) : "";
			label = label.length() > 30 ? label.substring(0, 30) : label;
			da(descr, v + 12, 2).set(label.length());
			text(descr.getMemory(), descr.getOffset() + v + 14, 30, label);
		}
	}

	/** Binds the items that a descriptor's SQLVARs point to: parameters, or columns to fetch into. */
	private static void bind(EsqlCursor c, CobolVar descr, boolean params) throws SQLException {
		for (int i = 1, n = da(descr, 14, 2).toint(); i <= n; i++) {
			Object data = ObjectVar.getId(da(descr, 16 + 44 * (i - 1) + 4, 4).toint());
			Object ind = ObjectVar.getId(da(descr, 16 + 44 * (i - 1) + 8, 4).toint());
			if (!(data instanceof CobolVar))
				esqlError(9, ": SQLVAR " + i);
			NumericVar iv = ind instanceof NumericVar ? (NumericVar) ind : null;
			if (params)
				c.setParam((CobolVar) data, 0, i, iv, null, null);
			else
				c.bindCol((CobolVar) data, 0, i, iv, null);
		}
	}

	private static void text(byte[] m, int offs, int len, String value) {
		Factory.getVarAlphanum(m, offs, len, false, null, null, null, "SQLCA", false, false).set(value);
	}

	private Connection con() throws SQLException {
		Connection c = current == null ? null : connections.get(current);
		if (c == null)
			esqlError(6, "");
		return c;
	}

	private static EsqlCursor cursor(ObjectVar hndl) throws SQLException {
		Object c = hndl == null ? null : hndl.getId();
		if (!(c instanceof EsqlCursor))
			esqlError(2, ": handle " + (hndl == null ? 0 : hndl.toint()));
		return (EsqlCursor) c;
	}

	/** A cursor that stands on a row, for the positioned verbs. */
	private static EsqlCursor onRow(ObjectVar hndl) throws SQLException {
		EsqlCursor c = cursor(hndl);
		if (c.getResultSet() == null)
			esqlError(3, ": not open");
		return c;
	}

	private EsqlCursor find(String name, Object owner) {
		for (EsqlCursor c : cursors)
			if (c.name != null && c.is(name, owner))
				return c;
		return null;
	}

	private EsqlCursor add(EsqlCursor c) {
		cursors.add(c);
		return c;
	}

	private void close(EsqlCursor c) throws SQLException {
		cursors.remove(c);
		c.close();
	}

	/** A cursor over a prepared statement takes the statement that its name stands for now. */
	private void prepare(EsqlCursor c) throws SQLException {
		if (!c.getPrepName().isEmpty()) {
			EsqlPrepare p = prepared.get(c.getPrepName());
			if (p == null)
				esqlError(5, ": " + c.getPrepName());
			c.setPrepare(p);
		}
	}

	/** Opens (or runs) a cursor's statement: SQLERRD(3) gets the rows changed, when it gives no result set. */
	private int opened(EsqlCursor c) throws SQLException {
		prepare(c);
		if (log != null)
			log.info("ESQL open " + c.getQueryLog());
		boolean rs = c.open(con());
		return c.hasNullResult() ? NULL_NO_IND : rs ? 0 : changed(c.getQuery(), Math.max(c.getRowCount(), 0));
	}

	private static int fetched(EsqlCursor c, int type) throws SQLException {
		int r = c.fetch(type, true, 0);
		return r == EsqlCursor.SQL_FETCH_NOTFOUND ? NOT_FOUND
				: c.hasNullResult() ? NULL_NO_IND : r == EsqlCursor.SQL_FETCH_TRUNC ? TRUNCATED : 1;
	}

	/** Prepares a statement, kept under its name when it has one. */
	private EsqlPrepare prepared(String name, String stat) throws SQLException {
		EsqlPrepare p = new EsqlPrepare(name, ResultSet.TYPE_FORWARD_ONLY, 0);
		p.setQuery(con(), stat);
		EsqlPrepare old = name.isEmpty() ? null : prepared.put(name, p);
		if (old != null)
			old.close();
		return p;
	}

	/** The cursor of that name and owner, declared again, or a new one. */
	private EsqlCursor declared(CobolVar sqlca, String name, Object owner, int type, Object hold, Object withReturn) {
		EsqlCursor c = name == null ? null : find(name, owner);
		if (c == null)
			c = add(new EsqlCursor(name, type, owner, withReturn));
		c.setType(type);
		String h = hold == null ? null : hold.toString().trim().toUpperCase();
		c.setHoldability(h == null ? 0 : Config.isTrue(h) || h.matches("(WITH )?HOLD")
				? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT);
		setSqlca(sqlca, 0, "00000", "", 0, false);
		return c;
	}

	public long allocate(ObjectVar hndl, Object owner, int type) {
		EsqlCursor c = add(new EsqlCursorHndl(ResultSet.TYPE_FORWARD_ONLY, type, owner, false));
		if (hndl != null)
			hndl.set(c.getHandle());
		return c.getHandle();
	}

	public void bindCol(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, Object owner) {
		unchecked(() -> {
			cursor(hndl).bindCol(value, type, ord, ind, len);
			return 0;
		});
	}

	public void bindColOra(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len) {
		bindCol(hndl, value, type, ord, ind, len, null);
	}

	/** No statement text is rewritten: the SQL a program hands in stays as it is. */
	public void changeQuery(CobolVar query) {
	}

	public void closeCursor(CobolVar sqlca, ObjectVar hndl, Object owner) {
		run(sqlca, () -> {
			close(cursor(hndl));
			return 0;
		});
	}

	public void closeCursor(CobolVar sqlca, String name, Object owner) {
		run(sqlca, () -> {
			EsqlCursor c = find(name, owner);
			if (c == null)
				esqlError(2, ": " + name);
			close(c);
			return 0;
		});
	}

	public void closePreparedStatement(CobolVar sqlca, ObjectVar hndl) {
		run(sqlca, () -> {
			EsqlCursor c = cursor(hndl);
			close(c);
			if (c.getPrep() != null && c.getPrepName().isEmpty())
				c.getPrep().close();
			hndl.set(0);
			return 0;
		});
	}

	public void commit(CobolVar sqlca) {
		run(sqlca, () -> {
			con().commit();
			return 0;
		});
	}

	/**
	 * Connects through DriverManager to .jdbc.url (the DSN when it is not set), after loading the
	 * class .jdbc.driver names, if any; the connection becomes the current one, without autocommit.
	 */
	public void connect(CobolVar sqlca, String dsn, String usr, String pwd, String cid) {
		run(sqlca, () -> {
			if (connections.containsKey(cid))
				esqlError(8, ": " + cid);
			String driver = Config.getProperty(".jdbc.driver", "").trim();
			try {
				if (!driver.isEmpty())
					Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver not found: " + driver, "08001", e);
			}
			Properties p = new Properties();
			if (!usr.isEmpty())
				p.setProperty("user", usr);
			if (!pwd.isEmpty())
				p.setProperty("password", pwd);
			Connection con = DriverManager.getConnection(Config.getProperty(".jdbc.url", dsn).trim(), p);
			con.setAutoCommit(false);
			connections.put(cid, con);
			current = cid;
			return 0;
		});
	}

	/** Keeps an SQL ARRAY (Types.ARRAY) or STRUCT of the values for parameter ord of the next PROCEDURE. */
	public void createType(CobolVar sqlca, int ord, String name, int type, Object newType) {
		run(sqlca, () -> {
			Object[] values = newType instanceof Object[] ? (Object[]) newType : new Object[] {newType};
			types.put(ord, type == Types.ARRAY ? con().createArrayOf(name, values) : con().createStruct(name, values));
			return 0;
		});
	}

	public long declare(CobolVar sqlca, String name, Object prep, Object hold, Object owner, Object withReturn) {
		EsqlCursor c = declared(sqlca, name, owner, ResultSet.TYPE_FORWARD_ONLY, hold, withReturn);
		c.setPrepare(null);
		c.setPrepName(prep == null ? "" : prep.toString().trim());
		return c.getHandle();
	}

	public long declareStmt(CobolVar sqlca, String name, String query, Object hold, Object owner, boolean updt) {
		return declareStmt(sqlca, name, query, hold, owner, updt, -1, 0);
	}

	/** sensitive: -1 no scroll, 0 scroll insensitive, above 0 scroll sensitive */
	public long declareStmt(CobolVar sqlca, String name, String query, Object hold, Object owner, boolean updt, int sensitive, Object withReturn) {
		EsqlCursor c = declared(sqlca, name, owner, sensitive < 0 ? ResultSet.TYPE_FORWARD_ONLY
				: sensitive == 0 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_SCROLL_SENSITIVE, hold, withReturn);
		c.setQuery(query);
		c.setPrepName("");
		if (updt)
			c.setUpdatable();
		return c.getHandle();
	}

	public long declareStmtOracle(CobolVar sqlca, String name, String query, Object hold, Object owner) {
		return declareStmt(sqlca, name, query, hold, owner, false);
	}

	/** DESCRIBE the select list (or the parameters) of a prepared statement INTO a descriptor. */
	public void describe(CobolVar sqlca, boolean selectList, String prepStat, CobolVar into) {
		run(sqlca, () -> {
			describe(prepStat.trim(), selectList, into);
			return 0;
		});
	}

	/** descrType INPUT describes the parameters, else the select list. */
	public void describeDb2(CobolVar sqlca, String descrType, String prepStat, CobolVar into) {
		describe(sqlca, descrType == null || !descrType.trim().equalsIgnoreCase("INPUT"), prepStat, into);
	}

	public void disconnect(CobolVar sqlca) {
		disconnect(sqlca, false);
	}

	public void disconnect(CobolVar sqlca, String cid) {
		run(sqlca, () -> {
			disconnect(cid);
			return 0;
		});
	}

	/** all: every connection, and with them every cursor and prepared statement; else the current one. */
	public void disconnect(CobolVar sqlca, boolean all) {
		run(sqlca, () -> {
			if (!all) {
				disconnect(current);
				return 0;
			}
			for (EsqlCursor c : new ArrayList<EsqlCursor>(cursors))
				try {
					close(c);
				} catch (SQLException e) {
				}
			prepared.clear();
			for (String cid : new ArrayList<String>(connections.keySet()))
				disconnect(cid);
			return 0;
		});
	}

	private void disconnect(String cid) throws SQLException {
		Connection c = cid == null ? null : connections.remove(cid);
		if (c == null)
			esqlError(6, cid == null ? "" : ": " + cid);
		if (cid.equals(current))
			current = null;
		c.close();
	}

	public void execute(CobolVar sqlca, ObjectVar hndl) {
		run(sqlca, () -> opened(cursor(hndl)));
	}

	/** EXECUTE a prepared statement USING a descriptor's items; a result row goes INTO the other's. */
	public void executeDescriptorDb2(CobolVar sqlca, String prepName, CobolVar into, CobolVar using, Object owner) {
		run(sqlca, () -> {
			EsqlCursor c = add(new EsqlCursor(null, ResultSet.TYPE_FORWARD_ONLY, owner, 0));
			try {
				c.setPrepName(prepName.trim());
				if (using != null)
					bind(c, using, true);
				int r = opened(c);
				if (into == null || c.getResultSet() == null)
					return r;
				bind(c, into, false);
				return fetched(c, EsqlCursor.SQL_FETCH_NEXT);
			} finally {
				close(c);
			}
		});
	}

	public void executeImmediate(CobolVar sqlca, String query) {
		run(sqlca, () -> {
			try (Statement st = con().createStatement()) {
				if (log != null)
					log.info("ESQL execute immediate " + query);
				return st.execute(query) ? 0 : changed(query, Math.max(st.getUpdateCount(), 0));
			}
		});
	}

	public void executeOracle(CobolVar sqlca, ObjectVar hndl) {
		execute(sqlca, hndl);
	}

	/** A singleton SELECT: runs the handle's statement and fetches its row into the bound columns. */
	public void executeQuery(CobolVar sqlca, ObjectVar hndl) {
		run(sqlca, () -> {
			EsqlCursor c = cursor(hndl);
			opened(c);
			return fetched(c, EsqlCursor.SQL_FETCH_NEXT);
		});
	}

	public void fetch(CobolVar sqlca, ObjectVar hndl, int type, Object owner) {
		run(sqlca, () -> fetched(cursor(hndl), type));
	}

	public void fetchDb2(CobolVar sqlca, ObjectVar hndl, int type, Object owner) {
		fetch(sqlca, hndl, type, owner);
	}

	/** FETCH USING DESCRIPTOR: the row goes into the items that its SQLVARs point to. */
	public void fetchDescr(CobolVar sqlca, ObjectVar hndl, CobolVar descr, int type) {
		run(sqlca, () -> {
			EsqlCursor c = cursor(hndl);
			bind(c, descr, false);
			return fetched(c, type);
		});
	}

	public void fetchDescrDb2(CobolVar sqlca, ObjectVar hndl, CobolVar descr, int type) {
		fetchDescr(sqlca, hndl, descr, type);
	}

	public void fetchInto(CobolVar sqlca, ObjectVar hndl, int type, Object owner) {
		fetch(sqlca, hndl, type, owner);
	}

	/** Closes the cursor (or allocated cursor handle) of the handle and clears the handle. */
	public void free(ObjectVar hndl) {
		unchecked(() -> {
			if (hndl.getId() instanceof EsqlCursor)
				close((EsqlCursor) hndl.getId());
			hndl.set(0);
			return 0;
		});
	}

	public Connection getConn(CobolVar sqlca) {
		Connection[] c = new Connection[1];
		run(sqlca, () -> {
			c[0] = con();
			return 0;
		});
		return c[0];
	}

	public int getCursorHandle(String name, Object owner) {
		EsqlCursor c = find(name, owner);
		return c == null ? 0 : c.getHandle();
	}

	/** Reads column ord of the cursor's current row into the item. */
	public void getObject(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len) {
		unchecked(() -> {
			new EsqlHostVar(value, type, ord, ind, len).toVar(ord, onRow(hndl).getResultSet());
			return 0;
		});
	}

	/** No statement text is rewritten. */
	public boolean isQueryToChange() {
		return false;
	}

	/** Writes the program's text into the ESQL trace (.tracelevel 256). */
	public void logSqlj(String log) {
		if (this.log != null)
			this.log.info(log);
	}

	public void open(CobolVar sqlca, ObjectVar hndl) {
		run(sqlca, () -> opened(cursor(hndl)));
	}

	/** OPEN USING DESCRIPTOR: the parameters are the items that its SQLVARs point to. */
	public void openDescr(CobolVar sqlca, String name, ObjectVar hndl, CobolVar descr, Object owner) {
		run(sqlca, () -> {
			EsqlCursor c = hndl != null && hndl.getId() instanceof EsqlCursor ? cursor(hndl) : find(name, owner);
			if (c == null)
				esqlError(2, ": " + name);
			bind(c, descr, true);
			return opened(c);
		});
	}

	public void openDescrDb2(CobolVar sqlca, ObjectVar hndl, CobolVar descr) {
		openDescr(sqlca, null, hndl, descr, null);
	}

	public void openRowset(CobolVar sqlca, ObjectVar hndl) {
		if (hndl.getId() instanceof EsqlCursor)
			((EsqlCursor) hndl.getId()).setRowset(true);
		open(sqlca, hndl);
	}

	/** PREPARE name FROM text: the statement is kept under its name (":name" host variables become ?). */
	public void prepare(CobolVar sqlca, Object name, String stat) {
		run(sqlca, () -> {
			prepared(name.toString().trim(), stat);
			return 0;
		});
	}

	/** PREPARE name INTO a descriptor (its select list) FROM text. */
	public void prepareDb2Into(CobolVar sqlca, Object name, String stat, CobolVar sqlda) {
		run(sqlca, () -> {
			prepared(name.toString().trim(), stat);
			if (sqlda != null)
				describe(name.toString().trim(), true, sqlda);
			return 0;
		});
	}

	/**
	 * Gives the handle a statement to EXECUTE: the text of from (or stat), prepared under name when
	 * there is one, or with no text the statement prepared under name before. The handle gets its
	 * cursor first: when the statement cannot be prepared, SET_PARAM still finds it and EXECUTE fails.
	 */
	public void prepareQuery(CobolVar sqlca, ObjectVar hndl, CobolVar from, String stat, String name) {
		run(sqlca, () -> {
			Object o = hndl.getId();
			EsqlCursor c = o instanceof EsqlCursor ? (EsqlCursor) o
					: add(new EsqlCursor(null, ResultSet.TYPE_FORWARD_ONLY, null, 0));
			hndl.set(c.getHandle());
			String text = from != null ? from.toString().trim() : stat;
			EsqlPrepare p = text.isEmpty() ? prepared.get(name) : prepared(name, text);
			if (p == null)
				esqlError(5, ": " + name);
			c.setPrepare(p);
			c.setPrepName(name);
			return 0;
		});
	}

	/**
	 * CALL of a stored procedure: each item of args is an INOUT parameter, in order; a CREATETYPE
	 * value takes the place of its ordinal.
	 */
	public void procedure(CobolVar sqlca, String query, Object[] args) {
		run(sqlca, () -> {
			Vector<EsqlHostVar> params = new Vector<EsqlHostVar>();
			params.add(null);
			for (int i = 0; args != null && i < args.length; i++)
				params.add(args[i] instanceof CobolVar && !types.containsKey(i + 1)
						? new EsqlHostVar((CobolVar) args[i], 0, i + 1, null, null, "INOUT") : null);
			try (PreparedStatement ps = getStatement(con(), isCall(query) ? query : "{call " + query + "}",
					ResultSet.TYPE_FORWARD_ONLY, 0)) {
				setParams(ps, params);
				for (int i = 1; i < params.size(); i++)
					if (params.get(i) == null)
						ps.setObject(i, types.containsKey(i) ? types.remove(i) : args[i - 1]);
				ps.execute();
				if (ps instanceof CallableStatement)
					fillHostVars((CallableStatement) ps, params);
				return searchNullWithoutInd(params) ? NULL_NO_IND : 0;
			}
		});
	}

	public void rollback(CobolVar sqlca) {
		run(sqlca, () -> {
			con().rollback();
			return 0;
		});
	}

	public void rsDeleteRow(CobolVar sqlca, ObjectVar hndl) {
		run(sqlca, () -> {
			onRow(hndl).deleteRow();
			return 1;
		});
	}

	/** Deletes row number row (when above 0, else the current row). */
	public void rsDeleteRowset(CobolVar sqlca, ObjectVar hndl, int row) {
		run(sqlca, () -> {
			EsqlCursor c = onRow(hndl);
			if (row > 0)
				c.absolute(row);
			c.deleteRow();
			return 1;
		});
	}

	public void rsUpdColRowset(CobolVar sqlca, ObjectVar hndl, String name, CobolVar value, int type, int ord, NumericVar ind, NumericVar len) {
		run(sqlca, () -> {
			cursor(hndl).updCol(value, name, type, ord, ind, len);
			return 0;
		});
	}

	public void rsUpdateCol(CobolVar sqlca, ObjectVar hndl, String name, CobolVar value, int type, int ord, NumericVar ind, NumericVar len) {
		run(sqlca, () -> {
			onRow(hndl).updateCol(value, name, type, ord, ind, len);
			return 0;
		});
	}

	public void rsUpdateColDb2Reg(CobolVar sqlca, ObjectVar hndl, String name, String selReg, int type, int ord, NumericVar ind, NumericVar len) {
		run(sqlca, () -> {
			cursor(hndl).updateColDb2Reg(selReg, name, type, ord, ind, len);
			return 0;
		});
	}

	public void rsUpdateNull(CobolVar sqlca, ObjectVar hndl, String name) {
		run(sqlca, () -> {
			onRow(hndl).updateNull(name);
			return 0;
		});
	}

	public void rsUpdateRow(CobolVar sqlca, ObjectVar hndl) {
		run(sqlca, () -> {
			onRow(hndl).updateRow();
			return 1;
		});
	}

	/** Updates row number row (when above 0, else the current row) from the rowset's columns. */
	public void rsUpdateRowset(CobolVar sqlca, ObjectVar hndl, int row) {
		run(sqlca, () -> {
			EsqlCursor c = onRow(hndl);
			if (row > 0)
				c.absolute(row);
			c.updateHostVars();
			c.updateRow();
			return 1;
		});
	}

	public void setConnection(CobolVar sqlca, String cid) {
		run(sqlca, () -> {
			if (!connections.containsKey(cid))
				esqlError(6, ": " + cid);
			current = cid;
			return 0;
		});
	}

	public void setParam(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, String mode, Object owner, short sqlType) {
		unchecked(() -> {
			cursor(hndl).setParam(value, type, ord, ind, len, mode, sqlType);
			return 0;
		});
	}

	public void setParamOra(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, String mode, short sqlType) {
		setParam(hndl, value, type, ord, ind, len, mode, null, sqlType);
	}

	public void setParamQ(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, String mode, short sqlType) {
		setParam(hndl, value, type, ord, ind, len, mode, null, sqlType);
	}

	public void startRowset(CobolVar sqlca, ObjectVar hndl, int start, boolean absolute) {
		run(sqlca, () -> cursor(hndl).startRowset(start, absolute));
	}

	/** No execute hook is set (the ESQL trace shows each statement as it opens). */
	public boolean hasExecuteHook() {
		return false;
	}

	public void callExecuteHook(String query, Statement stmt, Vector<EsqlHostVar> params) {
	}
}
