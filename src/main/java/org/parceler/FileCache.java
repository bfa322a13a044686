package org.parceler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files kept in a folder under a key, at most maxFiles of them and none older than maxAge ms; the
 * listener is told of each file that is dropped
 */
public class FileCache {
    private final File dir;
    private final int maxFiles;
    private final long maxAge;
    private final DroppedPictureListener listener;

    public FileCache(File dir, int maxFiles, long maxAge, DroppedPictureListener listener) {
        this.dir = dir;
        this.maxFiles = maxFiles;
        this.maxAge = maxAge;
        this.listener = listener;
        dir.mkdirs();
    }

    /** @return a new temporary file with the extension, or null */
    public File createTempFile(String extension) {
        try {
            return File.createTempFile("tmp", extension, dir);
        } catch (IOException e) {
            return null;
        }
    }

    /** Keeps the file under the key; @return the kept file, or null */
    public synchronized File keep(File file, String key) {
        String name = file.getName();
        File target = new File(dir, key + name.substring(Math.max(0, name.lastIndexOf('.'))));
        if (!file.renameTo(target))
            return null;
        File[] files = dir.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long oldest = System.currentTimeMillis() - maxAge;
        for (int i = 0; i < files.length; i++) {
            if ((i >= maxFiles || files[i].lastModified() < oldest) && files[i].delete())
                listener.onDropped(files[i]);
        }
        return target;
    }
}
