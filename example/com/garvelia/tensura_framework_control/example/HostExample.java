/*
 * Runs the mod end to end inside one process. A one-time setup registers the host content, marks
 * the distribution as client and builds the mod's entry class on a fresh mod bus. Each start then
 * builds a server over a world folder and one player wired to the client game: every payload the
 * server sends that player is recorded in sent and passed to the client's payload handlers. main
 * reads commands line by line and, for each one, calls command, then tick, then prints new
 * payloads and the open screen. start must come before command, tick or stop.
 */
package com.garvelia.tensura_framework_control.example;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.neoforge.FrameworkControlNeoForge;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Plays the host's part for this module, over the stand-ins in stubs/: registers a few skills,
 * races and a mob type as the host mod would, constructs the mod's entry class on a game client as
 * the loader does, starts a server over a world folder, joins one player whose client is this
 * process's game, runs each line of standard input as that player's command and prints what the
 * player was told and sent and which screen the client shows, then stops at the end of input.
 *
 * <p>Arguments: [folder (default: a new temporary one)] [permission level (default 2)].
 */
public final class HostExample {
    /** The host mod's goblin, a mob type whose entities carry the mod's mixin state. */
    public static EntityType<Goblin> goblin;
    /**
     * Guards the one-time setup in start and stays true for the process, so later starts reuse the
     * registries, the mod bus and the config folder of the first call.
     */
    private static boolean loaded;
    private final MinecraftServer server;
    private final ServerPlayer player;
    /**
     * Filled in send order by the sink installed in start; main keeps its own count of printed
     * entries and relies on entries only being appended.
     */
    private final List<FrameworkControlPayload> sent = new ArrayList<>();

    private HostExample(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** The payloads sent to the player so far. */
    public List<FrameworkControlPayload> sent() {
        return sent;
    }

    /** The host mod's content, registered as the host mod does at start-up. */
    private static void registerHostContent() {
        // The three skills are built alike, with ids in the tensura namespace through id; the race
        // below names two of these ids.
        for (String skill : List.of("great_sage", "magic_sense", "predator"))
            SkillAPI.getSkillRegistry().register(id(skill), () -> new Skill(Skill.SkillType.UNIQUE, 100, "analysis", "boost"));
        // The race template adds 4 to maximum health through ADD_VALUE and refers to magic_sense
        // and predator by id.
        RaceAPI.getRaceRegistry().register(id("human"), () -> new DefaultRace(ManasRace.Difficulty.EASY,
                Pair.of(100D, 200D), Pair.of(50D, 80D),
                Map.of(Attributes.MAX_HEALTH, new ManasRace.AttributeTemplate(TensuraRace.DEFAULT_RACE_ID, 4D,
                        AttributeModifier.Operation.ADD_VALUE)),
                List.of(id("magic_sense")), List.of(id("predator"))));
        // The type goes into the static field before its default attributes are registered against
        // it, and Goblin::new is the factory it uses for new entities.
        goblin = Registry.register(BuiltInRegistries.ENTITY_TYPE, id("goblin"),
                EntityType.Builder.of(Goblin::new, MobCategory.MONSTER).sized(0.6F, 1.2F).build("goblin"));
        // Goblins start with 12 maximum health, 40 maximum aura and 60 maximum magicule;
        // Goblin.getAttribute copies these base values into its own wrapper instances.
        DefaultAttributes.register(goblin, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 12D)
                .add(TensuraAttributes.MAX_AURA, 40D).add(TensuraAttributes.MAX_MAGICULE, 60D).build());
    }

