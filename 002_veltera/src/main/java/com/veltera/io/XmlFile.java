/*
 * Maps a record buffer to XML text kept either in a memory variable (varString) or in a disk file.
 * peerOpen picks the first child of the record buffer that has XML attributes as the parse target
 * and, for files, checks access for the open mode. readXml with no key parses all pending input
 * into one XMLStream; later keyed reads, starts, rewrites and deletes work on that stream.
 * writeXml serializes either the whole record or one key or text fragment, appending to varString
 * at a moving offset or to a lazily opened PrintWriter. Results are reported as status strings,
 * and the inherited record-level operations throw VelteraRuntimeException.
 */
package com.veltera.io;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.XMLStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXParseException;

/**
 * XML file utility object
 */
public class XmlFile extends BaseFile {

  /** Writes all the XML data structure */
  public static final int WRITE_ALL = 1;
  /** Writes the processing instruction */
  public static final int WRITE_PROCESSING_INSTRUCTION = 2;
  /** Writes the plain text */
  public static final int WRITE_PLAIN_TEXT = 3;
  
  /**
   * Appended after each processing-instruction or plain-text fragment written by writeXml.
   */
  private static final String eol = System.getProperty("line.separator","\n");
  private ICobolVar varString;
  /**
   * 1-based position in varString where the next write lands; each write advances it by the
   * written length, e.g. a 40-character write from 1 moves it to 41, and peerClose resets it to 1.
   */
  private int varStringOffset = 1;
  private ICobolVar xmlVar;
  private boolean lineAdv;
  private XMLStream xmlStream;
  /**
   * Set after a parse error has trimmed inputBuffer, so that the next readXml parses the remainder
   * into a fresh XMLStream.
   */
  private boolean createNewStream;
  private String filePath;
  private ICobolVar documentType;
  private PrintWriter outputFile;
  /**
   * Pending unparsed input: null means not loaded yet, and empty means everything was parsed,
   * which readXml reports as "-7".
   */
  private StringBuffer inputBuffer;
  
  public XmlFile(String fileName,ICobolVar memBuf,ICobolVar varString,
      boolean lineAdv, ICobolVar documentType) {
    super(fileName,memBuf.getMemoryLength(),memBuf,
    		0, false, 1);
    this.varString = varString;
    this.lineAdv = lineAdv;
    this.documentType = documentType; 
  }
  
  @Override
  public void peerOpen(String filePath, int md, int lockMode){
    // Only the first child with XML attributes is used; when none has them, code 134 goes to
    // CobolIOException.get before any path checks.
    ICobolVar buff = getBufferAsVar();
    Enumeration en =  buff.getChildren();
    while(en.hasMoreElements()){
      ICobolVar cv = (ICobolVar)en.nextElement();
      if (cv.getIXMLAttributes()!=null) {
        xmlVar = cv;
        break;
      }
    }
    if(xmlVar == null){
      CobolIOException.get(134,"",this,1);
    }
    this.filePath = filePath;
    // Access checks apply only to files, so a varString-backed file always opens with status "0".
    // Mode 1 needs an existing readable regular file, modes 2 and 6 accept a missing file or a
    // writable regular file, mode 3 also needs it readable, and any other mode gives "-4".
    if (varString==null) {
	    File f = new File(filePath);
	    switch (md) {
	    case 1:
	      if (!f.exists() || !f.isFile() || !f.canRead()) {
	        setFileStatus("-4");
	        return;
	      }
	      break;
	    case 2:
	    case 6:
	      if (f.exists() && !(f.isFile() && f.canWrite())) {
	          setFileStatus("-4");
	          return;
	      }
	      break;
	    case 3:
	      if (f.exists() && !(f.isFile() && f.canWrite() && f.canRead())) {
	          setFileStatus("-4");
	          return;
	      }
	      break;
	    default:
          setFileStatus("-4");
          return;
	    }
    }
    setOpenMode(md);
    setFileStatus("0");
  }
  
