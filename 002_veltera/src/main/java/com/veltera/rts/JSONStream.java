package com.veltera.rts;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Stack;

import org.xml.sax.SAXException;

public class JSONStream extends XMLStream  {
	private static final int PLAIN = 0;
	private static final int BOOLEAN = 1;
	private static final int BASE64 = 2;
	private static final int HEX = 3;
	private static final int RAW = 4;
	private static final int NULLABLE = (1 << 4);

	private final String  rootName;
    private int indentNumber = -1;
    private final Charset charSet;
	
	private boolean escapeAnyCharacter;
	
    public JSONStream(ICobolVar v, ICobolVar hasDummyRoot, Charset cs) {
        super(v);
        String s = hasDummyRoot != null ? hasDummyRoot.toStringNoGui() : "";
        charSet = cs;
        if (Config.isTrue(s)) {
        	IXMLAttributes attrs = v.getIXMLAttributes();
        	rootName = attrs.getIdentifier();
        } else {
        	rootName = null;
        }
    }
    
    public JSONStream(ICobolVar v, ICobolVar hasDummyRoot, ICobolVar cs) {
        this(v, hasDummyRoot, cs != null ? Charset.forName(cs.toStringNoGui().trim()) : null);
    }

    public JSONStream(ICobolVar v, ICobolVar hasDummyRoot) {
        this(v, hasDummyRoot, (Charset) null);
    }

    public JSONStream(ICobolVar v) {
        this(v, null);
    }


    private void eol(PrintWriter out) {
        if (indentNumber >= 0) {
            out.println("");
        }
    }

    private void spaces(PrintWriter out, int indent) {
        if (indentNumber > 0) {
            for (int i = 0; i < indent; i++) {
                out.print(' ');
            }
        }
    }

    private boolean dummyRoot() {
    	return rootName != null;
    }
    
    protected int read(InputStream is) {
    	return read(charSet != null ? new InputStreamReader(is, charSet) : new InputStreamReader(is));
    }
    
    protected int read(Reader reader) {
    	readConfiguration();
        varStack = new Stack<>();
        if (initializeOnRead) {
        	xmlVar.initialize(null, null, true);
        }
        ICobolVar var = arrayOnly();
        if (var != null) {
        	pushNode(var.getIParent(), null, null);
        	pushNode(var, null, null);
        } else {
        	pushNode(xmlVar, null, null);
        }

        try {
        	SAJParser sajParser = new SAJParser(escapeAnyCharacter);
        	sajParser.parse(reader, this, rootName);
            return 1;
        } catch (IOException ex) {
            throw new VelteraRuntimeException(ex);
        } catch (SAXException ex) {
            if (ex.getException() != null) {
                throw new VelteraRuntimeException(ex.getException());
            } else {
                throw new VelteraRuntimeException(ex);
            }
        }
    }

	protected void createTransformerHandler() {
		//nothing to do...
	}

    public void setPrintWriter(PrintWriter pw) {
        out = pw;
    }

    public void setFileName(String fn, String encoding) {
        if (fn != null) {
            try {
            	Charset cs;
            	if (encoding != null) {
            		cs = Charset.forName(encoding);
            	} else {
            		cs = charSet;
            	}
            	if (cs != null) {
            		out = new PrintWriter(new OutputStreamWriter(
            				new FileOutputStream(fn.trim()), cs));
            	} else {
            		out = new PrintWriter(new FileWriter(fn.trim()));
            	}
            } catch (FileNotFoundException ex) {
                throw new VelteraRuntimeException(130, ex.getMessage());
            } catch (IOException ex) {
                throw new VelteraRuntimeException(133, ex.getMessage());
			}
        } else {
            out = systemOut();
        }
		createTransformerHandler();
    }

