/*
 * Moves values between COBOL-style host variables and JDBC. fromVar binds a host variable as a
 * statement parameter, updateVar writes it into an updatable result set, and the toVar overloads
 * read a result-set or callable-statement column back into it while setting its indicator and
 * length variables. The SQL type used for NULL binding and output registration is derived from the
 * host variable's class in the constructor or setHostVar, and a caller can override it.
 * ResultContainer hides whether a value comes from a ResultSet or a CallableStatement; when the
 * DB2 byte threshold is positive, it reads long character columns as raw row bytes through
 * reflection on the DB2 driver. regOutVar uses the cursor handle that fromVar may store, so
 * binding should come before registration.
 */
package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolNum;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicNativeDouble;
import com.veltera.types.PicNativeFloat;
import com.veltera.types.PicX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;

public class EsqlHostVar {
	final Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL);
	/**
	 * Marker returned by getIntObject when the requested column index is past the result set's
	 * column count. toVar compares it by reference, so only this constant signals the missing
	 * column, not an equal string.
	 */
	private static final String objNoColToGet = "columnNotEnought";
	// TYPE - Variable TYPE
	public static final int HVT_UNKNOWN = 0; /* Unknown (probably output only) */
	public static final int HVT_CSTRING = 1; /* Null-Terminated String */
	public static final int HVT_SHORT = 2; /* 16-bit Integer */
	public static final int HVT_LONG = 3; /* 32-bit Integer */
	public static final int HVT_FLOAT = 4; /* Floating point */
	public static final int HVT_DOUBLE = 5; /* Long floating point */
	public static final int HVT_CHARNUM = 6; /* Numeric String */
	public static final int HVT_COBALPHA = 7; /* Cobol alpha type (X) */
	public static final int HVT_PACKED = 8; /* IBM special packed numerrics */
	public static final int HVT_BINARY = 9; /*
											 * IBM special binary numerics
											 */
	public static final int TRIM_NONE = -1; /* no trimming */
	public static final int TRIM_ALL = 0; /* trim all trailing spaces */
	public static final int TRIM_LEAVE1 = 1; /* leave ONE character */
	public static final int TRIM_ALL2 = 2; /* trim all trailing spaces and NULs */

	public static final int MODE_IO_NONE = -1; /*
												 * variabile non utilizzata
												 */
	public static final int MODE_IO_IN = 1; /*
											 * viene inviata al backend
											 */
	public static final int MODE_IO_OUT = 2; /*
											 * valore preso dal db backend
											 */
	public static final int MODE_IO_INOUT = 3; /*
												 * valore inviato al backend e
												 * restituito
												 */

	public static SimpleDateFormat dateFormat;
	public static SimpleDateFormat timeFormat;
	public static DateTimeFormatter timestampFormat;

	static {
		// A missing property makes the constructor throw NullPointerException, and a bad pattern
		// makes it throw IllegalArgumentException. Either way the format stays null and toVar does
		// not use it. The two SimpleDateFormat instances are shared and not thread-safe, hence the
		// synchronized blocks in toVar. DateTimeFormatter is immutable and needs no lock.
		try {
			dateFormat = new SimpleDateFormat(Config.getProperty(".jdbc.dateformat", null));
		} catch (NullPointerException e) {
			dateFormat = null;
		} catch (IllegalArgumentException e) {
			dateFormat = null;
		}
		try {
			timeFormat = new SimpleDateFormat(Config.getProperty(".jdbc.timeformat", null));
		} catch (NullPointerException e) {
			timeFormat = null;
		} catch (IllegalArgumentException e) {
			timeFormat = null;
		}
		try {
			timestampFormat = DateTimeFormatter.ofPattern(Config.getProperty(".jdbc.timestampformat", null));
		} catch (NullPointerException e) {
			timestampFormat = null;
		} catch (IllegalArgumentException e) {
			timestampFormat = null;
		}
	}

	/**
	 * The bound program variable; its runtime class picks the conversion branch in toVar, _fromVar
	 * and updateVar.
	 */
	public CobolVar hostVar;
	public int type;
	public int col; /* Column / Pos */
	public short fSqlType; /* find SqlType for object save/retrieve */

	/**
	 * Wraps either a ResultSet or a CallableStatement so that toVar can read both through one set
	 * of getters. On the result-set side it also holds the DB2 row state that getIntObject,
	 * doDb2Bytes and intWasNull share.
	 */
	public static class ResultContainer {
		private static final Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL);
		private final ResultSet rs;
		private final CallableStatement cs;
		/**
		 * These are looked up only when the DB2 threshold is positive; otherwise they stay null,
		 * and the paths that invoke them are not taken.
		 */
		private static Method getDBRowDataAsBytes;
		private static Method getDBRowDescriptor;
		private static Method exec;
		/**
		 * Empty argument-type and argument arrays for the reflective no-argument lookups and
		 * invocations.
		 */
		static Class[] nullParamClass = new Class[0];
		static Object[] nullParam = new Object[0];

		/**
		 * Per-container DB2 row state: getIntObject fills rowInfo, doDb2Bytes fills rowObj,
		 * rowData and rowOffs, and intWasNull reads both. Since toVar builds a new container for
		 * each column read, this state lasts for one read only.
		 */
		private Object[] rowObj = null;
		private byte[] rowData = null;
		private int[] rowOffs = null;
		private int[] rowInfo = null;

		static {
			// Runs at class load. If the threshold is positive and the DB2 driver class or either
			// method cannot be found, loading fails with VelteraRuntimeException.
			if (EsqlRuntime.db2DataRowAsByteThreshold > 0) {
				Class db2Class;
				try {
					db2Class = Class.forName("com.ibm.db2.jcc.DB2ResultSet");
					getDBRowDataAsBytes = db2Class.getMethod("getDBRowDataAsBytes", nullParamClass);
					getDBRowDescriptor = db2Class.getMethod("getDBRowDescriptor", nullParamClass);
				} catch (Exception e) {
					throw new VelteraRuntimeException(e);
				}
			}
		}

		/**
		 * Exactly one of rs and cs is non-null; every accessor tests cs first and otherwise uses
		 * rs.
		 */
		ResultContainer(CallableStatement c) {
			rs = null;
			cs = c;
		}

		ResultContainer(ResultSet r) {
			rs = r;
			cs = null;
		}

		/**
		 * On a callable statement, wasNull refers to the last getter call, so it must follow the
		 * read of the same column. The result-set path goes through intWasNull, which may decide
		 * from DB2 row bytes instead.
		 */
		boolean wasNull(int col) throws SQLException {
			return cs != null ? cs.wasNull() : intWasNull(col);
		}

		Object getObject(int colIndex) throws SQLException {
			return cs != null ? cs.getObject(colIndex) : rs.getObject(colIndex);
		}

		/**
		 * toVar uses this when the threshold is positive or picXHandling is 2. On a result set it
		 * may return an empty-string placeholder or the missing-column marker instead of the
		 * value.
		 */
		Object getDb2Object(int colIndex) throws SQLException {
			return cs != null ? cs.getObject(colIndex) : getIntObject(colIndex);
		}

		float getFloat(int colIndex) throws SQLException {
			return cs != null ? cs.getFloat(colIndex) : rs.getFloat(colIndex);
		}

		double getDouble(int colIndex) throws SQLException {
			return cs != null ? cs.getDouble(colIndex) : rs.getDouble(colIndex);
		}

		Blob getBlob(int colIndex) throws SQLException {
			return cs != null ? cs.getBlob(colIndex) : rs.getBlob(colIndex);
		}

		ResultSetMetaData getMetaData() throws SQLException {
			return cs != null ? cs.getMetaData() : rs.getMetaData();
		}

		byte[] getBytes(int colIndex) throws SQLException {
			return cs != null ? cs.getBytes(colIndex) : rs.getBytes(colIndex);
		}

		/**
		 * Callable statements always convert through getString and the platform default charset;
		 * result sets go through doDb2Bytes.
		 */
		byte[] getDataAsBytes(int colIndex) throws SQLException {
			return cs != null ? cs.getString(colIndex).getBytes() : doDb2Bytes(colIndex);
		}

		/**
		 * Returns objNoColToGet when colIndex is past the last column. With picXHandling 1 and a
		 * positive threshold it returns the empty placeholder at once. Otherwise it loads the row
		 * descriptor, four ints per column, and takes the second as the type code and the fourth
		 * as the length. A column at or over the threshold with one of the four listed codes
		 * yields the placeholder, so toVar later fetches its bytes through getDataAsBytes. With
		 * the threshold off and picXHandling 2, binary columns also get the placeholder.
		 */
		Object getIntObject(int colIndex) throws SQLException {
			Object result = null;
			if (rs.getMetaData().getColumnCount() < colIndex) {
				return objNoColToGet;
			}

			if (EsqlRuntime.db2DataRowAsByteThreshold > 0) {
				// long DB2 CHAR/VARCHAR/GRAPHIC/VARGRAPHIC columns are read later as raw bytes

				if (EsqlRuntime.picXHandling == 1) // PICXBYTE
					return "";
				try {
					// get the descriptor from result set
					rowInfo = (int[]) getDBRowDescriptor.invoke(rs, nullParam);
				} catch (Exception ex) {
					if (log != null)
						log.info("EsqlHostVar: exception invoke db2 " + ex);
				}
				// If the descriptor could not be fetched, rowInfo stays null and type and length
				// fall to 0, so the column is read with getObject. Example: colIndex 3 reads
				// rowInfo[9] as the type and rowInfo[11] as the length.
				int colSqlType = rowInfo != null ? rowInfo[4 * (colIndex - 1) + 1] : 0;
				int len = rowInfo != null ? rowInfo[4 * (colIndex - 1) + 3] : 0;
				if (len >= EsqlRuntime.db2DataRowAsByteThreshold
						&& (colSqlType == 448 || colSqlType == 452 || colSqlType == 453 || colSqlType == 449))
					result = "";
				else
					result = rs.getObject(colIndex);
			} else if (EsqlRuntime.picXHandling == 2
					&& (rs.getMetaData().getColumnType(colIndex) == Types.VARBINARY
							|| rs.getMetaData().getColumnType(colIndex) == Types.BINARY)) {
				// PICXMIXED - PIC X Handle byte array
				result = "";
			} else
				result = rs.getObject(colIndex);
			return result;
		}

		/**
		 * For a long column with one of the four listed type codes, null is decided from the two
		 * bytes at the column's row offset. Both bytes zero means a value is present; anything
		 * else means null. This needs rowData from doDb2Bytes; until then, and for all other
		 * columns, it defers to rs.wasNull.
		 */
		boolean intWasNull(int colIndex) throws SQLException {
			boolean result = false;

			if (EsqlRuntime.db2DataRowAsByteThreshold > 0 && rowInfo != null && rowData != null
					&& rowInfo[4 * (colIndex - 1) + 3] >= EsqlRuntime.db2DataRowAsByteThreshold) {
				int colSqlType = rowInfo[4 * (colIndex - 1) + 1];
				if (colSqlType == 448 || colSqlType == 452 || colSqlType == 453 || colSqlType == 449) {
					if (rowData[rowOffs[colIndex - 1]] == 0 && rowData[rowOffs[colIndex - 1] + 1] == 0)
						result = false;
					else
						result = true;
				} else
					result = rs.wasNull();

			} else {
				result = rs.wasNull();
			}
			return result;
		}

		/**
		 * Expects getIntObject to have loaded rowInfo on this container. For the four listed codes
		 * it fetches the whole row as bytes. Two marker bytes sit at the column's offset. For 448
		 * and 449 a two-byte big-endian length follows and then the data. For 452 and 453 the data
		 * follows directly and its length comes from the descriptor. With the threshold off,
		 * binary columns use getBytes and all others use getString with the default charset.
		 */
		byte[] doDb2Bytes(int colIndex) throws SQLException {
			byte[] result = null;

			if (EsqlRuntime.db2DataRowAsByteThreshold > 0) {
				int colSqlType = rowInfo[4 * (colIndex - 1) + 1];
				if (colSqlType == 448 || colSqlType == 452 || colSqlType == 453 || colSqlType == 449) {
					try {
						rowObj = (Object[]) getDBRowDataAsBytes.invoke(rs, nullParam);
						rowData = (byte[]) rowObj[0];
						rowOffs = (int[]) rowObj[1];
					} catch (Exception ex) {
						if (log != null)
							log.info("EsqlHostVar: exception invoke db2 " + ex);
						throw new SQLException(ex);
					}

					byte[] num = new byte[2];
					int len = 0;
					int offs = rowOffs[colIndex - 1] + 2;
					if (colSqlType == 448 || colSqlType == 449) {
						System.arraycopy(rowData, rowOffs[colIndex - 1] + 2, num, 0, 2);
						// Example: length bytes 0x01 0x02 give (0x01 << 8) | 0x02 = 258. The masks
						// stop the signed bytes from sign-extending.
						len = ((((num[0] << 8) & 0xff00) | ((num[1] << 0) & 0xff)));
						offs += 2;
					} else
						len = rowInfo[4 * (colIndex - 1) + 3];
					result = new byte[len];
					if (log != null) {
						log.info("EsqlHostVar: doDb2Bytes rowData[" + bytesToHex(rowData) + ", " + rowData.length + "]"
								+ rowOffs[colIndex - 1] + ", " + rowInfo[4 * (colIndex - 1) + 3] + ", " + len);
					}
					// When the marker bytes show null, nothing is copied, and the caller gets len
					// zero bytes.
					if (rowData[rowOffs[colIndex - 1]] == 0 && rowData[rowOffs[colIndex - 1] + 1] == 0)
						System.arraycopy(rowData, offs, result, 0, result.length);
					if (log != null) {
						log.info("EsqlHostVar: doDb2Bytes Return[" + bytesToHex(result) + "]");
					}
				} else {
					result = rs.getString(colIndex).getBytes();
				}
			} else if (rs.getMetaData().getColumnType(colIndex) == Types.VARBINARY
					|| rs.getMetaData().getColumnType(colIndex) == Types.BINARY)
				result = rs.getBytes(colIndex);
			else
				result = rs.getString(colIndex).getBytes();
			return result;
		}

	}

	/**
	 * Set only when no indicator variable is bound and the column read was null; each toVar clears
	 * it first.
	 */
	public boolean resultNull = false;
	public NumericVar esqlInd; /* Corresponding Indicator Var */
	/**
	 * Optional length variable. On output it receives the length read; on input it caps how many
	 * characters or bytes are sent.
	 */
	public NumericVar esqlLen;
	/**
	 * Stored by _fromVar or updateVar when the ObjectVar holds a cursor handle. toVar then passes
	 * result-set values to it, and regOutVar registers its SQL type.
	 */
	public EsqlCursorHndl cursHndl;
	/**
	 * Holds one of the MODE_IO constants; regOutVar downgrades it to MODE_IO_IN when output
	 * registration fails.
	 */
	public int modeIO;
	private String name;
	private int specType;
	private short sqlType;

	/**
	 * Leaves every field at its default; setHostVar can fill them later.
	 */
	public EsqlHostVar() {
	}

	public EsqlHostVar(CobolVar hostVar, int type, int col, NumericVar esqlInd, NumericVar esqlLen) {
		this(hostVar, type, col, esqlInd, esqlLen, null);
	}

	public EsqlHostVar(CobolVar hostVar, int type, int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO) {
		this(hostVar, type, col, esqlInd, esqlLen, modeIO, (short) -1);
	}

	/**
	 * Any modeIO text other than null, IN or OUT, including INOUT, maps to MODE_IO_INOUT. The
	 * fSqlType tests run in order and the first match decides; a sqlType other than -1 then
	 * replaces the derived value. The shorter constructors pass null and -1.
	 */
	public EsqlHostVar(CobolVar hostVar, int type, int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO,
			short sqlType) {
		this.hostVar = hostVar;
		this.type = type;
		this.col = col;
		this.type = type;
		this.esqlInd = esqlInd;
		this.esqlLen = esqlLen;
		if (modeIO == null)
			this.modeIO = MODE_IO_NONE;
		else if ("IN".equals(modeIO))
			this.modeIO = MODE_IO_IN;
		else if ("OUT".equals(modeIO))
			this.modeIO = MODE_IO_OUT;
		else
			this.modeIO = MODE_IO_INOUT;
		// find SqlType for object save/retrieve
		if (hostVar instanceof PicNativeFloat)
			this.fSqlType = Types.REAL;
		else if (hostVar instanceof PicNativeDouble)
			this.fSqlType = Types.DOUBLE;
		else if (hostVar instanceof ObjectVar)
			this.fSqlType = Types.LONGVARBINARY;
		else if (hostVar instanceof NumericVar)
			this.fSqlType = Types.NUMERIC;
		else
			this.fSqlType = Types.CHAR;

		if (sqlType != -1)
			this.fSqlType = sqlType;
	}

	/**
	 * 
	 * @param col          Column to retrive from the resultSet
	 * @param rs           dataset
	 * @param typeIndTrunk how the indicator reports truncation
	 * @return true if the retrived field was truncated or the column is missing
	 * @throws SQLException represents a data retrieval exception
	 */
	private boolean toVar(int col, ResultContainer rs, int typeIndTrunk) throws SQLException {
		// len doubles as the indicator value: -1 for null, 0 when the value fit, otherwise the
		// source length. A positive len is the truncation result. typeIndTrunk 1 compares the full
		// string length with the host length, 2 ignores trailing spaces first, and 3 never reports
		// truncation. Numeric, float, double, object and binary reads never report it.
		int len = 0;
		byte[] varBytes = null;
		resultNull = false;

		if (hostVar instanceof PicNativeFloat) {
			// get as float
			((PicNativeFloat) hostVar).set(rs.getFloat(col));
			len = 0;
		} else if (hostVar instanceof PicNativeDouble) {
			// get as double
			((PicNativeDouble) hostVar).set(rs.getDouble(col));
			len = 0;
		} else if (hostVar instanceof ObjectVar) {
			// get as object
			ResultSetMetaData rsmd = rs.getMetaData();
			Object obj;
			if (rsmd != null) {
				switch (rsmd.getColumnType(col)) {
				case Types.BLOB:
					Blob b = rs.getBlob(col);
					// The blob length is cast to int and the whole blob is read into one array.
					// len is reset to 0 below, because ObjectVar reads never signal truncation.
					len = b != null ? (int) b.length() : 0;
					obj = b != null ? b.getBytes(1, len) : null;
					break;
				default:
					obj = rs.getObject(col);
				}
			} else
				obj = null;
			if (obj != null) {
				if (cursHndl != null) {
					if (obj instanceof ResultSet) {
						cursHndl.setRs((ResultSet) obj);
					} else {
						cursHndl.setRs(null);
					}
				} else {
					((ObjectVar) hostVar).setId(obj);
				}
				len = 0;
			} else
				len = -1;
		} else if (hostVar instanceof NumericVar) {
			// get as numeric
			Object obj;
			// A value that is not a BigDecimal is passed as its toString text. Null zeroes the
			// variable and gives indicator -1.
			if ((obj = rs.getObject(col)) != null) {
				if (obj instanceof BigDecimal) {
					((NumericVar) hostVar).set((BigDecimal) obj);
				} else {
					((NumericVar) hostVar).set(obj.toString());
				}
				len = 0;
			} else {
				((NumericVar) hostVar).set(0);
				len = -1;
			}
		} else if (hostVar instanceof PicX && (hostVar.isSqlBinary() || EsqlRuntime.picXHandling == 1)) { // PICXBYTE
			// get as byte
			byte b[] = rs.getBytes(col);
			hostVar.sqlSetBytes(b != null ? b : new byte[0]);
			if (esqlLen != null)
				esqlLen.set(b != null ? b.length : 0);
		} else {
			// get as generic string - could be DateTime
			Object obj;
			if (EsqlRuntime.db2DataRowAsByteThreshold > 0 || EsqlRuntime.picXHandling == 2) {
				obj = rs.getDb2Object(col);
				// Returning here skips the indicator update and leaves the host variable
				// unchanged.
				if (obj == objNoColToGet)
					return true; // result set has fewer columns
			} else
				obj = rs.getObject(col);

			if (obj != null) {
				String str;
				// Time, Timestamp and Date values are formatted only when their configured format
				// exists. Otherwise the value goes on to the later branches and ends in toString
				// when none of them applies.
				if (timeFormat != null && obj instanceof java.sql.Time) {
					synchronized (timeFormat) {
						str = timeFormat.format(obj);
					}
				} else if (timestampFormat != null && obj instanceof java.sql.Timestamp) {
					// A timestamp the formatter cannot render is logged and falls back to
					// toString.
					try {
						str = timestampFormat.format(((java.sql.Timestamp) obj).toLocalDateTime());
					} catch (Exception ex) {
						if (log != null)
							log.info(
									"EsqlHostVar: Exception on TimeStamp formatting, TimeStamp converted to String "
											+ hostVar.getName() + ex);
						str = obj.toString();
					}
				} else if (dateFormat != null && obj instanceof java.sql.Date) {
					synchronized (dateFormat) {
						str = dateFormat.format(obj);
					}
				} else if (obj instanceof Clob) {
					str = ((Clob) obj).getSubString(1, (int) ((Clob) obj).length());
				} else if (obj instanceof Blob) {
					str = new String(((Blob) obj).getBytes(1, (int) ((Blob) obj).length())); // binary
				} else if (EsqlRuntime.db2DataRowAsByteThreshold > 0 && EsqlRuntime.picXHandling != 1) {
					// With a positive threshold, every remaining value is reread as bytes and
					// stored raw by sqlSetBytes. str then serves only the length and truncation
					// checks.
					str = new String(varBytes = rs.getDataAsBytes(col));
					if (log != null) {
						try {
							// probe the column to log the ones the driver cannot read
							rs.getObject(col);
						} catch (Exception ex) {
							log.info("EsqlHostVar: Exception getObject on col " + col + " "
									+ rs.getMetaData().getTableName(col) + "." + rs.getMetaData().getColumnName(col));
						}
					}
				} else if (EsqlRuntime.picXHandling == 2 && (rs.getMetaData().getColumnType(col) == Types.VARBINARY
						|| rs.getMetaData().getColumnType(col) == Types.BINARY)) {
					// PICXMIXED - PIC X Handle byte array
					str = new String(varBytes = rs.getBytes(col));
				} else if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
					str = new String(varBytes = rs.getBytes(col));
				} else {
					str = obj.toString();
				}
				// esqlLen receives the character count of str, before any cut to the host length.
				if (esqlLen != null) {
					esqlLen.set(str.length());
				}
				if (varBytes != null) {
					if (log != null)
						log.info("EsqlHostVar: before setBytes [" + bytesToHex(varBytes) + "]");
					hostVar.sqlSetBytes(varBytes);
				} else {
					hostVar.set(str);
				}
				// Example for a 3-character host variable and str "ABC  ": mode 2 drops the two
				// trailing spaces, 3 is not over 3, so len is 0. The default mode compares 5 with
				// 3 and reports len 5. Setting i to 0 ends the loop at the first character that is
				// not a space.
				if (typeIndTrunk == 2) {
					int strLen = str.length();
					for (int i = strLen; i > 0; i--) {
						if (str.charAt(i - 1) == ' ')
							strLen--;
						else
							i = 0;
					}
					if (strLen > hostVar.getLength())
						len = strLen;
					else
						len = 0;
				} else if (typeIndTrunk == 3) {
					len = 0;
				} else if (str.length() > hostVar.getLength())
					len = str.length();
				else
					len = 0;
			} else {
				// Null stores an empty string and gives indicator -1.
				hostVar.set(""); // was null
				len = -1;
			}
		}

		// A bound indicator takes precedence: a null column sets it to -1, and resultNull stays
		// false.
		if (esqlInd != null) {
			if (rs.wasNull(col))
				esqlInd.set(-1);
			else
				esqlInd.set(len);
		} else if (rs.wasNull(col))
			resultNull = true;

		return len > 0;
	}

	/**
	 * Reads a column of a result set into the host variable
	 * @param col column index
	 * @param rs  result set to read
	 * @return true in case of truncated source
	 * @throws SQLException represents a data retrieval exception
	 */
	boolean toVar(int col, ResultSet rs) throws SQLException {
		// Plain result-set reads use typeIndTrunk 1, the full-length truncation test.
		return toVar(col, new ResultContainer(rs), 1 /* trunk */);
	}

	/**
	 * 
	 * @param col Column retrived from DB
	 * @param cs callableStatement source of result
	 * @param typeIndTrunk how the indicator reports truncation
	 * @return true in case of truncated source
	 * @throws SQLException represents a data retrieval exception
	 */
	boolean toVar(int col, CallableStatement cs, int typeIndTrunk) throws SQLException {
		// IN-only parameters have no output value, so nothing is read and no truncation is
		// reported.
		if (modeIO == EsqlHostVar.MODE_IO_IN)
			return false;
		else
			return toVar(col, new ResultContainer(cs), typeIndTrunk);
	}

	/**
	 * Returns the string of a hostVar without trailing spaces.
	 *
	 * @param v           source CobolVar
	 * @param charToLeave number of leading characters never trimmed
	 * @param trimType    TRIM_ALL2 also trims NUL characters
	 * @return trimmed String
	 */
	public static String rtrim(CobolVar v, int charToLeave, int trimType) {
		// Scans from the end down to index charToLeave, so the first charToLeave characters always
		// survive. TRIM_ALL2 stops only at a character above 32, which drops spaces, NULs and
		// other control characters; the other types also stop at a NUL. Examples: "AB  " with 0
		// gives "AB"; four spaces with 1 give one space, and with 0 the empty string.
		char[] ca = v.toString().toCharArray();
		int i;
		for (i = ca.length - 1; i >= charToLeave; i--) {
			if (trimType == EsqlHostVar.TRIM_ALL2) {
				if (ca[i] > 32)
					break;
			} else {
				if (ca[i] > 32 || ca[i] == 0)
					break;
			}
		}
		// i ends at the last kept index, or at charToLeave - 1 when everything after the kept
		// prefix was trimmed.
		return new String(ca, 0, i + 1);
	}

	/**
	 * set a parameter with Host Variable conversion
	 * 
	 * @param col parameter index
	 * @param ps  prepared statement to set
	 * @param trimType trailing space handling (TRIM_*)
	 */
	void fromVar(int col, PreparedStatement ps, int trimType) throws SQLException {
		// Output-only variables are never bound as input.
		if (modeIO == EsqlHostVar.MODE_IO_OUT)
			return;
		try {
			// After logging, a failure on an index within the statement's parameter count is
			// rethrown; only indexes past that count are swallowed.
			_fromVar(col, ps, trimType);
		} catch (SQLException ex) {
			if (log != null)
				log.info("EsqlHostVar: exception setting parameter " + hostVar.getName() + ex);
			// a host variable left from an earlier statement of the cursor, past this one's parameters, stays unused
			if (col <= ps.getParameterMetaData().getParameterCount())
				throw ex;
		}
	}

	/**
	 * The branches are tested in order and the first match decides: null indicator, native float
	 * and double, object, numeric, binary PIC X, then CLOB, BLOB and CHAR by fSqlType, then a
	 * generic setObject. The three fSqlType branches need modeIO set, except that CHAR also
	 * applies when picXHandling is non-zero. Numbers with no fraction digits and an integer length
	 * within CobolNum.MAX_LN_DIGITS use setLong; all others use setBigDecimal.
	 */
	private void _fromVar(int col, PreparedStatement ps, int trimType) throws SQLException {
		// negative indicator means NULL
		if (esqlInd != null && esqlInd.integer() < 0) {
			// setNull uses fSqlType, the derived or overridden SQL type from construction.
			ps.setNull(col, fSqlType);
		} else if (hostVar instanceof PicNativeFloat) {
			// FROM FLOAT
			ps.setFloat(col, ((PicNativeFloat) hostVar).tofloat());
		} else if (hostVar instanceof PicNativeDouble) {
			// FROM DOUBLE
			ps.setDouble(col, ((PicNativeDouble) hostVar).todouble());
		} else if (hostVar instanceof ObjectVar) {
			// GET OBJECT
			Object obj = ((ObjectVar) hostVar).getId();
			if (obj != null) {
				if (obj instanceof EsqlCursorHndl) {
					// A cursor handle is not bound here. It is stored so that regOutVar can
					// register the cursor's SQL type and toVar can pass the returned result set to
					// it.
					cursHndl = (EsqlCursorHndl) obj;
				} else if (obj instanceof byte[]) {
					ps.setObject(col, (byte[]) obj);
				} else {
					ps.setObject(col, obj);
				}
			} else {
				ps.setNull(col, fSqlType);
			}
		} else if (hostVar instanceof NumericVar) {
			// FROM NUMERIC
			if (((NumericVar) hostVar).scale() <= 0 && ((NumericVar) hostVar).intLength() <= CobolNum.MAX_LN_DIGITS)
				ps.setLong(col, ((NumericVar) hostVar).num().longValue());
			else
				ps.setBigDecimal(col, ((NumericVar) hostVar).num().bigDecimalValue());
		} else if (hostVar instanceof PicX && (hostVar.isSqlBinary())) { // PICXBYTE
			// Streams the raw bytes of the variable's memory from its offset. esqlLen can only
			// shorten the length: length 10 with esqlLen 4 sends 4 bytes, and with esqlLen 12
			// still sends 10.
			int len = hostVar.length();
			if (esqlLen != null && esqlLen.toint() < len)
				len = esqlLen.toint();
			InputStream bays = new ByteArrayInputStream(hostVar.getMemory(), hostVar.getOffset(), len);
			ps.setBinaryStream(col, bays, len);
		} else if (fSqlType == Types.CLOB && modeIO != -1) {
			// esqlLen only shortens the text; the CLOB is built from the host variable's
			// characters.
			Clob clob;
			if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
				clob = new javax.sql.rowset.serial.SerialClob(hostVar.toString().substring(0, esqlLen.toint()).toCharArray());
			} else {
				clob = new javax.sql.rowset.serial.SerialClob(hostVar.toString().toCharArray());
			}
			ps.setClob(col, clob);
	 
		} else if (fSqlType == Types.BLOB && modeIO != -1) {
			// The BLOB takes the string's bytes in the platform default charset, after the same
			// esqlLen cut.
			Blob blob;
	 
			if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
				blob = new javax.sql.rowset.serial.SerialBlob(hostVar.toString().substring(0, esqlLen.toint()).getBytes());
			} else {
				blob = new javax.sql.rowset.serial.SerialBlob(hostVar.toString().getBytes());
			}
			ps.setBlob(col, blob);
		} else if (fSqlType == Types.CHAR && (modeIO != -1 || EsqlRuntime.picXHandling != 0)) {
			// FROM TRIMMING STRING
			switch (trimType) {
			// In each trim case the value is cut to esqlLen when that is shorter. It is then sent
			// through paramSetString when the threshold is positive or picXHandling is 2, as raw
			// bytes with setBytes when picXHandling is 1, and otherwise with setString.
			case TRIM_NONE:
				if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
					if (EsqlRuntime.db2DataRowAsByteThreshold > 0 || EsqlRuntime.picXHandling == 2) {
						paramSetString(ps, col, hostVar.toString().substring(0, esqlLen.toint()));
					} else if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
						ps.setBytes(col, hostVar.getMyMemory(esqlLen.toint()));
					} else
						ps.setString(col, hostVar.toString().substring(0, esqlLen.toint()));
				} else {
					if (EsqlRuntime.db2DataRowAsByteThreshold > 0 || EsqlRuntime.picXHandling == 2) {
						paramSetString(ps, col, hostVar.toString());

					} else if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
						ps.setBytes(col, hostVar.getMyMemory(hostVar.toString().length()));
					} else
						ps.setString(col, hostVar.toString());
				}
				break;
			case TRIM_ALL:
			case TRIM_ALL2:
				if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 0, trimType).length()) {
					if (EsqlRuntime.db2DataRowAsByteThreshold > 0 || EsqlRuntime.picXHandling == 2) {
						paramSetString(ps, col, rtrim(hostVar, 0, trimType).substring(0, esqlLen.toint()));
					} else if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
						ps.setBytes(col,
								hostVar.getMyMemory(rtrim(hostVar, 0, trimType).substring(0, esqlLen.toint()).length()));
					} else
						ps.setString(col, rtrim(hostVar, 0, trimType).substring(0, esqlLen.toint()));
				} else {
					// This uncut case orders the tests differently. Only with the threshold off
					// and picXHandling 1 are bytes sent directly. All other settings go to
					// paramSetString, which ends in setString when neither of its byte conditions
					// holds.
					if (EsqlRuntime.db2DataRowAsByteThreshold <= 0 && EsqlRuntime.picXHandling == 1) {
						if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
							ps.setBytes(col, hostVar.getMyMemory(rtrim(hostVar, 0, trimType).length()));
						} else
							ps.setString(col, rtrim(hostVar, 0, trimType));
					} else
						paramSetString(ps, col, rtrim(hostVar, 0, trimType));
				}
				break;
			// TRIM_LEAVE1 and any unknown value keep the first character, so a value made only of
			// spaces is sent as one space rather than an empty string.
			default:// TRIM_LEAVE1:
				if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 1, trimType).length()) {
					if (EsqlRuntime.db2DataRowAsByteThreshold > 0 || EsqlRuntime.picXHandling == 2) {
						paramSetString(ps, col, rtrim(hostVar, 1, trimType).substring(0, esqlLen.toint()));

					} else if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
						ps.setBytes(col,
								hostVar.getMyMemory(rtrim(hostVar, 1, trimType).substring(0, esqlLen.toint()).length()));
					} else
						ps.setString(col, rtrim(hostVar, 1, trimType).substring(0, esqlLen.toint()));
				} else {
					if (EsqlRuntime.db2DataRowAsByteThreshold > 0 || EsqlRuntime.picXHandling == 2) {
						paramSetString(ps, col, rtrim(hostVar, 1, trimType));
					} else if (EsqlRuntime.picXHandling == 1) { // PICXBYTE
						ps.setBytes(col, hostVar.getMyMemory(rtrim(hostVar, 1, trimType).length()));

					} else
						ps.setString(col, rtrim(hostVar, 1, trimType));
				}
				break;
			}
		} else {
			// FROM TRIMMING
			switch (trimType) {
			// Reached by other host types, and by CLOB, BLOB or CHAR types with MODE_IO_NONE (CHAR
			// only when picXHandling is 0). These are bound with setObject after the same trimming
			// and esqlLen cut.
			case TRIM_NONE:
				if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
					ps.setObject(col, hostVar.toString().substring(0, esqlLen.toint()));
				} else {
					ps.setObject(col, hostVar.toString());
				}
				break;
			case TRIM_ALL:
			case TRIM_ALL2:
				if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 0, trimType).length()) {
					ps.setObject(col, rtrim(hostVar, 0, trimType).substring(0, esqlLen.toint()));
				} else {
					ps.setObject(col, rtrim(hostVar, 0, trimType));
				}
				break;
			default:// TRIM_LEAVE1:
				if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 1, trimType).length()) {
					ps.setObject(col, rtrim(hostVar, 1, trimType).substring(0, esqlLen.toint()));
				} else {
					ps.setObject(col, rtrim(hostVar, 1, trimType));
				}

				break;
			}
		}
	}

	CobolVar getVar() {
		return hostVar;
	}

	int getCol() {
		return col;
	}

	/**
	 * Once _fromVar or updateVar has stored a cursor handle, its SQL type is used instead of
	 * fSqlType.
	 */
	void regOutVar(int col, CallableStatement ps) throws SQLException {
		if (cursHndl == null)
			regOutVar(col, ps, fSqlType);
		else
			regOutVar(col, ps, cursHndl.getCurSqlType());
	}

	/**
	 * IN-only parameters are not registered. If the driver refuses, modeIO becomes MODE_IO_IN, so
	 * later toVar calls on the callable statement skip this variable while fromVar keeps binding
	 * it.
	 */
	void regOutVar(int col, CallableStatement ps, int type) {
		if (modeIO != MODE_IO_IN) {
			try {
				ps.registerOutParameter(col, type);
			} catch (SQLException ex) {
				modeIO = MODE_IO_IN; // FORCE IN!
			}
		}
	}

	boolean isResultNull() {
		return resultNull;
	}

	public void setHostVar(CobolVar hostVar, int type, int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO) {
		setHostVar(hostVar, type, col, esqlInd, esqlLen, modeIO, (short) -1);
	}

	/**
	 * Repoints this instance using the same mode and SQL-type rules as the full constructor, and
	 * also records sqlType. The cursor handle and resultNull keep their previous values.
	 */
	public void setHostVar(CobolVar hostVar, int type, int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO,
			short sqlType) {
		this.hostVar = hostVar;
		this.type = type;
		this.sqlType = sqlType;
		this.col = col;
		this.type = type;
		this.esqlInd = esqlInd;
		this.esqlLen = esqlLen;
		if (modeIO == null)
			this.modeIO = MODE_IO_NONE;
		else if ("IN".equals(modeIO))
			this.modeIO = MODE_IO_IN;
		else if ("OUT".equals(modeIO))
			this.modeIO = MODE_IO_OUT;
		else
			this.modeIO = MODE_IO_INOUT;
		// find SqlType for object save/retrieve
		if (hostVar instanceof PicNativeFloat)
			this.fSqlType = Types.REAL;
		else if (hostVar instanceof PicNativeDouble)
			this.fSqlType = Types.DOUBLE;
		else if (hostVar instanceof ObjectVar)
			this.fSqlType = Types.LONGVARBINARY;
		else if (hostVar instanceof NumericVar)
			this.fSqlType = Types.NUMERIC;
		else
			this.fSqlType = Types.CHAR;

		if (sqlType != -1)
			this.fSqlType = sqlType;
	}

	/** Update a column with Host Variable conversion
	 * 
	 * @param col column index
	 * @param rs  updatable result set
	 * @throws SQLException
	 */
	public void updateVar(int col, ResultSet rs) throws SQLException {
		// negative indicator means NULL
		if (esqlInd != null && esqlInd.integer() < 0) {
			// A negative indicator writes NULL whatever the host type.
			rs.updateNull(col);
		} else {

			// The trim mode is read from the kept_spaces property on every call, default
			// TRIM_LEAVE1, rather than taken from the caller as in fromVar. The branches mirror
			// _fromVar with three differences: numbers always use updateBigDecimal, binary PIC X
			// ignores esqlLen, and CHAR uses updateString only when modeIO is set, with no byte
			// variants.
			int trimType = Config.getProperty(".jdbc.kept_spaces", EsqlHostVar.TRIM_LEAVE1);

			if (hostVar instanceof PicNativeFloat) {
				// FROM FLOAT
				rs.updateFloat(col, ((PicNativeFloat) hostVar).tofloat());
			} else if (hostVar instanceof PicNativeDouble) {
				// FROM DOUBLE
				rs.updateDouble(col, ((PicNativeDouble) hostVar).todouble());
			} else if (hostVar instanceof ObjectVar) {
				// GET OBJECT
				Object obj = ((ObjectVar) hostVar).getId();
				if (obj != null) {
					if (obj instanceof EsqlCursorHndl) {
						// As in _fromVar, the handle is stored for regOutVar and toVar, and
						// nothing is written to the column.
						cursHndl = (EsqlCursorHndl) obj;
					} else if (obj instanceof byte[]) {
						rs.updateObject(col, (byte[]) obj);
					} else {
						rs.updateObject(col, obj);
					}
				} else {
					rs.updateNull(col); // NULL
				}
			} else if (hostVar instanceof NumericVar) {
				// FROM NUMERIC
				rs.updateBigDecimal(col, ((NumericVar) hostVar).num().bigDecimalValue());
			} else if (hostVar instanceof PicX && (hostVar.isSqlBinary())) { // PICXBYTE
				// esqlLen is not applied here; the variable's full length is streamed.
				int len = hostVar.length();
				InputStream bays = new ByteArrayInputStream(hostVar.getMemory(), hostVar.getOffset(), len);
				rs.updateBinaryStream(col, bays, len);
			} else if (fSqlType == Types.CLOB && modeIO != -1) {
				Clob clob;
				if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
					clob = new javax.sql.rowset.serial.SerialClob(
							hostVar.toString().substring(0, esqlLen.toint()).toCharArray());
				} else {
					clob = new javax.sql.rowset.serial.SerialClob(hostVar.toString().toCharArray());
				}
				rs.updateClob(col, clob);
		 
			} else if (fSqlType == Types.BLOB && modeIO != -1) {
				Blob blob;
		 
				if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
					blob = new javax.sql.rowset.serial.SerialBlob(
							hostVar.toString().substring(0, esqlLen.toint()).getBytes());
				} else {
					blob = new javax.sql.rowset.serial.SerialBlob(hostVar.toString().getBytes());
				}
				rs.updateBlob(col, blob);
			} else if (fSqlType == Types.CHAR && modeIO != -1) {
				// FROM TRIMMING STRING
				switch (trimType) {
				case TRIM_NONE:
					if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
						String SQLSTRING = hostVar.toString().substring(0, esqlLen.toint());
						rs.updateString(col, SQLSTRING);
					} else {
						rs.updateString(col, hostVar.toString());
					}
					break;
				case TRIM_ALL:
				case TRIM_ALL2:
					if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 0, trimType).length()) {
						String SQLSTRING = rtrim(hostVar, 0, trimType).substring(0, esqlLen.toint());
						rs.updateString(col, SQLSTRING);
					} else {
						rs.updateString(col, rtrim(hostVar, 0, trimType));
					}
					break;
				default:// TRIM_LEAVE1:
					if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 1, trimType).length()) {
						String SQLSTRING = rtrim(hostVar, 1, trimType).substring(0, esqlLen.toint());
						rs.updateString(col, SQLSTRING);
					} else {
						rs.updateString(col, rtrim(hostVar, 1, trimType));
					}
					break;
				}
			} else {
				// FROM TRIMMING
				switch (trimType) {
				case TRIM_NONE:
					if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
						String SQLSTRING = hostVar.toString().substring(0, esqlLen.toint());
						rs.updateObject(col, SQLSTRING);
					} else {
						rs.updateObject(col, hostVar.toString());
					}
					break;
				case TRIM_ALL:
				case TRIM_ALL2:
					if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 0, trimType).length()) {
						String SQLSTRING = rtrim(hostVar, 0, trimType).substring(0, esqlLen.toint());
						rs.updateObject(col, SQLSTRING);
					} else {
						rs.updateObject(col, rtrim(hostVar, 0, trimType));
					}
					break;
				default:// TRIM_LEAVE1:
					if (esqlLen != null && esqlLen.toint() < rtrim(hostVar, 1, trimType).length()) {
						String SQLSTRING = rtrim(hostVar, 1, trimType).substring(0, esqlLen.toint());
						rs.updateObject(col, SQLSTRING);
					} else {
						rs.updateObject(col, rtrim(hostVar, 1, trimType));
					}
					break;
				}
			}
		}
	}

	public short getFSqlType() {
		return fSqlType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSpecType(int specType) {
		this.specType = specType;
	}

	public int getSpecType() {
		return specType;
	}

	/**
	 * The parameter's type and precision are requested only when the host length reaches the
	 * threshold or picXHandling is 2. If that lookup fails, type stays -1 and the value goes
	 * through setString.
	 */
	private void paramSetString(PreparedStatement ps, int col, String value) throws SQLException {
		try {
			int type = -1;
			int plen = hostVar.getLength();
			int parLen = -1;
			try {
				if (plen >= EsqlRuntime.db2DataRowAsByteThreshold || EsqlRuntime.picXHandling == 2) {
					type = ps.getParameterMetaData().getParameterType(col);
					parLen = ps.getParameterMetaData().getPrecision(col); // dimensione tipo campo
				}
			} catch (Exception ex) {
				if (log != null)
					log.info("EsqlHostVar: exception on getType parameter (paramSetString) " + hostVar.getName() + ex);
			}

			// Bytes are sent in two cases: a CHAR or VARCHAR parameter, when the host length
			// reaches a positive threshold, or a BINARY or VARBINARY parameter under picXHandling
			// 2. The bytes come from the host variable's memory, not from value, which then
			// appears only in the log.
			if ((type == Types.CHAR || type == Types.VARCHAR) && plen >= EsqlRuntime.db2DataRowAsByteThreshold
					&& EsqlRuntime.db2DataRowAsByteThreshold > 0
					|| (type == Types.VARBINARY || type == Types.BINARY) && EsqlRuntime.picXHandling == 2) {
				int len = 0;
				if (esqlLen != null && esqlLen.toint() < hostVar.toString().length()) {
					len = esqlLen.toint();
				} else {
					len = hostVar.toString().length();
				}
				if (log != null) {
					log.info("EsqlHostVar: paramSetParameter " + hostVar.getName() + " len=" + plen + " setBytes "
							+ ps.getParameterMetaData().getParameterType(col) + ", " + value.getBytes().length + ", "
							+ value.getBytes());
					log.info("EsqlHostVar: paramSetParameter value   [" + bytesToHex(value.getBytes()) + "]");
					log.info("EsqlHostVar: paramSetParameter hostVar [" + bytesToHex(hostVar.getMyMemory(len)) + "]"
							+ len);
				}
				// Example: a 100-character host with esqlLen 40 gives len 40. A precision of 30
				// cuts it to 30, while a precision of 0 keeps 40.
				if (parLen > 0 && parLen < len)
					ps.setBytes(col, hostVar.getMyMemory(parLen));
				else
					ps.setBytes(col, hostVar.getMyMemory(len));
			} else
				ps.setString(col, value);
		} catch (Exception ex) {
			if (log != null)
				log.info("EsqlHostVar: exception fromVar parameter (paramSetString) " + hostVar.getName() + ex);
			// Any exception, runtime ones included, is logged and reaches the caller as an
			// SQLException.
			throw ex instanceof SQLException ? (SQLException) ex : new SQLException(ex);
		}
	}

	/**
	 * Lookup table for bytesToHex, indexed by a 4-bit value.
	 */
	static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes two uppercase digits per byte, high nibble first. Masking with 0xFF makes negative
	 * bytes positive, so -1 becomes FF and 10 becomes 0A.
	 */
	static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

}