  @Override
  protected void peerClose(int lockMode) {
    // Clearing the stream, offset and buffers makes a reopen reread the input and write from
    // position 1 again.
    xmlStream = null;
    varStringOffset = 1;
    filePath = null;
    xmlVar = null;
    inputBuffer = null;
    if (outputFile!=null) {
      outputFile.close();
      outputFile = null;
    }
    setOpenMode(0);
  }
  
  /**
   * Plain record operations are not supported here; callers go through readXml and writeXml
   * instead.
   */
  @Override
  public boolean write(boolean advance, int afterPattern) {
    throw new VelteraRuntimeException(
        4,getLogicName());
  }

  @Override
  public boolean writeAdvancing(int writenb, int afterBefore, boolean pageLines, 
  		int repeat, int strict) {
    throw new VelteraRuntimeException(
        4,getLogicName());
  }
  
  @Override
  public int readNext(int lockMode, ICobolVar start) {
    throw new VelteraRuntimeException(
        4,getLogicName());
  }

  /**
   * Perform a read from the opened file.
   * @param into the key to use for the read (can be null)
   */
  public void readXml(ICobolVar into){
  	super.readNext(0,into);
  	// With no key the whole input is parsed; the stream is built once, or again after an error
  	// trim.
  	if(into == null){
      if (xmlStream==null || createNewStream) {
          xmlStream = new XMLStream(xmlVar,true,lineAdv);
          createNewStream = false;
      }
	    if(inputBuffer == null){
        if(varString!=null) {
          inputBuffer = new StringBuffer(varString.toString());
        } else {
  	      if (filePath==null) {
  	        setFileStatus("-1");
  	        return;
  	      }
  	      FileInputStream in = null;
  	      try {
  	        in = new FileInputStream(filePath.trim());
  	        // The whole file is read into memory, sized by available(), and decoded with the
  	        // platform default charset.
  	        byte[] data = new byte[in.available()];
  	        in.read(data);
  	        in.close();
  	        inputBuffer = new StringBuffer(new String(data));
  	      } catch (IOException e) {
  	        setFileStatus("-11");
  	        return;
  	      }
        }
	    } else if(inputBuffer.length()==0){
	      setFileStatus("-7");
	      return;
	    }
  	  
	    try {
  	    xmlStream.readFromString(inputBuffer.toString());
  	    setDocumentType(xmlStream);
  	    setFileStatus("0");
  	    // Only a successful parse empties the buffer, so the next unkeyed read returns "-7".
  	    if (xmlStream.isOk())
  	      inputBuffer = new StringBuffer();
	    } catch (VelteraRuntimeException e) {
	      int lineNumber = 0;
	      if (xmlStream.isOk() && e.getCause() instanceof SAXParseException) {
		      //On a parse error keep only the input from the failing line on and retry with a new stream
		      String msg = e.getMessage().toLowerCase();
		      int idx = msg.indexOf("linenumber");
		      if (idx>0) {
		        char[] chars = msg.substring(idx+10).toCharArray();
		        for (int i=0; i<chars.length; i++) {
		          if (Character.isDigit(chars[i])) {
		            lineNumber = lineNumber * 10 + (chars[i]-'0');
		          } else if (lineNumber>0)
		            break;
		        }
		        if (lineNumber > 0) {
		          lineNumber--;
		          BufferedReader br = new BufferedReader(new StringReader(inputBuffer.toString()));
		          StringWriter sw = new StringWriter();
		          PrintWriter pw = new PrintWriter(sw);
		          String line;
		          try {
		            int i = 0;
	  	        	while ((line=br.readLine())!=null) {
	  	        	  if (i >= lineNumber)
	    	        	  pw.println(line);
	  	        	  i++;
		          	}
		        	  br.close();
		        	  pw.close();
		        	  inputBuffer = new StringBuffer(sw.toString());
		          } catch (IOException e1) {  
		          }
		          createNewStream = true;
		          return;
		        }
		      }
	      }
	      // Errors that are not SAX parse errors, or that occur when the stream is not ok,
	      // propagate unchanged.
	      throw e;
	    }
  	} else if (xmlStream == null) {
      setFileStatus("-2");
  	} else if (xmlStream.readKey(into) > 0) {
      setFileStatus("0");
    } else {
      setFileStatus("-7");
    }  	
  }

