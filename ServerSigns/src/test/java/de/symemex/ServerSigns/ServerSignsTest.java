/*
 * Drives the plugin end to end by feeding scripted lines to the host and asserting on player
 * messages, printed command echoes, logger output, block types and iConomy balances. Most tests
 * first build the shared sign with sign(). They then follow each admin /serversigns command with a
 * click on the sign it should change. Since PluginRun wipes the plugins folder before every test,
 * no sign, price or cooldown carries over from one test to the next.
 */
package de.symemex.ServerSigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.iCo6.system.Accounts;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * What the plugin does, run through the stand-in server as a player or the console would.
 */
class ServerSignsTest extends PluginRun {

    /** An admin's [command] sign at 1 64 1 holding "say hi" and a message line. */
    private void sign() {
        run("perm admin serversigns.admin", "admin sign 1 64 1 [command]|say hi||",
                "admin /serversigns add <message> Welcome <player>", "admin click 1 64 1");
    }

    private double balance(String name) {
        // Reads iConomy holdings directly, so balance checks don't depend on plugin messages.
        return new Accounts().get(name).getHoldings().getBalance();
    }

    @Test
    void startWritesItsFilesAndHooksVault() throws Exception {
        assertTrue(logged.contains("[ServerSigns] successfully hooked in into Vault"), logged.toString());
        assertTrue(new File("plugins/ServerSigns/signs.dat").isFile());
        assertTrue(new File("plugins/ServerSigns/translation.yml").isFile());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File("plugins/ServerSigns/config.yml").toPath())).contains("block_ids: 63;68"));
    }

    @Test
    void titleLineMakesServerSignForAdminsOnly() {
        // The title lines of carl's sign are joined without a separator: "time set " and "day"
        // give "/time set day", run as the console. bob has no serversigns.admin, so his sign is
        // refused, its block is cleared with a sign item dropped, and "op bob" never runs.
        run("perm admin serversigns.admin", "admin sign 1 64 1 [scommand]|time set |day|", "bob sign 2 64 2 [command]|op bob||",
                "perm carl serversigns.use", "carl click 1 64 1", "carl click 2 64 2");
        assertEquals("[ServerSigns] ServerSign successfully created.", last("admin"));
        assertTrue(printed().contains("CONSOLE ran: /time set day"));
        assertEquals(List.of("[ServerSigns] You don't have enough permissions."), said("bob"));
        assertEquals(0, host.server.getWorld("world").getBlockAt(2, 64, 2).getTypeId());
        assertTrue(printed().contains("dropped 1 SIGN at world 2,64,2"));
        assertFalse(printed().contains("ran: /op bob"));
    }

    @Test
    void usingSignRunsItsLinesForPermittedPlayers() {
        sign();
        // The <server> line runs as the console with <player> replaced by the clicker, giving
        // "/give bob 1", while the plain line runs as bob himself; carl has no serversigns.use and
        // is refused.
        run("admin /serversigns add <server> give <player> 1", "admin click 1 64 1",
                "perm bob serversigns.use", "bob click 1 64 1", "carl click 1 64 1");
        assertTrue(printed().contains("bob ran: /say hi"));
        assertTrue(printed().contains("CONSOLE ran: /give bob 1"));
        assertEquals("[ServerSigns] Welcome bob ", last("bob"));
        assertEquals(List.of("[ServerSigns] You don't have enough permissions."), said("carl"));
    }

    @Test
    void playerCommandPermissionCoversOnlySignsWithoutServerLines() {
        sign();
        // serversigns.use.playercommand admits dave to sign 1, whose lines run as the player. It
        // does not admit him to the [scommand] sign 3.
        run("admin sign 3 64 3 [scommand]|save-all||", "perm dave serversigns.use.playercommand",
                "dave click 1 64 1", "dave click 3 64 3");
        assertTrue(printed().contains("dave ran: /say hi"));
        assertEquals("[ServerSigns] You don't have enough permissions.", last("dave"));
    }

    @Test
    void addRemoveListAndEditChangeTheCommands() {
        sign();
        run("admin /serversigns remove 9", "admin click 1 64 1", "admin /serversigns remove x", "admin click 1 64 1",
                "admin /serversigns remove 1", "admin click 1 64 1",
                "admin /serversigns edit 1 say edited", "admin click 1 64 1", "admin click 1 64 1",
                "admin /serversigns list", "admin click 1 64 1");
        List<String> said = said("admin");
        assertTrue(said.contains("[ServerSigns] The given line was not found"));
        assertTrue(said.contains("[ServerSigns] This is not a number"));
        assertTrue(said.contains("[ServerSigns] The command was deleted successfully."));
        // the edit is applied by one click only
        assertEquals(1, java.util.Collections.frequency(said, "[ServerSigns] The command was edited successfully."));
        // Only one line is left, and the listing numbers it from 1.
        assertEquals("[ServerSigns] line 1: say edited ", last("admin"));

        run("admin /serversigns edit x say y", "admin click 1 64 1");
        assertEquals("[ServerSigns] This is not a number", last("admin"));
        // "say a:b" checks that a colon survives in edited text; the failed edit 9 leaves it
        // unchanged, as the listing at 252 shows.
        run("admin /serversigns edit 1 say a:b", "admin click 1 64 1", "admin /serversigns edit 9 say c", "admin click 1 64 1");
        assertEquals("[ServerSigns] The given line was not found", last("admin"));
        run("admin /serversigns list", "admin click 1 64 1");
        assertEquals("[ServerSigns] line 1: say a:b ", last("admin"));

        // The first bare remove clears every command. The second finds no ServerSign at the
        // location anymore.
        run("admin /serversigns remove", "admin click 1 64 1", "admin /serversigns remove", "admin click 1 64 1");
        assertTrue(said("admin").contains("[ServerSigns] All commands are removed from this sign."));
        assertEquals("[ServerSigns] This isn't a ServerSign.", last("admin"));
    }

    @Test
    void signPermissionIsSetAndDeleted() {
        sign();
        // After sp vip, serversigns.custom.vip admits carl and dave is refused. After dp, carl is
        // refused because he lacks plain serversigns.use.
        run("admin /serversigns sp vip", "admin click 1 64 1", "perm carl serversigns.custom.vip", "carl click 1 64 1", "dave click 1 64 1");
        assertEquals("[ServerSigns] Welcome carl ", last("carl"));
        assertEquals("[ServerSigns] You don't have enough permissions.", last("dave"));
        run("admin /serversigns dp", "admin click 1 64 1", "carl click 1 64 1");
        assertEquals("[ServerSigns] The permission was deleted successfully.", last("admin"));
        assertEquals("[ServerSigns] You don't have enough permissions.", last("carl"));
    }

    @Test
    void priceIsChargedThroughIConomy() {
        sign();
        // With price 5 and balance 3, nothing runs. Setting 12 and clicking withdraws 5, leaving
        // 7.
        run("admin /serversigns setprice 5", "admin click 1 64 1", "perm bob serversigns.use", "money bob 3", "bob click 1 64 1");
        assertEquals("[ServerSigns] You don't have enough money.", last("bob"));
        assertFalse(printed().contains("bob ran"));
        run("money bob 12", "bob click 1 64 1");
        assertEquals(7, balance("bob"));
        assertTrue(printed().contains("bob ran: /say hi"));

        // The balances imply the price named example is 10 here: bob is refused with 7, and with
        // 10 he is left with 0.
        run("admin /serversigns setprice example", "admin click 1 64 1", "bob click 1 64 1");
        assertEquals("[ServerSigns] You don't have enough money.", last("bob"));
        run("money bob 10", "bob click 1 64 1");
        assertEquals(0, balance("bob"));

        // a price name without a prices entry costs nothing
        run("admin /serversigns setprice nosuchname", "admin click 1 64 1", "perm carl serversigns.use", "carl click 1 64 1");
        assertEquals("[ServerSigns] Welcome carl ", last("carl"));
    }

    @Test
    void cooldownsHoldTheSignUntilTheyPass() throws Exception {
        sign();
        // scd rejects a non-number before anything is stored.
        run("perm bob serversigns.use", "perm carl serversigns.use", "admin /serversigns scd x", "admin click 1 64 1");
        assertEquals("[ServerSigns] This is not a number", last("admin"));
        // scd 1 is a one-second per-player cooldown. bob's second click is held, while carl with
        // his own timer gets through; after sleeping 1.1 s, bob is admitted again.
        run("admin /serversigns scd 1", "admin click 1 64 1", "bob click 1 64 1", "bob click 1 64 1", "carl click 1 64 1");
        assertEquals("[ServerSigns] The Sign is not ready yet.", last("bob"));
        assertEquals("[ServerSigns] Welcome carl ", last("carl"));
        Thread.sleep(1100);
        run("bob click 1 64 1");
        assertEquals("[ServerSigns] Welcome bob ", last("bob"));

        // sgcd 60 is global: carl's use holds dave, who never clicked the sign before.
        run("admin /serversigns sgcd 60", "admin click 1 64 1", "carl click 1 64 1", "dave click 1 64 1");
        assertEquals("[ServerSigns] The Sign is not ready yet.", last("dave"));
    }

    @Test
    void grantedPermissionIsHeldOnlyWhileTheSignRuns() {
        sign();
        // bob has no serversigns.use, yet the granted permission lets him use the sign. Afterwards
        // he no longer holds it.
        run("admin /serversigns addpermissiongrant serversigns.use", "admin click 1 64 1", "bob click 1 64 1");
        assertEquals("[ServerSigns] Welcome bob ", last("bob"));
        assertFalse(host.server.getPlayer("bob").hasPermission("serversigns.use"));

        run("admin /serversigns delpermissiongrant", "admin click 1 64 1", "bob click 1 64 1");
        assertEquals("[ServerSigns] The permission was deleted successfully.", said("admin").get(said("admin").size() - 1));
        assertEquals("[ServerSigns] You don't have enough permissions.", last("bob"));
        run("admin /serversigns list", "admin click 1 64 1");
        assertEquals("[ServerSigns] line 2: <message> Welcome <player> ", last("admin"));
        // the revoke leaves nothing behind that outweighs a later grant
        run("perm bob serversigns.use");
        assertTrue(host.server.getPlayer("bob").hasPermission("serversigns.use"));
    }

    @Test
    void confirmationWaitsForYesThenChargesThroughVault() {
        sign();
        // "cf maybe" is expected to answer with usage text starting "/serversigns add". "cf true"
        // is applied by the click and reported with the same text as an added command.
        run("admin /serversigns cf maybe", "admin /serversigns cf true", "admin click 1 64 1", "admin /serversigns setprice 4", "admin click 1 64 1",
                "perm bob serversigns.use", "money bob 10", "bob click 1 64 1");
        assertTrue(said("admin").contains("[ServerSigns] The command was added successfully."));
        assertTrue(said("admin").get(said("admin").size() - 5).startsWith("/serversigns add"));
        // The first click only asks for confirmation: nothing runs, and bob keeps his 10.
        assertEquals("[ServerSigns] Type /serversigns yes to use this sign.", last("bob"));
        assertFalse(printed().contains("bob ran"));
        assertEquals(10, balance("bob"));

        // yes runs the sign and withdraws the price of 4, leaving 6. A second yes has nothing
        // waiting, so the balance stays 6.
        run("bob /serversigns yes");
        assertTrue(printed().contains("bob ran: /say hi"));
        assertEquals(6, balance("bob"));
        run("bob /serversigns yes");
        assertEquals(6, balance("bob"));

        run("admin /serversigns setprice nosuchname", "admin click 1 64 1", "bob click 1 64 1", "bob /serversigns yes");
        // Splitting with limit -1 keeps trailing empty parts, so length - 1 counts occurrences.
        // Two runs with the balance still 6 show the unknown price name charged nothing.
        assertEquals(2, printed().split("bob ran: /say hi", -1).length - 1);
        assertEquals(6, balance("bob"));
    }

    @Test
    void reloadReadsTheChangedFiles() throws Exception {
        sign();
        // Each file is overwritten with a single key; after reload, bob's refusal and the admin's
        // list prompt use the new strings.
        write("config.yml", "strings:\n  not_enough_permissions: Go away.\n");
        write("translation.yml", "en:\n  create:\n    signcommand:\n      rightclick_list: Click to list.\n");
        run("admin /serversigns reload", "bob click 1 64 1", "admin /serversigns list");
        assertEquals("[ServerSigns] Go away.", last("bob"));
        assertEquals("[ServerSigns] Click to list.", last("admin"));
    }

    @Test
    void storedSignResistsBreakingByNonAdmins() {
        sign();
        // bob's break is refused and the block keeps its type 63.
        run("bob break 1 64 1");
        assertEquals("[ServerSigns] You are not allowed to destroy this sign.", last("bob"));
        assertEquals(63, host.server.getWorld("world").getBlockAt(1, 64, 1).getTypeId());
        // The admin's break forgets the stored sign. Putting a type 63 block back at the spot does
        // not restore it, so list finds no ServerSign.
        run("admin break 1 64 1", "block 1 64 1 63", "admin /serversigns list", "admin click 1 64 1");
        assertEquals("[ServerSigns] This isn't a ServerSign.", last("admin"));
    }

    @Test
    void risingCurrentRunsTheSignOnceThroughTheConsole() throws Exception {
        write("config.yml", "listen_on_redstone: true\n");
        // The config is written before a restart, so the new setting is read when the plugin
        // starts.
        restart();
        sign();
        // 5 then 9 is a single rise, so the console runs "say hi" once, and the <message> line
        // sends nothing. Dropping to 0 re-arms the sign, and 2 runs it again, for a total of 2.
        run("power 1 64 1 5", "power 1 64 1 9");
        assertEquals(1, printed().split("CONSOLE ran: /say hi", -1).length - 1);
        assertFalse(printed().contains("Welcome"));
        run("power 1 64 1 0", "power 1 64 1 2");
        assertEquals(2, printed().split("CONSOLE ran: /say hi", -1).length - 1);
    }

    @Test
    void redstoneIsIgnoredByDefault() {
        sign();
        run("power 1 64 1 5");
        assertFalse(printed().contains("CONSOLE ran"));
    }

    @Test
    void newerVersionOnFilesPageIsAnnounced() throws Exception {
        // Port 0 lets the system pick a free port. The proxy properties route plain HTTP requests
        // through this server, so any page fetched gets this reply.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            byte[] page = "<html><body><a href=\"/x\">ServerSigns 9.9</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        files.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(files.getAddress().getPort()));
        try {
            // The test expects no announcement after waiting 1000 but one after another 200. bob,
            // without serversigns.updatenotification, is told nothing.
            run("perm admin serversigns.updatenotification", "bob wait", "wait 1000");
            assertTrue(said("admin").isEmpty());
            run("wait 200");
            assertEquals("[ServerSigns] a new Version is out. Download it at:", said("admin").get(0));
            assertTrue(said("bob").isEmpty());
        } finally {
            // The properties are cleared in finally so that later tests don't send requests to the
            // stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            files.stop(0);
        }
    }

    @Test
    void signIsFreeOnceIConomyIsDisabled() {
        sign();
        run("admin /serversigns setprice 5", "admin click 1 64 1", "perm bob serversigns.use", "money bob 0");
        // With iConomy disabled at runtime, bob with 0 can still run the sign priced 5.
        host.server.getPluginManager().disablePlugin(host.server.getPluginManager().getPlugin("iConomy"));
        run("bob click 1 64 1");
        assertTrue(printed().contains("bob ran: /say hi"));
    }

    @Test
    void nonAdminsAreRefusedAndWrongArgumentsGiveTheUsage() {
        // bob is refused. setprice without an argument and a bare /serversigns each send usage
        // text to the admin, two messages in all, the first starting with the add usage.
        run("bob /serversigns add say hi", "perm admin serversigns.admin", "admin /serversigns setprice", "admin /serversigns");
        assertEquals("[ServerSigns] You don't have enough permissions.", last("bob"));
        assertTrue(said("admin").get(0).startsWith("/serversigns add <text>|"));
        assertEquals(2, said("admin").size());
    }
}
