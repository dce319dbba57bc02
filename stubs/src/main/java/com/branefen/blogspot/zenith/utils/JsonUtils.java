package com.branefen.blogspot.zenith.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Stand-in for Zenith's JSON helpers, on Gson; fields are read and written where @Expose stands.
 */
public class JsonUtils {

    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static Gson getGson() {
        return gson;
    }

    public static <T> T fromJsonFile(String path, Class<T> type) {
        if (!new File(path).exists())
            return null;

        try (Reader reader = new FileReader(path)) {
            return gson.fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void toJsonFile(String path, Object value) {
        try (Writer writer = new FileWriter(path)) {
            gson.toJson(value, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