  /**
   * Stores the schema location of the stream into the document type
   * @param xmls the XML stream
   */
  private void setDocumentType(final XMLStream xmls) {
    // A final documentType is left untouched; a missing schema location is stored as an empty
    // string.
    if (documentType!=null && !documentType.isFinal()) {
      String docType = xmls.getSchemaLocation();
      documentType.set(docType!=null ? docType : "");
    }
  }
  
  /**
   * Copies the document type into the schema location of the stream
   * @param xmls the XML stream
   */
  private void getDocumentType(final XMLStream xmls) {
    // Trailing blanks are trimmed before the value is used as the schema location.
    if (documentType!=null)
      xmls.setSchemaLocation(Factory.rightTrim(documentType.toString()));
  }

  /**
   * Writes contents of the record into external file.
   * @param recVar the record buffer
   * @param recKey the record key name
   * @param writeMode ALL, PROCESSING_INSTRUCTION, PLAIN_TEXT
   */
  public void writeXml(ICobolVar recVar,ICobolVar recKey,int writeMode) {
    super.write(false,getBufferLength());
    // Unkeyed write serializes the whole document, reusing the parsed stream if there is one, else
    // building one from recVar, which must carry XML attributes.
    if(recKey == null){
      XMLStream xmls;
      if (xmlStream!=null) {
        xmls = xmlStream;
      } else {
        if (recVar.getIXMLAttributes() == null) {
          //the record has no XML attributes, so there is nothing to write
          setFileStatus("-2");
          return;
        }
        xmls = new XMLStream(recVar,true,lineAdv);
      }
      getDocumentType(xmls);
      StringBuffer buf = new StringBuffer();
      xmls.writeToStringBuffer(buf);
      // A failed set into varString is ignored, but the offset still advances. Status becomes the
      // written length, e.g. "120" for 120 characters.
      if(varString != null){
	      try {
	        varString.intISub(varStringOffset).set(buf.toString());
	      } catch (VelteraRuntimeException e) {
	      }
	    
	      varStringOffset += buf.length();
      } else if (filePath!=null) {
        PrintWriter out = this.getOutputFile();
        if (out==null)
          return;
        out.print(buf.toString());
      }
      setFileStatus(""+buf.length());
    } else {
    	// WRITE_ALL and unknown modes only update the in-memory stream through writeKey and
    	// produce no output. Processing-instruction and plain-text modes render recKey through a
    	// transformer handler instead.
    	boolean erasePerc = false;
    	boolean writeAll = false;
      switch (writeMode) {
	      case WRITE_ALL:
		      writeAll = true;
		      if (getStream(recVar))
		      	xmlStream.writeKey(recKey,writeAll);
		      return;
	      case WRITE_PROCESSING_INSTRUCTION:
		      erasePerc = true;
		      break;
	      case WRITE_PLAIN_TEXT:
		      break;
	      default:
	      	if (getStream(recVar))
	      		xmlStream.writeKey(recKey,writeAll);
	      	return;
      }
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	XMLStream xmls = new XMLStream(recVar,true,lineAdv);
    	xmls.setPrintWriter(pw);
    	TransformerHandler handler = xmls.getTransformerHandler();
    	String txt = recKey.toString();
    	// A processing instruction is wrapped as <?text?>, and the JAXP
    	// disable/enable-output-escaping instructions around it keep its angle brackets unescaped.
    	// Plain text is escaped by the handler.
    	if (erasePerc) txt = "<?"+txt+"?>";
    	txt += eol;
    	char[] chars = txt.toCharArray();
    	try {
    		if (erasePerc) {
	    		handler.processingInstruction("javax.xml.transform.disable-output-escaping", null);
	        handler.characters(chars,0,chars.length);
	    		handler.processingInstruction("javax.xml.transform.enable-output-escaping", null);
    		} else
        handler.characters(chars,0,chars.length);
			} catch (Exception e) {
			}
			pw.close();
			String outStr = sw.toString();
    	
      if(varString != null){
	      try {
	        varString.intISub(varStringOffset).set(outStr);
	      } catch (VelteraRuntimeException e) {
	      }
	    
	      varStringOffset += outStr.length();
      } else if (filePath!=null) {
        PrintWriter out = this.getOutputFile();
        if (out==null)
          return;
        out.print(outStr);
      }
      setFileStatus(""+outStr.length());
    }
  }
  
