/*
 * Exponential backoff for ad requests, one instance per slot, shared through the BackoffRegistry
 * singleton. recordFailure grows the wait, reset clears it, and canRequest compares the time since
 * the last failure against it.
 */
package com.norrira.library.ad;

import com.norrira.library.util.DateUtils;
import com.norrira.library.util.StringUtil;

import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class RequestBackoff {

    private Date lastFailure = new Date(0);
    private int backoffSeconds = 0;

    /**
     * backoffSeconds runs 10, 20, 40 and so on up to 2560, then is capped at 3600.
     */
    public synchronized void recordFailure() {
        if (backoffSeconds == 0) {
            backoffSeconds = 10;
        } else {
            backoffSeconds = Math.min(backoffSeconds * 2, 60 * 60);
        }

        this.lastFailure = DateUtils.now();
    }

    public synchronized void reset() {
        this.lastFailure = new Date(0);
        this.backoffSeconds = 0;
    }

    /**
     * After reset, the epoch lastFailure and zero wait make this always true.
     */
    public synchronized boolean canRequest() {
        return DateUtils.since(this.lastFailure, 1000) >= this.backoffSeconds;
    }

    public static class BackoffRegistry {

        private static BackoffRegistry instance = null;

        private HashMap<String, RequestBackoff> slots = new HashMap<String, RequestBackoff>();

        public static synchronized BackoffRegistry getInstance() {
            if (instance == null) {
                instance = new BackoffRegistry();
            }

            return instance;
        }

        private BackoffRegistry() {
        }

        /**
         * Empty or null ids share the default slot; each id keeps one instance for the registry's
         * lifetime.
         */
        public synchronized RequestBackoff forSlot(String slotId) {
            if (StringUtil.isEmpty(slotId)) {
                slotId = "default_slot";
            }

            RequestBackoff backoff = slots.get(slotId);
            if (backoff == null) {
                backoff = new RequestBackoff();
                slots.put(slotId, backoff);
            }

            return backoff;
        }


    }
}
