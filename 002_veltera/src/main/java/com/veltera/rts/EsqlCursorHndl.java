package com.veltera.rts;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ESQL cursor management class. Use OPEN, BIND, FETCH, UPDATE etc...
 *
 */
public class EsqlCursorHndl extends EsqlCursor {
	
	private ResultSet rs;
	private int curSqlType;

	/**
	 * Constructor with the parameters needed from cursor
	 * @param type cursor type
	 * @param sqlType sql type of the cursor
	 * @param owner object the declare the cursor
	 * @param withReturn flag indicating WITH RETURN
	 */
	public EsqlCursorHndl(int type, int sqlType, Object owner, boolean withReturn) {
		super(null, type, owner, withReturn);
		curSqlType = sqlType;
	}

	/* (non-Javadoc)
	 * @see com.veltera.rts.EsqlCursor#fetch(int, boolean, int)
	 */
	@Override
	public int fetch(int fetchType, boolean into, int row) throws java.sql.SQLException {
		setResultSet(rs);
		return super.fetch(fetchType, into, row);
	}

	public ResultSet getRs() {
		return rs;
	}

	public void setRs(ResultSet rs) {
		this.rs = rs;
	}
	/**
	 * @return the curSqlType
	 */
	public int getCurSqlType() {
		return curSqlType;
	}
	
}
