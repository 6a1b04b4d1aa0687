/*
 * Reads a compiled class file fully into memory and walks its structure to find a debug attribute
 * whose name matches one of the known format names. It then turns that attribute into a table that
 * maps generated Java lines back to source lines. The constant pool scan records which entry names
 * the attribute and which format that name implies. The later attribute scan either returns the
 * attribute as text or leaves the read cursor at its bytes. Text attributes are parsed by build()
 * and binary ones by buildNew or buildNew2; all of them fill the shared lines, files and
 * copy-statement vectors that getLineInfo searches.
 */
package com.veltera.rts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class 
SMAPReader
{
    /**
     * Prints the embedded text map if the attribute was textual; otherwise it prints the binary
     * data in the same text layout, built by lineMap().
     */
    public static void
    main(String[] args) 
        throws IOException
    {
	if (args.length >= 1) {
	    SMAPReader theObject = new SMAPReader(args[0]);
	    System.out.println(theObject.smap != null ? theObject.smap : theObject.lineMap());
	} else {
	    System.err.println("Usage: <command> <input class file> ");
	}
    }

    /**
     * Holds the whole class file; origPos is the read cursor that every read and skip advances.
     */
    private byte[] orig;
    /**
     * smapIdx is the constant pool index naming the debug attribute, or -1 when no pool entry
     * matched.
     */
    private int origPos, smapIdx;
    private String smap;
    /**
     * Maps each recognized attribute name to a format code: 0 is a text map, 1 a compressed binary
     * map, and 2 to 5 a length-prefixed compressed map, where higher codes carry more trailing
     * data.
     */
    private static final Map<String, Integer> formats;
    /**
     * Byte length of a binary attribute, set by skipAttrs and then used as the readable range
     * starting at origPos.
     */
    private int newFormatLength;
    protected int newFormat;
    
    static {
    	Map<String, Integer> m = new HashMap<String, Integer>();
		m.put("SourceDebugExtension", 0);
		m.put("velteRaSourceDebugExtension", 1);
		m.put("isCOBOLSourceDebugExtension2", 2);
		m.put("isCOBOLSourceDebugExtension3", 3);
		m.put("isCOBOLSourceDebugExtension4", 4);
		m.put("isCOBOLSourceDebugExtension5", 5);
		formats = Collections.unmodifiableMap(m);
    }
    
 
    public
    SMAPReader(String fileName)
        throws IOException
    {
	this(new FileInputStream(fileName));
    }

    public
    SMAPReader(InputStream inStream) 
    	throws IOException
    {
    	// The whole stream is buffered so that the byte-level cursor can move freely over it.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	byte[] buff = new byte[8192];
    	for (int r = inStream.read(buff); r >= 0; r = inStream.read(buff)) {
    		baos.write(buff, 0, r);
    	}
    	baos.close();
    	inStream.close();
    	orig = baos.toByteArray();
    	// The steps below follow the class file layout in order; each skip must consume exactly
    	// its section, or every later offset is wrong.
    	skip(8); //magic, (minor & major version)
    	int constantPoolCount = read2();
    	smapIdx = scanConstantPool(constantPoolCount);
    	skip(6); //access, this_class, super_class
    	int interfaceCount = read2();
    	skip(interfaceCount * 2);
    	skipMembers(); // fields
    	skipMembers(); // methods
    	int attrCount = read2();
    	// For a text attribute this returns its content; for a binary one it returns null and
    	// leaves origPos at the first payload byte.
    	smap = skipAttrs(attrCount);
    	if(smap != null){
    		build();
    	}else{//new format
    		// With no matching attribute, newFormat stays 0 and smap stays null, so the default
    		// case throws.
    		switch( newFormat ){
    		case 1:
    			buildNew(newFormatLength);
    			break;
    		case 2:
			case 3:
			case 4:
			case 5:
    			buildNew2(newFormatLength);
    			break;
    		default:
    			throw new IOException("unknown SMAP format");	
    		}
    	}
    }
    
    /**
     * Walks the constant pool, whose indices start at 1, and skips each entry by the size its tag
     * has in the class file format. It returns the index of the last UTF-8 entry equal to a known
     * format name, or -1, and sets newFormat from that same entry.
     */
    int
    scanConstantPool(int size) 
    	throws IOException
    {
    	int result = -1;
    	for (int i = 1; i < size; i++) {
    	    int tag = read1();
    	    switch(tag) {
    	    case 1:
    		String utf = readUTF8String(read2());
    		Integer f = formats.get(utf);
    		if(f != null){
				newFormat = f;
    		    result = i;
    		}
    		break;
    	    case 7: case 8: case 16:
    		skip(2);
    		break;
    	    case 3: case 4: case 9: case 10: case 11: case 12: case 18:
    		skip(4);
    		break;
    	    case 5: case 6:
    		// Long and double entries occupy two pool slots, so the index moves an extra step.
    		skip(8); i++;
    		break;
    	    case 15:
    		skip(3);
    		break;
    	    default:
    		throw new IOException("unexpected tag: " + tag);
    	    }
    	}
    	return result;
    }

    /**
     * Skips a fields or methods table: a count, then for each member six fixed bytes and an
     * attribute table.
     */
    void 
    skipMembers() 
    	throws UnsupportedEncodingException
    {
    	int count = read2();
    	for (int i = 0; i < count; i++) {
    	    skip(6); // access_flags, name_index, descriptor_index
    	    int attrCount = read2();
    	    skipAttrs(attrCount);
    	}
    }

    /**
     * Reads attribute headers in turn and skips each body by its four-byte length until it reaches
     * the one whose name index equals smapIdx. The loop breaks there, so origPos is not moved past
     * that attribute's body.
     */
    private String 
    skipAttrs(int attrCount) 
    	throws UnsupportedEncodingException
    {
    	String result = null;
    	int i = 0; 
    	for ( ; i < attrCount; i++) {
    	    if (read2() != smapIdx) {
    		skip(read4());
    	    } else {
    	    int len = read4();
    		if(newFormat > 0){
    			newFormatLength = len;
    		}else{
    			result = readUTF8String(len);
    		}
    		break;
    	    }
    	}
    	return result;
    }

    private void 
    skip(int c)
    {
	origPos += c;
    }

    int
    read1()
    {
	// Masking with 0xff turns the signed byte into 0 to 255; read2 and read4 combine bytes
	// big-endian, as class files store them.
	return (orig[origPos++]) & 0xff;
    }

    int 
    read2()
    {
	return (read1() << 8) + read1();
    }
    
    int
    read4()
    {
    	return (read2() << 16) + read2();
    }

    String
    readUTF8String(int count)
	    throws UnsupportedEncodingException
    {
    	String result = new String(orig, origPos, count, "UTF-8");
		origPos += count;
    	return result;
    }

    /**
     * One map entry: lines cobLine to cobLine+repeat-1 of source file fileNum correspond to Java
     * lines starting at javaLine.
     */
    private class
    LineInfo
    {
    	public final int cobLine, repeat, javaLine, fileNum, fileIndex;
        public final String fileName; 

    	/**
    	 * Binary entry: the file index serves as both fileNum and fileIndex, and fileName stays
    	 * null so that getFileName looks it up in files.
    	 */
    	public
    		LineInfo(int cobLine, int fileIndex, int repeat, int javaLine)
    	{
    		this.cobLine = cobLine;
    		this.repeat = repeat;
    		this.javaLine = javaLine;
    		this.fileIndex = fileIndex;
    		this.fileNum = fileIndex;
    		this.fileName = null;
    	}
	
    	/**
    	 * Parses a text entry of the form cobLine#file,repeat:javaLine, where each part after the
    	 * first is optional. For example "12#1,3:40" gives cobLine 12, fileNum 1, repeat 3 and
    	 * javaLine 40, while "12:40" reuses lastFile with repeat 1; a missing number parses as 0.
    	 */
    	public
    	LineInfo(String smapLine, int lastFile)
    	{
            char[] ca = smapLine.toCharArray(); 
            int i, j, len = ca.length;
            for (j = 0, i = 0; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) {
            	j = j * 10 + (ca[i] - '0');
            }
            cobLine = j;
            
            if (i < len && ca[i] == '#') {
            	for (j = 0, i++; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) {
            		j = j * 10 + (ca[i] - '0');
            	}
            	fileNum = j;
            } else {
        		fileNum = lastFile;
            }
            // A file entry such as "name,2" is split into fileName "name" and fileIndex 2; without
            // a comma fileIndex is 0. files must already hold fileNum, so the *F section has to be
            // parsed first.
            String fn = files.elementAt(fileNum);
            int idx = fn.lastIndexOf(',');
            if(idx >= 0){
        		fileIndex = Integer.parseInt(fn.substring(idx + 1));
        		fn = fn.substring(0, idx);
            }else{
        		fileIndex = 0;
            }
            fileName = fn;
            if (i < len && ca[i] == ',') {
            	for (j = 0, i++; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) {
            		j = j * 10 + (ca[i] - '0');
            	}
            	repeat = j;
            } else {
            	repeat = 1;
            }
            if (i < len && ca[i] == ':') {
            	for (j = 0, i++; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) {
            		j = j * 10 + (ca[i] - '0');
            	}
            	javaLine = j;
            } else {
            	javaLine = 0;
            }  	
    	}
    }	

    /**
     * Result of a lookup: the source line, its file name, and the two file indices copied from the
     * matching entry.
     */
    public static class
    CobolInfo
    {
    	public final int line, fileNum, fileIndex;
    	public final String fileName;

    	private
    		CobolInfo(int l, String f, int fn, int fi)
    	{
    		line = l;
    		fileName = f;
    		fileNum = fn;
    		fileIndex = fi;
    	}
    }

    /**
     * Hook for subclasses, called after the compressed block with dIn positioned at the data that
     * follows it; it does nothing here.
     */
    protected void buildExt(DataInputStream dIn, DataInputStream dIn0) throws IOException {
    	
    }

    private void 
    	buildNew(int count)
	    	throws IOException
    {
    	// The payload is read as an inflated stream that starts at the attribute bytes.
    	ByteArrayInputStream bais = new ByteArrayInputStream(orig, origPos, count);
    	DataInputStream dIn = new DataInputStream(new InflaterInputStream(bais));
    	build(dIn);
    	dIn.close();
    }
    private void 
	buildNew2(int count)
    	throws IOException
    {
    	ByteArrayInputStream bais = new ByteArrayInputStream(orig, origPos, count);
    	DataInputStream dIn = new DataInputStream(bais);
    	// Layout: a four-byte length, then that many compressed bytes holding the table, then any
    	// further data, which is left in dIn for buildExt.
    	int len = dIn.readInt();
    	byte[] b = new byte[len];
    	dIn.read(b);
    	DataInputStream dIn0 = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(b)));
    	intBuild(dIn0);
    	buildExt(dIn, dIn0);
    	dIn0.close(); // Close first
    	dIn.close();
    }

    protected void build(DataInputStream dIn) throws IOException{
    	intBuild(dIn);
    }
    
    /**
     * Reads the binary table in fixed order: line entries, copy statements stored as string
     * arrays, and source file names. Resources follow from format 3 and a timestamp from format 5;
     * the first source name becomes fileName.
     */
    private void intBuild(DataInputStream dIn) throws IOException{
    	int nLines = dIn.readInt();
		for(int i = 0; i < nLines; i++){
		    lines.addElement(new LineInfo
				     (
				      dIn.readInt(), // cobLine
				      dIn.readShort(), // fileNum
				      dIn.readShort(), // repeat
				      dIn.readInt() // javaLine
				      )
				     );
		}
		int nCopies = dIn.readInt();
		for(int i = 0; i < nCopies; i++){
		    copyStmts.addElement(new String[]{
					       dIn.readUTF(), // copyName
					       Integer.toString(dIn.readInt()), // libLine
					       dIn.readUTF(), // CopyPath
						   Short.toString(dIn.readShort()), // copyLine
						   Short.toString(dIn.readShort()) // copyRepeat
		    });
		}
		int nSources = dIn.readInt();
		for(int i = 0; i < nSources; i++){
		    files.addElement(dIn.readUTF());
		}
		if (newFormat >= 3) {
			int nCopyRes = dIn.readInt();
			for(int i = 0; i < nCopyRes; i++){
			    String resName = dIn.readUTF();
			    byte[] res = new byte[dIn.readInt()];
			    dIn.readFully(res);
			    copyResources.put(resName, res);
			}
			if (newFormat >= 5) {
				timestamp = dIn.readLong();
			}
		}
		if(files.size() > 0) {
		    fileName = files.elementAt(0);
		}
    }
    
    /**
     * Zero unless a format 5 map supplied one.
     */
    public long getTimestamp() {
    	return timestamp;
    }
    
    /**
     * Parses the text map: an optional SMAP header gives the Java file name, and everything up to
     * the "*S velteRa" stratum line is skipped. Empty lines vanish because the tokenizer drops
     * them. A bad number or a missing token ends parsing, and whatever was read so far is kept.
     */
    private void 
    build()
    {
    	StringTokenizer st = new StringTokenizer(smap, "\r\n");
    	try {
    		if ("SMAP".equals(st.nextToken())) {
    			javaFile = st.nextToken();
    			st.nextToken();
    		}
    		while (!"*S velteRa".equals(st.nextToken())) ;
    
    		String s = st.nextToken();
    		if ("*F".equals(s)) {
    			for (s = st.nextToken(); ! "*L".equals(s); s = st.nextToken()) {
    				StringTokenizer st1 = new StringTokenizer(s, " ");
    				int i = Integer.parseInt(st1.nextToken());
    				// File indices may arrive out of order or with gaps, so the vector grows to
    				// fit and unfilled slots stay null.
    				if (i >= files.size()) {
    					files.setSize(i + 1);
    				}
    				String fn = st1.nextToken();
    				// The first entry whose suffix after the last comma is 0, as in "name,0",
    				// gives the main source name.
    				if(fileName == null){
    					int idx = fn.lastIndexOf(',');
    					if(idx >= 0){
							try{
							    int val = Integer.parseInt(fn.substring(idx + 1));
							    if(val == 0){
							    	fileName = fn.substring(0, idx);
							    }
							}catch(NumberFormatException e){
							}
    					}
    				}
    				files.setElementAt(fn, i);
    			}
    		}
    		if ("*L".equals(s)) {
    			// i carries the file of the previous entry so that entries without a # inherit it;
    			// the loop stops at the next section marker.
    			for (int i = 0; st.hasMoreTokens() && (s = st.nextToken()).charAt(0) != '*'; ) {
    				LineInfo lineInfo;
    				lines.add(lineInfo = new LineInfo(s, i));
    				i = lineInfo.fileNum;
    			}
    		}
    		if ("*C".equals(s)) {
    			// Each copy line is split on commas into its fields.
    			while (st.hasMoreTokens() && (s = st.nextToken()).charAt(0) != '*') {
    				copyStmts.add(s.split("\\,"));
    			}
    		}
    		
    	} catch (NumberFormatException e) {
    	} catch (NoSuchElementException e) {
    	}

    }


    /** a binary line map in the text form: *F files, *L cobLine#file,repeat:javaLine */
    private String lineMap() {
    	StringBuilder sb = new StringBuilder("*F\n");
    	for (int i = 0; i < files.size(); i++)
    		sb.append(i).append(' ').append(files.elementAt(i)).append('\n');
    	sb.append("*L\n");
    	for (LineInfo li : lines)
    		sb.append(li.cobLine).append('#').append(li.fileNum).append(',').append(li.repeat).append(':').append(li.javaLine).append('\n');
    	return sb.append("*E").toString();
    }

    /**
     * True once at least one line entry was read.
     */
    public boolean 
    isOk()
    {
    	return ! lines.isEmpty();
    }

    private Vector<LineInfo> lines = new Vector<LineInfo>();
    private Vector<String> files = new Vector<String>();
    private Vector<String[]> copyStmts = new Vector<String[]>();
    private Map<String, byte[]> copyResources = new HashMap<String, byte[]>();
    
    private String javaFile, fileName;
    protected long timestamp;

    public CobolInfo 
    getLineInfo(int javaLine)
    {
    	return getLineInfo(javaLine, false);
    }

    private String getFileName(LineInfo li){
		return li.fileName != null
		    ? li.fileName
		    : files.elementAt(li.fileIndex);
    }

    public CobolInfo 
    getLineInfo(int javaLine, boolean ifExists)
    {
    	CobolInfo result = null;
    	LineInfo lastLi = null;
    	for (int i = 0, size = lines.size(); i < size; i++) {
    		LineInfo li = lines.elementAt(i);
    		if (javaLine >= li.javaLine && javaLine < li.javaLine + li.repeat) {
    		    result = new CobolInfo
				(
				 li.cobLine + (javaLine - li.javaLine),
				 getFileName(li),
				 li.fileNum,
				 li.fileIndex
		    );
    		    break;
    		} else if (javaLine >= li.javaLine) {
    			lastLi = li;
    		} else {
    			if(!ifExists && lastLi != null) {
				    result = new CobolInfo
					(
				     lastLi.cobLine + (lastLi.repeat - 1),
				     getFileName(lastLi),
				     lastLi.fileNum,
				     lastLi.fileIndex
			    	);
    			}
    			break;
    		}
    	}
    	// Reached when the scan ran off the end or no entry started at or before javaLine. Without
    	// ifExists it uses the last entry's final line or, with no earlier entry, the Java line
    	// itself in javaFile, which is null for binary maps.
    	if (result == null && ! ifExists) {
    	    if (lastLi != null) {
    	        result = new CobolInfo
			(
			 lastLi.cobLine + lastLi.repeat - 1, 
			 getFileName(lastLi),
			 lastLi.fileNum,
			 lastLi.fileIndex
    	    		);
    	    } else {
    	        result = new CobolInfo(javaLine, javaFile, 0, 0);
    	    }
    	}
    	return result;
    }

    public String 
    getFileName()
    {
    	return fileName;
    }
   
    /**
     * These getters return the stored vectors and map themselves, so changes made by the caller
     * are seen by this reader.
     */
    public Vector<String[]> 
    getCopyStatements()
    {
    	return copyStmts;
    }

    public
    Vector<String> getFileNames() {
	return files;
    }

    public Map<String, byte[]> getCopyResources() {
    	return copyResources;
    }

    /**
     * 0 for a text map; otherwise the code of the binary format that was read.
     */
    public int getSmapFormat() {
		return newFormat;
    }
    
}
