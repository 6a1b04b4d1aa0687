package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

/**
 * Placeholder for the embedded SQL runtime (connections, cursors, statements): not implemented yet.
 * Its settings and stopRun work; every other member throws UnsupportedOperationException.
 */
public class EsqlRuntime {
	private static final String NOT_AVAILABLE = "embedded SQL (EsqlRuntime) is not implemented";
	private static final EsqlRuntime INSTANCE = new EsqlRuntime();

	/** above 0: DB2 rows longer than this are read as bytes */
	public static int db2DataRowAsByteThreshold = 0;
	/** PIC X host variables: 0 as text, 1 as bytes (PICXBYTE), 2 mixed (PICXMIXED) */
	public static int picXHandling = 0;

	static {
		VelteraSystem.setLoaded(EsqlRuntime.class);
	}

	public static EsqlRuntime get() {
		return INSTANCE;
	}

	/** Closes what the run unit of the thread left open; this placeholder opens nothing. */
	public static void stopRun(Thread t) {
	}

	public static PreparedStatement getStatement(Connection con, String query, int type, int holdability) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static PreparedStatement getStatement(Connection con, String query, int type, int holdability, boolean updt) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static boolean isStatNoData(String query) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static boolean isCall(String query) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static void esqlError(int err, String msg) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static void fillHostVars(CallableStatement stmt, Vector<EsqlHostVar> params) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static boolean searchNullWithoutInd(Vector<EsqlHostVar> params) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public static void setParams(PreparedStatement stmt, Vector<EsqlHostVar> params) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public long allocate(ObjectVar hndl, Object owner, int type) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void bindCol(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void bindColOra(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void changeQuery(CobolVar query) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void closeCursor(CobolVar sqlca, ObjectVar hndl, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void closeCursor(CobolVar sqlca, String name, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void closePreparedStatement(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void commit(CobolVar sqlca) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void connect(CobolVar sqlca, String dsn, String usr, String pwd, String cid) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void createType(CobolVar sqlca, int ord, String name, int type, Object newType) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public long declare(CobolVar sqlca, String name, Object prep, Object hold, Object owner, Object withReturn) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public long declareStmt(CobolVar sqlca, String name, String query, Object hold, Object owner, boolean updt) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public long declareStmt(CobolVar sqlca, String name, String query, Object hold, Object owner, boolean updt, int sensitive, Object withReturn) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public long declareStmtOracle(CobolVar sqlca, String name, String query, Object hold, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void describe(CobolVar sqlca, boolean selectList, String prepStat, CobolVar into) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void describeDb2(CobolVar sqlca, String descrType, String prepStat, CobolVar into) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void disconnect(CobolVar sqlca) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void disconnect(CobolVar sqlca, String cid) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void disconnect(CobolVar sqlca, boolean all) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void execute(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void executeDescriptorDb2(CobolVar sqlca, String prepName, CobolVar into, CobolVar using, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void executeImmediate(CobolVar sqlca, String query) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void executeOracle(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void executeQuery(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void fetch(CobolVar sqlca, ObjectVar hndl, int type, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void fetchDb2(CobolVar sqlca, ObjectVar hndl, int type, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void fetchDescr(CobolVar sqlca, ObjectVar hndl, CobolVar descr, int type) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void fetchDescrDb2(CobolVar sqlca, ObjectVar hndl, CobolVar descr, int type) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void fetchInto(CobolVar sqlca, ObjectVar hndl, int type, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void free(ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public Connection getConn(CobolVar sqlca) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public int getCursorHandle(String name, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void getObject(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public boolean isQueryToChange() {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void logSqlj(String log) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void open(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void openDescr(CobolVar sqlca, String name, ObjectVar hndl, CobolVar descr, Object owner) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void openDescrDb2(CobolVar sqlca, ObjectVar hndl, CobolVar descr) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void openRowset(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void prepare(CobolVar sqlca, Object name, String stat) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void prepareDb2Into(CobolVar sqlca, Object name, String stat, CobolVar sqlda) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void prepareQuery(CobolVar sqlca, ObjectVar hndl, CobolVar from, String stat, String name) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void procedure(CobolVar sqlca, String query, Object[] args) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rollback(CobolVar sqlca) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsDeleteRow(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsDeleteRowset(CobolVar sqlca, ObjectVar hndl, int rows) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsUpdColRowset(CobolVar sqlca, ObjectVar hndl, String name, CobolVar value, int type, int len, NumericVar ind, NumericVar lenVar) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsUpdateCol(CobolVar sqlca, ObjectVar hndl, String name, CobolVar value, int type, int len, NumericVar ind, NumericVar lenVar) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsUpdateColDb2Reg(CobolVar sqlca, ObjectVar hndl, String name, String selReg, int type, int len, NumericVar ind, NumericVar lenVar) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsUpdateNull(CobolVar sqlca, ObjectVar hndl, String name) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsUpdateRow(CobolVar sqlca, ObjectVar hndl) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void rsUpdateRowset(CobolVar sqlca, ObjectVar hndl, int row) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void setConnection(CobolVar sqlca, String cid) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void setParam(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, String mode, Object owner, short sqlType) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void setParamOra(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, String mode, short sqlType) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void setParamQ(ObjectVar hndl, CobolVar value, int type, int ord, NumericVar ind, NumericVar len, String mode, short sqlType) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void startRowset(CobolVar sqlca, ObjectVar hndl, int type, boolean into) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public boolean hasExecuteHook() {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}

	public void callExecuteHook(String query, Statement stmt, Vector<EsqlHostVar> params) {
		throw new UnsupportedOperationException(NOT_AVAILABLE);
	}
}
