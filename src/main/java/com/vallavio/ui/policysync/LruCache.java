/*
 * Keeps policy lookup results in an access-ordered map and evicts the least recently used entries
 * once the summed cost from sizeOf goes over maxSize. set adds the new entry's cost to size,
 * subtracts the cost of any value it replaces, then calls trimToSize, which removes entries from
 * the head of the map until the total fits. Reads and writes lock on the instance, and the clear
 * methods remove one entry or a provider's keys while keeping size in step.
 */
package com.vallavio.ui.policysync;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache {

    private final int maxSize;

    private int size;
    private int putCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * maxSize is in the units sizeOf returns, so a cap of 3840 holds ten results whose policy is
     * null.
     */
    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<String, PolicyLookupResult>(0, 0.75f, true);
    }

    /**
     * The true access-order flag moves each key to the tail on get or put, so iteration starts at
     * the least recently used entry, which trimToSize relies on.
     */
    final LinkedHashMap<String, PolicyLookupResult> map;

    /**
     * Counts a hit or a miss and, through the access-ordered map, marks a found key as most
     * recently used; it does not evict anything.
     */
    public PolicyLookupResult get(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        synchronized (this) {
            PolicyLookupResult mapValue = map.get(key);
            if (mapValue != null) {
                hitCount++;
                return mapValue;
            }
            missCount++;
        }

        return null;
    }

    public void set(String key, PolicyLookupResult policyLookupResult) {

        if (key == null || policyLookupResult == null) {
            throw new NullPointerException("key == null || policyLookupResult == null");
        }
        synchronized (this) {
            putCount++;

            // Adding before the put and subtracting the replaced value afterwards keeps size exact
            // when a key is overwritten.
            size += sizeOf(policyLookupResult);
            PolicyLookupResult previous = map.put(key, policyLookupResult);
            if (previous != null) {
                size -= sizeOf(previous);
            }
        }
        // Runs outside the lock; trimToSize takes the lock again for each eviction.
        trimToSize(maxSize);
    }

    private void trimToSize(int maxSize) {
        while (true) {
            String key;
            PolicyLookupResult value;
            synchronized (this) {
                // A negative size, or a non-zero size with no entries left, means a value was
                // costed differently when added and when removed.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }

                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                Map.Entry<String, PolicyLookupResult> toEvict = map.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();

                map.remove(key);
                size -= sizeOf(value);

                evictionCount++;
            }
        }
    }

    public final synchronized void clearEntry(CloudFile cloudFile) {
        StringBuilder keyStringBuilder = new StringBuilder();
        String key = Utils.createKey(cloudFile, keyStringBuilder);
        PolicyLookupResult value = map.remove(key);
        if (value != null) {
            size -= sizeOf(value);
            trimToSize(maxSize);
        }
    }

    public final synchronized void clearByProvider(CloudProvider cloudProvider) {
        // Removes every key starting with providerType/accountId, going through the iterator's
        // remove so the walk stays valid.
        String prefix = cloudProvider.getCloudProviderType() + "/" + cloudProvider.getAccountId();
        boolean sizeChanged = false;
        Iterator<Map.Entry<String, PolicyLookupResult>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PolicyLookupResult> entry = iterator.next();
            String key = entry.getKey();
            PolicyLookupResult value = entry.getValue();
            if (key.startsWith(prefix)) {
                iterator.remove();
                size -= sizeOf(value);
                sizeChanged = true;
            }
        }
        if (sizeChanged) {
            trimToSize(maxSize);
        }
    }

    /**
     * Costs twice the policy string's length, or a flat 384 when the policy is null; a
     * 100-character policy costs 200.
     */
    protected int sizeOf(PolicyLookupResult value) {
        return value.getFile().getProperties().getPolicy() == null ? 192 * 2 :
                value.getFile().getProperties().getPolicy().length() * 2;
    }
}