    private String JSEscape(String s) {
    	StringBuffer result = new StringBuffer();
    	char c;
    	int len = s.length();
    	for (int i = 0; i < len; i++) {
    		switch (c = s.charAt(i)) {
    		case '\\':
    			result.append("\\\\");
    			break;
    		case '\r':
    			result.append("\\r");
    			break;
    		case '\0':
    			result.append("\\u0000");
    			break;
    		case '"':
    			result.append("\\\"");
    			break;
    		case '\b':
    			result.append("\\b");
    			break;
    		case '\t':
    			result.append("\\t");
    			break;
    		case '\n':
    			result.append("\\n");
    			break;
    		case '\f':
    			result.append("\\f");
    			break;
    		default:
    			if (c < 0x20) {
    				result.append(String.format("\\u%04x", (int) c));
    			} else {
    				result.append(c);
    			}
    			break;
    		}
    	}
    	return result.toString();
    }
    
    private ICobolVar arrayOnly() {
        ICobolVar var = null;
        IXMLAttributes attrs = xmlVar.getIXMLAttributes();
        if (attrs == null || attrs.getIdentifier().length() == 0) {
	        Enumeration<ICobolVar> children = xmlVar.getChildren();
	        int cnt = 0;
	        while (children.hasMoreElements()) {
	        	var = children.nextElement();
	        	cnt++;
	        }
	        if (cnt == 1) {
	        	attrs = var.getIXMLAttributes();
	        	if ((attrs == null || attrs.getIdentifier().length() == 0) && 
	        		var.getDimensions() != null) { //this is an array only
	        		return var;
	        	}
	        }
        }
        return null;
    }
    
    protected int internalWrite(boolean writeQualifiedTagNames) {
    	readConfiguration();
		if (out == null) {
			setFileName(null); // System.out stays open
		}
		try {
			ICobolVar var = arrayOnly();
			if (var != null) {
				possibleArray(var, null, indentNumber, PLAIN);
			} else if (dummyRoot()) { //ROOT TAG specified
				writeObject(xmlVar, null, 0);
			} else {
				out.print('{');
				eol(out);
				writeObject(xmlVar, null, indentNumber);
				eol(out);
				out.print('}');
			}
		} finally {
			if (out != null) {
				out.close();
			}
			out = null;
		}
		return 1;
	}

    private int getType(IXMLAttributes attrs) {
    	int t = attrs.isNullable() ? NULLABLE : PLAIN;
		if (attrs.isBoolean()) {
			return t + BOOLEAN;
		} else if (attrs.isBase64Binary()) {
			return t + BASE64;
		} else if (attrs.isHexBinary()) {
			return t + HEX;
		} else if (attrs.isRaw()) {
			return t + RAW;
		}
		return t + PLAIN;
	}
	
    protected boolean isEmpty(ICobolVar var, int[] dim) {
    	IXMLAttributes attrs;
    	if ((attrs = var.getIXMLAttributes()) != null && attrs.isNullable()) {
    		return false;
    	}
    	return super.isEmpty(var, dim);
    }
    
    protected boolean isNull(String attr, boolean isNumeric) {
    	if (isNumeric) {
    		try {
    			return Double.parseDouble(attr.trim().replace(',', '.')) == 0;
    		} catch (NumberFormatException ex) {
    			return false;
    		}
    	} else {
    		return attr.trim().length() == 0;
    	}
    }
    
    private void writeObject(ICobolVar var, int[] dim, int indent) {
        IXMLAttributes attrs = var.getIXMLAttributes();
        if (attrs == null) {
        	throw new IllegalArgumentException(var.getName());
        }
        int type = getType(attrs);
        boolean isNullable = (type & NULLABLE) == NULLABLE;
		if (dummyRoot() && var == xmlVar) {
			possibleArray(var, dim, indent + indentNumber, getType(attrs));
		} else {
			String id = attrs.getIdentifier();
	        spaces(out, indent);
	        out.print('\"');
	        out.print(id);
	        out.print('\"');
	        out.print(':');
	        if (!isNullable && omitEmptyElements && isEmpty(var, dim)) {
	        	boolean hasChildren = false;
		        Enumeration<ICobolVar> children = var.getChildren();
		        while (children.hasMoreElements()) {
		            ICobolVar child = children.nextElement();
		            IXMLAttributes childAttrs = child.getIXMLAttributes();
		            if (childAttrs != null && !childAttrs.isAttribute()) {
			        	hasChildren = true;
			        	break;
		            }
		        }
		        if (hasChildren) {
		        	out.print("{}");
		        } else {
		        	out.print("\"\"");
		        }
		        return;
	        }
	        possibleArray(var, dim, indent + indentNumber, getType(attrs));
		}
    }
    
