/*
 * Builds a HikariCP pool for the MySQL database set under database in the plug-in config, creates
 * the mw_death_logs table if it is missing, then lends pooled connections to callers such as
 * DeathListener. connect must run before getConnection, which otherwise hits a null pool; callers
 * check isConnected first, and close shuts the pool down.
 */
package com.calraro.mythicweb.database;

import com.calraro.mythicweb.Main;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;

public class DatabaseManager {

    private final Main plugin;
    private HikariDataSource dataSource;

    public DatabaseManager(Main plugin) {
        this.plugin = plugin;
    }

    public void connect() throws SQLException {
        FileConfiguration settings = plugin.getConfig();
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mysql://" + settings.getString("database.host") + ":" + settings.getInt("database.port", 3306)
                + "/" + settings.getString("database.name"));
        config.setUsername(settings.getString("database.user"));
        config.setPassword(settings.getString("database.password"));
        dataSource = new HikariDataSource(config);

        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            // IF NOT EXISTS keeps old rows across reconnects, and timestamp defaults to insert
            // time in milliseconds, so inserts can leave it out.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS mw_death_logs (uuid VARCHAR(36), cause TEXT, world VARCHAR(64), "
                    + "x DOUBLE, y DOUBLE, z DOUBLE, timestamp TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3))");
        }
    }

    public boolean isConnected() {
        return dataSource != null && dataSource.isRunning();
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void close() {
        if (dataSource != null) dataSource.close();
    }
}
