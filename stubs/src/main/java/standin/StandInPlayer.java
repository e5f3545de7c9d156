// Stand-in server: a player, online or not; what the plugin sends them is printed as "[name] text".
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;

public final class StandInPlayer implements Player {

    static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Set<String> permissions = ConcurrentHashMap.newKeySet();
    final StandInInventory inventory = new StandInInventory(null, 36, null);
    volatile boolean online;
    volatile String world = "world";
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile StandInInventory open;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    private void show(String text) {
        server.print("[" + name + "] " + text);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String node) {
        // Only nodes added by the perm console line count; Paper also grants operator and default
        // permissions.
        return permissions.contains(node);
    }

    @Override
    public World getWorld() {
        return () -> world;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        open = (StandInInventory) inventory;
        show("opened " + PLAIN.serialize(open.title));
        return () -> inventory;
    }

    @Override
    public void sendMessage(Component message) {
        // The message goes to the server output as plain text, dropping its colours, where Paper
        // sends it to the client.
        show(PLAIN.serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + PLAIN.serialize(title.title()) + " / " + PLAIN.serialize(title.subtitle()));
    }

    @Override
    public void playSound(Sound sound) {
        show("sound: " + sound.name().asString());
    }
}
