package com.veltera.io;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.FactoryData;
import com.veltera.rts.FuzzyRegexp;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.VelteraSystem;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.rts.print.LocalSpoolPrinter;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The verbs here check the open mode and set status codes; peerOpen and peerClose are the two
 * hooks that every concrete subclass must provide.
 */
public abstract class BaseFile
    implements CobolFile, RuntimeErrorsNumbers {
	
	/**
	 * Both flags are read once, when the class loads, so later property changes do not affect
	 * them. acu_compat makes getVar follow chains of name properties. input_nolock, when true,
	 * makes an OPEN with type 1 set lockMask to 0.
	 */
	public static final boolean acu_compat = Config.getProperty(".properties.acu_compat", false);
	public static final boolean input_nolock = Config.getProperty(".file.input_nolock", true);

    protected int accessMode;
    /**
     * These exceptions are built once per file in the constructor. They carry error numbers 111
     * and 100 with operation numbers 8 and 3, the codes initOperation uses for READ KEY and WRITE;
     * atEnd carries 6, the READ NEXT code.
     */
    protected final InvalidKeyException invNoRec;
    protected final InvalidKeyException invDupl;
    protected final AtEndException atEnd;
    protected final String name; // name of the logical file
    /**
     * This is the record area; init stores the parent item when the record variable has one, so
     * the whole group is used.
     */
    private ICobolVar buffer;
    /**
     * These bounds are set once in init. A non-positive maxLen falls back to the buffer's memory
     * length, and a non-positive minLen falls back to maxRecordLen, which gives fixed-length
     * records.
     */
    private int maxRecordLen;
    private int minRecordLen;
    /**
     * These are two-character status strings, reset to "00" by init and by every initOperation;
     * setExtendedStatus pads shorter values.
     */
    private String intFileStatus;
    private String extendedStatus;
    private String statusMessage;
    private boolean optional;
    /**
     * A bit mask of how the file is open: 0 means closed, bit 1 allows reads and bit 2 allows
     * writes. REWRITE and DELETE require exactly 3. It is changed through setOpenMode and cleared
     * by close.
     */
    private int openMode = 0;
    private CobolIOException lastException;
    /**
     * The operation code of the last verb, from 1 for OPEN to 11 for DELETE FILE, with 0x100 added
     * when a read asked for a lock.
     */
    private int lastOp;

    /**
     * The OS path passed to the last peerOpen, including the probes made by exists.
     */
    private String osPath;
    private boolean closeLock;
    /**
     * Type bits from getFullPaths. The low four bits give the device kind (0 file, 1 printer, 2 to
     * 4 standard streams), 0x10 marks a '-' switch and 0x20 a '+' switch; getFileType and isBinary
     * read them back.
     */
    private int fileType;
	/**
	 * The lock flags of the last peerOpen: bit 0x100 marks MULTI, and bit 0x1000 masks record data
	 * in trace output.
	 */
	private int openLock;
	private Logger log;
	private int compressionFactor = 0;

    protected boolean lockAutomatic;
    protected boolean assignExt;
    /**
     * Holds 0 when OPEN type 1 runs with input_nolock, and -1 (all bits set) otherwise.
     */
    protected int lockMask;
    /**
     * The active WHILE LIKE condition. START clears it, so like must be called after start for the
     * condition to apply.
     */
    protected WhileLike whileLike;
    protected LocalSpoolPrinter.QPrinterAttrs printerAttrs;

    /**
     * Holds the key fields and flag bits of a WHILE LIKE test. Bit 1 asks for case-insensitive
     * matching, and bits 2 and 4 choose left, right or both-side trimming of the joined key text.
     */
    abstract static class WhileLike {
        protected ICobolVar[] key;
        protected final int flags;

        WhileLike(ICobolVar[] key, int flags) {
            this.key = key;
            this.flags = flags;
        }

        abstract boolean isLike();
    }

    /**
     * Regular-expression variant; a bad pattern throws PatternSyntaxException from the
     * constructor, which like catches.
     */
    static class WhileLikeRE
        extends WhileLike {

        private final Pattern regex;
        /**
         * Source of the leading zeros that isLike puts in front of numeric key text shorter than
         * the field length.
         */
        private final static String zeroesStr = "0000000000000000000000000000000000000000000000000000000000000000";

        WhileLikeRE(ICobolVar[] key, int flg, String rgx)
            throws PatternSyntaxException {

            super(key, flg);
            // Flag bit 1 turns on case-insensitive matching that also folds Unicode case.
            int ci = ( (flg & 1) == 1 ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
            this.regex = Pattern.compile(rgx, ci);
        }

        boolean isLike() {
            String input0, input;
            // A numeric key whose text is shorter than its length is padded on the left with
            // zeros, so the pattern sees the full field width. For example, length 5 with text
            // "42" becomes "00042".
            if (key.length == 1) {
                if (key[0] instanceof INumericVar && key[0].getLength() > key[0].
                    toString().length()) {
                    input0 = zeroesStr.substring(0,
                        key[0].getLength() -
                        key[0].toString().length()) +
                        key[0].toString();
                }
                else {
                    input0 = key[0].toString();
                }
            }
            else {
                // For a composite key, each part is padded the same way and the parts are joined
                // with no separator.
                StringBuffer sb = new StringBuffer(255);
                for (int i = 0; i < key.length; i++) {
                    if (key[i] instanceof INumericVar && key[i].getLength() >
                        key[i].toString().length()) {
                        sb.append(zeroesStr.substring(0,
                            key[i].getLength() -
                            key[i].toString().length()) +
                            key[i].toString());
                    }
                    else {
                        sb.append(key[i]);
                    }
                }
                input0 = sb.toString();
            }

            // Bits 2 and 4 select trimming: 0 keeps the text, 2 trims the left, 4 trims the right,
            // and 6 trims both sides with String.trim.
            switch (flags & 6) {
                case 0:
                    input = input0;
                    break;
                case 2:
                    input = Factory.leftTrim(input0);
                    break;
                case 4:
                    input = Factory.rightTrim(input0);
                    break;
                default:
                    input = input0.trim();
            }
            // matches requires the whole input to fit the pattern, not just part of it.
            return regex.matcher(input).matches();
        }
    }

    /**
     * Approximate variant: the key parts are joined without zero padding, and the key is accepted
     * when FuzzyRegexp reports it within maxErrs errors of the pattern.
     */
    static class WhileLikeApprox
        extends WhileLike {

        private final FuzzyRegexp fuzzyRE;
        private final int maxErrs;

        WhileLikeApprox(ICobolVar[] key, int flg, String rgx, int maxErrs)
            throws PatternSyntaxException {

            super(key, flg);
            boolean ci = ( (flg & 1) == 1);
            this.maxErrs = maxErrs;
            this.fuzzyRE = new FuzzyRegexp(rgx, ci);
        }

        boolean isLike() {
            String input0, input;
            if (key.length == 1) {
                input0 = key[0].toString();
            }
            else {
                StringBuffer sb = new StringBuffer(255);
                for (int i = 0; i < key.length; i++) {
                    sb.append(key[i].toString());
                }
                input0 = sb.toString();
            }

            switch (flags & 6) {
                case 0:
                    input = input0;
                    break;
                case 2:
                    input = Factory.leftTrim(input0);
                    break;
                case 4:
                    input = Factory.rightTrim(input0);
                    break;
                default:
                    input = input0.trim();
            }

            return fuzzyRE.isInDistance(maxErrs, input);
        }
    }

    /**
     * Per-runtime state kept in VelteraSystem under this class. It holds the cached prefix string
     * and its split form for getFilePrefix, plus the FactoryData captured at creation; that
     * object's getTdd() holds lastUsedFile and pidLock.
     */
    static class MyProperties {
        private String filePrefixDesc = "";
        private String[] filePrefixArray;
        private final FactoryData fd;

        MyProperties() {
            this.fd = Factory.getCurrent();
        }

        FactoryData getFd() {
            return fd;
        }
    }

    static class VarNotFoundException
        extends Exception {}

    /**
     * Creates the MyProperties entry on first use; later calls return the same object from
     * VelteraSystem.
     */
    private static MyProperties get() {
        MyProperties Return = (MyProperties) VelteraSystem.get(MyProperties.class);
        if (Return == null) {
            VelteraSystem.set(MyProperties.class, Return = new MyProperties());
        }

        return Return;
    }

    /**
     * Follows a chain of name properties. Each value is looked up again as ".<value>", in lower
     * case with '-' turned into '_', until no property exists or a value repeats. For example,
     * with .a=b and .b=a, getVar("a") returns "b", because the next value, a, is already in the
     * set.
     */
    private static String getVar(String v, Set founds) {
        if (v.equals("."))
            return v;
        String env = Config.getProperty(("." + v).toLowerCase().replace('-', '_'),
            null);
        if (env != null && !founds.contains(env)) {
            founds.add(env);
            return getVar(env, founds);
        } else {
            return v;
        }
    }

    /**
     * Does a single-step lookup of ".<v>", in lower case with '-' as '_', so CUST-FILE reads
     * .cust_file; it returns null when the property is absent. Only under acu_compat is the value
     * resolved further through the chain.
     */
    private static String getVar(String v) {
        if (v.equals("."))
            return v; // "." is returned unchanged
        String env = Config.getProperty(
        ("." + v).toLowerCase().replace('-', '_'), null);
        if (acu_compat && env != null) {
            HashSet founds = new HashSet();
            founds.add(v);
            founds.add(env);
            return getVar(env, founds);
        } else {
            return env;
        }
    }

    /**
     * Expands a later path component. Only a leading '$' triggers a lookup of ".<name>" in lower
     * case, without the '-' to '_' step that getVar uses. A missing variable throws in check mode;
     * otherwise the name is returned without its '$'.
     */
    private static String getItemN(String tk, boolean check)
        throws
        VarNotFoundException {
        if (tk.charAt(0) == '$') {
            tk = tk.substring(1);
            String Return = Config.getProperty("." + tk.toLowerCase(),
                (String) null);
            if (Return != null) {
                return Return;
            }
            else if (check) {
                throw new VarNotFoundException();
            }
            else {
                return tk;
            }
        }
        return tk;
    }

    /**
     * Expands the first path component through getVar with the env_naming prefix: "$X" tries
     * prefix+X and then plain X, while a bare token tries only prefix+token. When nothing is
     * found, it throws in check mode or returns the token unchanged, '$' included.
     */
    private static String getItem1(String tk, String prfx, boolean check)
        throws
        VarNotFoundException {
        String Return;
        if (tk.length() > 0 && tk.charAt(0) == '$') {
            if ( (Return = getVar(prfx + tk.substring(1))) == null)
                Return = getVar(tk.substring(1));
        }
        else {
            Return = getVar(prfx + tk);
        }
        if (Return != null) {
            return Return;
        }
        else if (check) {
            throw new VarNotFoundException();
        }
        else {
            return tk;
        }
    }

    /**
     * In the non-checking form, missing variables leave components as written, so the catch only
     * satisfies the declared exception.
     */
    public static String expandFileName(String name) {
        try {
            return expandFileName(name, false);
        }
        catch (VarNotFoundException ex) {
            return name;
        }
    }

    /**
     * Resolves an ASSIGN name through configuration. A whole-name property is used first when
     * env_naming is on, the name has a separator or file acu_compat is set, and that property is
     * non-empty. Otherwise a name with separators is expanded component by component.
     */
    private static String expandFileName(String name, boolean check)
        throws
        VarNotFoundException {

		char sep = java.io.File.separatorChar;
        String prfx = Config.getProperty(".file.env_naming_prefix",
        									".file.env_naming.prefix", "");
		if (Config.getProperty(".file.env_naming",false)
			&&(Config.getProperty(".file.acu_compat",false)||name.indexOf(sep)>=0)
			&& Config.getProperty("." + name.toLowerCase(), "").length() != 0)
        {
			return Config.getProperty("." + name.toLowerCase(), name);
		}
		if(name.indexOf(sep) >= 0)
		{
			StringBuffer Return = new StringBuffer();
			// Separators come back as tokens and also advance i, so getItem1 applies only when the
			// name does not start with a separator. For example, APP/$LOG/x gives getItem1("APP")
			// and then getItemN for "$LOG" and "x", while /data/x sends "data" to getItemN.
			StringTokenizer st = new StringTokenizer(name, File.separator,true);
			String tk;
			int i=0;
			while(st.hasMoreTokens())
			{
				tk = st.nextToken();
				if(File.separator.equals(tk))		Return.append(tk);
				else if(i == 0)						Return.append(getItem1(tk,prfx,check));
				else 								Return.append(getItemN(tk,check));
				i++;
			}
			return Return.toString();
		}
		else 
		{
			return getItem1(name,prfx,check);
		}
	}

	/**
	 * Compares the exact class name, so subclasses of IndexFile do not count here, unlike the
	 * instanceof tests elsewhere.
	 */
	public static boolean isIndexFile(BaseFile file)
	{
		return	(file != null && file.getClass().getName().equals("com.veltera.io.IndexFile"));
	}
	
    /**
     * Chooses the prefix property from the class of the last used file, not from the argument. The
     * exception is a non-index file with type 32 (a '+' switch), which uses the binary prefix. An
     * empty choice falls back to the general file prefix.
     */
    public static String[] getFilePrefix(int fileType) {
        String fp = "";
        MyProperties myProp = get();
        BaseFile lastUsedFile = myProp.getFd().getTdd().lastUsedFile;
        if(lastUsedFile instanceof IndexFile){
        	if(lastUsedFile instanceof RelativeDFile){
			    fp = Config.getProperty(".file.relative_file_prefix", ".relative_file_prefix", "").trim();
        	}else if(lastUsedFile instanceof SequentialDFile || lastUsedFile instanceof LineSequentialDFile){
			    fp = Config.getProperty(".file.sequential_file_prefix", ".sequential_file_prefix", "").trim();
        	}else{
			    fp = Config.getProperty(".file.indexed_file_prefix", ".indexed_file_prefix", "").trim();
        	}
        }else {
        	if(fileType==32)
        		fp = Config.getProperty(".file.binary_file_prefix", ".binary_file_prefix", "").trim();
        	else
	        	fp = Config.getProperty(".file.sequential_file_prefix", ".sequential_file_prefix", "").trim();
		}	 
		if(fp.equals("")){
			fp = Config.getProperty(".file.prefix", ".file_prefix", "").trim();
        }
        // The split array is cached with the string it came from and is rebuilt only when the
        // chosen prefix text changes.
        if (!fp.equals(myProp.filePrefixDesc)) {
            myProp.filePrefixDesc = fp;
            char lf='\n';
			if (fp.length() > 0) {
				if (fp.toLowerCase().startsWith("isf://") || fp.toLowerCase().startsWith("@")
						|| fp.toLowerCase().contains(" @") || fp.toLowerCase().contains(" isf://")
						|| fp.contains(lf+"isf://") || fp.contains(lf+"@"))
                    myProp.filePrefixArray = fp.split(""+lf);
                else {

                    PathTokenizer st = new PathTokenizer(fp);
                    int nt = st.countTokens();
                    if (nt > 0) {
                        myProp.filePrefixArray = new String[nt];
                        for (int i = 0; i < nt; i++) {
                            myProp.filePrefixArray[i] = st.nextToken();
                        }
                    }
                }
            }
            else {
                myProp.filePrefixArray = null;
            }
        }

        return myProp.filePrefixArray;
    }

    public static String[] getFullPaths(String path, int[] fileType) {
        return getFullPaths(path, fileType, null);
    }

    /**
     * Turns an ASSIGN value into candidate OS paths and writes the type bits into fileType[0].
     * Switch forms such as "-F name" return at once. Otherwise the name is case-folded, the suffix
     * is added, and one path is built per configured prefix. The file argument only receives
     * printer attributes.
     */
    public static String[] getFullPaths(String path, int[] fileType,
        BaseFile file) {
        String name = path.toString().trim();

        // Surrounding double quotes are removed before any other handling.
        if (name.length() > 0 && name.charAt(0) == '"' &&
            name.charAt(name.length() - 1) == '"') {
            name = name.substring(1, name.length() - 1);
        }
        String file_case = "";
        if (Config.getProperty(".file.env_naming",false)) {
            name = expandFileName(name);
        }
        else if (name.length() > 3 && name.charAt(0) == '-' &&
            name.charAt(2) == ' ') {
            // This is reached only without env_naming, and only -E is resolved here: "-E NAME" is
            // replaced by property .name, or by an empty string when that property is unset. Other
            // letters are handled further down.
            switch (name.charAt(1)) {
                case 'f':
                case 'F':
                case 'p':
                case 'P':
                case 's':
                case 'S':
                    break;
                case 'e':
                case 'E':
                    name = Config.getProperty("." + name.substring(3).trim().
                        toLowerCase(), "");
                    break;
            }
        }

        String separator = Config.getProperty(".file.prefix_separator",
            ".file_prefix.separator",
            java.io.File.separator).trim();
        // cwd is concatenated directly in front of relative names below.
        String cwd = com.veltera.rts.File.getcwd(separator);

        // PRINTER? is treated as a printer switch: type 17 is 0x10 (dash form) plus 1 (printer).
        if ("PRINTER?".equalsIgnoreCase(name)) {
	        fileType[0] = 17;
	        return new String[] {name};
        }        	
		char dash;
        // A switch is '-' or '+', then one letter, then a space. '-' sets 0x10 and '+' sets 0x20,
        // which isBinary reads; the letter adds the device kind.
        if (name.length() > 3 && name.charAt(2) == ' ' &&
            ( (dash = name.charAt(0)) == '-' || dash == '+')
			) {
            if (dash == '+') {
                fileType[0] = 32;
            }
            else {
                fileType[0] = 16;
            }

            switch (name.charAt(1)) {
	            // -F uses the name as given: absolute names are kept and relative ones get only
	            // cwd, with no prefixes, suffix or case folding.
	            case 'F':
                case 'f':
					fileType[0] |= 0;
					name = name.substring(3).trim();
	                if(isAbsolutePath(name)){
						return new String[] { name };
	                }	                
					return new String[] { cwd + name };
				case 'p':
                case 'P':
                	if(file != null) file.printerAttrs = null; // only a -Q name names a printer: drop the one of an earlier OPEN
	                fileType[0] |= 1;
	                return new String[]{name};
                case 'q':
                case 'Q':
                	// -Q parses printer options and is replaced by one of two fixed -P spooler
                	// names, chosen by the direct attribute. The attributes are stored on the
                	// file.
                	LocalSpoolPrinter.QPrinterAttrs attrs = LocalSpoolPrinter.handleDashQPrinter(name.substring(3).trim());
                	if (attrs.direct) name = "-p spooler-direct";
                	else name = "-p spooler";
                	
                	if(file != null) file.printerAttrs = attrs;
                	fileType[0] |= 1;
                	return new String[]{name};
                case 's':
                case 'S':
                	// Compares the text after the dash, so "-S IN" gives "S IN"; IN, OUT and ERR
                	// add 2, 3 and 4. Any other -S value falls through to normal path handling
                	// with only 0x10 or 0x20 set.
                	String switchText = name.substring(1);
                	if(switchText.equalsIgnoreCase("s in"))
                	{
                    	fileType[0] |= 2;
                    	return new String[]{name};
                	}
                	else if(switchText.equalsIgnoreCase("s out"))
                	{
                    	fileType[0] |= 3;
                    	return new String[]{name};
                	}                	
                	else if(switchText.equalsIgnoreCase("s err"))
                	{
                    	fileType[0] |= 4;
                    	return new String[]{name};
                	}                	
    	        	break;
            }
        }

		// file.case folds only the rest of the name: a value starting with L lowers it and one
		// starting with U raises it; other values leave it unchanged.
		file_case = Config.getProperty(".file.case",file_case);
 		if(file_case.length() > 0){
			if(file_case.charAt(0)=='L' || file_case.charAt(0)=='l')
				name = name.toLowerCase();
			else if(file_case.charAt(0)=='U' || file_case.charAt(0)=='u')
				name = name.toUpperCase();
		}
        // Type bits still set at this point, such as 32 from an unmatched "+X" switch, only steer
        // getFilePrefix; the caller then sees 0, a plain file.
        String[] filePrefix = getFilePrefix(fileType[0]);
        fileType[0] = 0;
        // The suffix is added only when the name has no dot, so "cust" with suffix dat becomes
        // cust.dat while "cust.idx" stays as it is.
        String fileSuffix = name.indexOf('.') == -1 ? getFileSuffix() : "";
        String[] Return;
        // Prefixes apply to relative names, and to absolute names too when apply_file_path is set.
        // For example, prefixes "data" and "/srv" with name cust give cwd+"data"+separator+"cust"
        // and "/srv"+separator+"cust". An absolute prefix that already ends in the separator gets
        // no second one.
        if (filePrefix != null && filePrefix.length > 0 &&
            (getApplyFilePath() || ! (isAbsolutePath(name)))) {

            Return = new String[filePrefix.length];
            for (int i = 0; i < filePrefix.length; i++) {
                if (isAbsolutePath(filePrefix[i])) {
                    if (filePrefix[i].endsWith(separator)) {
                        Return[i] = filePrefix[i] + name + fileSuffix;
                    }
                    else {
                        Return[i] = filePrefix[i] + separator + name +
                            fileSuffix;
                    }
                }
                else {
                    Return[i] = cwd + filePrefix[i] + separator + name +
                        fileSuffix;
                }
            }
        }
        else {
            // With no prefix, absolute names are kept and relative names get cwd.
            if (isAbsolutePath(name)) {
                Return = new String[] {name + fileSuffix};
            }
            else {
                Return = new String[] {cwd + name + fileSuffix};
            }
        }
        return Return;
    }

    private static boolean getApplyFilePath() {
        return Config.getProperty(".file.apply_file_path", ".apply_file_path",
            false);
    }

    private static boolean getIoCreates() {
        return Config.getProperty(".file.io_creates", ".io_creates", false);
    }

    private static boolean getExtendCreates() {
        return Config.getProperty(".file.extend_creates", ".extend_creates",
            false);
    }

    /**
     * Returns "" when the property is unset or empty; otherwise it returns the value with a
     * leading dot.
     */
    private static String getFileSuffix() {
        String fs;
        if ( (fs = Config.getProperty(".file.suffix", ".file_suffix", null)) == null ||
            fs.length() == 0) {
            return "";
        }
        else {
            return "." + fs;
        }
    }

    /**
     * The reusable status exceptions are built before init so they exist for every later verb.
     */
    public BaseFile(String nam, int maxLen, ICobolVar memBuf, int minLen,
        boolean opt, int am) {
        name = nam;
        invNoRec = new InvalidKeyException(111, "", this, 8);
        invDupl = new InvalidKeyException(100, "", this, 3);
        atEnd = new AtEndException(this, 6);
        init(nam, maxLen, memBuf, minLen, opt, am);
    }

    /**
     * closeLock starts false here. setCloseLock later sets it, after which OPEN reports 141.
     */
    private void init(String nam, int maxLen, ICobolVar memBuf, int minLen,
        boolean opt, int am) {
        if (memBuf.getIParent() != null) {
            this.buffer = memBuf.getIParent();
        }
        else {
            this.buffer = memBuf;
        }
        if (maxLen > 0) {
            maxRecordLen = maxLen;
        }
        else {
            maxRecordLen = this.buffer.getMemoryLength();
        }
        if (minLen > 0) {
            minRecordLen = minLen;
        }
        else {
            minRecordLen = maxRecordLen;
        }
        intFileStatus = "00";
        extendedStatus = "00";
        statusMessage = "";
        optional = opt;
        closeLock = false; // reset flag
        accessMode = am;
    }

    /**
     * Runs at the start of every verb. It clears both status codes and the message, forgets the
     * last exception, and marks this file as lastUsedFile, which getFilePrefix and checkISF then
     * read.
     */
    private void initOperation(int op) {
        intFileStatus = "00";
        extendedStatus = "00";
        statusMessage = "";
        get().fd.getTdd().lastUsedFile = this;
        lastException = null;
        lastOp = op;
    }

	/**
	 * A true lock adds 0x100 to the operation code, so a locked READ NEXT records 0x106.
	 */
	private void initOperation(int op, boolean lock)
	{
		initOperation(op);
		if (lock) lastOp |= 0x100;
	}

	protected static boolean isAbsolutePath(String path)
	{
		return path.indexOf(":/")>=0 || com.veltera.rts.File.isAbsolute(path, new java.io.File(path));
	}

	public String getOsPath() {
		return osPath;
	}

	public Logger getLogger()
	{
		return log;
	}

    protected abstract void peerOpen(String path, int openType, int lockType);
	protected abstract void peerClose(int opts);

	/**
	 * Every open, including the exists probes, goes through here, so osPath and openLock describe
	 * the last peerOpen call.
	 */
	private void myPeerOpen(String path, int openType, int lockType) {
		osPath = path;
		openLock = lockType;
        peerOpen(path, openType, lockType);
	}


    /**
     * 0x100 is the MULTI bit of the lock type given to OPEN.
     */
    public boolean isMultilock() {
        return ((openLock & 0x100) != 0);
    }

    public Object getResourceUniqueId() {
    	return osPath;
    }

    /**
     * Masks out the device kind; for example, 17 from "-P lpt" gives 1.
     */
    protected final int getFileType() {
        return fileType & 0xf;
    }

	/**
	 * True only when a '+' switch returned with bit 0x20 still set, as "+F name" does.
	 */
	protected final boolean isBinary()
	{
		return (fileType & 0x20) > 0;
	}
	
	public final void open(CobolVar path, int openType, int lockType)
	{
		open((ICobolVar)path, openType, lockType);
	}


	/**
	 * OPEN refreshes the trace logger and sets lockMask and lockAutomatic from the lock flags.
	 * After the state checks, it resolves the path and calls peerOpen through myPeerOpen. An
	 * already open file gives 135, a close-locked one gives 141, and an empty name gives 130.
	 */
	public final void open(ICobolVar path, int openType, int lockType) {
		log = LoggerFactory.get(LoggerFactory.TR_IO);		
		if (log != null) {
			StringBuffer msg = new StringBuffer("OPEN:");
			msg.append(name);
			msg.append(", ");
			msg.append(OPEN[openType]);
			msg.append(", lock=");
			msg.append(LOCK[lockType & 7]);
			if ((lockType & 0x80) != 0) msg.append(", AUTOMATIC");
			if ((lockType & 0x100) != 0) msg.append(", MULTI");
			if ((lockType & 0x200) != 0) msg.append(", MASS_UPDATE");
			if ((lockType & 0x400) != 0) msg.append(", BULK");
			if ((lockType & 0x800) != 0) msg.append(", TRANSACTION");
			
			log.info(msg.toString());
		}

		if (openType == 1 && input_nolock)
			lockMask = 0;
		else
			lockMask = -1;

        // Bit 0x80 of lockType is AUTOMATIC.
        if((lockType & 0x80) != 0)
            lockAutomatic = true;
        else
            lockAutomatic = false;

        initOperation(1);
        if (openMode != 0) {
            CobolIOException.get(135, "", this, 1);
        } else if (closeLock) {
            CobolIOException.get(141, "", this, 1);
        } else {
            String strPath = path.toString().trim();
            // With remove_name_spaces, every space is dropped, so "MY FILE" becomes "MYFILE";
            // switch forms are exempt.
            if(isRemoveNameSpaces(strPath))
            	strPath = path.toString().trim().replaceAll(" ", "");
            if (strPath.length() == 0) {
                CobolIOException.get(130, "", this, 1);
            } else {		
            	// For an exact IndexFile with strip_extension 1, the text from the last dot onward
            	// is cut, so cust.dat opens as cust. A dot at index 0 is kept.
            	if(isIndexFile(this) && Config.getProperty(".file.index.strip_extension",0) == 1) {
            		int idx = strPath.lastIndexOf('.');
            		if(idx > 0)
            			strPath = strPath.substring(0,idx);
            	}	
                int[] type = new int[] {0};
                // With assignExt, a name whose variables all resolve replaces strPath. An
                // unresolved one throws VarNotFoundException and leaves strPath as it was.
                if (assignExt) {
                    try {
                        String extPath = expandFileName(strPath, true);
                        if (this instanceof IndexFile) { // its engine expands the name (assignExt)
                            myPeerOpen(strPath, openType, lockType);
                            return;
                        }
                        strPath = extPath; // opened below as a name given directly (-P, -Q, prefixes)
                    }
                    catch (VarNotFoundException e) {
                    }
                }

                {
                    String[] fullPath = getFullPaths(strPath, type, this);
                    fileType = type[0];
                    String[] intFullPath = new String[] {fullPath[0]};
                    int i;
                    // When OPEN may create the file and several prefixes apply, the first prefix
                    // that holds an existing file is chosen. If none does, the first prefix is
                    // used, so a new file is made there.
                    if (fullPath.length > 1 && canCreate(openType)) {

                        // pick the first prefix where the file already exists
                        for (i = 0; i < fullPath.length; i++) {
                            intFullPath[0] = fullPath[i];
                            checkISF(intFullPath, name);
                            if (exists(intFullPath[0])) {
                                break;
                            }
                        }
                        if (i == fullPath.length) {
                            i = 0;
                        }
                        // The exists probes ran initOperation(2) through close, so OPEN's status,
                        // last op and lastUsedFile are reset before the real open.
                        initOperation(1);
                    }
                    else {
                        // Otherwise, each prefix except the last is tried in turn. Error 130
                        // resets the status and moves on; any other error propagates. The last
                        // prefix is opened after the loop, so its failure is the one reported.
                        for (i = 0; i < fullPath.length - 1; i++) {
                            try {
								// numPath records the index of the candidate being opened, which
								// getNumPath reads back.
								numPath = i;
                                intFullPath[0] = fullPath[i];
                                checkISF(intFullPath, name);
                                myPeerOpen(intFullPath[0], openType, lockType);
                                return;
                            }
                            catch (CobolIOException e) {
                                if (e.getErrNum() == 130) {
                                    initOperation(1);
                                }
                                else {
                                    throw e;
                                }
                            }
                        }
                    }
                    numPath = i;
                    intFullPath[0] = fullPath[i];
                    checkISF(intFullPath, name);
                    myPeerOpen(intFullPath[0], openType, lockType);
                }
            }
        }

    }

    public final void close() {
    	close(0);
    }
    
	/**
	 * Reports 101 when the file is not open, then lets the peer close and marks the file closed by
	 * setting openMode to 0.
	 */
	public final void close(int opts) {
		if (log != null) {
			StringBuffer msg = new StringBuffer("CLOSE opts="+opts+":");
			msg.append(name);
			log.info(msg.toString());
		}
	
		initOperation(2);
		if (openMode == 0) {
			CobolIOException.get(101, "", this, 2);
		}
		peerClose(opts);
		openMode = 0;
	}

    /**
     * Reel handling is not provided here: after the open check, it always reports error 206.
     */
    public final void closeReel() {
        if(log != null){
        	StringBuffer msg = new StringBuffer("CLOSE REEL:");
			msg.append(name);
			log.info(msg.toString());        	
        }              
        initOperation(2);
        if (openMode == 0) {
            CobolIOException.get(101, "", this, 2);
        }
        CobolIOException.get(206, "", this, 2);
    }

	public CobolFile key(CobolVar[] key, boolean dup) {
		return key((ICobolVar[]) key, dup); 
	}

    /**
     * The base class rejects KEY with runtime error 3; the other clauses below that throw the same
     * way are rejected likewise.
     */
    public CobolFile key(ICobolVar[] key, boolean dup) {
        throw new VelteraRuntimeException(3,
            new IllegalArgumentException("KEY").toString());
    }

    public void keyReset() {
        throw new VelteraRuntimeException(3,
            new IllegalArgumentException("KEYRESET").toString());
    }

	public CobolFile relativeKey(NumericVar key) {
		return relativeKey((INumericVar) key);
	}
  
	public CobolFile relativeKey(INumericVar key) {
		throw new VelteraRuntimeException(3,
		  new IllegalArgumentException("KEY").toString());
	}
   
	public CobolFile collatingSequence(byte[] cs)
	{
		throw new VelteraRuntimeException(3,
		    new IllegalArgumentException("COLLATING SEQUENCE").toString());
	}

    /**
     * Only opts 0 is accepted and passed to the two-argument write; any CONTROL or CONVERSION
     * option gives runtime error 3.
     */
    public boolean write(boolean lock, int len, int opts) {
    	if(opts == 0)
	    	return write(lock, len);
 		throw new VelteraRuntimeException(3,
 		  new IllegalArgumentException("CONTROL/CONVERSION").toString());
    }
        
    /**
     * These are the common WRITE checks: a closed file gives 101 and a file without write access
     * (bit 2) gives 137. This base returns false.
     */
    public boolean write(boolean lock, int len) {
    	if (log != null) {
			StringBuffer msg = new StringBuffer("WRITE:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			msg.append(", len=");
			msg.append(len);
			log.info(msg.toString());
			// Record data is traced only when the record-level logger is on, and it is masked when
			// openLock has bit 0x1000.
			if(LoggerFactory.get(LoggerFactory.TR_IO_RECORD) != null){
	    		// delete clamps an end past the current length, so this empties the buffer.
	    		msg.delete(0,msg.capacity());
				msg.append("record-data=");
				if((openLock & 0x1000) != 0)
					msg.append("********Encrypted Value******");
				else
				msg.append(buffer.toString());
				log.info(msg.toString());			
			}
		}
        initOperation(3);
        if ((openMode & 2) == 0) {
            if (openMode == 0) {
                CobolIOException.get(101, "", this, 3);
            }
            else {
                CobolIOException.get(137, "", this, 3);
            }
        }
        return false;
    }

	public boolean advance(int nLines, int opts) {
		throw new VelteraRuntimeException(3,
            new IllegalArgumentException("ADVANCE").toString());
	}
	
	public boolean page(int opts) {
		throw new VelteraRuntimeException(3,
            new IllegalArgumentException("PAGE").toString());
	}
	

	public CobolFile setLinage(CobolVar linage) {
		return setLinage((ICobolVar) linage);
	}
	public CobolFile setLinage(ICobolVar linage){
		throw new VelteraRuntimeException(3,
	            new IllegalArgumentException("LINAGE").toString());
	}

	public CobolFile setLinage(CobolVar linage, CobolVar footing, CobolVar top, CobolVar bottom) {
		return setLinage((ICobolVar) linage, (ICobolVar)footing, 
				(ICobolVar)top, (ICobolVar)bottom);
	}
	public CobolFile setLinage(ICobolVar linage, ICobolVar footing, ICobolVar top, ICobolVar bottom) {
		throw new VelteraRuntimeException(3,
	            new IllegalArgumentException("LINAGE").toString());
	}

	public NumericVar getLinageCounter() {
		throw new VelteraRuntimeException(3,
	            new IllegalArgumentException("LINAGE-COUNTER").toString());
	}

	public int linageCounter() {
		throw new VelteraRuntimeException(3,
	            new IllegalArgumentException("LINAGE-COUNTER").toString());
	}


	/**
	 * REWRITE and DELETE need openMode to be exactly 3 (read and write). A closed file gives 101;
	 * any other mode gives 138.
	 */
	public void rewrite(boolean lock, int len) {
		if (log != null) {
			StringBuffer msg = new StringBuffer("REWRITE:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			msg.append(", len=");
			msg.append(len);
			log.info(msg.toString());
			if(LoggerFactory.get(LoggerFactory.TR_IO_RECORD) != null){
	    		msg.delete(0,msg.capacity());
				msg.append("record-data=");
				if((openLock & 0x1000) != 0)
					msg.append("********Encrypted Value******");
				else
					msg.append(buffer.toString());
				log.info(msg.toString());			
			}			
		}
		initOperation(4);
		if ((openMode != 3)) {
			if (openMode == 0) {
				CobolIOException.get(101, "", this, 4);
			}
			else {
				CobolIOException.get(138, "", this, 4);
			}
		}
	}

	public void delete() {
		if (log != null) {
			StringBuffer msg = new StringBuffer("DELETE:");
			msg.append(name);
			log.info(msg.toString());
		}
		initOperation(5);
		if ((openMode != 3)) {
			if (openMode == 0) {
				CobolIOException.get(101, "", this, 5);
			}
			else {
				CobolIOException.get(138, "", this, 5);
			}
		}
	}

    public int readNext(boolean lock, CobolVar into) {
        return readNext(lock, (ICobolVar) into);
    }
    	

    public int readNext(boolean lock, ICobolVar into) {
    	return readNext(lock?1:0, into);
    }
    	
	/**
	 * Lock levels arrive as ints, and the boolean forms map true to 1. Reads need bit 1 of
	 * openMode: a closed file gives 101 and a write-only one gives 136. The base returns 0.
	 */
	public int readNext(int lock, ICobolVar into) {
		if (log != null) {
			StringBuffer msg = new StringBuffer("READ NEXT:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			log.info(msg.toString());
		}
		initOperation(6, lock>0);
		if ((openMode & 1) == 0) {
			if (openMode == 0) {
				CobolIOException.get(101, "", this, 6);
			} else {
				CobolIOException.get(136, "", this, 6);
			}	
		}
		return 0;
	}

	public int readPrev(boolean lock, CobolVar into) {
		return readPrev(lock, (ICobolVar) into);
	}

	public int readPrev(boolean lock, ICobolVar into) {
		return readPrev(lock?1:0, into);
	}

	public int readPrev(int lock, ICobolVar into) {
		if (log != null) {
			StringBuffer msg = new StringBuffer("READ PREV:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			log.info(msg.toString());
		}

		initOperation(7, lock>0);
		if ((openMode & 1) == 0) {
			if (openMode == 0) {
				CobolIOException.get(101, "", this, 7);
			}
			else {
				CobolIOException.get(136, "", this, 7);
			}
		}
	      return 0;
	}

	public int readKey(CobolVar[] key, boolean lock, CobolVar into) {
		return readKey((ICobolVar[]) key, lock, into);
	}

	public int readKey(ICobolVar[] key, boolean lock, ICobolVar into) {
		return readKey(key, lock?1:0, into);
	}
	
	public int readKey(ICobolVar[] key, int lock, ICobolVar into) {
		if (log != null) {
			StringBuffer msg = new StringBuffer("READ KEY:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			log.info(msg.toString());
		}
		initOperation(8, lock>0);
		if ((openMode & 1) == 0) {
			if (openMode == 0) {
				CobolIOException.get(101, "", this, 8);
			}
			else {
				CobolIOException.get(136, "", this, 8);
			}
		}
		return 0;				
	}

	public void start(CobolVar[] key, int type, int keyLen) {
		start((ICobolVar[]) key, type, keyLen);
	}

	/**
	 * Clears any WHILE LIKE condition first, so the condition must be set after START. The trace
	 * adds the key number only for an IndexFile.
	 */
	public void start(ICobolVar[] key, int type, int keyLen) {
		whileLike = null;
        if (log != null) {
            StringBuffer msg = new StringBuffer("START:");
            msg.append(name);
            msg.append(", type=");
            msg.append(START[type]);
            if (this instanceof IndexFile) {
                msg.append(", keyNum=");
                msg.append( ( (IndexFile) this).findKeyNum(key));
            }
            msg.append(", keyLen=");
            msg.append(keyLen);
            log.info(msg.toString());
        }
		initOperation(9);		
		if ((openMode & 1) == 0) {
			if (openMode == 0) {
			    CobolIOException.get(101, "", this, 9);
			}
			else {
			    CobolIOException.get(136, "", this, 9);
			}
		}
	}

	/**
	 * UNLOCK only requires that the file be open.
	 */
	public void unlock() {
		if (log != null) {
			StringBuffer msg = new StringBuffer("UNLOCK:");
			msg.append(name);
			log.info(msg.toString());
		}
		initOperation(10);
		if (openMode == 0) {
			CobolIOException.get(101, "", this, 10);
		}
	}

    public void deleteFile(CobolVar path) {
        deleteFile((ICobolVar) path);
    }

	/**
	 * Requires the file to be closed (135 otherwise). It builds the candidate paths as OPEN does
	 * and applies the same space and extension rules, then probes each candidate with exists; 203
	 * is reported when none exists.
	 */
	public void deleteFile(ICobolVar path) {
		log = LoggerFactory.get(LoggerFactory.TR_IO);		
		if(log != null){
			StringBuffer msg = new StringBuffer("DELETE FILE:");
			msg.append(name);
			log.info(msg.toString());				
		}
		initOperation(11);
		if(openMode != 0){
        	CobolIOException.get(135, "", this, 11);
		}
 		String[] fullPath ;
 		if (isRemoveNameSpaces(path.toString()))
 			fullPath = getFullPaths(path.toString().replace(" ", ""), new int[]{0});
 		else
 			fullPath = getFullPaths(path.toString(), new int[]{0});
        
    	for(int i=0;i<fullPath.length;i++){
    		if (isIndexFile(this) && Config.getProperty(".file.index.strip_extension", 0) == 1) {
    			
    			int idx = fullPath[i].lastIndexOf('.');
    			if(idx > 0)
    				fullPath[i] = fullPath[i].substring(0, idx);
    		}
    	}
    	int i=0;
    	String[] intFullPath = new String[1];
    	for(i=0;i<fullPath.length;i++){
    		intFullPath[0] = fullPath[i];
    		checkISF(intFullPath, name);
    		if(exists(intFullPath[0])) {
    			break;
    		}
    	}
    	if(i==fullPath.length){
    		CobolIOException.get(203,"", this, 11);
    	}
	}

	/**
	 * Sets the WHILE LIKE condition from the right-trimmed pattern text; a null key list clears
	 * it. A bad pattern also clears it and reports 111 for operation 9 (START), with the parser
	 * message after "28 ".
	 */
	public void like(ICobolVar[] key, ICobolVar rgx, int flg)
	{
		if (key != null) {
			String regex = Factory.rightTrim(rgx.toString());
			if (log != null) {
				StringBuffer msg = new StringBuffer("WHILE LIKE:");
				msg.append(regex);
				log.info(msg.toString());
			}
			try {
				this.whileLike = new WhileLikeRE(key, flg, regex);
			}
			catch (PatternSyntaxException e) {
				this.whileLike = null;
				CobolIOException.get(111,
					"28 "+e.getMessage(), this,
				  9);
			}
		}
		else {
			this.whileLike = null;
		}
	}
	
	/**
	 * Approximate form that allows up to approx errors; a PatternSyntaxException from the
	 * constructor reaches the caller.
	 */
	public void like(ICobolVar[] key, ICobolVar rgx, int flg, int approx)
	{
		if (key != null) {
			String regex = Factory.rightTrim(rgx.toString());
			if (log != null) {
				StringBuffer msg = new StringBuffer("WHILE LIKE:");
				msg.append(regex);
				log.info(msg.toString());
			}
			whileLike = new WhileLikeApprox(key, flg, regex, approx);
		}
		else {
			whileLike = null;
		}
	}
    
    /**
     * Returns false when no condition is set, so callers see no match rather than an error.
     */
    protected boolean isLike()
	{
		if(whileLike != null)
			return whileLike.isLike();
		else 
			return false;
    }

	/**
	 * Callers record the mode here after a successful peer open; isOpen, isWritable and the verb
	 * checks all read it.
	 */
	protected void setOpenMode(int om) {
		openMode = om;
	}

	public boolean isOpen()
	{
		return openMode != 0;
	}
	public int getOpenMode() {
		return openMode;
	}

    /**
     * Bit 2 is the write permission that WRITE also checks.
     */
    public boolean isWritable()
    {
        return (openMode & 2) != 0;
    }

	public String getLogicName() {
		return name;
	}

	public void setFileStatus(String fs) {
		intFileStatus = fs;
	}

	public String getFileStatus() {
		return intFileStatus;
	}

	/**
	 * The lock id is held in the shared FactoryData, so it is common to all files of that runtime
	 * rather than kept per file.
	 */
	public static void setLockId(long lId) {
		get().fd.getTdd().pidLock = lId;
	}

	public static long getLockId() {
		return get().fd.getTdd().pidLock;
	}

	/**
	 * Keeps the status two characters wide: null or empty gives "00" and "5" gives "05"; longer
	 * values are stored as given.
	 */
	public void setExtendedStatus(String fs) {
		int len = (fs == null ? 0 : fs.length());
		switch (len) {
			case 0:
			    extendedStatus = "00";
			    break;
			case 1:
			    extendedStatus = "0" + fs;
			    break;
			default:
			    extendedStatus = fs;
		}
	}
	
	public String getExtendedStatus() {
		return extendedStatus;
	}

	public void setStatusMessage(String fs) {
		statusMessage = fs;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Modes 3 and 6 also count as optional when io_creates or extend_creates is set, so canCreate
	 * lets OPEN create the file in those modes.
	 */
	public boolean isOptional(int mode) {
		switch (mode) {
			case 3:
			    return optional || getIoCreates();
			case 6:
			    return optional || getExtendCreates();
		}
		return optional;
	}

	/**
	 * Mode 2 may always create; modes 1, 3 and 6 may create only when isOptional allows; all other
	 * modes never do. open uses this to choose how to search the prefixes.
	 */
	private boolean canCreate(int mode)
	{
		switch (mode) {
			case 1:
			case 3:
			case 6:
			    return isOptional(mode);
			case 2:
			    return true;
		}
		return false;
	}

	/**
	 * Probes a path with a real peer open in mode 1 with no lock, followed by close. optional and
	 * closeLock are cleared for the probe and restored afterwards, together with lastOp. Errors
	 * 130 and 147 mean absent. Any other error means the file is present but could not be opened,
	 * so it counts as existing and the status is reset to "00".
	 */
	private boolean exists(String path)
	{
		boolean opt0 = optional;
		boolean cl0 = closeLock;
		int lastOp0 = lastOp;

		try {
			optional = false;
			closeLock = false;
			myPeerOpen(path, 1, 0);
			close();
		}
		catch (CobolIOException e) {
			int errNum = e.getErrNum();
			if (errNum != 130 && errNum != 147) {
				setFileStatus("00");
				return true;
			}
			return false;
		}
		finally {
			optional = opt0;
			closeLock = cl0;
			lastOp = lastOp0;
		}
		return true;
	}

    /**
     * Converts record bytes between the buffer and the file's code set; setCodeSet replaces it.
     */
    private DataPickPut pickPut = DataPickPut.get();

    /**
     * Returns the buffer bytes in the file code set; updateBuffer reverses the conversion and
     * stores the result within the record's maximum length.
     */
    public final byte[] getBufferRO()
    {
        return pickPut.toCodeSet(buffer.getBytes());
    }

    public final int getBufferLength()
    {
        return maxRecordLen;
    }

    public final void updateBuffer(byte[] b)
    {
        buffer.setUsingMaxLen(pickPut.fromCodeSet(b));
    }


    /**
     * Uses basicToString, so no code-set conversion is applied.
     */
    public char[] getBufferAsChars()
    {
        return buffer.basicToString().toCharArray();
    }

	protected ICobolVar getBufferAsVar()
	{
		return buffer;
	}

	public int getMinRecordLen() {
		return minRecordLen;
	}
	
	public int getMaxRecordLen() {
		return maxRecordLen;
	}

    /**
     * Once set, OPEN reports 141. Only init clears the flag, and exists restores it after its
     * probe.
     */
    public void setCloseLock()
    {
        closeLock = true;
    }


    /**
     * Closes the peer when the object is collected and ignores I/O errors, since nothing can
     * report them at that point.
     */
    public final void finalize()
    {
        		
		try {
			peerClose(0);
		}
		catch (CobolIOException ioe) {	
		}
    }

	/**
	 * Returns the file of the most recent initOperation in this runtime, whatever object ran it.
	 */
	public static BaseFile getLastUsedFile()
	{
		return get().fd.getTdd().lastUsedFile;
	}

    /**
     * initOperation clears this at the start of every verb.
     */
    public void setLastException(CobolIOException ex) {
        lastException = ex;
    }

	public CobolIOException getLastException()
	{
        return lastException;
    }

    /**
     * Returns this so the call can be chained with the other setters.
     */
    public CobolFile setAssignExt(boolean b) {
        assignExt = b;
        return this;
    }

    public int getLastOp() {
        return lastOp;
    }

    public int getAccessMode() {
        return accessMode;
    }

	public String toString()
	{
		return buffer.toString();
	}

	/**
	 * Builds a new converter sized to maxRecordLen; later getBufferRO and updateBuffer calls use
	 * it.
	 */
	public final CobolFile setCodeSet(byte[] cs) {
		pickPut = DataPickPut.get(cs, maxRecordLen);
		return this;
	}

	/**
	 * Treats both slash kinds as separators, so C:\data\cust.dat gives cust.dat; a name without a
	 * separator is returned whole.
	 */
	public static String getBasename(String n) {
		String Return = n.replace('\\','/');
		if(Return.lastIndexOf('/') >= 0)
			Return = Return.substring(Return.lastIndexOf('/') + 1);
		return Return;
	}
	
	public int getNumPath() {
		return numPath;
	}

	public static String getFileServerUrl(String url) {
		String pfx = "isf://";
		if(!url.startsWith(pfx)) {
			pfx = "@";
			if(!(url.startsWith(pfx) && !url.startsWith(pfx+"["))) 
				return null;			
		}

		return url.substring(pfx.length());
	}
 
    /**
     * isfSet records whether the last checkISF on this file registered remote properties, so the
     * next plain path can remove them.
     */
    protected boolean isfSet = false;
    protected int numPath = 0;
    /**
     * Per-file form that keeps the isfSet flag on this object.
     */
    public void checkISF(String[] path, String name) {
    	isfSet = checkISF(path, name, isfSet, null);
    }
    
    /**
     * Static form with no logical name, for callers that keep the flag themselves; forcedFt
     * overrides the file-type word in the property names.
     */
    public static boolean checkISF(String[] path, boolean isfSet, String forcedFt) {
    	isfSet = checkISF(path, null, isfSet, forcedFt);
    	return isfSet;
    }

    public static boolean checkISF(String[] path, String name, boolean isfSet, String forcedFt) {
    	BaseFile lastUsedFile = getLastUsedFile();
		if(!(lastUsedFile instanceof IndexFile) 
     		|| lastUsedFile instanceof SequentialDFile 
     		|| lastUsedFile instanceof RelativeDFile
     		|| lastUsedFile instanceof LineSequentialDFile
			|| !(path[0].startsWith("@")
			&&((com.veltera.io.FileTypeManager.getIndexIn() != null && (com.veltera.io.FileTypeManager.getIndexIn() == com.veltera.io.DynamicVision.class || com.veltera.io.FileTypeManager.getIndexIn() == com.veltera.io.DynamicVConnector.class))
			||(((IndexFile)lastUsedFile)._clazz!=null && (((IndexFile)lastUsedFile)._clazz.toString().trim().equalsIgnoreCase("com.veltera.io.DynamicVision") || ((IndexFile)lastUsedFile)._clazz.toString().trim().equalsIgnoreCase("com.veltera.io.DynamicVConnector")))
			||(name != null && com.veltera.io.IndexFile.isIdxInConfig(name) != null && (com.veltera.io.IndexFile.isIdxInConfig(name) instanceof DynamicVision  || com.veltera.io.IndexFile.isIdxInConfig(name) instanceof DynamicVConnector))
			|| (Config.getProperty(".file.env_naming",false) && IndexFile.isIdxInConfig(getBasename(path[0])) != null && (IndexFile.isIdxInConfig(getBasename(path[0])) instanceof DynamicVision || IndexFile.isIdxInConfig(getBasename(path[0])) instanceof DynamicVConnector))))) {
			// A plain path here only undoes an earlier registration.
			if (!path[0].toLowerCase().startsWith("isf://") && !path[0].startsWith("@")){
				if(isfSet) {
 					lastUsedFile = getLastUsedFile();
 					Logger log = LoggerFactory.get(LoggerFactory.TR_IO);

					// Property keys use the lower-case basename with '-' turned into '_', so
					// /d/Cust-File gives cust_file.
					String intName = getBasename(path[0]).toLowerCase().replace('-','_');
					String ft;
					if (forcedFt != null)
						ft = forcedFt;
					else{
	 					ft = "index.";
	 					if(lastUsedFile instanceof RelativeDFile){
	 						ft = "relative.";
	 					}else if(lastUsedFile instanceof SequentialDFile){
	 						ft = "sequential.";
	 					}else if(lastUsedFile instanceof LineSequentialDFile){
	 						ft = "linesequential.";
	 					}	 					
					}	
    	                Config.unsetProperty(".file."+ft+intName);
    	                Config.unsetProperty(".file.remote.host."+intName);
    	                Config.unsetProperty(".file.remote.port."+intName);

					if(log != null)
					{
						StringBuffer msg = new StringBuffer("    Unset ISF properties:");
						msg.append(path[0]);
						log.info(msg.toString());
					}
					 isfSet = false;
	 			}
			}else{
				if(path[0].startsWith("@"))
					path[0] = path[0].substring(1);
				else
					path[0] = path[0].substring(6);
					if(path[0].contains(":")){
						String host = path[0].substring(0,path[0].indexOf(":")); 
						path[0] = path[0].substring(path[0].indexOf(':')+1);
						String port;
						if(path[0].contains(":")){
							port = path[0].substring(0,path[0].indexOf(":"));	
							path[0] = path[0].substring(path[0].indexOf(':')+1);
						} else{
							port = ""+Config.getProperty(".file.remote.port",10997);	
						}
					
	 					Logger log = LoggerFactory.get(LoggerFactory.TR_IO);
						String intName = getBasename(path[0]).toLowerCase().replace('-','_');


						String ft;
						if (forcedFt != null)
							ft = forcedFt;
						else {
		 					lastUsedFile = getLastUsedFile();
		 					ft = "index.";
		 					if(lastUsedFile instanceof RelativeDFile){
		 						ft = "relative.";
		 					}else if(lastUsedFile instanceof SequentialDFile){
		 						ft = "sequential.";
		 					}else if(lastUsedFile instanceof LineSequentialDFile){
		 						ft = "linesequential.";
		 					}	 					
						}						
						// Maps this basename to the DynamicRemote handler class under the chosen
						// file-type key.
						Config.setProperty(".file."+ft+intName,"com.veltera.io.DynamicRemote");
						Config.setProperty(".file.remote.host."+intName,host);
						Config.setProperty(".file.remote.port."+intName,port);

						isfSet = true;
						if(log != null)
						{
							StringBuffer msg = new StringBuffer("    Found isf:// or @ file type:");
							msg.append(path[0]);
							msg.append(", host = "+host);
							msg.append(", port = "+port);
							log.info(msg.toString());
						}
					}
	
				}				
			} else {
				// "@" paths handled by Vision/VConnector are left untouched
				return false;
			}
    	return isfSet;
    }
    
   /**
    * True only when remove_name_spaces is 1 and the trimmed path does not start with -F, -E, -P,
    * -S or -Q, or their '+' forms, in upper case and followed by a space.
    */
   public static boolean isRemoveNameSpaces (String path) {
		boolean Return = false;
	   if (Config.getProperty(".file.remove_name_spaces", 0) == 1 &&
				!path.trim().startsWith("-F ") &&
				!path.trim().startsWith("+F ") &&
				!path.trim().startsWith("-E ") &&
				!path.trim().startsWith("+E ") &&
				!path.trim().startsWith("-P ") &&
				!path.trim().startsWith("+P ") &&
				!path.trim().startsWith("-S ") &&
				!path.trim().startsWith("+S ") &&
				!path.trim().startsWith("-Q ") &&
				!path.trim().startsWith("+Q ")) {
			Return = true;
		}
    	
    	return Return;
    }
    
	/**
	 * The compression factor is stored and returned as given; nothing else in this class reads it.
	 */
	@Override

	public void setCompressionFactor(int cf)
	{
		this.compressionFactor = cf;
	}
	
	public int getCompressionFactor()
	{
		return this.compressionFactor;
	}
}
