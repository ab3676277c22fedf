package com.dorterix.notepad.apkbuild;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds a reader APK from a template APK:
 * <pre>
 *   template.apk
 *     -> drop META-INF, patch AndroidManifest.xml (AxmlPatcher)
 *     -> add config.json + content.json to assets/book, fonts to assets/fonts
 *     -> optionally replace the launcher icons
 *     -> sign with ApkSigner (v1 + v2)
 *     -> APK bytes
 * </pre>
 */
public final class BookApkBuilder {

    /** Supplies launcher icon PNGs. */
    public interface IconSource {
        /** PNG icon of {@code sizePx} pixels, or null on failure.
         *  @param round if true, a round icon is requested. */
        byte[] png(int sizePx, boolean round);
    }

    public static final class Request {
        public String packageName;
        public String appName;        // application label
        public String versionName = "1.0";
        public int versionCode = 1;
        public int minSdk = 24;
        public int targetSdk = 34;
        public boolean internet = true; // false removes the INTERNET permission
        public String configJson;     // contents of assets/book/config.json
        public String contentJson;    // contents of assets/book/content.json
        // assets/fonts/<name> entries keyed by file name
        public Map<String, byte[]> fonts = new LinkedHashMap<String, byte[]>();
        // optional: replace the bundled launcher icons with a generated one
        public IconSource icon;
    }

    public static final class Result {
        public byte[] apk;
        public AxmlPatcher.Report manifest;
        public int iconsReplaced;
        public boolean adaptiveConverted;
    }

