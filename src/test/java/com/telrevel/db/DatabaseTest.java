/*
 * Checks how Database handles its file and schema. init creates gatekeeper.db in a folder that
 * does not exist yet, and rows survive a close and reopen. init also upgrades a table built
 * without the newer columns while keeping its rows.
 */
package com.telrevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrevel.auth.AccountRecord;
import com.telrevel.auth.AuthService;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    @Test
    void initCreatesTheStoreAndRowsSurviveReopening(@TempDir Path dir) {
        // The "data" subfolder does not exist yet, so the file check below passes only if init
        // creates the folder.
        File folder = dir.resolve("data").toFile();
        Database database = new Database(folder);
        database.init();
        assertTrue(new File(folder, "gatekeeper.db").isFile());
        new AuthService(database).createCrackedAccount("Steve", "hash");
        database.close();

        Database reopened = new Database(folder);
        reopened.init();
        // The row is read by its lowercased name, because AuthService stored "Steve" as "steve".
        assertEquals("hash", reopened.findByUsername("steve").orElseThrow().getPasswordHash());
        reopened.close();
    }

    /**
     * An older table has neither account_type nor account_locked; init must add both and keep the
     * rows, which then read back unlocked and can be locked.
     */
    @Test
    void initUpgradesAnOlderTable(@TempDir Path dir) throws SQLException {
        UUID uuid = UUID.randomUUID();
        // The older table is built with plain SQLite JDBC in the same file name that Database
        // uses, before any Database opens the file.
        String url = "jdbc:sqlite:" + new File(dir.toFile(), "gatekeeper.db").getAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE accounts (username TEXT PRIMARY KEY, uuid TEXT NOT NULL,"
                    + " password_hash TEXT, created_at INTEGER NOT NULL)");
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO accounts VALUES (?, ?, ?, ?)")) {
                ps.setString(1, "alex");
                ps.setString(2, uuid.toString());
                ps.setString(3, "hash");
                ps.setLong(4, 42L);
                ps.executeUpdate();
            }
        }

        Database database = new Database(dir.toFile());
        database.init();
        AccountRecord record = database.findByUsername("alex").orElseThrow();
        // The UUID stored as text in the older row reads back unchanged.
        assertEquals(uuid, record.getUuid());
        assertFalse(record.isLocked());
        // insert names account_type, so it fails unless init added that column.
        database.insert(new AccountRecord("sam", UUID.randomUUID(), null, 1L, false));
        // Locking works on the upgraded row, so the added lock column is writable.
        database.setLocked("alex", true);
        assertEquals(List.of("alex"), database.getLockedUsernames());
        database.close();
    }
}
