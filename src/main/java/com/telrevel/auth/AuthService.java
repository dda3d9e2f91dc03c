/*
 * Maps usernames to stored accounts. Each entry point lowercases the name with Locale.ROOT before
 * reaching Database, so lookups, inserts and lock changes agree on one key whatever case was
 * typed. New accounts get a UUID derived from that key, and passwords are hashed and checked with
 * jBCrypt.
 */
package com.telrevel.auth;

import com.telrevel.db.Database;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.mindrot.jbcrypt.BCrypt;

public class AuthService {
    private final Database database;

    public AuthService(Database database) {
        this.database = database;
    }

    public Optional<AccountRecord> getAccount(String username) {
        String key = normalize(username);
        return database.findByUsername(key);
    }

    public void createCrackedAccount(String username, String passwordHash) {
        String key = normalize(username);
        AccountRecord record = new AccountRecord(key, offlineUuid(key), passwordHash, System.currentTimeMillis(), false);
        database.insert(record);
    }

    public void updatePasswordHash(String username, String passwordHash) {
        String key = normalize(username);
        database.updatePasswordHash(key, passwordHash);
    }

    public void setAccountLocked(String username, boolean locked) {
        String key = normalize(username);
        database.setLocked(key, locked);
    }

    public void lockAccount(String username) {
        String key = normalize(username);
        // Locking an unknown name inserts a locked row with no hash, so that name can never pass
        // verifyPassword, and a later createCrackedAccount for it fails on the primary key.
        Optional<AccountRecord> existing = database.findByUsername(key);
        if (existing.isPresent()) {
            database.setLocked(key, true);
            return;
        }
        AccountRecord record = new AccountRecord(key, offlineUuid(key), null, System.currentTimeMillis(), true);
        database.insert(record);
    }

    public void unlockAccount(String username) {
        String key = normalize(username);
        Optional<AccountRecord> existing = database.findByUsername(key);
        if (existing.isPresent()) {
            database.setLocked(key, false);
        }
    }

    public List<String> getLockedUsernames() {
        return database.getLockedUsernames();
    }

    /**
     * cost is bcrypt's base-2 log of rounds: 10 means 1024 rounds, and each step up doubles the
     * hashing time.
     */
    public String hashPassword(String password, int cost) {
        return BCrypt.hashpw(password, BCrypt.gensalt(cost));
    }

    public boolean verifyPassword(AccountRecord record, String password) {
        // A null hash short-circuits to false before checkpw is reached.
        return record.getPasswordHash() != null && BCrypt.checkpw(password, record.getPasswordHash());
    }

    private String normalize(String username) {
        return username.toLowerCase(Locale.ROOT);
    }

    /**
     * Name-based (MD5, version 3) UUID of the prefixed lowercase name, so the same name always
     * yields the same UUID regardless of the case it was typed in.
     */
    private UUID offlineUuid(String normalizedUsername) {
        String input = "OfflinePlayer:" + normalizedUsername;
        return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8));
    }
}
