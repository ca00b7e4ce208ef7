/*
 * Wraps a cached value with its creation time and a lifetime in milliseconds, so validity can be
 * checked against the clock.
 */
package com.elvabex.extras.util;

public class CachedObject<T> {
    
    private T object;
    private long cacheTime;
    private long cachedTime;
    
    public CachedObject(T object, long cacheTime) {
        this.object = object;
        this.cacheTime = cacheTime;
        this.cachedTime = System.currentTimeMillis();
    }
    
    public T getObject() {
        return object;
    }
    
    /**
     * Example: stored at 1000 with lifetime 500, valid through 1499.
     */
    public boolean isValid() {
        return System.currentTimeMillis() < cachedTime + cacheTime;
    }

}
