/*
 * Runs an all-items challenge on a Bukkit server: it builds a shuffled list of every non-air item
 * material, minus rule-based unobtainables and a configured blacklist, and players work through it
 * one target at a time by handing the current target in from their offhand. The shared progress
 * state is order plus index: entries before index are done, order.get(index) is the current
 * target, and index equal to order.size() means finished. A boss bar shows done/total, the timer
 * segment and the target; it is refreshed by a repeating global task and after each state change.
 * onEnable loads config, language and blacklist first, then progress.yml, then refilters the
 * order. Most state changes end in saveState, so progress.yml mirrors order, index, running and
 * the timer values.
 */
package org.example.allitems;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bstats.bukkit.Metrics;

public final class AllItemsMini extends JavaPlugin implements Listener {

    /**
     * Pool of every item material except air, built once per instance; buildNewOrder copies it and
     * loadState checks saved names against it.
     */
    private final Set<Material> allItems = Arrays.stream(Material.values())
            .filter(Material::isItem)
            .filter(m -> !m.isAir())
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(Material.class)));

    /**
     * The run's sequence: the prefix before index is done and order.get(index) is the target;
     * skipCurrent and applyBlacklistAndRulesToOrder reorder it in place.
     */
    private final List<Material> order = new ArrayList<>();
    /**
     * Count of handed-in items and position of the current target, kept within 0..order.size();
     * equal to the size means no target remains.
     */
    private int index = 0;
    /**
     * Gates offhand hand-ins and boss bar visibility, and is persisted as "running".
     */
    private boolean running = false;
    private BossBar bar;
    private final Random rnd = new Random();
    /**
     * Null whenever no refresh task is scheduled; startBarUpdater uses that null as its guard
     * against scheduling twice.
     */
    private SchedulerUtil.CancelHandle barUpdateTask;

    // Multi-Language Support
    private MessageProvider messages;
    private CommandHandler commandHandler;

    // Timers + Persistenz
    private final ChallengeTimer timer = new ChallengeTimer();
    private File progressFile;
    /**
     * In-memory copy of progress.yml; reloadCore reads the last saved timer values from it, so it
     * must match the last save or load.
     */
    private FileConfiguration progressCfg;

    // Blacklist
    private Set<Material> blacklist = new HashSet<>();
    // Update Checker
    private UpdateChecker updateChecker;

    // Offhand-Submit: eingereichte Items, die dem Spieler per Scheduler zurückgegeben werden,
    // und der Tick der letzten Abgabe je Spieler, um doppeltes Event-Feuern (Main+Off) im gleichen Tick abzufangen.
    private final Map<UUID, ItemStack> pendingOffhand = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSubmitTick = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Set false by any of the three independent try blocks; later stages still run and only
        // the final log line differs.
        boolean ok = true;
        this.messages = new MessageProvider(this);
        try {
            // saveDefaultConfig does not overwrite an existing file, so mergeDefaults adds new
            // keys afterwards; blacklist and language are read after the merge so they see those
            // defaults.
            saveDefaultConfig();
            mergeDefaults();
            loadBlacklistFromConfig();
            loadLanguageFromConfig();
        } catch (Exception ex) {
            ok = false;
            getLogger().log(Level.SEVERE, "Failed to load config.yml — using empty blacklist.", ex);
            // With the config unreadable, only the built-in unobtainable rules filter the order.
            blacklist = new HashSet<>();
        }

        Bukkit.getPluginManager().registerEvents(this, this);
        new Metrics(this, 30929);

        // Created hidden under a namespaced key, so onDisable can remove the same bar by that key.
        bar = Bukkit.createBossBar(new NamespacedKey(this, "aic"), "All Items", BarColor.PURPLE, BarStyle.SEGMENTED_20);
        bar.setVisible(false);

        this.commandHandler = new CommandHandler(this, messages);

        try {
            // loadState returns false when progress.yml is absent, so a fresh install takes its
            // timer setting from config instead.
            setupProgressFile();
            boolean loaded = loadState();
            if (!loaded) {
                applyTimerDefaultsFromConfig();
            }
        } catch (Exception ex) {
            ok = false;
            getLogger().log(Level.SEVERE, "Failed to load progress.yml — starting fresh.", ex);
            // On a broken progress file the run starts empty, stopped and with a disabled timer;
            // the file is overwritten by the next saveState.
            order.clear();
            index = 0;
            running = false;
            timer.resetAll(false, false);
            timer.disable();
        }

        try {
            // Filtering runs after loading, so items blacklisted or ruled out since the last save
            // leave a saved order.
            applyBlacklistAndRulesToOrder();
        } catch (Exception ex) {
            ok = false;
            getLogger().log(Level.SEVERE, "Failed to apply blacklist/rules.", ex);
        }

        // The timer resumes only for a run that was saved as running.
        if (running) timer.resume(true, hasCurrentTarget());

        updateBar();
        startBarUpdater();
        if (running) {
            bar.setVisible(true);
            // Players already online get the bar here; later joiners get it in onPlayerJoin.
            Bukkit.getOnlinePlayers().forEach(bar::addPlayer);
        }

        if (!ok) {
            getLogger().warning("AllItemsMini loaded with errors. Try /aic reload.");
        } else {
            getLogger().info("AllItemsMini enabled; items=" + order.size()
                    + ", index=" + index + ", running=" + running);
        }

        // Update Checker initialisieren (nur wenn aktiviert)
        if (getConfig().getBoolean("update-check", true)) {
            String slug = "allitemsmini-mini-all-items-challenge";
            // The check runs asynchronously; onPlayerJoin reads its result when admins join.
            this.updateChecker = new UpdateChecker(this, slug);
            this.updateChecker.checkAsync();
        }
    }

    @Override
    public void onDisable() {
        // The timer is paused before saveState, so the saved pause flag and elapsed values are
        // read after the pause.
        timer.pause();
        try { saveState(); } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Failed to save progress.yml", ex);
        }
        stopBarUpdater();
        if (bar != null) {
            bar.removeAll();
            Bukkit.removeBossBar(new NamespacedKey(this, "aic"));
        }
    }

    // ========================= Commands =========================
    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // Returning false lets Bukkit show the usage text; a permission failure returns true so
        // only the denial message appears.
        if (!cmd.getName().equalsIgnoreCase("aic")) return false;
        if (!s.hasPermission("allitems.admin")) { s.sendMessage(messages.format(Msg.NO_PERMISSION)); return true; }

        return commandHandler.handle(s, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("aic") && s.hasPermission("allitems.admin")) {
            return commandHandler.complete(args);
        }
        // Players without the permission get no suggestions at all.
        return List.of();
    }

    // ========================= Commandhandler =========================
    void startGame() {
        // A new order is built only when none exists, so start after stop continues the same order
        // and index.
        if (order.isEmpty()) {
            buildNewOrder();
            index = 0;
            // The timer is reset while running is still false; it is resumed just below once
            // running is set.
            timer.resetAll(false, hasCurrentTarget());
        }
        running = true;
        timer.resume(true, hasCurrentTarget());
        applyRunning();
        updateBar();
        saveState();
        broadcast(messages.format(Msg.BROADCAST_START));
    }

    /**
     * Stopping keeps order and index; only resetGame discards them.
     */
    void stopGame() {
        timer.pause();
        running = false;
        applyRunning();
        saveState();
    }

    void resetGame() {
        timer.pause();
        running = false;
        order.clear();
        index = 0;

        timer.resetAll(false, false);
        applyRunning();
        updateBar();
        // With progress.yml deleted, the next enable finds no file and applies the config's timer
        // defaults.
        deleteState();
    }

    // ========================= Bossbar/Order =========================
    private void applyRunning() {
        // The viewer list is rebuilt from scratch: emptied and hidden when stopped, refilled with
        // every online player when running.
        bar.setVisible(running);
        bar.removeAll();
        if (running) Bukkit.getOnlinePlayers().forEach(bar::addPlayer);
    }

    private void buildNewOrder() {
        order.clear();
        // Filtering happens before the shuffle; startGame then sets index to 0 for the new order.
        order.addAll(allItems);
        applyBlacklistAndRulesToOrder();
        Collections.shuffle(order, rnd);
    }

    /** filtert blacklist/rules sicher aus der Order und setzt index korrekt */
    private void applyBlacklistAndRulesToOrder() {
        // An empty order has no done items or target, so index is forced to 0.
        if (order.isEmpty()) {
            index = 0;
            return;
        }

        // The target before filtering is kept so the item timer restarts only when filtering
        // changes the target.
        Material previousTarget = index < order.size() ? order.get(index) : null;
        // Done items are collected by identity from the prefix; the min guards an index past the
        // end.
        Set<Material> doneBefore = new HashSet<>(order.subList(0, Math.min(index, order.size())));

        // Rule-based removal always runs; the blacklist pass is skipped when the set is empty.
        order.removeIf(this::isUnobtainableByRule);
        if (!blacklist.isEmpty()) {
            order.removeIf(blacklist::contains);
        }

        if (order.isEmpty()) {
            index = 0;
            // Everything was filtered out, so the item timer is reset with no target.
            timer.resetItem(running, hasCurrentTarget());
            return;
        }

        // Surviving done items keep their order and go first, pending ones follow, and index
        // becomes the surviving done count. Example: order [A,B,C,D] with index 2 (A and B done, C
        // current); blacklisting B and C gives survivingDone [A], pending [D], index 1 and target
        // D, and since C differs from D the item timer restarts.
        List<Material> survivingDone = new ArrayList<>();
        List<Material> pending = new ArrayList<>();
        for (Material m : order) {
            if (doneBefore.contains(m)) {
                survivingDone.add(m);
            } else {
                pending.add(m);
            }
        }
        order.clear();
        order.addAll(survivingDone);
        order.addAll(pending);

        index = survivingDone.size();
        if (index > order.size()) index = order.size();
        if (index < 0) index = 0;
        restartItemTimerIfTargetChanged(previousTarget);
    }

    /**
     * Exact names that are always excluded; matching by string means a listed name missing from
     * the server's Material enum simply never matches.
     */
    private static final Set<String> UNOBTAINABLE_NAMES = Set.of(
            "BEDROCK", "BARRIER", "LIGHT", "DEBUG_STICK",
            "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK",
            "STRUCTURE_BLOCK", "STRUCTURE_VOID", "JIGSAW",
            "END_PORTAL_FRAME", "END_GATEWAY", "REINFORCED_DEEPSLATE", "BUDDING_AMETHYST",
            "PETRIFIED_OAK_SLAB",
            "KNOWLEDGE_BOOK",
            "SPAWNER",
            "PLAYER_HEAD",
            "FROGSPAWN",
            "COMMAND_BLOCK_MINECART"
    );

    /**
     * Any material whose name ends with one of these is excluded, for example every "_SPAWN_EGG"
     * item.
     */
    private static final List<String> UNOBTAINABLE_SUFFIXES = List.of(
            "_SPAWN_EGG"
    );

    /**
     * Any material whose name starts with one of these is excluded, for example every "INFESTED_"
     * block.
     */
    private static final List<String> UNOBTAINABLE_PREFIXES = List.of(
            "INFESTED_"
    );

    /**
     * Returns true on the first match among exact names, suffixes and prefixes, checked in that
     * order.
     */
    private boolean isUnobtainableByRule(Material m) {
        String n = m.name();

        if (UNOBTAINABLE_NAMES.contains(n)) return true;
        for (String s : UNOBTAINABLE_SUFFIXES) if (n.endsWith(s)) return true;
        for (String p : UNOBTAINABLE_PREFIXES) if (n.startsWith(p)) return true;

        return false;
    }

    // ========================= Anzeige/Fortschritt =========================
    private int total() { return order.size(); }
    /**
     * Clamps index into 0..total so the display never shows a negative or overflowing count.
     */
    private int done() { return Math.max(0, Math.min(index, total())); }
    /**
     * False both when the order is empty and when every item is done; passed to the timer calls so
     * item time only counts while there is a target.
     */
    private boolean hasCurrentTarget() { return index < total(); }

    private void updateBar() {
        int d = done();
        int t = total();
        // Example: 30 done of 120 gives 0.25; an empty order shows 0 instead of dividing by zero.
        double progress = t == 0 ? 0.0 : (double) d / t;

        Material cur = (index < t) ? order.get(index) : null;
        String ziel = (cur == null) ? messages.format(Msg.BAR_TARGET_DONE) : pretty(cur);

        String titleTime;
        if (!timer.isEnabled()) {
            titleTime = messages.format(Msg.BOSSBAR_TIMER_OFF);
        } else {
            String totalTime = formatDuration(getTotalElapsedMillis());
            // Once finished there is no item to time, so a fixed placeholder is shown.
            String itemTime  = (cur == null) ? "--:--:--" : formatDuration(getItemElapsedMillis());
            if (timer.isPaused()) totalTime += messages.format(Msg.BOSSBAR_PAUSED_SUFFIX);
            titleTime = messages.format(Msg.BOSSBAR_TIMER_SEGMENT, totalTime, itemTime);
        }

        bar.setTitle(messages.format(Msg.BOSSBAR_TITLE, d, t, titleTime, ziel));
        // Clamped because Bukkit's setProgress rejects values outside 0.0..1.0.
        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
    }

    /**
     * Lowercases the enum name, turns underscores into spaces and uppercases the first letter
     * after each space: DIAMOND_SWORD becomes "Diamond Sword", MUSIC_DISC_11 becomes "Music Disc
     * 11".
     */
    private static String pretty(Material m) {
        String n = m.name().toLowerCase(Locale.ROOT).replace('_',' ');
        StringBuilder sb = new StringBuilder(n.length());
        boolean up = true;
        for (char c : n.toCharArray()) {
            if (up && Character.isLetter(c)) { sb.append(Character.toUpperCase(c)); up = false; }
            else sb.append(c);
            // The flag is set after the space is appended, so the next letter, even past digits,
            // is capitalised.
            if (c == ' ') up = true;
        }
        return sb.toString();
    }

    // ========================= Commands =========================
    void showTargetTo(CommandSender to) {
        // An empty order means the run was never started or was reset.
        if (order.isEmpty()) { to.sendMessage(messages.format(Msg.SHOW_NOT_RUNNING)); return; }
        if (index >= total()) { to.sendMessage(messages.format(Msg.SHOW_ALL_DONE)); return; }
        var cur = order.get(index);
        if (!timer.isEnabled()) {
            to.sendMessage(messages.format(Msg.CURRENT_TARGET_TIMER_OFF, cur, pretty(cur), done(), total()));
        } else {
            String totalTime = formatDuration(getTotalElapsedMillis());
            String itemTime  = formatDuration(getItemElapsedMillis());
            // Carries its own leading space so the message reads cleanly when it is empty.
            String state = timer.isPaused() ? (" " + messages.format(Msg.TIMER_STATE_PAUSED)) : "";
            to.sendMessage(messages.format(Msg.CURRENT_TARGET_TIMER_ON, cur, pretty(cur), done(), total(), totalTime, state, itemTime));
        }
    }

    /**
     * Moves the target to the end while index stays put, so the next item becomes the target:
     * [A,B,C] at index 1 becomes [A,C,B] with target C. With one item left the same item stays the
     * target.
     */
    void skipCurrent(CommandSender s) {
        if (order.isEmpty() || index >= total()) { s.sendMessage(messages.format(Msg.SKIP_NONE)); return; }
        var cur = order.remove(index);
        order.add(cur);
        s.sendMessage(messages.format(Msg.SKIP_DONE, cur));
        // The skipped item's time is discarded and timing restarts for the new target.
        timer.resetItem(running, hasCurrentTarget());
        updateBar();
        saveState();
    }

    void handleTimerCommand(CommandSender s, String[] args) {
        if (args.length < 2) { s.sendMessage(messages.format(Msg.TIMER_USAGE)); return; }
        String opt = args[1].toLowerCase(Locale.ROOT);

        // English and German words are accepted for each option; break only leaves the switch, so
        // refusals still run updateBar and saveState below.
        switch (opt) {
            case "on", "an" -> {
                if (timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_ON)); break; }
                timer.enable(running, hasCurrentTarget());
                s.sendMessage(messages.format(Msg.TIMER_ENABLED));
            }
            case "off", "aus" -> {
                if (!timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_OFF)); break; }
                timer.disable();
                s.sendMessage(messages.format(Msg.TIMER_DISABLED_CONF));
            }
            case "stop", "pause" -> {
                if (!timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_IS_DISABLED)); break; }
                if (timer.isPaused()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_PAUSED)); break; }
                timer.pause();
                s.sendMessage(messages.format(Msg.TIMER_PAUSED));
            }
            case "start", "resume" -> {
                if (!timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_NEED_ON)); break; }
                if (!timer.isPaused()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_RUNNING)); break; }
                timer.unpause(running, hasCurrentTarget());
                s.sendMessage(messages.format(Msg.TIMER_RESUMED));
            }
            case "reset" -> {
                // Reset works even while the timer is disabled.
                timer.resetAll(running, hasCurrentTarget());
                s.sendMessage(messages.format(Msg.TIMER_RESET_DONE));
            }
            // Only an unknown option returns before the bar update and save.
            default -> { s.sendMessage(messages.format(Msg.TIMER_UNKNOWN)); return; }
        }

        updateBar();
        saveState();
    }

    void performReload(CommandSender s) {
        // loadState overwrites running from the file, so the value from before the reload is
        // restored afterwards.
        boolean was = running;
        // Languages reload before reloadCore, which selects the language from the new config.
        messages.reloadLanguages();
        reloadCore();
        running = was;
        if (running) timer.resume(true, hasCurrentTarget());
        applyRunning();
        updateBar();
        saveState();
        s.sendMessage(messages.format(Msg.CMD_RELOAD));
    }

    // ========================= Offhand-Submit =========================
    // Spieler hält Ziel-Item in der Offhand, schleicht und rechtsklickt (bei Offhand-Event mit leerer Main-Hand) → Abgabe
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOffhandSubmit(PlayerInteractEvent e) {
        // Checks run cheapest first: game running, right click, hand rules, sneaking, a filled
        // offhand, an existing target.
        if (!running) return;
        if (!e.getAction().isRightClick()) return;

        var p = e.getPlayer();
        EquipmentSlot hand = e.getHand();

        // The off-hand event counts only with an empty main hand; main-hand events count as they
        // are; any other slot is ignored.
        if (hand == EquipmentSlot.OFF_HAND) {
            var main = p.getInventory().getItemInMainHand();
            if (!main.getType().isAir()) return;
        } else if (hand != EquipmentSlot.HAND) {
            return;
        }

        if (!p.isSneaking()) return;

        var off = p.getInventory().getItemInOffHand();
        if (off.getType().isAir()) return;

        if (index >= total()) return;
        // The clone is taken before the slot is cleared below and is the stack given back; a
        // hand-in only advances the index and never consumes the item.
        ItemStack submitted = off.clone();
        var cur = order.get(index);
        // A wrong item only shows a hint; the event is not cancelled and no tick is recorded.
        if (off.getType() != cur) {
            p.sendActionBar(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(
                    messages.format(Msg.ACTIONBAR_HINT, cur, pretty(cur))
            ));
            return;
        }

        // Dedupliziere: Bukkit kann bei einem Rechtsklick zwei Events (HAND + OFF_HAND) feuern. Wurde
        // im selben Tick schon abgegeben, blockieren wir hier.
        long currentTick = Bukkit.getCurrentTick();
        Long prevTick = lastSubmitTick.put(p.getUniqueId(), currentTick);
        // put returns the previous tick; an equal value means the second event of the same click.
        if (prevTick != null && prevTick == currentTick) return;

        // Item time is read before index++ and resetItem, so the message reports the time spent on
        // the item just handed in.
        long itemDuration = getItemElapsedMillis();

        // Event abbrechen und Offhand sofort leeren; das eingereichte Item wird über den
        // Entity-Scheduler nach dem Event-Dispatch zurückgegeben.
        e.setCancelled(true);
        p.getInventory().setItemInOffHand(null);
        // Whichever of the scheduled task and onPlayerQuit removes this entry first returns the
        // item; the other finds null and does nothing.
        pendingOffhand.put(p.getUniqueId(), submitted);
        SchedulerUtil.runForEntity(this, p, () -> {
            ItemStack pending = pendingOffhand.remove(p.getUniqueId());
            if (pending == null) return;
            if (!p.isOnline()) return;
            // Sicherstellen, dass der Slot nicht doch etwas bekommen hat (z.B. durch einen Plugin-Konflikt)
            ItemStack current = p.getInventory().getItemInOffHand();
            if (current != null && !current.getType().isAir()) {
                // Offhand ist voll — lege das eingereichte Item in den Hauptinventar oder droppe es.
                Map<Integer, ItemStack> leftover = p.getInventory().addItem(pending);
                leftover.values().forEach(stack -> p.getWorld().dropItemNaturally(p.getLocation(), stack));
            } else {
                p.getInventory().setItemInOffHand(pending);
            }
        });
        // done() in the message already counts this hand-in.
        index++;
        if (timer.isEnabled()) {
            p.sendMessage(messages.format(Msg.HANDIN_SUCCESS_WITH_TIME, cur, done(), total(), formatDuration(itemDuration)));
        } else {
            p.sendMessage(messages.format(Msg.HANDIN_SUCCESS_NO_TIME, cur, done(), total()));
        }
        timer.resetItem(running, hasCurrentTarget());
        updateBar();

        // Finishing broadcasts first and then stopGame, which saves; otherwise the save happens
        // directly.
        if (index >= total()) {
            broadcast(messages.format(Msg.BROADCAST_FINISH));
            stopGame();
        } else saveState();
    }

    @EventHandler public void onPlayerJoin(PlayerJoinEvent e) {
        // Joiners see the bar only during a running game.
        if (running) bar.addPlayer(e.getPlayer());

        // Update-Nachricht an Admins senden
        if (updateChecker != null && updateChecker.isUpdateAvailable() && e.getPlayer().hasPermission("allitems.admin")) {
            // The message is sent 40 ticks later, and only if the player is still online then.
            String current = getPluginMeta().getVersion();
            SchedulerUtil.runForEntityLater(this, e.getPlayer(), () -> {
                if (e.getPlayer().isOnline()) {
                    e.getPlayer().sendMessage(messages.format(Msg.UPDATE_AVAILABLE,
                            updateChecker.getLatestVersion(), current));
                    if (updateChecker.getDownloadUrl() != null) {
                        e.getPlayer().sendMessage(messages.format(Msg.UPDATE_DOWNLOAD,
                                updateChecker.getDownloadUrl()));
                    }
                }
            }, 40L);
        }
    }

    @EventHandler public void onPlayerQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Both per-player maps are cleared on quit so they do not keep entries for players who
        // left.
        lastSubmitTick.remove(id);
        ItemStack pending = pendingOffhand.remove(id);
        if (pending != null) {
            // Spieler hat gequittet, bevor die geplante Rückgabe lief — wir geben das Item
            // jetzt zurück, damit es nicht verloren geht.
            ItemStack current = e.getPlayer().getInventory().getItemInOffHand();
            if (current != null && !current.getType().isAir()) {
                Map<Integer, ItemStack> leftover = e.getPlayer().getInventory().addItem(pending);
                leftover.values().forEach(stack -> e.getPlayer().getWorld().dropItemNaturally(e.getPlayer().getLocation(), stack));
            } else {
                e.getPlayer().getInventory().setItemInOffHand(pending);
            }
        }
    }

    // ========================= Persistenz =========================
    private void setupProgressFile() {
        // A failed mkdirs is only logged; loading or saving the file fails later.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Failed to create plugin folder: " + getDataFolder());
        }
        progressFile = new File(getDataFolder(), "progress.yml");
        // A fresh configuration each time, so with no file the state is empty; a parse failure
        // becomes a RuntimeException for the caller.
        progressCfg  = new YamlConfiguration();
        if (progressFile.exists()) {
            try { progressCfg.load(progressFile); }
            catch (IOException | InvalidConfigurationException e) {
                throw new RuntimeException("Failed to load progress.yml", e);
            }
        }
    }

    private boolean loadState() {
        if (progressFile == null || !progressFile.exists()) return false;

        List<String> saved     = progressCfg.getStringList("order");
        int savedIndex         = progressCfg.getInt("index", 0);
        boolean savedRunning   = progressCfg.getBoolean("running", false);

        long savedTotalMs      = progressCfg.getLong("timers.totalElapsedMs", 0L);
        long savedItemMs       = progressCfg.getLong("timers.itemElapsedMs", 0L);
        boolean savedTimersEnabled = progressCfg.getBoolean("timers.enabled", false);
        // A missing pause key counts as paused.
        boolean savedTimerPaused   = progressCfg.getBoolean("timers.paused", true);

        order.clear();
        int dropped = 0;
        for (String s : saved) {
            try {
                // Unknown names throw IllegalArgumentException; known names that are no longer
                // items are rejected by allItems. Both are dropped and counted.
                Material m = Material.valueOf(s);
                if (allItems.contains(m)) order.add(m);
                else { dropped++; getLogger().warning("Material no longer valid as item: " + s); }
            } catch (IllegalArgumentException ignored) {
                dropped++; getLogger().warning("Ignoring unknown material in progress.yml: " + s);
            }
        }
        if (dropped > 0) {
            getLogger().warning(dropped + " material(s) removed from progress.yml — list adjusted.");
        }

        // Clamped to the filtered list: a saved index 50 with only 40 valid entries gives 40, the
        // finished state. Dropped entries shift positions, so the target may differ from the saved
        // one.
        index = Math.max(0, Math.min(savedIndex, order.size()));
        running = savedRunning;

        boolean hasTarget = hasCurrentTarget();
        // Without a target the saved item time is discarded.
        timer.setFromPersistence(savedTotalMs, hasTarget ? savedItemMs : 0L,
                savedTimersEnabled, savedTimerPaused, running, hasTarget);
        return true;
    }

    private void saveState() {
        // Sets the file up on demand; a corrupt file makes this throw.
        if (progressFile == null) setupProgressFile();
        // Enum names are stored so loadState can parse them back with Material.valueOf.
        List<String> names = order.stream().map(Enum::name).collect(Collectors.toList());
        progressCfg.set("order", names);
        progressCfg.set("index", index);
        progressCfg.set("running", running);

        progressCfg.set("timers.totalElapsedMs", getTotalElapsedMillis());
        progressCfg.set("timers.itemElapsedMs", getItemElapsedMillis());
        progressCfg.set("timers.enabled", timer.isEnabled());
        progressCfg.set("timers.paused", timer.isPaused());
        try {
            progressCfg.save(progressFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Failed to save progress.yml", e);
        }
    }

    private void deleteState() {
        if (progressFile != null && progressFile.exists()) {
            if (!progressFile.delete()) getLogger().warning("Failed to delete progress.yml.");
        }
        // The empty configuration has no timer keys, so reloadCore's unsaved-time calculation
        // treats the saved values as 0.
        this.progressCfg = new YamlConfiguration();
    }

    // ========================= Config =========================
    private void mergeDefaults() {
        // Reads the config.yml bundled in the plugin jar; try-with-resources closes the stream.
        try (InputStream defaultStream = getResource("config.yml")) {
            if (defaultStream == null) {
                getLogger().warning("Default config.yml not found in JAR — cannot merge new keys.");
                return;
            }
            try (var reader = new java.io.InputStreamReader(defaultStream, StandardCharsets.UTF_8)) {
                var defaults = YamlConfiguration.loadConfiguration(reader);
                getConfig().setDefaults(defaults);
                // copyDefaults plus saveConfig writes keys missing from the file while keeping the
                // values the user set.
                getConfig().options().copyDefaults(true);
                saveConfig();
            }
        } catch (IOException ex) {
            getLogger().log(Level.WARNING, "Failed to merge default config keys", ex);
        }
    }

    private void loadBlacklistFromConfig() {
        // Names are uppercased, so "diamond" matches DIAMOND; unknown names are logged and
        // skipped.
        List<String> list = getConfig().getStringList("blacklist");
        Set<Material> result = new HashSet<>();
        for (String s : list) {
            try {
                result.add(Material.valueOf(s.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Unknown material in blacklist: " + s);
            }
        }
        this.blacklist = result;
        getLogger().info("Blacklist loaded: " + blacklist.size() + " items");
    }

    private void loadLanguageFromConfig() {
        // Falls back to "de" when the key is missing.
        String langCode = getConfig().getString("language", "de");
        Lang selected = Lang.fromCode(langCode);
        messages.setLanguage(selected);
        getLogger().info("Language set to: " + selected.getDisplayName());
    }

    private void reloadCore() {
        // progressCfg holds the timers as last saved or loaded; the time counted since then is
        // added back after loading, so a reload loses none of it.
        long unsavedTotal = getTotalElapsedMillis() - progressCfg.getLong("timers.totalElapsedMs", 0L);
        // Example: progressCfg holds a total of 60000 ms and the live timer shows 75000 ms, so
        // 15000 ms is added back after loading.
        long unsavedItem = getItemElapsedMillis() - progressCfg.getLong("timers.itemElapsedMs", 0L);
        reloadConfig();
        loadBlacklistFromConfig();
        loadLanguageFromConfig();
        setupProgressFile();
        boolean loaded = loadState();
        if (!loaded) {
            // Use config defaults for a fresh state
            applyTimerDefaultsFromConfig();
        } else {
            // Unsaved item time is restored only while a target exists.
            timer.add(unsavedTotal, hasCurrentTarget() ? unsavedItem : 0L);
        }
        // Filtering runs after loading so a changed blacklist applies to the reloaded order.
        applyBlacklistAndRulesToOrder();
    }

    private void applyTimerDefaultsFromConfig() {
        boolean defaultEnabled = getConfig().getBoolean("timers.enabled", false);
        // Only used when no progress.yml exists, so saved timer settings take precedence over
        // config.
        timer.setDefaults(defaultEnabled, running, hasCurrentTarget());
    }

    private void startBarUpdater() {
        if (barUpdateTask != null) return;
        // Runs every 20 ticks after a 20-tick delay and redraws only while time visibly advances;
        // every other change calls updateBar directly.
        barUpdateTask = SchedulerUtil.runGlobalTimer(this, () -> {
            if (running && timer.isEnabled() && !timer.isPaused()) {
                updateBar();
            }
        }, 20L, 20L);
    }

    private void stopBarUpdater() {
        if (barUpdateTask != null) {
            barUpdateTask.cancel();
            barUpdateTask = null;
        }
    }

    private void restartItemTimerIfTargetChanged(Material previousTarget) {
        Material current = hasCurrentTarget() ? order.get(index) : null;
        // Objects.equals treats two null targets as equal, so finishing twice does not reset the
        // timer.
        if (!java.util.Objects.equals(previousTarget, current)) {
            timer.resetItem(running, hasCurrentTarget());
        }
    }

    // ========================= Helpers =========================
    private long getTotalElapsedMillis() {
        return timer.totalElapsed(running);
    }

    private long getItemElapsedMillis() {
        return timer.itemElapsed(running, hasCurrentTarget());
    }

    /**
     * Converts a section-sign legacy string into an Adventure component and sends it through the
     * server as an audience.
     */
    void broadcast(String legacyMessage) {
        Bukkit.getServer().sendMessage(
                net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(legacyMessage)
        );
    }

    /**
     * Truncates to whole seconds and never wraps hours: 3725400 ms gives 3725 s, shown as
     * "01:02:05", and 100 hours shows "100:00:00".
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long hrs = seconds / 3600L;
        long mins = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        return String.format("%02d:%02d:%02d", hrs, mins, secs);
    }
}
