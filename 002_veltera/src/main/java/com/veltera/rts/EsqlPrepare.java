/*
 * Wraps one named prepared SQL statement. setQuery rewrites each host variable written as a colon
 * and a name into a ? placeholder, records the names in order in nameBind, and opens the statement
 * through EsqlRuntime. exec reopens the statement when the requested result-set type or
 * holdability changes, and rebinds parameters through the cursor. It then runs the statement and
 * returns its result set, or stores the update count. setQuery must run before exec, because exec
 * relies on con and query.
 */
package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class EsqlPrepare {

	private String name;
	private boolean statNoData;
	private boolean call = false;
	private PreparedStatement hstmt;
	private int rowCount;
	private Connection con;
	private int type, holdability;
	private String query;
	final private Logger log = LoggerFactory.get(LoggerFactory.TR_DEVELOPERS);
	private java.util.Vector<String> nameBind = new java.util.Vector<String>();

	public EsqlPrepare(String name, int type, int holdability) {
		this.name = name;
		this.type = type;
		this.holdability = holdability;
	}

	public void setQuery(Connection co, String newQuery) throws SQLException {
		query = newQuery;
		con = co;
		statNoData = com.veltera.rts.EsqlRuntime.isStatNoData(query);
		call = com.veltera.rts.EsqlRuntime.isCall(query);
		// Any earlier statement is closed before it is replaced, and close errors are ignored so
		// that reopening still happens.
		if (hstmt != null) {
			try {
				if (log != null) {
					log.info("Developers log: EsqlPrepare: before close PS " + hstmt);
				}
				hstmt.close();
			} catch (java.sql.SQLException e) {
			}
		}
		// The rewrite must run before getStatement, so the driver receives ? placeholders rather
		// than colon names.
		if (query.contains(":"))
			getHostVars();
		hstmt = EsqlRuntime.getStatement(con, query, type, holdability);
		if (log != null) {
			log.info("Developers log: EsqlPrepare: after open PS " + hstmt);
		}
	}

	public ResultSet exec(int newType, int newHoldability, EsqlCursor ec) throws SQLException {
		// Type and holdability are fixed when a statement is prepared, so a change needs a new
		// statement. That statement has no bindings yet, so the cursor binds its parameters again.
		if (type != newType || holdability != newHoldability) {
			type = newType;
			holdability = newHoldability;
			if (hstmt != null) {
				try {
					hstmt.close();
				} catch (java.sql.SQLException e) {
				}
			}
			hstmt = EsqlRuntime.getStatement(con, query, type, holdability);
			if (log != null) {
				log.info("Developers log: EsqlPrepare: after open PS " + hstmt);
			}
			ec.setParams(hstmt);
		}

		ec.callExecuteHook(query, hstmt);

		rowCount = 0;
		if (hstmt != null) {
			//select
			if (!statNoData && com.veltera.rts.Config.getProperty(".jdbc.fetch_size",0) != 0)
				hstmt.setFetchSize(com.veltera.rts.Config.getProperty(".jdbc.fetch_size",0));
			// execute returns true when the first result is a ResultSet; otherwise the update
			// count is taken instead.
			if (hstmt.execute()) {
				rowCount = 0;
				ResultSet rs = hstmt.getResultSet();
				if (log != null) {
					log.info("Developers log: EsqlPrepare: after open RS " + hstmt + " call=" + call + " query[" + query + "]");
				}
				if (call) {
					// KEEP_CURRENT_RESULT keeps rs open while the loop moves past the later
					// results of a call. Only the first result set is returned.
					while (hstmt.getMoreResults(java.sql.Statement.KEEP_CURRENT_RESULT)) {
						if (log != null) {
							log.info("Developers log: EsqlPrepare in while moreResult " + hstmt + " call=" + call);
						}
					}
					if (log != null) {
						log.info("Developers log: EsqlPrepare moreResult " + hstmt + " call=" + call);
					}
				}

				return rs;
			} else // update, delete, insert
			{
				rowCount = hstmt.getUpdateCount();
				return null;
			}
		}
		// Reached only when no statement was obtained.
		EsqlRuntime.esqlError(7, "/Syntax error");
		return null;
	}

	void setParams(EsqlCursor ec) throws SQLException {
		ec.setParams(hstmt);
	}

	public void close() throws SQLException {
		if (hstmt != null) {
			if (log != null) {
				log.info("Developers log: EsqlPrepare: before close PS " + hstmt);
			}
			hstmt.close();
		}
	}

	public boolean isStatNoData() {
		return statNoData;
	}

	public boolean isCall() {
		return call;
	}

	public int getRowCount() {
		return rowCount;
	}

	public String getQuery() {
		return query;
	}

	public String getName() {
		return name;
	}

	public PreparedStatement getHstmt() {
		return hstmt;
	}

	public Vector getNameBind() {
		return nameBind;
	}

	/**
	 * Example: "WHERE b = :x1 AND c = ':y'" becomes "WHERE b = ? AND c = ':y'", and nameBind gains
	 * "x1". The quoted :y is skipped because the quote flag is set.
	 */
	void getHostVars() {
		String hostVar = "";
		int len = query.length();
		int quote = 0;
		int dQuote = 0;
		String intQuery = "";
		for (int i = 0; i < len; i++) {
			// A colon starts a host variable only outside both quote kinds, and only when a letter
			// follows it.
			if (dQuote != 0 || quote != 0 || !(query.charAt(i) == ':' && i < len - 1 && ((query.charAt(i + 1) >= 'a' && query.charAt(i + 1) <= 'z') || (query.charAt(i + 1) >= 'A' && query.charAt(i + 1) <= 'Z')))) {
				intQuery += query.charAt(i);
				if (query.charAt(i) == '\'') {
					if (quote == 0)
						quote = 1;
					else
						quote = 0;
				} else if (query.charAt(i) == '\"') {
					if (dQuote == 0)
						dQuote = 1;
					else
						dQuote = 0;
				}
			} else {
				hostVar = "";
				i++;
				intQuery += "?";
				while (i < len && !Character.isWhitespace(query.charAt(i)) && ".;,()+/=<>!*|".indexOf(query.charAt(i)) < 0) {
					hostVar += query.charAt(i);
					i++;
				}
				// The character that ends the name is copied here, because the for loop's i++
				// steps past it.
				if (i < len) {
					intQuery += query.charAt(i);
				}
				nameBind.addElement(hostVar);
			}
		}
		query = intQuery;
	}
}
