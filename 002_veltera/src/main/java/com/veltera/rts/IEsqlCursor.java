package com.veltera.rts;

import java.sql.ResultSet;
import java.util.function.Consumer;

/**
 * A cursor declared WITH RETURN: its result set goes to the listener.
 */
public interface IEsqlCursor {
	Integer getWithReturn();

	void setResultSetListener(Consumer<ResultSet> listener);
}
