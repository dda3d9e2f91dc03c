/*
 * Exercises RateLimiter with constructor values for maximum failures, lock seconds, cooldown
 * milliseconds and retention seconds. The tests check that a name is counted the same in any
 * letter case and under a Turkish default locale. They also check that a failure starts a
 * cooldown, that cleanup drops only old unlocked entries, and that failures from four threads at
 * once are all counted.
 */
package com.telrevel.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    @Test
    void maxAttemptsFailuresLockTheNameInAnyCase() {
        RateLimiter limiter = new RateLimiter(3, 60, 0, 600);
        limiter.recordFailure("Bob");
        limiter.recordFailure("BOB");
        // Two failures under different letter cases add up to 2, one below the limit of 3.
        assertFalse(limiter.isLocked("bob"));
        limiter.recordFailure("bob");
        assertTrue(limiter.isLocked("Bob"));
        long remaining = limiter.getRemainingSeconds("bob");
        // The range allows the clock to move during the test: a 60-second lock reads as 60 or,
        // after rounding down, 59.
        assertTrue(remaining >= 59 && remaining <= 60, "remaining " + remaining);
    }

    @Test
    void cooldownStartsWithAFailure() {
        // A limit of 5 keeps one failure from locking the name, so only the 2000 ms cooldown is
        // checked.
        RateLimiter limiter = new RateLimiter(5, 60, 2000, 600);
        assertFalse(limiter.isCoolingDown("bob"));
        assertEquals(0, limiter.getCooldownRemainingMs("bob"));
        limiter.recordFailure("bob");
        assertTrue(limiter.isCoolingDown("Bob"));
        long remaining = limiter.getCooldownRemainingMs("bob");
        assertTrue(remaining > 0 && remaining <= 2000, "remaining " + remaining);
    }

    @Test
    void cleanupDropsOnlyOldUnlockedEntriesAndClearDropsAny() throws InterruptedException {
        // A limit of 2 locks "locked" after its second failure, and a retention of 0 makes "idle"
        // old after one second. The 60-second cooldown means "idle" could stop cooling down only
        // if cleanup removed its entry.
        RateLimiter limiter = new RateLimiter(2, 60, 60_000, 0);
        limiter.recordFailure("idle");
        limiter.recordFailure("locked");
        limiter.recordFailure("locked");
        // The age is truncated to whole seconds, so it must pass one second to exceed a retention of 0.
        Thread.sleep(1100);
        limiter.cleanup();
        assertFalse(limiter.isCoolingDown("idle"));
        // The locked entry is just as old but survives cleanup.
        assertTrue(limiter.isLocked("locked"));

        // clear removes even a locked entry, and it folds the case of the name.
        limiter.clear("LOCKED");
        assertFalse(limiter.isLocked("locked"));
    }

    @Test
    void namesFoldTheSameUnderATurkishDefaultLocale() {
        Locale original = Locale.getDefault();
        // Under a Turkish locale, lowercasing "I" gives a dotless i, so "ADMIN" would not match
        // "admin" if the limiter folded case with the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            RateLimiter limiter = new RateLimiter(3, 60, 0, 600);
            limiter.recordFailure("admin");
            limiter.recordFailure("ADMIN");
            limiter.recordFailure("Admin");
            assertTrue(limiter.isLocked("admin"));
            assertTrue(limiter.isLocked("ADMIN"));
        } finally {
            // The default locale is restored so that later tests run under the original one.
            Locale.setDefault(original);
        }
    }

    /**
     * Once compiled, a short loop ends before the other threads wake, so each thread records enough
     * failures for the threads to overlap.
     */
    @Test
    void concurrentFailuresAllCount() throws InterruptedException {
        // The limit equals 4 × 100,000, so the name locks only if no failure is lost between
        // threads.
        RateLimiter limiter = new RateLimiter(400_000, 60, 0, 600);
        // The barrier holds each thread until all four are ready, so their loops run at the same
        // time.
        CyclicBarrier start = new CyclicBarrier(4);
        Callable<Void> failures = () -> {
            start.await();
            for (int i = 0; i < 100_000; i++) {
                limiter.recordFailure("bob");
            }
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // invokeAll returns only after all four tasks finish, so every failure has been recorded
        // before the assertion.
        pool.invokeAll(Collections.nCopies(4, failures));
        pool.shutdown();
        assertTrue(limiter.isLocked("bob"));
    }
}
