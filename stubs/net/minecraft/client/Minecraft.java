// Stand-in for Minecraft's client game singleton (the game is not served here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The client game without a renderer, sound or network. The newest instance built is the one
 * getInstance() returns (a default one in the working directory is made on first use).
 * level, player and screen are public fields; setScreen really switches screens; the window is
 * sized with getWindow().setWindowed(...) followed by resizeDisplay().
 */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final Font font = new Font();
    public final File gameDirectory;
    public final MouseHandler mouseHandler = new MouseHandler();
    public Options options = new Options();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final ToastComponent toasts = new ToastComponent();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ResourceManager resourceManager = location -> Optional.empty();
    private final PackRepository resourcePackRepository;
    private final LevelStorageSource levelSource;
    private final User user = new User("Player");
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private Overlay overlay;
    private boolean running = true;

    /** Builds a game rooted at gameDirectory and makes it the instance getInstance() returns. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        this.resourcePackRepository = new PackRepository(this::loadFolderPacks);
        instance = this;
    }

    public static Minecraft getInstance() {
        // Building a default game here differs from Minecraft, whose getInstance only returns the
        // client already running.
        if (instance == null) new Minecraft(new File(System.getProperty("user.dir")));
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Closes the current screen (removed()), then opens the new one at the window's GUI-scaled
     * size. null leaves no screen open.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        // A null screen stays null here. Minecraft's setScreen shows the title screen in its place
        // when no level is loaded, or the death screen when the player is dead.
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Applies the GUI scale option to the window and lays the open screen out again. */
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public boolean isEnforceUnicode() {
        return options.forceUnicodeFont().get();
    }

    /** Its size follows the window's pixel size. */
    public RenderTarget getMainRenderTarget() {
        // The target is resized on every call here. In Minecraft, getMainRenderTarget only returns
        // the target, and resizeDisplay is what resizes it.
        mainRenderTarget.resize(window.getWidth(), window.getHeight());
        return mainRenderTarget;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** Nothing is loaded here, so the reload is already done. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** No resources are loaded here: every lookup is empty. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public Path getResourcePackDirectory() {
        return gameDirectory.toPath().resolve("resourcepacks");
    }

    /** Each folder in the resource pack directory is offered as the pack "file/<folder name>". */
    private void loadFolderPacks(Consumer<Pack> onLoad) {
        try (Stream<Path> entries = Files.list(getResourcePackDirectory())) {
            // Only folders are offered here. Minecraft's folder pack source also offers zip files.
            entries.filter(Files::isDirectory).sorted()
                    .forEach(folder -> onLoad.accept(new Pack("file/" + folder.getFileName())));
        } catch (IOException missing) {
            // No resource pack directory: no folder packs.
        }
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        currentServer = server;
    }

    /** Leaves the world: level, player, connection and servers are dropped, then next is shown. */
    public void disconnect(Screen next) {
        level = null;
        player = null;
        connection = null;
        singleplayerServer = null;
        currentServer = null;
        setScreen(next);
    }

    public void disconnect() {
        disconnect(null);
    }

    public void stop() {
        running = false;
    }
}
