/*
 * A plain key-value store: each namespace holds rows, each row a map of field to value.
 */
package net.beltaza.shards.lib.storage;

import java.util.Map;

public interface Storage {

    /** Every row of the namespace: key to (field to value). */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Replaces the row under the key. */
    void write(String namespace, String key, Map<String, String> fields);

    /** Makes what was written durable. */
    void flush();

    void close();
}
