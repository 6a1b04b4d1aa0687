/*
 * Maps XML documents onto a tree of ICobolVar items described by their IXMLAttributes, in both
 * directions. Reading runs a namespace-aware SAX parse with this object as handler: startElement
 * matches each tag against the children of the Node on top of varStack and pushes a new Node,
 * characters collects text on the stack top, and endElement pops it and stores the text into the
 * bound variable, optionally after a DOM pass that inlines href='#id' references. Writing walks
 * the same variable tree through scanElement and writeElement, expanding occurrences and sending
 * SAX events to a TransformerHandler bound to the writer chosen by setFileName, setOutputStream or
 * setPrintWriter. In XML-file mode a read also builds an XmlNode tree, which the key methods
 * search and edit and which the next write serializes instead of the variables.
 */
package com.veltera.rts;

import com.veltera.types.CobolNum;
import com.veltera.types.CobolVar;
import com.veltera.types.PicX;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler and writer in one object: during a read the parser calls back into startElement,
 * characters and endElement on this instance, and the read state lives in instance fields
 * (varStack, last, globalNamespaces), of which only varStack and last are reset at the start of
 * each read.
 */
public class XMLStream extends DefaultHandler {

    /**
     * Returned by every read and write method that completes; failures surface as
     * VelteraRuntimeException rather than as a return code.
     */
    static final int XML_SUCCESS = 1;
    static final int XML_BAD_ARGUMENT = -1;

    /**
     * Root variable the document is matched against on read and written from on write; outside
     * file mode the constructor requires it to carry IXMLAttributes.
     */
    protected ICobolVar xmlVar;
    /**
     * Set only in file mode, by the first pushNode while it is still null; later nodes hang below
     * it through parent and children.
     */
    private XmlNode xmlRoot; // root node (progressive DOM)
    /**
     * Destination of the serializer; internalWrite closes it and sets it back to null, so each
     * write needs a fresh destination or falls back to standard output.
     */
    protected PrintWriter out;
    /**
     * Namespace URI to generated prefix, filled by fillNsPrefixTable only for the duration of a
     * qualified write; null means names are written unprefixed.
     */
    private Map<String,String> writeNsPrefixes;

    /**
     * Pre-pass for resolve_references mode: the whole input is parsed into a DOM, every element
     * whose href starts with '#' is replaced by the element carrying the matching id, and the
     * result is serialized back for the SAX pass.
     */
    private static class XMLReferenceResolver {

        private Document document;

        /**
         * Parses eagerly, so the whole document is held in memory; any configuration, parse or I/O
         * failure is rethrown as VelteraRuntimeException.
         */
        XMLReferenceResolver(InputSource is) {
            final DocumentBuilderFactory factory = RtsUtil.newDocumentBuilderFactory();
            try {
                final DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(is);
            } catch (ParserConfigurationException ex) {
                throw (new VelteraRuntimeException(ex));
            } catch (SAXException ex) {
                throw (new VelteraRuntimeException(ex));
            } catch (IOException ex) {
                throw (new VelteraRuntimeException(ex));
            }
        }

        /**
         * Resolves references, then runs an identity Transformer into a byte buffer, so the SAX
         * pass reads bytes and detects their encoding itself.
         */
        InputStream resolveReferencesIS() {
            final Element rootElement = document.getDocumentElement();
            // { 0 } stands for the root element's position; every deeper call appends the index of
            // the child within its parent.
            resolveReferences(rootElement, new int[] { 0 });
            final TransformerFactory transformerFactory =
                SAXTransformerFactory.newInstance();
            try {
                final Transformer transformer =
                    transformerFactory.newTransformer();
                final DOMSource source = new DOMSource(document);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                final StreamResult result =
                    new StreamResult(out);
                transformer.transform(source, result);
                // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray still
                // returns the full output.
                out.close();
                return (new ByteArrayInputStream(out.toByteArray()));
            } catch (IOException ex) {
                throw (new VelteraRuntimeException(ex));
            } catch (TransformerException ex) {
                throw (new VelteraRuntimeException(ex));
            }
        }

        /**
         * Same steps as resolveReferencesIS but keeps the result as characters, for input that was
         * already given as a Reader.
         */
        Reader resolveReferences() {
            final Element rootElement = document.getDocumentElement();
            resolveReferences(rootElement, new int[] { 0 });
            final TransformerFactory transformerFactory =
                SAXTransformerFactory.newInstance();
            try {
                final Transformer transformer =
                    transformerFactory.newTransformer();
                final DOMSource source = new DOMSource(document);

                StringWriter sw = new StringWriter();
                final StreamResult result = new StreamResult(sw);
                transformer.transform(source, result);
                return (new StringReader(sw.toString()));
            } catch (TransformerException ex) {
                throw (new VelteraRuntimeException(ex));
            }
        }

        /**
         * Depth-first walk where idxs is the chain of child indexes from the root to element, its
         * last entry being element's index among its parent's child nodes. getAttribute returns an
         * empty string for a missing attribute, so only a real value starting with '#' triggers
         * the lookup.
         */
        void resolveReferences(Element element, int[] idxs) {
            String href = element.getAttribute("href");
            if (href != null && href.startsWith("#")) {
                href = href.substring(1);
                int[] newIdxs = new int[idxs.length];
                System.arraycopy(idxs, 0, newIdxs, 0, idxs.length);
                // Searches forward from the referencing element's own position: its later siblings
                // first, then the later siblings of each ancestor, each subtree depth first.
                Element elemById =
                    getElementById((Element) element.getParentNode(), href,
                        newIdxs);
                if (elemById != null) {
                    // The id is dropped and a prefix on the target's tag name is stripped by
                    // renaming it into no namespace, so the inlined element reads like an ordinary
                    // child. Example: a target ns2:Item with id='x' becomes a plain Item element.
                    elemById.removeAttribute("id");
                    String tagName = elemById.getTagName();
                    int idx = tagName.indexOf(':');
                    if (idx >= 0) {
                        tagName = tagName.substring(idx + 1);
                        document.renameNode(elemById, null, tagName);
                    }
                    // replaceChild moves the target out of its old place into the referencing
                    // element's slot, so it exists only once; it is then resolved itself, since it
                    // may carry references too.
                    element.getParentNode().replaceChild(elemById, element);
                    resolveReferences(elemById, idxs);
                }
            }
            NodeList childNodes = element.getChildNodes();
            int newIdxs[] = new int[idxs.length + 1];
            System.arraycopy(idxs, 0, newIdxs, 0, idxs.length);
            // Each element child is visited with the path extended by its index i, which counts
            // text and other non-element nodes as well.
            for (int i = 0; i < childNodes.getLength(); ++i) {
                // The last slot is overwritten for each child, so one array serves all iterations;
                // callees build new arrays before they grow or shrink the path.
                newIdxs[idxs.length] = i;
                final org.w3c.dom.Node node = childNodes.item(i);
                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    resolveReferences((Element) node, newIdxs);
                }
            }
        }