    private void writeArray(ICobolVar var, int dimIdx, int n, int[] dim, int indent, int type) {
        boolean isNullable = (type & NULLABLE) == NULLABLE;
    	
		out.print('[');
		if (n > 0) {
	        boolean isObject = isObject(var);
			boolean writeComma = false;
			for (int i = 1; ; i++) {
				dim[dimIdx] = i;
				if (isObject) {
					if (isNullable || !omitEmptyElements || !isEmpty(var, dim)) {
						if (writeComma) {
							out.print(',');
						} else {
							writeComma = true;
						}
						eol(out);
						spaces(out, indent);
						out.print('{');
						eol(out);
						writeChildren(var, dim, indent + indentNumber, type);
						eol(out);
						spaces(out, indent);
						out.print('}');
					}
				} else if (!omitEmptyElements || !isEmpty(var, dim)) {
					if (writeComma) {
						out.print(',');
					} else {
						writeComma = true;
					}
					eol(out);
					spaces(out, indent + indentNumber);
					writeChildren(var, dim, indent + indentNumber, type);
				}
				if (i == n) {
					dim[dimIdx] = i;
					eol(out);
					spaces(out, isObject ? indent - indentNumber : indent);
					break;
				}
			}
		}
		out.print(']');
    }
    
    private void possibleArray(ICobolVar var, int[] dim, int indent, int type) {
        int[] myDim = var.getDimensions();
        if (dim == null) {
        	if (myDim == null) {
        		if (isObject(var)) {
        			out.print('{');
        			eol(out);
        		    writeChildren(var, dim, indent, type);
        			eol(out);
        			spaces(out, indent - indentNumber);
      				out.print('}');
        		} else {
        			writeChildren(var, dim, indent, type);
        		}
        	} else {
        		dim = new int[1];
        		writeArray(var, 0, myDim[0], dim, indent, type);
        	}
        } else {
    		if (dim.length == myDim.length) {
    			if (isObject(var)) {
    				out.print('{');
    				eol(out);
    				writeChildren(var, dim, indent, type);
    				eol(out);
    				spaces(out, indent);
    				out.print('}');
    			} else {
    				writeChildren(var, dim, indent, type);
    			}
    		} else {
    			int[] newDim = new int[myDim.length];
    			for (int i = 0; i < dim.length; i++) {
    				newDim[i] = dim[i];
    			}
    			dim = newDim;
        		int n = getDimension(var, dim, myDim[myDim.length - 1]);
        		writeArray(var, myDim.length - 1, n, dim, indent, type);
    		}
    	}
    }
    
	private int getRTrimLen(byte[] b) {
		int len = b.length;
		if (rtrim) {
			for (int i = b.length - 1; i >= 0; i--) {
				if (b[i] == ' ') {
					len--;
				} else {
					break;
				}
			}
		}
		return len;
	}
	
    private void writeValue(ICobolVar var, int type) {
        boolean isNullable = (type & NULLABLE) == NULLABLE;
        type &= ~NULLABLE;
        boolean isNumeric = var instanceof INumericVar;

        if (isNullable && isNull(var.toStringNoGui(), isNumeric)) {
        	out.print("null");
        } else if (isNumeric) {
    		switch (type) {
    		case BOOLEAN:
    			out.print(var.toint() != 0);
    			break;
    		case BASE64:
    			byte[] b = var.getBytes();
    			String s = new String(Base64.encode(b, 0, b.length));
				out.print("\"" + s + "\"");
    			break;
    		case HEX:
    			b = var.getBytes();
    			s = RtsUtil.bytesToHex(b, 0, b.length);
				out.print("\"" + s + "\"");
    			break;
   			default:
    			s = var.toStringNoGui();
    			if (type != RAW) {
		        	s = s.replace(',', '.');
		        	if (s.startsWith(".") || s.startsWith("-."))
		        		s = s.replace(".", "0."); // .05 is not a JSON number
    			}
    			out.print(s);
    			break;
    		}
        } else {
    		switch (type) {
    		case BOOLEAN:
    			out.print(Boolean.parseBoolean(var.toStringNoGui().trim()));
    			break;
    		case BASE64:
    			byte[] b = var.getBytes();
    			int len = getRTrimLen(b);
    			String s = new String(Base64.encode(b, 0, len));
				out.print("\"" + s + "\"");
    			break;
    		case HEX:
    			b = var.getBytes();
    			len = getRTrimLen(b);
    			s = RtsUtil.bytesToHex(b, 0, len);
				out.print("\"" + s + "\"");
    			break;
    		case RAW:
    			s = var.toStringNoGui();
    			if (rtrim) {
    				s = Factory.rightTrim(s);
    			}
    			out.print(s);
    			break;
    		default:
    			s = var.toStringNoGui();
    			if (rtrim) {
    				s = Factory.rightTrim(s);
    			}
    			s = JSEscape(s);
    			out.print("\"" + s + "\"");
    			break;
    		}
        }
    }

