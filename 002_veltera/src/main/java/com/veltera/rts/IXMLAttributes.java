package com.veltera.rts;

/** XML/JSON attributes of a data item (XML GENERATE/PARSE, JSON, HTTP); implemented by types.XMLAttributes. */
public interface IXMLAttributes {
	void clear();

	ICobolVar getCount();

	String getIdentifier();

	ICobolVar getIdentifierVar();

	String getNamespace();

	boolean hasExplicitNs();

	boolean isAttribute();

	boolean isBase64Binary();

	boolean isBoolean();

	boolean isCDATA();

	boolean isFinal();

	boolean isHexBinary();

	boolean isNullable();

	boolean isProcessingInstruction();

	boolean isRaw();

	void setIdentifier(String id);

	void setNamespace(String ns);
}
