package com.veltera.rts;

import java.net.URLEncoder;

 public class HTTPData {

/**
 * This class is used to accommodate byte sequences.
 * <p>
 * To limit reallocations, memory is allocated in blocks of INCREMENT bytes.
 * It can also host Strings.
 */
public static class ByteBuilder {

	final int INCREMENT = 8192;
	private byte[] data = new byte[INCREMENT];
	private int length;

	private int checkAllocation( int alen ) {
		int reqSize = length + alen;
		if ( reqSize > data.length ) {
			int size = data.length + INCREMENT;
			while ( reqSize > size ) size += INCREMENT;
			byte[] newb = new byte[ size ];
			System.arraycopy(data,0,newb,0,length);
			data = newb;
		}
		return reqSize;
	}

	public void append( byte [] d, int offset, int len ) {
		int reqSize = checkAllocation( len );
		System.arraycopy(d,offset,data,length,len);
		length = reqSize;
	}

	public void append( byte [] d ) {
		append( d,0,d.length );
	}

	/**
	 * Append a String to this sequence of bytes. The string is
	 * converted to a sequence of bytes using the default
	 * encoding.
	 * @param s a string
	 */
	public void append( String s ) {
		append( s.getBytes() );
	}

	/**
	 * Append the contents of a file to this sequence of bytes.
	 * @param f a file
	 */
	public void append( java.io.File f ) throws java.io.IOException {
		java.io.FileInputStream in  = new java.io.FileInputStream( f );
		try {
			int flen = in.available();
			int reqSize = checkAllocation( flen );
			in.read(data,length,flen);
			length = reqSize;
		} finally {
			in.close();
		}
	}

	/**
	 * returns the length of the current sequence of bytes.
	 */
	public int length() {
		return length;
	}

	/**
	 * Gets a reference to the sequence of bytes.
	 * The returned byte-array must be treated as read-only. The length
	 * of this array is not guaranteed to match that of the data to be
	 * available. Always use {@link #length() }.
	 * @return a reference to the byte array.
	 */
	public byte[] getBytes() {
		return data;
	}

}

/**
 * A class to represent a key-value pair.
 */
public static class Pair {
	final String key;
	final String value;
	final String id;
	final int disp;

	/**
	 * Create a key-value pair.
	 * @param n the key name
	 * @param v the key value
	 * @see Params#add(ICobolVar,ICobolVar)
	 */
	Pair( String n, String v ) {
		this( n, v, null, 1 );
	}

	/**
	 * Create a key-value pair.
	 * @param n the key name
	 * @param v the key value
	 * @see Params#addFile(ICobolVar,ICobolVar)
	 * @see Params#addFile(ICobolVar,ICobolVar,ICobolVar)
	 */
	Pair( String n, String v, String id, int disp ) {
		key = n.trim();
		value = v.trim();
		this.id = id != null ? id.trim() : null;
		this.disp = disp;
	}

	Pair( ICobolVar n, ICobolVar v ) {
		this(n.toStringNoGui(), v.toStringNoGui());
	}
};

/**
 * A specialization of Pair for multipart form parameters.
 */
public static class MPFile extends Pair {
	byte[] contents;
	final String mimeType;
	/**
	 * Create a multipart form parameter (a File or a String).
	 * @param n the key name
	 * @param v the key value
	 * @param t the value mime type or null
	 * @see Params#addFile(ICobolVar,ICobolVar)
	 */
	MPFile( ICobolVar n, ICobolVar v, ICobolVar t ) {
		this(n.toStringNoGui(),
				v.toStringNoGui(),
				(t!=null)?t.toStringNoGui():null,
				null,1);
	}

	MPFile( String n, String v, String t, String id, int disp ) {
		super(n,v,id,disp);
		mimeType = t != null ? t.trim() : "application/octet-stream";
	}
};

/**
 * A class to represent and prepare a set of request parameters.
 * Parameters can either be sent urlencoded or as a multipart form.
 */
public static class Params {

	java.util.ArrayList list = new java.util.ArrayList();

	/**
	 * Add a parameter to this list of parameters.
	 * Convert the value to a String
	 * using toStringNoGui() and stores the key-value pair.
	 *
	 * @param k the key
	 * @param v the value
	 * @return this set of parameters
	 * @see Pair
	 */
	public Params add( ICobolVar k, ICobolVar v ) {
		list.add( new Pair(k,v) );
		return this;
	}

	/**
	 * Add a file or string as a parameter to this list of parameters.
	 * Convert the value to a String
	 * using toStringNoGui() and stores the key-value pair.
	 *
	 * @param k the key
	 * @param v the value, either a file name or a string
	 * @return this set of parameters
	 * @see MPFile
	 * @see Params#addFile(ICobolVar,ICobolVar,ICobolVar)
	 */
	public Params addFile( ICobolVar k, ICobolVar v ) {
		return addFile(k, v, null);
	}
	/**
	 * Add a file or string as a parameter to this list of parameters.
	 * Convert the value to a string
	 * using toStringNoGui() and stores the key-value pair.
	 * Store the mime type as well.
	 *
	 * @param k the key
	 * @param v the value, either a file name or a string
	 * @param t the mime type or null
	 * @return this set of parameters
	 * @see MPFile
	 * @see Params#addFile(ICobolVar,ICobolVar)
	 */
	public Params addFile( ICobolVar k, ICobolVar v , ICobolVar t ) {
		list.add( new MPFile(k,v, t) );
		return this;
	}

	public void clear() {
		list.clear();
	}

	StringBuffer getUrlencodedParameters( StringBuffer Return ) {
		int num = list.size();
		if ( num == 0 ) return Return;
		for ( int i=0;; ) {
			Pair cp = (Pair)list.get(i);
			try {
				Return.append( URLEncoder.encode( cp.key, "UTF-8") );
				Return.append( "=" );
				Return.append( URLEncoder.encode( cp.value, "UTF-8" ) );
			} catch (java.io.UnsupportedEncodingException e) {
				// cannot happen
			}
			if ( ++i >= num ) break;
			Return.append( "&" );
		}
		return Return;
	}

	ByteBuilder getMultipartParameters( String boundary ) {
		byte [] bndry = ("--"+boundary).getBytes();
		byte [] eol = new byte[] { 0xD, 0xA };
		byte [] disp = "Content-Disposition: form-data; name=\"".getBytes();
		byte [] dispattach = "Content-Disposition: attachment; name=\"".getBytes();
		byte [] file = " filename=\"".getBytes();
		byte [] quot = "\"".getBytes();
		byte [] semicolon = ";".getBytes();
		byte [] type = "Content-Type: ".getBytes();
		byte [] end = new byte[] {'-','-', 0xD, 0xA};
		byte [] id = "Content-ID: ".getBytes();
		ByteBuilder Return = new ByteBuilder();
		int num = list.size();
		for ( int i=0; i<num; i++ ) {
			Pair cp = (Pair)list.get(i);
			Return.append( bndry );
			Return.append( eol );
			switch ( cp.disp ) {
				case 0:
					// no Content-Disposition header
					break;
				case 2:
					Return.append(dispattach);
					break;
				default:
					Return.append( disp );
					break;
			}
			if ( cp.disp > 0 ) {
				Return.append( cp.key );
				Return.append( quot );
				if ( cp instanceof MPFile && cp.disp == 1 ) {
					Return.append( semicolon );
					Return.append( file );
					Return.append(new java.io.File(cp.value).getName());
					Return.append( quot );
				}
				Return.append( eol );
			}
			if ( cp.id != null ) {
				Return.append( id );
				Return.append( cp.id );
				Return.append( eol );
			}
			if ( cp instanceof MPFile ) {
				if ( ((MPFile)cp).mimeType != null ) {
					Return.append(type);
					Return.append( ((MPFile)cp).mimeType );
					Return.append( eol );
				}
				Return.append( eol );
				if ( cp.value.length() > 0 ) {
					byte [] b = ((MPFile)cp).contents;
					if ( b != null ) {
						Return.append( b );
					}
					else {
						try {
							Return.append( com.veltera.rts.File.get(cp.value) );
						} catch ( java.io.IOException e ) {
							throw new com.veltera.rts.VelteraRuntimeException( e );
						}
					}
				}
			}
			else {
				Return.append( eol );
				Return.append( cp.value );
			}
			Return.append( eol );
		}
		Return.append( bndry );
		Return.append( end );
		return Return;
	}

	@Override
	public String toString() {
		return getUrlencodedParameters( new StringBuffer() ).toString();
	}
}
}
