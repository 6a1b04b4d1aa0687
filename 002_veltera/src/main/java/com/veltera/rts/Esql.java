/*
 * Turns embedded SQL calls from generated programs into calls on the object returned by
 * EsqlRuntime.get(), with one static method for each statement kind. Nearly every method unpacks a
 * positional Object[] with a switch on argv.length - 1. Its default branch reads the highest known
 * index and then falls through the lower cases, so a shorter array fills only the leading slots
 * and leaves the rest at their initial values. A null array skips the runtime call. Outcomes
 * travel back through the SQLCA and handle variables passed in. The returned literal is 0 except
 * in ALLOCATE, the DECLARE methods and BLOB, and GET_CONNECTION, LOG_SQLJ and getSqlcode100 return
 * other types.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;

/**
 * This class contains only static methods.
 * All methods are the equivalents of the Java-SQL
 * statements implemented in the veltera program.
 * 
 * The methods defined in this class delegate to class
 * {@link com.veltera.rts.EsqlRuntime} for their
 * implementation.
 */
public class Esql {

    /**
     * Operation codes compared with argv[0].toint() in BLOB; any other value matches no case, and
     * BLOB then returns 0.
     */
    private static final int GET_BLOB_FROM_FILE = 1;
    private static final int PUT_BLOB_INTO_FILE = 2;
    private static final int FREE_BLOB_HANDLE = 3;

	/**
	 * Allocates a handle through the runtime and returns the id it gives back as a numeric
	 * literal, or 0 when argv is null. HNDL is at index 0, OWNER at 1 and TYPE at 2; entries past
	 * index 2 are ignored.
	 */
	public static NumericVar ALLOCATE(Object[] argv) {
	    // ‘ALLOCATE’
	    long objId = 0;
	    ObjectVar HNDL = null;
	    CobolVar TYPE = null;
	    Object OWNER = null;
 	
	    if (argv != null) {
	    	// The default branch runs for three or more entries and falls through, so length 3
	    	// sets TYPE, OWNER and HNDL, length 2 sets OWNER and HNDL, and length 1 sets only
	    	// HNDL. An empty array takes case -1 and leaves all three null.
	    	switch(argv.length - 1) {
    		case -1:
    			break;
    		default:
    			TYPE = (CobolVar)argv[2];
    		case 1:
    			OWNER = argv[1];
       		case 0:
    			HNDL = (ObjectVar)argv[0];
    			break;
	    	}
	        // With no TYPE passed, the allocation type comes from Config, looked up under the two
	        // keys shown with -16 as the fallback argument; otherwise TYPE's integer value is
	        // used.
	        objId = EsqlRuntime.get().allocate(HNDL, OWNER, 
	            (TYPE == null) ?
	                Config.getProperty(".jdbc.allocate_type", 
	                    ".jdbc.allocate.type", 
	                    -16) :
	                TYPE.toint());
	    }
	    
	    return Factory.getNumLiteral(objId, 18, 0, false);
	}

