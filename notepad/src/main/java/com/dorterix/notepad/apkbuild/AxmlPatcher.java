/*
 * Rewrites a compiled Android binary XML manifest. patch walks the top-level chunks after the root
 * header. It decodes the string pool into a Pool, keeps the resource map as raw bytes, decodes
 * start-element chunks into Chunk and Attr objects, and keeps every other chunk raw. applyEdits
 * then changes attribute values in place, appends any new strings through Pool.indexOf, marks
 * chunks for removal and fills in the Report. Finally the pool is re-encoded, followed by the
 * resource map and the surviving chunks, under a new root header whose total size is recomputed.
 */
package com.dorterix.notepad.apkbuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits a compiled AndroidManifest.xml on the bytes.
 *
 * The chunks are parsed into a list, the requested edits are applied to the
 * string pool and the start-element attributes, and the file is reassembled.
 */
public final class AxmlPatcher {

    // Chunk types
    private static final int CHUNK_STRING_POOL  = 0x0001;
    private static final int CHUNK_AXML         = 0x0003;
    private static final int CHUNK_RESOURCE_MAP = 0x0180;
    private static final int CHUNK_START_ELEMENT = 0x0102;
    private static final int CHUNK_END_ELEMENT  = 0x0103;

    // Resource value types
    private static final int TYPE_STRING  = 0x03;
    /**
     * Used by setInt: the attribute's data then holds a plain decimal integer.
     */
    private static final int TYPE_INT_DEC = 0x10;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset UTF16 = Charset.forName("UTF-16LE");

    /** What to change. A null field means leave it alone. */
    public static final class Edits {
        public String packageName;
        /**
         * The Integer fields use null to mean "untouched"; removeInternet is a primitive, so its
         * default of false leaves the permission in place.
         */
        public Integer versionCode;
        public String versionName;
        public Integer minSdk;
        public Integer targetSdk;
        public boolean removeInternet;
        /** App label (android:label). */
        public String appLabel;
    }

    /** What was found and done. */
    public static final class Report {
        /**
         * Stays null when no manifest element with a package attribute is seen.
         */
        public String oldPackage;
        public boolean packageChanged;
        /** android:name and friends that had to be made fully qualified. */
        public int namesExpanded;
        public boolean versionCodeChanged;
        public boolean versionNameChanged;
        public boolean minSdkChanged;
        public boolean targetSdkChanged;
        /**
         * Set whenever the INTERNET permission is found, whether or not it is removed.
         */
        public boolean internetPresent;
        public boolean internetRemoved;
        public boolean labelChanged;
        /** Resource id of the app icon, 0 unless the attribute is a resource reference. */
        public int iconResId;
        /**
         * Follows the same rule as iconResId, for android:roundIcon.
         */
        public int roundIconResId;
        /** Providers whose authorities string was rewritten. */
        public int authoritiesChanged;
    }

    /**
     * Input must start with the binary XML chunk type. An IOException is thrown for input shorter
     * than 8 bytes, for a chunk whose size is under 8 or runs past the end, for a pool with
     * styles, or when no string pool exists. The report is filled in as a side effect and the
     * rebuilt bytes are returned.
     */
    public static byte[] patch(byte[] input, Edits edits, Report report) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        if (input.length < 8 || (buf.getShort(0) & 0xFFFF) != CHUNK_AXML) {
            throw new IOException("AndroidManifest.xml is not a binary XML file");
        }
        // The declared root header size decides where the first child chunk begins; the output
        // always uses an 8-byte header.
        int headerSize = buf.getShort(2) & 0xFFFF;

        Pool pool = null;
        byte[] resourceMap = null;
        List<Chunk> chunks = new ArrayList<Chunk>();

        int pos = headerSize;
        // Trailing bytes fewer than a chunk header are ignored.
        while (pos + 8 <= input.length) {
            int type = buf.getShort(pos) & 0xFFFF;
            int size = buf.getInt(pos + 4);
            // Rejecting sizes under 8 also keeps pos advancing, so the loop cannot spin on one
            // chunk.
            if (size < 8 || pos + size > input.length) {
                throw new IOException("Broken manifest chunk at " + pos);
            }
            if (type == CHUNK_STRING_POOL) {
                pool = parsePool(buf, pos);
            } else if (type == CHUNK_RESOURCE_MAP) {
                // The resource map is kept byte for byte.
                resourceMap = slice(input, pos, size);
            } else if (type == CHUNK_START_ELEMENT) {
                // Only start elements are decoded, because only their attributes are edited; end
                // elements and any other chunk type are copied back unchanged.
                chunks.add(parseStart(buf, pos, size));
            } else {
                Chunk c = new Chunk();
                c.type = type;
                c.raw = slice(input, pos, size);
                chunks.add(c);
            }
            pos += size;
        }
        if (pool == null) {
            throw new IOException("Manifest has no string pool");
        }

