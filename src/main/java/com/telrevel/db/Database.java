/*
 * Stores accounts in one SQLite file, gatekeeper.db, inside the given data folder. init opens a
 * single shared connection and creates or extends the accounts table; it must run before any query
 * method, which would otherwise use a null connection. The query methods and close are
 * synchronized on this instance, so threads use the connection one at a time, and each turns
 * SQLException into an unchecked IllegalStateException.
 */
package com.telrevel.db;

import com.telrevel.auth.AccountRecord;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class Database {
    private final File dataFolder;
    /**
     * Null until init connects; it is opened there rather than in the constructor, so it cannot be
     * final.
     */
    private Connection connection;

    public Database(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public void init() {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "gatekeeper.db").getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // WAL journaling lets readers work alongside a single writer on the same file.
                statement.execute("PRAGMA journal_mode=WAL;");
                // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so the two checks
                // below add account_type and account_locked to an existing accounts table that
                // lacks them.
                statement.execute("CREATE TABLE IF NOT EXISTS accounts ("
                        + "username TEXT PRIMARY KEY,"
                        + "uuid TEXT NOT NULL,"
                        + "password_hash TEXT,"
                        + "account_type TEXT NOT NULL DEFAULT 'CRACKED',"
                        + "created_at INTEGER NOT NULL,"
                        + "account_locked INTEGER NOT NULL DEFAULT 0"
                        + ")");
            }
            ensureColumnExists("account_type", "TEXT NOT NULL DEFAULT 'CRACKED'");
            ensureColumnExists("account_locked", "INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to init database", e);
        }
    }

    public synchronized Optional<AccountRecord> findByUsername(String username) {
        // Exact match on the stored key; SQLite compares TEXT case-sensitively by default, so
        // callers must pass the lowercased name.
        String sql = "SELECT username, uuid, password_hash, created_at, account_locked FROM accounts WHERE username = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                String name = rs.getString("username");
                // A malformed uuid value makes UUID.fromString throw IllegalArgumentException,
                // which the SQLException handler below does not catch.
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                String hash = rs.getString("password_hash");
                long createdAt = rs.getLong("created_at");
                // Any nonzero value counts as locked, although this class only writes 0 or 1.
                boolean locked = rs.getInt("account_locked") != 0;
                return Optional.of(new AccountRecord(name, uuid, hash, createdAt, locked));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Database query failed", e);
        }
    }

    public synchronized void insert(AccountRecord record) {
        // account_type is always written as CRACKED; a username that is already present violates
        // the primary key and surfaces as IllegalStateException.
        String sql = "INSERT INTO accounts (username, uuid, password_hash, account_type, created_at, account_locked) VALUES (?, ?, ?, 'CRACKED', ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, record.getUsername());
            ps.setString(2, record.getUuid().toString());
            ps.setString(3, record.getPasswordHash());
            ps.setLong(4, record.getCreatedAt());
            ps.setInt(5, record.isLocked() ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Database insert failed", e);
        }
    }

    public synchronized void updatePasswordHash(String username, String passwordHash) {
        // A username with no row updates nothing and raises no error, since the row count from
        // executeUpdate is discarded.
        String sql = "UPDATE accounts SET password_hash = ? WHERE username = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, passwordHash);
            ps.setString(2, username);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Database update failed", e);
        }
    }

    public synchronized void setLocked(String username, boolean locked) {
        // As with updatePasswordHash, a missing row is a silent no-op.
        String sql = "UPDATE accounts SET account_locked = ? WHERE username = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, locked ? 1 : 0);
            ps.setString(2, username);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Database lock update failed", e);
        }
    }

    public synchronized List<String> getLockedUsernames() {
        // Matches exactly 1, the value setLocked and insert write for true.
        String sql = "SELECT username FROM accounts WHERE account_locked = 1";
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            List<String> results = new ArrayList<>();
            while (rs.next()) {
                results.add(rs.getString("username"));
            }
            return results;
        } catch (SQLException e) {
            throw new IllegalStateException("Database query failed", e);
        }
    }

    public synchronized void close() {
        try {
            // Null when init never ran or failed before connecting, so close then does nothing.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to close database", e);
        }
    }

    private void ensureColumnExists(String column, String definition) throws SQLException {
        boolean exists = false;
        // table_info returns one row per column, with its name in the name field; the match
        // ignores case because SQLite column names do.
        try (PreparedStatement ps = connection.prepareStatement("PRAGMA table_info(accounts)")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (column.equalsIgnoreCase(rs.getString("name"))) {
                        exists = true;
                        break;
                    }
                }
            }
        }
        if (!exists) {
            try (Statement statement = connection.createStatement()) {
                // The column and definition come only from init's literals, and ALTER TABLE takes
                // no bound parameters; the DEFAULT lets NOT NULL columns be added to a table that
                // already has rows.
                statement.execute("ALTER TABLE accounts ADD COLUMN " + column + " " + definition);
            }
        }
    }
}
