/*
 * Maps each key to a file named by its MD5 hex digest and reads and writes whole UTF-8 strings.
 * File modification times serve as the recency record: read touches a file, write rewrites it, and
 * trimToSize deletes the oldest files first. All public methods are synchronized on the instance,
 * so they never run at the same time on one DiskCache.
 */
package com.elrato.messenger.cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Text entries kept as files in a folder of their own under the given directory, one file per key
 * (named by the key's MD5). Entries of another app version are in another folder and are never
 * read. When the folder grows past maxSize, the least recently used entries are deleted.
 */
public class DiskCache {

    private final File folder;
    private final long maxSize;

    public DiskCache(File directory, int appVersion, int maxSize) {
        // The folder name carries appVersion, so appVersion 3 gives messenger_cache_v3.
        this.folder = new File(directory, "messenger_cache_v" + appVersion);
        // maxSize is in bytes and is compared against the sum of file lengths.
        this.maxSize = maxSize;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Returns null when the key has no entry.
     */
    public synchronized String read(String key) throws IOException {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        // Touching the file on read makes this entry the newest for trimToSize.
        file.setLastModified(System.currentTimeMillis());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A null value removes the entry.
     */
    public synchronized void write(String key, String value) throws IOException {
        File file = fileFor(key);
        if (value == null) {
            // Deleting a file that does not exist is harmless, because File.delete just returns
            // false.
            file.delete();
            return;
        }
        // The folder is created lazily on the first non-null write.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
        // Trimming runs after every write, so each write leaves the folder at or below maxSize.
        trimToSize();
    }

    public synchronized void clear() {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void trimToSize() {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Sorting by modification time, oldest first, makes the loop below evict the least
        // recently used entries.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // For example, with maxSize 100 and files of 40, 30 and 50 bytes (oldest first), the total
        // of 120 exceeds 100. Deleting the 40 leaves 80, and the loop stops. An entry larger than
        // maxSize on its own is deleted too, because the loop continues until the total fits.
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive number, and %032x pads leading zeros, so every file
            // name is exactly 32 hex characters.
            return new File(folder, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is reached only on a platform without
            // it.
            throw new IllegalStateException(e);
        }
    }
}
