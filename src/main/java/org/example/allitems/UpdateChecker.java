package org.example.allitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks for plugin updates asynchronously via the Modrinth API.
 *
 * <ul>
 *   <li>Descriptive {@code User-Agent} header</li>
 *   <li>Filters results by Minecraft server version</li>
 * </ul>
 *
 * <p>API endpoint:
 * {@code https://api.modrinth.com/v2/project/<slug>/version}</p>
 */
final class UpdateChecker {

    /**
     * %s is replaced by projectSlug.
     * The system property allitems.modrinth-api points the check at another host, e.g. a local stand-in.
     */
    private static final String MODRINTH_API = System.getProperty("allitems.modrinth-api",
            "https://api.modrinth.com/v2/project/%s/version");
    private static final int TIMEOUT_MS = 5000;

    private final JavaPlugin plugin;
    private final String projectSlug;

    /**
     * These fields are written on the async thread and read from others. The version and URL are
     * written before updateAvailable, so a reader that sees true also sees them.
     */
    private volatile String latestVersion;
    private volatile String downloadUrl;
    private volatile boolean updateAvailable;

    UpdateChecker(JavaPlugin plugin, String projectSlug) {
        this.plugin      = plugin;
        this.projectSlug = projectSlug;
    }

    /**
     * Fire-and-forget async check, scheduled via {@link SchedulerUtil#runAsync}.
     */
    void checkAsync() {
        // The request runs off the main thread. Any exception is logged as a warning and leaves
        // the previous result in place.
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                String url = String.format(MODRINTH_API, projectSlug);
                HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent",
                        plugin.getName() + "/" + plugin.getPluginMeta().getVersion());
                // Both connecting and reading give up after 5 seconds.
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(TIMEOUT_MS);

                int code = con.getResponseCode();
                // A non-200 response returns without touching updateAvailable.
                if (code != HttpURLConnection.HTTP_OK) {
                    plugin.getLogger().warning("Modrinth API returned HTTP " + code);
                    return;
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }

                // A body that is not a JSON array throws here and is caught below.
                JsonArray versions = JsonParser.parseString(sb.toString()).getAsJsonArray();
                if (versions.isEmpty()) return;

                // Filter by server version so we don't offer updates
                // that aren't compatible.
                String serverVersion     = Bukkit.getMinecraftVersion();
                String serverMajorMinor  = extractMajorMinor(serverVersion);

                // Take the first listed version that supports our server
                JsonObject latest = null;
                // The pick is the first compatible entry in response order, not the highest
                // version number.
                for (JsonElement el : versions) {
                    JsonObject v = el.getAsJsonObject();
                    if (isCompatible(v, serverVersion, serverMajorMinor)) {
                        latest = v;
                        break;
                    }
                }

                if (latest == null) {
                    plugin.getLogger().info(
                            "No compatible update found for Minecraft " + serverVersion);
                    updateAvailable = false;
                    return;
                }

                // A missing version_number throws and is caught as a failed check.
                String remoteVersion = latest.get("version_number").getAsString();
                JsonArray files      = latest.getAsJsonArray("files");
                String dlUrl         = null;
                // Only the first file's URL is used. It stays null when there are no files.
                if (files != null && !files.isEmpty()) {
                    dlUrl = files.get(0).getAsJsonObject().get("url").getAsString();
                }

                String currentVersion = plugin.getPluginMeta().getVersion();
                // An equal or older remote version clears updateAvailable.
                if (isNewer(remoteVersion, currentVersion)) {
                    this.latestVersion  = remoteVersion;
                    this.downloadUrl    = dlUrl;
                    this.updateAvailable = true;
                    plugin.getLogger().info(
                            "Update available: " + remoteVersion + " (current: " + currentVersion + ")");
                } else {
                    this.updateAvailable = false;
                    plugin.getLogger().info("Plugin is up to date (v" + currentVersion + ").");
                }
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING, "Update check failed", ex);
            }
        });
    }

    boolean isUpdateAvailable() { return updateAvailable; }
    String  getLatestVersion()  { return latestVersion; }
    String  getDownloadUrl()    { return downloadUrl; }

    /**
     * Simple semver comparison. Handles MAJOR.MINOR.PATCH and short forms like
     * {@code 1.0}.
     */
    private static boolean isNewer(String remote, String current) {
        // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0". For example, "1.2.0"
        // vs "1.1.9" returns true.
        int[] r = parseSemVer(remote);
        int[] c = parseSemVer(current);
        for (int i = 0; i < 3; i++) {
            if (r[i] > c[i]) return true;
            if (r[i] < c[i]) return false;
        }
        // If numeric parts are equal, check for pre-release suffixes
        boolean currentIsPreRelease = current.contains("-");
        boolean remoteIsPreRelease  = remote.contains("-");
        // With equal numbers, only a release replacing a pre-release counts. "1.2.0" vs
        // "1.2.0-beta" returns true; the reverse, or two pre-releases, returns false.
        return currentIsPreRelease && !remoteIsPreRelease;
    }

    /**
     * Check whether a Modrinth version entry supports the given server version.
     * Matches against the {@code game_versions} array which lists every Minecraft
     * version the release is built for (e.g. ["1.21.1", "1.21.2", "1.21.3"]).
     *
     * <p>When {@code game_versions} is absent or empty the release is treated
     * as <em>not</em> compatible. Only releases that explicitly list the running
     * server version — or its major.minor line — are offered as updates.</p>
     */
    private static boolean isCompatible(JsonObject version,
                                          String serverVersion, String serverMajorMinor) {
        JsonArray gameVersions = version.has("game_versions")
                ? version.getAsJsonArray("game_versions") : null;

        // Without game_versions compatibility cannot be verified,
        // so no update is offered.
        if (gameVersions == null || gameVersions.isEmpty()) return false;

        // Example for server "1.21.5", line "1.21": "1.21.5", "1.21" and "1.21.4" all match. The
        // trailing "." stops "1.210" from matching.
        for (JsonElement gv : gameVersions) {
            String s = gv.getAsString();
            // Exact match
            if (s.equals(serverVersion)) return true;
            // Major.minor match (e.g. listed 1.21 for server 1.21.5)
            if (s.equals(serverMajorMinor)) return true;
            // Same major.minor line (e.g. listed 1.21.4 for server 1.21.5)
            if (s.startsWith(serverMajorMinor + ".")) return true;
        }
        return false;
    }

    /** Extract "MAJOR.MINOR" from a version like "1.21.5". */
    private static String extractMajorMinor(String version) {
        String[] parts = version.split("\\.");
        // A version without a dot, e.g. "1", is returned unchanged.
        if (parts.length < 2) return version;
        return parts[0] + "." + parts[1];
    }

    private static int[] parseSemVer(String version) {
        int[] parts = {0, 0, 0};
        // Strips a leading v and everything from the first character that is not a digit or dot.
        // For example, "v1.4.2-beta" becomes "1.4.2".
        String clean = version.replaceAll("^[vV]", "").replaceAll("[^0-9.].*", "");
        String[] split = clean.split("\\.");
        // Segments past the third are ignored. Empty ones such as the middle of "1..2" stay 0,
        // giving [1, 0, 2].
        for (int i = 0; i < Math.min(split.length, 3); i++) {
            try { parts[i] = Integer.parseInt(split[i]); }
            catch (NumberFormatException e) { /* ignore */ }
        }
        return parts;
    }
}
