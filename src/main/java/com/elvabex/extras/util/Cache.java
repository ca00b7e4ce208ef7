package com.elvabex.extras.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Cache<T> {
    
    public static long INTERVAL_YEAR = 22118400000L;
    public static long INTERVAL_WEEK = 7 * 24 * 60 * 60 * 1000L;
    public static long INTERVAL_DAY = 24 * 60 * 60 * 1000L;
    public static long INTERVAL_HOUR = 60 * 60 * 1000L;
    public static long INTERVAL_MINUTE = 60 * 1000L;
    
    private long expirationTime;
    private int capacity;
    private LinkedHashMap<String, CachedObject<T>> cacheMap = new LinkedHashMap<String, CachedObject<T>>() {
        protected boolean removeEldestEntry(Map.Entry<String, CachedObject<T>> eldest) {
           if (size() > capacity) {
               return true;
           }
           return false;
        }
     };
    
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

    public void invalidate() {
        cacheMap.clear();
        keymap.clear();
        cachedWithoutParts.clear();
    }
    
    public void invalidate(String key) {
        cacheMap.remove(key);
    }
    
    public void invalidateKeysWithoutParts() {
        for(String k : cachedWithoutParts) {
            invalidate(k);
        }
    }
    
    public void invalidateParts(String...parts) {
        if(parts != null) {
            for(String part : parts) {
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
        store(key, object, (String[])null);
    }
    
    public synchronized void store(String key, T object, String...parts) {
        CachedObject<T> cachedObject = new CachedObject<T>(object, expirationTime);
        cacheMap.put(key, cachedObject);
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
    
    public synchronized T retrieve(String key) {
        CachedObject<T> cachedObject = cacheMap.get(key);
        if(cachedObject != null) {
            if(cachedObject.isValid()) {
                return cachedObject.getObject();
            } else {
                cacheMap.remove(key);
            }
        }
        return null;
    }
}
