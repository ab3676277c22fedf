/*
 * Parses a compiled resource table held as little-endian bytes by walking chunk headers: a 16-bit
 * type at offset 0, a 16-bit header size at 2 and a 32-bit total size at 4. find goes from the
 * table to its first string pool, then to the matching package and its type chunks, and collects
 * the file path and density that each config gives one resource id. useDensityBuckets copies each
 * bitmap type's first config once per density bucket, points the copies at new .png paths appended
 * to the string pool, and then rewrites the sizes of the pool, package and table chunks.
 * renameInPlace overwrites equal-length strings directly in the caller's array, and readPool
 * supplies decoded strings and their byte positions to all three.
 */
package com.dorterix.notepad.apkbuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Reads and rewrites the resource table (resources.arsc) to find icon paths and to
// split bitmap resources into one png per density bucket.

public final class ArscIcons {
    private ArscIcons() {}

    /**
     * Parallel arrays indexed by bucket: index 2, for example, means 320 dpi, the name "xhdpi" and
     * a 96 px icon.
     */
    private static final int[] BUCKET_DPI = {160, 240, 320, 480, 640};
    private static final String[] BUCKET_NAME = {"mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    // icon size in pixels for each density bucket
    private static final int[] BUCKET_PX = {48, 72, 96, 144, 192};

    // one new png path in the table, the pixel size to render it at,
    // and whether the original path was a round icon
    public static final class Slot {
        public String path;
        /**
         * Taken from BUCKET_PX for the bucket the path was made for, e.g. 144 for an xxhdpi path.
         */
        public int sizePx;
        public boolean round;
    }

    /**
     * Result of useDensityBuckets, filled while the package chunk is rebuilt.
     */
    public static final class Rebuilt {
        public byte[] arsc;
        /**
         * One slot per distinct new path, in the order the paths were first created; a path shared
         * by several entries yields one slot.
         */
        public List<Slot> slots = new ArrayList<>();
        /**
         * Each distinct path referenced by any config of a replaced type, in first-seen order.
         */
        public List<String> removedPaths = new ArrayList<>();
    }

    /**
     * Chunk type codes read from the 16-bit field at each chunk's offset 0.
     */
    private static final int TABLE = 0x0002;
    private static final int POOL = 0x0001;
    private static final int PACKAGE = 0x0200;
    private static final int TYPE = 0x0201;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset UTF16 = Charset.forName("UTF-16LE");

    /**
     * Decoded string pool: strings is indexed by pool index, and where holds, at the same index,
     * the byte position of the string data and its byte length.
     */
    private static final class PoolInfo {
        boolean utf8;
        List<int[]> where = new ArrayList<>();
        List<String> strings = new ArrayList<>();
    }

    public static final class Hit {
        public String path;
        /**
         * Raw 16-bit density field of the config the path came from.
         */
        public int density;
    }

    /**
     * Returns one Hit per config of the resource that holds a string value, in table order; the
     * list is empty when nothing matches.
     */
    public static List<Hit> find(byte[] data, int resId) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || (b.getShort(0) & 0xffff) != TABLE) throw new IOException("not a resource table");
        PoolInfo info = null;
        List<Hit> hits = new ArrayList<>();
        // For example, 0x7f080001 gives package 0x7f, type 0x08 and entry 0x0001.
        int wantPackage = resId >>> 24, wantType = (resId >> 16) & 0xff, wantEntry = resId & 0xffff;
        // The first child chunk starts right after the table header, whose size is stored at
        // offset 2.
        int offset = b.getShort(2) & 0xffff;
        while (offset + 8 <= data.length) {
            int type = b.getShort(offset) & 0xffff;
            int chunkSize = b.getInt(offset + 4);
            // A size below the 8-byte chunk header or past the array ends the walk and keeps the
            // hits found so far.
            if (chunkSize < 8 || offset + chunkSize > data.length) break;
            // Only the first pool is decoded; a package chunk that precedes it is skipped because
            // info is still null.
            if (type == POOL && info == null) {
                info = readPool(b, offset);
            } else if (type == PACKAGE && info != null && b.getInt(offset + 8) == wantPackage) {
                packageHits(b, offset, chunkSize, wantType, wantEntry, info, hits);
            }
            offset += chunkSize;
        }
        return hits;
    }

    private static void packageHits(ByteBuffer b, int pkg, int csz, int wantType, int wantEntry, PoolInfo info, List<Hit> hits) {
        // Child chunks begin right after the package header.
        int typeStart = pkg + (b.getShort(pkg + 2) & 0xffff);
        int end = pkg + csz;
        while (typeStart + 8 <= end) {
            int type = b.getShort(typeStart) & 0xffff;
            int size = b.getInt(typeStart + 4);
            if (size < 8 || typeStart + size > end) break;
            if (type == TYPE) {
                // The type id byte at offset 8 is matched against the id's type byte.
                int typeId = b.get(typeStart + 8) & 0xff;
                if (typeId == wantType) { typeHits(b, typeStart, wantEntry, info, hits); }
            }
            typeStart += size;
        }
    }

    private static void typeHits(ByteBuffer b, int type, int wantEntry, PoolInfo info, List<Hit> hits) {
        int end = type + b.getInt(type + 4);
        // 36 bytes are the minimum needed to read the density field at offset 34.
        if (end - type < 36) {
            return;
        }
        int headerSize = b.getShort(type + 2) & 0xffff;
        int flags = b.get(type + 9) & 0xff;
        int entryCount = b.getInt(type + 12);
        int entriesStart = b.getInt(type + 16);
        int density = b.getShort(type + 34) & 0xffff;
        // Flag 0x02 marks a sparse offset array of 16-bit values; flag 0x01 marks pairs of 16-bit
        // index and 16-bit offset.
        boolean sparse = (flags & 0x02) != 0;
        boolean wide = (flags & 0x01) != 0;
        int positions = type + headerSize;

        long entryOff = -1;
        if (wide) {
            // entries pair an index with an offset: search for the wanted index
            for (int j = 0; j < entryCount; j++) {
                if ((long) positions + j * 4L + 4 > end) break;
                if ((b.getShort(positions + j * 4) & 0xffff) == wantEntry) {
                    // Both sparse and paired offsets count 4-byte units, so a stored 3 means 12
                    // bytes.
                    entryOff = (long) (b.getShort(positions + j * 4 + 2) & 0xffff) * 4;
                    break;
                }
            }
        } else if (wantEntry < entryCount) {
            if (sparse) {
                if ((long) positions + wantEntry * 2L + 2 > end) return;
                int idx = b.getShort(positions + wantEntry * 2) & 0xffff;
                // 0xffff marks an entry missing from this config.
                if (idx != 0xffff) entryOff = (long) idx * 4;
            } else {
                if ((long) positions + wantEntry * 4L + 4 > end) return;
                entryOff = b.getInt(positions + wantEntry * 4) & 0xffffffffL;
                // In the dense 32-bit form, all ones marks a missing entry.
                if (entryOff == 0xffffffffL) entryOff = -1;
            }
        }
        if (entryOff < 0) {
            return;
        }

        // Entry offsets are relative to entriesStart, which is itself relative to the chunk start.
        long emPos = (long) type + entriesStart + entryOff;
        // 16 bytes cover the 8-byte entry header and the 8-byte value read below.
        if (emPos < type || emPos + 16 > end) {
            return;
        }
        int em = (int) emPos;
        // Complex entries (flag bit 0x0001) hold maps, not a single value, so they yield no hit.
        if ((b.getShort(em + 2) & 0x0001) != 0) {
            return;
        }
        int dataType = b.get(em + 11) & 0xff;
        int dataValue = b.getInt(em + 12);
        // Only value type 0x03 is accepted, and its data must be a valid index into the decoded
        // pool.
        if (dataType != 0x03 || dataValue < 0 || dataValue >= info.strings.size()) {
            return;
        }
        Hit hit = new Hit();
        hit.path = info.strings.get(dataValue);
        hit.density = density;
        hits.add(hit);
    }

    // Replaces every bitmap file type of the single package with one copy per density bucket,
    // each pointing at new res/<type>-<bucket>-v4/<name>.png paths added to the string pool.
    // Returns null when the table has a layout this cannot handle.
    public static Rebuilt useDensityBuckets(byte[] arsc) throws IOException {
        ByteBuffer b0 = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        // Unsupported input gives null rather than an exception, so the caller can keep the
        // original table.
        if (arsc.length < 12 || (b0.getShort(0) & 0xffff) != TABLE) return null;
        int off = b0.getShort(2) & 0xffff;
        int poolStart = -1, poolSize = 0, pkgStart = -1, pkgSize = 0, npkgs = 0;
        // This pass checks every top-level chunk size, which lets the final copy loop walk the
        // table without checks.
        while (off + 8 <= arsc.length) {
            int type = b0.getShort(off) & 0xffff;
            int size = b0.getInt(off + 4);
            if (size < 8 || off + size > arsc.length) return null;
            if (type == POOL && poolStart < 0) { poolStart = off; poolSize = size; }
            else if (type == PACKAGE) { npkgs++; pkgStart = off; pkgSize = size; }
            off += size;
        }
        // Exactly one package is required, and the pool must come before it.
        if (poolStart < 0 || pkgStart < 0 || npkgs != 1 || poolStart > pkgStart) return null;
        // A nonzero count at pool offset 12 is declined, since the pool rebuild below handles only
        // a header, an offset array and string data.
        if (b0.getInt(poolStart + 12) != 0) return null;
        PoolInfo pa = readPool(b0, poolStart);
        boolean utf8 = pa.utf8;
        int typeStringsBase = pkgStart + (b0.getShort(pkgStart + 2) & 0xffff);
        int pend = pkgStart + pkgSize;
        
        Set<Integer> fileTypes = new LinkedHashSet<>();
        for (int t = typeStringsBase; t + 8 <= pend; ) {
            int tt = b0.getShort(t) & 0xffff;
            int ts = b0.getInt(t + 4);
            if (ts < 8 || t + ts > pend) return null;
            // Collects the ids of types that have at least one config made up only of bitmap file
            // paths.
            if (tt == TYPE && isBitmapFileType(b0, t, pa)) fileTypes.add(b0.get(t + 8) & 0xff);
            t += ts;
        }
        if (fileTypes.isEmpty()) return null;

        Rebuilt out = new Rebuilt();
        List<String> newStrings = new ArrayList<>();
        Map<String, Integer> newStringIdx = new HashMap<>();
        ByteArrayOutputStream pkgOut = new ByteArrayOutputStream();
        // Copies only the package header; its size field is patched once the children have been
        // written.
        pkgOut.write(arsc, pkgStart, typeStringsBase - pkgStart);
        // Maps each type id to the offset of its first config chunk, which serves as the template.
        Map<Integer, Integer> firstConfig = new HashMap<>();
        for (int t = typeStringsBase; t + 8 <= pend; ) {
            int tt = b0.getShort(t) & 0xffff;
            int ts = b0.getInt(t + 4);
            int fileType = t + 8 < arsc.length ? b0.get(t + 8) & 0xff : -1;
            if (tt == TYPE && fileTypes.contains(fileType)) {
                List<String> defs = entryPaths(b0, t, pa);
                // 48 bytes are needed because the copies write 16-bit fields at offsets 44 and 46.
                if (defs == null || ts < 48) return null;
                // The first config, the template, must hold bitmaps only, and a later config no
                // entry that the first lacks, as that entry would be left without a value.
                Integer first = firstConfig.putIfAbsent(fileType, t);
                if (first == null ? !isBitmapFileType(b0, t, pa) : !entriesWithin(b0, t, first)) return null;
                for (String p : defs) if (p != null && !out.removedPaths.contains(p)) out.removedPaths.add(p);
                // Only the template is emitted, five times; later configs of the type write
                // nothing and so are dropped, their paths recorded in removedPaths.
                if (first == null) {
                    for (int bi = 0; bi < BUCKET_DPI.length; bi++) {
                        byte[] c = new byte[ts];
                        System.arraycopy(arsc, t, c, 0, ts);
                        ByteBuffer cb = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
                        // Offset 34 is the config's density, set to the bucket's dpi.
                        cb.putShort(34, (short) BUCKET_DPI[bi]);
                        cb.putShort(44, (short) 4); // sdkVersion 4
                        cb.putShort(46, (short) 0);
                        int chs = cb.getShort(2) & 0xffff;
                        int ec = cb.getInt(12);
                        int es = cb.getInt(16);
                        boolean sparse = (c[9] & 0x02) != 0;
                        for (int j = 0; j < ec; j++) {
                            int eo;
                            if (sparse) {
                                int idx = cb.getShort(chs + j * 2) & 0xffff;
                                if (idx == 0xffff) continue;
                                eo = es + idx * 4;
                            } else {
                                long raw = cb.getInt(chs + j * 4) & 0xffffffffL;
                                if (raw == 0xffffffffL) continue;
                                eo = (int) (es + raw);
                            }
                            // The entry's value data at offset 12 is a pool index, already checked
                            // by isBitmapFileType for this template.
                            int oldIndex = cb.getInt(eo + 12);
                            String oldPath = pa.strings.get(oldIndex);
                            String lowerName = oldPath.toLowerCase();
                            String eName = oldPath.substring(oldPath.lastIndexOf('/') + 1);
                            int dot = eName.lastIndexOf('.');
                            if (dot > 0) eName = eName.substring(0, dot);
                            // For "res/mipmap-hdpi-v4/ic_launcher.png", dir becomes
                            // "mipmap-hdpi-v4" and then "mipmap" once the qualifiers are cut, and
                            // eName becomes "ic_launcher".
                            String dir = oldPath.substring(oldPath.indexOf('/') + 1, oldPath.lastIndexOf('/') >= 0 ? oldPath.lastIndexOf('/') : oldPath.length());
                            int qual = dir.indexOf('-');
                            if (qual > 0) dir = dir.substring(0, qual);
                            // Bucket 0 turns that example into
                            // "res/mipmap-mdpi-v4/ic_launcher.png".
                            String newPath = "res/" + dir + "-" + BUCKET_NAME[bi] + "-v4/" + eName + ".png";
                            Integer newIndex = newStringIdx.get(newPath);
                            if (newIndex == null) {
                                // New strings take indices after the existing pool strings, in the
                                // order they are appended below.
                                newIndex = pa.strings.size() + newStrings.size();
                                newStrings.add(newPath);
                                newStringIdx.put(newPath, newIndex);
                                Slot slot = new Slot();
								slot.path = newPath;
								slot.sizePx = BUCKET_PX[bi];
								// Tested on the original path, so any path containing "_round",
								// whatever its case, marks the slot round.
								slot.round = lowerName.contains("_round");
								out.slots.add(slot);
                            }
                            // Repoints the copied entry at the new string, leaving the original
                            // chunk bytes untouched.
                            cb.putInt(eo + 12, newIndex);
                        }
                        pkgOut.write(c, 0, c.length);
                    }
                }
            } else if (tt == 0x0202 && fileTypes.contains(fileType)) {
                // type spec: mark every entry as varying by density and sdk version
                byte[] c = new byte[ts];
                System.arraycopy(arsc, t, c, 0, ts);
                ByteBuffer cb = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
                int chs = cb.getShort(2) & 0xffff;
                int ec = cb.getInt(12);
                for (int j = 0; j < ec; j++) {
                    int eo = chs + j * 4;
                    // Stops at the chunk end if the entry count claims more flags than fit.
                    if (eo + 4 > c.length) break;
                    cb.putInt(eo, cb.getInt(eo) | 0x0500);
                }
                pkgOut.write(c, 0, c.length);
            } else {
                // Pools, specs of other types and non-bitmap types are copied unchanged.
                pkgOut.write(arsc, t, ts);
            }
            t += ts;
        }
        byte[] typesBlob = pkgOut.toByteArray();
        ByteBuffer typesBlobBuffer = ByteBuffer.wrap(typesBlob).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 4 of the package header gets the rebuilt package's total size.
        typesBlobBuffer.putInt(4, typesBlob.length);

        int origCount = b0.getInt(poolStart + 8);
        int origStrStart = b0.getInt(poolStart + 20); 
        // Requires a 28-byte header followed directly by one 4-byte offset per string, so string
        // data starts at 28 + 4 × count.
        if (origStrStart < 28 || origStrStart > poolSize || 28 + (long) origCount * 4 != origStrStart) throw new IOException("unexpected pool layout");
        int total = origCount + newStrings.size();
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        // String data moves as one block, so the original offsets, which are relative to the data
        // start, stay valid.
        pool.write(arsc, poolStart + origStrStart, poolSize - origStrStart); 
        int[] newOffsets = new int[newStrings.size()];
        for (int i = 0; i < newStrings.size(); i++) {
            // The new offset is likewise relative to the data start.
            newOffsets[i] = pool.size();
            byte[] raw = newStrings.get(i).getBytes(utf8 ? UTF8 : UTF16);
            if (utf8) {
                int chars = newStrings.get(i).length();
                // Both lengths are written as single bytes, and a set high bit would signal the
                // two-byte length form that readPool decodes.
                if (chars > 127 || raw.length > 127) throw new IOException("path too long");
                // Layout: char count, byte count, UTF-8 bytes, then a zero terminator.
                pool.write(chars); pool.write(raw.length); pool.write(raw, 0, raw.length); pool.write(0);
            } else {
                int chars = newStrings.get(i).length();
                // Layout: 16-bit little-endian char count, UTF-16LE code units, then a two-byte
                // zero terminator.
                pool.write(chars & 0xff); pool.write((chars >> 8) & 0xff); pool.write(raw, 0, raw.length); pool.write(0); pool.write(0);
            }
        }
        while (pool.size() % 4 != 0) pool.write(0);
        // String pool: header 28 + offset array. copy header and offsets, append offsets new strings, move the string blob to after the array.
        int newStringsStart = origStrStart + newStrings.size() * 4;
        // With 2 original strings the data started at 36; adding 5 new strings moves it to 56.
        int newPoolSize = newStringsStart + pool.size();
        byte[] newPool = new byte[newPoolSize];
        // Copies the header and the original offset array; the new offsets are appended right
        // after them.
        System.arraycopy(arsc, poolStart, newPool, 0, origStrStart);
        ByteBuffer npb = ByteBuffer.wrap(newPool).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < newStrings.size(); i++) npb.putInt(28 + (origCount + i) * 4, newOffsets[i]);
        byte[] poolBlob = pool.toByteArray();
        System.arraycopy(poolBlob, 0, newPool, newStringsStart, poolBlob.length);
        // Patches the pool's total size, its string count and its data start; the flags at offset
        // 16 are kept as copied.
        npb.putInt(4, newPoolSize);
        npb.putInt(8, total);
        npb.putInt(20, newStringsStart);

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // The table header is copied as is; its total size is patched at the end.
        table.write(arsc, 0, b0.getShort(2) & 0xffff);
        for (int t = b0.getShort(2) & 0xffff; t + 8 <= arsc.length; ) {
            int size = b0.getInt(t + 4);
            // The pool and the package are swapped for their rebuilt forms, and any other chunk is
            // copied verbatim.
            if (t == poolStart) table.write(newPool, 0, newPool.length);
            else if (t == pkgStart) table.write(typesBlob, 0, typesBlob.length);
            else table.write(arsc, t, size);
            t += size;
        }
        byte[] tb = table.toByteArray();
        // Total table size at offset 4, since both the pool and the package grew.
        ByteBuffer.wrap(tb).order(ByteOrder.LITTLE_ENDIAN).putInt(4, tb.length);
        out.arsc = tb;
        return out;
    }

    /**
     * Returns the pool string at offset 12 of each present entry, skipping missing ones, or null
     * for paired offsets or any out-of-range offset or index.
     */
    private static List<String> entryPaths(ByteBuffer b, int type, PoolInfo pa) {
        List<String> out = new ArrayList<>();
        int end = type + b.getInt(type + 4);
        if (end - type < 20) return null;
        int headerSize = b.getShort(type + 2) & 0xffff;
        int flags = b.get(type + 9) & 0xff;
        int entryCount = b.getInt(type + 12);
        int entriesStart = b.getInt(type + 16);
        if ((flags & 0x01) != 0) return null; // wide
        boolean sparse = (flags & 0x02) != 0;
        for (int j = 0; j < entryCount; j++) {
            int eo;
            // Offset-array slots are 2 bytes wide when sparse and 4 bytes otherwise.
            long at = (long) type + headerSize + j * (sparse ? 2L : 4L);
            if (at + (sparse ? 2 : 4) > end) return null;
            long rel;
            if (sparse) {
                int idx = b.getShort((int) at) & 0xffff;
                if (idx == 0xffff) continue;
                rel = (long) entriesStart + idx * 4L;
            } else {
                long raw = b.getInt((int) at) & 0xffffffffL;
                if (raw == 0xffffffffL) continue;
                rel = entriesStart + raw;
            }
            // Each entry must leave room for its 16 bytes inside the chunk.
            if (rel < 0 || type + rel + 16 > end) return null;
            eo = (int) rel;
            int stringIndex = b.getInt(type + eo + 12);
            if (stringIndex < 0 || stringIndex >= pa.strings.size()) return null;
            out.add(pa.strings.get(stringIndex));
        }
        return out;
    }

    /** True when each entry present in the type chunk at t is present in the one at first too. */
    private static boolean entriesWithin(ByteBuffer b, int t, int first) {
        // Indices beyond the template's entry count count as absent there through hasEntry, so
        // such an entry fails the check.
        for (int j = 0; j < b.getInt(t + 12); j++) {
            if (hasEntry(b, t, j) && !hasEntry(b, first, j)) return false;
        }
        return true;
    }

    /**
     * Paired offsets never reach here, because entryPaths has already returned null for them and
     * stopped the rebuild.
     */
    private static boolean hasEntry(ByteBuffer b, int type, int j) {
        if (j >= b.getInt(type + 12)) return false;
        int at = type + (b.getShort(type + 2) & 0xffff);
        // Sparse chunks mark absence with 0xffff, dense ones with -1.
        return (b.get(type + 9) & 0x02) != 0 ? (b.getShort(at + j * 2) & 0xffff) != 0xffff : b.getInt(at + j * 4) != -1;
    }

    /**
     * True only when every present entry is a simple value of type 0x03 naming a res/ path with a
     * bitmap extension, and at least one entry exists.
     */
    private static boolean isBitmapFileType(ByteBuffer b, int type, PoolInfo pa) {
        int end = type + b.getInt(type + 4);
        if (end - type < 20) return false;
        int headerSize = b.getShort(type + 2) & 0xffff;
        int flags = b.get(type + 9) & 0xff;
        int entryCount = b.getInt(type + 12);
        int entriesStart = b.getInt(type + 16);
        // Paired offsets and empty chunks are never treated as bitmap types.
        if ((flags & 0x01) != 0 || entryCount <= 0) return false;
        boolean sparse = (flags & 0x02) != 0;
        int typeH = type + headerSize;
        int bitmaps = 0;
        for (int j = 0; j < entryCount; j++) {
            int eo;
            long at = (long) typeH + j * (sparse ? 2L : 4L);
            // Any offset past the chunk end makes the whole chunk count as not bitmap.
            if (at + (sparse ? 2 : 4) > end) return false;
            long rel;
            if (sparse) {
                int idx = b.getShort((int) at) & 0xffff;
                if (idx == 0xffff) continue;
                rel = (long) entriesStart + idx * 4L;
            } else {
                long raw = b.getInt((int) at) & 0xffffffffL;
                if (raw == 0xffffffffL) continue;
                rel = entriesStart + raw;
            }
            if (rel < 0 || type + rel + 16 > end) return false;
            eo = (int) rel;
            // Turns the chunk-relative offset into an absolute position.
            eo += type; 
            if ((b.getShort(eo + 2) & 0x0001) != 0) return false; // complex entry
            int valueType = b.get(eo + 11) & 0xff;
            if (valueType != 0x03) return false;
            int ref = b.getInt(eo + 12);
            if (ref < 0 || ref >= pa.strings.size()) return false;
            String p = pa.strings.get(ref).toLowerCase();
            // Compared in lower case, so "res/drawable-hdpi/logo.PNG" passes, while one
            // "res/drawable/shape.xml" entry rejects the whole chunk.
            if (!p.startsWith("res/")) return false;
            if (!(p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".jpg") || p.endsWith(".jpeg"))) return false;
            bitmaps++;
        }
        return bitmaps > 0;
    }

    /**
     * Decodes strings in index order and stops at the first one that does not fit, returning those
     * read so far; a header shorter than 28 bytes yields an empty pool.
     */
    private static PoolInfo readPool(ByteBuffer b, int start) {
        PoolInfo info = new PoolInfo();
        int end = start + b.getInt(start + 4);
        if (end - start < 28) return info;
        int count = b.getInt(start + 8);
        int flags = b.getInt(start + 16);
        int stringsStart = b.getInt(start + 20);
        // Pool flag bit 0x100 selects UTF-8; otherwise strings are UTF-16LE.
        info.utf8 = (flags & 0x100) != 0;
        if (stringsStart < 0 || stringsStart > end - start) return info;
        for (int idx = 0; idx < count; idx++) {
            long offPos = start + 28L + idx * 4L;
            if (offPos + 4 > end) break;
            // String offsets are relative to the data start stored at offset 20.
            long posL = (long) start + stringsStart + (b.getInt((int) offPos) & 0xffffffffL);
            if (posL >= end) break;
            int pos = (int) posL;
            if (info.utf8) {
                if (pos + 2 > end) break;
                // Skips the char count, 1 byte or 2 when its high bit is set, to reach the byte
                // count.
                int p = pos + ((b.get(pos) & 0x80) != 0 ? 2 : 1);
                if (p + 2 > end) break;
                int first = b.get(p) & 0xff;
                int length;
                // The two-byte form joins 15 bits and 8 bits: 0x81 0x05 gives 261 bytes.
                if ((first & 0x80) != 0) { length = ((first & 0x7f) << 8) | (b.get(p + 1) & 0xff); p += 2; }
                else { length = first; p += 1; }
                if ((long) p + length > end) break;
                byte[] raw = new byte[length];
                for (int i = 0; i < length; i++) raw[i] = b.get(p + i);
                info.strings.add(new String(raw, UTF8));
                // Records where the bytes start and their count, which renameInPlace uses to write
                // over them.
                info.where.add(new int[]{p, length});
            } else {
                if (pos + 4 > end) break;
                int length = b.getShort(pos) & 0xffff;
                int p = pos + 2;
                // The long UTF-16 form joins 15 and 16 bits: 0x8001 0x0002 gives 65538 code units.
                if ((length & 0x8000) != 0) { length = ((length & 0x7fff) << 16) | (b.getShort(p) & 0xffff); p += 2; }
                if ((long) p + length * 2L > end) break;
                byte[] raw = new byte[length * 2];
                for (int i = 0; i < length * 2; i++) raw[i] = b.get(p + i);
                info.strings.add(new String(raw, UTF16));
                // The recorded length is in bytes, twice the unit count.
                info.where.add(new int[]{p, raw.length});
            }
        }
        return info;
    }

    /**
     * Edits the array in place and returns true when any string in the first top-level pool equals
     * oldStr; false means no such string or no pool.
     */
    public static boolean renameInPlace(byte[] arsc, String oldStr, String newStr) throws IOException {
        // Equal char counts keep every later offset and chunk size unchanged, since nothing is
        // inserted or removed.
        if (oldStr.length() != newStr.length()) throw new IOException("rename must keep the length");
        ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        int off = b.getShort(2) & 0xffff;
        while (off + 8 <= arsc.length) {
            int type = b.getShort(off) & 0xffff, size = b.getInt(off + 4);
            if (size < 8 || off + size > arsc.length) break;
            // Only the first pool chunk is searched; the method returns after it either way.
            if (type == POOL) {
                PoolInfo p = readPool(b, off);
                boolean done = false;
                // Each matching string is overwritten, including duplicates.
                for (int i = 0; i < p.strings.size(); i++) if (p.strings.get(i).equals(oldStr)) {
                    int pos = p.where.get(i)[0];
                    for (int j = 0; j < newStr.length(); j++) {
                        // Each char is stored as its low byte, with a zero high byte in UTF-16.
                        if (p.utf8) arsc[pos + j] = (byte) newStr.charAt(j);
                        else { arsc[pos + j * 2] = (byte) newStr.charAt(j); arsc[pos + j * 2 + 1] = 0; }
                    }
                    done = true;
                }
                return done;
            }
            off += size;
        }
        return false;
    }

}
