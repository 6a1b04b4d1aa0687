package com.veltera.types;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.IXMLAttributes;

import java.io.Serializable;

/** XML/JSON attributes of an item: element/attribute name (literal or variable), namespace, count, kind flags. */
public class XMLAttributes implements IXMLAttributes, Cloneable, Serializable {
	private static final long serialVersionUID = 123L;

	/** Shared by items that have only the CDATA attribute. */
	static final XMLAttributes CDATA = new XMLAttributes();

	CobolVar namespace, identifier, count;
	boolean explicitNs, nsUsing, attribute, processingInstruction, raw, base64Binary, nullable, hexBinary, bool;

	XMLAttributes copy() throws CloneNotSupportedException {
		return (XMLAttributes) clone();
	}

	/** Empties a variable name (XML PARSE fills it with the name met). */
	public void clear() {
		if (!isFinal())
			identifier.set("");
	}

	public ICobolVar getCount() {
		return count;
	}

	public String getIdentifier() {
		return identifier != null ? identifier.toString().trim() : "";
	}

	public ICobolVar getIdentifierVar() {
		return identifier;
	}

	public String getNamespace() {
		return namespace != null ? namespace.toString().trim() : "";
	}

	public boolean hasExplicitNs() {
		return explicitNs;
	}

	public boolean isAttribute() {
		return attribute;
	}

	public boolean isBase64Binary() {
		return base64Binary;
	}

	public boolean isBoolean() {
		return bool;
	}

	public boolean isCDATA() {
		return this == CDATA;
	}

	/** The name is a literal, not a variable. */
	public boolean isFinal() {
		return identifier == null || identifier.isFinal();
	}

	public boolean isHexBinary() {
		return hexBinary;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isProcessingInstruction() {
		return processingInstruction;
	}

	public boolean isRaw() {
		return raw;
	}

	public void setIdentifier(String id) {
		if (!isFinal())
			identifier.set(id);
	}

	public void setNamespace(String ns) {
		if (namespace != null && !namespace.isFinal())
			namespace.set(ns);
	}
}