    /*
     * Bind column by ordinal position. Usage:
     * CALL "BIND_COL" USING HNDL VARIABLE
     *                       TYPE
     *                       ORDER
     *                       LEN
     *                       DEC
     */
	public static NumericVar BIND_COL(Object[] argv) {
	    // “BIND_COL’
	    ObjectVar HNDL = null;
	    CobolVar VALUE = null;
	    NumericVar TYPE = null;
	    NumericVar ORDER = null;
	    NumericVar LEN = null;
	    NumericVar DEC = null;
	    NumericVar IND = null;
	    Object OWNER = null;
	    
	    if (argv != null) {
	    	// HNDL is at 0, VALUE 1, TYPE 2, ORDER 3, LEN 4, DEC 5, IND 6 and OWNER 7; each case
	    	// fills its own slot and every lower one. TYPE and ORDER are read through integer()
	    	// without a null check below, so callers must pass at least four entries.
	    	switch(argv.length - 1) {
    		case -1:
    			break;
    		default:
    			OWNER = argv[7];
    		case 6:
    			IND = (NumericVar)argv[6];
    		case 5:
    			DEC = (NumericVar)argv[5];
    		case 4:
    			LEN = (NumericVar)argv[4];
    		case 3:
    			ORDER = (NumericVar)argv[3];
    		case 2:
    			TYPE = (NumericVar)argv[2];
    		case 1:
    			VALUE = (CobolVar)argv[1];
       		case 0:
        	    HNDL = (ObjectVar)argv[0];
       			break;
	    	}
	        // TYPE and ORDER go to bindCol as ints, while IND and LEN are handed over as the
	        // variable objects themselves rather than their values.
	        EsqlRuntime.get().bindCol(HNDL, VALUE, TYPE.integer(), 
	            ORDER.integer(), IND, LEN, OWNER);
	    }
	    
	    // The literal returned here is a fixed 0, so any status reaches the caller only through
	    // the variables given to the runtime.
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Uses the same slots as BIND_COL up to IND at index 6 but has no OWNER slot: a seventh or
     * later entry is ignored, and the values go to bindColOra.
     */
    public static NumericVar BIND_COL_ORA(Object[] argv) {
        // ‘BIND_COL_ORA’
        ObjectVar HNDL = null;
        CobolVar VALUE = null;
        NumericVar TYPE = null;
        NumericVar ORDER = null;
        NumericVar LEN = null;
        NumericVar DEC = null;
        NumericVar IND = null;
        
        if (argv != null) {
        	switch(argv.length - 1) {
    		case -1:
    			break;
    		default:
    			IND = (NumericVar)argv[6];
    		case 5:
    			DEC = (NumericVar)argv[5];
    		case 4:
    			LEN = (NumericVar)argv[4];
    		case 3:
    			ORDER = (NumericVar)argv[3];
    		case 2:
    			TYPE = (NumericVar)argv[2];
    		case 1:
    			VALUE = (CobolVar)argv[1];
       		case 0:
        	    HNDL = (ObjectVar)argv[0];
       			break;
	    	}
            EsqlRuntime.get().bindColOra(HNDL, VALUE, TYPE.integer(), 
                ORDER.integer(), IND, LEN);
        }
        
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Unpacks the same seven slots as BIND_COL_ORA and hands them to getObject; TYPE and ORDER
     * must be present because their integer() values are read directly.
     */
    public static NumericVar GET_OBJECT(Object[] argv) {
        // ‘GET_OBJECT’
		ObjectVar HNDL = null;
		CobolVar VALUE = null;
		NumericVar TYPE = null;
		NumericVar ORDER = null;
		NumericVar LEN = null;
		NumericVar DEC = null;
		NumericVar IND = null;

        if (argv != null) {
        	switch(argv.length - 1) {
    		case -1:
    			break;
    		default:
    			IND = (NumericVar)argv[6];
    		case 5:
    			DEC = (NumericVar)argv[5];
    		case 4:
    			LEN = (NumericVar)argv[4];
    		case 3:
    			ORDER = (NumericVar)argv[3];
    		case 2:
    			TYPE = (NumericVar)argv[2];
    		case 1:
    			VALUE = (CobolVar)argv[1];
       		case 0:
        	    HNDL = (ObjectVar)argv[0];
       			break;
	    	}
			EsqlRuntime.get().getObject(HNDL, VALUE, TYPE.integer(),
					ORDER.integer(), IND, LEN);
		}

		return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Moves byte-array contents between a file and the ObjectVar at argv[1], with the operation
     * chosen by the code in argv[0]. It returns the byte count on success and 0 otherwise. File
     * names come from argv[2], trimmed, and are resolved through File.get into a java.io.File.
     */
    public static CobolVar BLOB(CobolVar[] argv) {
        // ‘BLOB’
        if (argv == null || argv.length <= 1 ||
                !(argv[1] instanceof ObjectVar)) {
        	// A short array, or a non-ObjectVar in slot 1, returns 0 before argv[0] is consulted,
        	// which is what lets the ObjectVar casts in every case below go unchecked.
        	return Factory.getNumLiteral(0L, 1, 0, false);
        }
        switch (argv[0].toint()) {
        case GET_BLOB_FROM_FILE:
            if (argv.length > 2) {
                try {
                    FileInputStream blobStream = 
                        new FileInputStream(File.get(argv[2]
                        	.toString().trim()));
                    // The buffer is sized from available() on the freshly opened stream, and the
                    // same count is returned; if available() reports 2048, a 2048-byte array is
                    // filled and the caller gets 2048.
                    int flen = blobStream.available();
                    byte[] blob = new byte[flen];
                    blobStream.read(blob, 0, flen);
                    blobStream.close();
                    ((ObjectVar)argv[1]).setId(blob);
                    return Factory.getNumLiteral(flen, 10, 0, false);
                } catch (IOException e) {
                }
            }
            break;
        case PUT_BLOB_INTO_FILE:
        {
            Object obj;
            // Writing needs a third argument naming the file and a handle whose id already holds a
            // byte array; otherwise the switch breaks and 0 is returned.
            if (argv.length > 2 
                    && (obj = ((ObjectVar)argv[1]).getId()) 
                        instanceof byte[]) {
                try {
                    java.io.File blobFile = 
                        File.get(argv[2].toString().trim());
                    // Any existing file is deleted first so that createNewFile can create it
                    // afresh; if createNewFile still reports false, nothing is written and the
                    // method returns 0.
                    blobFile.delete();
                    if (!blobFile.createNewFile()) {
                        break;
                    }
                    FileOutputStream blobStream = 
                        new FileOutputStream(blobFile);
                    int flen = ((byte[])obj).length;
                    blobStream.write((byte[])obj, 0, flen);
                    blobStream.close();
                    ((ObjectVar)argv[1]).setId(obj);
                    return Factory.getNumLiteral(flen, 10, 0, false);
                } catch (IOException e) {
                }
            }
            break;
        }
        case FREE_BLOB_HANDLE:
        {
            Object obj;
            if (argv.length > 1 
                    && (obj = ((ObjectVar)argv[1]).getId()) 
                        instanceof byte[]) {
                // The array length is captured before free() so it can still be reported
                // afterwards; a handle whose id is not a byte array is left untouched and yields
                // 0.
                int flen = ((byte[])obj).length;
                ((ObjectVar)argv[1]).free();
                return Factory.getNumLiteral(flen, 10, 0, false);
            }
            break;
        }
        }
        // Reached on an unknown code, an unmet precondition, a refused createNewFile or an
        // IOException caught above, and the caller receives the same 0 in each case.
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Close a cursor
     */
	public static NumericVar CLOSE_HNDL(Object[] argv) {
	    // ‘CLOSE_HNDL’
	    CobolVar SQLCA = null;
	    ObjectVar HNDL = null;
	    Object OWNER = null;
	    
	    if (argv != null) {
	    	// SQLCA is at index 0, HNDL at 1 and OWNER at 2; this closeCursor overload takes the
	    	// handle variable, whereas CLOSE passes a cursor name instead.
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		OWNER = argv[2];
	    	case 1:
	    	    HNDL = (ObjectVar)argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	        EsqlRuntime.get().closeCursor(SQLCA, HNDL, OWNER);
	    }
	    
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	/**
	 * Closes a cursor by name. Index 0 is SQLCA and index 1 the name; index 2 is never read, and
	 * OWNER comes from index 3 only when four or more entries are passed, so a three-entry call
	 * lands in case 2 and leaves OWNER null.
	 */
	public static NumericVar CLOSE(Object[] argv) {
	    // ‘CLOSE’ 
	    CobolVar SQLCA = null;
	    Object NAME = null;
	    Object OWNER = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		OWNER = argv[3];
	    	case 1:
	    	case 2:
	    		NAME = argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	        // NAME must be present since it is converted and trimmed without a null check;
	        // trailing padding such as in "CUR1    " is dropped and "CUR1" is passed.
	        EsqlRuntime.get().closeCursor(
                SQLCA, NAME.toString().trim(), OWNER);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	/**
	 * Any non-empty array supplies SQLCA from index 0 and the rest is ignored; an empty array
	 * still reaches commit, with SQLCA null.
	 */
	public static NumericVar COMMIT(Object[] argv) {
	    // ‘COMMIT’
	    CobolVar SQLCA = null;
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		SQLCA = (CobolVar)argv[0];
	        	break;
	    	}
	        EsqlRuntime.get().commit(SQLCA);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * To connect directly a database.
     */
	public static NumericVar CONNECT(Object[] argv) {
	    // ‘CONNECT’
	    CobolVar SQLCA = null;
	    CobolVar DSN = null;
	    CobolVar USR = null;
	    CobolVar PWD = null;
	    CobolVar CID = null;
	    CobolVar DSN_LEN = null;
	    CobolVar USR_LEN = null;
	    CobolVar PWD_LEN = null;
	    CobolVar CID_LEN = null;
	    CobolVar CONN_STRING = null;
	    
	    if (argv != null) {
	    	// SQLCA is at 0, DSN 1, DSN_LEN 2, USR 3, USR_LEN 4, PWD 5, PWD_LEN 6, CID 7, CID_LEN
	    	// 8 and CONN_STRING 9. The length fields for DSN, USR and PWD are read without null
	    	// checks below, so at least seven entries are needed; CID and CONN_STRING are
	    	// optional.
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		CONN_STRING = (CobolVar)argv[9];
	    	case 8:
	    		CID_LEN = (CobolVar)argv[8];
	    	case 7:
	            CID = (CobolVar)argv[7];
	    	case 6:
	        	PWD_LEN = (CobolVar)argv[6];
	    	case 5:
	    		PWD = (CobolVar)argv[5];
	    	case 4:
	            USR_LEN = (CobolVar)argv[4];
	    	case 3:
	            USR = (CobolVar)argv[3];
	    	case 2:
	            DSN_LEN = (CobolVar)argv[2];
	    	case 1:
	            DSN = (CobolVar)argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	    	
	    	// A connection string sets the jdbc.driver and jdbc.url environment values before
	    	// connect runs. Keys are found case-insensitively by searching an upper-cased copy and
	    	// cutting the original text at the same index, and each value runs to the next
	    	// semicolon or the end. For "DRIVER=a.B;URL=u;x" the driver becomes "a.B" and the url
	    	// "u".
	    	if(CONN_STRING!=null) {
	    		String tmp=CONN_STRING.toString();
	    		if(tmp.toUpperCase().toString().contains("DRIVER=")) {
	    			tmp=tmp.substring(tmp.toUpperCase().indexOf("DRIVER=")+7);
	    			if(tmp.contains(";"))
	    				tmp=tmp.substring(0,tmp.indexOf(";"));
					Factory.setEnv("jdbc.driver", tmp);
	        		// tmp is reset to the full string after each extraction so the next key is
	        		// searched in the whole text, not in the value just cut out.
	        		tmp=CONN_STRING.toString();
	    		}
	    		if(tmp.toUpperCase().contains("URL=")) {
	    			tmp=tmp.substring(tmp.toUpperCase().indexOf("URL=")+4);
	    			if(tmp.contains(";"))
	    				tmp=tmp.substring(0,tmp.indexOf(";"));
					Factory.setEnv("jdbc.url", tmp);
	        		tmp=CONN_STRING.toString();
	    		}
	    		// Only a string with neither key is taken whole as the url; "mydsn" sets jdbc.url
	    		// to "mydsn" and leaves jdbc.driver untouched.
	    		if(!(tmp.toUpperCase().contains("DRIVER=") || tmp.toUpperCase().contains("URL="))) {
					Factory.setEnv("jdbc.url", CONN_STRING.toString());
	    		}
	    	}

	        String dsn;
	        // A positive length keeps only that many leading characters before trimming, so DSN
	        // "SALES   XYZ" with DSN_LEN 5 becomes "SALES"; a length of zero or less trims the
	        // whole field instead. USR, PWD and CID follow the same rule.
	        if (DSN_LEN.toint() > 0) {
	            dsn = DSN.toString().substring(0, DSN_LEN.toint()).trim();
	        } else {
	            dsn = DSN.toString().trim();
	        }
	        String usr;
	        if (USR_LEN.toint() > 0) {
	            usr = USR.toString().substring(0, USR_LEN.toint()).trim();
	        } else {
	            usr = USR.toString().trim();
	        }
	        String pwd;
	        if (PWD_LEN.toint() > 0) {
	            pwd = PWD.toString().substring(0, PWD_LEN.toint()).trim();
	        } else {
	            pwd = PWD.toString().trim();
	        }
	        // CID may be omitted by the caller
	        String cid;
	        // An omitted CID yields the connection id "DEFAULT"; a CID that is supplied also needs
	        // CID_LEN at index 8, since its toint() is read.
	        if (CID != null) {
	            if (CID_LEN.toint() > 0) {
	                cid = CID.toString().substring(0, CID_LEN.toint()).trim();
	            } else {
	                cid = CID.toString().trim();
	            }
	        } else {
	            cid = "DEFAULT";
	        }
	        
	        EsqlRuntime.get().connect(SQLCA, dsn, usr, pwd, cid);
	    }	    
	    
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	/**
	 * Declares a cursor and returns the runtime's id as a numeric literal, or 0 when argv is null.
	 * Indices 2 and 4 are skipped: SQLCA is at 0, NAME 1, PREP 3, HOLD 5, OWNER 6 and withReturn
	 * 7. withReturn starts as Integer 0 when it is not passed.
	 */
	public static NumericVar DECLARE(Object[] argv) {
	    // ‘DECLARE’ 
        long objId = 0;
	    CobolVar SQLCA = null;
	    Object NAME = null;
	    Object PREP = null;
	    Object HOLD = null;
	    Object OWNER = null;
        Object withReturn = 0;

	    if (argv != null) {
	    	switch (argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		withReturn = argv[7];
	    	case 6:
	    		OWNER = argv[6];
	    	case 5:
	    		HOLD = argv[5];
	    	case 4:
	    	case 3:
	    		PREP = argv[3];
	    	case 2:
	    	case 1:
	    		NAME = argv[1];
	    	case 0:
	    		SQLCA = (CobolVar) argv[0];
	    		break;
	    	}
	        // A missing NAME is passed as null rather than converted, so only a name that is
	        // present gets trimmed.
	        objId = EsqlRuntime.get().declare(SQLCA, NAME == null ? null : 
	            NAME.toString().trim(), PREP, HOLD, OWNER, withReturn);
	    }
	    return Factory.getNumLiteral(objId, 18, 0, false);
	}

	/**
	 * Works like DECLARE but carries query text at index 3 and two more trailing slots, SENSITIVE
	 * at 7 and withReturn at 8. The false argument given to declareStmt is what separates it from
	 * DECLARE_UPDT, which passes true.
	 */
	public static NumericVar DECLARE_STMT(Object[] argv) {
	    // ‘DECLARE_STMT’
        long objId = 0;
	    CobolVar SQLCA = null;
	    Object NAME = null;
	    Object QUERY = null;
	    Object HOLD = null;
	    Object OWNER = null;
	    // SENSITIVE starts as the text "-1" and is later parsed with Integer.parseInt, so anything
	    // passed at index 7 must print as a plain integer.
	    Object SENSITIVE = "-1";
        Object withReturn = 0;
	   
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		withReturn = argv[8];
	    	case 7:
	    		SENSITIVE = argv[7];
	    	case 6:            
	            OWNER = argv[6];
	    	case 5:
	    		HOLD = argv[5];
	    	case 4:
	    	case 3:
	    		QUERY = argv[3];
	    	case 2:
	    	case 1:
	    		NAME = argv[1];
	    	case 0:
	    		SQLCA = (CobolVar)argv[0];
	    		break;
	    	}
	        // QUERY must be present because it is trimmed without a null check, while a missing
	        // NAME travels as null.
	        objId = EsqlRuntime.get().declareStmt(SQLCA, 
	            NAME == null ? null : NAME.toString().trim(), 
	            QUERY.toString().trim(), HOLD, OWNER, false, 
	            Integer.parseInt(SENSITIVE.toString()), withReturn);
	    }
	    return Factory.getNumLiteral(objId, 18, 0, false);
	}

	/**
	 * Uses the same slots as DECLARE_UPDT (SQLCA 0, NAME 1, query 3, HOLD 5, OWNER 6) but calls
	 * declareStmtOracle, which takes no update flag, sensitivity or return option.
	 */
	public static NumericVar DECLARE_STMT_ORA(Object[] argv) {
	    // ‘DECLARE_STMT_ORA’
        long objId = 0;
	    CobolVar SQLCA = null;
	    Object NAME = null;
	    Object QUERY = null;
	    Object HOLD = null;
	    Object OWNER = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		OWNER = argv[6];
	    	case 5:
	    		HOLD = argv[5];
	    	case 4:
	    	case 3:
	    		QUERY = argv[3];
	    	case 2:
	    	case 1:
	    		NAME = argv[1];
	    	case 0:
	    		SQLCA = (CobolVar)argv[0];
	    		break;
	    	}
	        objId = EsqlRuntime.get().declareStmtOracle(SQLCA, 
	            NAME == null ? null : NAME.toString().trim(), 
	            QUERY.toString().trim(), HOLD, OWNER);
	    }
	    return Factory.getNumLiteral(objId, 18, 0, false);
	}

    /**
     * Calls the declareStmt overload without sensitivity and return arguments and passes true
     * where DECLARE_STMT passes false; index 7 and beyond are ignored.
     */
    public static NumericVar DECLARE_UPDT(Object[] argv) {
        // ‘DECLARE_UPDT’
        long objId = 0;
        CobolVar SQLCA = null;
        Object NAME = null;
        Object QUERY = null;
        Object HOLD = null;
        Object OWNER = null;

        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		OWNER = argv[6];
        	case 5:
        	    HOLD =  argv[5];
        	case 4:
        	case 3:
        		QUERY = argv[3];
        	case 2:
        	case 1:
        		NAME = argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0];
        		break;
        	}

            objId = EsqlRuntime.get().declareStmt(SQLCA, 
                NAME == null ? null : NAME.toString().trim(), 
                QUERY.toString().trim(), HOLD, OWNER, true);
        }

        return Factory.getNumLiteral(objId, 18, 0, false);
    }

