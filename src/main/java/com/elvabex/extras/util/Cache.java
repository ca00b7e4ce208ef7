/*
 * Keeps string-keyed values for a fixed lifetime in a map of bounded size, which drops its
 * oldest-inserted entry once capacity is exceeded. A key may be tagged with parts (group names)
 * when stored. keymap records which keys belong to each part so invalidateParts can drop a whole
 * group, and keys stored with no part are listed in cachedWithoutParts. Removing a key from
 * cacheMap must go with cleaning those two structures. Expired entries are removed lazily, by
 * retrieve.
 */
package com.elvabex.extras.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Cache<T> {
    
    public static long INTERVAL_YEAR = 365 * 24 * 60 * 60 * 1000L;
    public static long INTERVAL_WEEK = 7 * 24 * 60 * 60 * 1000L;
    public static long INTERVAL_DAY = 24 * 60 * 60 * 1000L;
    public static long INTERVAL_HOUR = 60 * 60 * 1000L;
    public static long INTERVAL_MINUTE = 60 * 1000L;
    
    private long expirationTime;
    private int capacity;
    /**
     * The map keeps insertion order, so re-storing an existing key keeps its first position, and
     * eviction follows first insertion, not last use. removeEldestEntry runs after each put: with
     * capacity 2, storing a, b and then c evicts a and also strips a from its part lists.
     */
    private LinkedHashMap<String, CachedObject<T>> cacheMap = new LinkedHashMap<String, CachedObject<T>>() {
        protected boolean removeEldestEntry(Map.Entry<String, CachedObject<T>> eldest) {
           if (size() > capacity) {
               removeFromParts(eldest.getKey());
               return true;
           }
           return false;
        }
     };
    
    /**
     * Maps each part name to the keys tagged with it. A key appears twice if the same part was
     * passed twice.
     */
    private Map<String, List<String>> keymap = new HashMap<String, List<String>>();
    
    private List<String> cachedWithoutParts = new LinkedList<String>();
    
    /**
     * Create a cache of 500 items with max 1 hour expiration time
     */
    public Cache() {
        this.expirationTime = INTERVAL_HOUR;
        this.capacity = 500;
    }
    
    public Cache(long expirationTime, int capacity) {
        this.expirationTime = expirationTime;
        this.capacity = capacity;
    }
    
    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public synchronized void invalidate() {
        cacheMap.clear();
        keymap.clear();
        cachedWithoutParts.clear();
    }
    
    public synchronized void invalidate(String key) {
        cacheMap.remove(key);
        removeFromParts(key);
    }
    
    /**
     * Uses removeAll so that every duplicate of the key goes. Lists that become empty are dropped,
     * so keymap holds only parts that still have keys.
     */
    private void removeFromParts(String key) {
        cachedWithoutParts.remove(key);
        for(Iterator<List<String>> it = keymap.values().iterator(); it.hasNext();) {
            List<String> l = it.next();
            l.removeAll(Collections.singleton(key));
            if(l.isEmpty()) {
                it.remove();
            }
        }
    }
    
    public synchronized void invalidateKeysWithoutParts() {
        for(String k : cachedWithoutParts) {
            cacheMap.remove(k);
        }
        cachedWithoutParts.clear();
    }
    
    public synchronized void invalidateParts(String...parts) {
        if(parts != null) {
            for(String part : parts) {
                // The part list leaves keymap before its keys are invalidated, so removeFromParts
                // inside invalidate never modifies the list being iterated here.
                List<String> l = keymap.remove(part);
                if(l != null) {
                    for(String k : l) {
                        invalidate(k);
                    }
                }
            }
        }
    }
    
    public synchronized void store(String key, T object) {
        // The cast passes a null array rather than an array holding one null, which the varargs
        // overload treats as no parts.
        store(key, object, (String[])null);
    }
    
    public synchronized void store(String key, T object, String...parts) {
        // The lifetime is fixed per entry at store time, so setExpirationTime only affects later
        // stores.
        CachedObject<T> cachedObject = new CachedObject<T>(object, expirationTime);
        // Clears the old part links first, so a re-stored key belongs only to its new parts.
        removeFromParts(key);
        cacheMap.put(key, cachedObject);
        // Null part names are skipped. If parts is null, empty or all nulls, the key is recorded
        // as stored without parts.
        boolean withoutParts = true;
        if(parts != null) {
            for(String k : parts) {
                if(k != null) {
                    withoutParts = false;
                    List<String> l = keymap.get(k);
                    if(l == null) {
                        l = new LinkedList<String>();
                        keymap.put(k, l);
                    }
                    l.add(key);
                }
            }
        }
        if(withoutParts) {
            cachedWithoutParts.add(key);
        }
    }
    
    /**
     * Returns null for a missing key, an expired entry or a stored null value. An expired entry is
     * removed on the way.
     */
    public synchronized T retrieve(String key) {
        CachedObject<T> cachedObject = cacheMap.get(key);
        if(cachedObject != null) {
            if(cachedObject.isValid()) {
                return cachedObject.getObject();
            } else {
                invalidate(key);
            }
        }
        return null;
    }
}
