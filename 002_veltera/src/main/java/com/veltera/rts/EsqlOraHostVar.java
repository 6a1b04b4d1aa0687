/*
 * Passes COBOL array host variables to and from Oracle PL/SQL index tables and ARRAY parameters,
 * reaching the Oracle driver classes only through reflection. The static block resolves the
 * driver's callable-statement, ARRAY, Datum and ArrayDescriptor members once, and any failed
 * lookup aborts class initialization with a runtime exception. Before execution fromVar builds an
 * ARRAY from the host array and regOutVar registers an index-table output; after execution toVar
 * copies the returned elements back into the host array. The integer modeIO decides which of these
 * steps act.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Extended class to manage the ESQL host variable array in ORACLE data flow 
 *
 *
 */
public class EsqlOraHostVar extends EsqlHostVar {
	private static Method registerIndexTableOutParameter;
	private static Method getOraclePlsqlIndexTable;
	private static Method createDescriptor;
	private static Method doubleValue;
	private static Method stringValue;
	private static java.lang.reflect.Constructor newMet;
	/**
	 * Argument layout for registerIndexTableOutParameter as regOutVar fills it: column, maximum
	 * element count, element SQL type, element length.
	 */
	static Class mReturnOutPar[] = { int.class, int.class, int.class, int.class };
	static Class mGetOra[] = { int.class };
	static Class oraClass;
	static Class createDescPar[] = { String.class, Connection.class };
	static Class arrayClass;
	static Class arrayDescClass;
	static Class datumClass;
	static {
		try {
			oraClass = Class.forName("oracle.jdbc.OracleCallableStatement");
			registerIndexTableOutParameter = oraClass.getMethod("registerIndexTableOutParameter", mReturnOutPar);
			getOraclePlsqlIndexTable = oraClass.getMethod("getOraclePlsqlIndexTable", mGetOra);
			arrayClass = Class.forName("oracle.sql.ARRAY");
			datumClass = Class.forName("oracle.sql.Datum");
			arrayDescClass = Class.forName("oracle.sql.ArrayDescriptor");
			createDescriptor = arrayDescClass.getMethod("createDescriptor", createDescPar);
			// ARRAY constructor taking a descriptor, the connection and the element data, used by
			// _fromVar.
			newMet = arrayClass.getConstructor(arrayDescClass, Connection.class, Object.class);
			doubleValue= datumClass.getMethod("doubleValue");
			stringValue = datumClass.getMethod("stringValue");
		} catch (Exception e1) {
			throw new VelteraRuntimeException(e1);
		}
		
	}

	public EsqlOraHostVar(CobolVar hostVar, int type, int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO) {
		super();
		this.hostVar = hostVar;
		this.type = type;
		this.col = col;
		this.type = type;
		this.esqlInd = esqlInd;
		this.esqlLen = esqlLen;
		// Null mode gives -1, IN gives 1, OUT gives 2, and any other string such as INOUT gives 3,
		// so both the input and the output steps run for it.
		if (modeIO == null) this.modeIO=-1;
		else if ("IN".equals(modeIO)) this.modeIO=1;
		else if ("OUT".equals(modeIO)) this.modeIO=2;
		else this.modeIO=3;
		// Type code for java.sql.Types.ARRAY, also used when a null array is sent.
		fSqlType = 2003; //java.sql.Types.ARRAY
	}

	/*
	 * Convert a host variable in array instance
	 */
	boolean toVar(int col, java.sql.CallableStatement cs) throws java.sql.SQLException {
		return toVar(col, cs, 1);
	}
	
	@Override
	boolean toVar(int col, java.sql.CallableStatement cs, int typeIndTrunk) throws java.sql.SQLException {
		// IN-only parameters have no output to read, so the host array is left unchanged and false
		// is returned.
		if (modeIO == 1) return false;
		int i, len = 0, dim;
		try {
			Object outValue[] = (Object[])getOraclePlsqlIndexTable.invoke(cs.unwrap(oraClass), col);
			// Copies at most the smaller of the returned length and the first dimension; with 10
			// returned values and 5 slots only 5 are copied. intAt is 1-based, hence i + 1.
			for (i = 0, dim = hostVar.getDimensions()[0]; i < ((outValue.length < dim)?outValue.length:dim); i++) {
				// Numeric SQL element types are read through Datum doubleValue, all others through
				// stringValue.
				switch (getSpecType()) {
				case java.sql.Types.ROWID:
				case java.sql.Types.BIGINT:
				case java.sql.Types.BINARY:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.FLOAT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.REAL:
				case java.sql.Types.SMALLINT:
					hostVar.intAt(i + 1).set(((Double) doubleValue.invoke(outValue[i])).doubleValue());
					break;
				default:
					hostVar.intAt(i + 1).set((String)stringValue.invoke(outValue[i]));
				}
				len = 1;
			}
		} catch (Exception e) {
			if (log != null)
				log.info("EsqlOraHostVar: exception toVar parameter " + hostVar.getName() + e);
			throw new SQLException(e);
		}
		// True when at least one element was copied; an empty returned table gives false.
		return len > 0;
	}

	/*
	 * Fill a variable array 
	 */
	@Override
	void fromVar(int col, java.sql.PreparedStatement ps, int trimType) throws SQLException {
		// OUT-only parameters send no input value.
		if (modeIO != 2)
			try {
				_fromVar(col, ps, trimType);
			} catch (SQLException e) {
				if (log != null)
					log.info("EsqlOraHostVar: excepition setting parameter " + hostVar.getName() + e);
				throw e;
			}
	}

	private void _fromVar(int col, PreparedStatement ps, int trimType) throws java.sql.SQLException {
		// A negative indicator sends SQL NULL for the whole array instead of its elements.
		if (esqlInd != null && esqlInd.integer() < 0) {
			ps.setNull(col, fSqlType);
		} else if (modeIO != 2) {
			try {
				int dim = hostVar.getDimensions()[0];
				Object[] data = new Object[dim];
				// Every slot of the first dimension is sent, numeric elements as BigDecimal and
				// the rest as strings.
				for (int i = 0; i < dim; i++) {
					CobolVar element = hostVar.intAt(i + 1);
					data[i] = element instanceof NumericVar ? ((NumericVar) element).num().bigDecimalValue() : element.toString();
				}
				// The upper-cased host variable name is passed to createDescriptor as the array
				// type name.
				Array array = (Array) newMet.newInstance(createDescriptor.invoke(arrayDescClass, getName().toUpperCase(), ps.getConnection()), ps.getConnection(), data);
				ps.setArray(col, array);
			} catch (Exception e) {
				if (log != null)
					log.info("EsqlOraHostVar: excepition setting I parameter " + hostVar.getName() + e);
				throw new SQLException(e);
			}
		}
	}

	/*
	 * Registry the variable array to the statement
	 */
	@Override
	void regOutVar(int col, java.sql.CallableStatement ps) throws SQLException {
		if (modeIO != 1)
			try {
				// Registers the output with the first dimension as the maximum element count and
				// the host variable length as the element length.
				registerIndexTableOutParameter.invoke(ps.unwrap(oraClass), col, hostVar.getDimensions()[0], getSpecType(), hostVar.getLength());
			} catch (Exception e) {
				if (log != null)
					log.info("EsqlOraHostVar: excepition setting O parameter " + hostVar.getName() + e);
				throw new SQLException(e);
			}
	}

}