    public static Result build(InputStream template, Request req, ApkSigner.Key key) throws Exception {
        validate(req);

        // 1. Read every template entry (skip META-INF - the signer adds its own).
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        ZipInputStream zis = new ZipInputStream(template);
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Old signature files would no longer match the patched entries.
                if (name.startsWith("META-INF/")) continue;
                // readAll stops at the end of the current entry. A duplicate name overwrites the
                // earlier bytes but keeps its first position.
                entries.put(name, readAll(zis));
            }
        } finally {
            zis.close();
        }

        byte[] manifest = entries.get("AndroidManifest.xml");
        if (manifest == null) throw new IOException("template.apk has no AndroidManifest.xml");

        // 2. Manifest: package / version / sdk / label.
        AxmlPatcher.Edits me = new AxmlPatcher.Edits();
        me.packageName = req.packageName;
        me.versionName = req.versionName;
        me.versionCode = req.versionCode;
        me.minSdk = req.minSdk;
        me.targetSdk = req.targetSdk;
        me.appLabel = req.appName;
        me.removeInternet = !req.internet;
        AxmlPatcher.Report report = new AxmlPatcher.Report();
        entries.put("AndroidManifest.xml", AxmlPatcher.patch(manifest, me, report));

        // All four attributes must have been patched. The version and INTERNET edits are not
        // checked here.
        if (!(report.packageChanged && report.labelChanged
                && report.minSdkChanged && report.targetSdkChanged)) {
            // Refuse to build when any of the required attributes could not be patched.
            throw new IOException("template manifest is missing expected attributes (package/label/uses-sdk)");
        }

        // 3. Book data + fonts.
        entries.put("assets/book/config.json", utf8(req.configJson));
        entries.put("assets/book/content.json", utf8(req.contentJson));
        for (Map.Entry<String, byte[]> f : req.fonts.entrySet()) {
            entries.put("assets/fonts/" + f.getKey(), f.getValue());
        }

        Result result = new Result();
        result.manifest = report;

        // 4. Launcher icon: density buckets in resources.arsc first, bitmap replacement as fallback.
        if (req.icon != null) {
            int adaptive = applyDensityBuckets(entries, req.icon, result);
            // Bitmap replacement runs only when the resources.arsc rebuild produced no icons.
            result.iconsReplaced = adaptive > 0 ? adaptive : replaceIcons(entries, report, req.icon, result);
        }

        // 5. Sign: v1 META-INF from the full entry set.
        Map<String, byte[]> signed = ApkSigner.signV1(entries, key);
        // 6. Signed entries first, then the manifest and the remaining entries; write the zip and sign v2.
        Map<String, byte[]> finalMap = new LinkedHashMap<String, byte[]>();
        // Order is kept by LinkedHashMap: entries returned by signV1 first, then the manifest,
        // then everything else in template order. Entries already in finalMap keep their first
        // position.
        finalMap.putAll(signed);
        finalMap.put("AndroidManifest.xml", entries.get("AndroidManifest.xml"));
        for (Map.Entry<String, byte[]> f : entries.entrySet()) {
            if (!finalMap.containsKey(f.getKey())) finalMap.put(f.getKey(), f.getValue());
        }
        // The v2 signature covers the written zip bytes, so the zip must be final before this
        // call.
        result.apk = ApkSigner.signV2(writeZip(finalMap), key);
        return result;
    }

    /**
     * Rebuilds {@code resources.arsc} via {@link ArscIcons} so the launcher icon uses density
     * bucket PNGs, then swaps in the generated icons. Returns the icon count, or 0 to fall back
     * to {@link #replaceIcons}. Nothing is changed unless every slot got a usable PNG.
     */
    private static int applyDensityBuckets(Map<String, byte[]> entries, IconSource src, Result res) {
        byte[] template = entries.get("resources.arsc");
        if (template == null) return 0;
        ArscIcons.Rebuilt rebuilt;
        try {
            rebuilt = ArscIcons.useDensityBuckets(template);
        } catch (Exception e) {
            return 0; // anything unusual -> fallback path
        }
        if (rebuilt == null || rebuilt.slots.isEmpty()) return 0;

        Map<String, byte[]> generated = new LinkedHashMap<String, byte[]>();
        for (ArscIcons.Slot slot : rebuilt.slots) {
            byte[] png = src.png(slot.sizePx, slot.round);
            // Any missing or suspiciously small PNG (under 32 bytes) aborts the whole rebuild
            // before entries is touched.
            if (png == null || png.length < 32) {
                return 0; // incomplete set -> do not risk blanking icons
            }
            generated.put(slot.path, png);
        }

        // Old paths are removed before generated ones are added, so a generated path equal to a
        // removed one survives.
        for (String dead : rebuilt.removedPaths) entries.remove(dead);
        entries.putAll(generated);
        entries.put("resources.arsc", rebuilt.arsc);
        res.adaptiveConverted = true;
        return generated.size();
    }

    /**
     * Replaces the bundled launcher bitmaps with the app icon (webp/jpg entries keep their names
     * and get png bytes), then adds any of the standard mipmap/drawable launcher PNGs not written yet.
     * Returns the number of icons written.
     */
    private static int replaceIcons(Map<String, byte[]> entries, AxmlPatcher.Report report,
                                    IconSource src, Result res) {
        if (src == null) return 0;
        Set<String> done = new HashSet<String>();
        int replaced = 0;

        // Pass 1 - existing launcher bitmaps.
        for (String path : new ArrayList<String>(entries.keySet())) {
            if (!isLauncherBitmapPath(path)) continue;
            boolean round = path.toLowerCase().contains("_round");
            byte[] png = src.png(iconSizeFor(path, 0), round);
            if (png == null || png.length < 32) continue;
            // The entry keeps the name that resources.arsc points at, webp or jpg too; the bytes
            // are always the generated PNG, and decoders go by the bytes.
            entries.put(path, png);
            done.add(path);
            replaced++;
        }

        // Pass 2 - standard density buckets not written in pass 1.
        String[] buckets = {
                "res/mipmap-mdpi-v4/ic_launcher.png", "res/mipmap-hdpi-v4/ic_launcher.png",
                "res/mipmap-xhdpi-v4/ic_launcher.png", "res/mipmap-xxhdpi-v4/ic_launcher.png",
                "res/mipmap-xxxhdpi-v4/ic_launcher.png",
                "res/mipmap-mdpi-v4/ic_launcher_round.png", "res/mipmap-hdpi-v4/ic_launcher_round.png",
                "res/mipmap-xhdpi-v4/ic_launcher_round.png", "res/mipmap-xxhdpi-v4/ic_launcher_round.png",
                "res/mipmap-xxxhdpi-v4/ic_launcher_round.png",
                "res/drawable-mdpi-v4/ic_launcher.png", "res/drawable-hdpi-v4/ic_launcher.png",
                "res/drawable-xhdpi-v4/ic_launcher.png", "res/drawable-xxhdpi-v4/ic_launcher.png",
                "res/drawable-xxxhdpi-v4/ic_launcher.png",
                "res/drawable-mdpi-v4/ic_launcher_round.png", "res/drawable-hdpi-v4/ic_launcher_round.png",
                "res/drawable-xhdpi-v4/ic_launcher_round.png", "res/drawable-xxhdpi-v4/ic_launcher_round.png",
                "res/drawable-xxxhdpi-v4/ic_launcher_round.png",
        };
        for (String b : buckets) {
            // Skips paths already written in pass 1, so a bucket is never counted twice.
            if (done.contains(b)) continue;
            boolean round = b.contains("_round");
            byte[] png = src.png(iconSizeFor(b, 0), round);
            if (png == null || png.length < 32) continue;
            entries.put(b, png);
            done.add(b);
            replaced++;
        }
        if (res != null) res.adaptiveConverted = false;
        return replaced;
    }

    private static boolean isLauncherBitmapPath(String path) {
        if (path == null) return false;
        String p = path.toLowerCase();
        // Matching is case-insensitive and limited to mipmap or drawable directories under res/.
        if (!p.startsWith("res/")) return false;
        if (!(p.contains("/mipmap") || p.contains("/drawable"))) return false;
        int slash = p.lastIndexOf('/');
        String base = slash >= 0 ? p.substring(slash + 1) : p;
        return base.equals("ic_launcher.png") || base.equals("ic_launcher.webp")
                || base.equals("ic_launcher.jpg") || base.equals("ic_launcher.jpeg")
                || base.equals("ic_launcher_round.png") || base.equals("ic_launcher_round.webp")
                || base.equals("ic_launcher_foreground.png") || base.equals("ic_launcher_foreground.webp")
                || base.equals("ic_apk.png");
    }

    private static void validate(Request r) {
        if (r.packageName == null
                || !r.packageName.matches("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")) {
            throw new IllegalArgumentException("invalid package name: " + r.packageName);
        }
        // Allowed range is 21 <= minSdk <= targetSdk <= 36.
        if (r.minSdk < 21 || r.minSdk > r.targetSdk || r.targetSdk > 36) {
            throw new IllegalArgumentException("invalid SDK levels: min " + r.minSdk + " / target " + r.targetSdk);
        }
        if (r.appName == null || r.appName.trim().length() == 0) {
            throw new IllegalArgumentException("app name is empty");
        }
        if (r.configJson == null || r.contentJson == null) {
            throw new IllegalArgumentException("book data is missing");
        }
    }

    /** Icon pixel size for a density value, else for the density named in the path (48 when unknown). */
    private static int iconSizeFor(String path, int density) {
        // A nonzero density takes priority. Shown callers pass 0, so the size comes from the path.
        if (density == 480) return 144;
        if (density == 640) return 192;
        if (density == 320) return 96;
        if (density == 240) return 72;
        if (density == 160) return 48;
        if (density == 120) return 36;
        if (path == null) return 48;
        if (path.contains("xxxhdpi")) return 192;
        // Order matters: "xxxhdpi" also contains "xxhdpi", "xhdpi" and "hdpi", so longer names are
        // checked first. Sizes are 48 px times density/160, for example 480/160 × 48 = 144.
        if (path.contains("xxhdpi")) return 144;
        if (path.contains("xhdpi")) return 96;
        if (path.contains("hdpi")) return 72;
        if (path.contains("mdpi")) return 48;
        if (path.contains("ldpi")) return 36;
        if (path.contains("anydpi")) return 192;
        return 48;
    }

    /** Writes the final APK. {@code resources.arsc} is STORED with its data 4-byte aligned. */
    static byte[] writeZip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final long[] counter = new long[1];
        // Counts every byte passed to bos, so the resources.arsc alignment can know its absolute
        // file offset.
        OutputStream counted = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                bos.write(b);
                counter[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                bos.write(b, off, len);
                counter[0] += len;
            }
        };
        ZipOutputStream zos = new ZipOutputStream(counted);
        zos.setLevel(Deflater.BEST_COMPRESSION);
        // Every entry gets the same timestamp.
        long time = GregorianCalendar.getInstance().getTimeInMillis();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String name = e.getKey();
            byte[] data = e.getValue();
            ZipEntry ze = new ZipEntry(name);
            ze.setTime(time);
            if (name.equals("resources.arsc")) {
                // Stored + 4-byte aligned data offset. The zip writer emits a 30-byte local
                // header, the name, the extra field, then the data - aim the data at a 4-byte
                // boundary by sizing the alignment extra field ahead of time.
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
                // or the zip writer throws.
                ze.setMethod(ZipEntry.STORED);
                ze.setSize(data.length);
                ze.setCompressedSize(data.length);
                ze.setCrc(crc.getValue());
                int nameLen = utf8(name).length;
                // counter[0] is the offset of this entry's local header. closeEntry has already
                // flushed every earlier entry through the counting stream.
                long dataOffset = counter[0] + 30 + nameLen + 2 /*extra header id*/ + 2 /*extra len*/;
                // Padding that lands the data on a 4-byte boundary, in 0 to 3 bytes. For example,
                // with 1001 bytes already written and the 14-byte name "resources.arsc", the data
                // would start at 1001 + 30 + 14 + 4 = 1049. 1049 % 4 = 1, so 3 padding bytes are
                // added and the data starts at 1052.
                int extraLen = (int) ((4 - (dataOffset % 4)) % 4);
                // When no padding is needed, the 4-byte extra header is left out too. Dropping 4
                // bytes keeps the offset's remainder mod 4, so the data still lands aligned.
                if (extraLen > 0) {
                    byte[] extra = new byte[4 + extraLen];
                    // Extra id 0xD935 is written little-endian. The length field counts only the
                    // padding bytes, not this 4-byte header.
                    extra[0] = 0x35;
                    extra[1] = (byte) 0xD9; // alignment padding extra field id
                    extra[2] = (byte) (extraLen & 0xFF);
                    extra[3] = (byte) ((extraLen >> 8) & 0xFF);
                    ze.setExtra(extra);
                }
            } else {
                ze.setMethod(ZipEntry.DEFLATED);
            }
            zos.putNextEntry(ze);
            zos.write(data);
            zos.closeEntry();
        }
        zos.finish();
        zos.flush();
        return bos.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default charset.
            return s.getBytes();
        }
    }

    private BookApkBuilder() {
    }
}
