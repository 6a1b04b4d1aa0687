package com.veltera.rts;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The PATCH requests of HTTPClient, on java.net.http (HttpURLConnection has no PATCH). */
public class HTTPClientHelper implements HTTPClient.IHTTPClientHelper {
	private int connectionTimeout;
	private String authorization;
	private HTTPData.Params parameters;
	private ArrayList headerProperties;
	private ProxySelector proxy;
	private int responseCode;
	private byte[] response;
	private String contentType;

	public HTTPClientHelper() {
	}

	/** in seconds; 0 or less waits without limit */
	public void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	/** Basic authentication, or a Bearer token when password is null; none when user is null */
	public void setAuth(ICobolVar user, ICobolVar password) {
		if (user == null)
			authorization = null;
		else if (password != null)
			authorization = "Basic " + new String(Base64.encode((user.toStringNoGui() + ":" + password.toStringNoGui()).getBytes()));
		else
			authorization = "Bearer " + user.toStringNoGui();
	}

	public void setParameters(HTTPData.Params params) {
		parameters = params;
	}

	public void setHeaderProperties(ArrayList headerProperties) {
		this.headerProperties = headerProperties;
	}

	public void setProxy(String host, int port) {
		proxy = ProxySelector.of(new InetSocketAddress(host, port));
	}

	/**
	 * Sends a PATCH: the content record as JSON (type with "/json") or XML, or as plain text if it has
	 * no XML description; without content, the parameters url-encoded.
	 */
	public void doPatchEx(String url, ICobolVar type, ICobolVar content, ICobolVar hasDummyRoot)
			throws IOException, InterruptedException {
		HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url));
		String body = "";
		if (content != null) {
			String ct = type.toStringNoGui().trim();
			if (content.getIXMLAttributes() == null) {
				body = content.toStringNoGui().trim();
			} else {
				XMLStream stream = ct.contains("/json") ? new JSONStream(content, hasDummyRoot) : new XMLStream(content);
				StringBuffer sb = new StringBuffer();
				stream.writeToStringBuffer(sb);
				body = sb.toString();
			}
			rq.header("Content-Type", ct);
		} else if (parameters != null) {
			body = parameters.getUrlencodedParameters(new StringBuffer()).toString();
			rq.header("Content-Type", "application/x-www-form-urlencoded");
		}
		if (authorization != null)
			rq.header("Authorization", authorization);
		if (headerProperties != null)
			for (Object o : headerProperties) {
				HTTPData.Pair p = (HTTPData.Pair) o;
				rq.setHeader(p.key, p.value);
			}
		rq.method("PATCH", HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		HttpClient.Builder cb = HttpClient.newBuilder();
		if (connectionTimeout > 0)
			cb.connectTimeout(Duration.ofSeconds(connectionTimeout));
		if (proxy != null)
			cb.proxy(proxy);
		HttpResponse<byte[]> rsp = cb.build().send(rq.build(), HttpResponse.BodyHandlers.ofByteArray());
		responseCode = rsp.statusCode();
		response = rsp.body();
		contentType = rsp.headers().firstValue("Content-Type").orElse(null);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public byte[] getResponse() {
		return response;
	}

	public String getContentType() {
		return contentType;
	}

	/** Nothing to check: java.net.http is part of the JDK this helper is loaded on. */
	public void test() {
	}
}
