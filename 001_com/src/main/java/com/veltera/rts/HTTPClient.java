/*
 * Sends HTTP requests over HttpURLConnection for callers that pass ICobolVar values, then hands
 * back the status, headers and body through getters that write into ICobolVar targets. Each
 * request method builds the final URL, opens a fresh connection through setConnection, writes any
 * body through sendPostPut and then calls doRequest, which reads the status, the charset and the
 * whole body into the response field. Credentials, proxy, timeouts and header pairs stay on the
 * instance across requests, while pending query or form parameters are cleared by the next request
 * that uses them. When the runtime is Java 11 or later and a helper class loads by name, PATCH
 * requests go through that helper, and its result is copied into the same response fields.
 * Structured content is serialized by XMLStream or JSONStream, and an XML body with MTOM items is
 * sent as multipart/related.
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
import java.util.Iterator;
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
	 * Contract for the reflectively loaded PATCH helper: HTTPClient copies its own auth, proxy,
	 * parameters, headers and timeout into it, calls doPatchEx, then reads the code, body and
	 * content type back.
	 */
	static interface IHTTPClientHelper {
		public void setConnectionTimeout(int timeout);

		public void setAuth(ICobolVar usr, ICobolVar pwd);

		public void setParameters(HTTPData.Params parameters);

		public void setHeaderProperties(ArrayList headerProperties);

		public void setProxy(String host, int port);

		public void doPatchEx(String url, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot)
				throws IOException, InterruptedException;

		public int getResponseCode();

		public byte[] getResponse();

		public String getContentType();

		public void test();
	}

	/**
	 * Shared by every HTTPClient instance; setAuth and setProxy also push their values into it,
	 * while the PATCH paths create a new helper per call and use this field only to check that the
	 * helper class loaded.
	 */
	private static IHTTPClientHelper httpClientHelper;
	/**
	 * Major Java version parsed in the static block below; the initial 8 is replaced before any
	 * instance exists.
	 */
	static Integer javaVersion = 8;

	static {
		// For a value like "1.8.0" the first component is 1, so the check below treats it as below
		// 11; for "17.0.2" it yields 17.
		String[] version = System.getProperty("java.version").split("\\.");
		javaVersion = Integer.parseInt(version[0]);
		if (javaVersion < 11) {
			httpClientHelper = null;
		} else {
			// If the helper class cannot be found or instantiated, the message is printed and the
			// field stays null, which sends every request through HttpURLConnection.
			try {
				Class.forName("com.veltera.rts.HTTPClientHelper");
				@SuppressWarnings("unchecked")
				Class<IHTTPClientHelper> HTTPClientHelper = (Class<IHTTPClientHelper>) Class
						.forName("com.veltera.rts.HTTPClientHelper");
				Constructor<?> constructor = HTTPClientHelper.getConstructor();
				httpClientHelper = (IHTTPClientHelper) constructor.newInstance();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				httpClientHelper = null;
			}
		}
	}

	/**
	 * Holds one non-root part of a multipart response; the class is its own comparator so
	 * attribute lookups ignore case, for example get("content-id") finds a header written as
	 * Content-ID.
	 */
	private static class Attachment implements Comparator<String> {
		Map<String, String> attrs = new TreeMap<String, String>(this);
		byte[] body;

		public int compare(String o1, String o2) {
			return o1.compareToIgnoreCase(o2);
		}
	}

	private final String K_GET = "GET";
	private final String K_POST = "POST";
	private final String K_PUT = "PUT";
	private final String K_PATCH = "PATCH";
	private final String K_DELETE = "DELETE";
	private final String K_HEAD = "HEAD";

	/**
	 * Connection of the latest request; setConnection disconnects and replaces it, and the
	 * header-based getters read from it.
	 */
	private HttpURLConnection httpConn;
	private Proxy proxy = null;
	/**
	 * Pending query or form parameters; each request that uses them sets this back to null, so
	 * they apply to one request only.
	 */
	private HTTPData.Params parameters;
	/**
	 * List of HTTPData.Pair entries applied in insertion order on every connection; entries are
	 * added but never removed, and because setRequestProperty replaces a value, a later pair with
	 * the same key wins.
	 */
	private ArrayList headerProperties;
	/**
	 * When password is null, user holds a bearer token rather than a user name.
	 */
	private String user;
	private String password;
	private int responseCode;
	/**
	 * Whole body of the last response, or the error body when the status is 400 or higher.
	 */
	private byte[] response;
	private String responseContentType;
	/**
	 * Filled only by getResponseEx when the response is multipart, keyed by Content-ID in arrival
	 * order.
	 */
	private LinkedHashMap<String, Attachment> responseAttachments;
	/**
	 * Charset taken from the response Content-Type by doRequest, or UTF-8 when none is given; null
	 * only before the first doRequest.
	 */
	private String encoding;
	/**
	 * Text produced by buildRequestLog for the last request, returned by getRequestPlain.
	 */
	private String lastRequest;
	/**
	 * Timeouts in seconds; a negative value leaves HttpURLConnection with no timeout. For example
	 * 2.5 becomes 2500 ms in setConnection.
	 */
	private Double connectTimeout = -1d;
	private Double readTimeout = -1d;
	/**
	 * Trace level; above 10, failures to write the HTTP log file are printed to standard output.
	 */
	private int debugFlg = Config.getProperty("veltera.tracelevel", -1);
	private static final String eol;
	/**
	 * Copy of the last body written by sendPostPut, kept only while logging is enabled and printed
	 * by logRequestContent.
	 */
	private byte[] contentToLog = null;
	static {
		String ls = null;
		// Falls back to "\n" if the system property is absent; used to assemble log text.
		ls = System.getProperty("line.separator", "\n");
		eol = ls;
	}

	/**
	 * Opens a new connection for strUrl and applies timeouts, authorization and the stored header
	 * pairs, but sends nothing; the request goes out when a caller asks for the output stream or
	 * the response code.
	 */
	private void setConnection(String strUrl) throws MalformedURLException, IOException {
		// The lower-cased copy is used only for the scheme test and the log line; the URL itself
		// keeps its original case.
		String lowerUrl = strUrl.toLowerCase();
		logString(null, "===============================");
		logString(null, "Connection requested at "
				+ new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss.SSS").format(new Date()));
		logString(null, "Connecting to: " + lowerUrl);
		String prop = null;
		// Trust store settings are written as JVM-wide system properties, so they affect every
		// later HTTPS connection in the process, not just this one. An empty value or "*" leaves
		// the current settings alone.
		if (lowerUrl.startsWith("https://")) {
			prop = Config.getProperty(".net.ssl.trust_store", null);
			if (prop != null && prop.length() > 0 && !"*".equals(prop)) {
				System.setProperty("javax.net.ssl.trustStore", prop);
				prop = Config.getProperty(".net.ssl.trust_store_password", null);
				if (prop != null) {
					System.setProperty("javax.net.ssl.trustStorePassword", prop);
				}
			}
		} else if (!strUrl.toLowerCase().startsWith("http://")) {
			strUrl = "http://" + strUrl;
		}
		URL url = new URL(strUrl);
		// The previous connection is released before the field is reused, since each request needs
		// its own HttpURLConnection.
		if (httpConn != null) {
			httpConn.disconnect();
			httpConn = null;
		}
		try {
			if (proxy == null)
				httpConn = (HttpURLConnection) url.openConnection();
			else
				httpConn = (HttpURLConnection) url.openConnection(proxy);
		} catch (Exception ex) {
			logString(null, "An exception occurred opening connection:");
			logString(null, ex.getMessage());
			throw ex;
		}
		// Seconds are converted to milliseconds; a negative setting maps to 0, which
		// HttpURLConnection treats as no timeout.
		httpConn.setConnectTimeout(connectTimeout >= 0 ? (int) (connectTimeout*1000d) : 0);
		httpConn.setReadTimeout(readTimeout >= 0 ? (int) (readTimeout*1000d) : 0);

		// With a password this sends Basic credentials built from "user:password"; with a null
		// password the user field is sent as a Bearer token, as stored by setAuth(tok).
		if (user != null) {
			String auth;
			if (password != null) {
				auth = "Basic " + new String(Base64.encode((user + ":" + password).getBytes()));
			} else {
				auth = "Bearer " + user;
			}
			httpConn.setRequestProperty("Authorization", auth);
		}
		// Pairs are applied after Authorization, so a caller-supplied Authorization pair replaces
		// the computed one.
		if (headerProperties != null) {
			int num = headerProperties.size();
			for (int i = 0; i < num; i++) {
				HTTPData.Pair pair = (HTTPData.Pair) headerProperties.get(i);
				httpConn.setRequestProperty(pair.key, pair.value);
			}
		}
	}

	private void sendPostPut(HTTPData.ByteBuilder outContent) {
		OutputStream out;
		try {
			out = httpConn.getOutputStream();
		} catch (SSLHandshakeException ex) {
			if (httpConn instanceof HttpsURLConnection
					&& Config.getProperty("veltera.http.ignore_certificates", false)) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
				TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				} };
				SSLContext sc = null;
				try {
					sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, null);
					httpsConn.setSSLSocketFactory(sc.getSocketFactory());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					out = httpConn.getOutputStream();
				} catch (Exception ex2) {
					logError(httpConn, ex2);
					throw new VelteraRuntimeException(ex2);
				}
			} else {
				logError(httpConn, ex);
				throw new VelteraRuntimeException(ex);
			}
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}

		try {
			out.write(outContent.getBytes(), 0, outContent.length());
			out.flush();
			if (isLoggingEnabled()) {
				contentToLog = outContent.getBytes().clone();
			}
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
	}

	/**
	 * Writes the body as UTF-8 whatever charset any Content-Type pair names; getOutputStream makes
	 * the connection send the request line and headers, so setConnection and setRequestMethod must
	 * already have run.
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
			byte[] content = outContent.getBytes("UTF-8");
			out.write(content, 0, content.length);
			out.flush();
			// The copy is kept for logRequestContent, which runs after the response code is read.
			if (isLoggingEnabled()) {
				contentToLog = content.clone();
			}
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
	}

	/**
	 * Same as connectWithMethod with POST; used by the multipart POST path.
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

		// Output must be enabled before getOutputStream can be called for a body.
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
	}

	/**
	 * Opens the connection and sets the verb, logging each failure and rethrowing it as
	 * VelteraRuntimeException. Output is enabled even for verbs that send no body.
	 */
	private void connectWithMethod(String strUrl, String verb) {
		try {
			setConnection(strUrl);
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}
		try {
			// HttpURLConnection rejects verbs outside its built-in list, which is why the PATCH
			// paths call allowMethods first.
			httpConn.setRequestMethod(verb);
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}

		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
	}

	/**
	 * Completes a request started by a connect method: reading the response code sends it if
	 * needed, then headers are logged, the charset is picked up and the whole body is read into
	 * response. Any earlier response, attachments and content type are discarded first.
	 */
	private void doRequest() {
		try {
			responseCode = httpConn.getResponseCode();
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}

		logRequestContent();

		logString(httpConn, "");
		logString(httpConn, "Response code: " + responseCode);
		logString(httpConn, "Response Headers:");
		int i = 0;
		String key;
		// Reset per request so a charset from an earlier response does not carry over.
		encoding = "UTF-8";
		// Header index 0 is the status line, whose key is null; the loop stops at the first index
		// with no value.
		for (; ; i++) {
			String val = httpConn.getHeaderField(i);
			if (val == null)
				break;
			key = httpConn.getHeaderFieldKey(i);
			logString(httpConn, (key != null ? key + ":" : "") + val);
			if ("Content-Type".equalsIgnoreCase(key)) {
				// Takes the text after "charset=" up to a space or semicolon, so "text/xml;
				// charset=ISO-8859-1; x=y" yields "ISO-8859-1".
				int idx = val.indexOf("charset=");
				if (idx >= 0) {
					encoding = "";
					for (int j = idx + 8; j < val.length(); j++) {
						char c = val.charAt(j);
						if (c == ' ' || c == ';') {
							break;
						}
						encoding += c;
					}
				}
			}
		}
		// get response
		try {
			InputStream errorStream = null;
			response = null;
			responseAttachments = null;
			responseContentType = null;
			// Error statuses give their body only through getErrorStream, which may return null
			// when the server sent none; that case leaves an empty array.
			if (responseCode >= 400) {
				errorStream = httpConn.getErrorStream();
			} else {
				errorStream = httpConn.getInputStream();
			}
			byte[] buffer = new byte[8192];
			int rc;
			if (errorStream != null) {
				for (;;) {
					rc = errorStream.read(buffer, 0, buffer.length);
					if (rc < 0)
						break;
					// A first read that fills the buffer keeps the buffer array itself and
					// allocates a fresh one, and later reads grow response by copying. For
					// example, reads of 8192 and then 100 bytes leave an 8292-byte array.
					if (response == null) {
						if (rc == buffer.length) {
							response = buffer;
							buffer = new byte[buffer.length];
							continue;
						}
						response = new byte[rc];
						System.arraycopy(buffer, 0, response, 0, rc);
					} else {
						byte[] _new_ = new byte[response.length + rc];
						System.arraycopy(response, 0, _new_, 0, response.length);
						System.arraycopy(buffer, 0, _new_, response.length, rc);
						response = _new_;
					}
				}
			} else {
				response = new byte[0];
			}
			logResponseContent(response);
		} catch (Exception ex) {
			logError(httpConn, ex);
			throw new VelteraRuntimeException(ex);
		}

	}

	/**
	 * Set HTTP Basic Authentication credentials
	 */
	public void setAuth(ICobolVar usr, ICobolVar pwd) {
		// The shared helper, when present, receives the values too; setConnection and
		// setHelperAuthProxy read the local fields.
		if (javaVersion >= 11 && httpClientHelper != null) {
			httpClientHelper.setAuth(usr, pwd);
		}
		// toString is used without trimming, so trailing spaces in the values become part of the
		// credentials.
		user = usr.toString();
		password = pwd.toString();

	}

	/**
	 * Set Bearer Token Authentication
	 */
	public void setAuth(ICobolVar tok) {
		if (javaVersion >= 11 && httpClientHelper != null) {
			httpClientHelper.setAuth(tok, null);
		}
		// A null password marks user as a bearer token for setConnection and setHelperAuthProxy.
		user = tok.toString();
		password = null;
	}

	/** this client's credentials and proxy, if any, to its PATCH helper */
	private void setHelperAuthProxy(IHTTPClientHelper helper) {
		// Credentials are rewrapped as string literals because the helper takes ICobolVar values;
		// a null password is passed through so the helper sees a token.
		if (user != null) {
			helper.setAuth(Factory.getStrLiteral(user), password == null ? null : Factory.getStrLiteral(password));
		}
		if (proxy != null) {
			// setProxy always builds an InetSocketAddress, so this cast matches the proxies
			// created by this class.
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			helper.setProxy(address.getHostString(), address.getPort());
		}
	}

	/**
	 * Appends rather than replaces, so calling it twice with the same key keeps both pairs in the
	 * list.
	 */
	private void setHeaderProperty(String key, String value) {
		if (headerProperties == null) {
			headerProperties = new ArrayList();
		}
		headerProperties.add(new HTTPData.Pair(key, value));
	}

	/**
	 * Set a HTTP header property
	 */
	public void setHeaderProperty(ICobolVar key, ICobolVar value) {
		// Key and value are trimmed, unlike the credentials in setAuth.
		setHeaderProperty(key.toString().trim(), value.toString().trim());
	}

	/**
	 * Get a HTTP header property
	 */

	public void getHeaderProperty(ICobolVar key, ICobolVar value) {
		// Reads from the headers of the last response; before any request the target is left
		// unchanged, and a missing header sets it to an empty string.
		if (httpConn != null) {
			String prop = httpConn.getHeaderField(key.toString().trim());
			if (prop != null)
				value.set(httpConn.getHeaderField(key.toString().trim()));
			else
				value.set("");
		}

	}

	/**
	 * Set a HTTP parameter. Parameters can be used with get() or post() calls.
	 */
	public void setParameter(ICobolVar name, ICobolVar value) {
		// Parameters build up until the next request uses and clears them.
		if (parameters == null) {
			parameters = new HTTPData.Params();
		}
		parameters.add(name, value);
	}

	/**
	 * Post XML/JSON content. If the default stream is xml it sends XML content, otherwise
	 * it sends JSON content
	 */

	public void doPostEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		// The property is compared ignoring case; any value other than xml, including the default,
		// selects JSON.
		if (Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}

		doPostEx(strUrl, type, content);
	}

	/**
	 * Post XML/JSON content. If type is /json it sends JSON content, otherwise it sends
	 * XML content
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		// Content with no XML attributes is sent as its trimmed text; otherwise it is serialized
		// by JSONStream when the type contains "/json", as in "application/json; charset=utf-8",
		// and by XMLStream for anything else.
		String contentType = type.toString().trim();
		// Must run before doMTOM, because getUrlString moves pending parameters into the query
		// string and clears them, and doMTOM then reuses the parameters field for its own parts.
		String url = getUrlString(strUrl);
		XMLStream stream = null;
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, K_POST);
			sendPostPut(content.toString().trim());			
			lastRequest = buildRequestLog(content.toString().trim());
		} else {
			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			// Only XML output carries MTOM items; when there are any, the envelope becomes the
			// root part and each item becomes a part whose Content-ID is its key in angle
			// brackets.
			if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
				HTTPData.Params p = new HTTPData.Params();
				// The Content-ID given here must match the start parameter in the Content-Type
				// header that doMTOM sets.
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>", 0));
				HTTPData.MPFile mpfile;
				for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">",
							2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_POST);
				// doMTOM has already read the response, so the shared doRequest below must not run
				// again.
				return;
			} else {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, K_POST);
				sendPostPut(sb.toString());
				// Built before doRequest; buildRequestLog reads the response code, which sends the
				// request at this point.
				lastRequest = buildRequestLog(sb.toString().trim());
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

	/**
	 * Same as the String overload, taking the URL text from an ICobolVar.
	 */
	private String getUrlString(ICobolVar strUrl) {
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

	/**
	 * Same flow as the three-argument doPostEx, except that hasDummyRoot is handed to JSONStream
	 * when the body is serialized as JSON.
	 */
	public void doPostEx(ICobolVar strUrl, ICobolVar type, ICobolVar content,
			ICobolVar hasDummyRoot) {
		String contentType = type.toString().trim();
		String url = getUrlString(strUrl);
		XMLStream stream = null;
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, K_POST);
			sendPostPut(content.toString().trim());
			
		} else {
			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
				HTTPData.Params p = new HTTPData.Params();
				p.list
						.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>",
								0));
				HTTPData.MPFile mpfile;
				for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">",
							2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_POST);
				return;
			} else {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, K_POST);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			}
		}
		doRequest();

	}

	/**
	 * Post parameters
	 */
	public void doPost(ICobolVar strUrl, HTTPData.Params p) {
		// Replaces any parameters collected by setParameter rather than merging with them.
		this.parameters = p;
		doPost(strUrl);
	}

	/**
	 * Post multipart parameters
	 */
	public void doPostMultipart(ICobolVar strUrl) {
		// The current time in milliseconds keeps the boundary distinct between requests; the same
		// string must appear in the header and in the body built by getMultipartParameters.
		String boundary = "--------velteRa-FormBoundary-" + System.currentTimeMillis();

		// Added to headerProperties, so the pair stays on this client and is sent again with later
		// requests.
		setHeaderProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		doPostMultipart0(strUrl.toString(), boundary);
	}

	public void doPutMultipart(ICobolVar strUrl) {
		String boundary = "--------velteRa-FormBoundary-" + System.currentTimeMillis();

		setHeaderProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		doPutMultipart0(strUrl.toString(), boundary);
	}

	/**
	 * Sends pending parameters as the multipart body; the URL does not go through getUrlString, so
	 * they end up in the body rather than the query string. Without parameters only the headers
	 * are sent.
	 */
	private void doPutMultipart0(String strUrl, String boundary) {

		connectWithMethod(strUrl.toString(), K_PUT);
		if (parameters != null) {
			String mimeContent = parameters.getMultipartParameters(boundary);

			sendPostPut(mimeContent);
			parameters = null;
		}
		doRequest();
	}

	/**
	 * Sends a multipart/related body whose start parameter points at the root part added by the
	 * callers; the SOAPAction and Content-Type pairs stay in headerProperties afterwards.
	 */
	private void doMTOM(String strUrl, HTTPData.Params p, String verb) {
		String boundary = "--------velteRa-FormBoundary-" + System.currentTimeMillis();
		this.parameters = p;

		setHeaderProperty("SOAPAction", "soap");
		setHeaderProperty("Content-Type",
				"multipart/related; type=\"application/xop+xml\"; start=\"<rootpart@vendor.example>\"; start-info=\"text/xml\"; boundary="
						+ boundary);
		connectWithMethod(strUrl, verb);
		// The boundary in the header above and the one in this body are the same value.
		sendPostPut(parameters.getMultipartParameters(boundary));
		parameters = null;
		doRequest();
	}

	/**
	 * POST counterpart of doPutMultipart0, opening the connection through connectPost.
	 */
	private void doPostMultipart0(String strUrl, String boundary) {

		connectPost(strUrl.toString());
		if (parameters != null) {
			String mimeContent = parameters.getMultipartParameters(boundary);

			sendPostPut(mimeContent);
			parameters = null;
		}
		doRequest();
	}

	/**
	 * Post multipart parameters
	 */
	public void doPostMultipart(ICobolVar strUrl, HTTPData.Params p) {
		// Replaces pending parameters before delegating, so the multipart body holds only p.
		this.parameters = p;
		doPostMultipart(strUrl);
	}

	/**
	 * Post parameters
	 */
	public void doPost(ICobolVar strUrl) {
		// Parameters are sent as a URL-encoded body, not a query string; no Content-Type pair is
		// added here.
		connectWithMethod(strUrl.toString(), K_POST);
		if (parameters != null) {
			StringBuffer outParms = new StringBuffer();
			parameters.getUrlencodedParameters(outParms);
			sendPostPut(outParms.toString());
			parameters = null;
		}
		doRequest();
		// Built after doRequest, so the log text includes the response code line.
		lastRequest = buildRequestLog();
		logString(null, lastRequest);
	}

	/**
	 * Send GETs
	 * 
	 * @param strUrl
	 */
	public void doGet(String strUrl, HTTPData.Params p) {
		// Replaces pending parameters, which doGet then appends to the URL.
		this.parameters = p;
		doGet(strUrl);
	}

	/**
	 * Send GETs
	 * 
	 * @param strUrl
	 */
	public void doGet(String strUrl) {
		try {
			// No method is set, so HttpURLConnection uses its default of GET.
			String url = getUrlString(strUrl);
			setConnection(url);
			// Building the log reads the response code, which sends the request here; doRequest
			// then reads the stored result.
			lastRequest = buildRequestLog();
			logString(null, lastRequest);
		} catch (Exception ex) {
			throw new VelteraRuntimeException(ex);
		}
		doRequest();
	}

	/**
	 * Send HEADs
	 * 
	 * @param strUrl
	 */
	public void doHead(String strUrl, HTTPData.Params p) {
		this.parameters = p;
		doHead(strUrl);
	}

	/**
	 * Send HEADs
	 * 
	 * @param strUrl
	 */
	public void doHead(String strUrl) {
		// Same query building as getUrlString, done inline on the String.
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
	 * Delete XML/JSON content. If the default stream is xml it sends XML content,
	 * otherwise it sends JSON content
	 */

	public void doDeleteEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		// Same default-type rule as doPostEx: JSON unless the default stream property says xml.
		if (Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		// A null hasDummyRoot is passed on to doActionEx for JSONStream.
		doActionEx(K_DELETE, strUrl, type, content, null);
	}

	/**
	 * Delete XML/JSON content. If type is /json it sends JSON content, otherwise it sends
	 * XML content
	 */
	public void doDeleteEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		doActionEx(K_DELETE, strUrl, type, content, null);
	}

	/**
	 * Delete XML/JSON content. If type is /json it sends JSON content, otherwise it sends
	 * XML content
	 */

	public void doDeleteEx(ICobolVar strUrl, ICobolVar type, ICobolVar content,
			ICobolVar hasDummyRoot) {

		doActionEx(K_DELETE, strUrl, type, content, hasDummyRoot);
	}

	/**
	 * Delete parameters
	 */
	public void doDelete(ICobolVar strUrl, HTTPData.Params p) {
		this.parameters = p;
		doDelete(strUrl);
	}

	/**
	 * Delete parameters
	 */
	public void doDelete(ICobolVar strUrl) {
		// Parameters go in the request body even for DELETE, because connectWithMethod enables
		// output.
		connectWithMethod(strUrl.toString(), K_DELETE);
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
	 * Put XML/JSON content. If the default stream is xml it sends XML content, otherwise
	 * it sends JSON content
	 */

	public void doPutEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		// Picks the content type from the default stream property, as doPostEx does.
		if (Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		doPutEx(strUrl, type, content);
	}

	/**
	 * Put XML/JSON content. If type is /json it sends JSON content, otherwise it sends XML
	 * content
	 */
	public void doPutEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		// Same flow as the three-argument doPostEx, with PUT as the verb.
		String contentType = type.toString().trim();
		String url = getUrlString(strUrl);
		XMLStream stream = null;
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, "PUT");
			sendPostPut(content.toString().trim());
			
		} else {

			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>", 0));
				HTTPData.MPFile mpfile;
				for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_PUT);
				return;
			} else {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, "PUT");
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			}
		}
		doRequest();

	}

	/**
	 * Put XML/JSON content. If type is /json it sends JSON content, otherwise it sends XML
	 * content
	 */

	public void doPutEx(ICobolVar strUrl, ICobolVar type, ICobolVar content,
			ICobolVar hasDummyRoot) {
		// Same as the three-argument doPutEx, with hasDummyRoot passed to JSONStream.
		String contentType = type.toString().trim();
		String url = getUrlString(strUrl);
		XMLStream stream = null;
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, "PUT");
			sendPostPut(content.toString().trim());
			lastRequest = buildRequestLog(content.toString().trim());
		} else {

			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
				HTTPData.Params p = new HTTPData.Params();
				p.list
						.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>",
								0));
				HTTPData.MPFile mpfile;
				for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">",
							2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, K_PUT);
				return;
			} else {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, "PUT");
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			}
		}
		doRequest();

	}

	/**
	 * Put parameters
	 */
	public void doPut(ICobolVar strUrl, HTTPData.Params p) {
		this.parameters = p;
		doPut(strUrl);
	}

	/**
	 * Put parameters
	 */
	public void doPut(ICobolVar strUrl) {
		// Pending parameters become a URL-encoded PUT body.
		connectWithMethod(strUrl.toString(), K_PUT);
		if (parameters != null) {
			StringBuffer outParms = new StringBuffer();
			parameters.getUrlencodedParameters(outParms);
			sendPostPut(outParms.toString());
			parameters = null;
		}
		doRequest();
	}

	/**
	 * Patch XML/JSON content. If the default stream is xml it sends XML content,
	 * otherwise it sends JSON content
	 */

	public void doPatchEx(ICobolVar strUrl, ICobolVar content) {
		ICobolVar type;
		if (Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase("xml")) {
			type = Factory.getStrLiteral("application/xml");
		} else {
			type = Factory.getStrLiteral("application/json");
		}
		// A null hasDummyRoot selects the plain JSONStream behaviour in the four-argument form.
		doPatchEx(strUrl, type, content, null);
	}

	/**
	 * Patch XML/JSON content. If type is /json it sends JSON content, otherwise it sends
	 * XML content
	 */
	public void doPatchEx(ICobolVar strUrl, ICobolVar type, ICobolVar content) {
		doPatchEx(strUrl, type, content, null);
	}

	public void doPatchEx(ICobolVar strUrl, ICobolVar type, ICobolVar content,
			ICobolVar hasDummyRoot) {
		// Pending parameters are moved into the query string here, before either branch runs.
		String url = getUrlString(strUrl);
		String contentType = type.toString().trim();

		// The static helper is checked only as a sign that the helper class loaded; a new instance
		// is created for this call and receives this client's settings.
		if (javaVersion > 8 && httpClientHelper != null) {
			try {
				IHTTPClientHelper httpClientHelper = (IHTTPClientHelper) Class.forName("com.veltera.rts.HTTPClientHelper").getConstructor().newInstance();
				setHelperAuthProxy(httpClientHelper);
				if (parameters != null) {
					httpClientHelper.setParameters(parameters);
				}
				if (headerProperties != null) {
					httpClientHelper.setHeaderProperties(headerProperties);
				}
				// The Double is truncated to an int, so 2.5 becomes 2.
				httpClientHelper.setConnectionTimeout(connectTimeout.intValue());
				httpClientHelper.doPatchEx(url, type, content, hasDummyRoot);
				// Storing the content type here lets getResponseContentType on Java 11 and later
				// use it, since this path leaves httpConn unchanged.
				responseCode = httpClientHelper.getResponseCode();
				response = httpClientHelper.getResponse();
				responseContentType = httpClientHelper.getContentType();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				throw new VelteraRuntimeException(ex);
			}
		} else {
			XMLStream stream = null;
			if (content.getIXMLAttributes() == null) {
				setHeaderProperty("Content-Type", contentType);
				// Must come before connectWithMethod, because setRequestMethod rejects PATCH
				// unless it has been added to HttpURLConnection's list.
				allowMethods("PATCH");
				connectWithMethod(url, K_PATCH);
				sendPostPut(content.toString().trim());
				
			} else {

				if (contentType.contains("/json")) {
					stream = new JSONStream(content, hasDummyRoot);
				} else {
					stream = new XMLStream(content);
				}
				StringBuffer sb = new StringBuffer();
				stream.writeToStringBuffer(sb);
				Map<String, ICobolVar> mtomItems = stream.getMtomItems();
				if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
					HTTPData.Params p = new HTTPData.Params();
					p.list.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>",
							0));
					HTTPData.MPFile mpfile;
					for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
							.hasNext();) {
						String key = iterator.next();
						mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">",
								2);
						mpfile.contents = mtomItems.get(key).getBytes();
						p.list.add(mpfile);
					}
					allowMethods("PATCH");
					doMTOM(url, p, K_PATCH);
					return;
				} else {
					setHeaderProperty("Content-Type", contentType);
					allowMethods("PATCH");
					connectWithMethod(url, K_PATCH);
					sendPostPut(sb.toString());
					lastRequest = buildRequestLog(sb.toString());
				}
			}
			doRequest();

		}
	}

	/**
	 * Patch parameters
	 */
	public void doPatch(ICobolVar strUrl, HTTPData.Params p) {
		this.parameters = p;
		doPatch(strUrl);
	}

	/**
	 * Patch parameters
	 */
	public void doPatch(ICobolVar strUrl) {
		// Same helper path as doPatchEx, with a null type and content.
		if (javaVersion > 8 && httpClientHelper != null) {
			try {
				String url = getUrlString(strUrl);
				@SuppressWarnings("unchecked")
				Class<IHTTPClientHelper> HTTPClientHelper = (Class<IHTTPClientHelper>) Class
						.forName("com.veltera.rts.HTTPClientHelper");
				Constructor<?> constructor = HTTPClientHelper.getConstructor();
				IHTTPClientHelper httpClientHelper = (IHTTPClientHelper) constructor
						.newInstance();
				setHelperAuthProxy(httpClientHelper);
				if (parameters != null) {
					httpClientHelper.setParameters(parameters);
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
			// Without the helper, parameters become a URL-encoded PATCH body after PATCH is
			// allowed.
			allowMethods("PATCH");
			connectWithMethod(strUrl.toString(), K_PATCH);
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
	 * Return codice
	 */
	public void getResponseCode(ICobolVar rc) {
		// Holds the last stored code, from doRequest or the PATCH helper; 0 before any request.
		rc.set(responseCode);
	}

	/**
	 * Return messaggio
	 */
	public void getResponseMessage(ICobolVar rc) {
		// With a connection the status message is returned; with none, Java below 11 gives a
		// single space byte and Java 11 or later gives the raw response bytes.
		if (javaVersion < 11 || httpConn != null) {
			if (httpConn != null) {
				try {
					rc.set(httpConn.getResponseMessage());
					logString(httpConn, "Response from server:");
					logString(httpConn, httpConn.getResponseMessage());
				} catch (Exception ex) {
					throw new VelteraRuntimeException(ex);
				}
			} else {
				rc.set(new byte[] { 32 });
			}
		} else {
			rc.set(response);
		}
	}

	private String getResponseString() {
		return getResponseString(response);
	}

	/**
	 * Decodes with the charset found by doRequest; the platform default is used only while
	 * encoding is null, and a null array gives an empty string. An unknown charset name raises
	 * VelteraRuntimeException.
	 */
	private String getResponseString(byte[] rsp) {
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
	 * Return the String representation of the response
	 */

	public void getResponsePlain(ICobolVar res) {
		// A missing response yields a single space byte rather than an empty value.
		if (response != null) {
			res.set(getResponseString());
		} else {
			res.set(new byte[] { 32 });
		}

	}

	public void getRequestPlain(ICobolVar res) {
		// lastRequest is set only by the request paths that call buildRequestLog.
		if (lastRequest != null) {
			res.set(lastRequest);
		} else {
			res.set(new byte[] { 32 });
		}
	}

	/**
	 * Return the XML or JSON formatted response. JSON or XML content is detected based
	 * upon the "Content-Type" header
	 */

	public void getResponseEx(ICobolVar res) {
		// Delegates with no explicit encoding for the stream reader.
		getResponseEx(res, null);
	}

	/**
	 * Return the Content-ID of the attachments received
	 */

	public void getResponseAttachmentIDs(ICobolVar res) {
		// Attachments exist only after getResponseEx has parsed a multipart response; otherwise
		// res is left unchanged. IDs are joined with commas in arrival order, for example
		// "<a>,<b>".
		if (responseAttachments != null) {
			String ids = "";
			for (Iterator<String> iterator = responseAttachments.keySet().iterator(); iterator
					.hasNext();) {
				String id = iterator.next();
				if (ids.length() > 0) {
					ids += ",";
				}
				ids += id;
			}
			res.set(ids);
		}
	}

	/**
	 * Return the body of the attachment identified by id
	 */
	public void getResponseAttachmentBody(ICobolVar id, ICobolVar res) {
		// The id must match the stored Content-ID text exactly, brackets included; a missing
		// attachment or body yields an empty string.
		Attachment attachment;
		if (responseAttachments != null
				&& (attachment = responseAttachments.get(id.toString())) != null
				&& attachment.body != null) {
			res.set(attachment.body);
		} else {
			res.set("");
		}
	}

	/**
	 * Return the names of the attachment attributes identified by id
	 */

	public void getResponseAttachmentAttrNames(ICobolVar id, ICobolVar res) {
		// Names come from the TreeMap, so they are listed sorted while ignoring case.
		Attachment attachment;
		if (responseAttachments != null
				&& (attachment = responseAttachments.get(id.toString())) != null) {
			String names = "";
			for (Iterator<String> iterator = attachment.attrs.keySet().iterator(); iterator
					.hasNext();) {
				String name = iterator.next();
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

	/**
	 * Return the value of the attachment attribute identified by id
	 */
	public void getResponseAttachmentAttr(ICobolVar id, ICobolVar attrName, ICobolVar res) {
		// Attribute names are matched ignoring case through the Attachment comparator.
		Attachment attachment;
		String val;
		if (responseAttachments != null
				&& (attachment = responseAttachments.get(id.toString())) != null
				&& (val = attachment.attrs.get(attrName.toString())) != null) {
			res.set(val);
		} else {
			res.set("");
		}
	}

	/**
	 * Parses the last response into res as XML or JSON, after splitting a multipart response into
	 * its root part and attachments. The encoding argument goes to the stream reader and shadows
	 * the charset field.
	 */
	public void getResponseEx(ICobolVar res, String encoding) {
		if (response != null) {
			// The attachment map is replaced on every call.
			responseAttachments = new LinkedHashMap<String, Attachment>();
			Map<String, ICobolVar> mtomItems = null;
			boolean mtomEnabled = Config.getProperty("veltera.http.mtom_enabled", false);
			String contentType = getResponseContentType();
			if (contentType == null) {
				contentType = "";
			}
			byte[] rsp = response;
			if (contentType.startsWith("multipart")) {
				// For the arguments "boundary=XYZ" and "start=<root>", start becomes "<root>" and
				// the markers become "--XYZ\r\n" for a part start and "--XYZ--" for the end.
				String[] args = RtsUtil.parseArguments(contentType, ";");
				String start = null;
				byte[] boundaryStart = null;
				byte[] boundaryEnd = null;
				byte[] crlf = new byte[] { '\r', '\n' };
				for (String arg : args) {
					arg = arg.trim();
					String arglc = arg.toLowerCase();
					if (arglc.startsWith("start=")) {
						start = arg.substring(6);
					} else if (arglc.startsWith("boundary=")) {
						boundaryStart = ("--" + arg.substring(9) + "\r\n").getBytes();
						boundaryEnd = ("--" + arg.substring(9) + "--").getBytes();
					}
				}
				if (boundaryStart != null) {
					int fromIdx = 0;
					// A negative result from RtsUtil.indexOf is treated as no further marker and
					// ends the loop.
					int startIdx = RtsUtil.indexOf(response, boundaryStart, fromIdx);
					while (startIdx >= 0) {
						// A part runs to the next start marker or, for the last part, to the end
						// marker; with neither, the rest is ignored.
						int endIdx = RtsUtil.indexOf(response, boundaryStart, startIdx
								+ boundaryStart.length);
						if (endIdx < 0) {
							endIdx = RtsUtil.indexOf(response, boundaryEnd, startIdx
									+ boundaryStart.length);
							if (endIdx < 0) {
								break;
							}
						}
						fromIdx = endIdx;
						// part holds the bytes after the start marker up to the next marker.
						byte[] part = new byte[endIdx - startIdx - boundaryStart.length];
						System.arraycopy(response, startIdx + boundaryStart.length, part,
								0, part.length);
						int lineStartIdx = 0;
						byte[] partBody = null;
						Attachment attach = null;
						// Reads header lines separated by CRLF until an empty line; the bytes
						// after that empty line are the part body.
						for (;;) {
							int lineEndIdx = RtsUtil.indexOf(part, crlf, lineStartIdx);
							if (lineEndIdx < 0) {
								break;
							}
							if (lineEndIdx == lineStartIdx) {
								partBody = new byte[part.length - lineStartIdx
										- crlf.length];
								System.arraycopy(part, lineStartIdx + crlf.length, partBody,
										0, partBody.length);
								String partContentID = attach != null ? attach.attrs
										.get("content-id") : null;
								String partContentType = attach != null ? attach.attrs
										.get("content-type") : null;
								// Only the first part whose Content-ID equals start becomes the
								// root; its body replaces rsp and its own Content-Type decides XML
								// or JSON below.
								if (rsp == response && partBody != null
										&& partContentID != null && start != null
										&& partContentID.equals(start)) {
									rsp = partBody;
									if (partContentType != null) {
										contentType = partContentType;
									}
								} else if (attach != null) {
									attach.body = partBody;
									responseAttachments.put(attach.attrs
											.get("content-id"), attach);
									// With MTOM enabled the first and last characters are
									// stripped, so "<img1>" is stored as "img1" for the XML
									// reader; IDs of two characters or fewer are skipped.
									if (mtomEnabled && partContentID != null
											&& partContentID.length() > 2) {
										if (mtomItems == null) {
											mtomItems = new HashMap<String, ICobolVar>();
										}
										mtomItems.put(partContentID.substring(1,
												partContentID.length() - 1), new PicX(
												attach.body));
									}
								}
								attach = null;
								break;
							} else {
								String line = new String(part, lineStartIdx, lineEndIdx
										- lineStartIdx);
								int idx;
								// Only lines with a colon that is neither first nor last count as
								// headers, so "Content-ID: <a>" is stored while ":x" and "x:" are
								// ignored.
								if ((idx = line.indexOf(':')) > 0 && idx < line.length() - 1) {
									if (attach == null) {
										attach = new Attachment();
									}
									attach.attrs.put(line.substring(0, idx).trim(),
											line.substring(idx + 1).trim());
								}
							}
							lineStartIdx = lineEndIdx + crlf.length;
						}
						startIdx = RtsUtil.indexOf(response, boundaryStart, fromIdx);
					}
				}
			}
			String s = new String(rsp);
			// XML is chosen when the content type mentions xml or the default stream is xml;
			// everything else is read as JSON, and only the XML reader gets the MTOM items.
			if (contentType.contains("xml")
					|| Config.getProperty(".rest.default_stream", "json").equalsIgnoreCase(
							"xml")) {
				getResponseXML(rsp, res, encoding, mtomItems);
			} else {
				getResponseJSON(rsp, res, encoding, null);
			}
		} else {
			res.set(new byte[] { 32 });
		}
	}

	/**
	 * Return the XML formatted response
	 */
	public void getResponseXML(ICobolVar res) {
		getResponseXML(response, res, null, null);
	}

	/**
	 * Return the XML formatted response
	 */
	public void getResponseXML(ICobolVar res, String encoding) {
		getResponseXML(response, res, encoding, null);
	}

	/**
	 * A null body puts a single space byte into res.
	 */
	private void getResponseXML(byte[] rsp, ICobolVar res, String encoding,
			Map<String, ICobolVar> mtomItems) {
		if (rsp != null) {
			XMLStream xml = new XMLStream(res);
			xml.setMtomItems(mtomItems);
			xml.readFromStream(new ByteArrayInputStream(rsp), encoding);
		} else {
			res.set(new byte[] { 32 });
		}
	}

	/**
	 * Return the JSON formatted response.
	 */
	public void getResponseJSON(ICobolVar res) {
		getResponseJSON(response, res, null, null);
	}

	/**
	 * Return the JSON formatted response.
	 */
	public void getResponseJSON(ICobolVar res, String encoding) {
		getResponseJSON(response, res, encoding, null);
	}

	/**
	 * Return the JSON formatted response.
	 */
	public void getResponseJSON(ICobolVar res, String encoding, ICobolVar hasDummyRoot) {

		getResponseJSON(response, res, encoding, hasDummyRoot);
	}

	/**
	 * A null body puts a single space byte into res; hasDummyRoot goes to JSONStream unchanged.
	 */
	private void getResponseJSON(byte[] rsp, ICobolVar res, String encoding,
			ICobolVar hasDummyRoot) {
		if (rsp != null) {
			JSONStream json = new JSONStream(res, hasDummyRoot);
			json.readFromStream(new ByteArrayInputStream(rsp), encoding);
		} else {
			res.set(new byte[] { 32 });
		}
	}

	/**
	 * Save the raw response to a file
	 * 
	 * @param fileName
	 */
	public void saveResponseRaw(ICobolVar fileName) {
		// Writes the raw bytes without decoding; the file is closed in finally even when the write
		// fails.
		try {
			FileOutputStream out = new FileOutputStream(File.get(fileName
					.toString().trim()));
			try {
				out.write(response, 0, response.length);
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			throw new VelteraRuntimeException(ex);
		}
	}

	/**
	 * Returns the HTTP method
	 */
	public String getMethod() {
		return httpConn.getRequestMethod();
	}

	/**
	 * Send XML/JSON content with the given HTTP method.
	 */

	public void doActionEx(String action, ICobolVar strUrl, ICobolVar type,
			ICobolVar content) {
		// General form of the POST and PUT methods: action is handed unchanged to
		// setRequestMethod, and MTOM bodies go through doMTOM with the same verb.
		String contentType = type.toString().trim();
		String url = getUrlString(strUrl);
		XMLStream stream = null;
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, action);
			sendPostPut(content.toString().trim());
			
		} else {

			if (contentType.contains("/json")) {
				stream = new JSONStream(content);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);
			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
				HTTPData.Params p = new HTTPData.Params();
				p.list.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>",
						0));
				HTTPData.MPFile mpfile;
				for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">", 2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, action);
				return;
			} else {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, action);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			}
		}
		doRequest();

	}

	/**
	 * Send XML/JSON content with the given HTTP method.
	 */
	public void doActionEx(String action, ICobolVar strUrl, ICobolVar type,
			ICobolVar content, ICobolVar hasDummyRoot) {
		// Same as the four-argument doActionEx, with hasDummyRoot passed to JSONStream; the
		// doDeleteEx methods call this one.
		String contentType = type.toString().trim();
		String url = getUrlString(strUrl);
		XMLStream stream = null;
		if (content.getIXMLAttributes() == null) {
			setHeaderProperty("Content-Type", contentType);
			connectWithMethod(url, action);
			sendPostPut(content.toString().trim());
		} else {

			if (contentType.contains("/json")) {
				stream = new JSONStream(content, hasDummyRoot);
			} else {
				stream = new XMLStream(content);
			}
			StringBuffer sb = new StringBuffer();
			stream.writeToStringBuffer(sb);

			Map<String, ICobolVar> mtomItems = stream.getMtomItems();
			if (!(stream instanceof JSONStream) && !mtomItems.isEmpty()) {
				HTTPData.Params p = new HTTPData.Params();
				p.list
						.add(new HTTPData.Pair("myenvelope", sb.toString(), "<rootpart@vendor.example>",
								0));
				HTTPData.MPFile mpfile;
				for (Iterator<String> iterator = mtomItems.keySet().iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					mpfile = new HTTPData.MPFile(key, key, null, "<" + key + ">",
							2);
					mpfile.contents = mtomItems.get(key).getBytes();
					p.list.add(mpfile);
				}
				doMTOM(url, p, action);
				return;
			} else {
				setHeaderProperty("Content-Type", contentType);
				connectWithMethod(url, action);
				sendPostPut(sb.toString());
				lastRequest = buildRequestLog(sb.toString());
			}
		}
		doRequest();
	}

	/**
	 * Adds verbs to the static list that HttpURLConnection checks in setRequestMethod, by clearing
	 * the final flag on that field through reflection; any failure is ignored and the list stays
	 * as it was.
	 */
	private static void allowMethods(String... methods) {
		try {
			// Get the Field object of HttpURLConnection class for "methods"
			Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

			// Get the Field object of Field class for "modifiers"
			Field modifiersField = Field.class.getDeclaredField("modifiers");

			// Set the accessibility of the "modifiers" to be modifiable
			modifiersField.setAccessible(true);

			// Set the "modifiers" to a non-final value
			modifiersField.setInt(methodsField, methodsField.getModifiers()
					& ~Modifier.FINAL);

			// Set the accessibility of the "methods" to be modifiable
			methodsField.setAccessible(true);

			// Get the current value of the static "methods" field
			String[] oldMethods = (String[]) methodsField.get(null);

			// Create a set of allowed methods by combining the existing methods and the
			// new methods
			Set<String> methodsSet = new LinkedHashSet(Arrays.asList(oldMethods));
			// A LinkedHashSet keeps the existing order and drops a verb already present, so
			// repeated calls do not grow the list.
			methodsSet.addAll(Arrays.asList(methods));

			// Set the static "methods" field to the combined set of methods
			String[] newMethods = methodsSet.toArray(new String[0]);
			methodsField.set(null, newMethods);
		} catch (Exception e) {
			// Ignore exception
		}
	}

	/**
	 * Seconds; the value takes effect at the next setConnection, not on a connection already open.
	 */
	public void setConnectTimeout(Double timeout) {
		this.connectTimeout = timeout;
	}

	public void setReadTimeout(Double timeout) {
		this.readTimeout = timeout;
	}
	
	public Double getConnectTimeout() {
		return this.connectTimeout;
	}
	public Double getReadTimeout() {
		return this.readTimeout;
	}

	/**
	 * Applies to later connections and to the shared helper; setHelperAuthProxy also copies it
	 * into each PATCH helper.
	 */
	public void setProxy(String host, int port) {
		if (javaVersion >= 11 && httpClientHelper != null) {
			httpClientHelper.setProxy(host, port);
		}
		this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	private String buildRequestLog() {
		return buildRequestLog(null);
	}
	
	/**
	 * Builds a text block with URL, method, header maps and the response code line, appends the
	 * content when given, writes it to the log and returns it. Reading the response code here
	 * sends the request if it has not been sent yet.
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
			res = safeGetResponseCode(httpConn);
			if (res != null) {
				sb.append(res);
			}

			// Two line separators divide the headers from the optional "Content:" section.
			res = sb.toString() + eol + eol + (content !=null ? "Content:"+eol+ content : "");
			logString(httpConn, res);
		} catch (Exception e) {
		}
		return res;
	}

	private void appendHeaderFields(StringBuilder sb) {
		try{
			// Once the request is sent, getRequestProperties throws IllegalStateException, which
			// the catch absorbs, so that section is left out.
			Map<String, List<String>> headers = httpConn.getHeaderFields();
			if (headers.size() > 0) {
				sb.append("Request Headers:");
			}
			generateHeaderEntry(sb, headers);
			headers = httpConn.getRequestProperties();
			if (headers.size() > 0) {
				sb.append("Request Properties:");
			}
			generateHeaderEntry(sb, headers);
			}catch(Exception e) {}
	}

	private void appendParameters(StringBuilder sb) {
		try {
			// getHeaderFields connects if needed and returns the response headers.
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
	 * Each entry is written as "key = [v1, v2]"; the status line has a null key and is written as
	 * its value list alone. A blank line follows a non-empty map.
	 */
	private void generateHeaderEntry(StringBuilder sb, Map<String, List<String>> headers) {
		try {
			for (String key : headers.keySet()) {
				sb.append(String.format("%s%s", (key != null ? key + " = " : ""), headers
						.get(key)));
				sb.append(eol);
			}
			if (headers.size() > 0) {
				sb.append(eol);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Appends one line to the configured log file, reopening it on each call; nothing happens
	 * unless logging is on and a log file name is set. Missing parent directories and the file
	 * itself are created first.
	 */
	private void logString(HttpURLConnection connection, String string) {
		if (Config.getProperty("veltera.httpclient.logging", false)
				&& Config.getProperty("veltera.httpclient.logfile", (String) null) != null) {
			String logFileName = Config.getProperty("veltera.httpclient.logfile",
					(String) null);
			try {
				java.io.File file = new java.io.File(logFileName);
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
				// Write failures are otherwise silent.
				if (debugFlg > 10)
					System.out.print(String
							.format(
									"An error occurred creating HTTPClient logfile '%s'"
											+ eol + "Message: %s" + eol, logFileName, ex
											.getMessage()));
			}
		}
	}

	/**
	 * Writes a framed block with URL, method, the status if one can be read, and the exception
	 * class and message.
	 */
	private void logError(HttpURLConnection httpConn, Exception ex) {

		logString(httpConn, "================>");
		logString(httpConn, "An error occurred");
		logString(httpConn, String.format("URL: %s", httpConn.getURL().toString()));
		logString(httpConn, String.format("Method: %s", httpConn.getRequestMethod()));
		String msg;
		if ((msg = safeGetResponseCode(httpConn)) != null)
			logString(httpConn, msg);
		logString(httpConn, "Exception class: " + ex.getClass().getName());
		logString(httpConn, "Exception message: " + ex.getLocalizedMessage());
		logString(httpConn, "<================");

	}

	/**
	 * On Java below 11 the header is always read from httpConn; on later versions a value stored
	 * by the PATCH helper is kept, and the header is read only when none is stored.
	 */
	private String getResponseContentType() {
		if(javaVersion < 11 || responseContentType==null) {
			responseContentType = httpConn.getHeaderField("Content-Type");	
		}		
		return responseContentType;
	}

	/**
	 * Returns null instead of throwing, so the log builders can call it when no response is
	 * available.
	 */
	private String safeGetResponseCode(HttpURLConnection httpConn) {
		try {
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
	 * contentToLog keeps its value between requests until sendPostPut replaces it.
	 */
	private void logRequestContent() {
		if (isLoggingEnabled() && contentToLog != null) {
			logString(httpConn, "Request content:");
			logString(httpConn, new String(contentToLog));
		}
	}

	/**
	 * Decoded with the platform default charset, not the charset found in the headers.
	 */
	private void logResponseContent(byte[] response) {
		if (isLoggingEnabled()) {
			try {
				logString(httpConn, "Response content:");
				logString(httpConn, new String(response));
			} catch (Exception ex) {
			}
		}
	}
}
