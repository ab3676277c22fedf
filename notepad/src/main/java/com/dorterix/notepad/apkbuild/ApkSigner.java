/*
 * Produces both APK signatures from one RSA key. signV1 returns the JAR-signature entries for a
 * map of entry names to bytes, in the map's order. signV2 takes the finished zip bytes and splices
 * a signing block in before the central directory. Both sign through sign, and pkcs7 builds the v1
 * signature with Asn1DerWriter. Because the v2 digest covers the whole zip, changing the bytes
 * after signV2 breaks it.
 */
package com.dorterix.notepad.apkbuild;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs an APK: v1 (JAR signature in META-INF) and APK Signature Scheme v2
 * (a signing block before the central directory). RSA keys, SHA-256 digests.
 */
public final class ApkSigner {

    /**
     * Used by the one-argument loadKey.
     */
    private static final String DEBUG_ALIAS = "androiddebugkey";
    private static final String DEBUG_PASSWORD = "android";
    private static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";
    private static final String OID_RSA = "1.2.840.113549.1.1.1";
    private static final int V2_BLOCK_ID = 0x7109871a;
    private static final int V2_RSA_PKCS1_SHA256 = 0x0103;
    /**
     * The v2 digest splits each section into 1048576-byte chunks; the last chunk of a section may
     * be shorter.
     */
    private static final int CHUNK = 1024 * 1024;

    /** A private key with its X.509 certificate. */
    public static final class Key {
        public final PrivateKey privateKey;
        public final X509Certificate certificate;

        Key(PrivateKey privateKey, X509Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }

    /** The bundled debug keystore (PKCS#12, alias androiddebugkey, password android). */
    public static Key loadKey(InputStream keystore) throws Exception {
        return loadKey(keystore, DEBUG_ALIAS, DEBUG_PASSWORD);
    }

    /**
     * The stream is closed in every case. Store and key share one password, and a missing key or
     * certificate under the alias raises an IOException that names it.
     */
    public static Key loadKey(InputStream keystore, String alias, String password) throws Exception {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(keystore, password.toCharArray());
            PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            if (key == null || cert == null) throw new IOException("no key under alias " + alias);
            return new Key(key, cert);
        } finally {
            keystore.close();
        }
    }

