/*
 * Sets up each test: the built jar goes into plugins/ of a temporary folder, a StubServer runs it,
 * and all console output collects in one buffer. A ModrinthStub started once per JVM serves
 * VERSIONS, and its address reaches the plug-in through a system property. Tests drive the server
 * with run, ticks and handIn, and read the saved state back from disk with progress and target.
 */
package org.example.allitems;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import stubserver.ModrinthStub;
import stubserver.StubServer;

/**
 * Runs the built jar in the stand-in server in a temporary folder, as an admin would, with the
 * update check pointed at a local Modrinth stand-in.
 */
abstract class ServerTest {

    static final Path VERSIONS;

    static {
        try {
            Path folder = Files.createTempDirectory("modrinth");
            VERSIONS = folder.resolve("allitemsmini-mini-all-items-challenge.json");
            // Port 0 lets the system pick a free port; the bound address gives it back.
            int port = ModrinthStub.start(0, folder).getAddress().getPort();
            // UpdateChecker reads it once, when the first server loads it.
            System.setProperty("allitems.modrinth-api", "http://127.0.0.1:" + port + "/v2/project/%s/version");
        } catch (IOException e) {
            // A failure here makes class initialisation fail, so every test class extending this
            // one fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    Path dir;
    StubServer server;
    /**
     * Every line any server prints in this test lands here; read is the length run has already
     * handed back.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int read;

    /** Starts the server; the given lines replace config.yml, which holds only "language: en" by default. */
    void start(String... config) throws IOException {
        // data("") is the plug-in's folder; its parent is plugins/, where the jar goes.
        Path plugins = Files.createDirectories(data("")).getParent();
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("AllItemsMini.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        Files.write(data("config.yml"), config.length > 0 ? List.of(config) : List.of("language: en"));
        restart();
    }

    void restart() {
        // Stopping first lets the plug-in save before the new server loads it again from the same
        // folder. The new server writes to the same buffer, so run keeps its offset.
        if (server != null) server.stop();
        server = new StubServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        if (server != null) server.stop();
        // Removes the version file, so a test that writes none gets HTTP 404.
        Files.deleteIfExists(VERSIONS);
    }

    /** Runs console lines and gives what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) server.dispatch(line);
        String all = out.toString(StandardCharsets.UTF_8);
        String text = all.substring(read);
        read = all.length();
        return text;
    }

    String ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
        return run();
    }

    void waitFor(String text) throws InterruptedException {
        // Polls every 50 ms for up to 100 rounds, about five seconds. It searches all output, so
        // text printed before the call also counts, and run's offset is left as is.
        for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains(text); i++) Thread.sleep(50);
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(text), text);
    }

    String handIn(String player, String item) {
        // An item in the off hand, sneaking, and a click on the off hand: the inputs a hand-in
        // needs.
        return run("item " + player + " offhand " + item, "sneak " + player + " true", "click " + player + " offhand");
    }

    Path data(String name) {
        return dir.resolve("plugins/AllItemsMini").resolve(name);
    }

    YamlConfiguration progress() {
        return YamlConfiguration.loadConfiguration(data("progress.yml").toFile());
    }

    String target() {
        YamlConfiguration p = progress();
        // A missing index reads as 0, the first item.
        return p.getStringList("order").get(p.getInt("index", 0));
    }

    static void contains(String text, String... parts) {
        // The failure text is built only when the check fails.
        for (String part : parts) assertTrue(text.contains(part), () -> "no '" + part + "' in:\n" + text);
    }
}
