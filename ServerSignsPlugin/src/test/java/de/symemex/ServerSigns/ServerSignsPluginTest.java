/*
 * Exercises the plugin end to end by passing script strings to run: permissions, blocks, money,
 * clicks, steps, commands, waits and restarts. The assertions check four things: the messages each
 * player got (said, last), the printed command runs ("bob ran: /…", "CONSOLE ran: /…"), the sign
 * files under plugins/ServerSigns, and the economy balances. Most tests start from the button
 * helper and queue further admin subcommands. Each subcommand only takes effect on the admin's
 * next click of the sign.
 */
package de.symemex.ServerSigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.iCo6.system.Accounts;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/**
 * What the plugin does, run through the stand-in server as a player or the console would.
 */
class ServerSignsPluginTest extends PluginRun {

    /** A stone button at 5 64 5 that an admin bound one line to. */
    private void button(String line) {
        // After this, the sign at 5 64 5 has one line, and its file is world_5_64_5.yml.
        run("perm admin serversigns.admin", "block 5 64 5 77", "admin /serversigns add " + line, "admin click 5 64 5");
    }

    private double balance(String name) {
        // Reads the balance the Vault price is charged against.
        return new Accounts().get(name).getHoldings().getBalance();
    }

    private int count(String text) {
        // The -1 limit keeps trailing empty pieces, so the count is pieces minus one: "a x b x"
        // split on "x" gives three pieces, that is 2 matches. quote makes the text literal.
        return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void signsDatIsUpgradedToYamlFilesThatLoadAtStart() throws Exception {
        SvSign old = new SvSign(new Location(host.server.getWorld("world"), 1, 64, 1), "<server> give <player> 1");
        old.setPermission("vip");
        // Price 7 here; carl starts with 10 and ends with 3 below.
        old.setPrice("7");
        old.setCooldown(30);
        ArrayList<SvSign> list = new ArrayList<SvSign>();
        list.add(old);
        // Written in the old single-file form that a restart has to convert.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("plugins/ServerSigns/signs.dat"))) {
            out.writeObject(list);
        }
        restart();
        // After conversion, the old file is gone, a backup is kept, and the sign's file name
        // starts with its permission.
        assertFalse(new File("plugins/ServerSigns/signs.dat").exists());
        assertTrue(new File("plugins/ServerSigns/signs_backup.dat").exists());
        assertTrue(new File("plugins/ServerSigns/signs/vip_world_1_64_1.yml").exists());

        run("block 1 64 1 63", "perm carl serversigns.use.vip", "money carl 10", "carl click 1 64 1");
        assertTrue(printed().contains("CONSOLE ran: /give carl 1"));
        assertEquals(3, balance("carl"));

        // The 30-second cooldown from carl's use must survive a restart, so the last-use times are
        // saved and reloaded.
        restart();
        run("block 1 64 1 63", "perm carl serversigns.use.vip", "carl click 1 64 1");
        assertTrue(last("carl").startsWith("[ServerSigns] The sign is not ready yet. Wait "), last("carl"));
    }

    @Test
    void addBindsOnlyToListedBlocks() {
        // The block at 6 64 6 is not bindable: the prompt stays the admin's last message. Neither
        // that click nor the click on air may make the listener throw ("Could not pass" in the
        // log).
        run("perm admin serversigns.admin", "block 6 64 6 1", "admin /serversigns add say hi", "admin click 6 64 6", "admin click air");
        assertEquals("[ServerSigns] Right click the sign to bind the command on it.", last("admin"));
        assertFalse(logged.stream().anyMatch(m -> m.startsWith("Could not pass")), logged.toString());
        // The pending add survived the failed clicks and binds on the button.
        run("block 5 64 5 77", "admin click 5 64 5", "perm bob serversigns.use", "bob click 5 64 5");
        assertEquals("[ServerSigns] The command was added successfully.", last("admin"));
        assertTrue(new File("plugins/ServerSigns/signs/world_5_64_5.yml").exists());
        assertTrue(printed().contains("bob ran: /say hi"));
    }

