/*
 * Drives the plug-in jar through console lines on a StubServer and checks what it prints and what
 * it writes to config.yml and progress.yml. Each test gets a fresh server from start(). Most
 * assertions see only the output of their own commands, because run hands back just the text
 * printed since its last call. Ticks advance only through ticks(n), so delayed work such as giving
 * a handed-in item back or the join notice happens exactly where a test calls for it. Wall-clock
 * sleeps are used where the timers count real milliseconds.
 */
package org.example.allitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in. */
class JobsTest extends ServerTest {

    /**
     * Blacklists eight of the ten obtainable materials, so only MUSIC_DISC_13 and DRAGON_EGG are
     * left to hand in, in a shuffled order.
     */
    static final String TWO_LEFT =
            "blacklist: [stone, dirt, oak_log, cobblestone, diamond, iron_ingot, bread, light_blue_wool]";
    /**
     * A version list for the update source: the 2.0.0 entry names only a game version the checker
     * rejects, so the check reports 1.1.0 and its download URL.
     */
    static final String UPDATE = "[{\"version_number\": \"2.0.0\", \"game_versions\": [\"1.22\"]},"
            + " {\"version_number\": \"1.1.0\", \"game_versions\": [\"1.21.1\"], \"files\": [{\"url\": \"http://127.0.0.1/a.jar\"}]}]";

    @Test
    void enableMergesConfigStartsMetricsAndDisableSavesProgress() throws Exception {
        start();
        // The written config holds the default keys merged into the one-line config from start,
        // not just that line.
        contains(Files.readString(data("config.yml")), "language: en", "update-check: true", "enabled: false", "blacklist: []");
        assertTrue(Files.exists(dir.resolve("plugins/bStats/config.yml")));
        run("aic start");
        // With the file deleted first, the check after stop can only pass if disabling the plug-in
        // wrote progress again.
        Files.delete(data("progress.yml"));
        server.stop();
        assertTrue(progress().getBoolean("running", false));
    }

    @Test
    void helpForNoOrUnknownArgument() throws Exception {
        start();
        // No version file is served, so the update check ends in HTTP 404. Waiting for that keeps
        // its log line out of the help output, and run() with no lines then drops all output so
        // far.
        waitFor("HTTP 404");
        run();
        String help = run("aic");
        contains(help, "/aic start", "/aic stop", "/aic reset", "/aic show", "/aic skip", "/aic timer", "/aic reload");
        // An unknown subcommand prints the same help as none.
        assertEquals(help, run("aic dance"));
    }

    @Test
    void startShufflesObtainableItemsAndShowsBar() throws Exception {
        // unknown_thing is no material; start still works with it, and the set below shows DIAMOND
        // left out.
        start("language: en", "blacklist: [diamond, unknown_thing]");
        run("join Alex");
        contains(run("aic start"), "The All Items challenge has started!", "[Alex] The All Items challenge has started!");
        List<String> order = progress().getStringList("order");
        // Ten obtainable materials minus the blacklisted DIAMOND leave nine; none of the air,
        // fluid or non-item kinds of Material enter the order.
        assertEquals(Set.of("STONE", "DIRT", "OAK_LOG", "COBBLESTONE", "IRON_INGOT", "BREAD", "LIGHT_BLUE_WOOL",
                "MUSIC_DISC_13", "DRAGON_EGG"), new HashSet<>(order));
        contains(run("bar"), "0/9", "visible | viewers [Alex]");
        // Stopping and starting again continues the same challenge instead of shuffling a new
        // order.
        run("aic stop", "aic start");
        assertEquals(order, progress().getStringList("order"));
    }

    @Test
    void stopHidesBarAndSaves() throws Exception {
        start();
        run("join Alex", "aic start");
        // A stopped challenge hides the bar and removes its viewers.
        contains(run("aic stop", "bar"), "Challenge stopped.", "hidden | viewers []");
        assertFalse(progress().getBoolean("running", true));
    }

    @Test
    void resetClearsOrderAndDeletesProgress() throws Exception {
        start();
        run("aic start");
        // After reset there is no target to show, and the saved file is deleted rather than
        // emptied.
        contains(run("aic reset", "aic show"), "Challenge reset", "No challenge is running.");
        assertFalse(Files.exists(data("progress.yml")));
    }

