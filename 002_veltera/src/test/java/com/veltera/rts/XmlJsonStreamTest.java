package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import com.veltera.io.XmlFile;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XMLStream/JSONStream as a compiled program uses them: a record described by items whose XML
 * attributes the program sets (IDENTIFIED BY, NAMESPACE, IS ATTRIBUTE, CDATA, nullable/boolean/
 * base64/hex/raw), written to a file or a string and read back into the items.
 */
class XmlJsonStreamTest {
    private static PicX lit(String s) {
        return Factory.getStrLiteral(s);
    }

    private static NumericVar num(CobolVar parent, int offs, int len, int[] szDim, int[] nDim, String name) {
        return Factory.getVarDisplayAcu(parent, offs, len, false, null, szDim, nDim, name, false, len, 0, false, false, false);
    }

    private static PicX x(CobolVar parent, int offs, int len, int[] szDim, int[] nDim, String name) {
        return Factory.getVarAlphanum(parent, offs, len, false, null, szDim, nDim, name, false, false);
    }

    private static void set(CobolVar v, long n) {
        Factory.getNumLiteral(n, 4, 0, false).moveTo((NumericVar) v);
    }

    /*
     * 01 ORDER IDENTIFIED BY "order" NAMESPACE "urn:tx".
     *    05 ORDER-ID PIC 9(4) IDENTIFIED BY "id" IS ATTRIBUTE.
     *    05 LINE OCCURS 2 IDENTIFIED BY "line".
     *       10 ITEM PIC X(5) IDENTIFIED BY "item".
     *       10 QTY  PIC 9(3) OCCURS 2 IDENTIFIED BY "qty".
     *    05 NOTE IDENTIFIED BY "note".
     *       10 NOTE-TEXT PIC X(8) CDATA.
     */
    @Test
    void xmlRecordToFileAndBack(@TempDir Path dir) {
        byte[] ws = Factory.getMem(34);
        PicX order = Factory.getVarAlphanum(ws, 0, 34, false, null, null, null, "ORDER", false, false);
        NumericVar orderId = num(order, 0, 4, null, null, "ORDER-ID");
        PicX line = x(order, 4, 11, new int[]{11}, new int[]{2}, "LINE");
        PicX item = x(line, 4, 5, new int[]{11}, new int[]{2}, "ITEM");
        NumericVar qty = num(line, 9, 3, new int[]{11, 3}, new int[]{2, 2}, "QTY");
        PicX note = x(order, 26, 8, null, null, "NOTE");
        PicX noteText = x(note, 26, 8, null, null, "NOTE-TEXT");
        order.setNamespace(lit("urn:tx"), false);
        order.setIdentifier(lit("order"), false);
        orderId.setIdentifier(lit("id"), false);
        orderId.setAttribute(true);
        line.setIdentifier(lit("line"), false);
        item.setIdentifier(lit("item"), false);
        qty.setIdentifier(lit("qty"), false);
        note.setIdentifier(lit("note"), false);
        noteText.setCDATA(true);

        set(orderId, 42);
        lit("AB").moveTo(item.at(1));
        lit("CD").moveTo(item.at(2));
        for (int i = 1; i <= 2; i++)
            for (int j = 1; j <= 2; j++)
                set(qty.at(new int[]{i, j}), 10 * i + j);
        lit("a<b").moveTo(noteText);
        String fn = dir.resolve("order.xml").toString();
        assertEquals(1, new XMLStream(order).write(fn));
        String text = read(fn);
        assertTrue(text.contains("<order xmlns=\"urn:tx\" id=\"42\"><line><item>AB   </item><qty>11</qty><qty>12</qty></line>"
                + "<line><item>CD   </item><qty>21</qty><qty>22</qty></line><note><![CDATA[a<b     ]]></note></order>"), text);

        order.initialize(null, null, true);
        XMLStream in = new XMLStream(order);
        in.readFromFile(fn);
        assertTrue(in.isOk());
        assertEquals("0042AB   011012CD   021022a<b     ", order.toString());
    }

