/*
 * Tracks failed logins per lowercased name, in memory only, so nothing survives a restart.
 * recordFailure counts failures, and on reaching maxAttempts it sets a lockout of lockoutSeconds
 * and restarts the count; it also stamps the failure time from which the cooldown checks measure
 * minFailureIntervalMs. The other queries only read, clear drops a name's entry, and cleanup
 * sweeps idle entries.
 */
package com.telrevel.security;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter {
    private final int maxAttempts;
    private final long lockoutSeconds;
    private final long minFailureIntervalMs;
    private final long retentionSeconds;
    /**
     * Entries stay until clear or cleanup removes them.
     */
    private final Map<String, AttemptState> attempts = new ConcurrentHashMap<>();

    public RateLimiter(int maxAttempts, long lockoutSeconds, long minFailureIntervalMs, long retentionSeconds) {
        this.maxAttempts = maxAttempts;
        this.lockoutSeconds = lockoutSeconds;
        this.minFailureIntervalMs = minFailureIntervalMs;
        this.retentionSeconds = retentionSeconds;
    }

    public boolean isLocked(String username) {
        // Locale.ROOT folds names as AuthService does, whatever the host locale.
        AttemptState state = attempts.get(username.toLowerCase(Locale.ROOT));
        if (state == null) {
            return false;
        }
        long now = Instant.now().getEpochSecond();
        // Strictly greater: at the exact lockout second the name is already free, and an entry
        // that was never locked holds 0 here.
        return state.lockUntilEpochSeconds > now;
    }

    public boolean isCoolingDown(String username) {
        AttemptState state = attempts.get(username.toLowerCase(Locale.ROOT));
        if (state == null) {
            return false;
        }
        long nowMs = System.currentTimeMillis();
        return nowMs - state.lastFailureEpochMs < minFailureIntervalMs;
    }

    public long getRemainingSeconds(String username) {
        AttemptState state = attempts.get(username.toLowerCase(Locale.ROOT));
        if (state == null) {
            return 0;
        }
        long now = Instant.now().getEpochSecond();
        return Math.max(0, state.lockUntilEpochSeconds - now);
    }

    public long getCooldownRemainingMs(String username) {
        AttemptState state = attempts.get(username.toLowerCase(Locale.ROOT));
        if (state == null) {
            return 0;
        }
        long nowMs = System.currentTimeMillis();
        // Example: interval 2000 ms, last failure at 5000 and now 6500 gives 500; from 7000 on,
        // the max clamps it to 0.
        long remaining = minFailureIntervalMs - (nowMs - state.lastFailureEpochMs);
        return Math.max(0, remaining);
    }

    public void recordFailure(String username) {
        String key = username.toLowerCase(Locale.ROOT);
        // compute holds the entry for the whole read-modify-write, so concurrent failures for one
        // name each count.
        attempts.compute(key, (name, existing) -> {
            AttemptState state = existing == null ? new AttemptState() : existing;
            state.lastFailureEpochMs = System.currentTimeMillis();
            state.attempts++;
            // Example: maxAttempts 3 and lockoutSeconds 60; the third failure at second 1000 locks
            // the name until 1060 and resets attempts to 0, so three more failures are needed to
            // lock it again. Failures during a lockout still count.
            if (state.attempts >= maxAttempts) {
                state.lockUntilEpochSeconds = Instant.now().getEpochSecond() + lockoutSeconds;
                state.attempts = 0;
            }
            return state;
        });
    }

    public void clear(String username) {
        attempts.remove(username.toLowerCase(Locale.ROOT));
    }

    public void cleanup() {
        long now = Instant.now().getEpochSecond();
        attempts.entrySet().removeIf(entry -> {
            AttemptState state = entry.getValue();
            boolean locked = state.lockUntilEpochSeconds > now;
            // Integer division truncates, so with retentionSeconds 300 an entry 300.9 s after its
            // last failure is kept, and it goes once 301 whole seconds have passed.
            boolean recentlyFailed = (System.currentTimeMillis() - state.lastFailureEpochMs) / 1000 <= retentionSeconds;
            return !locked && !recentlyFailed;
        });
    }

    private static class AttemptState {
        int attempts = 0;
        long lockUntilEpochSeconds = 0;
        long lastFailureEpochMs = 0;
    }
}
