package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Management of the cursor (DECLARE, OPEN, FETCH, BIND, UPDATE, CLOSE,....) ESQL statements of the 
 * VelteRa RTS
 *
 */
 public class EsqlCursor implements IEsqlCursor {

	// fetchtype
	public static final int SQL_FETCH_NEXT = 1, SQL_FETCH_FIRST = 2, SQL_FETCH_LAST = 3, SQL_FETCH_PRIOR = 4, SQL_FETCH_ABSOLUTE = 5, SQL_FETCH_RELATIVE = 6;
	// fetch result
    public static final int SQL_FETCH_OK = 0, SQL_FETCH_TRUNC = 1, SQL_FETCH_NOTFOUND = -1;
    //trim type
    public static final int TRIM_NONE = -1, TRIM_ALL = 0, TRIM_LEAVE1 = 1, TRIM_ALL2 = 2;
	// cursor name
	String name;
	// function that declare cursor
	Object owner;
	// static query
	private String query;
	// prepare statement
	private EsqlPrepare prep;

	// result set for fetch
	protected java.sql.ResultSet hstmt;
	// parameter vector
	private Vector<EsqlHostVar> params = new Vector<EsqlHostVar>();
	// binded column vector
	private Vector<EsqlHostVar> bindCols = new Vector<EsqlHostVar>();
	// db2 binded column vector
	public Vector db2BindCols = new Vector();
	// rowset column vector
	public Vector<EsqlHostVar> rowsetCols = new Vector<EsqlHostVar>();
	//descriptor
	public CobolVar descr;
	// cursor open is statement no data
	private boolean statNoData;
	// cursor open is call
	private boolean call;
	// end of cursor with no found
	private boolean cursorOutEnd;
	//is rowset cursor
	private boolean rowset;
	//number of affected rows
	private int rowCount;
	// cursor type
	private int type;
	// cursor holdability
	private int holdability;
	// cursor updatable
	private boolean updt;
	// last fetch return null
	private boolean nullResult;
	//temporary statement
	private java.sql.PreparedStatement tmpStmt;
	//warnings
	private java.sql.SQLWarning warnings;
	//prepared statement name
	private String prepName="";
	// call with return
	private final Integer withReturn;
	// user handle
	int handle;
	// notified whenever the result set changes
	private Consumer<ResultSet> rsListener; 

	private final Logger log = LoggerFactory.get(LoggerFactory.TR_DEVELOPERS);

	/**
	 * Cursor constructor
	 * @param name name of the cursor
	 * @param type type of the esql cursor (NO_SCROLL, SCROLL, SCROLL_INSENSITIVE, SCROLL_SENSITIVE)
	 * @param owner function that declare cursor
	 * @param withReturn flag or number indicating WITH RETURN
	 */
	public EsqlCursor(String name, int type, Object owner, Object withReturn) {
		super();
		this.name = name;
		this.type = type;
		this.owner = owner;
		if (withReturn == Boolean.TRUE)
			withReturn = Integer.MAX_VALUE;
		if (!(withReturn instanceof Integer)) 
			withReturn = 0;
		this.withReturn = (Integer)withReturn;
		
		handle = UserHandles.ssetId(this);
		if(this.withReturn > 0) {
			String callName = Factory.getd(true).getTdd().activeCalls.peekName();
			CallManager calls = Factory.getCalls();
			calls.putEsqlCursor(callName, this);			
		}
	}
	
	@Override
	public void setResultSetListener(Consumer<ResultSet> l) {
		rsListener = l;
	}

	@Override
	public Integer getWithReturn() {
		return withReturn;
	}

	public int getHoldability() {
		return holdability;
	}

	public int getType() {
		return type;
	}

	public String getQuery() {
		if (prep != null) 
			return prep.getQuery();
		
		return query;
	}

	/**
	 * Compare the passed name and owner with the owner and the name of the cursor.
	 * 
	 * @param n the name of the cursor
	 * @param own the cursor declaring object
	 * @return true if owner and name were the same that the name and the owner of the cursor
	 */
	public boolean is(String n, Object own) {
		return own==owner && name.equals(n);
	}

	/**
	 * Initialize the state of the cursor
	 * 
	 * @throws java.sql.SQLException Database error occurred
	 */
	private void init() throws java.sql.SQLException {
		nullResult = false;
		cursorOutEnd = false;
		warnings = null;
		if (hstmt != null) {
			if (log != null) 
				log.info("Developers log: EsqlCursor: before close RS "+hstmt);
			hstmt.close();
			setResultSet(null);
		}
		if (tmpStmt != null) {
			if (log != null)
				log.info("Developers log: EsqlCursor: before close PS "+tmpStmt);
			tmpStmt.close();
			tmpStmt = null;
		}
	}

	protected void setResultSet(ResultSet rs) {
		hstmt = rs;
		if (rsListener != null)
			rsListener.accept(hstmt);
	}

	/**
	 * Close the cursor
	 * 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void close() throws java.sql.SQLException {
		if (log != null)
			log.info("Developers log: EsqlCursor: in close RS "+hstmt);
		init();
		query = null;
		UserHandles.free(handle);
		handle = 0;
	}

	/**
	 * Flag indicating that the cursor is moved out of the context
	 * 
	 * @return true if after the last fetch the cursor data are no longer available
	 */
	public boolean isCursorOutEnd() {
		return cursorOutEnd;
	}

	/**
	 * Flag indicating that the cursor is a statement with no data (i.e. insert)
	 * 
	 * @return true the cursor is  a statement with no data
	 */
	public boolean isStatNoData() {
		return statNoData;
	}

	/**
	 * Flag indicating that the cursor is a call
	 * 
	 * @return true the cursor is a call
	 */
	public boolean isCall() {
		return call;
	}

	/**
	 * Returns the number of affected row in the case that the cursor is a statement with no data
	 * or the number of fetch made
	 * 
	 * @return number of fetch or updated records
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Set a prepared statement to the cursor
	 * 
	 * @param prep the prepared statement
	 */
	public void setPrepare(EsqlPrepare prep) {
		if (prep == null && hstmt != null) {
			try {
				if (log != null)
					log.info("Developers log: EsqlCursor: before close RS "+hstmt);
				hstmt.close();
			} catch (java.sql.SQLException e) {
			}
		}
		this.prep = prep;
		query = null;
		cursorOutEnd = false;
		statNoData = prep != null && prep.isStatNoData();
	}

	/**
	 * Set the query to the cursor (no prepared statement)
	 * 
	 * @param query a static query string
	 */
	public void setQuery(String query) {
		prep = null;
		statNoData = EsqlRuntime.isStatNoData(query);
		this.query = query;
		call = EsqlRuntime.isCall(query);
	}

	/**
	 * Set the cursor type
	 * 
	 * @param t cursor type (TYPE_FORWARD_ONLY = 1003,TYPE_SCROLL_INSENSITIVE = 1004, TYPE_SCROLL_SENSITIVE = 1005)
	 */
	void setType(int t) {
		this.type = t;
	}

	/**
	 * Set the cursor holdability 
	 * 
	 * @param h holdability cobol constant (HOLD, NO_HOLD, NO_BLOCKING) 
	 */
	void setHoldability(int h) {
		this.holdability = h;
	}

	/**
	 * Set the cursor flag updatable to true
	 *
	 */
	void setUpdatable() {
		this.updt=true;
	}
	
	/**
	 * Open the cursor.
	 * 
	 * @param con open connection
	 * @return true if the open cursor has open statement or already open result set
	 * @throws java.sql.SQLException
	 */
	public boolean open(Connection con) throws java.sql.SQLException {
		boolean result=false;
		
		try {
			init();
		} catch(SQLException e) {}
		if (prep == null && query != null) {
			if (rowset) type = 1004;
				tmpStmt = EsqlRuntime.getStatement(con, query, type, holdability,updt);
				if (log != null)
					log.info("Developers log: EsqlCursor: after open PS "+tmpStmt);
				if (Config.getProperty(".jdbc.fetch_size",0)!=0)
				tmpStmt.setFetchSize(Config.getProperty(".jdbc.fetch_size",0));
				setParams(tmpStmt);
				callExecuteHook(query, tmpStmt);
			rowCount = 0;
			setResultSet(null);
			try {
				if ((result = tmpStmt.execute())) {
					setResultSet(tmpStmt.getResultSet());
					if (log != null)
						log.info("Developers log: EsqlCursor: after open RS "+hstmt);
				} else {
					rowCount = tmpStmt.getUpdateCount();
				}
				warnings = tmpStmt.getWarnings();
				if (tmpStmt instanceof java.sql.CallableStatement) {
					EsqlRuntime.fillHostVars((java.sql.CallableStatement) tmpStmt, params);
					nullResult=EsqlRuntime.searchNullWithoutInd(params);
				}
			} finally {
				try {
					if (hstmt == null) {
						if (log != null)
							log.info("Developers log: EsqlCursor: before close PS "+tmpStmt);
						tmpStmt.close();
						tmpStmt = null;
					}
				} catch (java.sql.SQLException e) {
				}
			}
		} else if (prep != null && query == null) {
			prep.setParams(this);
			setResultSet(prep.exec(type, holdability, this));
			if (log != null)
				log.info("Developers log: EsqlCursor: after open RS "+hstmt);
			rowCount = prep.getRowCount();
			result = hstmt!=null;
		} else {
			EsqlRuntime.esqlError(3, ": Cursor open");
		}
		return result;
	}

	/**
	 * Bind a column value with a Cobol host variable
	 * 
	 * @param hostVar the host variable
	 * @param type type of the bind
	 * @param col column number
	 * @param ind indicator value
	 * @param len length value
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void bindCol(CobolVar hostVar, int type, int col, NumericVar ind, NumericVar len) throws java.sql.SQLException {
		int bcSize = bindCols.size();
		while (bcSize++ <= col)
			bindCols.add(null);
		bindCols.set(col, new EsqlHostVar(hostVar, type, col, ind, len));
	}

	/**
	 * Update a column value with a Cobol host variable, used with rowset cursor cursor
	 * 
	 * @param hostVar the host variable
	 * @param name name of the column
	 * @param type type of the bind
	 * @param col column number
	 * @param ind indicator value
	 * @param len lenght value
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void updCol(CobolVar hostVar,String name, int type, int col, NumericVar ind, NumericVar len) throws java.sql.SQLException {
		int rsCol,bcSize;
		if (hstmt == null)
			EsqlRuntime.esqlError(3, ": UPDATE ROWSET");
		ResultSetMetaData rsMtd = hstmt.getMetaData();
		for (rsCol=1; rsCol<=rsMtd.getColumnCount() && !name.equalsIgnoreCase(rsMtd.getColumnName(rsCol)) ; rsCol++);
		if (rsCol>rsMtd.getColumnCount())
			EsqlRuntime.esqlError(4, ": UPDATE ROWSET "+name);
		bcSize = rowsetCols.size();
		while (bcSize++ <= rsCol)
			rowsetCols.add(null);
		rowsetCols.set(rsCol, new EsqlHostVar(hostVar, type, rsCol, ind, len));
	}

	/**
	 * Set the parameters value of the cursor
	 * 
	 * @param hostVar the host variable
	 * @param type type of the bind
	 * @param col column number
	 * @param ind indicator value
	 * @param len length value
	 * @param mode parameter mode (IN, OUT, ...)
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void setParam(CobolVar hostVar, int type, int col, NumericVar ind, NumericVar len, String mode) throws java.sql.SQLException {
		setParam(hostVar, type, col, ind, len, mode, (short) -1);
	}
	
	public void setParam(CobolVar hostVar, int type, int col, NumericVar ind, NumericVar len, String mode, short sqlType) throws java.sql.SQLException {
		int bcSize = params.size();
		while (bcSize++ <= col)
			params.add(null);
		params.set(col, new EsqlHostVar(hostVar, type, col, ind, len, mode, sqlType));
	}

	/**
	 * Set the host variables with the columns value of the current fetch
	 * 
	 * @throws java.sql.SQLException Database error occurred
	 */
	private boolean fillHostVars() throws java.sql.SQLException {
		boolean result=false;
		EsqlHostVar hv;
		for (int i=1, end=bindCols.size(); i<end && (hv=bindCols.get(i)) != null; i++) {
			result |= hv.toVar(i, hstmt);
		}
		return result;
	}

	/**
	 * Set the host variables defined in rowset with the columns value of the current fetch
	 * 
	 * @throws java.sql.SQLException
	 */
	public boolean updateHostVars() throws java.sql.SQLException {
		boolean result=true;
		EsqlHostVar hv;
		for (int i=1, end=rowsetCols.size(); i<end; i++) {
			if ((hv=rowsetCols.get(i)) != null) {
				hv.updateVar(i, hstmt);
			}
		}
		return result;
	}

	/*
	 * internal routine to manage execute hook
	 */
	void callExecuteHook(String query, java.sql.Statement stmt) {
        EsqlRuntime eRnt = EsqlRuntime.get();
        if (eRnt.hasExecuteHook()) {
        	eRnt.callExecuteHook(query, stmt, params);
        }
	}
	
	/**
	 * set the parameter and execute statement
	 * @param st the statement to execute
	 */
	public void setParams(java.sql.PreparedStatement st) throws java.sql.SQLException {
		EsqlRuntime.setParams(st, params);
	}

	/*
	 * internal routine the fetch the results
	 * @throws java.sql.SQLException Database error occurred
	 */
	public int fetch(int fetchType, boolean into, int row) throws java.sql.SQLException {
		int result;

		if (hstmt == null) {
			EsqlRuntime.esqlError(3, ": Fetch");
		}
		warnings = null;
		switch (fetchType) {
		case SQL_FETCH_FIRST:
			result = (hstmt.first())?SQL_FETCH_OK:SQL_FETCH_NOTFOUND;
			break;
		case SQL_FETCH_LAST:
			result = (hstmt.last())?SQL_FETCH_OK:SQL_FETCH_NOTFOUND;
			break;
		case SQL_FETCH_PRIOR:
			result = (hstmt.previous())?SQL_FETCH_OK:SQL_FETCH_NOTFOUND;
			break;
		case SQL_FETCH_ABSOLUTE:
			result = (hstmt.absolute(row))?SQL_FETCH_OK:SQL_FETCH_NOTFOUND;
			break;
		case SQL_FETCH_RELATIVE:
			result = (hstmt.relative(row))?SQL_FETCH_OK:SQL_FETCH_NOTFOUND;
			break;
		default:
			result = (hstmt.next())?SQL_FETCH_OK:SQL_FETCH_NOTFOUND;
		}
		warnings = hstmt.getWarnings();
		if (result==SQL_FETCH_OK && into) {
			result = (fillHostVars())?SQL_FETCH_TRUNC:SQL_FETCH_OK;
		}
		if (result==SQL_FETCH_OK || result==SQL_FETCH_TRUNC) {
			rowCount++;
		}
		nullResult=EsqlRuntime.searchNullWithoutInd(bindCols);
		if (result==SQL_FETCH_NOTFOUND) {
			cursorOutEnd = true;
		}
		return result;
	}
	
    /**
     * Set start fetch information
     * @return always 0
     * @throws java.sql.SQLException Database error occurred
     */
    public int startRowset(int start, boolean absolute) throws java.sql.SQLException {
        int result = 0;
        if (hstmt==null) {
            EsqlRuntime.esqlError(3, ": Fetch");
        }
        warnings = null;
        if (absolute) hstmt.absolute(start);
        else hstmt.relative(start);
        return result;
    }
    
	/**
	 * Returns the handle associated
	 * @return the handle;
	 */
	public int getHandle() {
		return handle;
	}

	/*
	 * internal routine to update cursor column 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void updateCol(CobolVar hostVar,String name, int type, int col, NumericVar ind, NumericVar len) throws java.sql.SQLException {
        int trimType=Config.getProperty(".jdbc.kept_spaces", TRIM_LEAVE1);

		if (hostVar instanceof com.veltera.types.PicNativeFloat) {
			hstmt.updateFloat(name, ((com.veltera.types.PicNativeFloat)hostVar).tofloat());
		} else if (hostVar instanceof com.veltera.types.PicNativeDouble) {
			hstmt.updateDouble(name, ((com.veltera.types.PicNativeDouble)hostVar).todouble());
		} else if (hostVar instanceof com.veltera.types.ObjectVar) {
			Object obj;
			if ( ( obj = ((com.veltera.types.ObjectVar)hostVar).getId() )!=null) {
				if (obj instanceof byte[])
					hstmt.updateObject(name, (byte[]) obj);
				else
					hstmt.updateObject(name, obj);
			} else {
				hstmt.updateNull(name);
			}	
		} else if (hostVar instanceof com.veltera.types.NumericVar) {
			hstmt.updateBigDecimal(name, ((com.veltera.types.NumericVar)hostVar).num().bigDecimalValue());
		} else if ( hostVar instanceof com.veltera.types.PicX && hostVar.isSqlBinary() ) {
			int hvlen = hostVar.length();
	    	InputStream bays = new java.io.ByteArrayInputStream(hostVar.getMemory(),hostVar.getOffset(),hvlen);
            hstmt.updateBinaryStream(name, bays, hvlen);
		} else { 
			switch (trimType) {
			case TRIM_NONE:
				if (len!=null && len.toint() < hostVar.toString().length()) {
					hstmt.updateString(name, hostVar.toString().substring(0,len.toint()));
				} else {
					hstmt.updateString(name, hostVar.toString());
				}
				break;
			case TRIM_ALL:
			case TRIM_ALL2:
				// Cut on the right of the string
				if (len!=null && len.toint() < rtrim(hostVar,0,trimType).length()) {
					hstmt.updateString(name, rtrim(hostVar,0,trimType).substring(0,len.toint()));
				} else {
					hstmt.updateString(name, rtrim(hostVar,0,trimType));
				}
				break;
				case TRIM_LEAVE1:
				default:
				// Cut on the right of the string
				if (len!=null && len.toint() < rtrim(hostVar,1,trimType).length()) {
					hstmt.updateString(name, rtrim(hostVar,1,trimType).substring(0,len.toint()));
				} else {
					hstmt.updateString(name, rtrim(hostVar,1,trimType));
				}
				break;
			}
		}
	}

	/*
	 * internal routine to update cursor column 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void updateColDb2Reg(String val, String name, int type, int col, NumericVar ind, NumericVar len) throws java.sql.SQLException {
        Config.getProperty(".jdbc.kept_spaces", TRIM_LEAVE1);

		if (hstmt!=null) {
			hstmt.updateString(name, val);
		} else {
			throw new java.sql.SQLException("Current null ", "99999");
		}
	}


	/**
	 * remove trailing blanks  from a cobol variable
	 * @param v cobol variable
	 * @param charToLeave
	 * 
	 * @return a trimmed copy of the string converted by the variable
	 */
	private static String rtrim(CobolVar v, int charToLeave, int trimType) {
		char[] ca = v.toString().toCharArray();
		int i;
		for (i=ca.length-1; i>=charToLeave; i--)
			if (trimType==TRIM_ALL2 ? ca[i] > ' ' : ca[i] > ' ' || ca[i] == 0) break;
		return new String(ca, 0, i + 1);
	}

	/*
	 * internal routine to update cursor row 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void updateRow() throws java.sql.SQLException {
		hstmt.updateRow();
	}
	
	/*
	 * internal routine to update cursor to NULL
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void updateNull(String name) throws java.sql.SQLException {
		hstmt.updateNull(name);
	}

	/*
	 * internal routine to delete cursor row 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void deleteRow() throws java.sql.SQLException {
		hstmt.deleteRow();
	}

	/**
	 * internal routine to scroll cursor  
	 * @return true if the fetch move next with success 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public boolean next() throws java.sql.SQLException {
		return hstmt.next();
	}

	/**
	 * internal routine to scroll cursor  
	 * @return true if the fetch move to an absolute position with success
	 * @throws java.sql.SQLException Database error occurred
	 */
	public boolean absolute(int pos) throws java.sql.SQLException {
		return hstmt.absolute(pos);
	}
	
	/**
	 * internal routine to move the cursor before the first row 
	 * @throws java.sql.SQLException Database error occurred
	 */
	public void beforeFirst() throws java.sql.SQLException {
		hstmt.beforeFirst();
	}
	
	/**
	 * internal routine to get the current row number 
	 * @return the current row number
	 * @throws java.sql.SQLException Database error occurred
	 */
	public int getRow() throws java.sql.SQLException {
		return hstmt.getRow();
	}
	
	/**
	 * A null value without indicator was returned in the last open or fetch.
	 * 
	 * @return true if the format of the current fetch is NULL_RESULT
	 */
	public boolean hasNullResult() {
		return nullResult;
	}

	/**
	 * The vaule of the warnings for the driver
	 * @return the warnings
	 */
	public java.sql.SQLWarning getWarnings() {
		return warnings;
	}

	/**
	 * Generate a query string with the value of the parameters used in the last open
	 * @return the string created
	 */
	public String getQueryLog() {
		int col;
		String queryLog = "";
		if (prep != null) {
			queryLog = prep.getQuery();
		} else {
			queryLog = query;
		}
		if (params.size() > 0) {
			int trimType = Config.getProperty(".jdbc.kept_spaces", TRIM_LEAVE1);
			queryLog += " trimType[" + trimType + "] using[";
			for (col = 1; col < params.size(); col++) {
				if (col > 1) {
					queryLog += ", ";
				}
				if (params.get(col) != null) {
					if (trimType == TRIM_NONE) {
						queryLog += "'" + params.get(col).getVar().toString() + "'";
					} else {
						queryLog += "'" + EsqlHostVar.rtrim(params.get(col).getVar(), trimType, trimType) + "'";
					}
				} else {
					queryLog += "null";
				}
			}
		}
		return queryLog;
	}
	
	/**
	 * Search for other resultset to clear but ignore the exception generated
	 * @throws java.sql.SQLException if there are other exception 
	 */
	public void searchCallExc() throws java.sql.SQLException {
		if (tmpStmt != null && call) {
			while (tmpStmt.getMoreResults()) {
				if (log != null)
					log.info("Developers log: EsqlPrepare in while moreResult "+hstmt+" call="+call);
			}
			if (log != null)
				log.info("Developers log: EsqlPrepare moreResult "+hstmt+" call="+call);
		}
	}

	public EsqlPrepare getPrep() {
		return prep;
	}

	public ResultSet getResultSet() {
		return hstmt;
	}
	
	public void setRowset(boolean rowSet){
		this.rowset = rowSet;
	}
	
	public boolean isRowset(){
		return rowset;
	}

	/**
	 * Set the name of the prepared statement of the cursor
	 * @param prep
	 */
	public void setPrepName(String prep){
		this.prepName = prep;
	}
	
	/**
	 * Get the name of the prepared statement of the cursor
	 */
	public String getPrepName(){
		return prepName;
	}
	
};
