package com.norrira.library.store.sqlite;

import java.util.List;

/**
 * A simple key-value store
 *
 */

public interface KeyValueStore {
    /**
     * Creates a new table with the given name.
     *
     * @param table the table to create
     */
    void createTable(String table);

    /**
     * Inserts or updates a record in the given table.
     *
     * @param key   key to use for the record
     * @param value value for the given key
     * @param table to insert into
     * @return the row Id of a newly inserted row, the number of updated rows if the key already existed,
     * or -1 if an error occurred
     */
    long put(String key, String value, String table);

    /**
     * Deletes a record from given table by a given key
     *
     * @return the number of rows deleted
     */
    int remove(String key, String table);

    /**
     * Returns a value for a given key in given table.
     */
    String get(String key, String table);

    /**
     * Returns the entries whose keys contain the given key in given table.
     */
    List<Entry> search(String key, String table);

    /**
     * Represents a single row in the table.
     */
    public static class Entry {

        /**
         * The values are copied from the ID, Key and Value columns of one row.
         */
        public int id;
        public String key;
        public String value;

        public Entry(int id, String key, String value) {
            this.id = id;
            this.key = key;
            this.value = value;
        }
    }

}