	/**
	 * Picks one of three disconnect forms. A CID that is non-blank after trimming names a single
	 * connection; otherwise a missing ALL flag selects the SQLCA-only form; otherwise ALL is
	 * reduced to a boolean, so 1 or -1 gives true and 0 gives false.
	 */
	public static NumericVar DISCONNECT(Object[] argv) {
	    // ‘DISCONNECT’
	    CobolVar SQLCA = null;
	    CobolVar CID = null;
	    NumericVar ALL = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		CID = (CobolVar)argv[2];
	    	case 1:
	    		ALL = (NumericVar)argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	
	        String connId;
	        // connId is assigned inside the condition, so it holds the trimmed id only on this
	        // first branch; a CID made only of spaces falls through to the ALL checks.
	        if (CID != null && (connId = CID.toString().trim()).length() != 0) {
	            EsqlRuntime.get().disconnect(SQLCA, connId);
	        } else if (ALL == null) {
	            EsqlRuntime.get().disconnect(SQLCA);
	        } else {
	            EsqlRuntime.get().disconnect(SQLCA, ALL.toint() != 0);
	        }
	    }

	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	/**
	 * Runs the statement held by HNDL at index 1, with SQLCA at index 0; with a single entry HNDL
	 * stays null and is passed along as null.
	 */
	public static NumericVar EXECUTE(Object[] argv) {
	    // ‘EXECUTE’ 
	    CobolVar SQLCA = null;
	    ObjectVar HNDL = null;
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		HNDL = (ObjectVar)argv[1];
	    	case 0:
	    		SQLCA = (CobolVar)argv[0];
	    		break;
	    	}
	        EsqlRuntime.get().execute(SQLCA, HNDL);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	/**
	 * Unpacks exactly as EXECUTE and forwards to executeOracle.
	 */
	public static NumericVar EXECUTE_ORA(Object[] argv) {
	    // ‘EXECUTE_ORA’
	    CobolVar SQLCA = null;
	    ObjectVar HNDL = null;
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		HNDL = (ObjectVar)argv[1];
	    	case 0:
	    		SQLCA = (CobolVar)argv[0];
	    		break;
	    	}
	        EsqlRuntime.get().executeOracle(SQLCA, HNDL);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	public static NumericVar EXECUTE_IMMEDIATE(Object[] argv) {
	    // ‘EXECUTE_IMMEDIATE’
	    CobolVar SQLCA = null;
	    CobolVar QUERY = null;
	    boolean isHostVar = false;

	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		isHostVar = argv[2] != null ? (Boolean)argv[2] : false;
	    	case 1:
	    		QUERY = (CobolVar)argv[1];
	    	case 0:
	    	    SQLCA = (CobolVar)argv[0];
	    	    break;
	    	}
	    	// changeQuery receives the variable before its text is read, so any rewrite it makes
	    	// to QUERY is what executeImmediate gets; isQueryToChange is checked on every call.
	    	if (EsqlRuntime.get().isQueryToChange()) {
	    		EsqlRuntime.get().changeQuery(QUERY);
	    	}
	        // QUERY at index 1 must be present since its text is trimmed without a null check.
	        EsqlRuntime.get().executeImmediate(SQLCA, QUERY.toString().trim());
	    }

	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Uses the same two slots as EXECUTE and forwards to executeQuery.
     */
    public static NumericVar EXECUTE_QUERY(Object[] argv) {
        // ‘EXECUTE_QUERY’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().executeQuery(SQLCA, HNDL);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * SQLCA is at 0, the prepared statement name at 1, the into-descriptor at 2, the
     * using-descriptor at 3 and OWNER at 4. The casts require a String at index 1 and a CobolVar
     * at index 4.
     */
    public static NumericVar EXECUTE_DESCRIPTOR_DB2(Object[] argv) {
        // ‘EXECUTE_DESCRIPTOR_DB2’
        CobolVar SQLCA = null;
        CobolVar descrInto = null;
        CobolVar descrUsing = null;
        String prepName = null;
        Object OWNER = null;

        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
                OWNER = (CobolVar)argv[4];
        	case 3:
        		descrUsing = (CobolVar)argv[3]; 
        	case 2:
                descrInto = (CobolVar)argv[2]; 
        	case 1:
        	    prepName = (String)argv[1]; 
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().executeDescriptorDb2(SQLCA, prepName, 
                        descrInto, descrUsing, OWNER); 
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Uses two slots and forwards the handle at index 1 to closePreparedStatement.
     */
    public static NumericVar CLOSEPREPARED_STAT(Object[] argv) {
        // ‘CLOSEPREPARED_STAT’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0];
        		break;
        	}
            EsqlRuntime.get().closePreparedStatement(SQLCA, HNDL);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

	/**
	 * SQLCA is at 0, HNDL 1, TYPE 2 and OWNER 3; TYPE's integer() is read without a null check, so
	 * at least three entries are required.
	 */
	public static NumericVar FETCH_INTO(Object[] argv) {
	    // ‘FETCH_INTO’
	    CobolVar SQLCA = null;
	    ObjectVar HNDL = null;
	    NumericVar TYPE = null;
	    Object OWNER = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		OWNER = argv[3];
	    	case 2:
	            TYPE = (NumericVar)argv[2];
	    	case 1:
	    		HNDL = (ObjectVar)argv[1];
	    	case 0:
	    		SQLCA = (CobolVar)argv[0]; 
	    		break;
	    	}

	        EsqlRuntime.get().fetchInto(SQLCA, HNDL, TYPE.integer(), OWNER);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Positions a rowset. start at index 2 is converted with integer(), and absolute at index 3 is
     * unboxed from a Boolean, staying false when only three entries are passed.
     */
    public static NumericVar ROWSET_STARTING(Object[] argv) {
        // ‘ROWSET_STARTING’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        NumericVar start = null;
        boolean absolute = false;
        
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		absolute = (Boolean)argv[3];
        	case 2:
        		start = (NumericVar)argv[2];
        	case 1:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0];
        		break;
        	}
            EsqlRuntime.get().startRowset(SQLCA, HNDL, 
                start.integer(), absolute);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * SQLCA is at 0, HNDL 1, descriptor 2 and TYPE 3; because TYPE occupies the last slot and is
     * dereferenced, all four entries are needed.
     */
    public static NumericVar FETCH_DESCRIPTOR(Object[] argv) {
        // ‘FETCH_DESCRIPTOR’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        CobolVar descrVar = null;
        NumericVar TYPE = null;
        
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		TYPE = (NumericVar)argv[3];
        	case 2:
        		descrVar = (CobolVar)argv[2]; 
        	case 1:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0]; 
        		break;
        	}
            EsqlRuntime.get().fetchDescr(SQLCA, HNDL, descrVar, TYPE.integer());
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Uses the same four slots as FETCH_DESCRIPTOR and forwards to fetchDescrDb2.
     */
    public static NumericVar FETCH_DESCRIPTOR_DB2(Object[] argv) {
        // ‘FETCH_DESCRIPTOR_DB2’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        CobolVar descrVar = null;
        NumericVar TYPE = null;
        
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		TYPE = (NumericVar)argv[3];
        	case 2:
        		descrVar = (CobolVar)argv[2]; 
        	case 1:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0]; 
        		break;
        	}
            EsqlRuntime.get().fetchDescrDb2(SQLCA, HNDL, descrVar, TYPE.integer());
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

	/**
	 * Uses the same slots as FETCH_INTO and forwards to fetch; at least three entries are needed
	 * for TYPE.
	 */
	public static NumericVar FETCH(Object[] argv) {
	    // ‘FETCH’
	    CobolVar SQLCA = null;
	    ObjectVar HNDL = null;
	    NumericVar TYPE = null;
	    Object OWNER = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		OWNER = argv[3];
	    	case 2:
	            TYPE = (NumericVar)argv[2];
	    	case 1:
	    		HNDL = (ObjectVar)argv[1];
	    	case 0:
	    		SQLCA = (CobolVar)argv[0]; 
	    		break;
	    	}

	        EsqlRuntime.get().fetch(SQLCA, HNDL, TYPE.integer(), OWNER);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Uses the same slots as FETCH and forwards to fetchDb2.
     */
    public static NumericVar FETCH_DB2(Object[] argv) {
        // ‘FETCH_DB2’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        NumericVar TYPE = null;
        Object OWNER = null;
        
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		OWNER = argv[3];
        	case 2:
                TYPE = (NumericVar)argv[2];
        	case 1:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0];
        		break;
        	}
            EsqlRuntime.get().fetchDb2(SQLCA, HNDL, TYPE.integer(), OWNER);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Any non-empty array supplies the handle from index 0; unlike most methods here there is no
     * SQLCA slot.
     */
    public static NumericVar FREE(Object[] argv) {
        // ‘FREE’
        ObjectVar HNDL = null;
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    HNDL = (ObjectVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().free(HNDL);
        }

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Looks up a cursor's handle by name and stores it into the NumericVar at index 2, while the
     * returned literal is always 0. NAME comes from index 0, index 1 is never read, and OWNER is
     * taken from index 3 when four or more entries are passed.
     */
    public static NumericVar GETCURSORHANDLE(Object[] argv) {
        // ‘GETCURSORHANDLE’
        NumericVar HNDL = null;
        Object NAME = null;
        Object OWNER = null;

        if (argv != null) {
            switch (argv.length - 1) {
            case -1:
                break;
            default:
                OWNER = argv[3];
            case 2:
                HNDL = (NumericVar) argv[2];
            case 1:
            case 0:
                NAME = argv[0];
                break;
            }
        	// HNDL must be present, since the result is written into it rather than returned; the
        	// name is trimmed before the lookup.
        	HNDL.set(EsqlRuntime.get().getCursorHandle(NAME.toString().trim(), OWNER));
        }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Uses two slots and forwards the cursor handle at index 1 to open.
     */
    public static NumericVar OPEN(Object[] argv) {
        // ‘OPEN’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().open(SQLCA, HNDL);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * SQLCA is at 0, the cursor name at 1 as a String, HNDL 2, descriptor 3 and OWNER 4, and
     * openDescr receives both the name and the handle.
     */
    public static NumericVar OPEN_DESCRIPTOR(Object[] argv) {
        // ‘OPEN_DESCRIPTOR’
        CobolVar descriptorVar = null;
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        String CUR_NAME = null;
        Object OWNER = null;

        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        		OWNER = argv[4];
        	case 3:
        		descriptorVar = (CobolVar)argv[3];
        	case 2:
        	    HNDL = (ObjectVar)argv[2];
        	case 1:
        	    CUR_NAME = (String)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().openDescr(SQLCA, CUR_NAME, HNDL, descriptorVar, OWNER);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Uses two slots and forwards the handle at index 1 to openRowset.
     */
    public static NumericVar OPEN_ROWSET(Object[] argv) {
        // ‘OPEN_ROWSET’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().openRowset(SQLCA, HNDL);
        }

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * SQLCA is at 0, HNDL 1 and descriptor 2; there is no cursor name or OWNER slot, and the
     * values go to openDescrDb2.
     */
    public static NumericVar OPEN_DESCRIPTOR_DB2(Object[] argv) {
        // ‘OPEN_DESCRIPTOR_DB2’
        CobolVar descriptorVar = null;
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
	    
        if (argv != null) {
        	switch (argv.length - 1) {
        	case -1:
        		break;
        	default:
        		descriptorVar = (CobolVar)argv[2];
        	case 1:
        		HNDL = (ObjectVar)argv[1];
        	case 0:
        		SQLCA = (CobolVar)argv[0];
        		break;
        	}
        	EsqlRuntime.get().openDescrDb2(SQLCA, HNDL, descriptorVar);
        }
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Prepares the statement text held in the variable at index 3 under the name at index 1. STAT
     * sits in the last slot and is trimmed without a null check, so four entries are needed.
     */
    public static NumericVar PREPARE(Object[] argv) {
        // PREPARE
	    CobolVar SQLCA = null;
	    Object NAME = "";
	    CobolVar STAT = null;
	    boolean isHostVar = false;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		STAT = (CobolVar)argv[3];
	    	case 2:
	            isHostVar = argv[2] != null ? (Boolean)argv[2] : false;
	    	case 1:
	    	    NAME = argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	    	
	        // As in EXECUTE_IMMEDIATE, changeQuery sees the variable before its text is taken, so
	        // the prepared text reflects any rewrite it makes.
	        if (EsqlRuntime.get().isQueryToChange()) {
	        	EsqlRuntime.get().changeQuery(STAT);
	        }
	
	        EsqlRuntime.get().prepare(SQLCA, NAME, STAT.toString().trim());
	    }
	    
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

	/**
	 * Indices 2 and 4 are skipped: SQLCA is at 0, NAME 1, statement 3 and SQLDA 5. NAME and STAT
	 * start as empty strings, so a short array still trims without failing, and SQLDA stays null
	 * below six entries.
	 */
	public static NumericVar PREPARE_DB2_SQLDA(Object[] argv) {
	    // ‘PREPARE_DB2_SQLDA’
	    CobolVar SQLCA = null;
	    CobolVar SQLDA = null;
	    Object NAME = "";
	    Object STAT = "";
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		SQLDA = (CobolVar)argv[5];
	    	case 4:
	    	case 3:
	    		STAT = argv[3];
	    	case 2:
			case 1:
	    	    NAME = argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	    	
	    	EsqlRuntime.get().prepareDb2Into(SQLCA, NAME, STAT.toString().trim(), SQLDA);
	    }
	    
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}	

	/**
	 * SQLCA is at 0, a Boolean selectList flag at 1 that stays true when absent, a prepared
	 * statement name at 2 as a String that stays "" when absent, and the target variable at 3.
	 */
	public static NumericVar DESCRIBE(Object[] argv) {
	    // ‘DESCRIBE’
	    CobolVar SQLCA = null;
	    boolean selectList = true;
	    String prepStat = "";
	    CobolVar intoVar = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    	    intoVar = (CobolVar)argv[3];
	    	case 2:
	    	    prepStat = (String)argv[2];
	    	case 1:
	    	    selectList = (Boolean)argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}

	    	EsqlRuntime.get().describe(SQLCA, selectList, prepStat, intoVar);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}	

	/**
	 * Uses the same slots as DESCRIBE, except that index 1 is a String descrType that stays null
	 * when absent.
	 */
	public static NumericVar DESCRIBE_DB2(Object[] argv) {
	    // ‘DESCRIBE_DB2’
	    CobolVar SQLCA = null;
	    String descrType = null;
	    String prepStat = "";
	    CobolVar intoVar = null;
	    
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    	    intoVar = (CobolVar)argv[3];
	    	case 2:
	    	    prepStat = (String)argv[2];
	    	case 1:
	    	    descrType = (String)argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	
	    	EsqlRuntime.get().describeDb2(SQLCA, descrType, prepStat, intoVar);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}	

    /**
     * Returns early on a null array instead of wrapping the work in an if. SQLCA is at 0, HNDL 1,
     * FROMVAR 2, NAME 3 and STAT 4; NAME and STAT start as empty strings, so an array too short to
     * reach them still trims and hands "" to prepareQuery.
     */
    public static NumericVar PREPARE_QUERY(Object[] argv) {
        // ‘PREPARE_QUERY’
        CobolVar SQLCA = null;
        ObjectVar HNDL = null;
        CobolVar FROMVAR = null;
        Object NAME = "";
        Object STAT = "";
        
        if (argv == null) {
            return Factory.getNumLiteral(0L, 1, 0, false);
        }
        
        switch(argv.length - 1) {
        case -1:
            break;
        default:
            STAT = argv[4];
        case 3:
            NAME = argv[3];
        case 2:
            FROMVAR = (CobolVar)argv[2];
        case 1:
            HNDL = (ObjectVar)argv[1];
        case 0:
            SQLCA = (CobolVar)argv[0];
            break;
        }
        
        // Statement text precedes the name in this call, the reverse of their positions in argv.
        EsqlRuntime.get().prepareQuery(SQLCA, HNDL, FROMVAR, 
            STAT.toString().trim(), NAME.toString().trim());
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

	/**
	 * Calls a procedure whose text is at index 1. Index 2 is never read, and every entry from
	 * index 3 on is copied in order into args. A five-entry array gives args = {argv[3], argv[4]},
	 * and with three or fewer entries args stays null.
	 */
	public static NumericVar PROCEDURE(Object[] argv) {
	    // ‘PROCEDURE’
	    CobolVar SQLCA = null;
	    Object QUERY = null;
	    Object[] args = null;

	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    	    QUERY = argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	    	if (argv.length > 3) {
	            args = new Object[argv.length - 3];
	    		for (int i = 3; i < argv.length; i++) {
	                args[i - 3] = argv[i];
	            }
	        }
	        EsqlRuntime.get().procedure(SQLCA, QUERY.toString().trim(), args);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}
	
	/**
	 * The values at 1 and 3 are unboxed from Integer and the String at 2 is trimmed, so NAME must
	 * be present; NEWTYPE at 4 is passed as is, or null when absent.
	 */
	public static NumericVar CREATETYPE(Object[] argv) {
	    // ‘CREATETYPE’
	    CobolVar SQLCA = null;
	    int ORD = -1;
	    String NAME = null;
	    int TYPE = -1;
	    Object NEWTYPE = null;
	    CobolVar[] args = null;

	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    		NEWTYPE = argv[4];
	    	case 3:
	            TYPE = (Integer)argv[3];
	    	case 2:
	        	NAME = (String)argv[2];
	    	case 1:
	    	    ORD = (Integer)argv[1];
	    	case 0:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	    	
	        EsqlRuntime.get().createType(SQLCA, ORD, NAME.trim(), TYPE, NEWTYPE);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}
	
	/**
	 * Any non-empty array supplies SQLCA from index 0; an empty array still reaches rollback, with
	 * SQLCA null.
	 */
	public static NumericVar ROLLBACK(Object[] argv) {
	    // ‘ROLLBACK’
	    CobolVar SQLCA = null;
	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	            SQLCA = (CobolVar)argv[0];
	            break;
	    	}
	        EsqlRuntime.get().rollback(SQLCA);
	    }
	    return Factory.getNumLiteral(0L, 1, 0, false);
	}
	
	/**
	 * Switches to the connection id at index 1 after trimming it; CID must be passed, since it is
	 * read without a null check.
	 */
	public static NumericVar SET_CONNECTION(Object[] argv) {
	    // ‘SET_CONNECTION’
	    CobolVar SQLCA = null;
	    CobolVar CID = null;

	    if (argv != null) {
	    	switch(argv.length - 1) {
	    	case -1:
	    		break;
	    	default:
	    	    CID = (CobolVar)argv[1];
	    	case 0:
	    	    SQLCA = (CobolVar)argv[0];
	    	    break;
	    	}
	
	        EsqlRuntime.get().setConnection(SQLCA, CID.toString().trim());
	    }

	    return Factory.getNumLiteral(0L, 1, 0, false);
	}

    /**
     * Set the value of a parameter.
     * CALL "SET_PARAM" USING HNDL
     *                        VALUE
     *                        TYPE
     *                        ORDER
     *                        LEN
     *                        DEC
     *                        MODE
     */
    public static NumericVar SET_PARAM(Object[] argv) {
        // ‘SET_PARAM’
        short SQLTYPE = -1;
        ObjectVar HNDL = null;
        CobolVar VALUE = null;
        NumericVar TYPE = null;
        NumericVar ORDER = null;
        NumericVar LEN = null;
        NumericVar DEC = null;
        NumericVar IND = null;
        String MODE = null;
        Object OWNER = null;
        
        if (argv != null) {
        	// HNDL is at 0, VALUE 1, TYPE 2, ORDER 3, LEN 4, DEC 5, IND 6, MODE 7, OWNER 8 and
        	// SQLTYPE 9; TYPE and ORDER are dereferenced below, so at least four entries are
        	// needed.
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    // SQLTYPE must arrive as a Short, and null or a shorter array leaves it at -1.
        	    // MODE is converted to its string form and stays null when absent.
        	    SQLTYPE = argv[9] != null ? (Short)argv[9] : (short)-1;
        	case 8:
                OWNER = argv[8];
        	case 7:
        	    MODE = argv[7] != null ? argv[7].toString() : null;
        	case 6:
        	    IND = (NumericVar)argv[6];
        	case 5:
        	    DEC = (NumericVar)argv[5];
        	case 4:
        	    LEN = (NumericVar)argv[4];
        	case 3:
        	    ORDER = (NumericVar)argv[3];
        	case 2:
        	    TYPE = (NumericVar)argv[2];
        	case 1:
        	    VALUE = (CobolVar)argv[1];
        	case 0:
        	    HNDL = (ObjectVar)argv[0];
        	    break;
        	}
	        EsqlRuntime.get().setParam(HNDL, VALUE, TYPE.integer(),
	            ORDER.integer(), IND, LEN, MODE, OWNER, SQLTYPE);
        }
        
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Uses the same slots as SET_PARAM up to MODE at 7, but SQLTYPE moves to index 8 and there is
     * no OWNER slot; the values go to setParamOra.
     */
    public static NumericVar SET_PARAM_ORA(Object[] argv) {
    	// ‘SET_PARAM_ORA’
	    short SQLTYPE = -1;
        ObjectVar HNDL = null;
        CobolVar VALUE = null;
        NumericVar TYPE = null;
        NumericVar ORDER = null;
        NumericVar LEN = null;
        NumericVar DEC = null;
        NumericVar IND = null;
        String MODE = null;
        
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    SQLTYPE = argv[8] != null ? (Short)argv[8] : (short)-1;
        	case 7:
        	    MODE = argv[7] != null ? argv[7].toString() : null;
        	case 6:
        	    IND = (NumericVar)argv[6];
        	case 5:
        	    DEC = (NumericVar)argv[5];
        	case 4:
        	    LEN = (NumericVar)argv[4];
        	case 3:
        	    ORDER = (NumericVar)argv[3];
        	case 2:
        	    TYPE = (NumericVar)argv[2];
        	case 1:
        	    VALUE = (CobolVar)argv[1];
        	case 0:
        	    HNDL = (ObjectVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().setParamOra(HNDL, VALUE, TYPE.integer(),
                    ORDER.integer(), IND, LEN, MODE, SQLTYPE);
        }
        
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Unpacks exactly as SET_PARAM_ORA, with SQLTYPE at index 8, and forwards to setParamQ.
     */
    public static NumericVar SET_PARAMQ(Object[] argv) {
    	// ‘SET_PARAMQ’
	    short SQLTYPE = -1;
        ObjectVar HNDL = null;
        CobolVar VALUE = null;
        NumericVar TYPE = null;
        NumericVar ORDER = null;
        NumericVar LEN = null;
        NumericVar DEC = null;
        NumericVar IND = null;
        String MODE = null;
        
        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    SQLTYPE = argv[8] != null ? (Short)argv[8] : (short)-1;
        	case 7:
        	    MODE = argv[7] != null ? argv[7].toString() : null;
        	case 6:
        	    IND = (NumericVar)argv[6];
        	case 5:
        	    DEC = (NumericVar)argv[5];
        	case 4:
        	    LEN = (NumericVar)argv[4];
        	case 3:
        	    ORDER = (NumericVar)argv[3];
        	case 2:
        	    TYPE = (NumericVar)argv[2];
        	case 1:
        	    VALUE = (CobolVar)argv[1];
        	case 0:
        	    HNDL = (ObjectVar)argv[0];
        	    break;
        	}
            EsqlRuntime.get().setParamQ(HNDL, VALUE, TYPE.integer(),
                    ORDER.integer(), IND, LEN, MODE, SQLTYPE);
        }
        
        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Update column
     *      CALL "RS_UPDATE_COL" USING HNDL
     *                     NAME
     *                     VALUE
     *                     TYPE
     *                     ORDER
     *                     LEN
     *                     DEC
     */
    public static NumericVar RS_UPDATE_COL(Object[] argv) {
        // ‘RS_UPDATE_COL’
		ObjectVar HNDL = null;
		String NAME = null;
		CobolVar VALUE = null;
		NumericVar TYPE = null;
		NumericVar ORDER = null;
		NumericVar LEN = null;
		NumericVar DEC = null;
		NumericVar IND = null;
		CobolVar SQLCA = null;

        if (argv != null) {        
        	// argv[0] is SQLCA and the handle is at index 1, followed by NAME 2 as a String, VALUE
        	// 3, TYPE 4, ORDER 5, LEN 6, DEC 7 and IND 8. TYPE and ORDER are dereferenced, so at
        	// least six entries are required.
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    IND = (NumericVar)argv[8];
        	case 7:
        	    DEC = (NumericVar)argv[7];
        	case 6:
        	    LEN = (NumericVar)argv[6];
        	case 5:
        	    ORDER = (NumericVar)argv[5];
        	case 4:
        	    TYPE = (NumericVar)argv[4];
        	case 3:
        	    VALUE = (CobolVar)argv[3];
        	case 2:
        	    NAME = (String)argv[2];
        	case 1:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsUpdateCol(SQLCA, HNDL, NAME, VALUE,
					TYPE.integer(), ORDER.integer(), IND, LEN);
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Uses the same nine slots as RS_UPDATE_COL and forwards to rsUpdColRowset.
     */
    public static NumericVar RS_UPDATE_COL_ROWSET(Object[] argv) {
        // ‘RS_UPDATE_COL_ROWSET’
		ObjectVar HNDL = null;
		String NAME = null;
		CobolVar VALUE = null;
		NumericVar TYPE = null;
		NumericVar ORDER = null;
		NumericVar LEN = null;
		NumericVar DEC = null;
		NumericVar IND = null;
		CobolVar SQLCA = null;

		if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    IND = (NumericVar)argv[8];
        	case 7:
        	    DEC = (NumericVar)argv[7];
        	case 6:
        	    LEN = (NumericVar)argv[6];
        	case 5:
        	    ORDER = (NumericVar)argv[5];
        	case 4:
        	    TYPE = (NumericVar)argv[4];
        	case 3:
        	    VALUE = (CobolVar)argv[3];
        	case 2:
        	    NAME = (String)argv[2];
        	case 1:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsUpdColRowset(SQLCA, HNDL, NAME, VALUE,
					TYPE.integer(), ORDER.integer(), IND, LEN);
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Works like RS_UPDATE_COL, except that index 3 holds a String selReg in place of a value
     * variable.
     */
    public static NumericVar RS_UPDATE_COL_DB2REG(Object[] argv) {
        // ‘RS_UPDATE_COL_DB2REG’
		ObjectVar HNDL = null;
		String NAME = null;
		String selReg = null;
		NumericVar TYPE = null;
		NumericVar ORDER = null;
		NumericVar LEN = null;
		NumericVar DEC = null;
		NumericVar IND = null;
		CobolVar SQLCA = null;

        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    IND = (NumericVar)argv[8];
        	case 7:
        	    DEC = (NumericVar)argv[7];
        	case 6:
        	    LEN = (NumericVar)argv[6];
        	case 5:
        	    ORDER = (NumericVar)argv[5];
        	case 4:
        	    TYPE = (NumericVar)argv[4];
        	case 3:
        	    selReg = (String)argv[3];
        	case 2:
        	    NAME = (String)argv[2];
        	case 1:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsUpdateColDb2Reg(SQLCA, HNDL, NAME, selReg,
					TYPE.integer(), ORDER.integer(), IND, LEN);
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Update current row.  
     *      CALL "RS_UPDATE_ROW" USING HNDL
     */
    public static NumericVar RS_UPDATE_ROW(Object[] argv) {
        // ‘RS_UPDATE_ROW’
		ObjectVar HNDL = null;
		CobolVar SQLCA = null;

        if (argv != null) {
        	// SQLCA is at 0 and HNDL at 1; entries beyond these are ignored.
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsUpdateRow(SQLCA, HNDL);
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Adds a row number at index 2, read with integer(), so three entries are needed.
     */
    public static NumericVar RS_UPDATE_ROW_ROWSET(Object[] argv) {
        // ‘RS_UPDATE_ROW_ROWSET’
		ObjectVar HNDL = null;
		CobolVar SQLCA = null;
		NumericVar row = null;

        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    row = (NumericVar)argv[2];
        	case 1:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsUpdateRowset(SQLCA, HNDL, row.integer());
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Update current column to the null value.
     *      CALL "RS_UPDATE_NULL" USING HNDL
     *                       NAME
     */
    public static NumericVar RS_UPDATE_NULL(Object[] argv) {
        // ‘RS_UPDATE_NULL’
		String NAME = null;
		ObjectVar HNDL = null;
		CobolVar SQLCA = null;

        if (argv != null) {
        	// SQLCA is at 0, HNDL 1 and the column NAME at 2 as a String; with fewer than three
        	// entries NAME stays null and is passed as null.
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    NAME = (String)argv[2];
        	case 1:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0]; 
        	    break;
        	}

			EsqlRuntime.get().rsUpdateNull(SQLCA, HNDL, NAME);
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Delete current row.  
     *      CALL "RS_DELETE_ROW" USING HNDL 
     */
    public static NumericVar RS_DELETE_ROW(Object[] argv) {
        // ‘RS_DELETE_ROW’
		ObjectVar HNDL = null;
		CobolVar SQLCA = null;

        if (argv != null) {
        	// Uses the same two slots as RS_UPDATE_ROW and forwards to rsDeleteRow.
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsDeleteRow(SQLCA, HNDL);
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * The row count at index 2 is read with integer(), so all three entries are needed.
     */
    public static NumericVar RS_DELETE_ROWSET(Object[] argv) {
        // ‘RS_DELETE_ROWSET’
		ObjectVar HNDL = null;
		CobolVar SQLCA = null;
		NumericVar rows = null;

        if (argv != null) {
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    rows = (NumericVar)argv[2];
        	case 1:
        	    HNDL = (ObjectVar)argv[1];
        	case 0:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}

			EsqlRuntime.get().rsDeleteRowset(SQLCA, HNDL, rows.integer());
		}

        return Factory.getNumLiteral(0L, 1, 0, false);
    }

    /**
     * Returns the Connection that getConn gives for the SQLCA at index 0, or null for a null
     * array; an empty array still queries the runtime, with SQLCA null.
     */
    public static Connection GET_CONNECTION(Object[] argv) {
        // ‘GET_CONNECTION’
        if (argv != null) {
        	CobolVar SQLCA = null;
        	switch(argv.length - 1) {
        	case -1:
        		break;
        	default:
        	    SQLCA = (CobolVar)argv[0];
        	    break;
        	}
            return EsqlRuntime.get().getConn(SQLCA);
        }

        return null;
    }
    
    /**
     * Passes the log text straight to logSqlj without any argument unpacking.
     */
    public static void LOG_SQLJ(String strLog) {
        // ‘LOG_SQLJ’
        EsqlRuntime.get().logSqlj(strLog);
    }

	/**
	 * Reads the integer under ".esql.sqlcode.100" from Config, with 100 as the fallback argument.
	 */
	public static int getSqlcode100() {
		return Config.getProperty(".esql.sqlcode.100", 100);
	}
}
