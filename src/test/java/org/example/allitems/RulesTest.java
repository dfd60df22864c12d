/*
 * Covers the edge cases beneath the jobs: how a blacklist change regroups a running order and when
 * the item time survives it, skipping the last item, when a hand-in counts, a return with no room,
 * each answer of the timer command, language code fallback and the outcomes of the update check.
 * It uses the same console-driven server as JobsTest.
 */
package org.example.allitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths the jobs rest on. */
class RulesTest extends ServerTest {

    @Test
    void blacklistRegroupsOrderAndKeepsItemTimeOnlyForAnUnchangedTarget() throws Exception {
        start();
        run("join Alex op", "aic start", "aic timer on");
        List<String> order = progress().getStringList("order");
        handIn("Alex", order.get(0));
        // The tick between the two hand-ins keeps the second out of the first one's tick;
        // afterwards order.get(2) is the target, at index 2.
        ticks(1);
        handIn("Alex", order.get(1));
        Thread.sleep(50);
        run("aic timer pause");
        // Blacklists one handed-in item and one still ahead; with the timer paused, the item time
        // stays fixed for the checks below.
        Files.writeString(data("config.yml"), "language: en\nblacklist: [" + order.get(0) + ", " + order.get(5) + "]\n");
        run("aic reload");
        // The handed-in order.get(0) is gone, so the order now starts with order.get(1). The index
        // falls from 2 to 1 and still points at order.get(2).
        assertEquals(order.get(1), progress().getStringList("order").get(0));
        assertEquals(1, progress().getInt("index", -1));
        assertEquals(order.get(2), target());
        // The target is unchanged, so its item time of at least 50 ms is kept.
        assertTrue(progress().getLong("timers.itemElapsedMs", 0) >= 50);
        assertFalse(progress().getStringList("order").contains(order.get(5)));

        // This blacklist names only the current target, which drops out; order.get(3) takes over
        // and the item time starts again.
        Files.writeString(data("config.yml"), "blacklist: [" + order.get(2) + "]\n");
        run("aic reload");
        assertEquals(order.get(3), target());
        // The default of 50 makes the check fail if the key is missing.
        assertTrue(progress().getLong("timers.itemElapsedMs", 50) < 50);
    }

    @Test
    void skipWithOneItemLeftKeepsTheTarget() throws Exception {
        start("language: en", JobsTest.TWO_LEFT);
        run("join Alex op", "aic start");
        handIn("Alex", target());
        String last = target();
        // With one item left, skip reports it, but it stays the target and the count stays 1/2.
        contains(run("aic skip", "aic show"), "Skipped " + last, "(" + last + ") | 1/2");
    }

    @Test
    void offHandCountsOnlyWithEmptyMainHandAndOncePerTick() throws Exception {
        start();
        run("join Alex op", "aic start");
        List<String> order = progress().getStringList("order");
        // Target in the off hand, DIRT in the main hand.
        run("item Alex offhand " + order.get(0), "item Alex hand DIRT");
        // Clicking the off hand does not count while the main hand holds something.
        assertFalse(run("click Alex offhand").contains("handed in"));
        assertFalse(run("sneak Alex false", "click Alex hand").contains("handed in"));
        // Clicking the main hand counts only while sneaking, and it then hands in the off-hand
        // target.
        contains(run("sneak Alex true", "click Alex hand"), "handed in! (1/10)");
        run("item Alex hand AIR", "item Alex offhand " + order.get(1));
        // Same tick as the first hand-in, so this click does not count.
        assertFalse(run("click Alex offhand").contains("handed in"));
        ticks(1);
        contains(run("click Alex offhand"), "handed in! (2/10)");
        // The first item came back while the off hand held order.get(1), so it went to the
        // inventory instead.
        contains(run("inv Alex"), "inventory [" + order.get(0) + "]");
    }

    @Test
    void refilledOffHandWithFullInventoryDropsTheItem() throws Exception {
        start();
        run("join Alex op", "aic start");
        String item = target();
        Player alex = Bukkit.getOnlinePlayers().iterator().next();
        // Fills the inventory, so the returned item has no slot to go to.
        for (int i = 0; i < 36; i++) alex.getInventory().addItem(new ItemStack(Material.BREAD, 1));
        handIn("Alex", item);
        // DIRT in the off hand blocks the return there, so on the next tick the item is dropped.
        run("item Alex offhand DIRT");
        contains(ticks(1), "Dropped " + item + " on the ground");
    }

    @Test
    void timerAnswersItsStateAndUnknownOptionsSaveNothing() throws Exception {
        start();
        run("aic start");
        // Each option answers the timer's state instead of acting. Pause and resume need the timer
        // on, on and off refuse a repeat, resume refuses while running and pause refuses while
        // paused.
        contains(run("aic timer pause"), "The timer is off.");
        contains(run("aic timer resume"), "Turn the timer on first");
        contains(run("aic timer off"), "The timer is already off.");
        contains(run("aic timer on", "aic timer on"), "The timer is already on.");
        contains(run("aic timer resume"), "The timer is already running.");
        contains(run("aic timer pause", "aic timer pause"), "The timer is already paused.");
        // With the file gone, an unknown option must not write it again.
        Files.delete(data("progress.yml"));
        contains(run("aic timer sideways"), "Unknown option");
        assertFalse(Files.exists(data("progress.yml")));
    }

    @Test
    void languageCodesFallBackToEnglish() {
        // Codes are trimmed and full language names are accepted; an unknown code or null gives
        // English.
        assertEquals(Lang.GERMAN, Lang.fromCode(" de_DE "));
        assertEquals(Lang.FRENCH, Lang.fromCode("french"));
        assertEquals(Lang.ENGLISH, Lang.fromCode("it"));
        assertEquals(Lang.ENGLISH, Lang.fromCode(null));
    }

    @Test
    void updateCheckComparesVersionsAndFiltersByGameVersion() throws Exception {
        // 9.0.0 lists 1.210, which the checker does not take as 1.21, so only v1.0.0 remains. Its
        // leading v is ignored, and it equals the running version.
        Files.writeString(VERSIONS, "[{\"version_number\": \"9.0.0\", \"game_versions\": [\"1.210\"]},"
                + " {\"version_number\": \"v1.0.0\", \"game_versions\": [\"1.21\"]}]");
        start();
        waitFor("Plugin is up to date (v1.0.0).");
        // An entry that lists no game versions is not compatible.
        Files.writeString(VERSIONS, "[{\"version_number\": \"9.0.0\", \"game_versions\": []}]");
        restart();
        waitFor("No compatible update found for Minecraft 1.21.4");
        // A body that is not JSON makes the check fail.
        Files.writeString(VERSIONS, "<html>");
        restart();
        waitFor("Update check failed");
        // With no file, the source answers HTTP 404.
        Files.delete(VERSIONS);
        restart();
        waitFor("Modrinth API returned HTTP 404");
    }
}
