/*
 * Sends HTTP requests whose URL, headers, body and parameters come from ICobolVar variables, and
 * turns the response into raw bytes, text, or XML/JSON read into a target variable. A request
 * method builds the URL, opens an HttpURLConnection through setConnection, writes any body through
 * sendPostPut, and then calls doRequest, which stores the status code, charset and body in fields.
 * The getResponse* methods read those fields later. Authentication, proxy, timeouts and
 * headerProperties stay on the instance across requests, while setConnection drops
 * requestProperties on every connection and most paths that use parameters clear them afterwards.
 * On Java 11 and later, PATCH is handed to a reflectively loaded helper that fills the same
 * response fields, and optional file logging records each connection, request and response.
 */
package com.veltera.rts;

import com.veltera.types.PicX;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HTTPClient {
	
	/**
	 * Contract for the reflectively loaded PATCH helper: configure it with the setters, call
	 * doPatchEx, then read getResponseCode, getResponse and getContentType.
	 */
	interface IHTTPClientHelper {
		void setConnectionTimeout(int timeout);
		void setAuth(ICobolVar user, ICobolVar password);
		void setParameters(HTTPData.Params params);
		void setHeaderProperties(ArrayList headerProperties);
		void setProxy(String host, int port);
		void doPatchEx(String url, ICobolVar type, ICobolVar content,
			    ICobolVar hasDummyRoot) throws IOException, InterruptedException;
		int getResponseCode();
		byte [] getResponse();
		String getContentType();
		void test();
		
	}
	
	/**
	 * Major Java version, replaced in the static block by the first dot-separated number of
	 * java.version.
	 */
	private static int javaVersion = 8;
	/**
	 * Built once in the static block and null on Java before 11 or when loading fails. doPatch and
	 * doPatchEx only use it as a sign that the helper can be loaded and build a fresh instance per
	 * call; setProxy also forwards to it.
	 */
	private static IHTTPClientHelper httpClientHelper;
	private final String K_POST = "POST";
	private final String K_PUT = "PUT";
	private final String K_PATCH = "PATCH";
	private final String K_DELETE = "DELETE";
	private final String K_HEAD = "HEAD";
	/**
	 * Connection of the most recent request. setConnection disconnects and replaces it, and the
	 * header, message and method getters read it after the request.
	 */
	private HttpURLConnection httpConn;
	private Proxy proxy = null;
	private HTTPData.Params parameters;
	/**
	 * Headers from the public setHeaderProperty, kept across requests and applied to every
	 * connection before the one-shot requestProperties.
	 */
	private ArrayList headerProperties;
	/** the next request's own headers (its Content-Type): they go with that request alone */
	private ArrayList requestProperties;
	/**
	 * With a password this is the Basic user name; with no password it is sent as a Bearer token.
	 */
	private String user;
	private String password;
	private int responseCode;
	private byte [] response;
	private String responseContentType;
	/**
	 * Multipart parts other than the root, keyed by their content-id header; rebuilt by
	 * getResponseEx and reset to null by doRequest.
	 */
	private LinkedHashMap<String,Attachment> responseAttachments;
	/**
	 * Charset used to decode the response: doRequest sets it to UTF-8 unless the Content-Type
	 * header names another.
	 */
	private String encoding;
	/**
	 * Readable text built by buildRequestLog and handed out by getRequestPlain.
	 */
	private String lastRequest;
	/**
	 * Timeouts in seconds; a negative value becomes 0 in setConnection, which HttpURLConnection
	 * treats as no timeout.
	 */
	private Double connectTimeout = -1d;
	private Double readTimeout = -1d;
	/**
	 * Trace level; above 10, failures to write the HTTP log file are printed to standard output.
	 */
	private int debugFlg = Config.getProperty("veltera.tracelevel", -1);
	
	
    /**
     * Copy of the last body written, kept only while logging is enabled, so logRequestContent can
     * print it after the response arrives.
     */
    private byte [] contentToLog = null;
    
	/**
	 * One multipart part: its header lines and its body. The class is its own case-insensitive
	 * comparator, so attrs.get("content-id") finds a header written as Content-ID.
	 */
	private static class Attachment implements Comparator<String> {
		Map<String, String> attrs = new TreeMap<>(this);
		byte[] body;

		@Override
		public int compare(String o1, String o2) {
			return o1.compareToIgnoreCase(o2);
		}
		
	}
	
	static {
		// Example: "17.0.2" gives 17 and "1.8.0_292" gives 1, so Java 8 runtimes fall below 11 and
		// get no helper.
		String[] version =  System.getProperty("java.version").split("\\.");
		javaVersion = Integer.parseInt(version[0]);
		if (javaVersion < 11) {
			httpClientHelper = null;
		} else {
			try {
				
				Class.forName("com.veltera.rts.HTTPClientHelper");
				Class<IHTTPClientHelper> helperClass = (Class<IHTTPClientHelper>) Class.forName("com.veltera.rts.HTTPClientHelper");
				Constructor<?> constructor = helperClass.getConstructor();
				// Uses the public no-argument constructor; any failure, such as the class not
				// being on the classpath, leaves the helper null and prints the message.
				httpClientHelper = (IHTTPClientHelper) (constructor.newInstance());
				}
			 catch (Exception ex) {
				httpClientHelper = null;
				System.out.println(ex.getMessage());
			}
		}
	}
	
	
	 /**
	  * Line separator used in log text, "\n" if the property is missing.
	  */
	 private static final String eol = System.getProperty("line.separator",
	            "\n");



	/**
	 * Opens a new connection and applies timeouts, Authorization and headers to it; callers still
	 * set the method and write the body. requestProperties is taken and cleared first, so one-shot
	 * headers never carry over to a later request, even when opening fails.
	 */
	private void setConnection(String strUrl) throws MalformedURLException, IOException {
		ArrayList own = requestProperties;
		requestProperties = null;
		//Log
		String lowerUrl = strUrl.toLowerCase();
		logString(null, "===============================");
		logString(null, "Connection requested at " + new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss.SSS").format(new Date()));
		logString(null, "Connecting to: " + lowerUrl);
		// For https, the trust store and its password are set as JVM-wide system properties from
		// config, unless the setting is empty or "*".
		if (lowerUrl.startsWith("https://")) {
			String prop = Config.getProperty(".net.ssl.trust_store", null);
			if (prop != null && prop.length() > 0 && !"*".equals(prop)) {
				System.setProperty("javax.net.ssl.trustStore", prop);
				prop = Config.getProperty(".net.ssl.trust_store_password",
						null);
				if (prop != null) {
					System.setProperty("javax.net.ssl.trustStorePassword",
							prop);
				}
			}
		} else if (!strUrl.toLowerCase().startsWith("http://")) {
			strUrl = "http://" + strUrl;
		}
		URL url = new URL(strUrl);
		// Any previous connection is disconnected before it is replaced.
		if (httpConn != null) {
			httpConn.disconnect();
			httpConn = null;
		}
		
		
		try {
			if (proxy == null) {
				httpConn = (HttpURLConnection) url.openConnection();
			} else {
				httpConn = (HttpURLConnection) url.openConnection(proxy);
			}
		} catch (Exception ex) {
			
			//Log
			logString(null,"An exception occurred opening connection:");
			logString(null, ex.getMessage());
			// Logged here, then rethrown for the caller to wrap.
			throw ex;
		}
		// Seconds to milliseconds: 2.5 gives 2500 ms, and the default -1 gives -1000, which is
		// clamped to 0.
		int ct = (int) (connectTimeout * 1000d);
		int rt = (int) (readTimeout * 1000d);
		httpConn.setConnectTimeout((ct >= 0 ? ct : 0));
		httpConn.setReadTimeout((rt >= 0 ? rt : 0));
		// Example: user "u" and password "p" send "Basic " plus the Base64.encode of "u:p"; with
		// only a token, "Bearer " plus the token.
		if (user != null) {
			String auth;
			if (password != null) {
				auth = "Basic "
						+ new String(Base64.encode((user + ":" + password)
								.getBytes()));
			} else {
				auth = "Bearer " + user;
			}
			httpConn.setRequestProperty("Authorization", auth);
		}
		// Persistent headers go first and this request's own go second. Because setRequestProperty
		// replaces a value with the same key, a per-request Content-Type overrides a persistent
		// one.
		for (ArrayList props : new ArrayList[] {headerProperties, own})
			if (props != null)
				for (Object o : props)
					httpConn.setRequestProperty(((HTTPData.Pair) o).key, ((HTTPData.Pair) o).value);
	}

	/**
	 * Writes the first length() bytes of the builder. getOutputStream is where the connection is
	 * made, so connection and TLS errors surface here.
	 */
	private void sendPostPut(HTTPData.ByteBuilder outContent) {
		OutputStream out;
		try {
			out = httpConn.getOutputStream();
		} catch (SSLHandshakeException ex) {
			if (httpConn instanceof HttpsURLConnection
					&& Config.getProperty(
							"veltera.http.ignore_certificates", false)) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
				TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					@Override
					public void checkServerTrusted(X509Certificate[] certs,
							String authType) {
					}

					@Override
					public void checkClientTrusted(X509Certificate[] certs,
							String authType) {
					}
				} };
				// Setup the SSL factory
				try {
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, null);
					httpsConn.setSSLSocketFactory(sc.getSocketFactory());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Try again
				try {
					// The output stream is requested once more after the socket factory change; if
					// that also fails, the error is logged and wrapped like the other failures.
					out = httpConn.getOutputStream();
				} catch (Exception retryEx) {
					
					
					logError(httpConn, retryEx);
					throw new VelteraRuntimeException(retryEx);
				}
			} else {
				
				
				logError(httpConn, ex);
				throw new VelteraRuntimeException(ex);
			}
		} catch (Exception ex) {
			
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
		// The stream is flushed but not closed; doRequest's getResponseCode then completes the
		// exchange.
		try {
			out.write(outContent.getBytes(), 0, outContent.length());
			out.flush();
			if(isLoggingEnabled()) {
				contentToLog = outContent.getBytes().clone();
			}
		} catch (Exception ex) {
			
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
	}
	
	/**
	 * Text bodies are always encoded as UTF-8, whatever charset the Content-Type names.
	 */
	private void sendPostPut(String outContent) {
		OutputStream out;
		try {
			out = httpConn.getOutputStream();
		} catch (Exception ex) {
			
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
		try {
			byte [] content = outContent.getBytes("UTF-8");
			out.write(content, 0, content.length);
			out.flush();
			if (isLoggingEnabled()) {
				contentToLog = content.clone();
			}
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
		
	}
	 /**
	  * Same steps as connectWithMethod with POST; setDoOutput(true) is needed before
	  * getOutputStream can be used for a body.
	  */
	 private void connectPost(String strUrl) {
	        try {
	        	setConnection(strUrl);
	        } catch (Exception ex) {
	        	logError(httpConn, ex);
	            throw new VelteraRuntimeException(ex);
	        }
	        try {
	            httpConn.setRequestMethod(K_POST);
	        } catch (Exception ex) {
	        	logError(httpConn, ex);
	            throw new VelteraRuntimeException(ex);
	        }
	        httpConn.setDoOutput(true);
	        httpConn.setDoInput(true); // true by default anyway !
	    }

	 /**
	  * Used for every verb written with a body as well as HEAD. setRequestMethod throws for a verb
	  * HttpURLConnection does not accept, so PATCH callers run allowMethods first; the error is
	  * logged and wrapped either way.
	  */
	 private void connectWithMethod(String strUrl, String verb ) {
	        try {
	        	setConnection(strUrl);
	        } catch (Exception ex) {
	        	logError(httpConn, ex);
	            throw new VelteraRuntimeException(ex);
	        }
	        try {
	            httpConn.setRequestMethod(verb);
	        } catch (Exception ex) {
	        	logError(httpConn, ex);
	            throw new VelteraRuntimeException(ex);
	        }
	        httpConn.setDoOutput(true);
	        httpConn.setDoInput(true); // true by default anyway !
	    }


	/**
	 * Sends the request to the server and receive the response.
	 */
	private void doRequest() {
		try {
			responseCode = httpConn.getResponseCode();
		} catch (Exception ex) {
			//Log
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
		//Log request content
		logRequestContent();
		logString(httpConn, "");
		logString(httpConn, "Response code: " + responseCode );
		logString(httpConn, "Response Headers:");
		// See if there is an encoding specified
		encoding = "UTF-8";
		// Walks the headers by index; index 0 is the status line with a null key, and the first
		// null value ends the loop.
		for (int i = 0;; i++) {
			String val = httpConn.getHeaderField(i);
			if (val == null) {
				break;
			}
			String key = httpConn.getHeaderFieldKey(i);
			
			logString(httpConn, (key != null ? key + ":" : "") + val );
			
			if ("Content-Type".equalsIgnoreCase(key)) {
				// Example: `text/xml; charset="ISO-8859-1"; x=1` gives ISO-8859-1, with quotes
				// dropped and the scan stopping at a space or ';'.
				int idx = val.indexOf("charset=");
				if (idx >= 0) {
					encoding = "";
					char c;
					for (int j = idx + 8; j < val.length()
							&& (c = val.charAt(j)) != ' ' && c != ';'; j++) {
						if (c != '"')
							encoding += c;
					}
				}
			}
		}
		try {
			response = null;
			responseAttachments = null;
			responseContentType = null;
			InputStream isr;
			// From 400 on, the body is read from the error stream, since getInputStream throws for
			// such codes.
			if (responseCode >= 400) {
				isr = httpConn.getErrorStream();
			} else {
				isr = httpConn.getInputStream();
			}
			// The body is read in 8192-byte chunks. A full first chunk is taken over as the array
			// and a new buffer is allocated; later chunks are appended by copying into a larger
			// array, so 8192 then 100 bytes give a 8292-byte response.
			byte[] buffer = new byte[8192];
			if (isr != null) {
				int rc;
				while ((rc = isr.read(buffer, 0, buffer.length)) >= 0) {
					if (response == null) {
						if (rc == buffer.length) {
							response = buffer;
							buffer = new byte[buffer.length];
						} else {
							response = new byte[rc];
							System.arraycopy(buffer, 0, response, 0, rc);
						}
					} else {
						byte[] newb = new byte[response.length + rc];
						System.arraycopy(response, 0, newb, 0, response.length);
						System.arraycopy(buffer, 0, newb, response.length, rc);
						response = newb;
					}
				}
			} else {
				// With no stream, response becomes an empty array, so after doRequest succeeds
				// response is never null.
				response = new byte[0];
			}
			//log response-content
			logResponseContent(response);
			
			
		} catch (Exception ex) {
			//Log error
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
	}

	/**
	 * Set authoriation for a username and password.
	 */
	public void setAuth(ICobolVar usr, ICobolVar pwd) {
		// Both values are kept as given, so any non-null password selects Basic authentication.
		user = usr.toStringNoGui();
		password = pwd.toStringNoGui();
	}

	/**
	 * Set authentication for a token.
	 */
	public void setAuth(ICobolVar tok) {
		user = tok.toStringNoGui();
		password = null;
	}

	/** this client's credentials, or none, to its PATCH helper */
	private void setHelperAuth(IHTTPClientHelper helper) {
		// Null credentials stay null; others are wrapped as string literals for the helper's
		// ICobolVar interface.
		helper.setAuth(user == null ? null : Factory.getStrLiteral(user), password == null ? null : Factory.getStrLiteral(password));
	}

	/** this client's proxy, if any, to a PATCH helper */
	private void setHelperProxy(IHTTPClientHelper helper) {
		if (proxy != null) {
			// The cast holds because setProxy always builds the proxy from an InetSocketAddress.
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			helper.setProxy(address.getHostString(), address.getPort());
		}
	}

	/**
	 * Queues a header for the next connection only; setConnection consumes the list.
	 */
	private void setHeaderProperty(String key, String value) {
		if (requestProperties == null) {
			requestProperties = new ArrayList();
		}
		requestProperties.add(new HTTPData.Pair(key, value));
	}

	/**
	 * Set a request property.
	 */
	public void setHeaderProperty(ICobolVar key, ICobolVar value) {
		if (headerProperties == null) {
			headerProperties = new ArrayList();
		}
		// Key and value are trimmed and kept for every later request.
		headerProperties.add(new HTTPData.Pair(key.toStringNoGui().trim(), value.toStringNoGui().trim()));
	}

	/**
	 * Get a response header.
	 */
	public void getHeaderProperty(ICobolVar key, ICobolVar value) {
		// Before any request the target is left unchanged; a header that is missing gives an empty
		// string.
		if (httpConn != null) {
			String prop = httpConn.getHeaderField(key.toStringNoGui().trim());
			if (prop != null) {
				value.set(httpConn.getHeaderField(key.toStringNoGui()
						.trim()));
			} else {
				value.set("");
			}
		}
	}

	
	/**
	 * Add a request parameter.
	 */
	public void setParameter(ICobolVar name, ICobolVar value) {
		if (parameters == null) {
			parameters = new HTTPData.Params();
		}
		// Parameters build up until a request adds them to the URL or sends them as its body.
		parameters.add(name, value);
	}
	
	/**
	 * Make a post request to the server using the default stream.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		// Content type from config: .rest.default_stream "xml" (any case) gives application/xml,
		// anything else application/json.
		if (Config.getProperty(".rest.default_stream", "json")
				.equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		doPostEx(strUrl, type, content);
	}

	/**
	 * Make a post request to the server using the type of stream.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		String contentType = type.toStringNoGui().trim();
		String url = getUrlString(strUrl);
		// Content with no XML attributes is sent as its trimmed text. Otherwise it is serialized,
		// with JSONStream when the type contains "/json" (for example "application/json;
		// charset=utf-8") and XMLStream otherwise.
		if (content.getIXMLAttributes() == null) {
			// Queued before connecting because setConnection takes the one-shot headers when it
			// opens the connection.
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, K_POST);
			sendPostPut(content.toStringNoGui().trim());
			lastRequest = buildRequestLog(content.toStringNoGui().trim());
		} else {
			XMLStream stream;
			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			// JSON is always sent inline; the isEmpty check is only reached for an XMLStream. XML
			// with MTOM items is instead sent as multipart/related, with the envelope as the root
			// part and one part per item whose content id is "<key>".
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url,K_POST);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			} else {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
						"<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"
							+ key + ">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				// doMTOM sends and reads the response itself, so the doRequest below is skipped.
				doMTOM(url, p, K_POST);
				return;
			}
		}
		doRequest();
	}
	
	private String getUrlString(String strUrl) {
		String url = strUrl.toString().trim();
		if (parameters != null) {
			StringBuffer newUrl = new StringBuffer(url);
			newUrl.append(url.indexOf('?') >= 0 ? "&" : "?");
			parameters.getUrlencodedParameters(newUrl);
			url = newUrl.toString();
			parameters = null;
		}
		return url;
	}
	
	private String getUrlString(ICobolVar strUrl) {
		String url = strUrl.toStringNoGui().trim();
		if (parameters != null) {
			StringBuffer newUrl = new StringBuffer(url);
			newUrl.append(url.indexOf('?') >= 0 ? "&" : "?");
			parameters.getUrlencodedParameters(newUrl);
			url = newUrl.toString();
			parameters = null;
		}
		return url;
	}
	
	/**
	 * Same as the three-argument form, except hasDummyRoot is passed to JSONStream.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot) {
		String contentType = type.toStringNoGui().trim();
		String url = getUrlString(strUrl);
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, K_POST);
			sendPostPut(content.toStringNoGui().trim());
		} else {
			XMLStream stream;
			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url,K_POST);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			} else {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
						"<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"
							+ key + ">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_POST);
				return;
			}
		}
		doRequest();
	}
	

	/**
	 * Make a post request to the server.
	 */
	public void doPost(ICobolVar strUrl, HTTPData.Params p) {
		// Replaces any parameters queued with setParameter.
		parameters = p;
		doPost(strUrl);
	}

	/**
	 * Make a multipart post request to the server.
	 */
	public void doPostMultipart(ICobolVar strUrl) {
		// The boundary ends with the current time in milliseconds and is repeated in the
		// Content-Type header queued for this request.
		String boundary = "--------velteRa-FormBoundary-"
				+ System.currentTimeMillis();
		setHeaderProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		doPostMultipart0(strUrl.toStringNoGui(), boundary);
	}
	
	/**
	 * Make a multipart put request to the server.
	 */
	public void doPutMultipart(ICobolVar strUrl) {
		String boundary = "--------velteRa-FormBoundary-"
				+ System.currentTimeMillis();
		setHeaderProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		doPutMultipart0(strUrl.toStringNoGui(), boundary);
	}

	private void doPutMultipart0(String strUrl, String boundary) {
		// With no parameters, the PUT is sent with an empty body.
		connectWithMethod(strUrl.toString(),K_PUT);
		if (parameters != null) {
			sendPostPut(parameters.getMultipartParameters(boundary));
			parameters = null;
		}
		doRequest();
	}

	/**
	 * Sends p as a multipart/related body. The start parameter in the Content-Type names the
	 * envelope part's content id, so the server can tell the root part from the attachments.
	 */
	private void doMTOM(String strUrl, HTTPData.Params p, String verb) {
		String boundary = "--------velteRa-FormBoundary-"
				+ System.currentTimeMillis();
		parameters = p;
		setHeaderProperty("SOAPAction", "soap");
		setHeaderProperty(
				"Content-Type",
				"multipart/related; type=\"application/xop+xml\"; start=\"<rootpart@mtom.example>\"; start-info=\"text/xml\"; boundary="
						+ boundary);
		connectWithMethod(strUrl, verb);
		sendPostPut(parameters.getMultipartParameters(boundary));
		parameters = null;
		doRequest();
	}

	private void doPostMultipart0(String strUrl, String boundary) {
		// Same as doPutMultipart0 but with POST through connectPost.
		connectPost(strUrl.toString());
		if (parameters != null) {
			sendPostPut(parameters.getMultipartParameters(boundary));
			parameters = null;
		}
		doRequest();
	}

	

	/**
	 * Make a multipart post request to the server.
	 */
	public void doPostMultipart(ICobolVar strUrl, HTTPData.Params p) {
		parameters = p;
		doPostMultipart(strUrl);
	}

	/**
	 * Make a post request to the server.
	 */
	public void doPost(ICobolVar strUrl) {
		// The parameters go in the body url-encoded rather than in the URL; lastRequest is built
		// after the response has been read.
		connectWithMethod(strUrl.toStringNoGui(), K_POST);
		if (parameters != null) {
			StringBuffer outParms = new StringBuffer();
			parameters.getUrlencodedParameters(outParms);
			sendPostPut(outParms.toString());
			parameters = null;
		}
		doRequest();
		lastRequest = buildRequestLog();
        logString(null, lastRequest);
	}

	/**
	 * Make a get request to the server.
	 */
	public void doGet(String strUrl, HTTPData.Params p) {
		parameters = p;
		doGet(strUrl);
	}

	/**
	 * Make a get request to the server.
	 */
	public void doGet(String strUrl) {
		try {
			String url = getUrlString(strUrl);
			// The method is never set here, so HttpURLConnection uses its default GET.
			setConnection(url);
			//Log
			lastRequest  = buildRequestLog();
			logString(null, lastRequest);
			
			
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		doRequest();
	}
	
	/**
	 * Make a head request to the server.
	 */
	public void doHead(String strUrl, HTTPData.Params p) {
		parameters = p;
		doHead(strUrl);
	}

	/**
	 * Make a head request to the server.
	 */
	public void doHead(String strUrl) {
		// Adds the parameters to the query string the same way getUrlString does, since a HEAD
		// request has no body.
		if (parameters != null) {
			StringBuffer newUrl = new StringBuffer(strUrl);
			newUrl.append(strUrl.indexOf('?') >= 0 ? "&" : "?");
			parameters.getUrlencodedParameters(newUrl);
			strUrl = newUrl.toString();
			parameters = null;
		}
		try {
			connectWithMethod(strUrl, K_HEAD);
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		doRequest();
	}
	
	/**
	 * Make a DELETE request to the server using the default stream.
	 */
	public void doDeleteEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		if (Config.getProperty(".rest.default_stream", "json")
				.equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		// Goes through the five-argument doActionEx with no hasDummyRoot.
		doActionEx("DELETE", strUrl, type, content, null);
	}

	/**
	 * Make a DELETE request to the server using the type of stream.
	 */
	public void doDeleteEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		doActionEx("DELETE", strUrl, type, content,null);
	}

	public void doDeleteEx(ICobolVar strUrl, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot) {
		doActionEx("DELETE", strUrl, type, content, hasDummyRoot);
	}
	
	/**
	 * Make a delete request to the server.
	 */
	public void doDelete(ICobolVar strUrl, HTTPData.Params p) {
		parameters = p;
		doDelete(strUrl);
	}

	/**
	 * Make a delete request to the server.
	 */
	public void doDelete(ICobolVar strUrl) {
		// Like doPost, the parameters are sent url-encoded in the body of the DELETE.
		connectWithMethod(strUrl.toStringNoGui(), K_DELETE);
		if (parameters != null) {
			StringBuffer outParms = new StringBuffer();
			parameters.getUrlencodedParameters(outParms);
			sendPostPut(outParms.toString());
			parameters = null;
		}
		doRequest();
		lastRequest = buildRequestLog();
        logString(null, lastRequest);
	}

	/**
	 * Make a put request to the server using the default stream.
	 */
	public void doPutEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		if (Config.getProperty(".rest.default_stream", "json")
				.equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		doPutEx(strUrl, type, content);
	}

	/**
	 * Make a put request to the server using the type of stream.
	 */
	public void doPutEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		String url = getUrlString(strUrl);
		String contentType = type.toStringNoGui().trim();
		// Same flow as doPostEx with PUT: plain text, inline XML or JSON, or multipart MTOM
		// through doMTOM.
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url,K_PUT);
			sendPostPut(content.toStringNoGui().trim());
		} else {
			XMLStream stream;
			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url,K_PUT);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			} else {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
						"<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"
							+ key + ">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_PUT);
				return;
			}
		}
		doRequest();
	}
	
	public void doPutEx(ICobolVar strUrl, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot) {
		String contentType = type.toStringNoGui().trim();
		String url = getUrlString(strUrl);
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url,K_PUT);
			sendPostPut(content.toStringNoGui().trim());
			lastRequest = buildRequestLog(content.toStringNoGui().trim());
		} else {
			XMLStream stream;
			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url,K_PUT);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			} else {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
						"<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"
							+ key + ">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_PUT);
				return;
			}
		}
		doRequest();
	}
	
	/**
	 * Make a put request to the server.
	 */
	public void doPut(ICobolVar strUrl, HTTPData.Params p) {
		parameters = p;
		doPut(strUrl);
	}

	/**
	 * Make a put request to the server.
	 */
	public void doPut(ICobolVar strUrl) {
		// Parameters are sent url-encoded in the body.
		connectWithMethod(strUrl.toStringNoGui(), K_PUT);
		if (parameters != null) {
			StringBuffer outParms = new StringBuffer();
			parameters.getUrlencodedParameters(outParms);
			sendPostPut(outParms.toString());
			parameters = null;
		}
		doRequest();
	}
	
	/**
	 * Make a PATCH request to the server using the default stream.
	 */

	public void doPatchEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		if (Config.getProperty(".rest.default_stream", "json")
				.equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		doPatchEx(strUrl, type, content, null);
	}

	public void doPatchEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		doPatchEx(strUrl, type, content, null);
	}
	
	/**
	 * On Java after 8 with a loadable helper, a fresh helper gets this client's proxy, parameters,
	 * persistent headers, credentials and timeout, runs the PATCH, and its code, body and content
	 * type are copied into the response fields. Otherwise the HttpURLConnection path runs, with
	 * allowMethods registering PATCH first.
	 */
	public void doPatchEx(ICobolVar strUrl, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot) {
		String url = getUrlString(strUrl);
		String contentType = type.toStringNoGui().trim();
		if (javaVersion > 8  && httpClientHelper != null) {
			try {
				IHTTPClientHelper httpClientHelper = (IHTTPClientHelper) Class.forName("com.veltera.rts.HTTPClientHelper").getConstructor().newInstance();
				setHelperProxy(httpClientHelper);
				if (parameters != null) {
					httpClientHelper.setParameters(parameters);
				}
				httpClientHelper.setHeaderProperties(headerProperties); // this client's, or none
				setHelperAuth(httpClientHelper);
				// Only the whole-number part of the timeout in seconds is passed, so 2.5 becomes 2
				// and the default -1 stays -1.
				httpClientHelper.setConnectionTimeout(connectTimeout.intValue());
				httpClientHelper.doPatchEx(url, type, content, hasDummyRoot);
				responseCode = httpClientHelper.getResponseCode();
				response = httpClientHelper.getResponse();
				responseContentType = httpClientHelper.getContentType();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				throw new VelteraRuntimeException(ex);
			}
		} else {
			if (content.getIXMLAttributes() == null) {
				setHeaderProperty("Content-Type", contentType);
				// PATCH has to be added to HttpURLConnection's accepted methods before
				// connectWithMethod calls setRequestMethod.
				allowMethods("PATCH");
				connectWithMethod(url,K_PATCH);
				sendPostPut(content.toStringNoGui().trim());
			} else {
				XMLStream stream;
				if (contentType.contains("/json")) {
					stream = new JSONStream(content, hasDummyRoot);
				} else {
					stream = new XMLStream(content);
				}
				StringBuffer sb = new StringBuffer();
				stream.writeToStringBuffer(sb);
				Map<String, ICobolVar> mtomItems = stream.getMtomItems();
				if (stream instanceof JSONStream || mtomItems.isEmpty()) {
					setHeaderProperty("Content-Type", contentType);
					allowMethods("PATCH");
					connectWithMethod(url,K_PATCH);
					sendPostPut(sb.toString());
					lastRequest = buildRequestLog(sb.toString());
				} else {
					HTTPData.Params p = new HTTPData.Params();
					p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
							"<rootpart@mtom.example>", 0));
					for (String key : mtomItems.keySet()) {
						HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"
								+ key + ">", 2);
						mpfile.contents = mtomItems.get(key).getBytes();
						p.list.add(mpfile);
					}
					allowMethods("PATCH");
					doMTOM(url, p, K_PATCH);
					return;
				}
			}
			doRequest();
		}
	}

	/**
	 * Make a patch request to the server.
	 */
	public void doPatch(ICobolVar strUrl, HTTPData.Params p) {
		parameters = p;
		doPatch(strUrl);
	}

	/**
	 * Make a patch request to the server.
	 */
	@SuppressWarnings("unchecked")
	public void doPatch(ICobolVar strUrl) {
		// Same choice as doPatchEx, but with no body: the helper gets null type, content and
		// hasDummyRoot, and the fallback sends the parameters url-encoded.
		if (javaVersion > 8 && httpClientHelper != null) {
			try {
				String url = strUrl.toStringNoGui().trim();
				Class<IHTTPClientHelper> helperClass = (Class<IHTTPClientHelper>) Class.forName("com.veltera.rts.HTTPClientHelper");
				Constructor<?> constructor = helperClass.getConstructor();
				IHTTPClientHelper httpClientHelper = (IHTTPClientHelper) (constructor.newInstance());
				setHelperAuth(httpClientHelper);
				setHelperProxy(httpClientHelper);
				if (parameters != null) {
					httpClientHelper.setParameters(parameters);
					parameters = null;
				}
				if (headerProperties != null) {
					httpClientHelper.setHeaderProperties(headerProperties);
				}
				httpClientHelper.setConnectionTimeout(connectTimeout.intValue());
				httpClientHelper.doPatchEx(url, null, null, null);
				responseCode = httpClientHelper.getResponseCode();
				response = httpClientHelper.getResponse();
				responseContentType = httpClientHelper.getContentType();

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				throw new VelteraRuntimeException(ex);
			}
		} else {
			allowMethods("PATCH");
			connectWithMethod(strUrl.toStringNoGui(), K_PATCH);
			
			if (parameters != null) {
				StringBuffer outParms = new StringBuffer();
				parameters.getUrlencodedParameters(outParms);
				sendPostPut(outParms.toString());
				parameters = null;
			}
			
			doRequest();
		}
	}

	/**
	 * Get a response code.
	 */
	public void getResponseCode(ICobolVar rc) {
		// Holds 0 until a request has completed.
		rc.set(responseCode);
	}

	/**
	 * Get a response message.
	 */
	public void getResponseMessage(ICobolVar rc) {
		// When there is a connection, or on Java before 11, this is the status message, or a
		// single space if there is no connection yet. On Java 11 and later with no connection, the
		// raw response body is returned instead.
		if (javaVersion < 11 || httpConn != null) {
			if (httpConn != null) {
				try {
					rc.set(httpConn.getResponseMessage());
					logString(httpConn, "Response from server:");
					logString(httpConn,  httpConn.getResponseMessage());
					
				} catch (Exception ex) {
					throw new VelteraRuntimeException(ex);
				}
			} else {
				rc.set(new byte[] { ' ' });
			}
		} else {
			rc.set(response);
		}
	}

	private String getResponseString() {
		return getResponseString(response);
	}

	/**
	 * Decodes with the charset found by doRequest; an unknown charset name is wrapped in
	 * VelteraRuntimeException.
	 */
	private String getResponseString(byte [] rsp) {
		if (rsp != null) {
			if (encoding != null) {
				try {
					return new String(rsp, 0, rsp.length, encoding);
				} catch (UnsupportedEncodingException ex) {
					throw new VelteraRuntimeException(ex);
				}
			} else {
				return new String(rsp, 0, rsp.length);
			}
		} else {
			return "";
		}
	}

	/**
	 * Get plain string content.
	 */
	public void getResponsePlain(ICobolVar res) {
		// A single space stands for no response yet.
		if (response != null) {
			res.set(getResponseString());
		} else {
			res.set(new byte[] { ' ' });
		}
	}
	
	
	/**
	 * Get plain string request.
	 */
	public void getRequestPlain(ICobolVar res) {
		if (lastRequest != null) {
			res.set(lastRequest);
		} else		
		{
			res.set(new byte[] { ' ' });
		}
	}

	
	public void getResponseEx(ICobolVar res) {
		getResponseEx(res, null);
	}

	public void getResponseAttachmentIDs(ICobolVar res) {
		// Comma-joined content ids in arrival order, such as "<a>,<b>". This is filled only after
		// getResponseEx has parsed a multipart response; otherwise res is left unchanged.
		if (responseAttachments != null) {
			String ids = "";
			for (String id : responseAttachments.keySet()) {
				if (ids.length() > 0) {
					ids += ",";
				}
				ids += id;
			}
			res.set(ids);
		}
	}
	
	public void getResponseAttachmentBody(ICobolVar id, ICobolVar res) {
		Attachment attachment;
		// The id must match the content-id header exactly as received, angle brackets included.
		if (responseAttachments != null
				&& (attachment = responseAttachments.get(id
						.toStringNoGui())) != null && attachment.body != null) {
			res.set(attachment.body);
		} else {
			res.set("");
		}
	}
	
	public void getResponseAttachmentAttrNames(ICobolVar id, ICobolVar res) {
		Attachment attachment;
		if (responseAttachments != null
				&& (attachment = responseAttachments.get(id
						.toStringNoGui())) != null) {
			String names = "";
			// Names come out in case-insensitive order because attrs is a TreeMap ordered by
			// Attachment's comparator.
			for (String name : attachment.attrs.keySet()) {
				if (names.length() > 0) {
					names += ",";
				}
				names += name;
			}
			res.set(names);
		} else {
			res.set("");
		}
	}

	public void getResponseAttachmentAttr(ICobolVar id, ICobolVar attrName, ICobolVar res) {
		Attachment attachment;
		String val;
		// The attribute name is looked up case-insensitively; the id match is exact.
		if (responseAttachments != null
				&& (attachment = responseAttachments.get(id
						.toStringNoGui())) != null
				&& (val = attachment.attrs.get(attrName.toStringNoGui())) != null) {
			res.set(val);
		} else {
			res.set("");
		}
	}
	
	
	/**
	 * Get the response using the default stream.
	 */
	public void getResponseEx(ICobolVar res, String encoding) {
		// For multipart responses, splits the body at the boundary. The part whose content-id
		// equals the start parameter becomes the main body, and the other parts become
		// attachments. The main body is then read as XML or JSON into res.
		if (response != null) {
			responseAttachments = new LinkedHashMap<>();
			Map<String, ICobolVar> mtomItems = null;
			boolean mtomEnabled = Config.getProperty(
					"veltera.http.mtom_enabled", false);
			String contentType = getResponseContentType();
			if (contentType == null)
				contentType = "";
			byte[] rsp = response;
			if (contentType.startsWith("multipart")) {
				// Search for the start parameter
				String[] args = RtsUtil.parseArguments(contentType, ";");
				String start = null;
				byte[] boundaryStart = null;
				byte[] boundaryEnd = null;
				byte[] crlf = { (byte) '\r', (byte) '\n' };
				for (String arg : args) {
					arg = arg.trim();
					String arglc = arg.toLowerCase();
					if (arglc.startsWith("start=")) {
						// The start value is kept as written and compared to each part's
						// content-id exactly.
						start = arg.substring(6);
					} else if (arglc.startsWith("boundary=")) {
						// Example: boundary=XYZ gives "--XYZ\r\n" as the part opener and "--XYZ--"
						// as the closing marker.
						boundaryStart = ("--" + arg.substring(9) + "\r\n")
								.getBytes();
						boundaryEnd = ("--" + arg.substring(9) + "--")
								.getBytes();
					}
				}
				if (boundaryStart != null) {
					int fromIdx = 0;
					for (;;) {
						// Each part runs from just after its opening boundary to the next opener,
						// or to the closing marker for the last part.
						int startIdx = RtsUtil.indexOf(response,
								boundaryStart, fromIdx);
						if (startIdx < 0) {
							break;
						}
						int endIdx = RtsUtil.indexOf(response, boundaryStart,
								startIdx + boundaryStart.length);
						if (endIdx < 0) {
							endIdx = RtsUtil.indexOf(response, boundaryEnd,
									startIdx + boundaryStart.length);
							if (endIdx < 0) {
								break;
							}
						}
						// The next search starts at the boundary just found, which opens the
						// following part.
						fromIdx = endIdx;
						// the CRLF before the next boundary belongs to the boundary
						byte[] part = new byte[Math.max(0, endIdx - startIdx
								- boundaryStart.length - crlf.length)];
						System.arraycopy(response, startIdx
								+ boundaryStart.length, part, 0, part.length);
						byte[] partBody = null;
						int lineEndIdx;
						int lineStartIdx = 0;
						Attachment attach = null;
						// Header lines are read up to the first empty line; everything after it is
						// the part body.
						while ((lineEndIdx = RtsUtil.indexOf(part, crlf,
								lineStartIdx)) >= 0) {
							if (lineEndIdx == lineStartIdx) {
								partBody = new byte[part.length
										- lineStartIdx - crlf.length];
								System.arraycopy(part, lineStartIdx
										+ crlf.length, partBody, 0,
										partBody.length);
								String partContentID = attach != null ? attach.attrs.get("content-id")
										: null;
								String partContentType = attach != null ? attach.attrs
										.get("content-type") : null;
								
								// rsp == response lets only the first part matching start become
								// the main body. Its own content type then decides between XML and
								// JSON below.
								if (rsp == response
										&& partBody != null
										&& partContentID != null
										&& start != null
										&& partContentID.equals(start)) {
									rsp = partBody;
									if (partContentType != null) {
										contentType = partContentType;
									}
								} else if (attach != null) {
									attach.body = partBody;
									responseAttachments.put(
											attach.attrs.get("content-id"),
											attach);
									if (mtomEnabled && partContentID != null
											&& partContentID.length() > 2) {
										if (mtomItems == null) {
											mtomItems = new HashMap<>();
										}
										// The first and last characters are cut off, so "<img1>"
										// becomes key "img1"; the length test leaves at least one
										// character.
										mtomItems.put(partContentID.substring(
												1,
												partContentID.length() - 1),
												new PicX(attach.body));
									}
								}
								attach = null;
								// Only the first empty line splits headers from body; the rest of
								// the part is body even if it holds more CRLFs.
								break;
							} else {
								String line = new String(part, lineStartIdx,
										lineEndIdx - lineStartIdx);
								int idx;
								// A header needs a ':' that is neither first nor last, so a line
								// like "Key:" with no value is skipped.
								if ((idx = line.indexOf(':')) > 0
										&& idx < line.length() - 1) {
									if (attach == null) {
										attach = new Attachment();
									}
									attach.attrs.put(
											line.substring(0, idx).trim(),
											line.substring(idx + 1).trim());
								}
							}
							lineStartIdx = lineEndIdx + crlf.length;
						}
					}
				}
			}
			// XML is chosen when the chosen content type mentions xml or the configured default
			// stream is xml. Only the XML reader gets the MTOM items.
			if (contentType.contains("xml")
					|| Config.getProperty(".rest.default_stream", "json")
							.equalsIgnoreCase("xml")) {
				getResponseXML(rsp, res, encoding, mtomItems);
			} else {
				getResponseJSON(rsp, res, encoding, null);
			}
		} else {
			res.set(new byte[] { ' ' });
		}
	}
	

	/**
	 * Get XML response.
	 */
	public void getResponseXML(ICobolVar res) {
		getResponseXML(response, res, null, null);
	}

	/**
	 * Get XML response.
	 */
	public void getResponseXML(ICobolVar res, String encoding) {
		getResponseXML(response, res, encoding, null);
	}
	
	/**
	 * With no encoding given, the charset from the last doRequest is used.
	 */
	private void getResponseXML(byte [] rsp, ICobolVar res, String encoding, Map<String, ICobolVar> mtomItems) {
		if (rsp != null) {
			XMLStream xml = new XMLStream(res);
			xml.setMtomItems(mtomItems);
			if (encoding == null) {
				encoding = this.encoding;
			}
			xml.readFromStream(new ByteArrayInputStream(rsp), encoding);
		} else {
			res.set(new byte[] { ' ' });
		}
	}

	/**
	 * Get JSON response.
	 */
	public void getResponseJSON(ICobolVar res) {
		getResponseJSON(response, res, null, null);
	}

	/**
	 * Get JSON response.
	 */
	public void getResponseJSON(ICobolVar res, String encoding) {
		getResponseJSON(response, res, encoding, null);
	}
	
	public void getResponseJSON(ICobolVar res, String encoding, ICobolVar hasDummyRoot) {
		getResponseJSON(response, res, encoding, hasDummyRoot);
	}
	
	/**
	 * hasDummyRoot is passed to JSONStream; a null encoding falls back as in getResponseXML.
	 */
	private void getResponseJSON(byte [] rsp, ICobolVar res, String encoding, ICobolVar hasDummyRoot) {
		if (rsp != null) {
			JSONStream json = new JSONStream(res, hasDummyRoot);
			if (encoding == null) {
				encoding = this.encoding;
			}
			json.readFromStream(new ByteArrayInputStream(rsp), encoding);
		} else {
			res.set(new byte[] { ' ' });
		}
	}

	/**
	 * Save the response to a raw file.
	 */
	public void saveResponseRaw(ICobolVar fileName) {
		// Writes the response bytes exactly as received to the trimmed file name, through
		// File.get.
		try (FileOutputStream out = new FileOutputStream(File.get(fileName
					.toStringNoGui().trim()))) {
			out.write(response, 0, response.length);
		} catch (IOException ex) {
			throw new VelteraRuntimeException(ex);
		}
	}
	

	/**
	 * Get the request method. Currently retrieved from the default HttpURLConnection.
	 */
	public String getMethod(){
		// Reads the method from the last HttpURLConnection; a helper PATCH does not change it.
		return httpConn.getRequestMethod();
	}

	/**
	 * Same flow as the verb-specific Ex methods for any verb setRequestMethod accepts, with MTOM
	 * content using that verb too.
	 */
	public void doActionEx(String action, ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		String contentType = type.toStringNoGui().trim();
		String url = getUrlString(strUrl);
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, action);
			sendPostPut(content.toStringNoGui().trim());
		} else {
			XMLStream stream;
			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, action);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			} else {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
						"<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"+key+">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, action);
				return;
			}
		}
		doRequest();
	}
	
	/**
	 * Same as the four-argument form, except hasDummyRoot is passed to JSONStream.
	 */
	public void doActionEx(String action, ICobolVar strUrl, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot) {
		String contentType = type.toStringNoGui().trim();
		String url = getUrlString(strUrl);
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, action);
			sendPostPut(content.toStringNoGui().trim());
		} else {
			XMLStream stream;
			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (stream instanceof JSONStream || mtomItems.isEmpty()) {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, action);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			} else {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(),
						"<rootpart@mtom.example>", 0));
				for (String key : mtomItems.keySet()) {
					HTTPData.MPFile mpfile = new HTTPData.MPFile(key, key, null, "<"+key+">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, action);
				return;
			}
		}
		doRequest();
	}
	
	
	/**
	 * Adds the given verbs to HttpURLConnection's static list of accepted methods, keeping the
	 * order and dropping duplicates, after clearing the field's final modifier through reflection.
	 * Any exception is ignored, and a later setRequestMethod then reports the verb through
	 * connectWithMethod.
	 */
	private static void allowMethods(String... methods) {
	    try {
	        Field methodsField = HttpURLConnection.class.getDeclaredField("methods");
	        Field modifiersField = Field.class.getDeclaredField("modifiers");
	        modifiersField.setAccessible(true);
	        modifiersField.setInt(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);
	        methodsField.setAccessible(true);
	        String[] oldMethods = (String[]) methodsField.get(null);
	        Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
	        methodsSet.addAll(Arrays.asList(methods));
	        String[] newMethods = methodsSet.toArray(new String[0]);
	        methodsField.set(null/*static field*/, newMethods);
	    } catch (Exception e) { /*Do nothing*/ }
	}
	
	
	public void setConnectTimeout(Double timeout) {
		// Seconds; setConnection converts the value to milliseconds on the next connection.
		this.connectTimeout = timeout;
	}
	
	public void setReadTimeout(Double timeout) {
		this.readTimeout = timeout;
	}
	
	public Double getConnectTimeout() {
		return connectTimeout;
	}
	
	public Double getReadTimeout() {
		return readTimeout;
	}
	
	public void setProxy(String host, int port) {
		// Sets the proxy on the shared helper as well as for HttpURLConnection; the per-call PATCH
		// helpers get it through setHelperProxy.
		if (javaVersion >= 11 && httpClientHelper != null) {
			httpClientHelper.setProxy(host, port);
		}
		this.proxy = new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress(host, port));
	}
	
	
	//Log request
	private String buildRequestLog() {
		return buildRequestLog(null);
	}
	/**
	 * Builds URL, method, header fields, request properties, the status line and any content into
	 * one text, then logs it. Reading headers and status makes the connection send the request if
	 * it has not yet. Any exception is swallowed, and the result may then be null.
	 */
	private String buildRequestLog(String content) {
		String res = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(eol);
			sb.append("URL: " + httpConn.getURL());
			sb.append(eol);
			sb.append(eol);
			sb.append("Method: " + httpConn.getRequestMethod());
			sb.append(eol);
			appendParameters(sb);
			appendHeaderFields(sb);

			// res is reused here to hold the status line before it holds the full text.
			if ((res = safeGetResponseCode(httpConn)) != null) {
				sb.append(res);
			}
			res = sb.toString() + eol + eol + (content != null ? "Content:" + eol + content : "");
			logString(httpConn, res);
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Adds the connection's header fields and then its request properties, each under a label when
	 * not empty; any exception ends the method quietly.
	 */
	private void appendHeaderFields(StringBuilder sb) {
		try {
			Map<String, List<String>> headers = httpConn.getHeaderFields();
			if (headers.size() > 0) { sb.append("Request Headers:"); }
			generateHeaderEntry(sb, headers);
			headers = httpConn.getRequestProperties();
			if (headers.size() > 0) { sb.append("Request Properties:"); }
			generateHeaderEntry(sb, headers);
		} catch (Exception e) {
		}
	}
	private void appendParameters(StringBuilder sb) {
		try {
			if (httpConn.getHeaderFields().size() > 0) {
				sb.append("Header fields:");
				sb.append(eol);
				Map<String, List<String>> fields = httpConn.getHeaderFields();
				generateHeaderEntry(sb, fields);
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Writes one line per key such as "Content-Type = [text/xml]". The status line's null key is
	 * written as its values alone, and a blank line follows a non-empty map.
	 */
	private void generateHeaderEntry(StringBuilder sb, Map<String, List<String>> headers) {
		try {
			for (String key : headers.keySet()) {
				sb.append(String.format("%s%s", key != null ? (key + " = ") : "", headers.get(key)));
				sb.append(eol);
			}
			if (headers.size() > 0) {
				sb.append(eol);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Appends one line to the file named by veltera.httpclient.logfile when
	 * veltera.httpclient.logging is true. Missing parent directories and the file are created, and
	 * the file is opened and closed on each call.
	 */
	private void logString(HttpURLConnection connection, String string) {
		// Log to file
		if (Config.getProperty("veltera.httpclient.logging", false)
				&& Config.getProperty("veltera.httpclient.logfile", null) != null) {
			String logFileName = Config.getProperty("veltera.httpclient.logfile", (String) null);
			try {
				java.io.File file = new java.io.File(logFileName);

				// if file doesnt exists, then create it
				if (!file.exists()) {
					java.io.File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						if (!parent.mkdirs()) {
							parent.mkdirs();
						}
					}
					file.createNewFile();
				}

				FileWriter fw = new FileWriter(file, true);
				BufferedWriter out = new BufferedWriter(fw);
				out.write(string);
				out.newLine();
				out.close();
			} catch (IOException ex) {
				// Trace only, the exception is not propagated.
				if (debugFlg > 10) {
					System.out.print(String.format(
							"An error occurred creating HTTPClient logfile '%s'%sMessage: %s%s",
							logFileName, eol, ex.getMessage(), eol));
				}
			}
		}
	}
	/**
	 * Logs a delimited block with URL and method when a connection exists, the status line when it
	 * can be read, and the exception class and message.
	 */
	private void logError(HttpURLConnection httpConn, Exception ex) {
		String msg;
		logString(httpConn, "================>");
		logString(httpConn, "An error occurred");
		if (httpConn != null) {
			logString(httpConn, String.format("URL: %s", httpConn.getURL().toString()));
			logString(httpConn, String.format("Method: %s", httpConn.getRequestMethod()));
		}
		if ((msg = safeGetResponseCode(httpConn)) != null) {
			logString(httpConn, msg);
		}
		logString(httpConn, "Exception class: " + ex.getClass().getName());
		logString(httpConn, "Exception message: " + ex.getLocalizedMessage());
		logString(httpConn, "<================");
	}
	private String getResponseContentType() {
		// The helper's content type is kept on Java 11 and later. Otherwise, and after doRequest
		// has cleared it, the value comes from the connection's Content-Type header.
		if (javaVersion < 11 || responseContentType == null) {
			responseContentType = httpConn.getHeaderField("Content-Type");
		}
		return responseContentType;
	}
	
	private String safeGetResponseCode(HttpURLConnection httpConn) {
		try {
			// Example: "Response code: 404 - Not Found". Any exception, including a null
			// connection, gives null instead.
			return String.format("Response code: %d - %s", httpConn.getResponseCode(),
					httpConn.getResponseMessage());
		} catch (Exception ex) {
			return null;
		}

	}
	private boolean isLoggingEnabled() {
		return Config.getProperty("veltera.httpclient.logging", false);
	}
	/**
	 * Prints the last body written, decoded with the platform default charset.
	 */
	private void logRequestContent() {
		if (isLoggingEnabled()) {
			if (contentToLog != null) {
				logString(httpConn, "Request content:");
				logString(httpConn, new String(contentToLog));
			}
		}
	}
	/**
	 * The body is decoded with the platform default charset, not the charset found in the headers.
	 */
	private void logResponseContent(byte[] response) {
		if (isLoggingEnabled()) {
			try {
				logString(httpConn, "Response content:");
				logString(httpConn, new String(response));
			} catch (Exception e) {

			}
		}
	}
}
