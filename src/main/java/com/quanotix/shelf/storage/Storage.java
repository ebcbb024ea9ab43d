/*
 * Key-value storage contract: typed get, put, delete and contains by string key, plus a default
 * lifetime.
 */
package com.quanotix.shelf.storage;

public interface Storage {
    public <T> T get(String key, Class<T> clazz);
    public <T> void put(String key, T obj);
    public boolean delete(String key);
    public boolean contains(String key);
    public long defaultLifetime();
}
