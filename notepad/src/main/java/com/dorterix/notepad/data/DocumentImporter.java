/*
 * Classifies a file from its leading bytes and converts plain text or a Word .docx into HTML for
 * the editor. sniff looks at up to 4096 head bytes for an SQLite header, a ZIP signature or mostly
 * printable content, and isDocx tells a Word package apart from other ZIP archives. Plain text
 * goes through readText, which picks a decoding, and then textToHtml, which emits one div per line
 * with a direction taken from its first strong letter. docxToHtml parses word/document.xml with
 * DOM and walks the body through blocks, paragraph, table and runs, all appending into one shared
 * StringBuilder. No mutable state is kept, so the public methods can be called in any order.
 */
package com.dorterix.notepad.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns an imported file into editor text.
 */
public final class DocumentImporter {

    /**
     * Result codes of sniff. A .docx is itself a ZIP archive, so it sniffs as KIND_ZIP.
     */
    public static final int KIND_UNKNOWN = 0;
    public static final int KIND_SQLITE = 1;
    public static final int KIND_ZIP = 2;
    public static final int KIND_TEXT = 3;

    /** Largest file we will read into memory. */
    public static final long MAX_BYTES = 40L << 20;

    /**
     * Namespace URI of WordprocessingML. blocks uses it to ignore foreign elements and attributes
     * are read through it, while table, runs and child match local names only.
     */
    private static final String W_NS =
            "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private DocumentImporter() {
    }

    /** What a file actually is, judged from its bytes, never its name. */
    public static int sniff(File file) throws IOException {
        // Only one read call is made, so the sample is whatever that call returns, at most 4096
        // bytes; the later checks use read, not the array length.
        byte[] head = new byte[4096];
        int read;
        InputStream in = new FileInputStream(file);
        try {
            read = in.read(head);
        } finally {
            in.close();
        }
        // An empty file, where read returns -1, is unknown rather than text.
        if (read <= 0) {
            return KIND_UNKNOWN;
        }
        // The SQLite test runs before the text test, so a database is never classed as text.
        if (read >= 16 && new String(head, 0, 15, "US-ASCII").equals("SQLite format 3")) {
            return KIND_SQLITE;
        }
        // ZIP local file header signature: the letters P and K followed by the raw byte values 3
        // and 4, not the digits.
        if (read >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return KIND_ZIP;
        }
        if (looksLikeText(head, read)) {
            return KIND_TEXT;
        }
        return KIND_UNKNOWN;
    }

    /**
     * A UTF-16 byte order mark accepts the sample outright; otherwise control bytes must stay
     * under 2% of it.
     */
    private static boolean looksLikeText(byte[] bytes, int length) {
        if (length >= 2) {
            int a = bytes[0] & 0xff;
            int b = bytes[1] & 0xff;
            if ((a == 0xff && b == 0xfe) || (a == 0xfe && b == 0xff)) {
                return true; // UTF-16
            }
        }
        // Counts NUL and control bytes below 0x20 except 0x09 to 0x0d (tab through carriage
        // return). Bytes 0x80 and above count as ordinary, so UTF-8 and single-byte encodings
        // pass.
        int controls = 0;
        for (int i = 0; i < length; i++) {
            int c = bytes[i] & 0xff;
            if (c == 0) {
                controls++;
            } else if (c < 0x09 || (c > 0x0d && c < 0x20)) {
                controls++;
            }
        }
        // With a full 4096-byte sample, 81 controls pass (4050 < 4096) and 82 fail (4100). A
        // 10-byte sample tolerates none, since 1 * 50 is already 50.
        return controls * 50 < length; // fewer than 2% control bytes
    }

    // ---------- text ----------

    /**
     * Reads a text file, detecting the encoding rather than assuming one.
     *
     * <p>Order: BOM, then UTF-8 (strict), then the Windows Arabic codepage.
     */
    public static String readText(File file) throws IOException {
        // The size is checked before reading, so an oversized file is refused without loading it.
        // MAX_BYTES is 40 << 20, that is 41,943,040 bytes.
        if (file.length() > MAX_BYTES) {
            throw new IOException("file too large");
        }
        byte[] bytes = readAll(file);

        // A UTF-8 byte order mark is dropped by decoding from offset 3.
        if (bytes.length >= 3
                && (bytes[0] & 0xff) == 0xef
                && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf) {
            return new String(bytes, 3, bytes.length - 3, "UTF-8");
        }
        // FF FE marks little-endian UTF-16 and FE FF big-endian; both marker bytes are skipped.
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            return new String(bytes, 2, bytes.length - 2, "UTF-16LE");
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return new String(bytes, 2, bytes.length - 2, "UTF-16BE");
        }

        // REPORT makes the decoder throw on the first invalid sequence instead of inserting
        // replacement characters, so any non-UTF-8 byte sends the whole file to the fallback. An
        // empty file decodes here to an empty string.
        CharsetDecoder strict = Charset.forName("UTF-8")
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return strict.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException notUtf8) {
            // Not valid UTF-8: fall back to the Windows Arabic codepage.
            return new String(bytes, Charset.forName("windows-1256"));
        }
    }

    /**
     * Converts plain text to HTML, choosing a direction per line from its
     * first strong character. A line without one keeps the previous line's
     * direction.
     */
    public static String textToHtml(String text) {
        // null gives an empty document rather than an exception.
        if (text == null) {
            return "";
        }
        // CRLF is replaced before a lone CR, so each Windows line end becomes one break, not two.
        String normalized = text
                .replace("\r\n", "\n")
                .replace("\r", "\n");
        // Limit -1 keeps trailing empty strings: a text ending in a newline gets a final empty
        // line, and an empty text gives one empty line.
        String[] lines = normalized.split("\n", -1);
        StringBuilder html = new StringBuilder();
        // Leading lines without a strong character, such as a first line of only digits, become
        // right-to-left.
        String previousDirection = "rtl";
        for (String line : lines) {
            String direction = lineDirection(line, previousDirection);
            // Carried forward so a neutral line, for example one holding only a number, inherits
            // the direction of the line above.
            previousDirection = direction;
            html.append("<div dir=\"").append(direction);
            // unicode-bidi:plaintext lets the browser order mixed text inside the line, while
            // text-align follows the chosen direction.
            html.append("\" style=\"unicode-bidi:plaintext;text-align:");
            html.append("rtl".equals(direction) ? "right" : "left").append(";\">");
            // An empty line becomes a break so its div keeps a line of height.
            html.append(line.length() == 0 ? "<br>" : escape(line)).append("</div>");
        }
        return html.toString();
    }

    /**
     * Returns on the first code point that isRtlCodePoint or isLtrCodePoint accepts. Examples: x =
     * 1 gives ltr at x; 12 * 3 has no letters but is all ASCII with punctuation, so ltr; -5 is
     * also ltr because of the minus sign; 12 followed by a euro sign keeps the previous direction,
     * because that sign is above 0x7f and clears onlyAscii.
     */
    private static String lineDirection(String line, String previousDirection) {
        // The first strong character decides; a pure-ASCII line with code-like
        // punctuation but no letters is treated as left-to-right.
        boolean onlyAscii = true;
        boolean sawPunctuation = false;
        int index = 0;
        while (index < line.length()) {
            // codePointAt with charCount steps over surrogate pairs, so a character outside the
            // BMP is tested as one code point.
            int codePoint = line.codePointAt(index);
            index += Character.charCount(codePoint);
            if (isRtlCodePoint(codePoint)) {
                return "rtl";
            }
            if (isLtrCodePoint(codePoint)) {
                return "ltr";
            }
            if (codePoint > 0x7f) {
                onlyAscii = false;
            } else if ("()[]{}<>;=+*/%&|^~!?:,.-_#".indexOf(codePoint) >= 0) {
                sawPunctuation = true;
            }
        }
        // Reached only when the line has no strong letter at all.
        if (onlyAscii && sawPunctuation) {
            return "ltr";
        }
        return previousDirection;
    }

    // ---------- docx ----------

    /** True when {@code file} is a Word .docx, regardless of what it is called. */
    public static boolean isDocx(File file) {
        ZipFile zip = null;
        try {
            // The test is opening the file as a ZIP and finding word/document.xml. A file that is
            // not a ZIP throws and gives false, as does any other failure.
            zip = new ZipFile(file);
            return zip.getEntry("word/document.xml") != null;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Close errors are swallowed so they cannot change the result already decided.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads a .docx into HTML, keeping paragraphs, bold, italic, underline,
     * alignment and simple tables. Everything else is dropped.
     */
    public static String docxToHtml(File file) throws Exception {
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry entry = zip.getEntry("word/document.xml");
            if (entry == null) {
                throw new IOException("not a Word document");
            }
            // getSize is the entry's uncompressed size; above the limit the document is refused
            // before parsing.
            if (entry.getSize() > MAX_BYTES) {
                throw new IOException("document too large");
            }
            InputStream in = zip.getInputStream(entry);
            Document document;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness is needed for getElementsByTagNameNS and getLocalName below;
                // without it getLocalName returns null for parsed elements.
                factory.setNamespaceAware(true);
                try {
                    // With this feature a document carrying a DOCTYPE fails to parse. A parser
                    // lacking the feature throws here, that is ignored, and parsing still goes
                    // ahead.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignored) {
                }
                try {
                    factory.setExpandEntityReferences(false);
                } catch (Exception ignored) {
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(in);
            } finally {
                in.close();
            }
            // Only the first w:body is converted, and a document without one yields an empty
            // string.
            NodeList bodies = document.getElementsByTagNameNS(W_NS, "body");
            if (bodies.getLength() == 0) {
                return "";
            }
            StringBuilder html = new StringBuilder();
            blocks((Element) bodies.item(0), html);
            return html.toString();
        } finally {
            zip.close();
        }
    }

    /**
     * Walks direct children in document order: w:p becomes a div and w:tbl a table, while w:sdt
     * and w:sdtContent are descended into so content inside content controls is kept. Any other
     * element is skipped.
     */
    private static void blocks(Element parent, StringBuilder html) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if (!W_NS.equals(element.getNamespaceURI())) {
                continue;
            }
            String name = element.getLocalName();
            if ("p".equals(name)) {
                paragraph(element, html);
            } else if ("tbl".equals(name)) {
                table(element, html);
            } else if ("sdt".equals(name) || "sdtContent".equals(name)) {
                blocks(element, html);
            }
        }
    }

    /**
     * Emits each w:tr as a row and each w:tc as a cell. Each cell's content goes back through
     * blocks, so paragraphs and nested tables inside cells are kept. Row and cell properties such
     * as widths and merges are not read.
     */
    private static void table(Element table, StringBuilder html) {
        html.append("<table style=\"border-collapse:collapse;width:100%\" border=\"1\">");
        for (Node rowNode = table.getFirstChild(); rowNode != null; rowNode = rowNode.getNextSibling()) {
            if (!(rowNode instanceof Element) || !"tr".equals(((Element) rowNode).getLocalName())) {
                continue;
            }
            html.append("<tr>");
            for (Node cellNode = rowNode.getFirstChild(); cellNode != null; cellNode = cellNode.getNextSibling()) {
                if (!(cellNode instanceof Element) || !"tc".equals(((Element) cellNode).getLocalName())) {
                    continue;
                }
                html.append("<td>");
                blocks((Element) cellNode, html);
                html.append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
    }

    /**
     * Reads alignment and heading style from w:pPr, then wraps the rendered runs in a div with
     * dir=auto, so the browser picks the direction from the content.
     */
    private static void paragraph(Element paragraph, StringBuilder html) {
        Element properties = child(paragraph, "pPr");
        String align = null;
        boolean headingStyle = false;
        if (properties != null) {
            Element justification = child(properties, "jc");
            if (justification != null) {
                String value = justification.getAttributeNS(W_NS, "val");
                // Mapping of w:jc values: center stays center, start goes to right, end to left,
                // and both or distribute to justify. Any other value leaves align null, and no
                // text-align is written.
                if ("center".equals(value)) {
                    align = "center";
                } else if ("right".equals(value) || "start".equals(value)) {
                    align = "right";
                } else if ("left".equals(value) || "end".equals(value)) {
                    align = "left";
                } else if ("both".equals(value) || "distribute".equals(value)) {
                    align = "justify";
                }
            }
            Element style = child(properties, "pStyle");
            if (style != null) {
                // Matched by prefix after lowercasing, so ids such as Heading1 or heading2 count.
                // A missing val reads as an empty string and does not match.
                String value = style.getAttributeNS(W_NS, "val").toLowerCase();
                headingStyle = value.startsWith("heading");
            }
        }

        // Runs go to their own buffer first so an empty paragraph can be detected and given a
        // break.
        StringBuilder content = new StringBuilder();
        runs(paragraph, content, headingStyle);

        html.append("<div dir=\"auto\"");
        if (align != null) {
            html.append(" style=\"text-align:").append(align).append("\"");
        }
        html.append(">").append(content.length() == 0 ? "<br>" : content.toString());
        html.append("</div>");
    }

    /**
     * Descends into hyperlink, smartTag and ins wrappers so their runs are kept. Other non-run
     * elements are skipped.
     */
    private static void runs(Element parent, StringBuilder html, boolean headingStyle) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            String name = element.getLocalName();
            if ("hyperlink".equals(name) || "smartTag".equals(name) || "ins".equals(name)) {
                runs(element, html, headingStyle);
                continue;
            }
            if (!"r".equals(name)) {
                continue;
            }

            boolean bold = false;
            boolean italic = false;
            boolean underline = false;
            Element runProperties = child(element, "rPr");
            if (runProperties != null) {
                // A heading paragraph forces bold on every run, whether or not the run has
                // properties.
                bold = on(runProperties, "b") || headingStyle;
                italic = on(runProperties, "i");
                Element underlineNode = child(runProperties, "u");
                // A w:u with any val other than none underlines. A w:u without val reads as an
                // empty string and so also underlines.
                if (underlineNode != null
                        && !"none".equals(underlineNode.getAttributeNS(W_NS, "val"))) {
                    underline = true;
                }
            } else {
                bold = headingStyle;
            }

            StringBuilder text = new StringBuilder();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element)) {
                    continue;
                }
                String childName = ((Element) child).getLocalName();
                // w:t text is escaped; a tab becomes an em space and w:br or w:cr a line break.
                // Other run children contribute nothing.
                if ("t".equals(childName)) {
                    text.append(escape(child.getTextContent()));
                } else if ("tab".equals(childName)) {
                    text.append("&emsp;");
                } else if ("br".equals(childName) || "cr".equals(childName)) {
                    text.append("<br>");
                }
            }
            // A run with no text produces no tags at all.
            if (text.length() == 0) {
                continue;
            }
            String content = text.toString();
            // Tags nest in a fixed order: a bold, italic, underlined run becomes u around i around
            // b around the text.
            if (bold) {
                content = "<b>" + content + "</b>";
            }
            if (italic) {
                content = "<i>" + content + "</i>";
            }
            if (underline) {
                content = "<u>" + content + "</u>";
            }
            html.append(content);
        }
    }

    /**
     * Absent means off. A present toggle is on unless val is 0, false or off, so a bare w:b with
     * no val is on.
     */
    private static boolean on(Element parent, String name) {
        Element toggle = child(parent, name);
        if (toggle == null) {
            return false;
        }
        String value = toggle.getAttributeNS(W_NS, "val");
        return !("0".equals(value) || "false".equals(value) || "off".equals(value));
    }

    /**
     * First direct child with a matching local name, in any namespace. Grandchildren are not
     * searched; null means none.
     */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    // ---------- helpers ----------

    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        // & is replaced first so the entities added for < and > are not escaped a second time.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /** A title from a file name, without its directory or extension. */
    public static String titleFromName(String name) {
        // Strips the directory at the last slash of either kind, then the extension at the last
        // dot. Example: C:\notes\plan.v2.txt gives plan.v2, while .hidden keeps its whole name
        // because a dot at index 0 is not taken as an extension.
        String value = name == null ? "" : name.trim();
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        int dot = value.lastIndexOf('.');
        if (dot > 0) {
            value = value.substring(0, dot);
        }
        // A name that ends up empty, such as null or a path ending in a slash, gets a fixed
        // default title.
        return value.length() == 0
                ? "\u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0648\u0627\u0631\u062f\u0634\u062f\u0647" : value;
    }

    /**
     * Basic Latin letters, U+00C0 to U+024F, and the Greek and Cyrillic blocks count as
     * left-to-right.
     */
    private static boolean isLtrCodePoint(int cp) {
        return (cp >= 'A' && cp <= 'Z')
                || (cp >= 'a' && cp <= 'z')
                || (cp >= 0x00c0 && cp <= 0x024f)
                || (cp >= 0x0370 && cp <= 0x03ff)
                || (cp >= 0x0400 && cp <= 0x04ff);
    }

    /**
     * The Hebrew and Arabic blocks, the Arabic presentation forms and the right-to-left mark
     * U+200F count as right-to-left.
     */
    private static boolean isRtlCodePoint(int cp) {
        return (cp >= 0x0590 && cp <= 0x05ff)
                || (cp >= 0x0600 && cp <= 0x06ff)
                || (cp >= 0x0750 && cp <= 0x077f)
                || (cp >= 0x08a0 && cp <= 0x08ff)
                || (cp >= 0xfb50 && cp <= 0xfdff)
                || (cp >= 0xfe70 && cp <= 0xfeff)
                || cp == 0x200f;
    }

    /**
     * Reads in 16 KiB chunks until end of stream, so the result holds the bytes actually present,
     * not the earlier reported length. The initial capacity is that length plus 16, capped at
     * MAX_BYTES so the int cast cannot overflow.
     */
    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.min(file.length() + 16, MAX_BYTES));
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