    @Test
    void showTellsTargetProgressAndTimers() throws Exception {
        start();
        contains(run("aic show"), "No challenge is running.");
        run("aic start");
        String item = target();
        // With the timer off, show gives only the target and the count; the timer parts appear
        // once it is on, both at zero this soon after start.
        contains(run("aic show"), "(" + item + ") | 0/10");
        contains(run("aic timer on", "aic show"), "0/10 | Total 00:00:00 | Item 00:00:00");
    }

    @Test
    void skipMovesTargetToTheEnd() throws Exception {
        start();
        run("aic start");
        String item = target();
        contains(run("aic skip"), "Skipped " + item);
        assertNotEquals(item, target());
        // With ten items, the skipped target ends up in the last slot, index 9.
        assertEquals(item, progress().getStringList("order").get(9));
    }

    @Test
    void timerCommandsAndGermanAliases() throws Exception {
        start();
        run("aic start");
        contains(run("aic timer"), "Usage: /aic timer");
        // an and aus are the German words for on and off; stop and start pause and resume the
        // timer, not the challenge.
        contains(run("aic timer an"), "Timer on.");
        contains(run("aic timer stop"), "Timer paused.");
        // The pause is saved to progress.yml at once, under timers.paused.
        assertTrue(progress().getBoolean("timers.paused", false));
        contains(run("aic timer start"), "Timer resumed.");
        contains(run("aic timer reset"), "Timers reset.");
        contains(run("aic timer aus"), "Timer off.");
        assertFalse(progress().getBoolean("timers.enabled", true));
    }

    @Test
    void reloadRereadsConfigAndKeepsRunning() throws Exception {
        start();
        run("join Alex", "aic start", "aic timer on");
        // Lets the total timer count at least 300 ms before the reload.
        Thread.sleep(300);
        Files.writeString(data("config.yml"), "language: fr\n");
        // The saved progress is edited to running: false. The assertions show that the reload
        // answers in French but keeps the challenge running and keeps the time already counted.
        Files.writeString(data("progress.yml"), Files.readString(data("progress.yml")).replace("running: true", "running: false"));
        contains(run("aic reload", "bar"), "Config, langue et progression rechargées.", "visible | viewers [Alex]");
        assertTrue(progress().getBoolean("running", false));
        assertTrue(progress().getLong("timers.totalElapsedMs", 0) >= 300);
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        run("join Bob");
        // The console gets subcommand completions; a player without the admin right gets none.
        contains(run("complete console aic st"), "Completions: [start, stop]");
        contains(run("complete console aic timer a"), "Completions: [an, aus]");
        contains(run("complete Bob aic "), "Completions: []");
    }

    @Test
    void onlyAdminsMayUseTheCommand() throws Exception {
        start();
        run("join Bob");
        contains(run("sudo Bob aic start"), "[Bob] You don't have permission to do that.");
        // Nothing started, so nothing was saved.
        assertFalse(Files.exists(data("progress.yml")));
    }

    @Test
    void handInReturnsItemHintsWrongOneAndFinishes() throws Exception {
        start("language: en", TWO_LEFT);
        run("join Alex op", "aic start");
        String first = target();
        // With two items left, whichever is not the target is the wrong one.
        String second = first.equals("DRAGON_EGG") ? "MUSIC_DISC_13" : "DRAGON_EGG";
        contains(handIn("Alex", second), "[Alex action bar] Wrong item - hand in");
        contains(handIn("Alex", first), "[Alex] " + first + " handed in! (1/2)");
        // The handed-in item leaves the off hand at once and comes back one tick later.
        contains(run("inv Alex"), "off hand AIR");
        ticks(1);
        contains(run("inv Alex"), "off hand " + first);
        contains(handIn("Alex", second), second + " handed in! (2/2)", "Every item is handed in - challenge complete!");
        // After the last item the bar shows the finished title and is hidden, and the challenge is
        // saved as no longer running.
        contains(run("aic show", "bar"), "Every item is done!", "2/2", "All done!", "hidden");
        assertFalse(progress().getBoolean("running", true));
    }

