package com.quanotix.shelf;

import com.quanotix.shelf.storage.Storage;

/**
 * Handle on one key of a Storage, as handed out by Shelf.item(key).
 */
public class ShelfItem {
    private final Storage storage;
    private final String key;

    public ShelfItem(Storage storage, String key) {
        this.storage = storage;
        this.key = key;
    }
}