        // Edits only append strings to the pool and never reorder it, so string indices inside the
        // raw chunks and the resource map stay valid.
        applyEdits(pool, chunks, edits, report);

        // Reassemble: root header, string pool, resource map, chunks.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The pool goes first and the resource map second, which keeps each existing string index
        // paired with the same map entry.
        writePool(body, pool);
        if (resourceMap != null) {
            body.write(resourceMap);
        }
        for (Chunk c : chunks) {
            // Chunks marked by applyEdits, including the matching end elements, are dropped here.
            if (c.remove) continue;
            if (c.isStart()) {
                writeStart(body, c);
            } else {
                body.write(c.raw);
            }
        }
        byte[] bodyBytes = body.toByteArray();

        // The root size field covers the whole file: the 8-byte header plus the body.
        ByteBuffer out = ByteBuffer.allocate(8 + bodyBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) CHUNK_AXML);
        out.putShort((short) 8);
        out.putInt(8 + bodyBytes.length);
        out.put(bodyBytes);
        return out.array();
    }

    // --- semantics --------------------------------------------------------

    private static void applyEdits(Pool pool, List<Chunk> chunks, Edits e, Report r) throws IOException {
        // The chunks are walked in document order, so the package read from the manifest element
        // is already known when its child components are reached.
        String pkgOld = null;

        for (int i = 0; i < chunks.size(); i++) {
            Chunk c = chunks.get(i);
            if (!c.isStart()) continue;
            String el = pool.get(c.name);
            if (el == null) continue;

            if (el.equals("manifest")) {
                Attr pk = find(pool, c, "package");
                if (pk != null) {
                    // pool.get returns null when the attribute has no raw string (rawValue -1),
                    // leaving oldPackage null.
                    pkgOld = pool.get(pk.rawValue);
                    r.oldPackage = pkgOld;
                    if (e.packageName != null) {
                        setString(pool, pk, e.packageName);
                        r.packageChanged = true;
                    }
                }
                Attr vn = find(pool, c, "versionName");
                if (vn != null && e.versionName != null) {
                    setString(pool, vn, e.versionName);
                    r.versionNameChanged = true;
                }
                Attr vc = find(pool, c, "versionCode");
                if (vc != null && e.versionCode != null) {
                    // setInt replaces any previous value and drops the raw string.
                    setInt(vc, e.versionCode);
                    r.versionCodeChanged = true;
                }
            } else if (el.equals("uses-sdk")) {
                Attr mn = find(pool, c, "minSdkVersion");
                if (mn != null && e.minSdk != null) {
                    setInt(mn, e.minSdk);
                    r.minSdkChanged = true;
                }
                Attr ts = find(pool, c, "targetSdkVersion");
                if (ts != null && e.targetSdk != null) {
                    setInt(ts, e.targetSdk);
                    r.targetSdkChanged = true;
                }
            } else if (el.equals("application")) {
                Attr ic = find(pool, c, "icon");
                if (ic != null) {
                    // Only a reference value (type 0x01) is reported, with data as its resource
                    // id; a literal leaves iconResId at 0.
                    if (ic.type == 0x01) r.iconResId = ic.data; // @Rxxx
                }
                Attr ri = find(pool, c, "roundIcon");
                if (ri != null) {
                    if (ri.type == 0x01) r.roundIconResId = ri.data;
                }

                // App label, set as a literal string.
                Attr lb = find(pool, c, "label");
                if (lb != null && e.appLabel != null) {
                    setString(pool, lb, e.appLabel);
                    r.labelChanged = true;
                }

                // Application class: a relative name is resolved against the
                // original package when the package is renamed.
                expandName(pool, c, "name", pkgOld, r, e.packageName != null);
            } else if (el.equals("activity") || el.equals("service") || el.equals("receiver")
                    || el.equals("provider") || el.equals("activity-alias")) {
                // Relative component names are resolved against the original
                // package when the package is renamed.
                expandName(pool, c, "name", pkgOld, r, e.packageName != null);
                // activity-alias uses targetActivity to point at a real activity, so it is
                // expanded by the same rule.
                expandName(pool, c, "targetActivity", pkgOld, r, e.packageName != null);

                // Provider authorities containing the old package are rewritten
                // to the new one.
                Attr aut = find(pool, c, "authorities");
                // String.replace changes every occurrence. For example, with "com.a" renamed to
                // "com.b", "com.a.files;com.a.sync" becomes "com.b.files;com.b.sync".
                if (aut != null && pkgOld != null && e.packageName != null) {
                    String v = pool.get(aut.rawValue);
                    if (v != null && v.indexOf(pkgOld) >= 0) {
                        setString(pool, aut, v.replace(pkgOld, e.packageName));
                        r.authoritiesChanged++;
                    }
                }
            } else if (el.equals("uses-permission")) {
                Attr nm = find(pool, c, "name");
                if (nm != null) {
                    String v = pool.get(nm.rawValue);
                    // Only an exact match on the raw string value counts.
                    if ("android.permission.INTERNET".equals(v)) {
                        r.internetPresent = true;
                        if (e.removeInternet) {
                            // Only the start is marked here; the loop below also removes its end
                            // element and everything between them.
                            c.remove = true;
                            r.internetRemoved = true;
                        }
                    }
                }
            }
        }

        // Removing the start of an element means removing its end as well.
        for (int i = 0; i < chunks.size(); i++) {
            Chunk c = chunks.get(i);
            if (c.isStart() && c.remove) {
                // Every later chunk is marked up to and including the matching end element. Nested
                // starts raise depth so that their own ends do not stop the scan. For a bare
                // uses-permission, the next chunk is its end at depth 0: it is marked, then the
                // scan breaks.
                int depth = 0;
                for (int j = i + 1; j < chunks.size(); j++) {
                    Chunk d = chunks.get(j);
                    d.remove = true;
                    if (d.isStart()) {
                        depth++;
                    } else if (d.type == CHUNK_END_ELEMENT) {
                        if (depth == 0) break;
                        depth--;
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the attribute exists, the package is being renamed, the original package
     * is known, and the value is a non-empty TYPE_STRING. With pkgOld "com.a", ".Main" and "Main"
     * both become "com.a.Main". A name with an inner dot, such as "x.y.Main", is taken as fully
     * qualified and left alone.
     */
    private static void expandName(Pool pool, Chunk c, String attrName, String pkgOld,
                                   Report r, boolean packageRenamed) {
        Attr a = find(pool, c, attrName);
        if (a == null) return;
        if (!packageRenamed || pkgOld == null) return;
        String v = pool.get(a.rawValue);
        if (v == null || v.length() == 0 || a.type != TYPE_STRING) return;

        String expanded = null;
        if (v.charAt(0) == '.') {
            expanded = pkgOld + v;
        } else if (v.indexOf('.') < 0) {
            // shortClassName: package + "." + name
            expanded = pkgOld + "." + v;
        }
        if (expanded != null) {
            setString(pool, a, expanded);
            r.namesExpanded++;
        }
    }

    /**
     * Matches on the attribute's name string only, ignoring its namespace, and returns the first
     * match or null.
     */
    private static Attr find(Pool pool, Chunk c, String name) {
        for (int i = 0; i < c.attrs.size(); i++) {
            Attr a = c.attrs.get(i);
            if (name.equals(pool.get(a.name))) return a;
        }
        return null;
    }

    /**
     * Reuses the index of an existing equal string, or appends a new one. Both the raw value and
     * the typed data point at that index.
     */
    private static void setString(Pool pool, Attr a, String v) {
        int idx = pool.indexOf(v);
        a.rawValue = idx;
        a.type = TYPE_STRING;
        a.data = idx;
    }

    private static void setInt(Attr a, int v) {
        // A raw value of -1 means the attribute has no raw string.
        a.rawValue = -1;
        a.type = TYPE_INT_DEC;
        a.data = v;
    }

    /**
     * Mirrors one 20-byte attribute entry: namespace and name string indices, raw string index,
     * then the typed value's size, reserved byte, type and data.
     */
    private static final class Attr {
        int ns, name, rawValue;
        int size, res0, type, data;
    }

    /**
     * Holds one top-level chunk. A start element keeps its decoded header fields and attrs instead
     * of raw bytes; remove makes patch skip it on output.
     */
    private static final class Chunk {
        int type;
        boolean remove;
        byte[] raw; // only for non-start chunks

        // start-element fields
        int lineNumber, comment, ns, name;
        int attrStart, attrSize, idIndex, classIndex, styleIndex;
        List<Attr> attrs;

        boolean isStart() { return type == CHUNK_START_ELEMENT; }
    }

    // --- string pool ------------------------------------------------------

    private static final class Pool {
        /**
         * Records the encoding that was read, so writePool writes the same one.
         */
        boolean utf8;
        List<String> strings = new ArrayList<String>();
        Map<String, Integer> lookup = new HashMap<String, Integer>();

        /**
         * Append-only: new strings get the next index and existing indices never move.
         */
        int indexOf(String s) {
            Integer i = lookup.get(s);
            if (i != null) return i;
            strings.add(s);
            lookup.put(s, strings.size() - 1);
            return strings.size() - 1;
        }

        String get(int i) {
            // Out-of-range indices, including -1, give null rather than throwing.
            if (i < 0 || i >= strings.size()) return null;
            return strings.get(i);
        }
    }

    /**
     * Reads header fields at fixed offsets: count at 8, styles at 12, flags at 16, strings start
     * at 20, and the offset table at 28. Each offset is relative to base plus stringsStart.
     */
    private static Pool parsePool(ByteBuffer buf, int base) throws IOException {
        int stringCount = buf.getInt(base + 8);
        int styleCount = buf.getInt(base + 12);
        int flags = buf.getInt(base + 16);
        int stringsStart = buf.getInt(base + 20);
        if (styleCount != 0) {
            // Refuse rather than corrupt style spans.
            throw new IOException("Manifest string pool with styles is not supported");
        }
        Pool pool = new Pool();
        // Flag bit 0x100 marks a UTF-8 pool; without it the strings are UTF-16LE.
        pool.utf8 = (flags & 0x100) != 0;

        for (int i = 0; i < stringCount; i++) {
            int off = base + stringsStart + buf.getInt(base + 28 + i * 4);
            String s;
            if (pool.utf8) {
                // UTF-16 length first, then UTF-8 byte length, then the bytes.
                int[] charLen = readUtf8Len(buf, off);
                // The byte-length prefix follows the character-length prefix, and the bytes follow
                // the byte-length prefix; only the byte length is used to decode.
                int[] total = readUtf8Len(buf, charLen[2]);
                int dataOff = total[2];
                byte[] bytes = new byte[total[0]];
                for (int j = 0; j < bytes.length; j++) bytes[j] = buf.get(dataOff + j);
                s = new String(bytes, UTF8);
            } else {
                // The length counts 16-bit units. With the high bit set it spans two units: 0x8001
                // followed by 0x0002 gives (1 << 16) | 2 = 65538.
                int len = buf.getShort(off) & 0xFFFF;
                int dataOff = off + 2;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7FFF) << 16) | (buf.getShort(dataOff) & 0xFFFF);
                    dataOff += 2;
                }
                byte[] bytes = new byte[len * 2];
                for (int j = 0; j < bytes.length; j++) bytes[j] = buf.get(dataOff + j);
                s = new String(bytes, UTF16);
            }
            pool.strings.add(s);
            // For duplicate strings the lookup keeps the first index, and indexOf returns that
            // one.
            if (!pool.lookup.containsKey(s)) pool.lookup.put(s, i);
        }
        return pool;
    }

    /** @return {value, bytes-consumed, newPos} */
    private static int[] readUtf8Len(ByteBuffer buf, int pos) {
        int b = buf.get(pos) & 0xFF;
        if ((b & 0x80) != 0) {
            int hi = b & 0x7F;
            int lo = buf.get(pos + 1) & 0xFF;
            return new int[] { (hi << 8) | lo, 2, pos + 2 };
        }
        return new int[] { b, 1, pos + 1 };
    }

    // --- chunk bodies -----------------------------------------------------

    private static Chunk parseStart(ByteBuffer buf, int pos, int size) {
        Chunk c = new Chunk();
        c.type = CHUNK_START_ELEMENT;
        c.lineNumber = buf.getInt(pos + 8);
        c.comment = buf.getInt(pos + 12);
        c.ns = buf.getInt(pos + 16);
        c.name = buf.getInt(pos + 20);
        c.attrStart = buf.getShort(pos + 24) & 0xFFFF;
        c.attrSize = buf.getShort(pos + 26) & 0xFFFF;
        int count = buf.getShort(pos + 28) & 0xFFFF;
        c.idIndex = buf.getShort(pos + 30) & 0xFFFF;
        c.classIndex = buf.getShort(pos + 32) & 0xFFFF;
        c.styleIndex = buf.getShort(pos + 34) & 0xFFFF;

        c.attrs = new ArrayList<Attr>();
        int apos = pos + 16 + c.attrStart;
        for (int i = 0; i < count; i++) {
            int a = apos + i * c.attrSize;
            Attr at = new Attr();
            at.ns = buf.getInt(a);
            at.name = buf.getInt(a + 4);
            at.rawValue = buf.getInt(a + 8);
            at.size = buf.getShort(a + 12) & 0xFFFF;
            at.res0 = buf.get(a + 14) & 0xFF;
            at.type = buf.get(a + 15) & 0xFF;
            at.data = buf.getInt(a + 16);
            c.attrs.add(at);
        }
        return c;
    }

    private static void writeStart(ByteArrayOutputStream out, Chunk c) throws IOException {
        int attrCount = c.attrs.size();
        // A zero attrSize falls back to 20, the size of the fields written per attribute, so
        // entries do not overlap.
        int attrSize = c.attrSize != 0 ? c.attrSize : 20;
        // The size is recomputed from the current attribute count. For example, attrStart 20 and 3
        // attributes of 20 bytes give 16+20+60 = 96.
        int chunkSize = 16 + c.attrStart + attrCount * attrSize;

        ByteBuffer b = ByteBuffer.allocate(chunkSize).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) CHUNK_START_ELEMENT);
        b.putShort((short) 16);
        b.putInt(chunkSize);
        b.putInt(c.lineNumber);
        b.putInt(c.comment);
        b.putInt(c.ns);
        b.putInt(c.name);
        b.putShort((short) c.attrStart);
        b.putShort((short) attrSize);
        b.putShort((short) attrCount);
        b.putShort((short) c.idIndex);
        b.putShort((short) c.classIndex);
        b.putShort((short) c.styleIndex);
        for (int i = 0; i < attrCount; i++) {
            Attr a = c.attrs.get(i);
            b.putInt(a.ns);
            b.putInt(a.name);
            b.putInt(a.rawValue);
            b.putShort((short) a.size);
            b.put((byte) a.res0);
            b.put((byte) a.type);
            b.putInt(a.data);
        }
        out.write(b.array());
    }

    private static void writePool(ByteArrayOutputStream out, Pool pool) throws IOException {
        // Strings are always re-encoded on the way out -- UTF-8 when the pool
        // that was read was UTF-8, UTF-16 when it was UTF-16.
        int n = pool.strings.size();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = data.size();
            String s = pool.strings.get(i);
            if (pool.utf8) {
                byte[] b = s.getBytes(UTF8);
                // The first prefix counts UTF-16 units and the second counts encoded bytes, in the
                // order parsePool reads them; a zero byte ends each string.
                writeUtf8Len(data, s.length());
                writeUtf8Len(data, b.length);
                data.write(b);
                data.write(0);
            } else {
                int len = s.length();
                // Longer strings use the two-unit length form that parsePool decodes: for 65538
                // the units are 0x8001 and 0x0002.
                if (len > 0x7FFF) {
                    int hi = (len >> 16) | 0x8000;
                    data.write(hi & 0xFF);
                    data.write((hi >> 8) & 0xFF);
                    data.write(len & 0xFF);
                    data.write((len >> 8) & 0xFF);
                } else {
                    data.write(len & 0xFF);
                    data.write((len >> 8) & 0xFF);
                }
                data.write(s.getBytes(UTF16));
                data.write(0);
                data.write(0);
            }
        }
        // Pad strings to a 4-byte boundary.
        while (data.size() % 4 != 0) data.write(0);

        // The 28-byte header holds seven 4-byte fields, and the offset table follows at once, so
        // stringsStart is 28 plus 4 per string.
        int headerSize = 28;
        int indexSize = n * 4;
        int stringsStart = headerSize + indexSize;
        int chunkSize = stringsStart + data.size();

        ByteBuffer b = ByteBuffer.allocate(chunkSize).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) CHUNK_STRING_POOL);
        b.putShort((short) headerSize);
        b.putInt(chunkSize);
        b.putInt(n);
        b.putInt(0); // style count
        b.putInt(pool.utf8 ? 0x100 : 0);
        b.putInt(stringsStart);
        b.putInt(0); // styles start
        for (int i = 0; i < n; i++) {
            b.putInt(offsets[i]);
        }
        b.put(data.toByteArray());
        out.write(b.array());
    }

    /**
     * Writes the same one- or two-byte form that readUtf8Len reads; 300 is written as 0x81 0x2C.
     */
    private static void writeUtf8Len(ByteArrayOutputStream out, int len) {
        if (len > 0x7F) {
            out.write(0x80 | ((len >> 8) & 0x7F));
            out.write(len & 0xFF);
        } else {
            out.write(len);
        }
    }

    private static byte[] slice(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }

    /**
     * All members are static, so no instance is ever made.
     */
    private AxmlPatcher() {}
}
