/*
 * Generic LRU cache bounded by a total size that subclasses measure through sizeOf (1 per entry by
 * default), backed by an access-ordered LinkedHashMap whose first entry is evicted first. put, get
 * and remove adjust the running size under the object lock and call entryRemoved outside it; put
 * and get also call trimToSize outside the lock. Evicted Bitmap values are recycled unless their
 * key is in the list set by setProtectedKeys. create returns null by default, so a miss returns
 * null unless a subclass overrides it.
 */
package com.beltetix.filecache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SizeLimitedLruCache<K, V> {
    private final LinkedHashMap<K, V> map;
    /**
     * Sum of sizeOf over all current entries, in the units sizeOf uses.
     */
    private int size;
    private int maxSize;
    private int putCount;
    private int createCount;
    private int evictionCount;
    /**
     * hitCount and missCount feed the hit rate reported by toString.
     */
    private int hitCount;
    private int missCount;
    /**
     * Keys whose bitmaps are spared from recycling on eviction; setProtectedKeys replaces the
     * whole list.
     */
    private List<K> protectedKeys;

    public SizeLimitedLruCache(int maxSize)
    {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // Access order makes each get move its entry to the tail, leaving the least recently used
        // entry at the head.
        this.map = new LinkedHashMap(0, 0.75F, true);
        this.protectedKeys = new ArrayList();
    }

    public final V get(K key)
    {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        V mapValue;
        synchronized (this) {
            mapValue = this.map.get(key);
            if (mapValue != null) {
                this.hitCount += 1;
                return mapValue;
            }
            this.missCount += 1;
        }

        // create runs outside the lock, so another thread may insert the same key before the
        // result is stored.
        V createdValue = create(key);
        if (createdValue == null) {
            return null;
        }
        synchronized (this) {
            this.createCount += 1;
            mapValue = this.map.put(key, createdValue);

            // If another value arrived meanwhile, it is put back and the created value is passed
            // to entryRemoved as discarded.
            if (mapValue != null)
            {
                this.map.put(key, mapValue);
            }
            else {
                this.size += safeSizeOf(key, createdValue);
            }

        }

        if (mapValue != null) {
            entryRemoved(false, key, createdValue, mapValue);
            return mapValue;
        }

        trimToSize(this.maxSize);
        return createdValue;
    }

    public synchronized void setProtectedKeys(List<K> keys) {
        this.protectedKeys.clear();
        this.protectedKeys.addAll(keys);
    }

    public final V put(K key, V value)
    {
        if ((key == null) || (value == null)) {
            throw new NullPointerException("key == null || value == null");
        }
        V previous;
        synchronized (this)
        {
            this.putCount += 1;
            // The new size is added before the old is subtracted, so a replacement changes size by
            // the difference: a 400-byte bitmap replaced by a 600-byte one adds 200.
            this.size += safeSizeOf(key, value);
            previous = this.map.put(key, value);
            if (previous != null)
                this.size -= safeSizeOf(key, previous);
        }
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        trimToSize(this.maxSize);
        return previous;
    }

    private int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        // A negative size would corrupt the running total, so it is rejected.
        if (result < 0) {
            throw new IllegalStateException("Negative size:" + key + "=" + value);
        }
        return result;
    }

    private void trimToSize(int maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                // Stops without evicting when the accounting is inconsistent (negative size, or an
                // empty map with a non-zero size) instead of looping.
                if ((this.size < 0) || ((this.map.isEmpty()) && (this.size != 0))) {
                    return;
                }
                // evictAll passes -1, so this never returns while any entry remains.
                if (this.size <= maxSize) {
                    return;
                }
                if (this.map.isEmpty()) {
                    return;
                }
                // The head of the access-ordered map is the least recently used entry.
                Map.Entry toEvict = (Map.Entry) this.map.entrySet().iterator().next();
                key = (K) toEvict.getKey();
                value = (V) toEvict.getValue();
                this.map.remove(key);
                this.size -= safeSizeOf(key, value);
                this.evictionCount += 1;
            }
            // Called outside the lock with evicted true, which is what lets entryRemoved recycle
            // the bitmap.
            entryRemoved(true, key, value, null);
        }
    }

    public final V remove(K key)
    {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        V previous;
        synchronized (this) {
            previous = this.map.remove(key);
            if (previous != null) {
                this.size -= safeSizeOf(key, previous);
            }
        }
        if (previous != null) {
            entryRemoved(false, key, previous, null);
        }
        return previous;
    }

    public final void evictAll()
    {
        trimToSize(-1);
    }

    /**
     * Returning 1 makes maxSize an entry count unless a subclass measures something else.
     */
    protected int sizeOf(K key, V value) {
        return 1;
    }

    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        // Only evictions recycle; remove and replacement pass false and leave the bitmap usable.
        if ((evicted) && ((oldValue instanceof Bitmap))) {
            synchronized (this) {
                if (!this.protectedKeys.contains(key)) {
                    ((Bitmap)oldValue).recycle();
                    Log.v("", "release bitmap key: " + key.toString());

                }

            }

        }
    }

    protected V create(K key) {
        return null;
    }

    @Override
    public final synchronized String toString() {
        int accesses = this.hitCount + this.missCount;
        // Integer percentage: 3 hits out of 4 accesses gives 75, and no accesses gives 0.
        int hitPercent = accesses != 0 ? 100 * this.hitCount / accesses : 0;
        return String.format("LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]", new Object[] { Integer.valueOf(this.maxSize), Integer.valueOf(this.hitCount), Integer.valueOf(this.missCount), Integer.valueOf(hitPercent) });
    }
}
