/*
 * Orders TimedFile objects by ascending timestamp using Long.compare, which avoids the overflow
 * that subtracting longs could cause; it casts plain Objects because it implements the raw
 * Comparator.
 */
package com.cmcm.support;

import java.util.Comparator;

final class TimedFileComparator implements Comparator {
    public int compareTimes(TimedFile f1, TimedFile f2) {
        return Long.compare(f1.getTimestamp(), f2.getTimestamp());
    }

    @Override
    public int compare(Object firstObject, Object secondObject) {
        TimedFile f1 = (TimedFile) firstObject;
        TimedFile f2 = (TimedFile) secondObject;
        return compareTimes(f1, f2);
    }
}