    /*
     * 01 REC IDENTIFIED BY "rec".
     *    05 NAME PIC X(10) IDENTIFIED BY "name".
     *    05 ROW OCCURS 2 IDENTIFIED BY "row".
     *       10 QTY PIC 9(3) IDENTIFIED BY "qty".
     *       10 TAG PIC X(2) OCCURS 2 IDENTIFIED BY "tag".
     */
    private final byte[] $ws = Factory.getMem(24);
    private final PicX REC = Factory.getVarAlphanum($ws, 0, 24, false, null, null, null, "REC", false, false);
    private final PicX NAME = x(REC, 0, 10, null, null, "NAME");
    private final PicX ROW = x(REC, 10, 7, new int[]{7}, new int[]{2}, "ROW");
    private final NumericVar QTY = num(ROW, 10, 3, new int[]{7}, new int[]{2}, "QTY");
    private final PicX TAG = x(ROW, 13, 2, new int[]{7, 2}, new int[]{2, 2}, "TAG");
    {
        REC.setIdentifier(lit("rec"), false);
        NAME.setIdentifier(lit("name"), false);
        ROW.setIdentifier(lit("row"), false);
        QTY.setIdentifier(lit("qty"), false);
        TAG.setIdentifier(lit("tag"), false);
    }

    @Test
    void jsonRecordToFileAndBack(@TempDir Path dir) {
        lit("Ann").moveTo(NAME);
        set(QTY.at(1), 7);
        set(QTY.at(2), 42);
        lit("ab").moveTo(TAG.at(new int[]{1, 1}));
        lit("cd").moveTo(TAG.at(new int[]{1, 2}));
        lit("ef").moveTo(TAG.at(new int[]{2, 2}));
        String fn = dir.resolve("rec.json").toString();
        assertEquals(1, new JSONStream(REC).write(fn));
        assertEquals("{\"rec\":{\"name\":\"Ann       \",\"row\":[{\"qty\":7,\"tag\":[\"ab\",\"cd\"]},{\"qty\":42,\"tag\":[\"  \",\"ef\"]}]}}", read(fn));
        REC.initialize(null, null, true);
        JSONStream in = new JSONStream(REC);
        in.readFromFile(fn);
        assertTrue(in.isOk());
        assertEquals("Ann       007abcd042  ef", REC.toString());
    }

    /* 01 F IDENTIFIED BY "f". 05 items IDENTIFIED BY "b" BOOLEAN, "n" BOOLEAN, "b64" BASE64, "hx" HEX, "rw" RAW, "e", all NULLABLE. */
    @Test
    void jsonNullableTypedItems() {
        byte[] ws = Factory.getMem(17);
        PicX f = Factory.getVarAlphanum(ws, 0, 17, false, null, null, null, "F", false, false);
        PicX b = x(f, 0, 5, null, null, "B");
        NumericVar n = num(f, 5, 1, null, null, "N");
        PicX b64 = x(f, 6, 3, null, null, "B64");
        PicX hx = x(f, 9, 2, null, null, "HX");
        PicX rw = x(f, 11, 3, null, null, "RW");
        PicX e = x(f, 14, 3, null, null, "E");
        f.setIdentifier(lit("f"), false);
        String[] ids = {"b", "n", "b64", "hx", "rw", "e"};
        CobolVar[] items = {b, n, b64, hx, rw, e};
        for (int i = 0; i < items.length; i++) {
            items[i].setIdentifier(lit(ids[i]), false);
            items[i].setNullable(true);
        }
        b.setBoolean(true);
        n.setBoolean(true);
        b64.setBase64Binary(true);
        hx.setHexBinary(true);
        rw.setRaw(true);
        lit("true").moveTo(b);
        set(n, 1);
        lit("ABC").moveTo(b64);
        lit("AB").moveTo(hx);
        lit("123").moveTo(rw);
        StringBuffer sb = new StringBuffer();
        new JSONStream(f).writeToStringBuffer(sb);
        assertEquals("{\"f\":{\"b\":true,\"n\":true,\"b64\":\"QUJD\",\"hx\":\"4142\",\"rw\":123,\"e\":null}}", sb.toString());
        f.initialize(null, null, true);
        lit("xxx").moveTo(e);
        new JSONStream(f).readFromString(sb.toString());
        assertEquals("true 1ABCAB123   ", f.toString());
    }