    private ICobolVar getNextElement(Enumeration<ICobolVar> e, int[] dim, boolean isNullable, ICobolVar nameVar) {
    	while (e.hasMoreElements()) {
    		ICobolVar cv = e.nextElement();
            IXMLAttributes attrs = cv.getIXMLAttributes();
            if (cv != nameVar && (attrs == null || !attrs.isAttribute()) // JSON has no attributes
            		&& (isNullable || !omitEmptyElements || !isEmpty(cv, dim))) {
            	return cv;
            }
    	}
    	return null;
    }
    
    private void writeChildren(ICobolVar var, int[] dim, int indent, int type) {
        Enumeration<ICobolVar> children = var.getChildren();
        boolean isNullable = (type & NULLABLE) == NULLABLE;
        ICobolVar child;
        ICobolVar nameVar = var.getIXMLAttributes() != null ? var.getIXMLAttributes().getIdentifierVar() : null; // the name, not a value
        if (children != null && !children.hasMoreElements()) { // an elementary item holds its own value
            writeValue(dim != null ? var.intIAt(dim) : var, type);
            return;
        }
        if (children != null && (child = getNextElement(children, dim, isNullable, nameVar)) != null) {
	        while (true) {
	            IXMLAttributes attrs;
	            if ((attrs = child.getIXMLAttributes()) != null) {
	                String id;
	                if ((id = attrs.getIdentifier()) == null) {
	                    throw new VelteraRuntimeException(3, "Invalid json struct:" + child.getName());
	                }
	                writeIdentified(id, child, dim, indent, getType(attrs));
	            } else {
	            	Enumeration<ICobolVar> myChildren = child.getChildren();
	            	if (myChildren != null && myChildren.hasMoreElements()) {
	            		possibleArray(child, dim, indent, type);
	            	} else {
	            		if (dim != null) {
	            			child = child.intIAt(dim);
	            		}
	            		writeValue(child, type);
	            	}
	            }
	            if ((child = getNextElement(children, dim, isNullable, nameVar)) == null) {
	            	break;
	            }
	            out.print(',');
	            eol(out);
	        }
        }
    }
    
    private static boolean isObject(ICobolVar var) {
        Enumeration<ICobolVar> children = var.getChildren();
        while (children.hasMoreElements()) {
            ICobolVar child = children.nextElement();
            IXMLAttributes attrs = child.getIXMLAttributes();
            if (attrs != null) {
            	return true;
            }
        }
        return false;
    }
    
    private void writeIdentified(String id, ICobolVar var, int[] dim, int indent, int type) {
        if (isObject(var)) {
        	writeObject(var, dim, indent);
        } else {
            spaces(out, indent);
            out.print('\"');
            out.print(id);
            out.print('\"');
            out.print(':');
            possibleArray(var, dim, indent, type);
        }
    }

	protected void readConfiguration() {
		indentNumber = Config.getProperty(".jsonstream.indent_number", -1);
		omitEmptyElements = Config.getProperty(".jsonstream.omit_empty_elements", true);
		rtrim = Config.getProperty(".jsonstream.rtrim", false);
		escapeAnyCharacter = Config.getProperty(".jsonstream.allow_backslash_escaping_any_character", false);
		initializeOnRead = Config.getProperty(".jsonstream.initialize_on_read", false);
	}
}