    /**
     * Every id made here is in the tensura namespace, e.g. id("goblin") gives tensura:goblin.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }

    /**
     * Loads the host's content and the mod once per process, with the config folder under the
     * folder of the first start; then starts a server over folder/world and joins one player with
     * the given permission level.
     */
    public static synchronized HostExample start(Path folder, int permission) {
        // Only the first call runs this block, so the folder of a later call serves only for its
        // world, not for the config.
        if (!loaded) {
            loaded = true;
            // Set before anything else in this block runs, so code that reads this property during
            // setup sees folder/config.
            System.setProperty("architectury.configFolder", folder.resolve("config").toString());
            registerHostContent();
            FMLEnvironment.dist = Dist.CLIENT;
            Minecraft game = new Minecraft(folder.toFile());
            IEventBus modBus = IEventBus.create();
            new FrameworkControlNeoForge(modBus, new ModContainer(FrameworkControl.ID, modBus));
            // Both registration events are posted by hand, payload handlers first, so whatever the
            // mod registered on modBus is in place before any player joins.
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new RegisterKeyMappingsEvent(game.options));
        }
        MinecraftServer server = new MinecraftServer(folder.resolve("world"));
        server.initServer();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Operator");
        // A permission of 0 or less adds no op entry, so the player runs commands without op
        // rights; main passes 2 unless told otherwise.
        if (permission > 0) server.getPlayerList().getOps().add(new ServerOpListEntry(profile, permission, false));
        HostExample host = new HostExample(server, new Operator(server, server.overworld(), profile));
        // The player's client is this process's game, joined over the payload channel.
        Minecraft game = Minecraft.getInstance();
        game.level = new ClientLevel();
        game.player = new LocalPlayer(game.level, profile);
        game.setConnection(new ClientPacketListener(NetworkRegistry.channels()));
        PacketDistributor.joinClient(host.player);
        // The cast lets only FrameworkControlPayload through. Each payload is recorded before the
        // client handles it as clientbound from game.player, so sent holds it even if handling
        // throws.
        PacketDistributor.connect(host.player, payload -> {
            host.sent.add((FrameworkControlPayload) payload);
            NetworkRegistry.handle(payload, IPayloadContext.of(game.player, PacketFlow.CLIENTBOUND));
        });
        // The player is placed only after the sink is connected, so payloads sent while joining
        // are captured too.
        server.getPlayerList().placeNewPlayer(host.player);
        return host;
    }

    /** One tick of the server, which takes the payloads the client sent, then one of the client. */
    public void tick() {
        server.tickServer(() -> true);
        // The client tick goes to the global NeoForge bus, not to the mod bus made in start.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Runs one command line as the player and returns what the player was told. */
    public List<Component> command(String line) {
        // Counting first means only this command's messages are returned, e.g. 3 before and 5
        // after yields items 3 and 4; the result is a subList view of the received list, not a
        // copy.
        int before = player.getReceivedMessages().size();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        List<Component> received = player.getReceivedMessages();
        return received.subList(before, received.size());
    }

    /** The client logs out, then the server stops. */
    public void stop() {
        // The client logs out while the server is still running; only then is the server halted
        // and stopped.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.halt(false);
        server.stopServer();
    }

    public static void main(String[] args) throws IOException {
        // Without arguments a new temporary folder is used and permission 2; a non-numeric second
        // argument makes parseInt throw before the server starts.
        Path folder = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("framework-control-example");
        HostExample host = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 2);
        System.out.println("World: " + host.server.getWorldPath(LevelResource.ROOT));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        // line starts empty, so the first pass runs no command but still prints the payloads and
        // screen from joining; the loop ends when readLine returns null at end of input.
        for (String line = ""; line != null; line = input.readLine()) {
            // Blank lines run no command and no tick but still print new payloads and the screen.
            if (!line.isBlank()) {
                System.out.println("> " + line);
                host.command(line).forEach(message -> System.out.println("  " + message.getString()));
                host.tick();
            }
            // printed carries over between lines, so each payload is printed exactly once, in send
            // order.
            for (; printed < host.sent.size(); printed++) {
                String json = host.sent.get(printed).json();
                // Long JSON is cut to its first 160 characters plus its full length, e.g. a
                // 500-character payload ends with "... (500 characters)".
                System.out.println("  sent: " + (json.length() <= 160 ? json
                        : json.substring(0, 160) + "... (" + json.length() + " characters)"));
            }
            Screen screen = Minecraft.getInstance().screen;
            // The screen is printed after every line while it stays open, not only when it
            // changes.
            if (screen != null) System.out.println("  screen: " + screen.getClass().getSimpleName());
        }
        host.stop();
    }

    /*
     * In the game the mod's mixins add state to every living entity (LivingEntityMixin,
     * MobSkillEntityMixin) and an accessor to every attribute (FrameworkControlAttributeAccess).
     * The loader that applies mixins is not here, so the example's own entities carry them.
     */

    /** The joined player, with the state the mixins add. */
    public static final class Operator extends ServerPlayer implements FrameworkControlEntityState, FrameworkControlMobSkillState {
        /**
         * Each player owns its race-override and mob-skill state, created with it and returned as
         * the same objects by the accessors below.
         */
        private final RaceOverrideState raceOverrides = new RaceOverrideState();
        private final MobSkillState mobSkills = new MobSkillState();
        private double appliedEP;

        Operator(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile, ClientInformation.createDefault());
        }

        @Override public double frameworkControl$getAppliedEP() { return appliedEP; }
        @Override public void frameworkControl$setAppliedEP(double value) { appliedEP = value; }
        @Override public RaceOverrideState frameworkControl$raceOverrides() { return raceOverrides; }
        @Override public MobSkillState frameworkControl$mobSkills() { return mobSkills; }
    }

    /** A goblin, with the state the mixins add and attributes that take the accessor. */
    public static final class Goblin extends Zombie implements FrameworkControlEntityState, FrameworkControlMobSkillState {
        private final RaceOverrideState raceOverrides = new RaceOverrideState();
        private final MobSkillState mobSkills = new MobSkillState();
        /**
         * One wrapper per attribute, made on first request and then reused, so base values set
         * through the accessor persist across getAttribute calls.
         */
        private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
        private double appliedEP;

        Goblin(EntityType<? extends Zombie> type, Level level) {
            super(type, level);
        }

        @Override public double frameworkControl$getAppliedEP() { return appliedEP; }
        @Override public void frameworkControl$setAppliedEP(double value) { appliedEP = value; }
        @Override public RaceOverrideState frameworkControl$raceOverrides() { return raceOverrides; }
        @Override public MobSkillState frameworkControl$mobSkills() { return mobSkills; }

        @Override
        public AttributeInstance getAttribute(Holder<Attribute> attribute) {
            // An attribute the goblin lacks stays null. Otherwise only the plain instance's base
            // value is copied, once, into a new AccessibleAttribute, and later calls return that
            // same wrapper even if the plain base changes.
            AttributeInstance plain = super.getAttribute(attribute);
            return plain == null ? null : attributes.computeIfAbsent(attribute, key -> new AccessibleAttribute(key, plain.getBaseValue()));
        }
    }

    /**
     * Its base can be set directly through the accessor; its change callback and
     * frameworkControl$dirty both do nothing, so changes are reported nowhere.
     */
    private static final class AccessibleAttribute extends AttributeInstance implements FrameworkControlAttributeAccess {
        AccessibleAttribute(Holder<Attribute> attribute, double base) {
            super(attribute, ignored -> {});
            setBaseValue(base);
        }

        @Override public void frameworkControl$base(double value) { setBaseValue(value); }
        @Override public void frameworkControl$dirty() {}
    }
}
