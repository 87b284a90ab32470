package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, which no registry here serves; it is not the proxy. It loads
 * every plugin jar in plugins/ with the API's own PluginManager and plays the clients from console
 * lines (see the README): a registered command runs as the console, and join, chat, quit and end
 * play a client joining through a server address, chatting, quitting, and the proxy stopping.
 * Members that no plugin here calls throw UnsupportedOperationException.
 */
public class StandInProxy extends ProxyServer {
    //Console logger, created first: the PluginManager takes it
    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    //Online players by name
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    //The console has every permission
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null, null);
    //One listener on the proxy's default port
    private final ListenerInfo listener = new ListenerInfo(new InetSocketAddress(25577), "Stand-in proxy", 1, 60,
            Collections.<String>emptyList(), false, Collections.<String, String>emptyMap(), "GLOBAL_PING", true, false, 25577, false);
    private final ProxyConfig config = stand(ProxyConfig.class, (self, method, args) -> {
        switch (method.getName()) {
            case "getListeners": return Collections.singletonList(listener);
            // Online mode is always off here, while BungeeCord reads online_mode from its
            // config.yml, where it defaults to true.
            case "isOnlineMode": case "isLogCommands": return false;
            default: throw new UnsupportedOperationException(method.getName());
        }
    });

    public StandInProxy() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();
            @Override
            public void publish(LogRecord record) {
                StringWriter line = new StringWriter();
                line.write("[" + record.getLevel() + "] " + ChatColor.stripColor(formatter.formatMessage(record)));
                if (record.getThrown() != null) {
                    line.write(System.lineSeparator());
                    record.getThrown().printStackTrace(new PrintWriter(line));
                }
                System.out.println(line.toString().trim());
            }
            @Override
            public void flush() {}
            @Override
            public void close() {}
        });
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.getPluginsFolder().mkdirs();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            try {
                proxy.console(line.trim());
            }
            catch (Exception ex) {
                proxy.logger.log(Level.SEVERE, "Error running console line " + line, ex);
            }
        }
        proxy.stop();
    }

    //Runs one console line
    private void console(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "":
                return;
            case "join":
                if (words.length < 3 || words[2].lastIndexOf(':') < 1) {
                    System.out.println("Usage: join <name> <host>:<port> [permission ...]");
                    return;
                }
                join(words[1], words[2], new HashSet<>(Arrays.asList(words).subList(3, words.length)));
                return;
            case "chat":
                String[] chat = line.split(" +", 3);
                ProxiedPlayer chatting = chat.length < 3 ? null : players.get(chat[1]);
                if (chatting == null) {
                    System.out.println("Usage: chat <online player> <text>");
                }
                else if (!chat[2].startsWith("/")) {
                    System.out.println("<" + chat[1] + "> " + chat[2]);
                }
                else if (!pluginManager.dispatchCommand(chatting, chat[2].substring(1))) {
                    chatting.sendMessage("Unknown command.");
                }
                return;
            case "quit":
                ProxiedPlayer quitting = players.get(words.length < 2 ? "" : words[1]);
                if (quitting == null) {
                    System.out.println("Usage: quit <online player>");
                    return;
                }
                leave(quitting);
                return;
            default:
                if (!pluginManager.dispatchCommand(console, line)) {
                    System.out.println("Unknown command. Console lines: a plugin command, join, chat, quit or end.");
                }
        }
    }

    //A client connects through the server address host:port
    private void join(String name, String address, Set<String> permissions) {
        int colon = address.lastIndexOf(':');
        InetSocketAddress virtualHost = InetSocketAddress.createUnresolved(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        //Offline mode UUID, as the proxy makes it
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PendingConnection connection = sender(PendingConnection.class, name, uuid, virtualHost, null);
        pluginManager.callEvent(new PreLoginEvent(connection, (event, error) -> {
            if (event.isCancelled()) {
                System.out.println("[" + name + " refused] " + text(new Object[] {event.getCancelReasonComponents()}));
                return;
            }
            ProxiedPlayer player = sender(ProxiedPlayer.class, name, uuid, connection, permissions);
            // A second login with a name already online overwrites the entry here, while
            // BungeeCord refuses such a login itself.
            players.put(name, player);
            System.out.println("[" + name + " joined] uuid=" + uuid);
            pluginManager.callEvent(new PostLoginEvent(player));
        }));
    }

    //The player leaves the proxy
    private void leave(ProxiedPlayer player) {
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        players.remove(player.getName());
        System.out.println("[" + player.getName() + " left]");
    }

    //The console, a pending connection (then extra is its virtual host) or a player (then extra is its pending connection)
    private <T> T sender(Class<T> type, String name, UUID uuid, Object extra, Set<String> permissions) {
        return stand(type, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "getUniqueId": return uuid;
                case "getVirtualHost": case "getPendingConnection": return extra;
                case "hasPermission": return permissions == null || permissions.contains((String) args[0]);
                case "sendMessage": case "sendMessages":
                    System.out.println("[to " + name + "] " + text(args));
                    return null;
                case "disconnect":
                    System.out.println("[" + name + " disconnected] " + text(args));
                    // The player leaves and PlayerDisconnectEvent fires inside the disconnect call
                    // itself, before it returns.
                    leave((ProxiedPlayer) self);
                    return null;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    //The text of a message or reason, colour codes stripped
    private static String text(Object[] args) {
        Object text = args[args.length - 1];
        if (text instanceof BaseComponent) {
            text = new BaseComponent[] {(BaseComponent) text};
        }
        if (text instanceof BaseComponent[]) {
            text = BaseComponent.toLegacyText((BaseComponent[]) text);
        }
        if (text instanceof String[]) {
            text = String.join(System.lineSeparator(), (String[]) text);
        }
        return ChatColor.stripColor(String.valueOf(text));
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Runs the plugins' tasks on a thread pool; a task's error is logged, as the proxy does.
     */
    private class StandInScheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);
        private final AtomicInteger ids = new AtomicInteger();

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return task(owner, task, executor.schedule(guard(owner, task), delay, unit));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return task(owner, task, executor.scheduleAtFixedRate(guard(owner, task), delay, period, unit));
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        @Override
        public void cancel(int id) {
            // Cancelling by id or by plugin throws here, while BungeeCord's scheduler cancels
            // those tasks.
            throw new UnsupportedOperationException("cancel");
        }

        @Override
        public int cancel(Plugin owner) {
            throw new UnsupportedOperationException("cancel");
        }

        @Override
        public Unsafe unsafe() {
            throw new UnsupportedOperationException("unsafe");
        }

        private Runnable guard(Plugin owner, Runnable task) {
            return () -> {
                try {
                    task.run();
                }
                catch (Throwable ex) {
                    logger.log(Level.WARNING, "Task of " + owner.getDescription().getName() + " encountered an exception", ex);
                }
            };
        }

        private ScheduledTask task(Plugin owner, Runnable task, Future<?> future) {
            int id = ids.incrementAndGet();
            return new ScheduledTask() {
                @Override
                public int getId() {return id;}
                @Override
                public Plugin getOwner() {return owner;}
                @Override
                public Runnable getTask() {return task;}
                @Override
                public void cancel() {future.cancel(false);}
            };
        }
    }

    //Disables the plugins, as the proxy does when it stops, and exits
    @Override
    public void stop() {
        // Online players are not kicked and get no PlayerDisconnectEvent before onDisable, unlike
        // BungeeCord's stop, which disconnects them first.
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            try {
                plugin.onDisable();
            }
            catch (Throwable ex) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), ex);
            }
        }
        scheduler.executor.shutdownNow();
        System.out.println("Stopped.");
        System.exit(0);
    }

    @Override
    public String getName() {return "StandInProxy";}

    @Override
    public String getVersion() {return "1.16-R0.4 stand-in";}

    @Override
    public Logger getLogger() {return logger;}

    @Override
    public Collection<ProxiedPlayer> getPlayers() {return Collections.unmodifiableList(new ArrayList<>(players.values()));}

    /**
     * The lookup is case sensitive here, while BungeeCord matches player names regardless of case.
     */
    @Override
    public ProxiedPlayer getPlayer(String name) {return players.get(name);}

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * No backend servers exist here, while BungeeCord returns the servers in its config.
     */
    @Override
    public Map<String, ServerInfo> getServers() {return Collections.emptyMap();}

    @Override
    public PluginManager getPluginManager() {return pluginManager;}

    @Override
    public CommandSender getConsole() {return console;}

    @Override
    public File getPluginsFolder() {return new File("plugins");}

    @Override
    public TaskScheduler getScheduler() {return scheduler;}

    @Override
    public int getOnlineCount() {return players.size();}

    @Override
    public Collection<String> getDisabledCommands() {return Collections.emptyList();}

    @Override
    public ProxyConfig getConfig() {return config;}

    //Not called by the plugins here
    @Override
    public String getTranslation(String name, Object... args) {throw new UnsupportedOperationException("getTranslation");}

    @Override
    public ServerInfo getServerInfo(String name) {throw new UnsupportedOperationException("getServerInfo");}

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {throw new UnsupportedOperationException("getConfigurationAdapter");}

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {throw new UnsupportedOperationException("setConfigurationAdapter");}

    @Override
    public ReconnectHandler getReconnectHandler() {throw new UnsupportedOperationException("getReconnectHandler");}

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {throw new UnsupportedOperationException("setReconnectHandler");}

    @Override
    public void stop(String reason) {throw new UnsupportedOperationException("stop");}

    @Override
    public void registerChannel(String channel) {throw new UnsupportedOperationException("registerChannel");}

    @Override
    public void unregisterChannel(String channel) {throw new UnsupportedOperationException("unregisterChannel");}

    @Override
    public Collection<String> getChannels() {throw new UnsupportedOperationException("getChannels");}

    @Override
    public String getGameVersion() {throw new UnsupportedOperationException("getGameVersion");}

    @Override
    public int getProtocolVersion() {throw new UnsupportedOperationException("getProtocolVersion");}

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {throw new UnsupportedOperationException("constructServerInfo");}

    @Override
    public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) {throw new UnsupportedOperationException("constructServerInfo");}

    @Override
    public void broadcast(String message) {throw new UnsupportedOperationException("broadcast");}

    @Override
    public void broadcast(BaseComponent... message) {throw new UnsupportedOperationException("broadcast");}

    @Override
    public void broadcast(BaseComponent message) {throw new UnsupportedOperationException("broadcast");}

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {throw new UnsupportedOperationException("matchPlayer");}

    @Override
    public Title createTitle() {throw new UnsupportedOperationException("createTitle");}
}