    @Test
    void jsonEscapesAndCharset() {
        byte[] txt = "a\0\"\\\tb".getBytes(StandardCharsets.ISO_8859_1);
        Factory.getStrLiteral(txt).moveTo(NAME);
        StringBuffer sb = new StringBuffer();
        new JSONStream(REC).writeToStringBuffer(sb);
        assertTrue(sb.toString().startsWith("{\"rec\":{\"name\":\"a\\u0000\\\"\\\\\\tb    \""), sb.toString());
        REC.initialize(null, null, true);
        new JSONStream(REC).readFromString(sb.toString());
        assertEquals("a\0\"\\\tb    ", NAME.toString());

        byte[] latin1 = "{\"rec\":{\"name\":\"\u00e9t\u00e9\"}}".getBytes(StandardCharsets.ISO_8859_1);
        new JSONStream(REC, null, StandardCharsets.ISO_8859_1).readFromStream(new ByteArrayInputStream(latin1));
        assertEquals("\u00e9t\u00e9", NAME.toString().trim());
    }

    /** WRITE with no file name goes to the console; System.out stays open after it. */
    @Test
    void writeToConsoleLeavesSystemOutOpen() {
        lit("Ann").moveTo(NAME);
        PrintStream old = System.out;
        boolean[] closed = {false};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bo, true) {
            public void close() {
                closed[0] = true;
            }
        });
        try {
            new JSONStream(REC).write((String) null);
            new XMLStream(REC).write((String) null);
            new JSONStream(REC).write();
            new XMLStream(REC).write();
        } finally {
            System.setOut(old);
        }
        assertFalse(closed[0]);
        String out = bo.toString();
        assertEquals(2, out.split("\\{\"rec\":\\{\"name\":\"Ann", -1).length - 1, out);
        assertEquals(2, out.split("<rec><name>Ann", -1).length - 1, out);
    }

    private String readJson(JSONStream in, String json) {
        REC.initialize(null, null, true);
        in.readFromString(json);
        return REC.toString();
    }

    /** JSON text read back through SAJParser: dummy root, indented text, escapes, null, members the record lacks, bad text. */
    @Test
    void jsonReadRules() {
        lit("Ann").moveTo(NAME);
        set(QTY.at(2), 42);
        StringBuffer sb = new StringBuffer();
        new JSONStream(REC, lit("true")).writeToStringBuffer(sb);
        assertTrue(sb.toString().startsWith("{\"name\":\"Ann       \",\"row\":[{\"qty\":0,"), sb.toString());
        assertEquals("Ann       000    042    ", readJson(new JSONStream(REC, lit("true")), sb.toString()));

        Config.setProperty(".jsonstream.indent_number", "2");
        try {
            sb.setLength(0);
            new JSONStream(REC).writeToStringBuffer(sb);
        } finally {
            Config.unsetProperty(".jsonstream.indent_number");
        }
        assertTrue(sb.indexOf("{\n  \"rec\":{\n    \"name\":") == 0, sb.toString());
        assertEquals("Ann       000    042    ", readJson(new JSONStream(REC), sb.toString()));

        assertEquals("A/\nAx     000    005    ",
                readJson(new JSONStream(REC), "{\"rec\":{\"x\":{\"y\":[1,2]},\"name\":\"A\\/\\n\\u0041x\",\"row\":[{\"qty\":null},{\"qty\":5}]}}"));
        for (String bad : new String[] {"{\"rec\":{\"name\":\"\\q\"}}", "{\"rec\" {}}", "{\"rec\":{\"name\":}}",
                "{\"rec\":{\"name\":\"A}}", "{\"rec\":{}} x", "\"rec\""})
            assertThrows(VelteraRuntimeException.class, () -> readJson(new JSONStream(REC), bad), bad);
        Config.setProperty(".jsonstream.allow_backslash_escaping_any_character", "true");
        try {
            assertEquals("q", readJson(new JSONStream(REC), "{\"rec\":{\"name\":\"\\q\"}}").trim().substring(0, 1));
        } finally {
            Config.unsetProperty(".jsonstream.allow_backslash_escaping_any_character");
        }
    }

    /* 01 R IDENTIFIED BY "r". 05 ANY IDENTIFIED BY ANY-NAME. 10 ANY-NAME PIC X(10). 10 ANY-VAL PIC X(10). */
    @Test
    void elementNamedByAnItem() {
        byte[] ws = Factory.getMem(20);
        PicX r = Factory.getVarAlphanum(ws, 0, 20, false, null, null, null, "R", false, false);
        PicX any = x(r, 0, 20, null, null, "ANY");
        PicX anyName = x(any, 0, 10, null, null, "ANY-NAME");
        PicX anyVal = x(any, 10, 10, null, null, "ANY-VAL");
        r.setIdentifier(lit("r"), false);
        any.setIdentifier(anyName, false);
        lit("foo").moveTo(anyName);
        lit("bar").moveTo(anyVal);
        StringBuffer sb = new StringBuffer();
        new XMLStream(r).writeToStringBuffer(sb);
        assertTrue(sb.toString().endsWith("<r><foo>bar       </foo></r>"), sb.toString());
        sb.setLength(0);
        new JSONStream(r).writeToStringBuffer(sb);
        assertEquals("{\"r\":{\"foo\":\"bar       \"}}", sb.toString());
        r.initialize(null, null, true);
        new XMLStream(r).readFromString("<r><baz>qux</baz></r>");
        assertEquals("baz       qux       ", r.toString());
        r.initialize(null, null, true);
        new JSONStream(r).readFromString("{\"r\":{\"baz\":\"qux\"}}");
        assertEquals("baz       qux       ", r.toString());
    }

    /* 01 F IDENTIFIED BY "f" NAMESPACE "urn:f". 05 items IDENTIFIED BY "b" BOOLEAN, "n" BOOLEAN, "b64" BASE64, "hx" HEX; written with qualified names. */
    @Test
    void xmlTypedItemsQualified(@TempDir Path dir) {
        byte[] ws = Factory.getMem(11);
        PicX f = Factory.getVarAlphanum(ws, 0, 11, false, null, null, null, "F", false, false);
        PicX b = x(f, 0, 5, null, null, "B");
        NumericVar n = num(f, 5, 1, null, null, "N");
        PicX b64 = x(f, 6, 3, null, null, "B64");
        PicX hx = x(f, 9, 2, null, null, "HX");
        f.setNamespace(lit("urn:f"), false);
        f.setIdentifier(lit("f"), false);
        String[] ids = {"b", "n", "b64", "hx"};
        CobolVar[] items = {b, n, b64, hx};
        for (int i = 0; i < items.length; i++)
            items[i].setIdentifier(lit(ids[i]), false);
        b.setBoolean(true);
        n.setBoolean(true);
        b64.setBase64Binary(true);
        hx.setHexBinary(true);
        lit("TRUE").moveTo(b);
        set(n, 1);
        lit("ABC").moveTo(b64);
        lit("AB").moveTo(hx);
        String fn = dir.resolve("f.xml").toString();
        new XMLStream(f).writeToFile(fn, true);
        assertTrue(read(fn).endsWith("<ns1:f xmlns:ns1=\"urn:f\"><ns1:b>true</ns1:b><ns1:n>true</ns1:n>"
                + "<ns1:b64>QUJD</ns1:b64><ns1:hx>4142</ns1:hx></ns1:f>"), read(fn));
        f.initialize(null, null, true);
        new XMLStream(f).readFromFile(fn);
        assertEquals("true 1ABCAB", f.toString());
    }

    /** .jsonstream/.xmlstream rtrim and omit_empty_elements: blank items left out, or written empty. */
    @Test
    void emptyItemsAndTrimming() {
        set(QTY.at(2), 42);
        lit("ab").moveTo(TAG.at(new int[]{2, 1}));
        String[] keys = {".jsonstream.rtrim", ".xmlstream.rtrim", ".jsonstream.omit_empty_elements", ".xmlstream.omit_empty_elements"};
        StringBuffer sb = new StringBuffer();
        try {
            Config.setProperty(keys[0], "true");
            Config.setProperty(keys[1], "true");
            new JSONStream(REC).writeToStringBuffer(sb);
            new XMLStream(REC).writeToStringBuffer(sb);
            assertEquals("{\"rec\":{\"row\":[{\"qty\":0},{\"qty\":42,\"tag\":[\"ab\"]}]}}<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<rec><row><qty>0</qty></row><row><qty>42</qty><tag>ab</tag></row></rec>", sb.toString());
            Config.setProperty(keys[2], "false");
            Config.setProperty(keys[3], "false");
            sb.setLength(0);
            new JSONStream(REC).writeToStringBuffer(sb);
            new XMLStream(REC).writeToStringBuffer(sb);
            assertEquals("{\"rec\":{\"name\":\"\",\"row\":[{\"qty\":0,\"tag\":[\"\",\"\"]},{\"qty\":42,\"tag\":[\"ab\",\"\"]}]}}"
                    + "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rec><name/><row><qty>0</qty><tag/><tag/></row>"
                    + "<row><qty>42</qty><tag>ab</tag><tag/></row></rec>", sb.toString());
        } finally {
            for (String k : keys)
                Config.unsetProperty(k);
        }
    }

    /* 01 R IDENTIFIED BY "r". 05 ID PIC X(4) IDENTIFIED BY "id" IS ATTRIBUTE. 05 P PIC S9V99 IDENTIFIED BY "p". 05 Q PIC 9V99 IDENTIFIED BY "q". */
    @Test
    void jsonLeavesOutAttributesAndWritesNumbersBelowOne() {
        PicX r = Factory.getVarAlphanum(Factory.getMem(10), 0, 10, false, null, null, null, "R", false, false);
        PicX id = x(r, 0, 4, null, null, "ID");
        NumericVar p = Factory.getVarDisplayAcu(r, 4, 3, false, null, null, null, "P", false, 3, 2, true, false, false);
        NumericVar q = Factory.getVarDisplayAcu(r, 7, 3, false, null, null, null, "Q", false, 3, 2, false, false, false);
        r.setIdentifier(lit("r"), false);
        id.setIdentifier(lit("id"), false);
        id.setAttribute(true);
        p.setIdentifier(lit("p"), false);
        q.setIdentifier(lit("q"), false);
        lit("A1").moveTo(id);
        Factory.getNumLiteral("-0.05", false).moveTo(p);
        StringBuffer sb = new StringBuffer();
        new JSONStream(r).writeToStringBuffer(sb);
        assertEquals("{\"r\":{\"p\":-0.05,\"q\":0.00}}", sb.toString());
        r.initialize(null, null, true);
        new JSONStream(r).readFromString(sb.toString());
        assertEquals("-.05", p.toStringNoGui());
    }

    /*
     * FD CUST-FILE, kept in WS-XML, DOCUMENT-TYPE WS-XSD (PIC X(12) VALUE "cust.xsd"), lines advanced.
     * 01 CUST-FD. 05 CUST IDENTIFIED BY "cust". 10 NAME PIC X(5) IDENTIFIED BY "name".
     */
    @Test
    void xmlFileClosedAndOpenedAgain() {
        PicX fd = Factory.getVarAlphanum(Factory.getMem(5), 0, 5, false, null, null, null, "CUST-FD", false, false);
        PicX cust = x(fd, 0, 5, null, null, "CUST");
        PicX name = x(cust, 0, 5, null, null, "NAME");
        cust.setIdentifier(lit("cust"), false);
        name.setIdentifier(lit("name"), false);
        PicX xml = Factory.getVarAlphanum(Factory.getMem(300), 0, 300, false, null, null, null, "WS-XML", false, false);
        PicX xsd = Factory.getVarAlphanum(Factory.getMem(12), 0, 12, false, lit("cust.xsd"), null, null, "WS-XSD", false, false);
        XmlFile file = Factory.getFileXml("CUST-FILE", fd, xml, true, xsd);
        String[] written = new String[2];
        for (int i = 0; i < 2; i++) {
            lit("Ann").moveTo(name);
            file.open(lit("cust.xml"), 2, 0);
            file.writeXml(cust, null, 0);
            file.close();
            written[i] = xml.toString();
            fd.initialize(null, null, true);
            file.open(lit("cust.xml"), 1, 0);
            file.readXml(null);
            assertEquals("0", file.getFileStatus());
            assertEquals("Ann  ", name.toString());
            file.close();
        }
        assertEquals(written[0], written[1]);
        assertTrue(written[0].contains("xsi:noNamespaceSchemaLocation=\"cust.xsd\""), written[0]);
    }

    /* 01 CUST-FD. 05 CUST IDENTIFIED BY "cust". 10 ITEM IDENTIFIED BY "item". 15 NAME PIC X(5) IDENTIFIED BY "name". */
    @Test
    void xmlFileWriteAllAddsTheKeyWithItsItems() {
        PicX fd = Factory.getVarAlphanum(Factory.getMem(5), 0, 5, false, null, null, null, "CUST-FD", false, false);
        PicX cust = x(fd, 0, 5, null, null, "CUST");
        PicX item = x(cust, 0, 5, null, null, "ITEM");
        PicX name = x(item, 0, 5, null, null, "NAME");
        cust.setIdentifier(lit("cust"), false);
        item.setIdentifier(lit("item"), false);
        name.setIdentifier(lit("name"), false);
        PicX xml = Factory.getVarAlphanum(Factory.getMem(300), 0, 300, false, null, null, null, "WS-XML", false, false);
        XmlFile file = Factory.getFileXml("CUST-FILE", fd, xml, false, null);
        file.open(lit("cust.xml"), 2, 0);
        for (String n : new String[] {"Ann", "Bob"}) {
            lit(n).moveTo(name);
            file.writeXml(cust, item, XmlFile.WRITE_ALL);                 // WRITE ... KEY IS ITEM, all of it
        }
        file.writeXml(cust, null, 0);
        file.close();
        assertEquals("<cust><item><name>Ann</name></item><item><name>Bob</name></item></cust>", xml.toString().trim());
    }

    /** A control character without a short escape (ESC) is written as a unicode escape, so the text stays JSON. */
    @Test
    void jsonEscapesOtherControlCharacters() {
        lit("a\u001bb").moveTo(NAME);
        StringBuffer sb = new StringBuffer();
        new JSONStream(REC).writeToStringBuffer(sb);
        assertTrue(sb.toString().startsWith("{\"rec\":{\"name\":\"a\\u001bb       \""), sb.toString());
    }

    /* 01 R IDENTIFIED BY "r". 05 P PIC 9V99 IDENTIFIED BY "p" NULLABLE. */
    @Test
    void jsonNullableZeroWithDecimalsIsNull() {
        PicX r = Factory.getVarAlphanum(Factory.getMem(3), 0, 3, false, null, null, null, "R", false, false);
        NumericVar p = Factory.getVarDisplayAcu(r, 0, 3, false, null, null, null, "P", false, 3, 2, false, false, false);
        r.setIdentifier(lit("r"), false);
        p.setIdentifier(lit("p"), false);
        p.setNullable(true);
        StringBuffer sb = new StringBuffer();
        new JSONStream(r).writeToStringBuffer(sb);
        assertEquals("{\"r\":{\"p\":null}}", sb.toString());
    }

    /** The writer that getPrintWriter gives for the console is not System.out's end: a WRITE after it leaves System.out open. */
    @Test
    void writeAfterGetPrintWriterLeavesSystemOutOpen() {
        PrintStream old = System.out;
        boolean[] closed = {false};
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true) {
            public void close() {
                closed[0] = true;
            }
        });
        try {
            XMLStream s = new XMLStream(REC);
            s.getPrintWriter();
            s.write();
        } finally {
            System.setOut(old);
        }
        assertFalse(closed[0]);
    }

    /** With .xmlstream.resolve_references a document is still read in the charset that it declares. */
    @Test
    void resolvedReferencesKeepTheDocumentCharset() {
        byte[] doc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rec><name>\u00e9t\u00e9</name></rec>".getBytes(StandardCharsets.ISO_8859_1);
        Config.setProperty(".xmlstream.resolve_references", "true");
        try {
            new XMLStream(REC).readFromStream(new ByteArrayInputStream(doc));
        } finally {
            Config.unsetProperty(".xmlstream.resolve_references");
        }
        assertEquals("\u00e9t\u00e9", NAME.toString().trim());
    }

    /*
     * 01 R IDENTIFIED BY "r". 05 ID PIC X(2) IDENTIFIED BY "id" IS ATTRIBUTE. 05 T PIC X(3) OCCURS 2 IDENTIFIED BY "t".
     *    05 ITEM IDENTIFIED BY "item". 10 CODE PIC X(2) IDENTIFIED BY "code" IS ATTRIBUTE. 10 TXT PIC X(3).
     * The keyed operations of an XML file: READ of a key without START ends; WRITE of a root attribute and of an element with its items.
     */
    @Test
    void xmlFileKeyedReadAndWrite() {
        PicX r = Factory.getVarAlphanum(Factory.getMem(13), 0, 13, false, null, null, null, "R", false, false);
        PicX id = x(r, 0, 2, null, null, "ID");
        PicX t = x(r, 2, 3, new int[]{3}, new int[]{2}, "T");
        PicX item = x(r, 8, 5, null, null, "ITEM");
        PicX code = x(item, 8, 2, null, null, "CODE");
        PicX txt = x(item, 10, 3, null, null, "TXT");
        r.setIdentifier(lit("r"), false);
        id.setIdentifier(lit("id"), false);
        id.setAttribute(true);
        t.setIdentifier(lit("t"), false);
        item.setIdentifier(lit("item"), false);
        code.setIdentifier(lit("code"), false);
        code.setAttribute(true);
        XMLStream s = new XMLStream(r, true, false);
        s.readFromString("<r id=\"A1\"><t>ab</t><t>cd</t><item code=\"C1\">xyz</item></r>");
        int reads = 0;
        while (reads < 5 && s.readKey(t) > 0)
            reads++;
        assertEquals(2, reads);
        lit("B2").moveTo(id);
        lit("C9").moveTo(code);
        lit("uvw").moveTo(txt);
        assertTrue(s.writeKey(id, false));
        assertTrue(s.writeKey(item, true));
        StringBuffer sb = new StringBuffer();
        s.writeToStringBuffer(sb);
        assertEquals("<r id=\"B2\"><item code=\"C9\">uvw</item></r>", sb.toString());
    }

    static String read(String fn) {
        try {
            return Files.readString(Path.of(fn));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
