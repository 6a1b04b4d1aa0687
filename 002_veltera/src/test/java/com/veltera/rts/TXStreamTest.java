package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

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
class TXStreamTest {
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

    static String read(String fn) {
        try {
            return Files.readString(Path.of(fn));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