        /**
         * Scans element's children after position idxs[last], searching each element child's
         * subtree with the two-argument overload; if none holds the id, the last index is dropped
         * and the search climbs one level. Example: path {0,2,1} first scans the parent from child
         * 2, then the grandparent from child 3, just past the parent's own position 2.
         */
        Element getElementById(Element element, String id, int[] idxs) {
            NodeList nodes = element.getChildNodes();
            final int len = nodes.getLength();
            for (int i = idxs[idxs.length - 1] + 1; i < len; ++i) {
                org.w3c.dom.Node node = nodes.item(i);
                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    Element elem2 =
                        getElementById((Element) node, id);
                    if (elem2 != null) {
                        return (elem2);
                    }
                }
            }
            int[] newIdxs = new int[idxs.length - 1];
            System.arraycopy(idxs, 0, newIdxs, 0, newIdxs.length);
            return (getElementById((Element) element.getParentNode(), id,
                newIdxs));
        }

        /**
         * Pre-order search: element itself first, then its element descendants; returns null when
         * no id matches.
         */
        Element getElementById(Element element, String id) {
            if (id.equals(element.getAttribute("id"))) {
                return (element);
            }
            NodeList nodes = element.getChildNodes();
            final int len = nodes.getLength();
            for (int i = 0; i < len; ++i) {
                org.w3c.dom.Node node = nodes.item(i);
                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    Element elem2 = getElementById((Element) node, id);
                    if (elem2 != null) {
                        return (elem2);
                    }
                }
            }
            return (null);
        }
    }

    /**
     * Element child held back while a SOAP-encoded nested array is written; it is emitted after
     * the current level 3 element closes, as a separate element carrying id=href so the
     * href='#...' put on its parent points to it.
     */
    private class DeferredElement {
        ICobolVar var;
        int[] dim;
        boolean[] flags;
        String href;

        DeferredElement(ICobolVar var, int[] dim, boolean[] flags, String href) {
            this.var = var;
            // dim is copied because scanElement keeps overwriting its index array while it loops
            // over occurrences; by the time write runs, the shared array would hold other indexes.
            if (dim != null) {
                this.dim = new int[dim.length];
                System.arraycopy(dim, 0, this.dim, 0, dim.length);
            }
            this.flags = flags;
            this.href = href;
        }

        void write() throws SAXException {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "", "id", "CDATA", href);
            // Level 5 is neither 1 nor 3, so this write skips the root-only steps and does not
            // start draining deferredElements from inside a deferred write; the null node selects
            // the variable-based writer.
            writeElement(null, var, dim, flags, 5, 0, atts);
        }
    }

    /**
     * Snapshot of SAX attributes by local name and value; SAX guarantees the Attributes object
     * only during the startElement call, so stored nodes need their own copy. A null input gives
     * an empty set.
     */
    private static class Attrs {
        final String names[], values[];

        Attrs(Attributes a) {
            if (a != null) {
                int len = a.getLength();
                names = new String[len];
                values = new String[len];
                for (int i = 0; i < len; ++i) {
                    names[i] = a.getLocalName(i);
                    values[i] = a.getValue(i);
                }
            } else {
                names = values = new String[0];
            }
        }

        int getLength() {
            return (names.length);
        }

        String getLocalName(int i) {
            return (names[i]);
        }

        String getValue(int i) {
            return (values[i]);
        }

        /**
         * Linear search by local name; the first match wins and null means absent.
         */
        String getValue(String n) {
            for (int i = 0; i < names.length; ++i) {
                if (names[i].equals(n)) {
                    return (values[i]);
                }
            }
            return (null);
        }
    }

    /**
     * Element as recorded in an XmlNode's xmlChildren: namespace URI, local name and, where
     * present, its attributes.
     */
    private static class BaseNode {
        final String uri, name;
        Attrs attrs;

        BaseNode(String ns, String ln) {
            this.uri = ns;
            this.name = ln;
        }
    }

    /**
     * Read-side state for one element on varStack, bound to the variable its content is stored
     * into.
     */
    private static class Node extends BaseNode {
        /**
         * Text received while this node is the stack top, including whitespace between its child
         * tags; stored into data at endElement.
         */
        StringBuffer cdata = new StringBuffer();
        final ICobolVar var;
        /**
         * Occurrence indexes used to address var; for an occurs item pushNode gives the node its
         * own array, which startElement bumps in place when the tag repeats.
         */
        final int[] dim;
        /**
         * Attribute children with fixed names, matched by name in startElement; attrCount holds
         * one counter per entry at the same position.
         */
        final Vector<ICobolVar> finalAttr = new Vector<ICobolVar>();
        /**
         * Attribute children whose names are taken from the document: each is cleared in pushNode
         * and claims the first attribute no fixed-name child matched.
         */
        final Vector<ICobolVar> varAttr = new Vector<ICobolVar>();
        /**
         * Element children that an incoming child tag can be matched against.
         */
        final Vector<ICobolVar> next = new Vector<ICobolVar>();
        /**
         * Variable that receives the text content, or null when the element has only structure.
         */
        ICobolVar data;
        final IXMLAttributes xml;
        /**
         * Set once this node's own start tag has been processed, so a further tag is treated as a
         * child, not as this element again.
         */
        boolean elementStarted; // startElemed
        /**
         * Prefixes this element declared through fixed xmlns: attributes; endElement removes them
         * from globalNamespaces.
         */
        Map namespaces = new HashMap();
        /**
         * Per tag name, how many same-named children were already placed under this node in
         * resolve-references mode; dimStr records which occurrence these counts belong to.
         */
        Map<String,int[]> counters = new HashMap<String,int[]>();
        String dimStr = "";
        /**
         * Number of times this element has started; written to the count variable through
         * incrCount.
         */
        int count;
        final Vector<int[]> attrCount = new Vector<int[]>();

        Node(ICobolVar cv, int[] d, String ns, String ln) {
            super (ns, ln);
            this.var = cv;
            this.dim = d;
            this.xml = cv.getIXMLAttributes();
        }

        /**
         * A popped node pushed back for its next occurrence needs a fresh buffer, so the previous
         * occurrence's text does not carry over.
         */
        void clearData() {
            cdata = new StringBuffer();
        }
    }

    /**
     * File-mode node that also keeps document structure: the tags seen below it, its place in the
     * tree, and the edited content the key methods build for the next write.
     */
    private static class XmlNode extends Node {
        /**
         * Every start tag processed while this node was the stack top, in document order, with
         * their attributes; readKey steps through this list.
         */
        Vector<BaseNode> xmlChildren = new Vector<BaseNode>();
        XmlNode parent;
        /**
         * Nodes pushed while this one was on top, linked in pushNode; findNode searches this tree.
         */
        final Vector<XmlNode> children = new Vector<XmlNode>();
        /**
         * Replacement children built by writeKey, rewriteKey and deleteKey; while null the
         * node-based writer writes the variable's own text instead of children.
         */
        Vector<XmlNode> newChildren;
        /**
         * Attributes to write for this node; while null, only the root falls back to the
         * attributes read in.
         */
        Vector<ICobolVar> newAttr;

        XmlNode(String ns, String ln) {
            super(null, null, ns, ln);
        }

        XmlNode(ICobolVar cv, int[] d, String ns, String ln) {
            super (cv,d, ns, ln);
        }
    }

    /**
     * These defaults are overwritten by readConfiguration at the start of every read and write.
     */
    protected boolean omitEmptyElements = true;
    protected boolean initializeOnRead;
    protected boolean rtrim;
    protected boolean resolveRefs;
    /**
     * Counter shared by generated nsN attribute prefixes and itemIdN reference ids; it is never
     * reset, so numbers keep growing across writes with the same instance.
     */
    private int prog;
    /**
     * Prefix to namespace URI for xmlns: declarations in scope; the tagcmp overloads use it to
     * split a prefixed identifier into URI and local name.
     */
    private Map<String,String> globalNamespaces = new HashMap<String,String>();
    /**
     * SOAP array children waiting to be written after the current level 3 element.
     */
    private List<DeferredElement> deferredElements =new ArrayList<DeferredElement>();
    /**
     * One Node per open element; null before the first read, which isOk relies on.
     */
    protected Stack<Node> varStack;
    /**
     * Lets a start tag that repeats the tag just closed reuse the same node for its next
     * occurrence; cleared by every startElement.
     */
    private Node last; // last closed tag stacked
    /**
     * SAX serializer created by createTransformerHandler and bound to out.
     */
    private TransformerHandler hd;
    /**
     * Collected by setOutputProperty and applied only when the serializer is created, so they must
     * be set before the destination.
     */
    private Properties outputProperties;
    private boolean mtomEnabled;
    /**
     * Attachment id to variable: the writer registers binary items here and the reader looks up
     * cid: references in it; shared through getMtomItems and setMtomItems.
     */
    private Map<String,ICobolVar> mtomItems = new HashMap<String,ICobolVar>();
    /**
     * Taken from the first xsi:schemaLocation or xsi:noNamespaceSchemaLocation met during a
     * file-mode read while still null, or set directly; written back on the root by file-mode
     * writes.
     */
    private String schemaLocation;
    /**
     * One-shot flag armed by internalWrite and cleared by the first element written, so only the
     * root gets the xsi attributes.
     */
    private boolean writeSchemaLocation;
    /**
     * Requests indented output, that is line breaks between elements, when
     * .xmlstream.indent_number is not configured.
     */
    private boolean addLineFeed;
    /**
     * XML-file mode: keeps the XmlNode tree for key access, keeps empty elements, trims values and
     * writes no XML declaration.
     */
    private final boolean isInXmlFile;
    /**
     * Cursor for readKey: the node being stepped through, the 1-based position of the next item,
     * and whether the items are attributes or child tags.
     */
    private XmlNode startNode;
    private int startNodeIndex = 1;
    private boolean startNodeAttr;

    public XMLStream(ICobolVar v) {
        this(v, false, false);
    }

    public XMLStream(CobolVar v) {
        this((ICobolVar)v, false, false);
    }

    public XMLStream(CobolVar v, boolean xmlFile, boolean addLineFeed) {
        this((ICobolVar)v, xmlFile, addLineFeed);
    }

    /**
     * Outside XML-file mode the variable must exist and carry XML attributes; the exception
     * message is its name, or the word null when it is missing.
     */
    public XMLStream(ICobolVar v, boolean xmlFile, boolean addLineFeed) {
        if (!xmlFile && (v == null || v.getIXMLAttributes() == null)) {
            throw (new IllegalArgumentException(v == null ? "null" : v.getName()));
        }
        this.xmlVar = v;
        this.isInXmlFile = xmlFile;
        this.addLineFeed = addLineFeed;
    }

    public final int readFromFile(String fn) {
        return (read(fn, null));
    }

    public final int readFromFile(String fn, String encoding) {
        return (read(fn, encoding));
    }

    public final int read(String fn) {
        return (read(fn, null));
    }

    /**
     * The file name is trimmed before opening and null reads standard input; a missing file
     * becomes runtime error 130.
     */
    public final int read(String fn, String encoding) {
        InputStream in;
        if (fn != null) {
            try {
                in = new java.io.FileInputStream(fn.trim());
            } catch (FileNotFoundException e) {
                throw (new VelteraRuntimeException(130, e.getMessage()));
            }
        } else {
            in = System.in;
        }
        return (readFromStream(in, encoding));
    }

    public final int readFromString(String s) {
        return (read(new StringReader(s)));
    }

    public final int readFromString(String s, String encoding) {
        // A String already holds characters, so the encoding argument plays no part here.
        return (read(new StringReader(s)));
    }

    public final int readFromStream(InputStream in) {
        return (readFromStream(in, null));
    }

    /**
     * With an encoding the bytes are decoded by that charset, and an unknown name makes
     * Charset.forName throw; without one the SAX parser gets raw bytes and picks the encoding from
     * the XML declaration or byte order mark.
     */
    public final int readFromStream(InputStream in, String encoding) {
        if (encoding != null) {
            return (read(new InputStreamReader(in, Charset.forName(encoding))));
        } else {
            return (read(in));
        }
    }

    /**
     * True only after a read left the stack balanced: the root node pushed before parsing is
     * popped by the root's end tag. False before any read, since varStack is still null.
     */
    public boolean isOk() {
        return varStack != null && varStack.isEmpty();
    }

    /**
     * Order matters: configuration comes first because it decides whether references are resolved;
     * the optional resolver consumes the whole stream before the SAX pass; the root node is pushed
     * before parsing so the first start tag is matched against xmlVar.
     */
    protected int read(InputStream in) {
        readConfiguration();
        InputStream in2 = null;
        if (resolveRefs) {
            XMLReferenceResolver resolver =
                new XMLReferenceResolver(new InputSource(in));
            in2 = resolver.resolveReferencesIS();
            in = in2;
        }
        if (initializeOnRead) {
            xmlVar.initialize(null, null, true);
        }
        // A node left in last by a previous document would otherwise be pushed back when the new
        // root tag has the same name.
        last = null;
        varStack = new Stack<Node>();
        pushNode(xmlVar, null, null);
        SAXParserFactory factory = RtsUtil.newSAXParserFactory();
        // Namespace awareness is required because the tagcmp overloads compare the uri and
        // localName arguments, which a parser without it leaves empty.
        factory.setNamespaceAware(true);
        try {
            SAXParser saxParser;
            saxParser = factory.newSAXParser();
            InputSource is = new InputSource(in);
            saxParser.parse(is, this);
            // Only the in-memory stream made by the resolver is closed here.
            if (in2 != null) {
                in2.close();
            }
        } catch (IOException ex) {
            throw (new VelteraRuntimeException(ex));
        } catch (ParserConfigurationException ex) {
            throw (new VelteraRuntimeException(ex));
        } catch (SAXException ex) {
            // An exception wrapped inside a SAXException, for example by the handler, is unwrapped
            // so callers see the underlying cause.
            if (ex.getException() != null) {
                throw (new VelteraRuntimeException(ex.getException()));
            } else {
                throw (new VelteraRuntimeException(ex));
            }
        }
        return (XML_SUCCESS);
    }

    /**
     * Same sequence as the InputStream variant for character input; the resolver then works on
     * text rather than bytes.
     */
    protected int read(Reader in) {
        readConfiguration();
        Reader in2 = null;
        if (resolveRefs) {
            XMLReferenceResolver resolver = new XMLReferenceResolver(new InputSource(in));
            in2 = resolver.resolveReferences();
            in = in2;
        }
        if (initializeOnRead) {
            xmlVar.initialize(null, null, true);
        }
        last = null;
        varStack = new Stack<Node>();
        pushNode(xmlVar, null, null);
        SAXParserFactory factory = RtsUtil.newSAXParserFactory();
        factory.setNamespaceAware(true);
        try {
            SAXParser saxParser;
            saxParser = factory.newSAXParser();
            InputSource is = new InputSource(in);
            saxParser.parse(is, this);
            if (in2 != null) {
                in2.close();
            }
        } catch (IOException ex) {
            throw (new VelteraRuntimeException(ex));
        } catch (ParserConfigurationException ex) {
            throw (new VelteraRuntimeException(ex));
        } catch (SAXException ex) {
            if (ex.getException() != null) {
                throw (new VelteraRuntimeException(ex.getException()));
            } else {
                throw (new VelteraRuntimeException(ex));
            }
        }
        return (XML_SUCCESS);
    }

    /**
     * Compares a variable's XML name with attribute idx. An identifier whose prefix is declared in
     * globalNamespaces is split into that URI and its local part; local names compare ignoring
     * case, URIs exactly. Example: identifier xsi:type with xsi mapped to the XMLSchema-instance
     * URI matches attribute type in that namespace; with xsi undeclared the whole text xsi:type is
     * compared and fails.
     */
    private boolean tagcmp(IXMLAttributes c1, Attributes c2, int idx) {
        String u1 = c1.getNamespace();
        String n1 = c1.getIdentifier();
        String u2 = c2.getURI(idx);
        String n2 = c2.getLocalName(idx);
        String utmp;
        final int i = n1.indexOf(':');
        if (i >= 0) {
            utmp = globalNamespaces.get(n1.substring(0, i));
            if (utmp != null) {
                u1 = utmp;
                n1 = n1.substring(i + 1);
            }
        }
        return (n1.equalsIgnoreCase(n2) && u1.equals(u2));
    }

    /**
     * Same comparison for an incoming tag against a Node's stored name and URI.
     */
    private boolean tagcmp(String uri, String localName, Node n) {
        String n1 = n.name;
        String u1 = n.uri;
        String utmp;
        int idx = n1.indexOf(':');
        if (idx >= 0) {
            utmp = globalNamespaces.get(n1.substring(0, idx));
            if (utmp != null) {
                u1 = utmp;
                n1 = n1.substring(idx + 1);
            }
        }
        return (localName.equalsIgnoreCase(n1) && uri.equals(u1));
    }

    /**
     * Same comparison for an incoming tag against a variable's XML attributes.
     */
    private boolean tagcmp(String uri, String localName, IXMLAttributes c) {
        String n1 = c.getIdentifier();
        String u1 = c.getNamespace();
        String utmp;
        int idx = n1.indexOf(':');
        if (idx >= 0) {
            utmp = globalNamespaces.get(n1.substring(0, idx));
            if (utmp != null) {
                u1 = utmp;
                n1 = n1.substring(idx + 1);
            }
        }
        return (localName.equalsIgnoreCase(n1) && uri.equals(u1));
    }

    /**
     * Creates the read node for var and sorts its children into attribute, element and text roles;
     * a var without element attributes pushes nothing, leaving the parent on top.
     */
    protected void pushNode(ICobolVar var, int[] dim, Attributes attrs) {
        Node n;
        IXMLAttributes xml0 = var.getIXMLAttributes();
        Enumeration chldrn = var.getChildren();
        int[] nDim;
        // An occurs item gets an index array one level deeper than the one passed in, starting at
        // occurrence 1. Example: parent dim {2} and a two-level var give {2,1}; no dim at all
        // gives {1}; equal lengths keep the caller's array.
        if ((nDim = var.getDimensions()) != null) {
            if (dim == null) {
                dim = new int[] { 1 };
            } else if (dim.length != nDim.length) {
                nDim = new int[nDim.length]; // not the item's own array
                for (int i = 0; i < dim.length; ++i) {
                    nDim[i] = dim[i];
                }
                nDim[dim.length] = 1; // may be variable
                dim = nDim;
            }
        }
        if (xml0 == null || xml0.isCDATA() || xml0.isProcessingInstruction() || xml0.isAttribute()) {
            // something is wrong in schema 
        } else {
            n = newNode(var, dim, xml0.getNamespace(), xml0.getIdentifier());
            if (attrs != null) {
                n.attrs = new Attrs(attrs);
            }
            if (chldrn.hasMoreElements()) {
                chldrn = var.getChildren();
                while (chldrn.hasMoreElements()) {
                    ICobolVar view;
                    IXMLAttributes xmlA;
                    view = (ICobolVar) chldrn.nextElement();
                    if ((xmlA = view.getIXMLAttributes()) != null
                            && !xmlA.isCDATA() && !xmlA.isProcessingInstruction()) {
                        if (xmlA.isAttribute()) {
                            if (xmlA.isFinal()) {
                                // xmlns attrs
                                String id = xmlA.getIdentifier();
                                // A fixed xmlns:p attribute declares prefix p with the attribute's
                                // current value, both globally for tag matching and on the node so
                                // endElement can undo it.
                                if (id.startsWith("xmlns:")) {
                                    id = id.substring(6);
                                    String attr = view.toStringNoGui();
                                    globalNamespaces.put(id, attr);
                                    n.namespaces.put(id, attr);
                                }
                                n.finalAttr.addElement(view);
                                n.attrCount.addElement(new int[1]);
                            } else {
                                // Cleared before the read; startElement hands an unmatched
                                // attribute only to a varAttr whose identifier is empty.
                                xmlA.clear();
                                n.varAttr.addElement(view);
                            }
                        } else {
                            n.next.addElement(view);
                        }
                    } else {
                        // The first child without element attributes holds the text, except the
                        // child that stores the name of a variably named element.
                        if (n.data == null) {
                            if (xml0.isFinal() || view != xml0.getIdentifierVar()) {
                                n.data = view;
                            }
                        }
                    }
                }
            } else {
                // A leaf receives the text itself.
                if (n.data == null) {
                    n.data = var;
                }
            }
            // In file mode the node is also linked under the current stack top, forming the tree
            // that findNode and the key methods use; the very first node becomes xmlRoot.
            if (isInXmlFile) {
                XmlNode xn = (XmlNode) n;
                if (xmlRoot == null) {
                    xmlRoot = xn;
                } else if (!varStack.isEmpty()) {
                    XmlNode par = (XmlNode) varStack.peek();
                    par.children.addElement(xn);
                    xn.parent = par;
                }
            }
            varStack.push(n);
        }
    }

    private void set(ICobolVar var, int[] dim, String val) {
        set(var, dim, val, null);
    }

    /**
     * flags follows getFlags: [raw, base64Binary, hexBinary, boolean]. The binary and boolean
     * cases convert the text; raw and untyped values take the default path.
     */
    private void set(ICobolVar var, int[] dim, String val, boolean[] flags) {
        // getVar returns null for an out-of-range occurrence, and the value is then dropped.
        ICobolVar cv = getVar(var, dim);
        if (cv == null) return;
        boolean setDefault = false;
        if (flags != null) {
            if (flags[1]) { // base64binary
                // A null decode result leaves the variable unchanged.
                byte[] b = Base64.decode(val.getBytes());
                if (b != null) {
                    cv.set(b);
                }
            } else if (flags[2]) { // hexbinary
                cv.set(RtsUtil.hexToBytes(val));
            } else if (flags[3]) { // boolean
                // parseBoolean accepts only the word true, in any case; a numeric target gets 1 or
                // 0, any other gets the text true or false. Example: TRUE stores 1 in a numeric
                // item, while 1 stores 0.
                boolean b = Boolean.parseBoolean(val);
                if (cv instanceof INumericVar) {
                    cv.set(b ? 1 : 0);
                } else {
                    cv.set("" + b);
                }
            } else {
                setDefault = true;
            }
        } else {
            setDefault = true;
        }
        if (setDefault) {
            // Numeric edited items are parsed as a number honouring the item's decimal-comma
            // setting; if parsing flags an error the raw text is stored instead.
            if (cv instanceof IPicNumEdit) {
                boolean[] e = new boolean[1];
                cv.set(CobolNum.valueOf(val, cv.isDecimalPointComma(), e));
                if (e[0]) {
                    cv.set(val);
                }
            } else {
                cv.set(val);
            }
        }
    }

    /**
     * Resolves the occurrence at dim. Error number 1 from intIAt is printed as an XMLOutOfBound
     * line listing the indexes and swallowed, returning null; any other error propagates.
     */
    private ICobolVar getVar(ICobolVar var, int[] dim) {
        ICobolVar cv = null;
        if (dim == null) {
            cv = var;
        } else {
            try {
                cv = var.intIAt(dim);
            } catch (VelteraRuntimeException ex) {
                if (ex.getErrNum() == 1) {
                    System.out.print("XMLOutOfBound " + var.getName() + "[");
                    for (int i = 0; i < dim.length; ++i) {
                        System.out.print("" + dim[i] + " ");
                    }
                    System.out.println("]");
                } else {
                    throw (ex);
                }
            }
        }
        return (cv);
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Dispatches each start tag one of three ways using the stack top n: the tag repeats the node
     * just closed (its next occurrence); n is already started or named differently while its name
     * is fixed (the tag is a child, so a child node is pushed and the tag dispatched again);
     * otherwise the tag is n's own and its attributes, name and count are recorded. Re-dispatching
     * lets one tag descend through several levels before it settles.
     */
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // In file mode the first xsi schema location met is kept so a later write can reproduce
        // it.
        if (isInXmlFile && schemaLocation == null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                if ((("schemaLocation".equals(attributes.getLocalName(i)) ||
                      "noNamespaceSchemaLocation".equals(attributes.
                        getLocalName(i))) &&
                     "http://www.w3.org/2001/XMLSchema-instance".equals(attributes.
                        getURI(i)))) {
                    this.schemaLocation = attributes.getValue(i);
                    break;
                }
            }
        }
        // The stack is empty once the root has been closed, or when xmlVar gave no node to push.
        if (varStack.isEmpty()) {
            throw (new SAXException("Empty stack on start element " + qName));
        }
        Node n = varStack.peek();
        // Every pass, including the recursive ones after a push, records the tag in the top node's
        // xmlChildren; a top without attributes yet adopts these as its own, otherwise they stay
        // on the recorded entry.
        if (isInXmlFile) {
            Attrs attrs = new Attrs(attributes);
            BaseNode xn = new BaseNode(uri, localName);
            if (n.attrs != null) {
                xn.attrs = attrs;
            } else {
                n.attrs = attrs;
            }
            ((XmlNode) n).xmlChildren.addElement(xn);
        }
        // A tag equal to the one just closed is its next occurrence, so the popped node goes back
        // on the stack.
        if (last != null && tagcmp(uri, localName, last)) {
            varStack.push(last);
            final ICobolVar lvp = last.var.getIParent();
            // The dimension arrays are compared by reference: an item whose array differs from its
            // parent's has its own occurs level, so its last index is bumped, its text cleared,
            // and the tag dispatched again as the node's own start. Example: dim {1} becomes {2}
            // for the second item tag.
            if (lvp != null && last.var.getDimensions() != lvp.getDimensions()) {
                last.clearData();
                last.dim[last.dim.length - 1]++;
                last.elementStarted = false;
                last = null; //done
                startElement(uri, localName, qName, attributes);
            }
        } else if ((n.elementStarted || !tagcmp(uri, localName, n)) && n.xml.isFinal()) {
            // In resolve-references mode children are tried front to back and same-named
            // non-occurs children are chosen in turn, so the nth such tag under one occurrence
            // fills the nth matching child.
            if (resolveRefs) {
                Map<String,int[]> counters = new HashMap<String,int[]>();
                String dimStr = "";
                // dimStr identifies the current occurrence of n, e.g. {2,1} gives '2 1 '; a change
                // resets the per-occurrence counters.
                if (n.dim != null) {
                    for (int j = 0; j < n.dim.length; ++j) {
                        dimStr += n.dim[j] + " ";
                    }
                }
                int i;
                ICobolVar child;
                IXMLAttributes xmlA;
                for (i = 0; i < n.next.size(); ++i) {
                    child = n.next.elementAt(i);
                    xmlA = child.getIXMLAttributes();
                    if (tagcmp(uri, localName, xmlA) || !xmlA.isFinal()) {
                        // An occurs child absorbs every repetition itself, so it is taken at once.
                        if (isOccurs(child)) {
                            // set to go on from here
                            pushChildNode(localName, qName, n, uri,
                                attributes, xmlA, child);
                            break;
                        } else {
                            if (!dimStr.equals(n.dimStr)) {
                                n.counters.clear();
                                n.dimStr = dimStr;
                            }
                            // c1 counts matching candidates skipped in this scan, c2 how many tags
                            // of this name n already received. Example: two children named item;
                            // the first item tag takes the first child (c1=c2=0) and sets c2 to 1;
                            // the second skips the first child (c1 becomes 1) and takes the
                            // second.
                            int[] c1 = counters.get(localName);
                            if (c1 == null) {
                                counters.put(localName, c1 = new int[1]);
                            }
                            int[] c2 = n.counters.get(localName);
                            if (c2 == null) {
                                n.counters.put(localName, c2 = new int[1]);
                            }
                            if (c1[0] == c2[0]) {
                                // set to go on from here
                                pushChildNode(localName, qName, n, uri,
                                    attributes, xmlA, child);
                                ++c2[0];
                                break;
                            } else {
                                ++c1[0];
                            }
                        }
                    }
                }
                // No child fits: a throwaway PicX named after the tag is pushed so the element and
                // its subtree are consumed without touching program data, then the tag is
                // dispatched again.
                if (i >= n.next.size()) {
                    PicX x = new PicX("");
                    x.setIdentifier(new PicX(localName), false);
                    x.setNamespace(new PicX(uri), false);
                    pushNode(x, null, attributes);
                    startElement(uri, localName, qName, attributes);
                }
            } else {
                int i;
                ICobolVar child;
                IXMLAttributes xmlA;
                // Without reference resolution the search runs from the last child backward, so a
                // later candidate wins; a child whose name is not fixed accepts any tag.
                for (i = n.next.size() - 1; i >= 0; --i) {
                    child = n.next.elementAt(i);
                    xmlA = child.getIXMLAttributes();
                    if (tagcmp(uri, localName, xmlA) || !xmlA.isFinal()) {
                        pushChildNode(localName, qName, n, uri,
                            attributes, xmlA, child);
                        break;
                    }
                }
                if (i < 0) { // not found
                    PicX x = new PicX("");
                    x.setIdentifier(new PicX(localName), false);
                    x.setNamespace(new PicX(uri), false);
                    pushNode(x, null, attributes);
                    startElement(uri, localName, qName, attributes);
                }
            }
        } else { // move to next/father
            // The tag is n's own start: each attribute goes to the fixed-name attribute child of
            // that name, with its occurrence counted, else to the first still-unnamed variable
            // attribute.
            for (int i = 0; i < attributes.getLength(); ++i) {
                ICobolVar child;
                IXMLAttributes xmlA;
                int j;
                for (j = 0; j < n.finalAttr.size(); ++j) {
                    child = n.finalAttr.elementAt(j);
                    xmlA = child.getIXMLAttributes();
                    if (tagcmp(xmlA, attributes, i)) {
                        set(child, n.dim, attributes.getValue(i));
                        int[] ac = n.attrCount.elementAt(j);
                        ac[0] = incrCount(xmlA, n.dim, ac[0]);
                        break;
                    }
                }
                if (j >= n.finalAttr.size()) {
                    // not found amongst final ones
                    for (j = 0; j < n.varAttr.size(); ++j) {
                        child = n.varAttr.elementAt(j);
                        xmlA = child.getIXMLAttributes();
                        if (xmlA.getIdentifier().length() == 0) {
                            // take the first one
                            xmlA.setIdentifier(attributes.getLocalName(i));
                            // The value goes to the first child that is not the name holder, or to
                            // the attribute variable itself when it has no such child.
                            boolean found = false;
                            Enumeration en = child.getChildren();
                            while (en.hasMoreElements()) {
                                ICobolVar child0 = (ICobolVar) en.nextElement();
                                if (child0 != xmlA.getIdentifierVar()) {
                                    set(child0, n.dim,
                                        attributes.getValue(i));
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                set(child, n.dim, attributes.getValue(i));
                            }
                            break;
                        }
                    }
                }
            }
            // An element whose name comes from the document takes the tag's name and URI, and its
            // first element child is pushed straight away with no attributes.
            if (!n.xml.isFinal()) {
                n.xml.setIdentifier(localName);
                n.xml.setNamespace(uri);
                if (n.next.size() > 0) {
                    pushNode(n.next.elementAt(0), n.dim, null);
                }
            }
            // The occurrence count is written to the count variable, if any, indexed by the
            // enclosing occurrence.
            n.count = incrCount(n.xml, n.dim, n.count);
            n.elementStarted = true;
        }
        // Any start tag ends the chance to reuse the node closed just before it.
        last = null;
    }

    /**
     * Names a variably named child after the tag, pushes it at the parent's indexes with the tag's
     * attributes, and dispatches again so the child's own branch records them.
     */
    private void pushChildNode(String localName, String qName, Node n,
                               String uri, Attributes attributes,
                               IXMLAttributes xmlA, ICobolVar child) throws
        SAXException {
        if (!xmlA.isFinal()) {
            xmlA.setIdentifier(localName);
            xmlA.setNamespace(uri);
        }
        pushNode(child, n.dim, attributes);
        startElement(uri, localName, qName, attributes);
    }

    /**
     * SAX may deliver one text run in several calls, and appending keeps it whole; whitespace
     * between child tags lands in the parent's buffer too.
     */
    public void characters(char[] ch, int start, int length) throws
        SAXException {
        if (varStack.isEmpty()) {
            throw (new SAXException("Empty stack on characters, last=" + last));
        }
        Node n = varStack.peek();
        n.cdata.append(ch, start, length);
    }

    /**
     * True when var opens its own occurs level: it has dimensions and its parent is missing, has
     * none, or has fewer. Example: a parent with one dimension and a var with two gives true;
     * equal counts give false.
     */
    private boolean isOccurs(ICobolVar var) {
        final int[] dim = var.getDimensions();
        if (dim != null) {
            int[] pdim;
            final ICobolVar par = var.getIParent();
            if (par != null) {
                pdim = par.getDimensions();
            } else {
                pdim = null;
            }
            if (pdim != null) {
                return (pdim.length < dim.length);
            } else {
                return (true);
            }
        } else {
            return (false);
        }
    }

    /**
     * Pops the node, drops the namespace prefixes it declared, handles an MTOM include, then
     * stores the gathered text into the node's data variable.
     */
    public void endElement(String uri, String localName, String qName) throws
        SAXException {
        ICobolVar cv;
        String href;
        if (varStack.isEmpty()) {
            throw (new SAXException("Empty stack on end element " + qName));
        }
        Node n = varStack.pop();
        Iterator it;
        it = n.namespaces.keySet().iterator();
        while (it.hasNext()) {
            globalNamespaces.remove(it.next());
        }
        // An xop:Include with href cid:key inside a base64 or hex element is replaced by the bytes
        // of the attachment variable registered under key. pn.data is cleared so the enclosing
        // element's own end tag does not overwrite the bytes with its empty text, and the return
        // skips setting last.
        if (mtomEnabled && mtomItems != null
                && "Include".equals(localName)
                && "http://www.w3.org/2004/08/xop/include".equals(uri)
                && n.attrs != null) {
            href = n.attrs.getValue("href");
            if (href != null && href.startsWith("cid:")) {
                cv = mtomItems.get(href.substring(4));
                if (cv != null && !varStack.isEmpty()) {
                    boolean[] flags = null;
                    Node pn = varStack.peek();
                    if (pn.xml != null) {
                        flags = getFlags(pn.xml);
                    }
                    if (flags != null && (flags[1] || flags[2])
                            && pn.data != null) {
                        ICobolVar data = getVar(pn.data, pn.dim);
                        if (data != null) {
                          data.set(cv.getBytes());
                          pn.data = null;
                          return;
                        }
                    }
                }
            }
        }
        // Outside resolve-references mode every closed node may be reused for a repeated tag; with
        // it, only occurs items are, so same-named non-occurs tags go through the counter matching
        // instead.
        if (!resolveRefs || isOccurs(n.var)) {
            last = n;
        }
        // Flags come from the node's own attributes so typed content such as base64, hex or
        // boolean is decoded.
        if (n.data != null) {
            boolean[] flags = null;
            if (n.xml != null) {
                flags = getFlags(n.xml);
            }
            set(n.data, n.dim, n.cdata.toString(), flags);
        }
    }

    /**
     * Keys and values are trimmed; the properties reach the serializer only when it is next
     * created by setFileName, setOutputStream or setPrintWriter.
     */
    public void setOutputProperty(String key, String value) {
        if (outputProperties == null) {
            outputProperties = new Properties();
        }
        outputProperties.setProperty(key.trim(), value.trim());
    }

    public void setPrintWriter(PrintWriter pw) {
        out = pw;
        createTransformerHandler();
    }

    public final void setOutputStream(OutputStream os) {
        setOutputStream(os, null);
    }

    /**
     * Without an encoding the PrintWriter uses the platform default charset.
     */
    public void setOutputStream(OutputStream os, String encoding) {
        PrintWriter pw;
        if (encoding != null) {
            pw = new PrintWriter(new OutputStreamWriter(os, Charset.forName(
                encoding)));
        } else {
            pw = new PrintWriter(os);
        }
        setPrintWriter(pw);
    }

    public final void setFileName(String fn) {
        setFileName(fn, null);
    }

    /**
     * A null name writes to standard output through a wrapper whose close only flushes. Error 130
     * reports a file that cannot be opened, 133 any other I/O error such as an unsupported
     * encoding.
     */
    public void setFileName(String fn, String encoding) {
        if (fn != null) {
            try {
                if (encoding != null) {
                    out = new PrintWriter(fn.trim(), encoding);
                } else {
                    out = new PrintWriter(fn.trim());
                }
            } catch (FileNotFoundException e) {
                throw (new VelteraRuntimeException(130, e.getMessage()));
            } catch (IOException ioe) {
                throw (new VelteraRuntimeException(133, ioe.getMessage()));
            }
        } else {
            out = systemOut();
        }
        createTransformerHandler();
    }

    /** System.out to write to: closing the writer flushes it, System.out stays open. */
    static PrintWriter systemOut() {
        return new PrintWriter(System.out) { public void close() { flush(); } };
    }

    /**
     * Builds a fresh serializer bound to the current out, so out must be set first.
     */
    private void createTransformerHandler() {
        SAXTransformerFactory tf = (SAXTransformerFactory)
            SAXTransformerFactory.newInstance();
        try {
            // indent_number of 0 or more sets the factory's indent amount and turns indentation
            // on; addLineFeed alone turns indentation on without setting an amount. A factory that
            // rejects the attribute only gets a message on standard error.
            int indentNumber = Config.getProperty(
                ".xmlstream.indent_number", -1);
            if (indentNumber >= 0) {
                try {
                    tf.setAttribute("indent-number",
                        String.valueOf(indentNumber));
                } catch (IllegalArgumentException ex) {
                    System.err.println(ex);
                }
            } else if (addLineFeed) {
                indentNumber = 0;
            }
            hd = tf.newTransformerHandler();
            final Transformer serializer = hd.getTransformer();
            if (indentNumber >= 0) {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            }
            // User properties are applied after INDENT so they can override it.
            if (outputProperties != null) {
                serializer.setOutputProperties(outputProperties);
            }
            // Set last, so file mode never writes an XML declaration whatever the user properties
            // say.
            if (isInXmlFile) {
                serializer.setOutputProperty(
                        OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            StreamResult streamResult = new StreamResult(out);
            hd.setResult(streamResult);
        } catch (TransformerConfigurationException e) {
            throw (new VelteraRuntimeException(e));
        }
    }

    public TransformerHandler getTransformerHandler() {
        return (hd);
    }

    /**
     * Opens standard output on first use when no destination was set.
     */
    public PrintWriter getPrintWriter() {
        if (out == null) {
            setFileName(null); // System.out stays open
        }
        return (out);
    }

    public final int write(String fn) {
        return (write(fn, false, null));
    }

    public final int write(String fn, String encoding) {
        return (write(fn, false, encoding));
    }

    /**
     * Opens the destination, null meaning standard output, and writes at once; qualified names use
     * generated nsN prefixes.
     */
    public int write(String fn, boolean writeQualifiedTagNames, 
    	String encoding) {
        setFileName(fn, encoding);
        return (internalWrite(writeQualifiedTagNames));
    }

    public final int writeToFile(String fn) {
        return (write(fn, false, null));
    }

    public final int writeToFile(String fn, String encoding) {
        return (write(fn, false, encoding));
    }

    public final int writeToFile(String fn, boolean writeQualifiedTagNames) {
        return (write(fn, writeQualifiedTagNames, null));
    }

    public final int writeToFile(String fn, boolean writeQualifiedTagNames, 
                                 String encoding) {
        return (write(fn, writeQualifiedTagNames, encoding));
    }

    public final int writeToStream(OutputStream os) {
        return (writeToStream(os, false, null));
    }

    public final int writeToStream(OutputStream os,
                                   boolean writeQualifiedTagNames) {
        return (writeToStream(os, writeQualifiedTagNames, null));
    }

    public int writeToStream(OutputStream os,
                             boolean writeQualifiedTagNames, 
                             String encoding) {
        setOutputStream(os, encoding);
        return (internalWrite(writeQualifiedTagNames));
    }

    public final int writeToPrintWriter(PrintWriter pw) {
        return (writeToPrintWriter(pw, false));
    }

    public final int writeToPrintWriter(PrintWriter pw, 
                                        boolean writeQualifiedTagNames) {
        setPrintWriter(pw);
        return (internalWrite(writeQualifiedTagNames));
    }

    public final int writeToStringBuffer(StringBuffer s) {
        return (writeToStringBuffer(s, false));
    }

    /**
     * internalWrite closes the PrintWriter, which flushes it, before the collected text is
     * appended to s.
     */
    public int writeToStringBuffer(StringBuffer s, 
                                   boolean writeQualifiedTagNames) {
        StringWriter sw = new StringWriter();
        final int rc = writeToPrintWriter(new PrintWriter(sw), 
        	writeQualifiedTagNames);
        s.append(sw.toString());
        return (rc);
    }

    /**
     * File mode always keeps empty elements and right-trims values, whatever the properties say;
     * resolve_references, MTOM and initialize_on_read come from configuration alone.
     */
    protected void readConfiguration() {
        omitEmptyElements = !isInXmlFile
            && Config.getProperty(".xmlstream.omit_empty_elements", true);
        rtrim = isInXmlFile || Config.getProperty(".xmlstream.rtrim", false);
        resolveRefs =
            Config.getProperty(".xmlstream.resolve_references", false);
        mtomEnabled =
            Config.getProperty("veltera.http.mtom_enabled", false);
        initializeOnRead = Config.getProperty(
            ".xmlstream.initialize_on_read", false);
    }

    public final int write() {
        return (internalWrite(false));
    }

    public final int writeQualified() {
        return (internalWrite(true));
    }

    /**
     * Writes xmlVar, or in file mode the tree rooted at xmlRoot, then closes and forgets the
     * writer even on failure, so each write needs a new destination or falls back to standard
     * output.
     */
    protected int internalWrite(boolean writeQualifiedTagNames) {
        try {
            if (isInXmlFile) {
                // Arms the one-shot flag so the root element gets the xsi schema location
                // attribute.
                if (schemaLocation != null) {
                    writeSchemaLocation = true;
                }
            }
            // The prefix table must exist before the first element, because the root declares all
            // of its prefixes.
            if (writeQualifiedTagNames) {
                writeNsPrefixes = new LinkedHashMap();
                fillNsPrefixTable(xmlVar);
            }
            readConfiguration();
            if (out == null) {
                setFileName(null); // System.out stays open
            }
            try {
                hd.startDocument();
                // Starts at level 1 with no indexes and no inherited flags; xmlRoot is null
                // outside file mode, which selects the variable-based path.
                scanElement(xmlRoot, xmlVar, null, null, 1, 0);
                hd.endDocument();
            } catch (SAXException ex) {
                throw (new VelteraRuntimeException(ex));
            }
        } finally {
            // Cleared even on failure so a later unqualified write is not prefixed.
            writeNsPrefixes = null;
            if (out != null) {
                out.close();
            }
            out = null;
        }
        return (XML_SUCCESS);
    }

    /**
     * Pre-order walk that gives each new element namespace the next prefix in order of first
     * appearance; attribute namespaces are skipped. Example: a root in U1 with a child in U2 gives
     * U1 as ns1 and U2 as ns2, and the LinkedHashMap keeps that order for the root's declarations.
     */
    private void fillNsPrefixTable(ICobolVar cv) {
        IXMLAttributes attrs;
        String namespace;
        if ((attrs = cv.getIXMLAttributes()) != null && !attrs.isAttribute()
                && (namespace = attrs.getNamespace()) != null && namespace.length() > 0
                && writeNsPrefixes.get(namespace) == null) {
            // point to a new namespace
            writeNsPrefixes.put(namespace, "ns" + (writeNsPrefixes.size() + 1));
        }
        final Enumeration<ICobolVar> children;
        children = cv.getChildren();
        while (children.hasMoreElements()) {
            fillNsPrefixTable(children.nextElement());
        }
    }

    /**
     * Expands occurrences before writing: with no indexes an occurs item is written once per
     * declared occurrence; with fewer indexes than its dimensions one level is added and looped;
     * with a full set it is written once. Example: dim {2} and a two-level item with capacity 3
     * writes {2,1}, {2,2}, {2,3}. nestedOccurs counts the levels expanded so far.
     */
    private void scanElement(XmlNode node, ICobolVar var, int[] dim,
                             boolean[] flags, int level, int nestedOccurs) throws
        SAXException {
        if (node != null) {
            var = node.var;
        }
        final int[] myDim = var.getDimensions();
        if (dim == null) {
            if (myDim == null) {
                writeElement(node, var, dim, flags, level, nestedOccurs);
            } else {
                // The index array is reused and overwritten per occurrence, so anything that keeps
                // it must copy it.
                dim = new int[1];
                final int lastDim = var.getLastDimension();
                for (int i = 1; i <= lastDim; ++i) {
                    dim[0] = i;
                    scanElement(node, var, dim, flags, level, nestedOccurs + 1);
                }
            }
        } else {
            if (dim.length == myDim.length) {
                writeElement(node, var, dim, flags, level, nestedOccurs);
            } else {
                // Only one more level is added; the new slot is filled by the loop below.
                int newDim[] = new int[myDim.length];
                for (int i = 0; i < dim.length; ++i) {
                    newDim[i] = dim[i];
                }
                dim = newDim;
                // The bound comes from getDimension, which may use the dynamic table's current
                // size instead of the declared maximum myDim[last].
                int n = getDimension(var, dim, myDim[myDim.length - 1]);
                for (int i = 1; i <= n; ++i) {
                    dim[myDim.length - 1] = i;
                    scanElement(node, var, dim, flags, level, nestedOccurs + 1);
                }
            }
        }
    }

    /**
     * When empty elements are omitted and a nested item lives in a dynamic table, the loop bound
     * is the table's current capacity for the enclosing indexes rather than the declared size n.
     * Example: dim {3,x} asks for the capacity at {3}.
     */
    protected int getDimension(ICobolVar var, int[] dim, int n) {
        if (omitEmptyElements && dim.length > 1 && var.isInDynamicTable()) {
            int[] tmp = new int[dim.length - 1];
            System.arraycopy(dim, 0, tmp, 0, tmp.length);
            n = var.getDynamicCapacity(tmp, true);
        }
        return (n);
    }

    /**
     * With rtrim a value of spaces only counts as empty.
     */
    private boolean isEmpty0(String s) {
        if (rtrim) {
            s = s.trim();
        }
        return (s.length() == 0);
    }

    /**
     * True when nothing under var at dim would produce text: a leaf checks its value, or every
     * occurrence below a partial index, and a group is empty only when every child is. An index
     * longer than the item's dimensions counts as not empty.
     */
    protected boolean isEmpty(ICobolVar var, int[] dim) {
        final Enumeration chldrn = var.getChildren();
        if (!chldrn.hasMoreElements()) {
            final int[] varDim = var.getDimensions();
            if (varDim == null) {
                return isEmpty0(var.toStringNoGui());
            } else {
                if (dim == null) {
                    return varDim[0] == 0;
                } else if (dim.length == varDim.length) {
                    return isEmpty0(var.intIAt(dim).toStringNoGui());
                } else {
                    if (dim.length < varDim.length) {
                        final int[] dim0 = new int[dim.length + 1];
                        System.arraycopy(dim, 0, dim0, 0, dim.length);
                        int n;
                        // Dynamic tables are checked up to their current capacity, others up to
                        // the declared size of the next level.
                        if (var.isInDynamicTable()) {
                            n = var.getDynamicCapacity(dim, true);
                        } else {
                            n = varDim[dim.length];
                        }
                        for (int j = 1; j <= n; ++j) {
                            dim0[dim.length] = j;
                            if (!isEmpty(var, dim0)) {
                                return (false);
                            }
                        }
                        return (true);
                    } else {
                        return (false);
                    }
                }
            }
        } else {
            ICobolVar child;
            while (chldrn.hasMoreElements()) {
                child = (ICobolVar) chldrn.nextElement();
                if (!isEmpty(child, dim)) {
                    return (false);
                }
            }
            return (true);
        }
    }

    private void writeElement(XmlNode node, ICobolVar var, int[] dim,
                              boolean[] flags, int level, int nestedOccurs) throws
        SAXException {
        writeElement(node, var, dim, flags, level, nestedOccurs,
            new AttributesImpl());
    }

    /**
     * Chooses the writer: node-based for the file-mode tree, variable-based otherwise. After a
     * variable-based element at level 3, the root being level 1, the SOAP array items deferred
     * inside it are written, each as a following sibling.
     */
    private void writeElement(XmlNode node, ICobolVar var, int[] dim,
                              boolean[] flags, int level, int nestedOccurs,
                              AttributesImpl atts) throws SAXException {
        if (node != null) {
            writeElement(node, dim, flags, level, nestedOccurs, atts);
        } else {
            writeElement(var, dim, flags, level, nestedOccurs, atts);
            if (resolveRefs && level == 3) {
                while (!deferredElements.isEmpty()) {
                    deferredElements.remove(0).write();
                }
            }
        }
    }

    /**
     * Flag layout shared with set and characters: index 0 raw, 1 base64Binary, 2 hexBinary, 3
     * boolean.
     */
    private static boolean[] getFlags(IXMLAttributes xmlAttrs) {
        return new boolean[] {
                    xmlAttrs.isRaw(), xmlAttrs.isBase64Binary(),
                    xmlAttrs.isHexBinary(), xmlAttrs.isBoolean()};
    }

    /**
     * Ors an ancestor's flags with this item's, so a type set on a group applies to everything
     * below it.
     */
    private static boolean[] getFlags(boolean[] or, IXMLAttributes xmlAttrs) {
        return new boolean [] {
                    or[0] || xmlAttrs.isRaw(),
                    or[1] || xmlAttrs.isBase64Binary(),
                    or[2] || xmlAttrs.isHexBinary(),
                    or[3] || xmlAttrs.isBoolean()};
    }

    /**
     * Writes one element from a variable: attribute children first, then text or child elements.
     * The start tag is held back until there are attributes or content, so an element with nothing
     * to write is omitted when omitEmptyElements is on.
     */
    private void writeElement(ICobolVar var, int[] dim, boolean[] flags,
                              int level, int nestedOccurs,
                              AttributesImpl atts) throws SAXException {
        final Enumeration chldrn = var.getChildren();
        IXMLAttributes xml0 = var.getIXMLAttributes();
        // CDATA, processing-instruction and attribute items are written by their parent, never as
        // elements.
        if (xml0 == null || xml0.isCDATA() || xml0.isProcessingInstruction()) {
            return;
        } else if (xml0.isAttribute()) {
            return;
        }
        // This path always writes noNamespaceSchemaLocation, whatever the element's namespace.
        if (writeSchemaLocation) {
            atts.addAttribute(null, "xsi", "xmlns:xsi", "CDATA",
                "http://www.w3.org/2001/XMLSchema-instance");
            atts.addAttribute(
                "http://www.w3.org/2001/XMLSchema-instance",
                "noNamespaceSchemaLocation", "xsi:noNamespaceSchemaLocation",
                "CDATA", schemaLocation);
            writeSchemaLocation = false;
        }

        final String namespace = xml0.getNamespace();
        String attr, id, ns;
        IXMLAttributes xmlA;
        if (flags == null) {
            flags = getFlags(xml0);
        } else {
            flags = getFlags(flags, xml0);
        }
        boolean started = false;
        for (Enumeration en = var.getChildren(); en.hasMoreElements(); ) {
            ICobolVar child = (ICobolVar) en.nextElement();
            xmlA = child.getIXMLAttributes();
            attr = "";
            // An attribute's value is taken from its last leaf descendant, indexed by dim when the
            // dimension counts agree; an empty value writes no attribute.
            if (xmlA != null && xmlA.isAttribute()) {
                Enumeration nephews = child.getChildren();
                while (nephews.hasMoreElements()) {
                    child = (ICobolVar) nephews.nextElement();
                }
                if (dim != null && dim.length == child.getDimensions().length) {
                    child = child.intIAt(dim);
                }
                attr = child.toStringNoGui();
                if (attr.length() > 0) {
                    id = xmlA.getIdentifier();
                    ns = xmlA.getNamespace();
                    // At the root in reference mode, xmlns: values are recorded so the SOAP
                    // namespace checks below can resolve prefixes.
                    if (resolveRefs && level == 1 && id.startsWith("xmlns:")) {
                        globalNamespaces.put(id.substring(6), attr);
                    }
                    // A namespace other than the element's needs a prefix: the xml and xmlns
                    // namespaces keep their reserved prefixes, any other gets a new nsN declared
                    // on this element. Example: with prog at 0, attribute lang in URI U writes
                    // xmlns:ns1=U and ns1:lang.
                    if (ns.length() > 0 && !ns.equals(namespace)) {
                        if ("http://www.w3.org/XML/1998/namespace".equals(ns)) {
                            atts.addAttribute(ns, id, "xml:" + id, "CDATA",
                                              attr);
                        } else if ("http://www.w3.org/2000/xmlns/".equals(ns)) {
                            atts.addAttribute(ns, id, "xmlns:" + id, "CDATA",
                                              attr);
                        } else {
                            String prfx = "ns" + (++prog);
                            atts.addAttribute("", "", "xmlns:" + prfx, "CDATA",
                                              ns);
                            atts.addAttribute(ns, id, prfx + ":" + id, "CDATA",
                                              attr);
                        }
                    } else {
                        atts.addAttribute(ns, id, id, "CDATA", attr);
                    }
                }
            }
        }
        // Reference mode stays on only for a root named prefix:...Envelope whose prefix maps to
        // the SOAP 1.1 envelope namespace; otherwise it is off for the rest of this write, until
        // readConfiguration sets it again.
        if (resolveRefs && level == 1) {
            final String id0 = xml0.getIdentifier();
            int idx;
            if (!id0.endsWith("Envelope") || (idx = id0.indexOf(':')) < 0 ||
                !("http://schemas.xmlsoap.org/soap/envelope/".
                  equals(globalNamespaces.get(id0.substring(0, idx))))) {
                resolveRefs = false;
            }
        }
        // A qualified write declares every generated prefix on the root, except in SOAP reference
        // mode.
        if (writeNsPrefixes != null && level == 1 && !resolveRefs) {
            String pfx;
            for (String ns0 : writeNsPrefixes.keySet()) {
                pfx = writeNsPrefixes.get(ns0);
                atts.addAttribute("", "", "xmlns:" + pfx, "CDATA", ns0);
            }
        }
        // Attributes force the start tag now, so an element with attributes is written even if it
        // has no content.
        if (atts.getLength() > 0) {
            hd_startElement(xml0, namespace, atts);
            started = true;
        }
        Enumeration chldrn0 = var.getChildren();
        if (!chldrn0.hasMoreElements()) {
            //DEFAULT: get data from parent
            xmlA = var.getIXMLAttributes();
            ICobolVar cv;
            // A leaf reached with indexes but without dimensions of its own writes no text.
            if (dim == null || var.getDimensions() != null) {
                if (dim == null) {
                    cv = var;
                } else {
                    cv = var.intIAt(dim);
                }
                attr = cv.toStringNoGui();
                if (omitEmptyElements == false || isEmpty0(attr) == false) {
                    if (!started) {
                        hd_startElement(xml0, namespace, atts);
                        started = true;
                    }
                    characters(cv, xml0, namespace, attr, xmlA, flags);
                }
            }
        } else {
            ICobolVar child;
            while (chldrn0.hasMoreElements()) {
                child = (ICobolVar) chldrn0.nextElement();
                if (child == xml0.getIdentifierVar()) continue; // the name, not the text
                xmlA = child.getIXMLAttributes();
                // Children without element attributes, and CDATA or processing-instruction
                // children, add text to this element.
                if (xmlA == null || xmlA.isCDATA() ||
                    xmlA.isProcessingInstruction()) {
                    if (dim == null || child.getDimensions() != null) {
                        ICobolVar cv;
                        if (dim == null) {
                            cv = child;
                        } else {
                            cv = child.intIAt(dim);
                        }
                        attr = cv.toStringNoGui();
                        if (omitEmptyElements == false || isEmpty0(attr) ==
                            false) {
                            if (!started) {
                                hd_startElement(xml0, namespace, atts);
                                started = true;
                            }
                            characters(cv, xml0, namespace, attr, xmlA, flags);
                        }
                    }
                } else {
                    if (!xmlA.isAttribute()) {
                        final String idA;
                        int idx;
                        final boolean nestedSoapArray;
                        // A child named prefix:...Array in the SOAP encoding namespace, met inside
                        // at least one occurs level in reference mode, is written out of line and
                        // referenced by href.
                        nestedSoapArray = resolveRefs && nestedOccurs > 0
                            && (idA = xmlA.getIdentifier()).endsWith("Array")
                            && (idx = idA.indexOf(':')) >= 0
                            && "http://schemas.xmlsoap.org/soap/encoding/".
                            equals(globalNamespaces.get(idA.substring(0, idx)));
                        String href = null;
                        boolean[] localFlags;
                        if (flags == null) {
                            localFlags = getFlags(xmlA);
                        } else {
                            localFlags = getFlags(flags, xmlA);
                        }
                        if (!started) {
                            // Before the first child element, an element whose whole content at
                            // dim is empty ends the loop without a start tag, so it is omitted.
                            if (omitEmptyElements && isEmpty(var, dim)) {
                                break;
                            }
                            if (nestedSoapArray) {
                                // The reference id comes from prog and is put on this element as
                                // href='#itemIdN'; the deferred child later carries id=itemIdN.
                                href = "itemId" + (++prog);
                                atts.addAttribute("", "", "href", "CDATA", "#" + href);
                            }
                            hd_startElement(xml0, namespace, atts);
                            started = true;
                        }
                        if (nestedSoapArray) {
                            // DeferredElement copies dim because scanElement keeps changing it.
                            deferredElements.add(new DeferredElement(child,
                                                                     dim,
                                                                     localFlags,
                                                                     href));
                        } else {
                            scanElement(null, child, dim,
                                        localFlags, level + 1, nestedOccurs);
                        }
                    }
                }
            }
        }
        if (started) {
            hd_endElement(xml0, namespace);
        }
    }

    /**
     * Writes one element from the file-mode tree: newAttr and newChildren, as edited by the key
     * methods, replace the read content; a node never given children writes its variable's text.
     */
    private void writeElement(XmlNode node, int[] dim, boolean[] flags,
                              int level, int nestedOccurs,
                              AttributesImpl atts) throws SAXException {
        final ICobolVar var = node.var;
        Vector<XmlNode> chldrn = node.newChildren;
        if (chldrn == null) {
            chldrn = new Vector<XmlNode>();
        }
        Vector<ICobolVar> attrs = node.newAttr;
        if (attrs == null) {
            attrs = new Vector<ICobolVar>();
            if (node == xmlRoot) { // in case newAttr is null
                attrs.addAll(node.varAttr);
                attrs.addAll(node.finalAttr);
            }
        }
        IXMLAttributes xml0 = node.xml;
        if (xml0 == null || xml0.isCDATA() || xml0.isProcessingInstruction()) {
            return;
        } else if (xml0.isAttribute()) {
            return;
        }

        final String namespace = xml0.getNamespace();
        // With a namespace, xsi:schemaLocation pairs that namespace with the location; without one
        // noNamespaceSchemaLocation is used. Example: namespace U and location a.xsd give the
        // value 'U a.xsd'.
        if (writeSchemaLocation) {
            atts.addAttribute(null, "xsi", "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
            if (namespace == null || namespace.length() == 0) {
                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance",
                                  "noNamespaceSchemaLocation",
                                  "xsi:noNamespaceSchemaLocation", "CDATA",
                                  schemaLocation);
            } else {
                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance",
                                  "schemaLocation", "xsi:schemaLocation",
                                  "CDATA",
                                  namespace + " " + schemaLocation);
            }
            writeSchemaLocation = false;
        }
        String attr, id, ns;
        int childCount;
        ICobolVar child;
        IXMLAttributes xmlA;
        if (flags == null) {
            flags = getFlags(xml0);
        } else {
            flags = getFlags(flags, xml0);
        }
        boolean started = false;
        childCount = attrs.size();
        for (int i = 0; i < childCount; ++i) {
            child = attrs.elementAt(i);
            xmlA = child.getIXMLAttributes();
            attr = "";
            if (xmlA != null && xmlA.isAttribute()) {
                attr = child.toStringNoGui();
                if (attr.length() > 0) {
                    id = xmlA.getIdentifier();
                    ns = xmlA.getNamespace();
                    // Attribute values are right-trimmed and written unprefixed under their own
                    // namespace.
                    atts.addAttribute(ns, id, id, "CDATA",
                                      Factory.rightTrim(attr));
                }
            }
        }
        if (atts.getLength() > 0) {
            hd_startElement(xml0, namespace, atts);
            started = true;
        }
        childCount = chldrn.size();
        // No edited children: the node's own variable supplies the text.
        if (childCount == 0) {
            //DEFAULT: get data from parent
            xmlA = var.getIXMLAttributes();
            attr = var.toStringNoGui();
            if (omitEmptyElements == false || isEmpty0(attr) == false) {
                if (!started) {
                    hd_startElement(xml0, namespace, atts);
                    started = true;
                }
                characters(var, xml0, namespace, attr, xmlA, flags);
            }
        } else {
            XmlNode childNode;
            for (int i = 0; i < childCount; ++i) {
                childNode = chldrn.elementAt(i);
                child = childNode.var;
                xmlA = childNode.xml;
                if (xmlA == null || xmlA.isCDATA() ||
                    xmlA.isProcessingInstruction()) {
                    attr = child.toStringNoGui();
                    if (omitEmptyElements == false || isEmpty0(attr) ==
                        false) {
                        if (!started) {
                            hd_startElement(xml0, namespace, atts);
                            started = true;
                        }
                        characters(child, xml0, namespace, attr, xmlA, flags);
                    }
                } else {
                    final boolean[] localFlags;
                    if (flags == null) {
                        localFlags = getFlags(xmlA);
                    } else {
                        localFlags = getFlags(flags, xmlA);
                    }
                    // As in the variable-based writer, an element empty at dim is dropped before
                    // its first child element is written.
                    if (!started) {
                        if (omitEmptyElements && isEmpty(var, dim)) {
                            break;
                        }
                        hd_startElement(xml0, namespace, atts);
                        started = true;
                    }
                    // The child node supplies its own variable, so null is passed for var.
                    scanElement(childNode, null, dim,
                                localFlags, level + 1, nestedOccurs);
                }
            }
        }
        if (started) {
            hd_endElement(xml0, namespace);
        }
    }

    /**
     * With MTOM on, base64 or hex content is not inlined: the variable is registered as
     * attachment-N, N being the map size plus one, and an xop:Include pointing at cid:attachment-N
     * is written in its place. Example: with an empty map the first item becomes attachment-1.
     */
    private void characters(ICobolVar cv, IXMLAttributes xml0, String namespace, String attr, IXMLAttributes xmlA, boolean[] flags) throws SAXException {
        if (mtomEnabled && flags != null && (flags[1] || flags[2])) {
            final AttributesImpl a = new AttributesImpl();
            String key = "attachment-" + (mtomItems.size() + 1);
            mtomItems.put(key, cv);
            a.addAttribute("","","href","CDATA","cid:" + key);
            hd.startElement("http://www.w3.org/2004/08/xop/include", "Include", "Include", a);
            hd.endElement("http://www.w3.org/2004/08/xop/include", "Include", "Include");
        } else {
            characters(attr, cv.getBytes(), xmlA, flags, cv instanceof INumericVar);
        }
    }

    /**
     * Qualified writes put the generated prefix in the qualified name and pass an empty URI,
     * relying on the prefix declarations on the root; unqualified writes use the bare name and add
     * xmlns='' when the item explicitly has no namespace, undoing an inherited default.
     */
    private void hd_startElement(IXMLAttributes xml0, String namespace, AttributesImpl atts) throws SAXException {
        String id = xml0.getIdentifier(), qId;
        if (writeNsPrefixes != null) {
            if (namespace != null && namespace.length() > 0) {
                qId = writeNsPrefixes.get(namespace) + ":" + id;
                namespace = "";
            } else {
                qId = id;
            }
        } else {
            qId = id;
            if (xml0.hasExplicitNs() && "".equals(namespace)) {
                atts.addAttribute(namespace, id, "xmlns", "CDATA", "");
            }
        }
        hd.startElement(namespace, id, qId, atts);
    }

    /**
     * Uses the same name rules as hd_startElement so the end tag matches its start tag.
     */
    private void hd_endElement(IXMLAttributes xml0, String namespace) throws SAXException {
        String id = xml0.getIdentifier(), qId;
        if (writeNsPrefixes != null) {
            if (namespace != null && namespace.length() > 0) {
                qId = writeNsPrefixes.get(namespace) + ":" + id;
                namespace = "";
            } else {
                qId = id;
            }
        } else {
            qId = id;
        }
        hd.endElement(namespace, id, qId);
    }

    /**
     * Serializes one value by its flags, checked in order raw, base64, hex, boolean, then the
     * item's CDATA or processing-instruction type, else plain text.
     */
    private void characters(String attr, byte[] b, IXMLAttributes xmlA, boolean[] flags, boolean isNumeric) throws SAXException {
        int len = 0;
        boolean raw = false;
        boolean base64Binary = false;
        boolean hexBinary = false;
        boolean isBoolean = false;
        if (flags != null) {
            raw = flags[0];
            base64Binary = flags[1];
            hexBinary = flags[2];
            isBoolean = flags[3];
        }
        if (rtrim) {
            // For binary output rtrim drops trailing space bytes by shortening len, while text is
            // trimmed instead. Example: the bytes for AB followed by two spaces give len 2.
            if (base64Binary || hexBinary) {
                len = b.length;
                for (int i = b.length - 1; i >= 0; --i) {
                    if (b[i] == ' ') {
                        --len;
                    } else {
                        break;
                    }
                }
            } else {
                attr = Factory.rightTrim(attr);
            }
        } else {
            if (base64Binary || hexBinary) {
                len = b.length;
            }
        }
        // Raw text is bracketed by the JAXP processing instructions that turn output escaping off
        // and on, so markup in the value is written as is.
        if (raw) {
            hd.processingInstruction(
                Result.PI_DISABLE_OUTPUT_ESCAPING, null);
            hd.characters(attr.toCharArray(), 0, attr.length());
            hd.processingInstruction(
                Result.PI_ENABLE_OUTPUT_ESCAPING, null);
        } else if (base64Binary) {
            attr = new String(Base64.encode(b, 0, len));
            hd.characters(attr.toCharArray(), 0, attr.length());
        } else if (hexBinary) {
            attr = RtsUtil.bytesToHex(b, 0, len);
            hd.characters(attr.toCharArray(), 0, attr.length());
        } else if (isBoolean) {
            // Numeric items are true when their text parses as a non-zero int and false otherwise,
            // including text that does not parse. Example: 005 gives true, 000 false; text items
            // follow parseBoolean after trimming.
            if (isNumeric) {
                try {
                    int i = Integer.parseInt(attr);
                    attr = i != 0 ? "true" : "false";
                } catch (NumberFormatException ex) {
                    attr = "false";
                }
            } else {
                attr = "" + Boolean.parseBoolean(attr.trim());
            }
            hd.characters(attr.toCharArray(), 0, attr.length());
        } else if (xmlA != null && xmlA.isCDATA()) {
            hd.startCDATA();
            hd.characters(attr.toCharArray(), 0, attr.length());
            hd.endCDATA();
        } else if (xmlA != null && xmlA.isProcessingInstruction()) {
            // The value is wrapped as a processing instruction and written unescaped.
            attr = "<?" + attr + "?>";
            hd.processingInstruction(
                Result.PI_DISABLE_OUTPUT_ESCAPING, null);
            hd.characters(attr.toCharArray(), 0, attr.length());
            hd.processingInstruction(
                Result.PI_ENABLE_OUTPUT_ESCAPING, null);
        } else {
            hd.characters(attr.toCharArray(), 0, attr.length());
        }
    }

    /**
     * The same map serves the writer, which registers attachments, and the reader, which resolves
     * cid: references, so a transport can exchange it through setMtomItems.
     */
    public Map<String,ICobolVar> getMtomItems() {
      return mtomItems;
    }

    public void setMtomItems(Map<String,ICobolVar> map) {
      mtomItems = map;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    /**
     * Read by file-mode writes; a file-mode read fills it only while it is still null.
     */
    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    /**
     * Positions the readKey cursor on the node that holds key, at 1-based position index. Returns
     * false outside file mode, before a read built the tree, for an index below 1, or when key is
     * in no node.
     */
    public boolean startKey(ICobolVar key, int index) {
        IXMLAttributes xmlA;
        XmlNode n;
        if (isInXmlFile && xmlRoot != null
            && (xmlA = key.getIXMLAttributes()) != null && index >= 1) {
            n = findNode(xmlRoot, key, xmlA.isAttribute());
            if (n != null) {
                startNode = n;
                startNodeIndex = index;
                startNodeAttr = xmlA.isAttribute();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Replaces key's entry in the edited content with a clone of its current value. The path runs
     * from the root's child down to the node holding key; an element replacement also gets the
     * key's children copied in.
     */
    public boolean rewriteKey(ICobolVar key) {
        IXMLAttributes xmlA;
        XmlNode n;
        if (isInXmlFile && xmlRoot != null
            && (xmlA = key.getIXMLAttributes()) != null) {
            n = findNode(xmlRoot, key, xmlA.isAttribute());
            if (n != null) {
                final Vector<XmlNode> path = new Vector<XmlNode>();
                // create path to... n INCLUDED
                for (XmlNode n0 = n; n0 != xmlRoot; n0 = n0.parent) {
                    path.add(0, n0);
                }
                final XmlNode newNode =  (XmlNode) modifyNode(xmlRoot, path, 0, key,
                                   xmlA.isAttribute(), false);
                if (!xmlA.isAttribute() && newNode != null) {
                    // add children
                    addNewChildren(newNode, key);
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes key's entry from the edited content along the same root-to-node path; returns true
     * once the node is found, even if the edit finds nothing to remove.
     */
    public boolean deleteKey(ICobolVar key) {
        IXMLAttributes xmlA;
        XmlNode n;
        if (isInXmlFile && xmlRoot != null
            && (xmlA = key.getIXMLAttributes()) != null) {
            n = findNode(xmlRoot, key, xmlA.isAttribute());
            if (n != null) {
                final Vector<XmlNode> path = new Vector<XmlNode>();
                // create path to... n INCLUDED
                for (XmlNode n0 = n; n0 != xmlRoot; n0 = n0.parent) {
                    path.add(0, n0);
                }
                modifyNode(xmlRoot, path, 0, key, xmlA.isAttribute(), true);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Appends a clone of key to the edited content, creating missing parents along the path. An
     * attribute of the root goes straight into xmlRoot.newAttr; with all set, an element also gets
     * its children copied.
     */
    public boolean writeKey(ICobolVar key, boolean all) {
        IXMLAttributes xmlA;
        XmlNode n;
        if (isInXmlFile && xmlRoot != null
            && (xmlA = key.getIXMLAttributes()) != null) {
            final boolean isAttr = xmlA.isAttribute();
            n = findNode(xmlRoot, key, isAttr);
            if (n != null) {
                final Vector<XmlNode> path = new Vector<XmlNode>();
                // create path to... n INCLUDED
                for (XmlNode n0 = n; n0 != xmlRoot; n0 = n0.parent) {
                    path.add(0, n0);
                }
                final XmlNode newNode;
                if (path.isEmpty() && isAttr) {
                    // attribute of the root element
                    if (xmlRoot.newAttr == null) {
                        xmlRoot.newAttr = new Vector<ICobolVar>();
                    }
                    xmlRoot.newAttr.addElement(key.xmlClone());
                    newNode = null;
                } else {
                    newNode = (XmlNode) addNode(xmlRoot, path, 0, key, isAttr);
                }
                if (all && !isAttr) {
                    // add children
                    addNewChildren(newNode, key);
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Walks the path through newChildren, taking at each level the last child with the path node's
     * identifier. For an element key the final level replaces or removes the last child named like
     * the key; for an attribute key the walk stops at the owning node's newAttr. Returns the new
     * node only after an element replacement, null in every other case.
     */
    private Node modifyNode(XmlNode parent, Vector<XmlNode> path,
                                int idx, ICobolVar key, boolean attr,
                                boolean delete) {
        XmlNode n, c;
        String id;
        int i, end;
        n = path.elementAt(idx);
        end = path.size() - 1;
        // An attribute key descends into the node that owns it, which is the last path entry.
        // Example: path [a] with an attribute key looks in a.newAttr; path [a,b] with an element
        // key edits a.newChildren.
        if (attr) {
            ++end;
        }
        if (idx < end) {
            id = n.xml.getIdentifier();
            if (parent.newChildren == null) {
                parent.newChildren = new Vector<XmlNode>();
            }
            for (i = parent.newChildren.size() - 1; i >= 0; --i) {
                c = parent.newChildren.elementAt(i);
                if (c.xml.getIdentifier().equals(id)) {
                    break;
                }
            }
            if (i < 0) {
                return (null); //something wrong in path !
            } else {
                n = parent.newChildren.elementAt(i);
                if (attr && idx == end - 1) {
                    if (n.newAttr == null) {
                        return (null); //something wrong in path !
                    } else {
                        final String attrName =
                            key.getIXMLAttributes().getIdentifier();
                        for (i = n.newAttr.size() - 1; i >= 0; --i) {
                            if (n.newAttr.elementAt(i).getIXMLAttributes().
                                getIdentifier().equals(attrName)) {
                                if (delete) {
                                    n.newAttr.removeElementAt(i);
                                } else {
                                    n.newAttr.setElementAt(key.xmlClone(), i);
                                }
                                return (null); //done
                            }
                        }
                        return (null); //something wrong in path !
                    }
                } else {
                    return (modifyNode(n, path, idx + 1, key, attr, delete));
                }
            }
        } else {
            if (parent.newChildren == null) {
                return (null); //something wrong in path !
            } else {
                String tagName = key.getIXMLAttributes().getIdentifier();
                for (i = parent.newChildren.size() - 1; i >= 0; --i) {
                    c = parent.newChildren.elementAt(i);
                    if (c.xml.getIdentifier().equals(tagName)) {
                        if (delete) {
                            parent.newChildren.removeElementAt(i);
                            return (null); //done
                        } else {
                            n = newXmlNode(key.xmlClone());
                            parent.newChildren.setElementAt(n, i);
                            return (n); //done
                        }
                    }
                }
                return (null); //something wrong in path !
            }
        }
    }

    /**
     * Like modifyNode, but a missing path level is created from a clone of the path node's
     * variable, and the key clone is appended rather than replacing. Returns the new element node,
     * or null for an attribute.
     */
    private Node addNode(XmlNode parent, Vector<XmlNode> path, int idx, ICobolVar key, boolean attr) {
        XmlNode n, c;
        String id;
        int i, end;
        n = path.elementAt(idx);
        end = path.size() - 1;
        if (attr) {
            ++end;
        }
        if (idx < end) {
            id = n.xml.getIdentifier();
            if (parent.newChildren == null) {
                parent.newChildren = new Vector<XmlNode>();
            }
            for (i = parent.newChildren.size() - 1; i >= 0; --i) {
                c = parent.newChildren.elementAt(i);
                if (c.xml.getIdentifier().equals(id)) {
                    break;
                }
            }
            if (i < 0) {
                n = newXmlNode(n.var.xmlClone());
                parent.newChildren.addElement(n);
            } else {
                n = parent.newChildren.elementAt(i);
            }
            if (attr && idx == end - 1) {
                if (n.newAttr == null) {
                    n.newAttr = new Vector<ICobolVar>();
                }
                n.newAttr.addElement(key.xmlClone());
                return (null); // done
            } else {
                return (addNode(n, path, idx + 1, key, attr));
            }
        } else {
            if (parent.newChildren == null) {
                parent.newChildren = new Vector<XmlNode>();
            }
            n = newXmlNode(key.xmlClone());
            parent.newChildren.addElement(n);
            return (n);
        }
    }

    /**
     * Copies cv's structure below n: attribute children are appended to newAttr as clones, and
     * every child, attribute ones included, becomes a new child node filled recursively; the
     * node-based writer returns early for attribute nodes, so those appear only as attributes.
     */
    private void addNewChildren(XmlNode n, ICobolVar cv) {
        if (n.newAttr == null) {
            n.newAttr = new Vector<ICobolVar>();
        }
        if (n.newChildren == null) {
            n.newChildren = new Vector<XmlNode>();
        }
        for (Enumeration ea = cv.getChildren(); ea.hasMoreElements(); ) {
            final ICobolVar a = (ICobolVar) ea.nextElement();
            if (a.getIXMLAttributes() != null && a.getIXMLAttributes().isAttribute()) {
                n.newAttr.addElement(a.xmlClone());
            }
        }
        Enumeration en = cv.getChildren();
        while (en.hasMoreElements()) {
            final ICobolVar child = (ICobolVar) en.nextElement();
            final XmlNode newNode = newXmlNode(child.xmlClone());
            n.newChildren.addElement(newNode);
            addNewChildren(newNode, child);
        }
    }

    /**
     * Reads the next item of key's node: attributes for an attribute key, recorded child tags
     * otherwise. Returns the 1-based position read and advances, or 0 when the items are exhausted
     * or key was not found. Example: a node with three recorded tags returns 1, 2, 3, then 0 on
     * every later call.
     */
    public int readKey(ICobolVar key) {
        IXMLAttributes xmlA;
        XmlNode n;
        if (isInXmlFile && xmlRoot != null
            && (xmlA = key.getIXMLAttributes()) != null
            && (n = findNode(xmlRoot, key, xmlA.isAttribute())) != null
            && n != startNode) {
            startNode = n;
            startNodeIndex = 1;
            startNodeAttr = xmlA.isAttribute();
        }
        if (readKey(key, startNode, startNodeIndex, startNodeAttr)) {
            return (startNodeIndex++);
        } else {
            return (0);
        }
    }

    /**
     * The parameters shadow the cursor fields, so the resets below affect only this call.
     */
    private boolean readKey(ICobolVar key, XmlNode startNode, int startNodeIndex, boolean startNodeAttr) {
        IXMLAttributes xmlA;
        XmlNode n;
        if (isInXmlFile && xmlRoot != null
            && (xmlA = key.getIXMLAttributes()) != null) {
            n = findNode(xmlRoot, key, xmlA.isAttribute());
            if (n != null) {
                if (n != startNode) {
                    startNode = n;
                    startNodeIndex = 1;
                    startNodeAttr = xmlA.isAttribute();
                }
                if (startNodeAttr) {
                    // Attribute mode: the attribute at the position names the key, and its value
                    // goes to the first child other than the name holder, or to the key itself.
                    if (startNodeIndex <= startNode.attrs.getLength()) {
                        // set attribute value into group var
                        xmlA.setIdentifier(startNode.attrs.getLocalName(
                            startNodeIndex - 1));
                        boolean found = false;
                        Enumeration en = key.getChildren();
                        while (en.hasMoreElements()) {
                            ICobolVar child0 = (ICobolVar) en.nextElement();
                            if (child0 != xmlA.getIdentifierVar()) {
                                set(child0, n.dim,
                                    startNode.attrs.getValue(startNodeIndex - 1));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            set(key, n.dim,
                                startNode.attrs.getValue(startNodeIndex -
                                1));
                        }
                    } else {
                        return (false);
                    }
                } else {
                    // Element mode: the recorded tag at the position names the key, and the text
                    // gathered on startNode itself, not on that child, fills the first non-name,
                    // non-attribute child or the key.
                    if (startNodeIndex <= startNode.xmlChildren.size()) {
                        final BaseNode xn = startNode.xmlChildren.
                            elementAt(startNodeIndex - 1);
                        xmlA.setIdentifier(xn.name);
                        boolean found = false;
                        ICobolVar child0;
                        IXMLAttributes xml0;
                        Enumeration en = key.getChildren();
                        while (en.hasMoreElements()) {
                            child0 = (ICobolVar) en.nextElement();
                            xml0 = child0.getIXMLAttributes();
                            if (child0 != xmlA.getIdentifierVar()
                                && (xml0 == null || !xml0.isAttribute())) {
                                // set cdata into group var
                                set(child0, n.dim, startNode.cdata.toString());
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            set(key, n.dim,
                                startNode.cdata.toString());
                        }
                        int len;
                        // Attribute children are then filled by name from startNode's attributes,
                        // and element children are read recursively with a fresh cursor at
                        // position 1.
                        Enumeration en1 = key.getChildren();
                        while (en1.hasMoreElements()) {
                            child0 = (ICobolVar) en1.nextElement();
                            xml0 = child0.getIXMLAttributes();
                            if (xml0 != null) {
                                if (xml0.isAttribute()) {
                                    len = startNode.attrs.getLength();
                                    for (int i = 0; i < len; ++i) {
                                        if (startNode.attrs.getLocalName(i).
                                            equals(xml0.getIdentifier())) {
                                            set(child0, n.dim,
                                                startNode.attrs.getValue(i));
                                            break;
                                        }
                                    }
                                } else {
                                    readKey(child0, null, 1, false);
                                }
                            }
                        }
                    } else {
                        return (false);
                    }
                }
            } else {
                return (false);
            }
        } else {
            return (false);
        }
        return (true);
    }

    /**
     * Depth-first identity search from n; attribute keys are looked for in the attribute lists,
     * element keys as a node's own variable. The first node in document order wins.
     */
    private XmlNode findNode(XmlNode n, ICobolVar key, boolean isAttribute) {
        if (isAttribute) {
            for (ICobolVar vAttr : n.finalAttr) {
                if (vAttr == key) {
                    return (n);
                }
            }
            for (ICobolVar vAttr : n.varAttr) {
                if (vAttr == key) {
                    return (n);
                }
            }
        } else if (n.var == key) {
            return (n);
        }
        XmlNode ret;
        for (XmlNode c : n.children) {
            ret = findNode(c, key, isAttribute);
            if (ret != null) {
                return (ret);
            }
        }
        return (null);
    }

    /**
     * Returns count plus one and stores it in the item's count variable, if any. For nested
     * occurrences the count lives at the enclosing occurrence: dim {2,3} writes to the count
     * variable at {2}.
     */
    private int incrCount(IXMLAttributes xml, int[] dim, int count) {
        ICobolVar countVar;
        int[] countDim;
        ++count;
        countVar = xml.getCount();
        if (countVar != null) {
            if (dim != null && dim.length > 1) {
                // from 1 to N obtain dim array, 1 to N-1 of which for countVar 
                countDim = new int[dim.length - 1];
                System.arraycopy(dim, 0, countDim, 0, countDim.length);
                countVar = countVar.intIAt(countDim);
            }
            countVar.set(count);
        }
        return (count);
    }

    /**
     * File mode needs XmlNode so the tree and the recorded tags can be kept; otherwise a plain
     * Node is enough.
     */
    private Node newNode(ICobolVar cv, int[] d, String ns, String ln) {
        if (isInXmlFile) {
            return (new XmlNode(cv, d, ns, ln));
        } else {
            return (new Node(cv, d, ns, ln));
        }
    }

    /**
     * Node for edited content: no indexes and no stored name, with its XML attributes taken from
     * the clone.
     */
    private XmlNode newXmlNode(ICobolVar cv) {
        return (new XmlNode(cv, null, null, null));
    }

}
