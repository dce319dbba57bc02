package com.branefen.blogspot.zenithnetworking;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the ZenithNetworking module's download helpers.
 */
public class NetworkingUtils {

    /** Downloads the file on a new thread, then starts then. */
    public static void downloadFileFromURLThreaded(String url, String path, Thread then) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, Path.of(path), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
            then.start();
        }).start();
    }

    public static String getFinalURLPortion(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
