/*
 * Runs the plug-in end to end inside an in-process Server: console lines are dispatched and their
 * printed output captured, config.yml is edited and reloaded with mw reload, and the HTTP API on
 * localhost:8080 is called with the token. One server serves all tests, and start deletes the old
 * config so the plug-in writes the default again. Tests that change the config or stop the plug-in
 * undo it before they end, so the rest still see the defaults.
 */
package com.calraro.mythicweb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;

// The plug-in on the stand-in server, with the MariaDB that .ci/run starts.
class MythicWebTest {
    /**
     * Has to match the token in the bundled default config, since start rebuilds the file from it
     * and config searches the file for this exact text.
     */
    static final String TOKEN = "change-this-token";
    static final Path CONFIG = Path.of("plugins/MythicWeb/config.yml");
    static final Server server = new Server();

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(CONFIG);
        server.enable();
    }

    /**
     * Swaps System.out for a buffer around the dispatch; the console sender and players both print
     * there, so the result holds what the line made either of them see.
     */
    static String console(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        server.dispatch(line);
        System.setOut(out);
        return buffer.toString();
    }

    /**
     * Replaces every occurrence of from in the file text, then reloads; if from is absent nothing
     * changes. Example: port: 3306 to port: 1 points the pool at a closed port.
     */
    static void config(String from, String to) throws IOException {
        Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
        console("mw reload");
    }

    /**
     * Between disable and enable, checks that the pool is closed and nothing listens on 8080 any
     * more. Joined players survive, since the Server keeps its player map across disable.
     */
    static void restart() throws Exception {
        Main main = (Main) server.getPlugin("MythicWeb");
        server.disable();
        assertFalse(main.getDbManager().isConnected());
        assertThrows(ConnectException.class, () -> get("/"));
        server.enable();
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8080" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String call(String path) throws Exception {
        return get(path + (path.contains("?") ? "&" : "?") + "token=" + TOKEN).body();
    }

    static String action(String target, String action) throws Exception {
        return call("/api/action?target=" + target + "&do=" + action);
    }

    @Test
    void enableHooksVaultAndDatabaseAndDisableStopsThem() throws Exception {
        assertTrue(Files.exists(CONFIG) && ((Main) server.getPlugin("MythicWeb")).getDbManager().isConnected());
        console("join Rich");
        console("money Rich 12.5");
        assertTrue(call("/api/player/Rich").contains("\"balance\":12.5"));
        restart();
    }

    @Test
    void help() {
        for (String line : new String[] {"mw", "mw help", "mythicweb x"}) assertTrue(console(line).contains("/mw reload"));
    }

    @Test
    void editLinksDashboardForAdminsOnly() throws Exception {
        config("example", "example/");
        assertTrue(console("mw edit").contains("<https://dashboard.example/?auto=true&token=" + TOKEN + "&ip=localhost:8080>"));
        config("example/", "example");
        console("join Pat");
        assertEquals("[Pat] §cNo Permission.", console("sudo Pat mw edit").trim());
    }

    @Test
    void tokenOnlyForAdmins() {
        assertTrue(console("mw token").contains(TOKEN));
        console("join Kim");
        assertEquals("", console("sudo Kim mw token"));
    }

    @Test
    void reloadMakesTheNewTokenTheOneAccepted() throws Exception {
        config(TOKEN, "fresh");
        assertEquals(401, get("/api/chat?token=" + TOKEN).statusCode());
        assertEquals(200, get("/api/chat?token=fresh").statusCode());
        config("fresh", TOKEN);
    }

    @Test
    void tokenIsCheckedButConfigIsOpen() throws Exception {
        // Other API paths need the token, with 401 and the body Unauthorized for a wrong one,
        // while /api/config answers without it.
        assertEquals(401, get("/api/online").statusCode());
        assertEquals("Unauthorized", get("/api/online?token=x").body());
        assertEquals(200, get("/api/online?token=" + TOKEN).statusCode());
        assertEquals("{\"bgColor\":\"#0f172a\",\"subtitle\":\"Server Dashboard\",\"primaryColor\":\"#8b5cf6\",\"title\":\"MythicWeb\"}",
                get("/api/config").body());
    }

    @Test
    void chatKeepsTheLast50Lines() throws Exception {
        console("join Chatty");
        for (int i = 0; i < 55; i++) console("chat Chatty line " + i);
        assertTrue(call("/api/chat").matches("\\[\"\\[\\d\\d:\\d\\d:\\d\\d] Chatty: line 5\",.*: line 54\"]"));
    }

    @Test
    void serverStats() throws Exception {
        assertTrue(call("/api/server-stats").matches("\\{\"disk_used\":\\d+,\"disk_total\":\\d+,\"cpu\":[\\d.]+,\"online\":"
                + Bukkit.getOnlinePlayers().size() + ",\"ram_used\":\\d+,\"ram_max\":\\d+,\"uptime\":\"\\d+h \\d+m\"}"));
    }

    @Test
    void onlineRanks() throws Exception {
        console("join Ann");
        console("join Hal mythicweb.rank.helper");
        // Each op action toggles operator status: the first makes Ann Admin, the second makes her
        // Player again, while Hal ranks Helper by permission.
        action("Ann", "op");
        assertTrue(call("/api/online").matches(".*\"Ann\",\"rank\":\"Admin\".*\"Hal\",\"rank\":\"Helper\".*"));
        action("Ann", "op");
        assertTrue(call("/api/online").contains("\"Ann\",\"rank\":\"Player\""));
    }

    @Test
    void playerShowsInventoryInBukkitOrder() throws Exception {
        console("join Ivy");
        // Arguments are player, item, amount and slot, and words after the slot become the display
        // name; slot 39 is the helmet, 9 the first main slot, 0 the first hotbar slot.
        console("give Ivy diamond_helmet 1 39");
        console("give Ivy bread 3 9");
        console("give Ivy diamond_sword 1 0 Ivy's Sword");
        assertTrue(call("/api/player/Ivy").matches(".*\"inv_armor\":\\[\\{[^}]*\"diamond_helmet\"}.*\"inv_main\":\\[\\{\"amount\":3,"
                + ".*\"inv_hotbar\":\\[\\{[^}]*\"Ivy's Sword\".*"));
        assertEquals(404, get("/api/player/Nobody?token=" + TOKEN).statusCode());
    }

    @Test
    void materialsAreTheItems() throws Exception {
        String materials = call("/api/materials");
        assertTrue(materials.contains("\"STONE\"") && !materials.contains("WATER"));
    }

    @Test
    void actions() throws Exception {
        console("join Act");
        Player act = Bukkit.getPlayer("Act");
        assertEquals("Player not found", action("Ghost", "heal"));
        action("Act", "kill");
        action("Act", "heal");
        act.setFoodLevel(3);
        action("Act", "feed");
        assertEquals("20.0 20", act.getHealth() + " " + act.getFoodLevel());
        action("Act", "whitelist");
        assertTrue(act.isWhitelisted());
        action("Act", "whitelist");
        assertFalse(act.isWhitelisted());
        assertEquals("Success", action("Away", "whitelist"));
        assertTrue(Bukkit.getOfflinePlayer("Away").isWhitelisted());
        assertEquals("Success", action("Ghost", "ban"));
        assertTrue(console("join Ghost").contains("banned"));
        action("Act", "kick");
        assertNull(Bukkit.getPlayer("Act"));
    }

    @Test
    void mobsListsActiveMythicMobs() throws Exception {
        console("spawn SkeletonKing");
        assertTrue(call("/api/mobs").contains("\"SkeletonKing\""));
    }

    @Test
    void deathsAreStoredNewestFirstAcrossRestartsAndEmptyInLiteMode() throws Exception {
        console("join Alice");
        console("join Bob");
        // x is taken from the clock, so rows left by earlier runs in the shared database almost
        // surely don't match; Bob is put at x.5, 70, -3.
        long x = System.nanoTime() % 100000;
        console("tp Bob " + x + ".5 70 -3");
        action("Alice", "kill");
        action("Bob", "kill");
        assertTrue(call("/api/player/Bob").contains("\"lastDeath\":\"world: " + x + ", 70, -3\""));
        restart();
        // Read back after the restart, so from the database: Bob died last, so his row comes
        // first.
        assertTrue(call("/api/deaths").matches("\\[\\{\"uuid\":\"" + Bukkit.getPlayer("Bob").getUniqueId()
                + "\",\"cause\":\"Bob died\",\"world\":\"world\",\"x\":" + x + ".5,\"y\":70.0,\"z\":-3.0,[^}]*},\\{[^}]*Alice died.*"));
        // With port 1 the connection fails, yet the plug-in must start and return no deaths; the
        // last restart brings the database back.
        config("port: 3306", "port: 1");
        restart();
        assertEquals("[]", call("/api/deaths"));
        config("port: 1", "port: 3306");
        restart();
    }

    @Test
    void joinTellsOnlyAdminsAboutEdit() {
        assertTrue(console("join Boss mythicweb.admin").contains("/mw edit"));
        assertEquals("", console("join Guest"));
    }
}
