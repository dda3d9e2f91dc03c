/*
 * Immutable snapshot of one accounts row, built by Database when reading and by AuthService before
 * inserting, with the username already lowercased by the caller.
 */
package com.telrevel.auth;

import java.util.UUID;

public class AccountRecord {
    private final String username;
    private final UUID uuid;
    /**
     * Null when AuthService locked a name that had no account; verifyPassword then always returns
     * false for it.
     */
    private final String passwordHash;
    private final long createdAt;
    private final boolean locked;

    public AccountRecord(String username, UUID uuid, String passwordHash, long createdAt, boolean locked) {
        this.username = username;
        this.uuid = uuid;
        this.passwordHash = passwordHash;
        this.createdAt = createdAt;
        this.locked = locked;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isLocked() {
        return locked;
    }
}
