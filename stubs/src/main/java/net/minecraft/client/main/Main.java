// Stand-in for the host class net.minecraft.client.main.Main: the game's start, with the mod loader's part.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does what the loader and the game would do, and no more: finds the mod by its @Mod annotation and its
 * @EventBusSubscriber classes, builds the mod bus, constructs the mod, posts the registration, config, setup,
 * payload and client setup events, then starts a single-player world (one overworld, one logged-in operator,
 * its client twin). {@link #main} ticks it at 20 ticks a second and runs each line typed on standard input as
 * the player's chat command, printing the replies; {@link #start} hands the started host to a caller.
 */
public final class Main {

    /** The started game: the mod bus, the server with its overworld and player, and the client. */
    public record Host(IEventBus modBus, MinecraftServer server, ServerLevel level, ServerPlayer player,
                       Minecraft client) {
        /** One game tick: the server, then the client; what the client sent is handled between ticks. */
        public void tick() {
            server.tickServer(() -> true);
            client.tick();
            PacketDistributor.handleServerbound();
        }

        /** Runs a chat command as the player and gives the messages it sent back. */
        public List<Component> command(String line) {
            int before = player.receivedMessages().size();
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            List<Component> all = player.receivedMessages();
            return new ArrayList<>(all.subList(before, all.size()));
        }
    }

    private static Host host;

    private Main() {}

    /** Starts the game once in this process, with its game folder at {@code gameDir}; later calls give the same host. */
    public static synchronized Host start(Path gameDir) throws Exception {
        if (host != null) return host;
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(Files.createDirectories(gameDir));
        ClassLoader loader = Main.class.getClassLoader();
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the class path");
        String text;
        try (InputStream in = toml.openStream()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }

        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(tomlValue(text, "modId"), tomlValue(text, "version"));
        Class<?> modClass = null;
        for (Class<?> c : modClasses(toml, loader)) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(container.getModId())) modClass = c;
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && List.of(sub.value()).contains(FMLEnvironment.dist)) subscribe(c, modBus);
        }
        if (modClass == null) throw new IllegalStateException("no @Mod(\"" + container.getModId() + "\") class");
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);

        // Registration: blocks first, then items, then every other registry.
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(List.of(Registries.BLOCK, Registries.ITEM));
        for (var id : BuiltInRegistries.REGISTRY.keySet()) {
            ResourceKey<? extends Registry<?>> key = ResourceKey.createRegistryKey(id);
            if (!keys.contains(key)) keys.add(key);
        }
        for (ResourceKey<? extends Registry<?>> key : keys) modBus.post(new RegisterEvent(key));
        for (ModConfig config : container.getConfigs()) modBus.post(new ModConfigEvent.Loading(config));
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());

        Minecraft mc = Minecraft.getInstance();
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        modBus.post(new RegisterGuiLayersEvent(mc.gui.layers));
        modBus.post(new RegisterColorHandlersEvent.Block(mc.getBlockColors()));
        modBus.post(new RegisterColorHandlersEvent.Item(mc.getItemColors()));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new FMLClientSetupEvent());

        MinecraftServer server = new MinecraftServer();
        server.startServer();
        ServerLevel level = server.overworld();
        UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        mc.level = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        mc.player = new LocalPlayer(mc.level, uuid, "Player");
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(new Commands().getDispatcher()));
        ServerPlayer player = new ServerPlayer(server, level, uuid, "Player");
        player.teleportTo(0.5, 64, 0.5);
        // The client level holds its own player, under the server player's entity id.
        mc.player.setId(player.getId());
        mc.level.addFreshEntity(mc.player);
        server.getPlayerList().placeNewPlayer(player);
        host = new Host(modBus, server, level, player, mc);
        host.tick();
        return host;
    }

    /** Starts the game in the working directory, then ticks it and runs typed lines as the player's commands. */
    public static void main(String[] args) throws Exception {
        Host h = start(Path.of(args.length > 0 ? args[0] : "."));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // standard input closed: stop below
            }
            lines.add("\u0000");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Started. Type commands (for example /coaster list); end of input stops the game.");
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("\u0000")) {
                    h.server().stopServer();
                    return;
                }
                if (line.isBlank()) continue;
                for (Component reply : h.command(line.strip())) System.out.println(reply.getString());
            }
            h.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    private static String tomlValue(String toml, String key) {
        for (String line : toml.split("\n")) {
            String[] kv = line.split("=", 2);
            if (kv.length == 2 && kv[0].strip().equals(key)) return kv[1].strip().replace("\"", "");
        }
        throw new IllegalStateException("neoforge.mods.toml has no " + key);
    }

    /** Every class under the folder or jar that holds the mods.toml, loaded without running its static code. */
    private static List<Class<?>> modClasses(URL toml, ClassLoader loader) throws IOException, URISyntaxException {
        String url = toml.toString();
        Path root;
        if (url.startsWith("jar:")) {
            root = java.nio.file.FileSystems.newFileSystem(Path.of(new java.net.URI(url.substring(4, url.indexOf("!/")))))
                    .getPath("/");
        } else {
            root = Path.of(toml.toURI()).getParent().getParent();
        }
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString().replace('\\', '/');
                if (!name.endsWith(".class") || name.startsWith("META-INF")) continue;
                try {
                    out.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not loadable here (e.g. another side's class): skipped, as the loader would
                }
            }
        }
        return out;
    }

    /** Puts the static @SubscribeEvent methods of c on the bus that its @EventBusSubscriber names. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> c, IEventBus modBus) {
        boolean onModBus = c.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD;
        IEventBus bus = onModBus ? modBus : NeoForge.EVENT_BUS;
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            if (ann == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            bus.addListener(ann.priority(), ann.receiveCanceled(), (Class<Event>) type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex.getCause() != null ? ex.getCause() : ex);
                }
            });
        }
    }
}
