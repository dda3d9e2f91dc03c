/*
 * Runs AuthService against a real Database that is opened in a fresh JUnit temporary folder before
 * each test and closed after it. The tests cover name folding, the offline UUID, hash checks,
 * password changes, and locking, including the placeholder row that lockAccount creates for a name
 * with no account.
 */
package com.telrevel.auth;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevel.db.Database;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthServiceTest {
    /**
     * Each test gets a new folder, so no rows carry over from one test to the next.
     */
    @TempDir
    Path dir;

    private Database database;
    private AuthService auth;

    @BeforeEach
    void open() {
        database = new Database(dir.toFile());
        database.init();
        auth = new AuthService(database);
    }

    @AfterEach
    void close() {
        database.close();
    }

    @Test
    void registerStoresTheLowercasedNameWithItsOfflineUuidOnce() {
        auth.createCrackedAccount("Steve", "hash");
        AccountRecord record = auth.getAccount("steve").orElseThrow();
        assertEquals("steve", record.getUsername());
        assertFalse(record.isLocked());
        // The expected id is name-based on "OfflinePlayer:" plus the lowercased name, so "Steve"
        // and "steve" map to the same UUID.
        UUID expected = UUID.nameUUIDFromBytes("OfflinePlayer:steve".getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, record.getUuid());
        // A name that differs only by case counts as a duplicate and is refused.
        assertThrows(IllegalStateException.class, () -> auth.createCrackedAccount("STEVE", "other"));
    }

    @Test
    void lookupIgnoresCaseAndMissesUnknownNames() {
        auth.createCrackedAccount("steve", "hash");
        assertEquals("steve", auth.getAccount("sTeVe").orElseThrow().getUsername());
        assertTrue(auth.getAccount("nobody").isEmpty());
    }

    @Test
    void verifyAcceptsOnlyTheRightPasswordAndNeverAPlaceholder() {
        auth.createCrackedAccount("steve", auth.hashPassword("secret", 4));
        AccountRecord record = auth.getAccount("steve").orElseThrow();
        assertTrue(auth.verifyPassword(record, "secret"));
        assertFalse(auth.verifyPassword(record, "wrong"));

        // "ghost" has no account, so lockAccount creates a locked row with a null hash, and
        // verifyPassword refuses that row whatever password is given.
        auth.lockAccount("ghost");
        assertFalse(auth.verifyPassword(auth.getAccount("ghost").orElseThrow(), "secret"));
    }

    @Test
    void changePasswordReplacesTheOldOneAndIgnoresUnknownNames() {
        auth.createCrackedAccount("steve", auth.hashPassword("old", 4));
        // The mixed-case name reaches the row stored as "steve".
        auth.updatePasswordHash("Steve", auth.hashPassword("new", 4));
        AccountRecord record = auth.getAccount("steve").orElseThrow();
        assertTrue(auth.verifyPassword(record, "new"));
        assertFalse(auth.verifyPassword(record, "old"));

        // Changing the password of an unknown name does nothing: it neither throws nor creates a
        // row.
        assertDoesNotThrow(() -> auth.updatePasswordHash("nobody", auth.hashPassword("x", 4)));
        assertTrue(auth.getAccount("nobody").isEmpty());
    }

    @Test
    void lockAndUnlockNamesWithAndWithoutRows() {
        auth.createCrackedAccount("steve", "hash");
        auth.lockAccount("Steve");
        auth.lockAccount("Ghost");
        AccountRecord placeholder = auth.getAccount("ghost").orElseThrow();
        assertTrue(placeholder.isLocked());
        assertNull(placeholder.getPasswordHash());
        // The list is compared as a set, so the test does not depend on the order of the names.
        assertEquals(Set.of("steve", "ghost"), new HashSet<>(auth.getLockedUsernames()));

        auth.unlockAccount("STEVE");
        // setAccountLocked with false unlocks the name just as unlockAccount does, leaving no
        // locked names.
        auth.setAccountLocked("ghost", false);
        assertEquals(List.of(), auth.getLockedUsernames());
        assertFalse(auth.getAccount("steve").orElseThrow().isLocked());

        // Unlike lockAccount, unlocking an unknown name creates no row.
        auth.unlockAccount("nobody");
        assertTrue(auth.getAccount("nobody").isEmpty());
    }
}
