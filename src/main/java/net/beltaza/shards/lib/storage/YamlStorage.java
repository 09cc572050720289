/*
 * The YAML backend: one file per namespace under a folder, kept in memory and written on flush.
 * Keys are taken literally, so a dot in a key is no path.
 */
package net.beltaza.shards.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Keeps every namespace's rows in memory behind synchronized methods. The first readAll or write
 * of a namespace loads its .yml file from the folder; write replaces one row and marks the
 * namespace dirty; flush writes only the dirty namespaces as block-style YAML. Close is only a
 * flush. Nothing reaches disk before flush.
 */
final class YamlStorage implements Storage {

    private final File folder;
    /**
     * Namespace to key to field to value, loaded lazily by rows.
     */
    private final Map<String, Map<String, Map<String, String>>> namespaces = new HashMap<>();
    /**
     * Namespaces changed since the last successful flush.
     */
    private final Set<String> dirty = new HashSet<>();

    YamlStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        // Each row is copied, so callers cannot change the cache through the result.
        rows(namespace).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        rows(namespace).put(key, new LinkedHashMap<>(fields));
        dirty.add(namespace);
    }

    @Override
    public synchronized void flush() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        for (String namespace : dirty) {
            File file = file(namespace);
            File temp = new File(folder, namespace + ".yml.tmp");
            try {
                folder.mkdirs();
                Files.writeString(temp.toPath(), new Yaml(options).dump(namespaces.get(namespace)), StandardCharsets.UTF_8);
                // Writing a temp file first and moving it over means a failed write leaves the
                // previous file in place.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException broken) {
                // The first failure stops the loop before dirty is cleared, so every dirty
                // namespace is written again on the next flush.
                throw new UncheckedIOException("Could not write " + file, broken);
            }
        }
        dirty.clear();
    }

    @Override
    public synchronized void close() {
        flush();
    }

    private File file(String namespace) {
        return new File(folder, namespace + ".yml");
    }

    /** The rows of a namespace, read from its file on first use. */
    private Map<String, Map<String, String>> rows(String namespace) {
        return namespaces.computeIfAbsent(namespace, ns -> {
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            File file = file(ns);
            // A missing file gives an empty namespace that flush creates later.
            if (!file.isFile()) {
                return rows;
            }
            try {
                // SafeConstructor builds only plain YAML types such as maps, lists, strings and
                // numbers.
                Object root = new Yaml(new SafeConstructor(new LoaderOptions()))
                        .load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                // A root that is no map gives no rows, and a row that is no map gives an empty
                // row; keys and values are stored through String.valueOf, so 5 reads back as "5".
                if (root instanceof Map<?, ?> map) {
                    map.forEach((key, fields) -> {
                        Map<String, String> row = new LinkedHashMap<>();
                        if (fields instanceof Map<?, ?> values) {
                            values.forEach((field, value) -> row.put(String.valueOf(field), String.valueOf(value)));
                        }
                        rows.put(String.valueOf(key), row);
                    });
                }
            } catch (IOException broken) {
                // When the read throws, computeIfAbsent records nothing, so the next call reads
                // the file again.
                throw new UncheckedIOException("Could not read " + file, broken);
            }
            return rows;
        });
    }
}
