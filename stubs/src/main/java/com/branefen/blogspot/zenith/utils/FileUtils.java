package com.branefen.blogspot.zenith.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for Zenith's file helpers.
 */
public class FileUtils {

    public static File ensureFolder(String path) {
        File folder = new File(path);
        folder.mkdirs();
        return folder;
    }

    public static void copy(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
