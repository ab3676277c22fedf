package com.dorterix.notepad;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming decryptor for assets that were encrypted at build-time with:
 *
 *   openssl enc -aes-256-cbc -pbkdf2 -iter 100000 -salt ...
 *
 * Layout of the encrypted file (per produced OpenSSL "Salted__" framing):
 *   bytes 0..7   = "Salted__" magic (ASCII)
 *   bytes 8..15  = 8 random salt bytes
 *   bytes 16..   = AES-256-CBC ciphertext (PKCS#7 padding)
 *
 * Key derivation is PBKDF2-HMAC-SHA256, 100000 iterations, producing 48 bytes:
 *   32 bytes for the AES-256 key + 16 bytes for the CBC IV.
 *
 * The passphrase is reconstructed at runtime from an XOR'd byte array so a
 * casual `strings classes.dex | grep` does not surface it verbatim. Determined
 * attackers can still recover it (any on-device passphrase has the same property).
 */
public final class AssetDecryptor {

    private static final String TAG = "AssetDecryptor";
    private static final String CACHE_DIR_NAME = "decrypted_assets";
    private static final String DONE_MARKER = ".complete";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int PBKDF2_ITERATIONS = 100000;

    // ── Passphrase reconstruction ────────────────────────────────────────────
    // Stored as two half-arrays so that strings(1) of the .dex won't reveal it
    // in a single contiguous string.
    private static final int[] passphraseHead = {
        0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final int[] passphraseTail = {
        0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Byte i is XORed with ((i * 13 + 7) ^ 0xA5), and tail indices continue after the head. For
     * example, i = 0 gives 7 ^ 0xA5 = 0xA2, and i = 5 gives 72 ^ 0xA5 = 0xED.
     */
    private static byte[] passphraseBytes() {
        byte[] out = new byte[passphraseHead.length + passphraseTail.length];
        for (int i = 0; i < passphraseHead.length; i++) {
            out[i] = (byte) (passphraseHead[i] ^ ((i * 13 + 7) ^ 0xA5));
        }
        for (int i = 0; i < passphraseTail.length; i++) {
            out[passphraseHead.length + i] = (byte)
                (passphraseTail[i] ^ (((passphraseHead.length + i) * 13 + 7) ^ 0xA5));
        }
        return out;
    }

    private final Context ctx;
    private File rootDir;
    private boolean prepared = false;

    // ── Encrypted vs. plaintext filelist ─────────────────────────────────────
    private static final String[] ENCRYPTED_PATHS = {
        "index.html", "splash.html", "style.css",
        "js/core.js", "js/tabs.js", "js/init.js", "js/drawer.js",
        "js/toolbar.js", "js/apk-builder.js", "js/apk-builder-export.js",
        "js/settings-panel.js", "js/backup-panel.js",
        "js/media/media-core.js", "js/codeview.js",
        "js/textbox-panel.js", "js/table-panel.js",
        "js/drawer-ads.js", "js/print-panel.js"
    };
    /**
     * Keys are asset paths relative to the assets root, with '/' separators. Any path not listed
     * here is copied byte for byte.
     */
    private final Set<String> encryptedSet = new HashSet<>();

    public AssetDecryptor(Context ctx) {
        // Holding the application context keeps this object from pinning an Activity.
        this.ctx = ctx.getApplicationContext();
        this.rootDir = new File(this.ctx.getCacheDir(), CACHE_DIR_NAME);
        for (String p : ENCRYPTED_PATHS) encryptedSet.add(p);
    }

    /**
     * Ensure the decrypted asset tree exists on disk. Idempotent.
     * Safe to call from any thread.
     */
    public synchronized void prepare() throws Exception {
        if (prepared) return;
        rootDir = new File(ctx.getCacheDir(), CACHE_DIR_NAME);
        // Quick check — the marker written after the last file counts as
        // "already done", so the tree is reused instead of wiped.
        File doneFile = new File(rootDir, DONE_MARKER);
        if (doneFile.exists()) {
            prepared = true;
            Log.i(TAG, "Using cached assets at " + rootDir);
            return;
        }
        // Removes a partial or undersized tree first so that no stale files survive the copy.
        if (rootDir.exists()) deleteRecursive(rootDir);
        // deleteRecursive ignores failures, so a tree that could not be removed also ends in this
        // exception.
        if (!rootDir.mkdirs()) throw new IllegalStateException("Cannot create " + rootDir);
        copyAssetDir("", rootDir);
        doneFile.createNewFile();
        prepared = true;
        Log.i(TAG, "Assets ready at " + rootDir);
    }

    private void copyAssetDir(String relPath, File destDir) throws Exception {
        AssetManager am = ctx.getAssets();
        String[] entries = am.list(relPath);
        if (entries == null || entries.length == 0) {
            // File-level: copy. If we got no entries AND relPath is non-empty,
            // it's a file (not directory).
            if (!relPath.isEmpty()) {
                File target = new File(destDir.getParent(), new File(relPath).getName());
                writeOne(relPath, target);
            }
            return;
        }
        if (!destDir.exists()) destDir.mkdirs();
        for (String e : entries) {
            // Builds the same root-relative form that encryptedSet holds, for example
            // "js/core.js".
            String childRel = relPath.isEmpty() ? e : relPath + "/" + e;
            String[] grandkids = am.list(childRel);
            // AssetManager.list gives no entries for a file, so an empty asset directory is also
            // treated as a file here.
            boolean isDir = grandkids != null && grandkids.length > 0;
            if (isDir) {
                copyAssetDir(childRel, new File(destDir, e));
            } else {
                writeOne(childRel, new File(destDir, e));
            }
        }
    }

    private void writeOne(String assetPath, File dest) throws Exception {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream in = ctx.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            InputStream src = encryptedSet.contains(assetPath)
                ? decryptStream(in) : in;
            // Copies in 16 KiB chunks, so a whole asset is never held in memory.
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = src.read(buf)) != -1) out.write(buf, 0, n);
            if (src != in) src.close();
        }
    }

    public String urlFor(String assetPath) {
        if (rootDir == null) {
            rootDir = new File(ctx.getCacheDir(), CACHE_DIR_NAME);
        }
        // This points at the decrypted copy and only resolves after prepare has succeeded.
        return "file://" + new File(rootDir, assetPath).getAbsolutePath();
    }

    /** Direct stream access — for in-process reads. */
    public InputStream openDecrypted(String path) throws Exception {
        if (rootDir == null) rootDir = new File(ctx.getCacheDir(), CACHE_DIR_NAME);
        File f = new File(rootDir, path);
        if (!f.exists()) {
            // Rebuild the decrypted tree and look again
            prepared = false;
            new File(rootDir, DONE_MARKER).delete();
            prepare();
            f = new File(rootDir, path);
        }
        // Fall back to the raw asset if it is still missing
        return f.exists()
            ? new FileInputStream(f)
            : ctx.getAssets().open(path);
    }

    /** Build a CipherInputStream that decrypts the OpenSSL-CBC stream. */
    private InputStream decryptStream(InputStream enc) throws Exception {
        // 1) Read magic + salt
        byte[] head = new byte[16];
        int off = 0;
        // read may return fewer bytes than asked for, so the loop runs until all 16 header bytes
        // are in.
        while (off < 16) {
            int r = enc.read(head, off, 16 - off);
            if (r < 0) throw new IllegalArgumentException("Truncated encrypted stream");
            off += r;
        }
        if (!new String(head, 0, 8, "ASCII").equals("Salted__")) {
            throw new IllegalArgumentException("Not OpenSSL salted AES");
        }
        byte[] salt = Arrays.copyOfRange(head, 8, 16);

        // 2) Derive 48 bytes (key + iv) via PBKDF2-HMAC-SHA256
        byte[] pass = passphraseBytes();
        byte[] derived;
        try {
            derived = pbkdf2(pass, salt, PBKDF2_ITERATIONS, 48);
        } finally {
            // The passphrase is zeroed whether derivation succeeds or throws.
            Arrays.fill(pass, (byte) 0);
        }
        byte[] key = Arrays.copyOfRange(derived, 0, 32);
        byte[] iv  = Arrays.copyOfRange(derived, 32, 48);

        // AES has 16-byte blocks, for which the JCE name PKCS5Padding applies PKCS#7 padding.
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE,
            new SecretKeySpec(key, "AES"),
            new IvParameterSpec(iv));
        // enc is now past the 16-byte header, so only ciphertext reaches the cipher.
        return new CipherInputStream(enc, cipher);
    }

    /** PBKDF2-HMAC-SHA256. */
    private static byte[] pbkdf2(byte[] password, byte[] salt, int iter, int dklen) throws Exception {
        // PBEKeySpec takes a char[] — we convert byte→char by zero-extending.
        char[] chars = new char[password.length];
        // Masking with 0xFF makes byte 0xC3 become U+00C3 instead of the sign-extended U+FFC3.
        for (int i = 0; i < password.length; i++) chars[i] = (char) (password[i] & 0xFF);
        try {
            PBEKeySpec spec =
                new PBEKeySpec(chars, salt, iter, dklen * 8);
            SecretKeyFactory skf =
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return skf.generateSecret(spec).getEncoded();
        } finally {
            Arrays.fill(chars, (char) 0);
        }
    }

    /**
     * Children are deleted before their directory, because a non-empty directory cannot be
     * deleted. Each delete result is ignored.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }
}
