package com.alsarix.MediaBrowser.util;

import java.io.File;
import java.io.IOException;

/**
 * Files kept on disk by key: downloaded media of local (type 0) and remote (type 1) items, and
 * temporary files
 */
public class DiskCache {

    /** One folder of the cache */
    public static class Folder {
        final File dir;

        Folder(File dir) {
            this.dir = dir;
            dir.mkdirs();
        }

        /** Deletes all its files */
        public void e() {
            File[] files = dir.listFiles();
            if (files != null)
                for (File file : files)
                    file.delete();
        }
    }

    public final Folder f;
    public final Folder g;
    /** Temporary files */
    public final Folder h;

    public DiskCache(File dir) {
        f = new Folder(new File(dir, "local"));
        g = new Folder(new File(dir, "remote"));
        h = new Folder(new File(dir, "temp"));
    }

    /** @return the free space in bytes */
    public long f() {
        return h.dir.getUsableSpace();
    }

    private File file(int cacheType, String key, String extension) {
        return new File((cacheType == 1 ? g : f).dir, extension == null ? key : key + extension);
    }

    /** @return the cached file of the key, or null */
    public File e(int cacheType, String key, String extension) {
        File file = file(cacheType, key, extension);
        return file.exists() ? file : null;
    }

    /** Moves a temporary file into the cache; @return the cached file, or null */
    public File l(File tempFile, int cacheType, String key, String extension) {
        File file = file(cacheType, key, extension);
        file.delete();
        return tempFile.renameTo(file) ? file : null;
    }

    /** @return a new temporary file */
    public File a(int cacheType, String extension) throws IOException {
        h.dir.mkdirs();
        return File.createTempFile("download", extension, h.dir);
    }
}