    @Test
    void joinShowsBarAndTellsAdminsOfAnUpdate() throws Exception {
        Files.writeString(VERSIONS, UPDATE);
        start();
        // The update is found at start; admins are told of it only when they join.
        waitFor("Update available");
        run("aic start");
        contains(run("join Bob", "join Alex op", "bar"), "viewers [Bob, Alex]");
        // The notice is due 40 ticks after the join: 39 ticks give nothing, the 40th brings it,
        // and it goes only to the op player.
        assertFalse(ticks(39).contains("Update available"));
        String notice = ticks(1);
        contains(notice, "[Alex] Update available: 1.1.0 (you have 1.0.0)", "[Alex] Download: http://127.0.0.1/a.jar");
        assertFalse(notice.contains("[Bob]"));
    }

    @Test
    void quitGivesPendingItemBack() throws Exception {
        start();
        run("join Alex op", "aic start");
        String item = target();
        handIn("Alex", item);
        run("quit Alex");
        // An item waiting to be given back is not lost when its player quits; after the tick it is
        // in the off hand again.
        ticks(1);
        contains(run("inv Alex"), "off hand " + item);
    }

    @Test
    void bossBarRefreshesWhileTimerCounts() throws Exception {
        start();
        run("aic start", "aic timer on");
        contains(run("bar"), "0/10 | 00:00:00 | Item 00:00:00 | ");
        // After just over a second the timers have passed one second. The title still shows
        // 00:00:00 through 19 ticks and changes on the 20th, so the bar is redrawn every 20 ticks,
        // not on every change.
        Thread.sleep(1100);
        contains(ticks(19) + run("bar"), "0/10 | 00:00:00 |");
        contains(ticks(1) + run("bar"), "0/10 | 00:00:01 | Item 00:00:01 |");
    }

    @Test
    void progressSurvivesRestartAndDropsUnknownMaterials() throws Exception {
        start();
        run("join Alex op", "aic start", "aic timer on");
        handIn("Alex", target());
        List<String> order = progress().getStringList("order");
        // The 50 ms sleep is time counted before the restart; pausing afterwards saves it, so the
        // saved total shows it survived.
        Thread.sleep(50);
        restart();
        assertEquals(order, progress().getStringList("order"));
        // Target order.get(1) and 1/10 show the hand-in survived the restart as well.
        contains(run("aic show", "bar"), "(" + order.get(1) + ") | 1/10 | Total", "visible");
        run("aic timer pause");
        assertTrue(progress().getLong("timers.totalElapsedMs", 0) >= 50);
        server.stop();
        // FOO is no material and WATER is not an item, so both are logged and dropped at load,
        // leaving STONE and DIRT. Index 3 is not moved down to DIRT, since show reports everything
        // done.
        Files.writeString(data("progress.yml"), "order: [FOO, WATER, STONE, DIRT]\nindex: 3\nrunning: true\n");
        restart();
        contains(run(), "unknown material in progress.yml: FOO", "no longer valid as item: WATER");
        contains(run("aic show", "aic stop"), "Every item is done!");
        // Stopping saves the cleaned order.
        assertEquals(List.of("STONE", "DIRT"), progress().getStringList("order"));
    }

    @Test
    void languageFromConfigAndEveryKeyInEachFile() throws Exception {
        start("language: es_ES");
        // es_ES selects Spanish, as the help text shows.
        contains(run("aic"), "empezar o continuar el reto");
        Map<Msg, Set<String>> first = new EnumMap<>(Msg.class);
        for (Lang lang : Lang.values()) {
            YamlConfiguration file = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Msg.class.getResourceAsStream("/lang/" + lang.getFileName() + ".yml"), StandardCharsets.UTF_8));
            for (Msg msg : Msg.values()) {
                // Every message key must exist in every language file under lang/ in the jar.
                assertNotNull(file.getString(msg.getKey()), lang + " " + msg);
                // Every language fills in the same arguments.
                Set<String> args = Pattern.compile("\\{\\d}").matcher(file.getString(msg.getKey())).results()
                        .map(MatchResult::group).collect(Collectors.toSet());
                // computeIfAbsent stores the first language's placeholder set. The first file is
                // thus compared with itself, and each later one with it.
                assertEquals(first.computeIfAbsent(msg, m -> args), args, lang + " " + msg);
            }
        }
    }

    @Test
    void updateCheckLogsFirstCompatibleNewerVersion() throws Exception {
        Files.writeString(VERSIONS, UPDATE);
        start();
        // waitFor polls, since the line may be logged after start returns.
        waitFor("[INFO] [AllItemsMini] Update available: 1.1.0 (current: 1.0.0)");
    }
}