    /** Returns the META-INF entries (MANIFEST.MF, CERT.SF, CERT.RSA) that sign {@code entries}. */
    public static Map<String, byte[]> signV1(Map<String, byte[]> entries, Key key) throws Exception {
        // For each entry the manifest gets a section holding the SHA-256 of the entry's bytes, and
        // CERT.SF gets the SHA-256 of that exact section text, blank line included. Both must
        // therefore come from the same string.
        StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\r\nCreated-By: 1.0 (Android)\r\n\r\n");
        StringBuilder sf = new StringBuilder();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String section = header("Name: " + e.getKey())
                    + header("SHA-256-Digest: " + b64(sha256(e.getValue()))) + "\r\n";
            manifest.append(section);
            sf.append(header("Name: " + e.getKey()))
                    .append(header("SHA-256-Digest: " + b64(sha256(utf8(section))))).append("\r\n");
        }
        byte[] mf = utf8(manifest.toString());
        // CERT.SF also digests the whole manifest. X-Android-APK-Signed: 2 tells Android verifiers
        // that a v2 signature must also be present.
        byte[] certSf = utf8("Signature-Version: 1.0\r\nCreated-By: 1.0 (Android)\r\n"
                + header("SHA-256-Digest-Manifest: " + b64(sha256(mf)))
                + "X-Android-APK-Signed: 2\r\n\r\n" + sf);

        Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        out.put("META-INF/MANIFEST.MF", mf);
        out.put("META-INF/CERT.SF", certSf);
        // CERT.RSA signs the exact bytes of CERT.SF.
        out.put("META-INF/CERT.RSA", pkcs7(certSf, key));
        return out;
    }

    /** A manifest line, wrapped at 72 bytes with continuation lines that start with a space. */
    private static String header(String line) {
        byte[] b = utf8(line);
        if (b.length <= 70) return line + "\r\n";
        StringBuilder out = new StringBuilder();
        int start = 0;
        int limit = 70;
        while (start < line.length()) {
            int end = start;
            int bytes = 0;
            while (end < line.length()) {
                // Each character is measured in UTF-8, so a multibyte character is never split
                // across lines.
                int n = utf8(line.substring(end, end + 1)).length;
                if (bytes + n > limit) break;
                bytes += n;
                end++;
            }
            out.append(start == 0 ? "" : " ").append(line, start, end).append("\r\n");
            start = end;
            limit = 69;
        }
        return out.toString();
    }

    /** PKCS#7 SignedData, detached, one signer without authenticated attributes. */
    private static byte[] pkcs7(byte[] signedContent, Key key) throws Exception {
        X509Certificate cert = key.certificate;
        // This algorithm identifier, SHA-256 with NULL parameters, serves both the digest set and
        // the signer.
        byte[] sha256Alg = Asn1DerWriter.sequence(Asn1DerWriter.oid(OID_SHA256), Asn1DerWriter.nullValue());
        // The signer is version 1 and names its certificate by issuer and serial. With no
        // authenticated attributes, the signature covers the content itself.
        byte[] signerInfo = Asn1DerWriter.sequence(
                Asn1DerWriter.integer(1),
                Asn1DerWriter.sequence(cert.getIssuerX500Principal().getEncoded(),
                        Asn1DerWriter.integer(cert.getSerialNumber())),
                sha256Alg,
                Asn1DerWriter.sequence(Asn1DerWriter.oid(OID_RSA), Asn1DerWriter.nullValue()),
                Asn1DerWriter.octetString(sign(key, signedContent)));
        // The inner content info carries only a type identifier and no content; the certificate
        // sits under the [0] tag.
        byte[] signedData = Asn1DerWriter.sequence(
                Asn1DerWriter.integer(1),
                Asn1DerWriter.set(sha256Alg),
                Asn1DerWriter.sequence(Asn1DerWriter.oid("1.2.840.113549.1.7.1")),
                Asn1DerWriter.contextConstructed0(cert.getEncoded()),
                Asn1DerWriter.set(signerInfo));
        return Asn1DerWriter.sequence(Asn1DerWriter.oid("1.2.840.113549.1.7.2"),
                Asn1DerWriter.contextConstructed0(signedData));
    }

    /** Inserts an APK Signature Scheme v2 block before the central directory of {@code zip}. */
    public static byte[] signV2(byte[] zip, Key key) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = -1;
        // Searches backwards from 22 bytes before the end, the last place the end record can
        // start, over a span covering the largest 65535-byte comment. The match nearest the end
        // wins.
        for (int i = zip.length - 22; i >= Math.max(0, zip.length - 22 - 0xFFFF); i--) {
            if (buf.getInt(i) == 0x06054b50) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) throw new IOException("no end of central directory");
        // The central directory offset sits at byte 16 of the end record.
        int cdOffset = buf.getInt(eocd + 16);

        // Digest of the entries, the central directory and the end record, over 1 MiB chunks.
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int count = 0;
        // The three sections are the entries up to the central directory, the central directory
        // itself and the end record. A 2.5 MiB entry area alone gives 3 chunks.
        int[][] sections = {{0, cdOffset}, {cdOffset, eocd}, {eocd, zip.length}};
        for (int[] s : sections) {
            for (int off = s[0]; off < s[1]; off += CHUNK) {
                int len = Math.min(CHUNK, s[1] - off);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Each chunk digest covers 0xa5, the chunk length as 4 little-endian bytes, then
                // the data. The top digest covers 0x5a and the chunk count, then all chunk digests
                // in order.
                md.update((byte) 0xa5);
                md.update(le32(len));
                md.update(zip, off, len);
                chunks.write(md.digest());
                count++;
            }
        }
        MessageDigest top = MessageDigest.getInstance("SHA-256");
        top.update((byte) 0x5a);
        top.update(le32(count));
        top.update(chunks.toByteArray());
        byte[] digest = top.digest();

        // Signed data is the digests list, the certificates list and empty additional attributes,
        // with each list and entry length-prefixed.
        byte[] signedData = concat(
                prefixed(prefixed(concat(le32(V2_RSA_PKCS1_SHA256), prefixed(digest)))),
                prefixed(prefixed(key.certificate.getEncoded())),
                prefixed(new byte[0]));
        // The signer holds the signed data, a signature list whose RSA signature covers
        // signedData's exact bytes, and the encoded public key.
        byte[] signer = concat(
                prefixed(signedData),
                prefixed(prefixed(concat(le32(V2_RSA_PKCS1_SHA256), prefixed(sign(key, signedData))))),
                prefixed(key.certificate.getPublicKey().getEncoded()));
        byte[] value = prefixed(prefixed(signer));

        byte[] pair = concat(le32(V2_BLOCK_ID), value);
        // The size counts everything after the first size field: the 8-byte pair length, the pair,
        // the repeated size and the 16-byte magic. A 1000-byte pair gives 1032.
        long blockSize = 8 + pair.length + 8 + 16;
        byte[] block = concat(le64(blockSize), le64(pair.length), pair, le64(blockSize),
                "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

        ByteArrayOutputStream out = new ByteArrayOutputStream(zip.length + block.length);
        // The block goes right before the central directory, so entry offsets stay the same and
        // only the end record's offset must move.
        out.write(zip, 0, cdOffset);
        out.write(block);
        out.write(zip, cdOffset, zip.length - cdOffset);
        byte[] signed = out.toByteArray();
        // The end record now sits block.length further on, and its offset field is patched there.
        // The digest above used the old offset, which the scheme takes as the start of the signing
        // block.
        ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd + block.length + 16, cdOffset + block.length);
        return signed;
    }

    private static byte[] sign(Key key, byte[] data) throws Exception {
        // RSA PKCS#1 v1.5 with SHA-256, which is what the 0x0103 algorithm ID in the v2 block
        // names.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key.privateKey);
        s.update(data);
        return s.sign();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String b64(byte[] data) {
        // NO_WRAP keeps the value on one line, so only header decides where it wraps.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] le64(long v) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
    }

    /** uint32 little-endian length, then the bytes. */
    private static byte[] prefixed(byte[] data) {
        // For example, 3 bytes become 03 00 00 00 followed by those bytes.
        return concat(le32(data.length), data);
    }

    private static byte[] concat(byte[]... parts) {
        return Asn1DerWriter.concat(parts);
    }

    private ApkSigner() {
    }
}
