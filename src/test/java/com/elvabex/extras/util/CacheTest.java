/*
 * Tests pin down what Cache is expected to do. Values come back until they expire, the oldest
 * entry goes once capacity is passed, and entries can be dropped by key, all at once, by the part
 * names given when storing, or for having no parts. The last test runs invalidation against a
 * thread that keeps storing.
 */
package com.elvabex.extras.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheTest {

    @Test
    public void storedValueComesBack() {
        Cache<String> cache = new Cache<String>();
        cache.store("a", "alpha");
        assertEquals("alpha", cache.retrieve("a"));
        assertNull(cache.retrieve("missing"));
    }

    @Test
    public void entryPastExpirationTimeIsGone() throws InterruptedException {
        // The 100 ms sleep is twice the first argument, so with that argument read as milliseconds
        // the entry must have expired.
        Cache<String> cache = new Cache<String>(50, 10);
        cache.store("a", "alpha");
        Thread.sleep(100);
        assertNull(cache.retrieve("a"));
        assertEquals(365 * Cache.INTERVAL_DAY, Cache.INTERVAL_YEAR);
    }

    @Test
    public void oldestEntryIsDroppedPastCapacity() {
        // With capacity 2, storing c as the third key must evict a, the first one stored, while b
        // and c stay.
        Cache<String> cache = new Cache<String>(Cache.INTERVAL_HOUR, 2);
        cache.store("a", "alpha");
        cache.store("b", "beta");
        cache.store("c", "gamma");
        assertNull(cache.retrieve("a"));
        assertEquals("beta", cache.retrieve("b"));
        assertEquals("gamma", cache.retrieve("c"));
    }

    @Test
    public void invalidateOneKeyThenAll() {
        Cache<String> cache = new Cache<String>();
        cache.store("a", "alpha");
        cache.store("b", "beta", "part");
        cache.invalidate("a");
        assertNull(cache.retrieve("a"));
        assertEquals("beta", cache.retrieve("b"));
        cache.invalidate();
        assertNull(cache.retrieve("b"));
    }

    @Test
    public void invalidateByPartsAndWithoutParts() {
        Cache<String> cache = new Cache<String>();
        cache.store("a", "alpha", "p1");
        cache.store("b", "beta", "p2");
        cache.store("c", "gamma", "p1", "p2");
        cache.store("d", "delta");
        // The cast passes one null part rather than a null array, and the test then expects e to
        // count as having no parts, like d.
        cache.store("e", "epsilon", (String) null);
        cache.invalidateParts("p1");
        assertNull(cache.retrieve("a"));
        assertNull(cache.retrieve("c"));
        assertEquals("beta", cache.retrieve("b"));
        assertEquals("delta", cache.retrieve("d"));
        cache.invalidateKeysWithoutParts();
        assertNull(cache.retrieve("d"));
        assertNull(cache.retrieve("e"));
        assertEquals("beta", cache.retrieve("b"));
        // Storing d again with part p2 lets it survive the next removal of keys without parts.
        cache.store("d", "delta again", "p2");
        cache.invalidateKeysWithoutParts();
        assertEquals("delta again", cache.retrieve("d"));
    }

    @Test
    public void invalidateWhileAnotherThreadStores() throws InterruptedException {
        final Cache<String> cache = new Cache<String>(Cache.INTERVAL_HOUR, 100);
        Thread storer = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 20000; i++) {
                    cache.store("k" + i, "v");
                }
            }
        });
        storer.start();
        // With capacity 100 and 20000 stores, eviction happens throughout. There is no assertion,
        // so the test fails only if invalidateKeysWithoutParts throws on this thread.
        while (storer.isAlive()) {
            cache.invalidateKeysWithoutParts();
        }
    }
}
