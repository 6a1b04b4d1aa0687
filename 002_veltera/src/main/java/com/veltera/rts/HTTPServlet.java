package com.veltera.rts;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs server-side programs in a servlet container: the request's path names the program (/ORDER
 * runs ORDER, as CALL "ORDER" would). Each request is a run unit of its own in the request's
 * thread, in a J2EE environment (STOP RUN ends the run unit, not the JVM); the program reads the
 * request and writes its answer through the HTTPHandler built here. A program that is missing
 * answers 404, one that fails (a CALL inside it that finds no program too) 500.
 */
public class HTTPServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		// a pooled thread may still see the environment of the thread that made it
		VelteraSystem.destroyEnv(Thread.currentThread());
		VelteraSystem.set(RuntimeInfo.class, (RuntimeInfo) () -> RuntimeEnvironmentType.J2EE);
		VelteraSystem.set(HTTPSessionInfo.class, (HTTPSessionInfo) () -> req.getSession().getId());
		String enc = req.getCharacterEncoding();
		Charset cs = enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc);
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String name : Collections.list(req.getHeaderNames()))
			headers.put(name, req.getHeader(name));
		// the parameters first: a form body is read for them
		HTTPHandler h = new HTTPHandler(req.getParameterMap(), req.getInputStream(), headers, cs);
		try {
			h.setMethod(req.getMethod());
			h.setContentType(req.getContentType());
			String path = req.getPathInfo();
			String name = path == null ? "" : path.substring(1);
			try {
				Factory.call(name, null, new Object[0]);
			} catch (StopRunException e) {
				// the run unit has ended: the answer stands as the program left it
			} catch (RuntimeException e) {
				// 404 only when the program the path names is missing: a program that was found
				// is in the run unit's calls, and a CALL inside it that finds none is a failure
				if (e instanceof CallOverflowException && Factory.getCalls().get(Factory.prepareCallName(name)) == null)
					h.displayError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
				else {
					Factory.errorShow(e, false);
					h.displayError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
				}
			} finally {
				Factory.stopExtThread();
			}
			respond(h, req, rsp, cs);
		} finally {
			HTTPHandler.remove();
		}
	}

	private static void respond(HTTPHandler h, HttpServletRequest req, HttpServletResponse rsp, Charset cs)
			throws IOException {
		HttpSession session = req.getSession(false);
		if (h.isSessionInvalidated() && session != null)
			session.invalidate();
		Map<?, ?> out = h.getOutHeader();
		if (out != null)
			for (Map.Entry<?, ?> e : out.entrySet())
				rsp.setHeader((String) e.getKey(), (String) e.getValue());
		String msg = h.getOutputMessage();
		if (h.isRedirect()) {
			rsp.sendRedirect(msg);
			return;
		}
		boolean error = h.getResponseType() == HTTPHandler.RESPONSE_TYPE_ERROR;
		if (error)
			rsp.setStatus(h.getError());
		rsp.setContentType(error ? "text/plain" : h.getOutputMimeType());
		InputStream bin = h.getOutputBinaryFile();
		if (bin != null)
			try (bin) {
				bin.transferTo(rsp.getOutputStream());
			}
		else if (msg != null) {
			rsp.setCharacterEncoding(cs.name());
			rsp.getWriter().write(msg);
		}
	}
}