    @Test
    void signPermissionDecidesWhoMayUseIt() {
        button("say hi");
        // carl has no serversigns.use, so he is refused.
        run("perm bob serversigns.use", "bob click 5 64 5", "carl click 5 64 5");
        assertTrue(printed().contains("bob ran: /say hi"));
        assertEquals("[ServerSigns] You don't have enough permissions.", last("carl"));

        // After "sp vip", only serversigns.use.vip or the .* wildcard lets a player in, and bob's
        // plain permission no longer does. The admin's last click, with nothing pending, uses the
        // sign, and the admin needs no use permission.
        run("admin /serversigns sp vip", "admin click 5 64 5", "perm carl serversigns.use.vip", "perm dave serversigns.use.*",
                "bob click 5 64 5", "carl click 5 64 5", "dave click 5 64 5", "admin click 5 64 5");
        assertEquals("[ServerSigns] You don't have enough permissions.", last("bob"));
        assertTrue(printed().contains("carl ran: /say hi"));
        assertTrue(printed().contains("dave ran: /say hi"));
        assertTrue(printed().contains("admin ran: /say hi"));
        // Setting the permission moves the sign to a file named after it.
        assertFalse(new File("plugins/ServerSigns/signs/world_5_64_5.yml").exists());
        assertTrue(new File("plugins/ServerSigns/signs/vip_world_5_64_5.yml").exists());
    }

    @Test
    void eachLineKindReachesItsTarget() {
        // Each prefix sends its line somewhere else: <message> to the player with the tag, <blank>
        // without it, <server> as console, <chat> as the player's chat, and no prefix as the
        // player's own command. <player> becomes the name.
        button("<message> hi <player>");
        run("admin /serversigns add <blank> &aplain <player>", "admin click 5 64 5",
                "admin /serversigns add <server> give <player> 1", "admin click 5 64 5",
                "admin /serversigns add <chat> hello", "admin click 5 64 5",
                "admin /serversigns add /say hi <player>", "admin click 5 64 5",
                "perm bob serversigns.use", "bob click 5 64 5");
        assertEquals(List.of("[ServerSigns] hi bob", "plain bob"), said("bob"));
        assertTrue(printed().contains("CONSOLE ran: /give bob 1"));
        assertTrue(printed().contains("bob: hello"));
        assertTrue(printed().contains("bob ran: /say hi bob"));
    }

    @Test
    void delayAndLinePermissionTagsAreApplied() {
        // [d:…] delays a line, and [p:…] grants a permission for that one line.
        button("[d:2] <message> late");
        run("admin /serversigns add [p:fly.use] say up", "admin click 5 64 5", "admin /serversigns addpermissiongrant kit.use", "admin click 5 64 5",
                "admin /serversigns add [d:1 say open", "admin click 5 64 5", "admin /serversigns add [p:x say shut", "admin click 5 64 5",
                "perm bob serversigns.use", "bob click 5 64 5");
        assertTrue(said("bob").isEmpty());
        String out = printed();
        int add = out.indexOf("CONSOLE ran: /pex user bob add fly.use");
        int say = out.indexOf("bob ran: /say up");
        int remove = out.indexOf("CONSOLE ran: /pex user bob remove fly.use");
        // fly.use is granted just before its line runs and removed right after it.
        assertTrue(add >= 0 && add < say && say < remove, out);
        // a tag without its "]" stays in the text
        assertTrue(out.contains("bob ran: /[d:1 say open") && out.contains("bob ran: /[p:x say shut"), out);

        // The delayed line has not run after wait 37 and has after wait 38. kit.use is revoked
        // only after it, never before the last delayed line.
        run("wait 37");
        assertTrue(said("bob").isEmpty());
        assertFalse(printed().contains("remove kit.use"));
        run("wait 1");
        assertEquals(List.of("[ServerSigns] late"), said("bob"));
        // the granted permission is revoked after the last delayed line
        assertTrue(printed().indexOf("[bob] [ServerSigns] late") < printed().indexOf("CONSOLE ran: /pex user bob remove kit.use"), printed());
    }