  /**
   * Lazily builds xmlStream from recVar by serializing the record and parsing that text back, so
   * the stream starts with the record's current content. Returns false with "-2" only when no
   * stream exists and recVar is null or lacks XML attributes.
   */
  private boolean getStream(ICobolVar recVar) {
  	if (xmlStream==null) {
    	if (recVar== null || recVar.getIXMLAttributes()==null) {
    		setFileStatus("-2");
    		return false;
    	}
    	XMLStream tmpStream = new XMLStream(recVar,false,lineAdv);
    	StringBuffer buf = new StringBuffer();
    	tmpStream.writeToStringBuffer(buf);
    	xmlStream = new XMLStream(recVar,true,lineAdv);
    	xmlStream.readFromString(buf.toString());
  	}
  	return true;
  }
  
  /**
   * Opened on first file write, appending when the open mode is 6. On FileNotFoundException the
   * status is "-12" and null is returned, so writeXml returns with that status.
   */
  private PrintWriter getOutputFile() {
  	if (outputFile==null) {
  		try {
	      outputFile = new PrintWriter(new FileOutputStream(
	      		filePath,getOpenMode()==6));
  		} catch (FileNotFoundException e) {
  			setFileStatus("-12");
  		}
  	}
  	return outputFile;
  }
  
  public void rewriteXml(ICobolVar recVar,ICobolVar recKey) {
  	if (getStream(recVar))
  		xmlStream.rewriteKey(recKey);
  }
  
  /**
   * "-2" when no stream exists, "0" when startKey positions on the key, otherwise "-6".
   */
  public void startXml(ICobolVar recKey,int keyIndex) {
    super.start((ICobolVar [])null,0,0);
  	if (xmlStream==null) {
      setFileStatus("-2");
  	} else if (xmlStream.startKey(recKey,keyIndex)){
      setFileStatus("0");
    } else {
      setFileStatus("-6");
    }  	
  }
  
  /**
   * Passing null means delete only works once a stream has been parsed or built; otherwise the
   * status is "-2".
   */
  public void deleteXml(ICobolVar recKey) {
  	if (getStream(null))
  		xmlStream.deleteKey(recKey);
  }
  
  @Override
  public void deleteFile(ICobolVar filename) {
  	super.deleteFile(filename);
  }
  
  /**
   * Record-level rewrite, delete, keyed reads and start are unsupported and throw; the
   * XML-specific methods replace them.
   */
  @Override
  public void rewrite(boolean advance, int afterPattern) {
    throw new VelteraRuntimeException(
        4,getLogicName());
  }

  @Override
  public void delete() {
    throw new VelteraRuntimeException(
    4,getLogicName());
  }

  @Override
  public int readPrev(boolean markFileFulllRecord, ICobolVar start) {
    throw new VelteraRuntimeException(
        4,getLogicName());
  }

  @Override
  public int readKey(ICobolVar[] keyArray, boolean markFullRecord, ICobolVar startKey){
    throw new VelteraRuntimeException(
        4,getLogicName());
  }

  @Override
  public void start(ICobolVar [] keyArray,int key, int match) {
    throw new VelteraRuntimeException(
        4,getLogicName());
  }
}
