package com.cytavex.cdmwizard.util;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() { /* no instances */ }

    /**
     * Creates the missing parent directories and the file; an existing file is left as it is.
     */
    public static void createFileAndParentDirs(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create file " + file);
        }
    }
}