    @Test
    void cooldownsShowTheTimeLeft() {
        button("say hi");
        run("admin /serversigns scd x");
        assertEquals("[ServerSigns] This is not a number.", last("admin"));
        // bob's second click hits his own 90-second cooldown, while carl is not held up by it.
        // About 90 seconds are left, so the message shows 1m and 29 or 30 seconds depending on
        // whether a second passed.
        run("admin /serversigns scd 90", "admin click 5 64 5", "perm bob serversigns.use", "perm carl serversigns.use",
                "bob click 5 64 5", "bob click 5 64 5", "carl click 5 64 5");
        assertTrue(last("bob").matches("\\[ServerSigns\\] The sign is not ready yet\\. Wait 1m, (29|30)s\\."), last("bob"));
        assertEquals(2, count("ran: /say hi"));

        // dave is refused first for lacking the permission. Then the global 3700 seconds (1h 1m
        // 40s) blocks him although he never used the sign, so the count stays 2.
        run("admin /serversigns sgcd 3700", "admin click 5 64 5", "dave click 5 64 5", "perm dave serversigns.use", "dave click 5 64 5");
        assertTrue(last("dave").matches(".*Wait 1h, 1m, (39|40)s\\."), last("dave"));
        assertEquals(2, count("ran: /say hi"));
    }

    @Test
    void resetCooldownMakesTheSignReadyAgain() {
        button("say hi");
        // Without the reset, bob's second click would fall inside the 60-second cooldown.
        run("admin /serversigns scd 60", "admin click 5 64 5", "perm bob serversigns.use", "bob click 5 64 5",
                "admin /serversigns resetcooldown", "admin click 5 64 5", "bob click 5 64 5");
        assertEquals("[ServerSigns] The cooldowns were reset.", last("admin"));
        assertEquals(2, count("bob ran: /say hi"));
    }

    @Test
    void linesAreListedEditedAndRemoved() {
        button("say one");
        run("admin /serversigns add say two", "admin click 5 64 5", "admin /serversigns edit 2 say zwei", "admin click 5 64 5",
                "admin /serversigns remove 1", "admin click 5 64 5", "admin /serversigns list", "admin click 5 64 5");
        assertEquals("[ServerSigns] Line 1: say zwei", last("admin"));
        // "remove x" and "edit y say" each fail with the number message and store nothing. The
        // bare remove then deletes the sign and its file, so bob's click runs nothing.
        run("admin /serversigns remove x", "admin /serversigns edit y say", "admin /serversigns remove", "admin click 5 64 5",
                "perm bob serversigns.use", "bob click 5 64 5");
        assertEquals(2, java.util.Collections.frequency(said("admin"), "[ServerSigns] This is not a number."));
        assertEquals("[ServerSigns] All commands are removed from this sign.", last("admin"));
        assertFalse(new File("plugins/ServerSigns/signs/world_5_64_5.yml").exists());
        assertFalse(printed().contains("bob ran"));
    }

    @Test
    void priceIsChargedThroughVault() {
        button("say hi");
        run("admin /serversigns setprice lots");
        assertEquals("[ServerSigns] This is not a number.", last("admin"));
        // With 3 and a price of 5, bob is refused and charged nothing. With 10, one run leaves 5.
        run("admin /serversigns setprice 5", "admin click 5 64 5", "perm bob serversigns.use", "money bob 3", "bob click 5 64 5");
        assertEquals("[ServerSigns] You don't have enough money.", last("bob"));
        run("money bob 10", "bob click 5 64 5");
        assertEquals(5, balance("bob"));
        assertEquals(1, count("bob ran: /say hi"));
    }

