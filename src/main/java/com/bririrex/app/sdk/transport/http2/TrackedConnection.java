/*
 * Wraps an HttpURLConnection with a process-wide unique id, its start time and byte counters, and
 * can add itself to or remove itself from a static set of active connections. Identity in that set
 * rests on the id alone.
 */
package com.bririrex.app.sdk.transport.http2;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 追踪的连接
 */
public class TrackedConnection {
    /**
     * Ids start at 1 and are handed out atomically, so concurrent constructors never get the same
     * one.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * HashSet is not thread-safe, so register and unregister both lock on this set.
     */
    private static final HashSet<TrackedConnection> activeConnections = new HashSet<>();
    public final int id;
    public final long startTime;
    public long totalLength;
    public long downloadedLength;
    public final String url;
    public final HttpURLConnection connection;

    public TrackedConnection(String url, HttpURLConnection conn) {
        this.url = url;
        this.connection = conn;
        id = idCounter.getAndIncrement();
        startTime = System.currentTimeMillis();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return prime + id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TrackedConnection other = (TrackedConnection) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Returns this so the call can be chained at construction, as in new TrackedConnection(url,
     * conn).register().
     */
    public TrackedConnection register() {
        synchronized (activeConnections) {
            activeConnections.add(this);
        }
        return this;
    }

    public TrackedConnection unregister() {
        synchronized (activeConnections) {
            activeConnections.remove(this);
        }
        return this;
    }
}
