/*
 * Tracks a set of holder tags, and the lock counts as held while at least one tag is in the set.
 */
package com.taldevo.services;

import java.util.HashSet;
import java.util.Set;

/** Holds back the app's dialogs while any holder, named by its tag, has the lock. */
public class DialogLockService {
    private final Set<String> holders = new HashSet<>();

    public synchronized void acquire(String tag) {
        // Holders form a set, not a count: acquiring one tag twice and releasing it once frees it.
        holders.add(tag);
    }

    public synchronized void release(String tag) {
        holders.remove(tag);
    }

    public synchronized boolean isHeld() {
        return !holders.isEmpty();
    }
}
