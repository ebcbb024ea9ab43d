/*
 * Hands out ShelfItem objects bound to one Storage, reusing an earlier item for the same key when
 * the weak map is set and still holds it.
 */
package com.quanotix.shelf;

import com.quanotix.shelf.storage.Storage;

import java.util.WeakHashMap;

public class Shelf {
    private WeakHashMap<String, Object> map;
    private Storage storage;
    public Shelf(Storage storage){
        this.storage = storage;
    }
    /**
     * Builds a new ShelfItem from the shared storage and key unless the map is set and already
     * holds the key.
     */
    public ShelfItem item(String key){
        boolean isUsingMap = map != null;
        boolean isInMap = isUsingMap && map.containsKey(key);
        ShelfItem item = isInMap ? (ShelfItem)map.get(key) : new ShelfItem(storage, key);
        if(isUsingMap && !isInMap) map.put(key, item);
        return item;
    }
}
