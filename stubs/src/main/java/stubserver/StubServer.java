// Stand-in for the Paper server: loads the plug-in jars in plugins/, runs 20 ticks a second on one
// thread, prints every message that reaches the console or a player, and takes console lines from
// standard input until it ends. The README lists the console commands.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubServer implements Server, World, PluginManager, BukkitScheduler, AsyncScheduler,
        GlobalRegionScheduler {
    public static final String MINECRAFT_VERSION = "1.21.4";
    private static final Logger LOG = Logger.getLogger("Server");
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final File folder;
    private final PrintStream out;
    private final CommandSender console = new Console();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<EventMethod> handlers = new ArrayList<>();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Bar> bars = new LinkedHashMap<>();
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int tick;
    private volatile boolean running = true;

    /** A server in the folder that holds plugins/; all output goes to out. */
    public StubServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (java.util.logging.Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord r) {
                StringWriter trace = new StringWriter();
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(trace));
                print("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : "\n" + trace.toString().stripTrailing()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("."), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException e) {
                // Input that can't be read ends like input that ends.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        server.start();
        reader.start();
        while (server.running) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; server.running && (line = lines.poll()) != null; ) server.dispatch(line);
            if (server.running) server.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Loads and enables every jar in plugins/. */
    public void start() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars go in the order listFiles gives, not sorted by depend or softdepend as Paper does,
        // and each is enabled before the next loads, where Paper loads all of them first.
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                enable(jar);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        LOG.info("Done; " + plugins.size() + " plug-in(s) enabled");
    }

    private void enable(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration yml = new YamlConfiguration();
        try (Reader in = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            yml.load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml.getString("name"), yml.getString("version"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()), loader);
        if (yml.get("commands") instanceof Map<?, ?> map) {
            // Only the names under commands are mapped; aliases from plugin.yml, which Paper also
            // registers, reach no plug-in.
            map.keySet().forEach(name -> commands.put(name.toString(), plugin));
        }
        plugins.add(plugin);
        LOG.info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
    }

    /** Disables the plug-ins and ends the main loop. */
    public void stop() {
        if (!running) return;
        running = false;
        print("Stopping the server");
        // Plug-ins are disabled in load order, where Paper goes in reverse, and their listeners
        // and tasks stay in place.
        plugins.forEach(p -> p.setEnabled(false));
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one console line; the README lists them. */
    public void dispatch(String line) {
        if (line.isBlank()) return;
        String[] a = line.trim().split(" +");
        String[] rest = line.split(" ", 3);
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 && a[2].equals("op"));
                case "quit" -> quit(player(a[1]));
                case "sudo" -> command(player(a[1]), rest[2]);
                case "complete" -> print("Completions: " + complete(a[1].equals("console") ? console : player(a[1]), rest[2]));
                case "item" -> player(a[1]).hold(slot(a[2]), new ItemStack(Material.valueOf(a[3].toUpperCase(Locale.ROOT)), 1));
                case "sneak" -> player(a[1]).sneaking = Boolean.parseBoolean(a[2]);
                // Nothing reads the event afterwards, so a cancelled click changes nothing here,
                // while Paper would stop the item use.
                case "click" -> call(new PlayerInteractEvent(player(a[1]), Action.RIGHT_CLICK_AIR, slot(a[2])));
                case "inv" -> print(player(a[1]).toString());
                case "bar" -> bars.values().forEach(b -> print(b.toString()));
                case "stop" -> stop();
                default -> command(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("Cannot run '" + line + "': " + e);
        }
    }

    /** One game tick: runs the tasks that are due. */
    public void tick() {
        tick++;
        for (Task task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= tick) {
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
                try {
                    task.body.accept(task);
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Task failed", e);
                }
            }
        }
    }

    private synchronized void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    private StubPlayer player(String name) {
        StubPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static EquipmentSlot slot(String hand) {
        return switch (hand) {
            case "hand" -> EquipmentSlot.HAND;
            case "offhand" -> EquipmentSlot.OFF_HAND;
            default -> throw new IllegalArgumentException("hand or offhand, not " + hand);
        };
    }

    private void join(String name, boolean op) {
        StubPlayer p = players.computeIfAbsent(name, StubPlayer::new);
        p.op = op;
        p.online = true;
        print(name + " joined the game");
        call(new PlayerJoinEvent(p));
    }

    private void quit(StubPlayer p) {
        call(new PlayerQuitEvent(p));
        p.online = false;
        bars.values().forEach(b -> b.players.remove(p));
        tasks.removeIf(t -> {
            if (t.owner != p) return false;
            if (t.retired != null) t.retired.run();
            return true;
        });
        print(p.name + " left the game");
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin plugin = commands.get(label);
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        try {
            // The result is dropped and no permission from plugin.yml is tested; Paper checks the
            // permission first and sends the usage text when onCommand gives false.
            plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + plugin.getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin plugin = commands.get(label);
        if (plugin == null || words.length < 2) return List.of();
        List<String> result = plugin.onTabComplete(sender, new Command(label), label,
                Arrays.copyOfRange(words, 1, words.length));
        // Paper offers the online player names when onTabComplete gives null; here that gives no
        // completions.
        return result == null ? List.of() : result;
    }

    private void call(Event event) {
        for (EventMethod h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in argument is ignored, so a disabled plug-in can register without the
        // exception Paper throws. Only public methods are found, while Bukkit also takes the
        // class's own non-public @EventHandler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1) handlers.add(new EventMethod(listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    public int getCurrentTick() { return tick; }

    public KeyedBossBar createBossBar(NamespacedKey key, String title) {
        Bar bar = new Bar(key, title);
        bars.put(key, bar);
        return bar;
    }

    public boolean removeBossBar(NamespacedKey key) { return bars.remove(key) != null; }

    @Override
    public void sendMessage(Component message) {
        console.sendMessage(message);
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
    }

    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        // No item entity is spawned; the drop is only printed.
        print("Dropped " + item + " on the ground");
    }

    private Task schedule(Consumer<ScheduledTask> body, StubPlayer owner, Runnable retired, long delay, long period) {
        // A delay below 1 is raised to 1 here, and runAtFixedRate with a period below 1 runs once,
        // where Paper's schedulers throw for such values.
        Task task = new Task(body, owner, retired, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // No check is made that the plug-in is enabled; Bukkit's scheduler throws for a task from
        // a disabled plug-in.
        return schedule(t -> task.run(), null, null, 1, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(task, null, null, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task handle = new Task(task, null, null, 0, 0);
        async.execute(() -> {
            if (!handle.cancelled) task.accept(handle);
        });
        return handle;
    }

    private record EventMethod(Listener listener, Method method, EventHandler info) {
    }

    private static final class Task implements ScheduledTask, BukkitTask {
        private final Consumer<ScheduledTask> body;
        private final StubPlayer owner;
        private final Runnable retired;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Consumer<ScheduledTask> body, StubPlayer owner, Runnable retired, long due, long period) {
            this.body = body;
            this.owner = owner;
            this.retired = retired;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) { print(message); }

        @Override
        public void sendMessage(Component message) { print(LEGACY.serialize(message)); }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    }

    /** A player, its inventory and its task queue; only ops hold permissions. */
    private final class StubPlayer implements Player, PlayerInventory, EntityScheduler {
        private final String name;
        private final UUID id;
        private boolean op;
        private boolean online;
        private boolean sneaking;
        private ItemStack mainHand = new ItemStack(Material.AIR, 1);
        private ItemStack offHand = mainHand;
        private final ItemStack[] storage = new ItemStack[36];

        StubPlayer(String name) {
            this.name = name;
            // The ID is hashed from the name alone, so it matches neither a Mojang account UUID
            // nor Paper's offline one, which hashes "OfflinePlayer:" and the name.
            this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        void hold(EquipmentSlot slot, ItemStack item) {
            if (slot == EquipmentSlot.HAND) setItemInMainHand(item);
            else setItemInOffHand(item);
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        /**
         * A non-op holds no permission here, not even one whose plugin.yml default is true, which
         * Paper grants to everyone.
         */
        @Override public boolean hasPermission(String permission) { return op; }
        @Override public boolean isOnline() { return online; }
        @Override public boolean isSneaking() { return sneaking; }
        @Override public World getWorld() { return StubServer.this; }
        /**
         * Every player stands at 0, 64, 0 in the one world.
         */
        @Override public Location getLocation() { return new Location(StubServer.this, 0, 64, 0); }
        @Override public EntityScheduler getScheduler() { return this; }
        @Override public PlayerInventory getInventory() { return this; }
        @Override public ItemStack getItemInMainHand() { return mainHand; }
        @Override public ItemStack getItemInOffHand() { return offHand; }

        @Override
        public void setItemInMainHand(ItemStack item) {
            mainHand = item == null ? new ItemStack(Material.AIR, 1) : item;
        }

        @Override
        public void setItemInOffHand(ItemStack item) {
            offHand = item == null ? new ItemStack(Material.AIR, 1) : item;
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                // Each item takes a whole empty slot; unlike Paper, nothing stacks onto a slot of
                // the same material or is split by stack size.
                int free = Arrays.asList(storage).indexOf(null);
                if (free < 0) left.put(i, items[i]);
                else storage[free] = items[i];
            }
            return left;
        }

        @Override
        public void sendMessage(String message) { print("[" + name + "] " + message); }

        @Override
        public void sendMessage(Component message) { sendMessage(LEGACY.serialize(message)); }

        @Override
        public void sendActionBar(Component message) { print("[" + name + " action bar] " + LEGACY.serialize(message)); }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            return online ? schedule(task, this, retired, delayTicks, 0) : null;
        }

        @Override
        public String toString() {
            return name + ": hand " + mainHand + ", off hand " + offHand + ", inventory "
                    + Arrays.stream(storage).filter(Objects::nonNull).toList();
        }
    }

    private static final class Bar implements KeyedBossBar {
        private final NamespacedKey key;
        private final Set<Player> players = new LinkedHashSet<>();
        private String title;
        private double progress = 1.0;
        private boolean visible = true;

        Bar(NamespacedKey key, String title) {
            this.key = key;
            this.title = title;
        }

        @Override public void setTitle(String title) { this.title = title; }
        /**
         * setProgress takes any value here, where Bukkit's boss bar throws for progress outside 0
         * to 1.
         */
        @Override public void setProgress(double progress) { this.progress = progress; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public void addPlayer(Player player) { players.add(player); }
        @Override public void removeAll() { players.clear(); }

        @Override
        public String toString() {
            return "Bar " + key.key() + ": " + title + " | progress " + String.format(Locale.ROOT, "%.2f", progress)
                    + " | " + (visible ? "visible" : "hidden") + " | viewers "
                    + players.stream().map(Player::getName).toList();
        }
    }
}
