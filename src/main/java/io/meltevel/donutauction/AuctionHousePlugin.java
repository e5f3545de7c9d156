/*
 * Starts the auction house. onEnable first requires a Vault economy. It then loads the open
 * listings from the database into memory and builds the rules, fees, log, events, market,
 * notifier, service and menu in the order each needs the others, before registering the public API
 * and the listeners. A repeating timer drives AuctionService.tick. onCommand routes /ah to the
 * menu or to the service, join events go to the notifier, and quit events clear per-player caches
 * in the market and the rules.
 */
package io.meltevel.donutauction;

import io.meltevel.donutauction.api.DonutAuctionApi;
import io.meltevel.donutauction.gui.GuiManager;
import io.meltevel.donutauction.model.HistoryView;
import io.meltevel.donutauction.model.ListingType;
import io.meltevel.donutauction.service.ApiProvider;
import io.meltevel.donutauction.service.AuctionEvents;
import io.meltevel.donutauction.service.AuctionManager;
import io.meltevel.donutauction.service.AuctionService;
import io.meltevel.donutauction.service.FeeCalculator;
import io.meltevel.donutauction.service.ItemRules;
import io.meltevel.donutauction.service.MarketService;
import io.meltevel.donutauction.service.Notifier;
import io.meltevel.donutauction.service.TransactionLog;
import io.meltevel.donutauction.storage.AuctionRepository;
import io.meltevel.donutauction.util.MessageUtil;
import io.meltevel.donutauction.util.SchedulerAdapter;

import java.io.File;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** The start: creates every part, handles /ah and hears players join and quit. */
public final class AuctionHousePlugin extends JavaPlugin implements Listener {

    private MessageUtil messages;
    private SchedulerAdapter scheduler;
    private AuctionRepository repository;
    private TransactionLog transactionLog;
    private ItemRules rules;
    private MarketService market;
    private Notifier notifier;
    private AuctionService service;
    private GuiManager gui;
    /**
     * Assigned only at the very end of onEnable, so a non-null value means every part was built;
     * onDisable depends on this to know whether there is anything to shut down.
     */
    private BukkitTask tick;

    public MessageUtil messages() {
        return messages;
    }

    public SchedulerAdapter schedulerAdapter() {
        return scheduler;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveResource("messages.yml", false);
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        // Returning here leaves every field null, including tick, so the later onDisable skips the
        // log and repository shutdown.
        if (economy == null) {
            getLogger().severe("No Vault economy was found; the auction house needs one and is disabled.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        repository = new AuctionRepository(new File(getDataFolder(), "auctions.db"));
        messages = new MessageUtil(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml")));
        scheduler = new SchedulerAdapter(this);
        AuctionManager manager = new AuctionManager();
        // join blocks startup until the stored rows are read, so the manager already holds them
        // before the menu, the API or the first tick can read it.
        manager.replaceAll(repository.loadOpen().join());
        rules = new ItemRules(this::getConfig);
        FeeCalculator fees = new FeeCalculator(this::getConfig);
        transactionLog = new TransactionLog(new File(getDataFolder(), "logs").toPath(),
                () -> getConfig().getBoolean("logging.transactions", true), getLogger());
        AuctionEvents events = new AuctionEvents(scheduler::runAsync, getLogger());
        market = new MarketService(repository, manager, this::getConfig, getLogger());
        notifier = new Notifier(this, repository, manager, economy::format);
        service = new AuctionService(this, repository, manager, economy, rules, fees, events, market, notifier,
                transactionLog);
        // The notifier is constructed before the service exists, so its collect callback can only
        // be supplied here, once the service is built.
        notifier.setCollector(service::collect);
        gui = new GuiManager(this, manager, service, market);
        Bukkit.getServicesManager().register(DonutAuctionApi.class, new ApiProvider(service, manager, gui, scheduler),
                this, ServicePriority.Normal);
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getPluginManager().registerEvents(gui, this);
        // Started last, after every listener and the API are in place, so the first tick sees a
        // fully built service.
        tick = scheduler.runTimer(service::tick, 20L);
    }

    @Override
    public void onDisable() {
        // tick is null when onEnable returned early for lack of an economy, and in that case
        // transactionLog and repository were never created.
        if (tick != null) {
            tick.cancel();
            transactionLog.shutdown();
            repository.close();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can use /ah; returning false lets Bukkit answer other senders with the
        // command's usage.
        if (!(sender instanceof Player player)) {
            return false;
        }
        // Lowercased with Locale.ROOT so that "SELL" and "sell" match alike under any server
        // locale.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (action.isEmpty()) {
            gui.openAuctionHouse(player);
        } else if (action.equals("sell") && args.length > 1 && args[1].matches("\\d+(\\.\\d+)?")) {
            service.sell(player, Double.parseDouble(args[1]), ListingType.parse(args.length > 2 ? args[2] : null));
        } else if (action.equals("collect")) {
            service.collect(player);
        } else if (action.equals("history")) {
            // Any second word other than "bought", or none at all, shows the sold view.
            service.history(player, args.length > 1 && args[1].equalsIgnoreCase("bought") ? HistoryView.BOUGHT : HistoryView.SOLD);
        } else {
            messages.sendFormatted(player, "command.usage", "&e/%label% [sell <price> [bin|bid] | collect | history [sold|bought]]",
                    "label", label);
        }
        // True even after the usage message, so Bukkit does not also print its own usage text.
        return true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        notifier.join(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the per-player data the market and the rules keep for a player who has left.
        market.forget(event.getPlayer().getUniqueId());
        rules.forget(event.getPlayer().getUniqueId());
    }
}
