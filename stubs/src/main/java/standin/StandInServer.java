// Stand-in server: not Paper, only its part that the plugin needs. It loads the plugin through plugin.yml,
// runs its main thread as a scheduler of 50 ms ticks, keeps players, listeners, services and a Vault
// economy in memory, and takes console lines (README) from standard input or from tests.
package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.*;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

public final class StandInServer implements PluginManager, ServicesManager, BukkitScheduler {

    private final File folder;
    private final PrintStream out;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> commands = new HashSet<>();
    private final StandInEconomy economy = new StandInEconomy();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private volatile Thread mainThread;
    private Plugin plugin;
    private boolean enabled;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        register(Economy.class, economy, null, ServicePriority.Normal);
        call(() -> mainThread = Thread.currentThread());
        call(this::load);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    public List<String> printed() {
        return printed;
    }

    void print(String line) {
        printed.add(line);
        out.println(line);
    }

    private void load() {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        commands.addAll(description.getConfigurationSection("commands").getKeys(false));
        try {
            plugin = (Plugin) Class.forName(description.getString("main", null)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the plugin", exception);
        }
        enabled = true;
        plugin.onEnable();
        print("[Server] " + plugin.getName() + (enabled ? " enabled" : " is disabled"));
    }

    /** Runs a console line on the main thread; wait sleeps on the caller's. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } else if (!line.isBlank()) {
                call(() -> handle(words));
            }
        } catch (Exception exception) {
            print("[Server] Cannot run '" + line + "': " + exception);
        }
    }

    private void handle(String[] words) {
        String name = words[1].startsWith("/") ? words[0] : words[1];
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(
                this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
        switch (words[0]) {
            case "join" -> join(player);
            case "quit" -> {
                player.online = false;
                callEvent(new PlayerQuitEvent(player));
            }
            case "give" -> give(player, words);
            case "money" -> economy.set(name, Double.parseDouble(words[2]));
            case "perm" -> player.permissions.add(words[2]);
            case "world" -> player.world = words[2];
            case "gamemode" -> player.gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
            // Only fires the event: no item ever moves, so cancelling it changes nothing, unlike a
            // cancelled click in Paper.
            case "click" -> callEvent(new InventoryClickEvent(player, player.open, Integer.parseInt(words[2]),
                    words.length > 3 && words[3].equalsIgnoreCase("shift")));
            case "menu" -> show(player, player.open);
            case "inv" -> {
                show(player, player.inventory);
                print("[" + name + "] balance " + economy.format(economy.balance(name)));
            }
            default -> {
                String label = words[1].substring(1).toLowerCase(Locale.ROOT);
                join(player);
                if (!commands.contains(label) || !enabled) {
                    print("[Server] Unknown command: " + label);
                } else {
                    // The return value is ignored and plugin.yml permissions are not checked,
                    // where Paper checks them and sends the usage text on false.
                    plugin.onCommand(player, new Command(label) { }, label, Arrays.copyOfRange(words, 2, words.length));
                }
            }
        }
    }

    private void join(StandInPlayer player) {
        if (!player.online) {
            player.online = true;
            callEvent(new PlayerJoinEvent(player));
        }
    }

    private void give(StandInPlayer player, String[] words) {
        ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                words.length > 3 ? Integer.parseInt(words[3]) : 1);
        if (words.length > 4) {
            ItemMeta meta = item.getItemMeta();
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(
                    String.join(" ", Arrays.copyOfRange(words, 4, words.length))));
            item.setItemMeta(meta);
        }
        player.inventory.addItem(item);
    }

    private void show(StandInPlayer player, StandInInventory inventory) {
        for (int slot = 0; inventory != null && slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                StringBuilder line = new StringBuilder("[" + player.getName() + "] " + slot + ": " + item.getType()
                        + " x" + item.getAmount() + (meta.hasDisplayName() ? " '" + StandInPlayer.PLAIN.serialize(meta.displayName()) + "'" : ""));
                meta.lore().forEach(lore -> line.append(" | ").append(StandInPlayer.PLAIN.serialize(lore)));
                print(line.toString());
            }
        }
    }

    /** Runs the action on the main thread and waits for it. */
    public void call(Runnable action) {
        if (isPrimaryThread()) {
            action.run();
        } else {
            try {
                main.submit(action).get();
            } catch (InterruptedException | ExecutionException failure) {
                throw new IllegalStateException(failure.getCause());
            }
        }
    }

    public void stop() {
        if (!main.isShutdown()) {
            call(() -> {
                if (enabled) {
                    disablePlugin(plugin);
                }
            });
            main.shutdownNow();
        }
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Player getPlayer(UUID id) {
        OfflinePlayer player = getOfflinePlayer(id);
        return player.isOnline() ? (Player) player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id))
                .findFirst().orElseGet(() -> new StandInPlayer(this, null, id));
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Any size is accepted, where Paper throws unless it is a multiple of 9.
        return new StandInInventory(owner, size, title);
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owner is ignored and listeners stay registered after the plugin is disabled, unlike
        // Paper.
        listeners.add(listener);
    }

    /** A failing listener is reported. */
    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order with no priorities or ignoreCancelled, and only
        // public methods are found; Paper sorts by priority and also finds private handlers.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException failure) {
                        print("[Server] Could not pass " + event.getClass().getSimpleName() + ": " + failure.getCause());
                    }
                }
            }
        }
    }

    @Override
    public void disablePlugin(Plugin disabled) {
        // Only marks the plugin disabled and calls onDisable; Paper also cancels its tasks and
        // unregisters its listeners and services.
        enabled = false;
        disabled.onDisable();
        print("[Server] " + disabled.getName() + " disabled");
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
        // Owner and priority are ignored, so a later provider replaces the earlier one, where
        // Paper keeps both and load returns the highest priority.
        services.put(service, provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }

    /** A repeating task that fails keeps its schedule. */
    private Runnable reported(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException failure) {
                failure.printStackTrace(out);
            }
        };
    }

    private static BukkitTask handle(Future<?> future) {
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        // A tick is a fixed 50 ms of wall time here, so a delay of 20 waits 1000 ms; Paper's ticks
        // stretch when the server lags.
        return handle(main.schedule(reported(task), Math.max(1L, delay) * 50L, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return handle(main.scheduleAtFixedRate(reported(task), Math.max(1L, delay) * 50L,
                Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        return handle(async.submit(reported(task)));
    }
}
