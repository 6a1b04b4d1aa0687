package com.veltera.rts;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple API for JSON: reads a JSON text and reports it to a SAX handler as XML would be.
 * A member is an element named by its key; an array gives one element per item, named like the
 * member; a scalar is the text of its element (null gives none). rootName, if not null, wraps the
 * document in an element of that name; the items of a top-level array are elements named "".
 */
public class SAJParser {
	private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

	private final boolean escapeAnyCharacter;
	private PushbackReader in;
	private DefaultHandler handler;

	/** @param escapeAnyCharacter a backslash may escape any character, not only the JSON ones */
	public SAJParser(boolean escapeAnyCharacter) {
		this.escapeAnyCharacter = escapeAnyCharacter;
	}

	public void parse(Reader reader, DefaultHandler handler, String rootName) throws IOException, SAXException {
		this.in = new PushbackReader(reader);
		this.handler = handler;
		handler.startDocument();
		if (rootName != null)
			handler.startElement("", rootName, rootName, NO_ATTRIBUTES);
		int c = next();
		if (c == '{')
			members();
		else if (c == '[')
			items("");
		else
			throw error("'{' or '[' expected");
		if (rootName != null)
			handler.endElement("", rootName, rootName);
		if (next() != -1)
			throw error("end of text expected");
		handler.endDocument();
	}

	/** the members of an object, after its '{' */
	private void members() throws IOException, SAXException {
		int c = next();
		if (c == '}')
			return;
		while (true) {
			if (c != '"')
				throw error("member name expected");
			String name = string();
			if (next() != ':')
				throw error("':' expected");
			c = next();
			if (c == '[')
				items(name);
			else
				element(name, c);
			c = next();
			if (c == '}')
				return;
			if (c != ',')
				throw error("',' or '}' expected");
			c = next();
		}
	}

	/** the items of an array, after its '[', as elements named name */
	private void items(String name) throws IOException, SAXException {
		int c = next();
		if (c == ']')
			return;
		while (true) {
			if (c == '[')
				items(name);
			else
				element(name, c);
			c = next();
			if (c == ']')
				return;
			if (c != ',')
				throw error("',' or ']' expected");
			c = next();
		}
	}

	/** an element named name holding the value that starts with c */
	private void element(String name, int c) throws IOException, SAXException {
		handler.startElement("", name, name, NO_ATTRIBUTES);
		String text = null;
		if (c == '{')
			members();
		else if (c == '"')
			text = string();
		else {
			StringBuilder sb = new StringBuilder();
			while (c != -1 && ",}] \t\r\n".indexOf(c) < 0) {
				sb.append((char) c);
				c = in.read();
			}
			if (c != -1)
				in.unread(c);
			text = sb.toString();
			if (text.length() == 0)
				throw error("value expected");
			if (text.equals("null"))
				text = null;
		}
		if (text != null && text.length() > 0)
			handler.characters(text.toCharArray(), 0, text.length());
		handler.endElement("", name, name);
	}

	/** a string, after its opening quote */
	private String string() throws IOException, SAXException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '"') {
			if (c == -1)
				throw error("unterminated string");
			if (c == '\\') {
				c = in.read();
				switch (c) {
				case '"': case '\\': case '/': sb.append((char) c); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++)
						hex[i] = (char) in.read();
					try {
						sb.append((char) Integer.parseInt(new String(hex), 16));
					} catch (NumberFormatException e) {
						throw error("bad \\u escape");
					}
					break;
				default:
					if (!escapeAnyCharacter || c == -1)
						throw error("bad escape \\" + (char) c);
					sb.append((char) c);
				}
			} else
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** the next character that is not white space, or -1 */
	private int next() throws IOException {
		int c;
		do {
			c = in.read();
		} while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
		return c;
	}

	private static SAXException error(String msg) {
		return new SAXException("JSON: " + msg);
	}
}