    @Test
    void confirmationSignRunsOnTheSecondClick() {
        button("say hi");
        // The first click only shows the cost and charges nothing. The second click charges 2 and
        // runs the line, leaving 8.
        run("admin /serversigns cf true", "admin click 5 64 5", "admin /serversigns setprice 2", "admin click 5 64 5",
                "perm bob serversigns.use", "money bob 10", "bob click 5 64 5");
        assertEquals("[ServerSigns] Using this sign costs 2.0. Click it again to confirm.", last("bob"));
        assertFalse(printed().contains("bob ran"));
        assertEquals(10, balance("bob"));
        run("bob click 5 64 5");
        assertEquals(1, count("bob ran: /say hi"));
        assertEquals(8, balance("bob"));
    }

    @Test
    void grantedPermissionsAreRevokedAfterTheRun() {
        button("say hi");
        // bob already has kit.other, so only kit.use is granted and later revoked, and kit.other
        // never appears in a command.
        run("admin /serversigns addpermissiongrant kit.use", "admin click 5 64 5", "perm bob serversigns.use", "perm bob kit.other",
                "admin /serversigns addpermissiongrant kit.other", "admin click 5 64 5", "bob click 5 64 5");
        String out = printed();
        assertTrue(out.indexOf("CONSOLE ran: /pex user bob add kit.use") < out.indexOf("bob ran: /say hi"), out);
        assertTrue(out.indexOf("bob ran: /say hi") < out.indexOf("CONSOLE ran: /pex user bob remove kit.use"), out);
        assertFalse(out.contains("kit.other"));

        // With the grants cleared, the second use adds no permission but still runs the line.
        run("admin /serversigns delpermissiongrant", "admin click 5 64 5", "bob click 5 64 5");
        assertEquals(1, count("pex user bob add"));
        assertEquals(2, count("bob ran: /say hi"));
    }

    @Test
    void copiedSignIsPastedOnAnEmptyListedBlock() {
        button("say hi");
        // The copy is not pasted on the unbindable block at 6 64 6 or on the occupied 5 64 5, only
        // on the empty 7 64 7. The two success messages are the original add and that paste.
        run("admin /serversigns copy", "admin click 5 64 5", "block 6 64 6 1", "admin click 6 64 6", "admin click 5 64 5",
                "block 7 64 7 63", "admin click 7 64 7", "perm bob serversigns.use", "bob click 7 64 7");
        assertEquals("[ServerSigns] The command was added successfully.", last("admin"));
        assertEquals(2, java.util.Collections.frequency(said("admin"), "[ServerSigns] The command was added successfully."));
        assertTrue(new File("plugins/ServerSigns/signs/world_7_64_7.yml").exists());
        assertEquals(1, count("bob ran: /say hi"));
    }

    @Test
    void steppingOnAListedPlateRunsItsSign() {
        // The block at 8 64 8 binds like a button, and stepping on it runs the sign.
        run("perm admin serversigns.admin", "block 8 64 8 70", "admin /serversigns add say stepped", "admin click 8 64 8",
                "perm bob serversigns.use", "bob step 8 64 8");
        assertTrue(printed().contains("bob ran: /say stepped"));
    }

    @Test
    void reloadReadsTheChangedTranslation() throws Exception {
        // One key in translation.yml on disk overrides the default list prompt once reload has
        // run.
        write("translation.yml", "en:\n  create:\n    signcommand:\n      rightclick_list: Click to list.\n");
        run("perm admin serversigns.admin", "admin /serversigns reload", "admin /serversigns list");
        assertEquals("[ServerSigns] Click to list.", last("admin"));
    }

    @Test
    void nonAdminsAreRefusedAndWrongArgumentsGiveTheUsage() {
        // bob gets only the refusal. "setprice" without a number and a bare "/serversigns" each
        // return the usage, so the admin sees two messages.
        run("bob /serversigns add say hi", "perm admin serversigns.admin", "admin /serversigns setprice", "admin /serversigns");
        assertEquals(List.of("[ServerSigns] You don't have enough permissions."), said("bob"));
        assertEquals(2, said("admin").size());
        assertTrue(last("admin").startsWith("/serversigns add <text>|"));
    }
}
