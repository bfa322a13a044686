package com.alsarix.MediaBrowser.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files kept on disk by key: downloaded media of local (type 0) and remote (type 1) items, and
 * temporary files. Each cache folder keeps its newest files up to MAX_BYTES.
 */
public class DiskCache {
    private static final long MAX_BYTES = 256L * 1024 * 1024;

    /** One folder of the cache */
    public static class Folder {
        final File dir;
        /** The bytes of its files as last counted, -1 before the first count */
        private long bytes = -1;

        Folder(File dir) {
            this.dir = dir;
            dir.mkdirs();
        }

        /**
         * Counts a file that was added; when the files no longer fit the size (or were never
         * counted), deletes the oldest until the rest fit
         */
        synchronized void added(File added, long maxBytes) {
            if (bytes >= 0 && bytes + added.length() <= maxBytes) {
                bytes += added.length();
                return;
            }
            File[] files = dir.listFiles();
            if (files == null)
                return;
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            long total = 0;
            for (File file : files) {
                if (total + file.length() > maxBytes)
                    file.delete();
                else
                    total += file.length();
            }
            bytes = total;
        }

        /** Deletes all its files */
        public synchronized void clear() {
            File[] files = dir.listFiles();
            if (files != null)
                for (File file : files)
                    file.delete();
            bytes = 0;
        }
    }

    public final Folder local;
    public final Folder remote;
    /** Temporary files */
    public final Folder temp;

    public DiskCache(File dir) {
        local = new Folder(new File(dir, "local"));
        remote = new Folder(new File(dir, "remote"));
        temp = new Folder(new File(dir, "temp"));
    }

    /** @return the free space in bytes */
    public long getFreeSpace() {
        return temp.dir.getUsableSpace();
    }

    private File file(int cacheType, String key, String extension) {
        return new File((cacheType == 1 ? remote : local).dir, extension == null ? key : key + extension);
    }

    /** @return the cached file of the key, or null */
    public File get(int cacheType, String key, String extension) {
        File file = file(cacheType, key, extension);
        return file.exists() ? file : null;
    }

    /** Moves a temporary file into the cache; @return the cached file, or null */
    public File put(File tempFile, int cacheType, String key, String extension) {
        File file = file(cacheType, key, extension);
        file.delete();
        if (!tempFile.renameTo(file))
            return null;
        (cacheType == 1 ? remote : local).added(file, MAX_BYTES);
        return file;
    }

    /** @return a new temporary file */
    public File createTempFile(int cacheType, String extension) throws IOException {
        temp.dir.mkdirs();
        return File.createTempFile("download", extension, temp.dir);
    }
}
