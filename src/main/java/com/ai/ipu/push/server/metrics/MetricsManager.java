/*
 * Keeps named running counters that any thread may bump, plus a recorded start time.
 */
package com.ai.ipu.push.server.metrics;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 运行统计
 */
public class MetricsManager {
    private static final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();
    private static volatile Date startDate;

    /**
     * 记录启动时间
     */
    public static void recordStartDate(Date date) {
        startDate = date;
    }

    /**
     * 累加统计项
     */
    public static void add(String name, long delta) {
        AtomicLong counter = counters.get(name);
        if (counter == null) {
            // putIfAbsent and a second get make racing threads share one counter: if two threads
            // both see null, only the first AtomicLong is stored and both add to it.
            counters.putIfAbsent(name, new AtomicLong());
            counter = counters.get(name);
        }
        // Negative deltas are allowed, which is how the open-connection count goes back down.
        counter.addAndGet(delta);
    }
}
